/*
 * Binds Notice entries into a RecyclerView, reusing the click and long-click listener interfaces
 * declared in LetterAdapter. onCreateViewHolder and onBindViewHolder hand off to inflateViewHolder
 * and bindViewHolder, which inflate activity_notice_item and fill in the sender name, formatted
 * send time, title, unread badge and sender icon. Both listeners must be set with their setters
 * before a row is touched, because the row handlers call them directly. A long press reaches its
 * listener only after a 500 ms delay, posted through a Handler.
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
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Notice> notices;
    private LetterAdapter.LetterClickListener clickListener;
    private LetterAdapter.LetterLongClickListener longClickListener;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * adapter, and the delayed long-click callbacks run there.
     */
    private Handler handler = new Handler();

    public NoticeAdapter(Context context, List<Notice> notices) {
        this.context = context;
        this.notices = notices;
    }

    /**
     * Looks up the row's child views once per inflated row. The logo view is cast to
     * CircleImageView but stored as a plain ImageView.
     */
    class NoticeViewHolder extends RecyclerView.ViewHolder {
        private TextView senderName;
        private TextView receivedTime;
        private TextView title;
        private LinearLayout frontView;
        private ImageView unreadBadge;
        private View divider;
        private ImageView logo;


        public NoticeViewHolder(View itemView) {
            super(itemView);
            senderName = (TextView) itemView.findViewById(R.id.tv_msg_sender_name);
            receivedTime = (TextView) itemView.findViewById(R.id.tv_msg_received_time);
            title = (TextView) itemView.findViewById(R.id.tv_msg_received_title);
            frontView = (LinearLayout) itemView.findViewById(R.id.front_view);
            unreadBadge = (ImageView) itemView.findViewById(R.id.img_has_message);
            divider = itemView.findViewById(R.id.line);
            logo = (CircleImageView) itemView.findViewById(R.id.img_msg_received);
        }
    }

    public NoticeViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_notice_item, viewGroup, false);
        return new NoticeViewHolder(view);
    }

    public void setClickListener(LetterAdapter.LetterClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(LetterAdapter.LetterLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Listeners are attached again on every bind, replacing those left by the row's previous item,
     * and each one captures the position passed to this bind.
     */
    public void bindViewHolder(NoticeViewHolder holder, final int position) {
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
                // Returning true consumes the long press, so no click fires after it. The listener
                // itself is told 500 ms later, on the handler's thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longClickListener.onItemLongClick(position);
                    }
                }, 500);
                return true;
            }

        });
        Notice notice = notices.get(position);
        // For a null entry the texts, badge and icon keep whatever the reused row last showed,
        // though its listeners have already been replaced.
        if (notice != null) {
            holder.senderName.setText(notice.getmSenderName());
            String time = notice.getmSendTime();
            // A non-empty time is reformatted by AppUtils2. If parsing throws, time still holds
            // the raw string, and that is shown instead.
            if (!TextUtils.isEmpty(time)) {
                try {
                    time = AppUtils2.getInstance().formatTimestamp(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            holder.receivedTime.setText(time);
            holder.title.setText(notice.getmMessageTitle());
            // A read value of 2 hides the unread badge; any other value shows it.
            if (notice.getmHasread() == 2) holder.unreadBadge.setVisibility(View.GONE);
            else holder.unreadBadge.setVisibility(View.VISIBLE);

            String iconUrl = notice.getmSenderIcon();
            // Picasso uses the same default avatar as placeholder and error image. Without a URL,
            // that default is set directly.
            if (!TextUtils.isEmpty(iconUrl))
                Picasso.with(context).load(iconUrl).placeholder(R.drawable.message_dreamer_default).error(R.drawable.message_dreamer_default).into(holder.logo);
            else
                holder.logo.setImageDrawable(context.getResources().getDrawable(R.drawable.message_dreamer_default));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (notices == null) {
            return 0;
        } else {
            return notices.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((NoticeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
