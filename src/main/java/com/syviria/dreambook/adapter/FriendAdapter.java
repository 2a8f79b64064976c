/*
 * Lists friends with a name and an avatar loaded through Picasso, and reports row taps to an
 * OnFriendClickListener registered by the caller. onBindViewHolder delegates to bindFriend, which
 * picks the image source and attaches a click listener that forwards the bound position.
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
import com.syviria.dreambook.model.Friend;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<Friend> friends;
    private OnFriendClickListener listener;

    public FriendAdapter(Context context, List<Friend> friends) {
        this.context = context;
        this.friends = friends;
    }

    public FriendViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_friend_item, parent, false);
        return new FriendViewHolder(view);
    }



    public void bindFriend(FriendViewHolder holder, final int position) {
        Friend friend = friends.get(position);
        // A null entry skips binding for that row entirely.
        if (friend == null) return;
        holder.nameView.setText(friend.getmUserName());
        String url = friend.getmUserIcon();
        RequestCreator creator;
        // When there is a URL, Picasso loads it. Without one, a user id of 0 gets the dreamer
        // default image and any other id gets a generic friend background.
        if (!TextUtils.isEmpty(url)) {
            creator = Picasso.with(context).load(url);
        } else {
            int defaultId = friend.getmUserId() == 0 ? R.drawable.message_dreamer_default
                    : R.drawable.default_friend_bg;
            creator = Picasso.with(context).load(defaultId);
        }
        // Any load failure, whether from the URL or from the resource, falls back to the dreamer
        // default image.
        creator.error(R.drawable.message_dreamer_default).into(holder.logoView);

        // The position is captured at bind time and passed unchanged to the listener.
        holder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be registered through setItemClickListener before any row is
                // tapped, because it is called here directly.
                listener.onItemClick(v, position);
            }
        });

    }

    public void setItemClickListener(OnFriendClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (friends == null) return 0;
        return friends.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
        bindFriend(friendViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Holds the views looked up once per inflated row; frontView is the tap target.
     */
    static class FriendViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView logoView;
        public LinearLayout frontView;

        public FriendViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_msg_sender_name);
            logoView = (ImageView) itemView.findViewById(R.id.img_msg_sender_logo);
            frontView = (LinearLayout) itemView.findViewById(R.id.front_view);
        }


    }

    public interface OnFriendClickListener {
        void onItemClick(View view, int postion);
    }
}
