/*
 * Fills one horizontal row of a book store module with item tiles, using the layout fixed by the
 * type given to the constructor. Type 1 creates SecondTypeViewHolder tiles with a picture, a type
 * badge and a name; any other type creates ThirdTypeViewHolder tiles with a picture only. Binding
 * sets the tile's margins by its place in the row and loads images through Picasso, with a default
 * picture as fallback. A tap on a tile's picture reports the tile's position and categoryId to the
 * CategoryRowClickListener. That listener must be set before tiles can be tapped.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookStoreModuleInfo;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class CategoryItemAdapter extends RecyclerView.Adapter {
    private List<BookStoreModuleInfo> items;
    private Context context;
    /**
     * Fixed for the adapter's lifetime; onCreateViewHolder checks it instead of the viewType
     * argument, so every tile in one adapter uses the same layout.
     */
    private int type;
    /**
     * Passed back as the row argument of every click. BookStoreCategoryAdapter supplies the module
     * index here.
     */
    private int categoryId;
    private CategoryRowClickListener listener;

    public interface CategoryRowClickListener {
        void onRowItemClick(View itemView, View click, int position, int row);
    }

    public CategoryItemAdapter(Context context, List<BookStoreModuleInfo> items, int type, int categoryId){
        this.context = context;
        this.items = items;
        this.type = type;
        this.categoryId = categoryId;
    }

    public void setListener(CategoryRowClickListener listener){
        this.listener = listener;
    }

    /**
     * Tile for type 1 rows. Only the picture is clickable; taps on the name or badge are not
     * reported.
     */
    class SecondTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RoundedImageView picture;
        private ImageView typeIcon;
        private TextView nameText;
        private LinearLayout rootView;

        public SecondTypeViewHolder(View view){
            super(view);

            picture = (RoundedImageView)view.findViewById(R.id.iv_second_type_pic);
            typeIcon = (ImageView) view.findViewById(R.id.iv_book_type);
            nameText = (TextView)view.findViewById(R.id.tv_second_type_name);
            rootView = (LinearLayout)view.findViewById(R.id.ll_second_type_root_view);

            picture.setOnClickListener(this);
        }

        @Override
        public void onClick(View click){
            // getPosition() gives the holder's current adapter position, so a recycled tile
            // reports the item it is showing now.
            listener.onRowItemClick(itemView, click, getPosition(), categoryId);
        }
    }

    /**
     * Tile for all other row types: just a picture inside a root layout used for margins.
     */
    class ThirdTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RoundedImageView picture;
        private LinearLayout rootView;

        public ThirdTypeViewHolder(View view){
            super(view);

            picture = (RoundedImageView)view.findViewById(R.id.iv_third_type_pic);
            rootView = (LinearLayout)view.findViewById(R.id.ll_third_type_root_view);

            picture.setOnClickListener(this);
        }

        @Override
        public void onClick(View click){
            listener.onRowItemClick(itemView, click, getPosition(), categoryId);
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * An empty or null URL loads the default picture directly. Otherwise the default is shown
     * while loading and again if the load fails, so a recycled tile never keeps the last item's
     * image.
     */
    private void loadImage(final RoundedImageView imageView, String url) {
        RequestCreator request;

        if (!TextUtils.isEmpty(url)) {
            request = Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.default_pic)
                    .error(R.drawable.default_pic);
        } else {
            request = Picasso.with(context).load(R.drawable.default_pic);
        }

        request.into(imageView);
    }

    /**
     * Maps item types 1 to 5 to fixed badge drawables. Any other value loads nothing, so the badge
     * keeps whatever image the recycled view last had.
     */
    private void loadTypeIcon(ImageView view, int type) {
        switch (type) {
            case 1:
                Picasso.with(context).load(R.drawable.type_color_egg).into(view);
                break;
            case 2:
                Picasso.with(context).load(R.drawable.type_rzk).into(view);
                break;
            case 3:
                Picasso.with(context).load(R.drawable.type_magic_glasses).into(view);
                break;
            case 4:
                Picasso.with(context).load(R.drawable.type_ar_book).into(view);
                break;
            case 5:
                Picasso.with(context).load(R.drawable.type_some_read).into(view);
                break;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder's class, not position or viewType, picks which binding is used; it matches
        // the layout chosen in onCreateViewHolder.
        if(holder instanceof SecondTypeViewHolder){
            SecondTypeViewHolder itemHolder = (SecondTypeViewHolder)holder;

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)itemHolder.rootView.getLayoutParams();
            // The last tile gets the wide right margin, the first gets the wide left margin, and
            // inner tiles get the narrow margin on both sides. A row with a single tile takes the
            // last-tile branch: narrow left, wide right.
            if(position == items.size() - 1){
                layoutParams.rightMargin = (int)context.getResources().getDimension(R.dimen.login_register_095);
                layoutParams.leftMargin = (int)context.getResources().getDimension(R.dimen.login_register_5);
            } else {
                float leftMargin = position == 0 ? context.getResources().getDimension(R.dimen.login_register_095)
                        : context.getResources().getDimension(R.dimen.login_register_5);
                layoutParams.leftMargin = (int)leftMargin;
                layoutParams.rightMargin = (int)context.getResources().getDimension(R.dimen.login_register_5);
            }
            // Margins are set on every bind, because recycled params keep the values from the
            // tile's previous position.
            itemHolder.rootView.setLayoutParams(layoutParams);

            itemHolder.nameText.setText(items.get(position).getItemName());
            // Line count is only known after the text is laid out, so the check is posted. One
            // line is centred; wrapped text is left-aligned.
            itemHolder.nameText.post(new Runnable() {
                @Override
                public void run() {
                    int textNum = ((SecondTypeViewHolder)holder).nameText.getLineCount();
                    if(textNum == 1){
                        ((SecondTypeViewHolder)holder).nameText.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        ((SecondTypeViewHolder)holder).nameText.setGravity(Gravity.LEFT);
                    }
                }
            });

            loadImage(itemHolder.picture, items.get(position).getItemIcon());
            loadTypeIcon(itemHolder.typeIcon, items.get(position).getItemType());
        } else if(holder instanceof ThirdTypeViewHolder){
            ThirdTypeViewHolder itemHolder = (ThirdTypeViewHolder)holder;

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)itemHolder.rootView.getLayoutParams();
            // Same edge-margin scheme as type 1, but with the 12 and 075 dimensions.
            if(position == items.size() - 1){
                layoutParams.rightMargin = (int)context.getResources().getDimension(R.dimen.login_register_12);
                layoutParams.leftMargin = (int)context.getResources().getDimension(R.dimen.login_register_075);
            } else {
                float leftMargin = position == 0 ? context.getResources().getDimension(R.dimen.login_register_12)
                        : context.getResources().getDimension(R.dimen.login_register_075);
                layoutParams.leftMargin = (int)leftMargin;
                layoutParams.rightMargin = (int)context.getResources().getDimension(R.dimen.login_register_075);
            }
            itemHolder.rootView.setLayoutParams(layoutParams);

            loadImage(itemHolder.picture, items.get(position).getItemIcon());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only 1 selects the second-type layout; 2, 3 and any other value use the third-type
        // layout.
        if(type == 1){
            View view = LayoutInflater.from(context).inflate(R.layout.book_store_second_type_item, parent, false);
            return new SecondTypeViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.book_store_third_type_item, parent, false);
            return new ThirdTypeViewHolder(view);
        }
    }
}
