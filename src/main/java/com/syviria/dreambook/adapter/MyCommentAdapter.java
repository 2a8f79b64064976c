/*
 * Lists the user's comment and reply messages. Every row shows the same nickname and avatar, the
 * formatted reply time, and two lines of text built from the message type. Types 1, 2 and 5 read
 * as a comment on a notice, a book or a dynamic entry. Types 3, 4 and 7 read as a reply to the
 * named user. Taps on a row's front layout report its position to OnCommentClickListener.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.MyComment;
import com.syviria.dreambook.util.AppUtils2;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.List;

/**
 * 我的评论适配器
 */
public class MyCommentAdapter extends RecyclerView.Adapter<MyCommentAdapter.CommentHolder> {

    private Context context;
    private List<MyComment> comments;
    /**
     * Set once in the constructor and shown on every row, together with avatarUrl.
     */
    private String nickname;
    private String avatarUrl;
    private OnCommentClickListener listener;

    public MyCommentAdapter(Context context, List<MyComment> comments, String nickname, String avatarUrl) {
        this.context = context;
        this.comments = comments;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Must be set before any row is tapped, since the row click handler calls it without a null
     * check.
     */
    public void setListener(OnCommentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, int position) {
        bindComment(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (comments == null)
            return 0;
        else
            return comments.size();
    }

    public CommentHolder createHolder(ViewGroup parent, int viewType) {
        // The parent is passed without attaching, so the layout_* attributes on the layout's root are applied.
        View root = LayoutInflater.from(context).inflate(R.layout.activity_my_comment_item, parent, false);
        return new CommentHolder(root);
    }

    public void bindComment(CommentHolder holder, final int position) {
        MyComment comment = comments.get(position);

        if (comment != null) {
            //设置昵称
            holder.nicknameText.setText(nickname);
            //设置时间
            String replyTime = comment.getmReplyTime();
            // An empty reply time leaves the time text blank. A parse failure is only logged, and the time
            // text then stays blank.
            holder.replyTimeText.setText("");
            if (!TextUtils.isEmpty(replyTime)) {
                try {
                    String time= AppUtils2.getInstance().formatTimestamp(replyTime);
                    holder.replyTimeText.setText(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            //设置评论内容
            if (comment.getmMsgType() == 1) {
                // Types 1, 2 and 5 share this first line: nickname, the comment string, then the
                // reply. Only the prefix of the second line differs: the notice, books or dynamic
                // string.
                holder.replyContentText.setText(nickname + context.getString(R.string.comment) + comment.getmReplyContent());
                holder.repliedContentText.setText(context.getString(R.string.notice) + comment.getmReplyedContent());
            } else if (comment.getmMsgType() == 2) {
                holder.replyContentText.setText(nickname + context.getString(R.string.comment) + comment.getmReplyContent());
                holder.repliedContentText.setText(context.getString(R.string.books) + comment.getmReplyedContent());
            } else if (comment.getmMsgType() == 3 || comment.getmMsgType() == 4) {
                // Types 3, 4 and 7 name the replied user in both lines, each followed by a
                // full-width colon before the content.
                holder.replyContentText.setText(nickname + context.getString(R.string.reply_comment) + comment.getmReplyedNickName()+"："+comment.getmReplyContent());
                holder.repliedContentText.setText(comment.getmReplyedNickName()+"："+comment.getmReplyedContent());
            }else if(comment.getmMsgType()==5){
                holder.replyContentText.setText(nickname + context.getString(R.string.comment) + comment.getmReplyContent());
                holder.repliedContentText.setText(context.getString(R.string.dynamic) + comment.getmReplyedContent());
            }else if(comment.getmMsgType()==7){
                holder.replyContentText.setText(nickname + context.getString(R.string.reply_comment) + comment.getmReplyedNickName()+"："+comment.getmReplyContent());
                holder.repliedContentText.setText(comment.getmReplyedNickName()+"："+comment.getmReplyedContent ());
            }
            //设置头像
            if (!TextUtils.isEmpty(avatarUrl)) {
                // The image is resized to 90 by 90 pixels and fitted with centerInside; the
                // default drawable shows while loading and also if the load fails.
                Picasso.with(context).load(avatarUrl).resize(90, 90).placeholder(R.drawable.message_dreamer_default).error(R.drawable.message_dreamer_default).centerInside().into(holder.logo);
            } else {
                holder.logo.setImageResource(R.drawable.message_dreamer_default);
            }
            // Reports the position this row was bound with, captured as a final parameter.
            holder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onReplyClick(position);
                }
            });
        }
    }

    class CommentHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public TextView nicknameText, replyTimeText, replyContentText, repliedContentText;
        public View line;
        public LinearLayout frontLayout;

        public CommentHolder(View itemView) {
            super(itemView);
            nicknameText = (TextView) itemView.findViewById(R.id.tv_my_nickname);
            replyTimeText = (TextView) itemView.findViewById(R.id.tv_reply_time);
            replyContentText = (TextView) itemView.findViewById(R.id.tv_my_reply_content);
            repliedContentText = (TextView) itemView.findViewById(R.id.tv_replyed_content);
            frontLayout = (LinearLayout) itemView.findViewById(R.id.front_view);
            line = itemView.findViewById(R.id.line);
            logo = (ImageView) itemView.findViewById(R.id.img_my_logo);
        }
    }

    public interface OnCommentClickListener {
        void onReplyClick(int position);

    }
}
