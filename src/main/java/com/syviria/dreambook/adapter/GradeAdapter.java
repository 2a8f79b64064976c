/*
 * Feeds grade names into a list-style view as one text row per Grade, reusing inflated rows
 * through a holder stored as the view's tag.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Grade;

import java.util.List;

public class GradeAdapter extends BaseAdapter {
    private List<Grade> grades = null;
    private Context context = null;
    private LayoutInflater inflater;

    public GradeAdapter(Context pContext, List<Grade> pGrades) {
        context = pContext;
        grades = pGrades;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The grade list must be non-null when the view asks for its count.
        return grades.size();
    }

    @Override
    public Object getItem(int position) {
        return grades.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows a row's position rather than a particular
        // grade.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GradeViewHolder holder = null;
        // A new row is inflated and its text view cached only when there is no view to reuse;
        // otherwise the cached holder is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dialog_child_grade_listview_item, null);
            TextView nameView = (TextView) convertView.findViewById(R.id.textView1);
            holder = new GradeViewHolder();
            holder.nameView = nameView;
            convertView.setTag(holder);
        } else {
            holder = (GradeViewHolder) convertView.getTag();
        }

        Grade grade = grades.get(position);
        holder.nameView.setText(grade.getGradeName());

        return convertView;
    }

    class GradeViewHolder {
        TextView nameView;
    }
}
