/*
 * Shows interest-label groups. Each ParentLabel row gets its name tinted with the label's RGB
 * color and its icon. A WrapTextView in the row is filled with one TextView chip per ChildLabel.
 * While binding, every child marked selected is added to selectedLabels, which callers read or
 * replace through its getter and setter. Chip clicks reach the adapter through the wrap view and
 * go to OnLabelClickListener with the chip's ChildLabel tag.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.ChildLabel;
import com.syviria.dreambook.model.ParentLabel;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.view.widget.WrapTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 兴趣标签适配器
 */
public class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.LabelHolder> implements View.OnClickListener {

    private List<ParentLabel> parentLabels;
    private Context context;
    private OnLabelClickListener listener;
    /**
     * Padding values and colors are read once here and shared by every chip drawable.
     */
    private int transparentColor;
    private float verticalPadding;
    private float horizontalPadding;
    private int whiteColor;
    /**
     * Filled only by bindLabel, from children whose selected flag is 1. Binding never removes an
     * entry, and duplicates are kept out with contains, which depends on ChildLabel's equals.
     */
    private List<ChildLabel> selectedLabels = new ArrayList<>();
    private int selectedIndex = -1;
    private boolean selectable = true;

    public LabelAdapter(Context context, List<ParentLabel> labels) {
        this.context = context;
        this.parentLabels = labels;
        horizontalPadding = this.context.getResources().getDimension(R.dimen.login_register_15);
        verticalPadding = this.context.getResources().getDimension(R.dimen.login_register_05);
        transparentColor = this.context.getResources().getColor(R.color.transparent);
        whiteColor = this.context.getResources().getColor(R.color.white);
    }


    @Override
    public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public LabelHolder createHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.my_label_item, parent, false);
        return new LabelHolder(root);
    }

    @Override
    public void onBindViewHolder(LabelHolder holder, int position) {
        bindLabel(holder, position);
    }

    /**
     * Binds one group: title and icon first, then rebuilds every chip, then picks the right-hand
     * layout by child count.
     */
    public void bindLabel(LabelHolder holder, int position) {
        ParentLabel label = this.parentLabels.get(position);
        // The three channels form the group color, e.g. r 255, g 128, b 0 gives orange, used for
        // the title and every chip.
        int rgbR = label.getrRgb();
        int rgbG = label.getgRgb();
        int rgbB = label.getbRgb();
        holder.labelText.setText(label.getParentAttentionName());
        holder.labelText.setTextColor(Color.rgb(rgbR, rgbG, rgbB));
        // An empty icon URL cancels any pending load and shows head_default_new, which is also the
        // error drawable for a failed load.
        if (!TextUtils.isEmpty(label.getParentAttentionIcon())) {
            Picasso.with(context).load(label.getParentAttentionIcon()).error(R.drawable.head_default_new).into(holder.labelIcon);
        } else {
            Picasso.with(context).cancelRequest(holder.labelIcon);
            holder.labelIcon.setImageResource(R.drawable.head_default_new);
        }
        List<ChildLabel> childLabels = label.getChildLabelList();
        // A recycled row still holds the chips of the row it showed before.
        holder.labelWrap.removeAllViews();
        for (int i = 0; i < childLabels.size(); i++) {
            ChildLabel childLabel = childLabels.get(i);
            TextView textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setText(childLabel.getAttentionName());
            // Selected chips get white text, and the two colors passed to the rounded drawable are
            // swapped compared with unselected chips, whose text is in the group color.
            if (childLabel.getSelected() == 1) {
                if (!selectedLabels.contains(childLabel)) {
                    selectedLabels.add(childLabel);
                }
                textView.setTextColor(whiteColor);
                textView.setBackground(AppUtils2.getInstance().createRoundedDrawable(horizontalPadding, verticalPadding, transparentColor, Color.rgb(rgbR, rgbG, rgbB)));
            } else {
                textView.setTextColor(Color.rgb(rgbR, rgbG, rgbB));
                textView.setBackground(AppUtils2.getInstance().createRoundedDrawable(horizontalPadding, verticalPadding, Color.rgb(rgbR, rgbG, rgbB), transparentColor));
            }
            // This tag is what onClick later hands to the listener.
            textView.setTag(childLabel);
            holder.labelWrap.addView(textView);
        }
        //判断标签的个数
        if (childLabels.size() <= 2) {
            // For zero, one or two children, the right block gets fresh wrap-content params placed
            // right of the left block, with margins from the login_register_15 and
            // login_register_10 dimensions. Three or more children restore the params the row was
            // inflated with.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins((int) (context.getResources().getDimension(R.dimen.login_register_15)),
                    (int) (context.getResources().getDimension(R.dimen.login_register_10)),
                    0,
                    (int) (context.getResources().getDimension(R.dimen.login_register_10)));
            lp.addRule(RelativeLayout.RIGHT_OF, holder.leftParent.getId());
            holder.rightParent.setLayoutParams(lp);
        } else {
            // The inflated params are kept in the holder because the small-group branch replaces
            // them, and without this a recycled row would keep the replacement.
            holder.rightParent.setLayoutParams(holder.defaultRightParams);
        }
    }

    /**
     * Returns the live list, so later binds add to what the caller holds.
     */
    public List<ChildLabel> getSelectedLabels() {
        return selectedLabels;
    }

    /**
     * Replaces the list reference; later binds add selected children to the list passed in.
     */
    public void setSelectedLabels(List<ChildLabel> labels) {
        this.selectedLabels = labels;
    }

    @Override
    public int getItemCount() {
        return parentLabels.size();
    }

    /**
     * v is the view the wrap view reports as clicked, and its tag is forwarded without a cast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (listener != null) {
            listener.onLabelClick(v, v.getTag());
        }
    }

    public void setListener(OnLabelClickListener listener) {
        this.listener = listener;
    }

    class LabelHolder extends RecyclerView.ViewHolder {
        private View leftParent;
        private View rightParent;
        private ViewGroup.LayoutParams defaultRightParams;
        private ImageView labelIcon;
        private TextView labelText;
        private WrapTextView labelWrap;

        public LabelHolder(View itemView) {
            super(itemView);
            rightParent = itemView.findViewById(R.id.ll_right_parent);
            // Captured before any bind replaces it.
            defaultRightParams = rightParent.getLayoutParams();
            leftParent = itemView.findViewById(R.id.ll_left_parent);
            labelText = (TextView) itemView.findViewById(R.id.tv_label);
            labelIcon = (ImageView) itemView.findViewById(R.id.iv_label);
            labelWrap = (WrapTextView) itemView.findViewById(R.id.wrapTextView);
            labelWrap.setOnItemClickListener(LabelAdapter.this);
        }
    }

    public interface OnLabelClickListener {
        void onLabelClick(View v, Object obj);
    }
}
