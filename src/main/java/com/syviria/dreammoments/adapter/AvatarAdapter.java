/*
 * Turns a list of DynamicAvatar entries into RecyclerView cells, each one image view inflated from
 * dynamic_avatar_item and filled by Picasso from the entry's avatar URL, with head_default when
 * there is no URL or the load fails. The list is kept by reference, so a change to it shows only
 * after a notify call on the adapter.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syviria.dreammoments.model.DynamicAvatar;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The strip of praising users' avatars on a post's detail page. Unlike AvatarAdapter2's rows
 * (avatar, name, time) it shows the avatar alone: the detail page's praise list carries no time.
 */
public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder> {
    private final Context context;
    private final List<DynamicAvatar> avatars;

    public AvatarAdapter(Context context, List<DynamicAvatar> avatars) {
        this.context = context;
        this.avatars = avatars;
    }

    @Override
    public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AvatarViewHolder(LayoutInflater.from(context).inflate(R.layout.dynamic_avatar_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AvatarViewHolder holder, int position) {
        String avatar = avatars.get(position).getAvatar();
        // A recycled cell may still have a load running for an earlier entry; cancelling it stops
        // that picture from landing on this cell after the default is set.
        if (TextUtils.isEmpty(avatar)) {
            Picasso.with(context).cancelRequest(holder.avatarView);
            holder.avatarView.setImageResource(R.drawable.head_default);
        } else {
            // The placeholder shows while loading and the error image if the URL fails, so the
            // cell does not keep showing a previous entry's picture while this one loads.
            Picasso.with(context).load(avatar).placeholder(R.drawable.head_default)
                    .error(R.drawable.head_default).into(holder.avatarView);
        }
    }

    @Override
    public int getItemCount() {
        return avatars.size();
    }

    static class AvatarViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatarView;

        AvatarViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.civ_praise_avatar);
        }
    }
}
