/*
 * Binds DynamicComment items to RecyclerView rows that show the commenter's avatar, name, relative
 * time, content and a praise icon with its count. Clicks are not handled here: each
 * CommentViewHolder forwards taps on the praise icon and on the whole row to
 * CommentListener.onItemClick, and taps on a user name inside the content to onPartialClick. The
 * listener is handed to each holder when it is created, so setListener must be called before the
 * RecyclerView creates rows.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreammoments.model.DynamicComment;
import com.syviria.dreammoments.view.widget.PartialClickTextView;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    private final List<DynamicComment> comments;
    private final Context context;
    /**
     * Copied into every holder at creation; null means clicks are ignored.
     */
    private CommentListener listener;

    public CommentAdapter(Context context, List<DynamicComment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.dreammoments_dynamic_detail_comment_item, parent, false);
        CommentViewHolder holder = new CommentViewHolder(itemView, listener);
        return holder;
    }

    /**
     * Only holders created after this call get the new listener; rows that already exist keep the
     * one they were built with.
     */
    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        DynamicComment comment = comments.get(position);
        holder.accountView.setText(comment.getUsername());
        // Unlike AvatarAdapter2, the comment's creation time is passed straight to formatTimeAgo
        // without parsing.
        holder.timeView.setText(AppUtils2.getInstance().formatTimeAgo(comment.getCreateTime()));
        // 处理评论内容
        if (TextUtils.isEmpty(comment.getSrcUsername())) {
            // 显示评论内容
            holder.contentView.setText(comment.getContent());
        } else {
            // 显示回复的评论内容
            SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(R.string.huifu_pinglun) + comment.getSrcUsername() + ":" + comment.getContent());
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_blue));
            // The blue span starts at offset 2 and covers as many characters as the replied-to
            // name, so it lines up with the name only when the reply prefix string is two
            // characters long; for a 5-character name it colors offsets 2 to 6.
            builder.setSpan(blueSpan, 2, comment.getSrcUsername().length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.contentView.setText(builder);
        }
        // Cancelling drops any load still pending from the row this holder showed before, so the
        // default head image is not overwritten.
        if (TextUtils.isEmpty(comment.getUserAvatar())) {
            Picasso.with(context).cancelRequest(holder.avatarView);
            holder.avatarView.setImageResource(R.drawable.head_default);
        } else {
            Picasso.with(context).load(comment.getUserAvatar()).placeholder(R.drawable.head_default).error(R.drawable.head_default).into
                    (holder.avatarView);
        }
        // 初始化点赞
        if (comment.getPraiseNum() == 0) {
            // A count of zero hides the number instead of showing 0.
            holder.zanCountView.setVisibility(View.GONE);
        } else {
            holder.zanCountView.setVisibility(View.VISIBLE);
            holder.zanCountView.setText(String.valueOf(comment.getPraiseNum()));
        }
        if (!comment.isPraise()) {
            // Gray when isPraise is false, green when it is true.
            holder.zanIconView.setImageResource(R.drawable.dianzan_gray_sel);
        } else {
            holder.zanIconView.setImageResource(R.drawable.dianzan_green_sel);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PartialClickTextView.OnPartialClickListener {
        public final LinearLayout parentLayout;
        public final CircleImageView avatarView;
        public final TextView accountView;
        public final ImageView zanIconView;
        public final TextView timeView;
        public final TextView zanCountView;
        public final PartialClickTextView contentView;
        private final CommentListener listener;

        public CommentViewHolder(View itemView, CommentListener listener) {
            super(itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.ll_parent);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civ_avatar);
            accountView = (TextView) itemView.findViewById(R.id.tv_account);
            zanIconView = (ImageView) itemView.findViewById(R.id.iv_comment_zan);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            zanCountView = (TextView) itemView.findViewById(R.id.tv_zan_count);
            contentView = (PartialClickTextView) itemView.findViewById(R.id.ptv_comment_content);

            this.listener = listener;

            // The praise icon and the whole row share one click handler; the listener tells them
            // apart by the view argument.
            zanIconView.setOnClickListener(this);
            parentLayout.setOnClickListener(this);
            contentView.setOnPartialClickListener(this);
        }

        @Override
        public void onPartialClick(String userName) {
            if (listener != null) {
                listener.onPartialClick(userName);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getLayoutPosition gives the row's position as currently laid out, which is the
                // row the user tapped.
                listener.onItemClick(itemView, v, getLayoutPosition());
            }
        }
    }

    /**
     * Receives the clicks forwarded by CommentViewHolder: row and praise-icon taps with their
     * position, and taps on a user name inside the comment text.
     */
    public interface CommentListener {
        void onItemClick(View itemView, View view, int position);

        void onPartialClick(String userName);
    }

}
