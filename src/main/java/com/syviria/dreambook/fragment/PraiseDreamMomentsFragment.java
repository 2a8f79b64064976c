/*
 * Shows the current user's received praises as a vertical list that grows one page at a time.
 * initViews sets up the XRecyclerView and requests the first page; each onLoadMore asks for the
 * page held in pageNo. loadPraiseList appends the decoded rows to praiseList, records the first
 * row's praise time on PraiseActivity, and then creates or refreshes the single PraiseAdapter. The
 * adapter and the PraiseItemHolder rows read praiseList, screenWidth and layoutParams directly
 * from the fragment, and a row click opens DynamicDetailActivity for that item.
 */
package com.syviria.dreambook.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PraiseActivity;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.PraiseModel;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.DisplayUtil;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreammoments.activity.DynamicDetailActivity;
import com.syviria.dreammoments.view.widget.PartialClickTextView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PraiseDreamMomentsFragment extends Fragment implements XRecyclerView.LoadingListener{

    /**
     * Host activity, cast in onAttach; its userId goes into each request, and it is also the
     * Context for the layout manager, inflation and Picasso.
     */
    private PraiseActivity activity;

    private XRecyclerView recyclerView;
    private PraiseAdapter adapter;
    private LinearLayout loadFailedLayout;
    private TextView loadFailedText;

    /**
     * Holds every row loaded so far across pages; the adapter, the empty-state check and row
     * clicks all index into this one list.
     */
    private List<PraiseModel> praiseList = new ArrayList<>();
    /**
     * Next page to request; it starts at 1 and advances only after a response reports another
     * page, so a failed request asks for the same page again.
     */
    private int pageNo = 1;
    /**
     * Set in onCreateView before any holder is created, because each PraiseItemHolder sizes its
     * images from it.
     */
    public int screenWidth = 0;
    /**
     * Overwritten by each new holder with its own image1 params object, so it always points to the
     * most recently created row's params.
     */
    public LinearLayout.LayoutParams layoutParams;



    private void initViews(View rootView){
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);

        loadFailedLayout = (LinearLayout) rootView.findViewById(R.id.load_failed);
        loadFailedText = (TextView) rootView.findViewById(R.id.load_failed_text);
        loadFailedText.setText(getString(R.string.no_text));

        recyclerView.setLoadingMoreFooterText("");  //没有更多，不显示
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(false); //取消下拉刷新
        recyclerView.setLoadingMoreProgressStyle(2);  //加载更多显示的样式
        LinearLayoutManager manager = new LinearLayoutManager(this.activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        // The first page is requested as soon as the views exist; the adapter is attached only
        // when that response arrives.
        loadPraiseList();


    }

    /**
     * Colors each hash range found by PartialClickTextView, then colors everything before the
     * first occurrence of R.string.dream_text; in the title built by onBindViewHolder that prefix
     * begins with dynamicUserName. The spans are applied only if both steps succeed.
     */
    private void colorizeText(TextView textView) {
        try {
            final String text = textView.getText().toString();
            SpannableString spannableString = new SpannableString(text);

            List<int[]> ranges = new ArrayList<>();
            ranges.addAll(PartialClickTextView.findHashRanges(text));
            if (ranges != null && ranges.size() > 0) {
                for (int i = 0; i < ranges.size(); i++) {

                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("")), ranges.get(i)[0], ranges.get(i)[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }
            // If dream_text is absent, indexOf gives -1 and setSpan throws; the catch then skips
            // setText, so the view keeps its plain text, hash ranges included.
            int end = text.indexOf(getResources().getString(R.string.dream_text));
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("")), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            textView.setText(spannableString);
        } catch (Exception e) {
        }
    }

    /**
     * 我的回复，首字变颜色
     * @param textView
     */
    private void colorizeFirstChar(TextView textView) {
        String text = textView.getText().toString();
        SpannableString spannableString = new SpannableString(text);
        // Texts shorter than two characters are left exactly as set.
        if (text.length()>=2) {
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }
    }

    /**
     * 界面显示 空界面
     */
    private void updateEmptyState() {
        // Checks the whole accumulated list, so a failed later page keeps the earlier rows on
        // screen and shows the empty layout only when nothing has been loaded.
        if (praiseList != null && praiseList.size() > 0) {
            loadFailedLayout.setVisibility(View.GONE);
        } else {
            loadFailedLayout.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Requests the page stored in pageNo, which the previous successful response has already
        // advanced.
        loadPraiseList();
    }

    /**
     * 获取 赞梦说梦列表数据
     */
    public void loadPraiseList() {
        // Each query value is encoded separately with ResponseDecoder.encodeString and then joined
        // into the URL; activity.userId requires onAttach to have run first.
        String userIdParams = ResponseDecoder.encodeString(activity.userId + "", true);
        String typeParams = ResponseDecoder.encodeString("", true);
        String pageNoParams = ResponseDecoder.encodeString(pageNo + "", true);
        String pageSizeParams = ResponseDecoder.encodeString("", true);

        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_PRAISE + userIdParams + "&type=" + typeParams + "&pageNo=" + pageNoParams + "&pageSize=" + pageSizeParams, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On a failed response the footer spinner is stopped, pageNo is left unchanged,
                // and the empty layout appears only if no rows exist yet.
                if (ResponseChecker.isFailed(response)) {
                    recyclerView.loadMoreComplete();
                    updateEmptyState();
                    return;
                }
                String body = response.optString("Body");
                // The Body field is decoded before it is parsed as JSON; hasNextPage and dataList
                // are read from the decoded object.
                body = ResponseDecoder.decode(body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    int hasNextPage = jsonObject.optInt("hasNextPage");
                    List<PraiseModel> tempList = PraiseModel.parseList(jsonObject.optJSONArray("dataList"));
                    // New rows are appended rather than swapped in, so the list grows page by
                    // page.
                    praiseList.addAll(tempList);

                    if (praiseList!=null && praiseList.size() >0  && PraiseActivity.getInstance()!=null) {
                        // Hands the first row's praise time to PraiseActivity through its static
                        // instance; this is skipped while that instance is null.
                        PraiseActivity.getInstance().dreamTimestamp = praiseList.get(0).getPriseTime();
                    }
                    updateEmptyState();

                    // For example, on page 1 a hasNextPage of 1 stops the spinner and sets pageNo
                    // to 2 for the next load-more. A value of 0 shows the no-more footer and turns
                    // load-more off.
                    if (hasNextPage == 0) {
                        recyclerView.setNoMore(true);
                        recyclerView.setLoadingMoreEnabled(false);
                    } else {
                        recyclerView.loadMoreComplete();
                        pageNo+=1;
                    }
                    // The adapter is created on the first successful page and then only notified,
                    // so setAdapter runs once.
                    if (adapter == null) {
                        adapter = new PraiseAdapter();
                        recyclerView.setAdapter(adapter);

                    } else {
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.logDebug("error");
                // A network error takes the same path as a failed response: the spinner stops and
                // the empty state is re-evaluated.
                recyclerView.loadMoreComplete();
                updateEmptyState();
            }
        });


        RequestQueueManager.getInstance().addRequest(request);

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PraiseActivity, or this cast throws.
        this.activity = (PraiseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_praise_dream_moments_layout, container, false);
        // Read before initViews so the holders created later get a nonzero width.
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        initViews(rootView);
        return rootView;
    }

    class PraiseAdapter extends RecyclerView.Adapter{


        @Override
        public int getItemCount() {
            return praiseList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PraiseItemHolder holder1 = (PraiseItemHolder) holder;
            // position is the data index; the click handler separately subtracts one from
            // getAdapterPosition.
            PraiseModel item = praiseList.get(position);

            String time = item.getPriseTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("");

            if (!TextUtils.isEmpty(time)) {
                try {
                    // If parsing fails, the exception is only printed and the raw praise time
                    // string is shown unchanged.
                    long lTime = dateFormat.parse(time).getTime();
                    time = AppUtils2.getInstance().formatTimeAgo(lTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            holder1.userName.setText(item.getPriseUserName());
            holder1.timeText.setText(time);
            // The comment row is hidden when there is no comment. Otherwise the comment is
            // prefixed with R.string.me_text and its first character is colored.
            if (TextUtils.isEmpty(item.getMyComment())) {
                holder1.commentLayout.setVisibility(View.GONE);

            } else {
                holder1.commentLayout.setVisibility(View.VISIBLE);

                String myComment = getResources().getString(R.string.me_text)+item.getMyComment();
                holder1.myCommentText.setText(myComment);
                colorizeFirstChar(holder1.myCommentText);
            }
            // The title is the author name, the dream_texts string and the content name, which
            // colorizeText then colors.
            holder1.titleText.setText(item.dynamicUserName + getResources().getString(R.string.dream_texts) + item.getContentName());
            colorizeText(holder1.titleText);

            String url = item.getPriseUserIcon();
            // The avatar is loaded only for a non-empty URL, with head_default shown while loading
            // and on error.
            if(!TextUtils.isEmpty(url)) {
                Picasso.with(activity).load(url).placeholder(R.drawable.head_default).error(R.drawable.head_default)
                        .into(holder1.avatar);
            }
            // The red dot shows only when the read status is exactly 1.
            if (item.getReadStatus() == 1) {
                holder1.redDot.setVisibility(View.VISIBLE);
            } else {
                holder1.redDot.setVisibility(View.GONE);
            }
            String images = item.getContentImage();
            if(StringUtils.isNotEmpty(images)) {
                holder1.imagesLayout.setVisibility(View.VISIBLE);
                // Content images come as one comma-separated string of URLs; they fill up to three
                // fixed slots in order.
                String[] imagesArray = images.split(",");
                if(imagesArray != null) {
                    if(imagesArray.length >= 1) {
                        Picasso.with(activity).load(imagesArray[0]).placeholder(R.drawable.default_pic).error(R.drawable.default_pic)
                                .into(holder1.image1);
                    }
                    // A slot with no picture of its own shows default_pic, as in a new row, and
                    // its pending load from the row's earlier item is cancelled.
                    if(imagesArray.length >= 2) {
                        Picasso.with(activity).load(imagesArray[1]).placeholder(R.drawable.default_pic).error(R.drawable.default_pic)
                                .into(holder1.image2);
                    } else {
                        Picasso.with(activity).cancelRequest(holder1.image2);
                        holder1.image2.setImageResource(R.drawable.default_pic);
                    }
                    if(imagesArray.length == 3) {
                        Picasso.with(activity).load(imagesArray[2]).placeholder(R.drawable.default_pic).error(R.drawable.default_pic)
                                .into(holder1.image3);
                    } else {
                        Picasso.with(activity).cancelRequest(holder1.image3);
                        holder1.image3.setImageResource(R.drawable.default_pic);
                    }
                }
            } else {
                // Rows without content images hide the whole image strip.
                holder1.imagesLayout.setVisibility(View.GONE);
            }




        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.praise_dream_moments_item, parent, false);
            return new PraiseItemHolder(itemView);
        }
    }

    /**
     * Caches one row's views and opens the item's detail when any part of the row is tapped.
     */
    class PraiseItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout imagesLayout;
        private CircleImageView avatar;
        private TextView userName;
        private TextView timeText;
        private ImageView redDot;
        private TextView myCommentText;
        private TextView titleText;
        private ImageView image1, image2 ,image3;
        private LinearLayout parentLayout;
        private View commentLayout;

        public PraiseItemHolder(View itemView) {
            super(itemView);
            commentLayout = itemView.findViewById(R.id.ll_my_comment);
            imagesLayout = (LinearLayout) itemView.findViewById(R.id.iv_dream_moments_layout);
            image1 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_1);
            image2 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_2);
            image3 = (ImageView) itemView.findViewById(R.id.iv_dream_moments_3);

            image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image3.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // All three image views share this single params object, so setting the width once
            // sizes all of them.
            layoutParams = (LinearLayout.LayoutParams) image1.getLayoutParams();

            // The available width, after 78 dp and five 10 dp gaps, is split into three square
            // cells. For example, on a 1080 px screen with dip2px giving 234 and 30, the result is
            // (1080 - 234 - 150) / 3 = 232 px.
            int width = (screenWidth - DisplayUtil.dip2px(getActivity(), 78) - DisplayUtil.dip2px(getActivity(), 10) * 5) / 3 ;
            layoutParams.width = width;
            layoutParams.height = width;
            image1.setLayoutParams(layoutParams);
            image2.setLayoutParams(layoutParams);
            image3.setLayoutParams(layoutParams);


            avatar = (CircleImageView) itemView.findViewById(R.id.iv_avatar);
            userName = (TextView) itemView.findViewById(R.id.tv_user_name);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);

            myCommentText = (TextView) itemView.findViewById(R.id.tv_my_comment);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            redDot = (ImageView) itemView.findViewById(R.id.iv_red_comment);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent_view);

            // The listener is attached to the whole row container, and onClick dispatches on its
            // id.
            parentLayout.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if(v == null){
                return;
            }
            switch (v.getId()){
                case R.id.ll_parent_view:
                    if(praiseList != null) {
                        // XRecyclerView wraps the adapter and places its refresh header at
                        // position 0, so the data index is one less than the adapter position.
                        PraiseModel model = praiseList.get(getAdapterPosition()-1);
                        Intent detailIntent = new Intent(getActivity(), DynamicDetailActivity.class);
                        // The item's contentIdLong is passed under the "dynamicId" extra.
                        detailIntent.putExtra("dynamicId",model.contentIdLong);
                        startActivity(detailIntent);
                    }
                    break;
            }
        }
    }
}
