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
import com.syviria.dreambook.model.Notice;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Notice list showing sender, relative send time, title, unread badge and avatar.
 */
public class NoticeAdapter2 extends RecyclerView.Adapter {
    private List<Notice> notices;
    private Context context;
    private OnNoticeClickListener clickListener;

    public NoticeAdapter2(Context context, List<Notice> items) {
        this.context = context;
        this.notices = items;
    }

    public void setOnNoticeClickListener(OnNoticeClickListener listener) {
        clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View taskItemView = LayoutInflater.from(context).inflate(R.layout.notice_item,
                parent, false);
        return new NoticeViewHolder(taskItemView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. onBindViewHolder has no such check, so it runs only while
        // the count is above zero.
        if (notices == null) {
            return 0;
        } else {
            return notices.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NoticeViewHolder noticeViewHolder = (NoticeViewHolder) holder;
        Notice notice = notices.get(position);

        // A null entry leaves the recycled holder showing whatever it last displayed.
        if (notice != null) {
            noticeViewHolder.senderView.setText(notice.getmSenderName());
            String timeString = notice.getmSendTime();
            // Expects "yyyy-MM-dd HH:mm:ss" in the default time zone. If parsing fails, the raw
            // string is shown unchanged.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (!TextUtils.isEmpty(timeString)) {
                long t;
                try {
                    t = format.parse(timeString).getTime();
                    timeString = AppUtils2.getInstance().formatTimeAgo(t);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            noticeViewHolder.timeView.setText(timeString);
            noticeViewHolder.titleView.setText(notice.getmMessageTitle());
            // A read state of 2 hides the badge; any other value shows it.
            noticeViewHolder.unreadBadge.setVisibility(notice.getmHasread() == 2 ? View.GONE : View.VISIBLE);
            String imgUrl = notice.getmSenderIcon();
            // An empty icon URL shows the default avatar. Otherwise the default is shown while
            // loading and on error.
            if (!TextUtils.isEmpty(imgUrl)) {
                Picasso.with(context).load(imgUrl)
                        .placeholder(R.drawable.message_dreamer_default)
                        .error(R.drawable.message_dreamer_default)
                        .into(noticeViewHolder.avatar);
            } else {
                noticeViewHolder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.message_dreamer_default));
            }
        }
    }

    public static interface OnNoticeClickListener {
        public void onItemClick(int position);

        public void onItemLongClick(int position);
    }

    class NoticeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView avatar;
        private TextView senderView, timeView, titleView;
        private ImageView unreadBadge;
        private LinearLayout frontView;
        private View divider;

        public NoticeViewHolder(View view) {
            super(view);
            senderView = (TextView) view.findViewById(R.id.tv_msg_sender_name);
            timeView = (TextView) view.findViewById(R.id.tv_msg_received_time);
            titleView = (TextView) view.findViewById(R.id.tv_msg_received_title);
            frontView = (LinearLayout) view.findViewById(R.id.front_view);
            unreadBadge = (ImageView) view.findViewById(R.id.img_has_message);
            divider = view.findViewById(R.id.line);
            // The field is typed ImageView, but the cast requires the layout view to be a
            // CircleImageView.
            avatar = (CircleImageView) view.findViewById(R.id.img_msg_received);
            frontView.setOnClickListener(this);
            frontView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.front_view:
                    if (clickListener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while layout is
                        // changing, and the listener receives it as-is.
                        clickListener.onItemClick(getAdapterPosition());
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v == null) {
                return false;
            }
            switch (v.getId()) {
                case R.id.front_view:
                    if (clickListener != null) {
                        clickListener.onItemLongClick(getAdapterPosition());
                    }
                    // Returning false leaves the long press reported as not consumed.
                    return false;
            }
            return false;
        }
    }
}
