/*
 * A confirm/cancel dialog whose optional title, message and button labels come from the arguments
 * set by newInstance. onAttach copies the arguments into fields, and onCreateView removes the
 * window's title bar and background before bindViews applies each text. Both buttons report their
 * view id to the ButtonClickListener; the dialog itself never calls dismiss.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * 多种模式的dialog
 */
public class MultiplexDialog extends DialogFragment implements View.OnClickListener {
    private boolean showTitle;

    private TextView titleView;
    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;
    private Context context;

    private ButtonClickListener listener;

    private String title;
    private String content;
    private String confirmText;
    private String cancelText;

    /**
     * Stores the five values under fixed keys that onAttach reads back; keeping them in the
     * arguments lets them survive the fragment being recreated.
     */
    public static MultiplexDialog newInstance(boolean isShowTitle, String title, String content, String confirmContent, String cancelContent) {
        MultiplexDialog dialog = new MultiplexDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowTitle", isShowTitle);
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("confirmContent", confirmContent);
        bundle.putString("cancelContent", cancelContent);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the content is set, which is why it comes first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        //背景设置透明
        Drawable d = new ColorDrawable(Color.TRANSPARENT);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(d);

        View rootView = inflater.inflate(R.layout.dialog_multiplex_layout, null, false);
        //init views 初始化子view
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;

        // get arguments.
        Bundle arguments = getArguments();
        showTitle = arguments.getBoolean("isShowTitle");
        title = arguments.getString("title");
        content = arguments.getString("content");
        confirmText = arguments.getString("confirmContent");
        cancelText = arguments.getString("cancelContent");
    }

    @Override
    public void onClick(View v) {
        // Both buttons take one path and pass their id, so the listener tells confirm from cancel
        // by comparing it with R.id.btn_confirm; with no listener set, clicks do nothing.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_confirm:
            case R.id.btn_cancel:
                if (listener != null) {
                    listener.onButtonClick(v.getId());
                }
                break;
            default:
                break;
        }
    }

    private void bindViews(View v) {
        //标题
        titleView = (TextView) v.findViewById(R.id.tv_title);
        //内容
        contentView = (TextView) v.findViewById(R.id.tv_content);
        confirmButton = (Button) v.findViewById(R.id.btn_confirm);
        cancelButton = (Button) v.findViewById(R.id.btn_cancel);

        //设置点击事件
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // A title is applied only when showTitle is true and the title is non-empty; empty or null
        // texts leave the layout's defaults in place.
        if (showTitle && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (!TextUtils.isEmpty(content)) {
            //设置内容
            contentView.setText(content);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
    }

    public void setListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    public interface ButtonClickListener {
        void onButtonClick(int viewId);
    }
}
