/*
 * Runs the online camera reading screen for cards. The constructor registers the fragment as its
 * own online listener. onCreateView inflates an invisible root and defers to the parent;
 * initOnLineView then adds the card layout to that root, hides the hint area, builds the recording
 * view and fills in the book name. The back button stops any recording and returns to offline
 * reading. A 4-second timer hides the hint and the head view.
 */
package com.syviria.dreambook.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.IOnLineListener;
import com.syviria.dreambook.view.widget.OnlineReadRecordView;

import java.util.Timer;
import java.util.TimerTask;

public class CardOnLineReadFragment extends OnLineReadFragment implements View.OnClickListener, IOnLineListener {
    // 摄像头记录视频
    private OnlineReadRecordView arController = null;

    /**
     * Registering here sends the parent's online callbacks, such as setOnLineViewEnable, to this
     * class.
     */
    public CardOnLineReadFragment() {
        setIOnLineListener(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public void initOnLineView() {
        // Inflated with no parent because it is added to mRootView below; mRootView must already
        // exist from onCreateView.
        View parentView = LayoutInflater.from(mContext).inflate(R.layout.fragment_puzzle_book_online_layout, null);
        // 返回按钮监听
        parentView.findViewById(R.id.iv_back).setOnClickListener(this);
        View v2 = parentView.findViewById(R.id.fl_hint_view);
        if (v2 != null) {
            // 隐藏提示区域
            v2.setVisibility(View.GONE);
        }
        mRootView.addView(parentView);
        parentView.findViewById(R.id.footer_view);

        // Built over the root view; its countdown is cancelled in onDestroyView.
        arController = new OnlineReadRecordView(mContext, mRootView, this);

        // book name
        TextView bookNameView = (TextView) parentView.findViewById(R.id.tv_book_name);
        if (null != bookNameView && !TextUtils.isEmpty(mContext.getBookName())) {
            bookNameView.setText(mContext.getBookName());
        }
    }

    // AR 在线刷新状态
    private void refreshArController() {
        if (null != arController) {
            arController.resetGallerySelection();
        }
    }

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        super.onClick(v);
        switch (v.getId()) {
        case R.id.iv_back:
            // 退出当前区域
            stopRecordVideo();
            mContext.dismissCurrentDialog();
            mContext.responseOfflineClick();
            break;

        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is made, and super.onCreateView is not called.
        if (null == container) {
            return null;
        }
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_online_content_layout, container, false);
        mRootView.setVisibility(View.INVISIBLE);
        super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        if (null != arController) {
            arController.cancelCountDown();
        }
        super.onDestroyView();
    }

    @Override
    public void setOnLineViewEnable(boolean enable) {
        // The enable flag is ignored; only the gallery selection is reset.
        refreshArController();
    }
    
    @Override
    public void setOnLineTrackState(boolean lost) {
        // 不作任何处理
    }

    @Override
    public void stopRecordVideo() {
        if (arController != null && arController.isRecordingActive()) {
            arController.stopRecord(false);
        }
    }

    @Override
    public void setARHeadView() {
        if (mARHeadView != null) {
            switch (mARHeadView.getVisibility()) {
            case View.GONE:
                setARHeadViewVisible(true, true);
                break;
            case View.VISIBLE:
                setARHeadViewVisible(false, true);
                break;
            }
        }
    }
    
    @Override
    public void stopOnLineTimer() {
    }
   
    @Override
    public void startNavgationTimer() {
        // Stopping the old timer first leaves one pending task at most. TimerTask runs off the UI
        // thread, so the view changes after 4000 ms are posted to it.
        stopTimer();
        mNavTimer = new Timer();
        mNavTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideARHintView();
                        setARHeadViewVisible(false, true);
                    }
                });
            }
        }, 4000);
    }

}
