/*
 * Shows a ranking list in a RecyclerView, one row per entry with rank number, user name, finish
 * rate, a level badge and an avatar. The RecyclerView callbacks only delegate: onCreateViewHolder
 * inflates the row through onCreateRankViewHolder, and onBindViewHolder casts the holder to
 * RankViewHolder and fills it in bindRankViewHolder. The cast works because every holder this
 * adapter binds is one it created itself.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.RankInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class RankAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private List<RankInfo> ranks;

    private Context context;

    private int selectedIndex = -1;

    public RankAdapter(Context context, List<RankInfo> ranks) {
        this.context = context;
        this.ranks = ranks;
    }

    @Override
    public void onClick(View v) {
    }

    public RankViewHolder onCreateRankViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but with attachToRoot false gives the row the parent's layout
        // params without adding it; RecyclerView attaches it later.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rank_item_layout, parent, false);
        return new RankViewHolder(view);
    }

    public void bindRankViewHolder(RankViewHolder holder, int position) {

        RankInfo rankInfo = ranks.get(position);
        holder.rankNumView.setText(String.valueOf(rankInfo.getRankNum()));
        holder.userNameView.setText(rankInfo.getUserName());
        holder.finishRateView.setText(String.valueOf(rankInfo.getFinishRate()));
        holder.finishRateView.setText(rankInfo.getFinishRate());
        // Levels 1 to 5 each pick a badge background; any other value leaves the background as it
        // was.
        switch (rankInfo.getUserLevel()) {
            case 1:
                holder.levelView.setBackgroundResource(R.drawable.icon_rank_1);
                break;
            case 2:
                holder.levelView.setBackgroundResource(R.drawable.icon_rank_2);
                break;
            case 3:
                holder.levelView.setBackgroundResource(R.drawable.icon_rank_3);
                break;
            case 4:
                holder.levelView.setBackgroundResource(R.drawable.icon_rank_4);
                break;
            case 5:
                holder.levelView.setBackgroundResource(R.drawable.icon_rank_5);
                break;
        }
        RequestCreator creator = null;
        // An empty or null URL loads the default head picture directly; otherwise that picture is
        // the placeholder while loading, and in both cases it is the fallback on error.
        if (TextUtils.isEmpty(rankInfo.getIconUrl()))
            creator = Picasso.with(context).load(R.drawable.head_default_new);
        else
            creator = Picasso.with(context).load(rankInfo.getIconUrl()).placeholder(R.drawable.head_default_new);
        creator.error(R.drawable.head_default_new).into(holder.avatarView);
    }


    /**
     * Only swaps the list reference; the caller has to notify the adapter for the rows to change.
     */
    public void setRanks(List<RankInfo> ranks) {
        this.ranks = ranks;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        if (ranks != null) {
            return ranks.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRankViewHolder((RankViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateRankViewHolder(viewGroup, viewType);
    }

    /**
     * Looks up the row's views once, so each bind skips the findViewById calls.
     */
    public class RankViewHolder extends RecyclerView.ViewHolder {

        public TextView rankNumView;

        public TextView userNameView;

        private TextView finishRateView;

        private ImageView avatarView;

        public ImageView levelView;

        public RankViewHolder(final View itemView) {
            super(itemView);

            rankNumView = (TextView) itemView.findViewById(R.id.tv_rank_num);
            userNameView = (TextView) itemView.findViewById(R.id.tv_user_name);
            finishRateView = (TextView) itemView.findViewById(R.id.tv_finish_day);
            avatarView = ((ImageView) itemView.findViewById(R.id.iv_avatar));
            levelView = ((ImageView) itemView.findViewById(R.id.iv_level));
        }
    }

}
