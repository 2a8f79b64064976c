/*
 * Lists exchange options, each an Mxbz pairing an mxb amount with an mxz cost, and styles every
 * row from the current balance and selected index. A row whose mxz cost exceeds the balance is
 * greyed and made unclickable. An affordable row is blue when it matches the selected index and
 * gray-bordered otherwise. Taps on a row's parent view come back to the adapter, which forwards
 * the view's tag to OnCoinClickListener.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Mxbz;

import java.util.List;

/*** mxb与mxz间兑换适配器*/
public class CoinAdapter extends RecyclerView.Adapter<CoinAdapter.CoinHolder> implements View.OnClickListener {

    private Context context;
    /**
     * -1 means no row is selected, and any index outside the list has the same effect, since no
     * position matches it.
     */
    private int selectedIndex = -1;
    private List<Mxbz> items;
    private OnCoinClickListener listener;
    private double balance;

    public CoinAdapter(Context context, List<Mxbz> items, double balance) {
        this.context = context;
        this.items = items;
        this.balance = balance;
    }

    /**
     * Only stores the value; rows change on the next bind that the caller triggers, and the same
     * holds for setSelectedIndex.
     */
    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setListener(OnCoinClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CoinHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CoinHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * A null list counts as empty rather than failing.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (items != null) {
            count = items.size();
        }
        return count;
    }

    /**
     * The icon resource is set as the background, not the image source, and clickable is applied
     * to the parent view, which carries the click listener.
     */
    private void applyColors(CoinHolder holder, int mxbColor, int mxzColor, int mxbIcon, boolean clickable) {
        holder.mxbText.setTextColor(mxbColor);
        holder.mxzText.setTextColor(mxzColor);
        holder.mxbIcon.setBackgroundResource(mxbIcon);
        holder.parentView.setClickable(clickable);
    }

    public CoinHolder createHolder(ViewGroup parent, int viewType) {
        CoinHolder holder = null;
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.coin_to_mxz_item, parent, false);
        holder = new CoinHolder(root);
        return holder;
    }

    /**
     * With a balance of 50, an item costing 60 mxz is greyed and unclickable, while one costing
     * exactly 50 stays enabled, because only balance < mxz disables a row.
     */
    public void bindItem(CoinHolder holder, int position) {
        Mxbz item = items.get(position);
        holder.mxbText.setText(String.valueOf(item.getMxb()));
        holder.mxzText.setText(item.getMxz() + context.getString(R.string.mxr_diamond));
        holder.itemView.setTag(items.get(position));
        if (balance < item.getMxz()) {
            // Resource 0 clears the background, so a recycled row loses the blue or gray border it
            // had before.
            holder.parentView.setBackgroundResource(0);
            applyColors(holder, context.getResources().getColor(R.color.green_dialog_line), context.getResources().getColor(R.color.green_dialog_line),
                    R.drawable.coin_press, false);
        } else {
            if (selectedIndex == position) {
                holder.parentView.setBackgroundResource(R.drawable.shape_textview_blue_5);
                applyColors(holder, context.getResources().getColor(R.color.text_blue_color), context.getResources().getColor(R.color.text_blue_color),
                        R.drawable.coin_blue, true);
            } else {
                holder.parentView.setBackgroundResource(R.drawable.textview_border_gray_5);
                applyColors(holder, context.getResources().getColor(R.color.identifying_code_color), context.getResources().getColor(R.color.text_assistant_color), R.drawable.coin, true);
            }
        }
    }

    /**
     * The tag is cast straight to Mxbz, so a view without a tag gives the listener null.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (listener != null) {
            listener.onItemClick(v, (Mxbz) v.getTag());
        }
    }

    /**
     * Non-static, so the holder can register the enclosing adapter as the click listener for its
     * parent view.
     */
    public class CoinHolder extends RecyclerView.ViewHolder {
        private View parentView;
        public TextView mxbText;
        public TextView mxzText;
        private ImageView mxbIcon;

        public CoinHolder(View itemView) {
            super(itemView);
            parentView = itemView.findViewById(R.id.tv_parent);
            mxbText = (TextView) itemView.findViewById(R.id.tv_mxb);
            mxzText = (TextView) itemView.findViewById(R.id.tv_mxz);
            mxbIcon = (ImageView) itemView.findViewById(R.id.iv_mxb);
            parentView.setOnClickListener(CoinAdapter.this);
        }
    }

    public interface OnCoinClickListener {
        void onItemClick(View view, Mxbz mxbz);
    }
}
