/*
 * Shows invitee avatars as circular images, capped at four items no matter how many invitees there
 * are. Each bind either loads the logo URL through Picasso, showing the default head while loading
 * and on error, or sets the default directly when there is no logo.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.InviteeAvatar;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class InviteeAvatarAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<InviteeAvatar> avatars;

    public InviteeAvatarAdapter(Context context, List<InviteeAvatar> avatars) {
        this.context = context;
        this.avatars = avatars;
    }

    public AvatarViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.invitee_avatar_item, parent, false);
        return new AvatarViewHolder(view);
    }

    public void bindAvatar(AvatarViewHolder holder, final int position) {
        InviteeAvatar avatar = avatars.get(position);
        // An empty or null logo skips Picasso and uses the default head image.
        if (TextUtils.isEmpty(avatar.getInviteeLogo())) {
            holder.avatarView.setImageResource(R.drawable.head_default);
        } else {
            // 使用 Picasso 进行加载
            Picasso.with(context)
                    .load(avatar.getInviteeLogo())
                    .placeholder(R.drawable.head_default)
                    .error(R.drawable.head_default)
                    .into(holder.avatarView);
        }
    }

    @Override
    public int getItemCount() {
        // Example: six invitees give a count of 4, so only the first four avatars are bound, while
        // three invitees give 3. The list must be non-null.
        if (avatars.size() > 4) {
            return 4;
        }
        return avatars.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AvatarViewHolder avatarViewHolder = (AvatarViewHolder) holder;
        bindAvatar(avatarViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Holds the single circular image view looked up from the item layout.
     */
    public static class AvatarViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarView;

        public AvatarViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civ_invite_avatar);
        }
    }
}
