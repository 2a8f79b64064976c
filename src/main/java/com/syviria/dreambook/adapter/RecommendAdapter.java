/*
 * Shows RecommendBook entries as section labels and selectable items, and returns the tapped item
 * to RecommendActivity as its result. getItemViewType classifies each entry, and
 * onCreateViewHolder inflates the layout that matches the type. RecommendViewHolder looks up only
 * that layout's views, so which holder fields are non-null depends on the type. onBindViewHolder
 * fills a label with its name. It fills an item with its cover, detail name, divider visibility
 * and selection styling, where the selected entry is the one whose detail name equals
 * selectedDetailName. Clicking an item logs it by its search kind, marks it, puts the book in a
 * result intent and finishes the activity, so the context must be a RecommendActivity.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.RecommendActivity;
import com.syviria.dreambook.model.RecommendBook;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

public class RecommendAdapter extends RecyclerView.Adapter {

    private List<RecommendBook> books;
    private Context context;
    /**
     * These are final and initialised with constants, so they count as constant variables and can
     * serve as switch case labels in the binding, inflation and holder code.
     */
    private final int viewTypeLabel = 0;
    private final int viewTypeItem = 1;
    /**
     * Detail name of the chosen entry. The item whose detail name matches it is drawn bold and
     * black with its mark shown; when it is null or empty, nothing is marked.
     */
    private String selectedDetailName;

    public RecommendAdapter(Context context, List<RecommendBook> books, String selectedDetailName) {
        this.context = context;
        this.books = books;
        this.selectedDetailName = selectedDetailName;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: name "Type" with an empty detail name gives a label (0). A detail name
        // "Fantasy" gives an item (1), whatever the name. Both fields empty, or a position outside
        // the list, also gives an item.
        if (books.size() > 0 && position < books.size() && position >= 0) {
            String name = books.get(position).getName();
            String detailName = books.get(position).getDetailName();
            if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(detailName)) {
                return viewTypeLabel;
            } else if (!TextUtils.isEmpty(detailName)) {
                return viewTypeItem;
            }
        }
        return viewTypeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        RecommendViewHolder myHolder = (RecommendViewHolder) holder;
        int viewType = getItemViewType(position);
        RecommendBook book = books.get(position);
        myHolder.itemView.setTag(viewType);
        switch (viewType) {
            case viewTypeLabel:
                myHolder.nameView.setText(book.getName());
                break;

            case viewTypeItem:
                // Example of the divider rule: position 0 is always hidden; position 1 with a name
                // is shown; position 3 with a name is hidden; position 3 without a name is shown.
                if ((!TextUtils.isEmpty(book.getName()) && position != 1) || position == 0)
                    myHolder.itemCutLine.setVisibility(View.GONE);
                else
                    myHolder.itemCutLine.setVisibility(View.VISIBLE);
                // Bold text, colour and mark are reset on every bind because holders are reused.
                // Without the reset, a previously selected row's styling would carry over to
                // another item.
                myHolder.nameView.getPaint().setFakeBoldText(false);
                myHolder.nameView.setTextColor(context.getResources().getColor(R.color.text_normal_color));
                myHolder.markView.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(book.getIcon())) {
                    Picasso.with(context).load(book.getIcon()).placeholder(R.drawable.book_defalt).into(myHolder.coverView);
                } else {
                    myHolder.coverView.setImageResource(R.drawable.book_defalt);
                }
                // The selected styling is applied only after that reset, so exactly the matching
                // entries end up bold, black and marked.
                if (!TextUtils.isEmpty(selectedDetailName) && selectedDetailName.equals(books.get(position).getDetailName())) {
                    myHolder.markView.setVisibility(View.VISIBLE);
                    myHolder.nameView.getPaint().setFakeBoldText(true);
                    myHolder.nameView.setTextColor(context.getResources().getColor(R.color.black_1));
                }
                myHolder.nameView.setText(book.getDetailName());
                myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // equals is called on getSearch(), so every item needs a non-null search
                        // value. Values other than category, tags and normal are not logged.
                        if (books.get(position).getSearch().equals("category")) {
                            AnalyticsTracker.getInstance(context).trackTypeButton(books.get(position).getDetailName());
                        } else if (books.get(position).getSearch().equals("tags")) {
                            AnalyticsTracker.getInstance(context).trackTasteButton(books.get(position).getDetailName());
                        } else if (books.get(position).getSearch().equals("normal")) {
                            AnalyticsTracker.getInstance(context).trackItemButton(books.get(position).getDetailName());
                        }
                        // The tapped row is styled as selected straight away. Setting the same
                        // text again makes the view redraw with the paint's changed bold flag.
                        TextView nameView = (TextView) view.findViewById(R.id.tv_recommend_name);
                        nameView.getPaint().setFakeBoldText(true);
                        nameView.setText(nameView.getText());
                        nameView.setTextColor(context.getResources().getColor(R.color.black_1));
                        view.findViewById(R.id.iv_mark).setVisibility(View.VISIBLE);
                        Intent intent = new Intent();
                        // The cast requires RecommendBook to implement Serializable. The book
                        // travels under recommend_into with result code 0, and the activity then
                        // closes.
                        intent.putExtra("recommend_into", (Serializable) books.get(position));
                        ((RecommendActivity) context).setResult(0, intent);
                        ((RecommendActivity) context).finish();
                    }
                });
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Type 1 inflates recommend_item and type 0 inflates recommend_lable. The same type goes
        // to the holder so that it looks up the ids present in that layout.
        switch (viewType) {
            case viewTypeItem:
                view = LayoutInflater.from(context).inflate(R.layout.recommend_item, parent, false);
                break;
            case viewTypeLabel:
                view = LayoutInflater.from(context).inflate(R.layout.recommend_lable, parent, false);
                break;
        }
        return new RecommendViewHolder(view, viewType);
    }

    class RecommendViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView coverView;
        ImageView markView;
        View labelCutLine;
        View itemCutLine;
        /**
         * Shadows the superclass itemView and is assigned the same view in the constructor.
         */
        View itemView;

        public RecommendViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;
            switch (viewType) {

                case viewTypeLabel:
                    nameView = (TextView) itemView.findViewById(R.id.tv_recommend_name);
                    labelCutLine = itemView.findViewById(R.id.view_cut_line);
                    break;
                case viewTypeItem:
                    coverView = (ImageView) itemView.findViewById(R.id.iv_recommend_cover);
                    nameView = (TextView) itemView.findViewById(R.id.tv_recommend_name);
                    markView = (ImageView) itemView.findViewById(R.id.iv_mark);
                    itemCutLine = itemView.findViewById(R.id.view_cut_item_line);

                    break;
            }
        }
    }
}
