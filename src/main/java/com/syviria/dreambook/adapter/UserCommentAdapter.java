/*
 * Shows a list of user comments with nickname, body, relative time and an optional old nickname
 * after a reply marker. onCreateViewHolder and onBindViewHolder delegate to createCommentHolder
 * and bindComment; the holder forwards taps on the content area to an ItemClickListener with the
 * tapped view and the row's layout position.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.util.AppUtils2;

import java.util.List;

/**
 * <p>
 * 评论列表适配器.
 * </p>
 *
 */

public class UserCommentAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<UserCommentContent> comments;
    /**
     * Passed to each holder when it is created, so setOnItemClickListener must run before rows are
     * built; existing holders keep the listener they got.
     */
    private ItemClickListener listener;

    public UserCommentAdapter(Context context, List<UserCommentContent> comments) {
        mContext = context;
        this.comments = comments;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public UserCommentViewHolder createCommentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.user_comment_content_item, parent, false);
        return new UserCommentViewHolder(view, listener);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void bindComment(UserCommentViewHolder holder, int position) {
        UserCommentContent comment = comments.get(position);
        holder.nickname.setText(comment.getNickname());
        holder.content.setText(comment.getContent());
        // A time of 0 is treated as no time and hides the label.
        if (comment.getTime() == 0) {
            holder.time.setVisibility(View.GONE);
        } else {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(AppUtils2.getInstance().formatTimeAgo(comment.getTime()));
        }

        // With no old nickname, the marker and old name are hidden and the nickname width limit is
        // lifted.
        if (TextUtils.isEmpty(comment.getOldNickname())) {
            holder.reply.setVisibility(View.GONE);
            holder.oldName.setVisibility(View.GONE);
            // setMaxWidth replaces any 6-em limit left from a recycled row, letting the nickname
            // use the full width.
            holder.nickname.setMaxWidth(Integer.MAX_VALUE);
        } else {
            holder.reply.setVisibility(View.VISIBLE);
            holder.oldName.setVisibility(View.VISIBLE);
            // Both names are limited to 6 ems each while shown side by side.
            holder.nickname.setMaxEms(6);
            holder.oldName.setMaxEms(6);
            holder.oldName.setText(comment.getOldNickname());
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindComment((UserCommentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommentHolder(parent, viewType);
    }

    public static class UserCommentViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView nickname;
        public TextView content;
        public TextView time;
        public RelativeLayout contentLayout;
        /**
         * Null when no listener was set at creation; taps are then ignored.
         */
        private ItemClickListener listener;
        public TextView reply;
        public TextView oldName;

        public UserCommentViewHolder(View view, ItemClickListener listener) {
            super(view);
            nickname = (TextView)view.findViewById(R.id.tv_username);
            content = (TextView)view.findViewById(R.id.tv_content);
            time = (TextView)view.findViewById(R.id.tv_time);
            contentLayout = (RelativeLayout)view.findViewById(R.id.rl_content);
            reply = (TextView) view.findViewById(R.id.tv_reply);
            oldName = (TextView) view.findViewById(R.id.tv_oldname);

            this.listener = listener;
            // Only the content layout is clickable, and that view, not the whole row, is passed as
            // the view argument.
            contentLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getLayoutPosition is read at tap time, giving the row's current on-screen
                // position.
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }
}
