/*
 * Shows a RecyclerView list of users who praised an item, one row per DynamicAvatar with a round
 * avatar, user name and relative time. The list passed to the constructor is held by reference and
 * read directly by getItemCount and onBindViewHolder, so callers change that list and then notify
 * the adapter.
 */
package com.syviria.dreammoments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.CircleImageView;
import com.syviria.dreammoments.model.DynamicAvatar;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AvatarAdapter2 extends RecyclerView.Adapter<AvatarAdapter2.AvatarViewHolder> {
    private Context context;
    private List<DynamicAvatar> avatars;

    public AvatarAdapter2(Context context, List<DynamicAvatar> avatars) {
        this.context = context;
        this.avatars = avatars;
    }

    @Override
    public AvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.dynamic_praise_item, parent, false);
        AvatarViewHolder holder = new AvatarViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(AvatarViewHolder holder, int position) {
        DynamicAvatar dynamicAvatar = avatars.get(position);
        // A recycled holder may still have a Picasso load pending from the row it showed before;
        // cancelling it stops that image from replacing the default head picture set here.
        if (TextUtils.isEmpty(dynamicAvatar.getAvatar())) {
            Picasso.with(context).cancelRequest(holder.avatarView);
            holder.avatarView.setImageResource(R.drawable.head_default);
        } else {
            // The default head image shows while the download runs and also when it fails.
            Picasso.with(context).load(dynamicAvatar.getAvatar()).placeholder(R.drawable.head_default).error(R.drawable.head_default).into
                    (holder.avatarView);
        }
        holder.nameView.setText(dynamicAvatar.getUsername());
        // The creation time is first parsed to milliseconds by AppUtils2 and then formatted as
        // time-ago text.
        holder.timeView.setText(AppUtils2.getInstance().formatTimeAgo(AppUtils2.getInstance().parseTimeMillis(dynamicAvatar.getCreateTime())));
    }

    @Override
    public int getItemCount() {
        return avatars.size();
    }

    /**
     * Looks up the three row views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class AvatarViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView avatarView;
        private TextView nameView;
        private TextView timeView;

        public AvatarViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civ_praise_avatar);
            nameView = (TextView) itemView.findViewById(R.id.tv_username);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }
}
