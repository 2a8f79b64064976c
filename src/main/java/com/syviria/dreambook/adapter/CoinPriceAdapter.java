/*
 * Shows one list row per CoinPrice, reading from the list it was given by reference, so rows
 * reflect whatever that list holds when getView runs. getView inflates recharge_item only when no
 * recycled row is offered, and keeps the three child views in a holder stored as the row's tag. On
 * every call it then fills the row with the original coin count, the price formatted through
 * R.string.rmb, and an icon loaded by Picasso.
 */
package com.syviria.dreambook.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.CoinPrice;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CoinPriceAdapter extends BaseAdapter {
    private ArrayList<CoinPrice> coinPrices;

    public CoinPriceAdapter(ArrayList<CoinPrice> coinPrices) {
        super();
        this.coinPrices =  coinPrices;
    }

    @Override
    public int getCount() {
        return coinPrices.size();
    }

    @Override
    public Object getItem(int position) {
        return coinPrices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id identifies a row only for the list's current
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        CoinPriceViewHolder holder = null;

        // A null convertView means no row is available for reuse. Otherwise the holder set as the
        // tag at first inflation is read back, so no findViewById lookups are repeated.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recharge_item, parent, false);
            holder = new CoinPriceViewHolder();
            holder.mxbView = (TextView) view.findViewById(R.id.mxb_view);
            holder.rmbView = (TextView) view.findViewById(R.id.rmb_view);
            holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
            view.setTag(holder);
        } else {
            holder = (CoinPriceViewHolder)convertView.getTag();
        }
        CoinPrice coinPrice = coinPrices.get(position);
        holder.mxbView.setText(coinPrice.getOriginalCoinNum() + "");
        holder.rmbView.setText(String.format(parent.getContext().getResources().getString
                (R.string.rmb), coinPrice.getCoinPrice()));
        // When there is a URL, Picasso shows the default diamond while loading and again if
        // loading fails. When there is none, any pending load for this reused ImageView is
        // cancelled first, so an earlier row's image cannot arrive after the image is cleared.
        if (!TextUtils.isEmpty(coinPrice.getIconURL())) {
            Picasso.with(view.getContext()).load(coinPrice.getIconURL()).placeholder(R.drawable.icon_dream_diamond_default).error(R.drawable.icon_dream_diamond_default).into(holder.iconView);
        } else {
            Picasso.with(view.getContext()).cancelRequest(holder.iconView);
            holder.iconView.setImageDrawable(null);
        }
        return view;
    }

    private static class CoinPriceViewHolder {
        private TextView mxbView;
        private TextView rmbView;
        private ImageView iconView;
    }
}
