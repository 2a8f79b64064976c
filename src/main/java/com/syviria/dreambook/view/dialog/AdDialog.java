/*
 * Reads the ad model from the fragment arguments when the view is built and loads its banner with
 * Picasso. The picture and the close button share one click handler. A tap on the picture turns
 * the typeKey into an Intent carrying the extras the target page reads, and starts it if one was
 * made. Every click then closes the dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.BooksActivity;
import com.syviria.dreambook.activity.ExamActivity;
import com.syviria.dreambook.activity.SearchActivity;
import com.syviria.dreambook.activity.WebViewActivity;
import com.syviria.dreambook.model.AdvertisementModel;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreammoments.activity.TopicPageActivity;

/**
 * The store's one-time ad: its picture with a close button. A tap on the picture opens what the
 * ad's typeKey names: 1 a book, 2 a store module, 3 a category, 4 a web page, 5 a topic, 6 a
 * search, 9 a quiz; other keys only close it.
 */
public class AdDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Filled from the arguments in onCreateView and null until then, so adIntent can run only
     * after the view exists.
     */
    private AdvertisementModel model;

    /**
     * The model is put in the arguments Bundle, so it must be Serializable and is restored with
     * the fragment when it is re-created.
     */
    public static AdDialog newInstance(AdvertisementModel model) {
        AdDialog dialog = new AdDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("advertisement", model);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        model = (AdvertisementModel) getArguments().getSerializable("advertisement");
        // The title feature must be requested before the content is set, or a title bar would sit
        // above the picture.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the picture and its close button visible,
        // with no dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_ad_layout, container, false);
        ImageView adImage = (ImageView) view.findViewById(R.id.iv_ad);
        // default_pic is shown until the banner arrives.
        Picasso.with(getActivity()).load(model.getBannerUrl()).placeholder(R.drawable.default_pic).into(adImage);
        adImage.setOnClickListener(this);
        view.findViewById(R.id.iv_ad_close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_ad) {
            // This is null when the typeKey has no target or the quiz check fails; the tap then
            // only closes the ad.
            Intent intent = adIntent();
            if (intent != null) {
                startActivity(intent);
            }
        }
        // This runs for both the picture and the close button, after any activity start.
        dismissAllowingStateLoss();
    }

    private Intent adIntent() {
        Intent intent = null;
        switch (model.getTypeKey()) {
            case 1:
                intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("bookGUID", model.getBookGuid());
                break;
            case 2:
                intent = new Intent(getActivity(), BooksActivity.class);
                intent.putExtra("tagId", model.getModuleId());
                intent.putExtra("tagName", model.getModuleName());
                // Built by string concatenation; for example, region 1, search "a", param "b" and
                // tempId 3 give "&region=1&search=a&param=b&tempId=3".
                intent.putExtra("homePageParam", "&region=" + model.getRegion() + "&search=" + model.getChannelSearch()
                        + "&param=" + model.getChannelParam() + "&tempId=" + model.getTempId());
                intent.putExtra("homePage", true);
                break;
            case 3:
                intent = new Intent(getActivity(), BooksActivity.class);
                intent.putExtra("tagId", model.getClass1Id());
                intent.putExtra("tagName", model.getClass1Name());
                // A class2Id of -1 means no subcategory, so the tab extras are left out.
                if (model.getClass2Id() != -1) {
                    intent.putExtra("tabId", model.getClass2Id());
                    intent.putExtra("tabName", model.getClass2Name());
                }
                break;
            case 4:
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", model.getUrl());
                break;
            case 5:
                intent = new Intent(getActivity(), TopicPageActivity.class);
                intent.putExtra("topicName", model.getTopicName());
                intent.putExtra("topicId", model.getTopicId());
                break;
            case 6:
                intent = new Intent(getActivity(), SearchActivity.class);
                // pressID is read as a String, so the numeric publisher id is converted here.
                intent.putExtra("pressID", String.valueOf(model.getPublishId()));
                intent.putExtra("searchKey", model.getSearch());
                break;
            case 9:
                // When checkNetworkAndLogin returns false, no intent is made and the tap only
                // closes the ad.
                if (AppUtils2.getInstance().checkNetworkAndLogin(getActivity())) {
                    intent = new Intent(getActivity(), ExamActivity.class);
                    intent.putExtra("qaId", model.getQaId());
                }
                break;
            // Keys 7 and 8, and any other key not listed, give a null intent.
            default:
                break;
        }
        return intent;
    }
}
