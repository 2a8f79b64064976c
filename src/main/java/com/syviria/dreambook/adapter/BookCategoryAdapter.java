/*
 * Shows book categories in a RecyclerView: onCreateViewHolder and onBindViewHolder hand off to
 * createCategoryHolder and bindCategory, which fill each row's name, description, book count and
 * icon. A row tap is resolved to its category by the holder's adapter position at tap time and
 * passed to the listener stored on the adapter, so the listener is read per click rather than
 * fixed when the holder is built.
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
import com.syviria.dreambook.bus.ImageLoader;
import com.syviria.dreambook.model.BookCategory;

import java.util.List;

public class BookCategoryAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<BookCategory> categories;
    /**
     * Set through setOnCategoryClickListener; it must be non-null before the first row is tapped,
     * since the click handler calls it without a check.
     */
    private CategoryClickListener listener;

    public BookCategoryAdapter(Context context, List<BookCategory> categories) {
        this.categories = categories;
        this.context = context;
    }

    public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.book_category_item_layout, parent, false);
        return new CategoryViewHolder(view);
    }

    public interface CategoryClickListener {
        void onCategoryClick(BookCategory category);
    }

    /**
     * Inner (non-static) so its click handler can reach the adapter's categories list and
     * listener.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView description;
        public TextView count;
        public ImageView arrow;

        public CategoryViewHolder(View view) {
            super(view);
            icon = (ImageView)view.findViewById(R.id.iv_category_icon);
            name = (TextView)view.findViewById(R.id.tv_category_name);
            description = (TextView)view.findViewById(R.id.tv_category_desc);
            count = (TextView)view.findViewById(R.id.tv_count);
            arrow = (ImageView)view.findViewById(R.id.iv_category_arrow);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is read at click time, so the category matches the
                    // row's current place even after items shift.
                    listener.onCategoryClick(categories.get(getAdapterPosition()));
                }
            });
        }
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        BookCategory category = categories.get(position);
        holder.name.setText(category.getName());
        holder.description.setText(category.getDescription());
        // The book count is passed as the format argument of the total_books_2 string resource.
        holder.count.setText(context.getResources().getString(R.string.total_books_2, category.getBookCount()));

        // An empty icon URL skips loading and clears the icon.
        if (!TextUtils.isEmpty(category.getIcon())) {
            ImageLoader.getInstance().loadImage(category.getIcon(), holder.icon);
        } else {
            // Holders are reused, so clearing stops a previous row's icon from showing on this
            // one.
            holder.icon.setImageDrawable(null);
        }
    }

    public void setOnCategoryClickListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryHolder(parent, viewType);
    }
}
