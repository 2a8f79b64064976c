/*
 * Lists Grade names and colours the row whose name equals the stored grade string blue, with every
 * other row black. While binding that matching row it also hands the name to the host through
 * setPendingValue, so the context given to the constructor must be a PersonalInfoActivity or the
 * cast fails. setSelectedGrade only replaces the stored string, so the caller must refresh the
 * list to see the change.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.PersonalInfoActivity;
import com.syviria.dreambook.model.Grade;

import java.util.ArrayList;
import java.util.List;

public class GradeAdapter2 extends BaseAdapter {

    private Context context = null;
    private LayoutInflater inflater = null;
    /**
     * Holds only the most recently inflated row's text view; rows are bound through their holder.
     */
    private TextView gradeTextView;
    private List<Grade> data = new ArrayList<Grade>();
    private int selectedIndex = -1;
    private String mMyGrade;

    public GradeAdapter2(Context context, List<Grade> data, String myGrade) {
        this.context = context;
        this.data = data;
        mMyGrade = myGrade;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * This does not call notifyDataSetChanged, so rows already drawn keep their old colours until
     * the list is redrawn.
     */
    public void setSelectedGrade(String myGrade) {
        mMyGrade = myGrade;
    }

    class GradeViewHolder {
        TextView nameText;
        ImageView icon;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GradeViewHolder holder;

        // New rows are inflated and their views cached in a holder, and recycled rows reuse that
        // holder from the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_grade_item, null);
            gradeTextView = (TextView) convertView.findViewById(R.id.tv_grade_item);
            ImageView icon = (ImageView) convertView.findViewById(R.id.iv_grade_item);

            holder = new GradeViewHolder();
            holder.nameText = gradeTextView;
            holder.icon = icon;
            convertView.setTag(holder);
        } else {
            holder = (GradeViewHolder) convertView.getTag();
        }

        Grade item = data.get(position);
        holder.nameText.setText(item.getGradeName());

        // A null or empty stored grade matches no row, so every row is black and setPendingValue
        // is never called. When a name matches, setPendingValue runs each time that row is bound,
        // not just once.
        if (!TextUtils.isEmpty(mMyGrade) && mMyGrade.equals(item.getGradeName())) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.blue));
            ((PersonalInfoActivity) context).setPendingValue(item.getGradeName());
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.black));
        }

        return convertView;
    }

}
