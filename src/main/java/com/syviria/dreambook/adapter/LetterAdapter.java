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
import com.syviria.dreambook.model.Letter;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.List;

/**
 * RecyclerView adapter for private letters. Each row shows a name, the last message time and
 * content, an unread badge and an avatar.
 */
public class LetterAdapter extends RecyclerView.Adapter {

    private LetterClickListener clickListener;
    private LetterLongClickListener longClickListener;
    private Context context;
    private List<Letter> letters;
    private Handler handler = new Handler();

    public LetterAdapter(Context context, List<Letter> letters) {
        this.context = context;
        this.letters = letters;
    }

    class LetterViewHolder extends RecyclerView.ViewHolder {
        public TextView senderName;
        public TextView sendTime;
        public TextView content;
        public LinearLayout frontView;
        public ImageView unreadBadge;
        public View divider;
        public ImageView logo;

        public LetterViewHolder(View itemView) {
            super(itemView);
            senderName = (TextView) itemView.findViewById(R.id.tv_msg_sender_name);
            sendTime = (TextView) itemView.findViewById(R.id.tv_msg_send_time);
            content = (TextView) itemView.findViewById(R.id.tv_msg_send_content);
            frontView = (LinearLayout) itemView.findViewById(R.id.front_view);
            unreadBadge = (ImageView) itemView.findViewById(R.id.img_has_message);
            divider = itemView.findViewById(R.id.line);
            logo = (CircleImageView) itemView.findViewById(R.id.img_msg_sender_logo);
        }
    }

    /**
     * The second argument is the view type passed from onCreateViewHolder, not a position. Every
     * row uses the same layout.
     */
    public LetterViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.activity_letter_item, parent, false);
        return new LetterViewHolder(itemView);
    }

    /**
     * Both listeners are reattached on every bind, so a recycled row reports the position it was
     * last bound to.
     */
    public void bindViewHolder(LetterViewHolder holder, final int position) {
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
                // The long-click callback runs 500 ms after the long press is recognised.
                // Returning true consumes the gesture, so no click follows on release.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        longClickListener.onItemLongClick(position);
                    }
                }, 500);
                return true;
            }
        });
        Letter letter = letters.get(position);
        // A null entry leaves the row's text and images as they were from its previous binding.
        if (letter != null) {
            String time = letter.getmLastestTime();
            // Null or empty times are shown unchanged. If formatting throws ParseException, the
            // raw string is displayed.
            if (!TextUtils.isEmpty(time)) {
                try {
                    time = AppUtils2.getInstance().formatTimestamp(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            holder.sendTime.setText(time);
            holder.content.setText(letter.getmLastestContent());
            // A read flag of 1 hides the badge, and any other value shows it. Notices use 2 for
            // read instead.
            if (letter.getmHasread() == 1) holder.unreadBadge.setVisibility(View.GONE);
            else holder.unreadBadge.setVisibility(View.VISIBLE);
            String urlUserIcon = letter.getReceiverIcon();
            String senderName = letter.getmSenderName();
            String receiverName = letter.getReceiverName();
            int senderId = letter.getmSenderId();
            int receiverId = letter.getmReceiverId();
            // A sender id of 0 shows the sender name. Any non-zero id shows the receiver name.
            if (senderId == 0) {
                holder.senderName.setText(senderName);
            } else {
                holder.senderName.setText(receiverName);
            }
            // The avatar always comes from the receiver icon, whichever name is shown. The default
            // drawable covers an empty URL, loading and load failure.
            if (!TextUtils.isEmpty(urlUserIcon))
                Picasso.with(context).load(urlUserIcon).placeholder(R.drawable.message_dreamer_default).error(R.drawable.message_dreamer_default).into(holder.logo);
            else
                holder.logo.setImageDrawable(context.getResources().getDrawable(R.drawable.message_dreamer_default));
        }
    }

    public void setClickListener(LetterClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(LetterLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        if (letters == null) {
            return 0;
        } else {
            return letters.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((LetterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    public interface LetterClickListener {
        void onItemClick(int position);
    }

    public interface LetterLongClickListener {
        void onItemLongClick(int position);
    }
}
