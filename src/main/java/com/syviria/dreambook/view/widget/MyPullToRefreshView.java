package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull-down-only variant of PullToRefreshView, used to load older messages above a conversation.
 * Once told there are no older messages, a pull no longer asks for them.
 */
public class MyPullToRefreshView extends PullToRefreshView {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(MyPullToRefreshView view);
    }

    private OnHeaderRefreshListener headerListener;
    private boolean mHasNoNewMessage;

    public MyPullToRefreshView(Context context) {
        super(context);
    }

    public MyPullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setmHasNoNewMessage(boolean hasNoNewMessage) {
        mHasNoNewMessage = hasNoNewMessage;
    }

    public void finishRefresh() {
        onHeaderRefreshComplete();
    }

    @Override
    protected boolean canPullDown() {
        return super.canPullDown() && !mHasNoNewMessage;
    }

    @Override
    protected void notifyHeaderRefresh() {
        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }
    }
}
