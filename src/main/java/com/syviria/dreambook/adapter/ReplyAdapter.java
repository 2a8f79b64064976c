/*
 * Binds Reply entries into a RecyclerView; each row shows who replied, when, the reply text, the
 * content it answered, an unread badge and an avatar. onCreateViewHolder and onBindViewHolder hand
 * off to inflateViewHolder and bindViewHolder. Taps are reported by position through
 * ReplyClickListener and ReplyLongClickListener, which must be registered before rows are touched.
 * A long press is reported 500 ms late, through a Handler tied to the thread that built the
 * adapter.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Reply;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.List;

public class ReplyAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Reply> replies;
    private ReplyClickListener clickListener;
    private ReplyLongClickListener longClickListener;
    /**
     * Posts delayed long-click callbacks to the looper of the thread that constructs the adapter.
     */
    private Handler handler = new Handler();

    public ReplyAdapter(Context context, List<Reply> replies) {
        this.context = context;
        this.replies = replies;
    }

    /**
     * The second parameter receives the view type from onCreateViewHolder. It is ignored.
     */
    public ReplyViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_reply_item, viewGroup, false);
        return new ReplyViewHolder(view);
    }

    public void setClickListener(ReplyClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(ReplyLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Each bind replaces the row's listeners, and the new listeners capture this bind's position.
     */
    public void bindViewHolder(ReplyViewHolder holder, final int position) {
        holder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                clickListener.onItemClick(position);
            }
        });
        holder.frontView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener does not also
                // fire; the long-click listener is called 500 ms later.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longClickListener.onItemLongClick(position);
                    }
                }, 500);
                return true;
            }

        });
        Reply reply = replies.get(position);
        if (reply != null) {
            holder.replyerName.setText(reply.getmReplyerNickName());
            String time = reply.getmReplyTime();
            // If formatting throws, time keeps the raw string, and that is displayed.
            if (!TextUtils.isEmpty(time)) {
                try {
                    time = AppUtils2.getInstance().formatTimestamp(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            holder.replyTime.setText(time);
            // The reply text is prefixed with R.string.reply_to_me. The quoted original gets
            // R.string.my_books when the message type is 2 and R.string.my_comments for any other
            // type.
            holder.replyContent.setText(context.getString(R.string.reply_to_me) + reply.getmContent());
            if (reply.getmMsgType() == 2) {
                holder.myComment.setText(context.getString(R.string.my_books) + reply.getmReplyedContent());
            } else {
                holder.myComment.setText(context.getString(R.string.my_comments) + reply.getmReplyedContent());
            }
            // A read value of 1 hides the badge and any other value shows it, unlike
            // NoticeAdapter, which hides it for 2.
            if (reply.getmHasread() == 1) holder.unreadBadge.setVisibility(View.GONE);
            else holder.unreadBadge.setVisibility(View.VISIBLE);

            // Picasso resizes the avatar to 90 by 90 pixels and fits it centred inside, using the
            // default avatar while loading and on error. Without a URL, that default is set
            // directly.
            if (!TextUtils.isEmpty(reply.getmUserIcon()))
                Picasso.with(context).load(reply.getmUserIcon()).resize(90, 90).placeholder(R.drawable.message_dreamer_default).error(R.drawable.message_dreamer_default).centerInside().into(holder.logo);
            else
                holder.logo.setImageDrawable(context.getResources().getDrawable(R.drawable.message_dreamer_default));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        if (replies == null) {
            return 0;
        } else {
            return replies.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ReplyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Receives the position captured when the tapped row was last bound.
     */
    public interface ReplyClickListener {
        void onItemClick(int position);
    }

    /**
     * Called 500 ms after a long press, with the position captured at the row's last bind.
     */
    public interface ReplyLongClickListener {
        void onItemLongClick(int position);
    }

    class ReplyViewHolder extends RecyclerView.ViewHolder {
        public TextView replyerName;
        public TextView replyContent;
        public TextView myComment;
        public TextView replyTime;
        public LinearLayout frontView;
        public ImageView unreadBadge;
        public View divider;
        public ImageView logo;

        public ReplyViewHolder(View itemView) {
            super(itemView);
            replyerName = (TextView) itemView.findViewById(R.id.tv_msg_replyer_name);
            replyContent = (TextView) itemView.findViewById(R.id.tv_msg_replyer_content);
            replyTime = (TextView) itemView.findViewById(R.id.tv_msg_replyer_reply_time);
            myComment = (TextView) itemView.findViewById(R.id.tv_msg_my_comment);
            frontView = (LinearLayout) itemView.findViewById(R.id.front_view);
            unreadBadge = (ImageView) itemView.findViewById(R.id.img_has_message);
            divider = itemView.findViewById(R.id.line);
            logo = (CircleImageView) itemView.findViewById(R.id.img_msg_sender_logo);
        }
    }
}
