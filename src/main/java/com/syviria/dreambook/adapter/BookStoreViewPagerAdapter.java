/*
 * Builds the pages of a book-store carousel from a list of module entries, one inflated card per
 * entry showing name, description, read count, star rating, cover image and type badge. Each call
 * to instantiateItem inflates a fresh card and adds it to the container, destroyItem removes it,
 * and the card view itself is the key object that isViewFromObject matches by identity. Taps on
 * the card or on its read button go to one listener, along with the page position and the module
 * type given to the constructor.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookStoreModuleInfo;
import com.syviria.dreambook.view.widget.RoundedImageView;
import com.syviria.dreambook.view.widget.StarView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class BookStoreViewPagerAdapter extends android.support.v4.view.PagerAdapter {

    private List<BookStoreModuleInfo> moduleInfos;

    private Context context;

    /**
     * Passed unchanged to every click callback, so one listener can serve several carousels and
     * still tell them apart.
     */
    private int moduleType;

    /**
     * Read at click time by both handlers, so it must be set before the user can tap a page.
     */
    private BookStoreItemClickListener itemClickListener;

    public BookStoreViewPagerAdapter(List<BookStoreModuleInfo> moduleInfos, Context context, int moduleType) {
        this.moduleInfos = moduleInfos;
        this.context = context;
        this.moduleType = moduleType;
    }

    /**
     * 根据绘本类型设置该绘本类型的图标
     */
    private void loadTypeIcon(ImageView ivBookType, int type) {
        // Types 1 to 5 each map to one badge drawable; any other value loads nothing, so the badge
        // keeps what the freshly inflated layout gives it.
        switch (type) {
            case 1:
                Picasso.with(context).load(R.drawable.type_color_egg).into(ivBookType);
                break;

            case 2:
                Picasso.with(context).load(R.drawable.type_rzk).into(ivBookType);
                break;

            case 3:
                Picasso.with(context).load(R.drawable.type_magic_glasses).into(ivBookType);
                break;

            case 4:
                Picasso.with(context).load(R.drawable.type_ar_book).into(ivBookType);
                break;

            case 5:
                Picasso.with(context).load(R.drawable.type_some_read).into(ivBookType);
                break;
        }
    }

    private void loadCover(RoundedImageView rivCover, String coverUrl) {
        // An empty or null URL shows the default picture directly; otherwise the default picture
        // is the placeholder while downloading and the fallback on error.
        RequestCreator creator = null;
        if (!TextUtils.isEmpty(coverUrl)) {
            creator = Picasso.with(context).load(coverUrl).placeholder(R.drawable.default_pic).error(R.drawable.default_pic);
        } else {
            creator = Picasso.with(context).load(R.drawable.default_pic);
        }

        creator.into(rivCover);
    }

    public void setItemClickListener(BookStoreItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null list yields no pages rather than failing, so the pager can be set up before data
        // arrives.
        return null == moduleInfos ? 0 : moduleInfos.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The pager asks only for positions below getCount(), so this index is always within the
        // list.
        final BookStoreModuleInfo moduleInfo = moduleInfos.get(position);
        final View itemView = LayoutInflater.from(context).inflate(R.layout.book_store_first_type_item, container, false);
        RoundedImageView rivPic = (RoundedImageView) itemView.findViewById(R.id.iv_first_type_pic);
        ImageView ivBookType = (ImageView) itemView.findViewById(R.id.iv_book_type);
        TextView tvName = (TextView) itemView.findViewById(R.id.tv_first_type_name);
        StarView starView = (StarView) itemView.findViewById(R.id.star_first_type);
        TextView tvDesc = (TextView) itemView.findViewById(R.id.tv_first_type_desc);
        TextView tvReadTime = (TextView) itemView.findViewById(R.id.tv_first_type_read_time);
        Button btnRead = (Button) itemView.findViewById(R.id.btn_first_type_read);
        View rootView = itemView.findViewById(R.id.root_view);

        tvName.setText(moduleInfo.getItemName());
        tvDesc.setText(moduleInfo.getItemDesc());
        // The read_time string is a format pattern that takes the read count as its argument.
        tvReadTime.setText(String.format(context.getString(R.string.read_time), moduleInfo.getItemReadTimes()));
        // Stored ratings are halved for display, so a stored value of 7 becomes 3.5 stars.
        starView.setStarLevel(context, ((float)moduleInfo.getItemStar()) / 2);
        loadCover(rivPic, moduleInfo.getItemIcon());
        loadTypeIcon(ivBookType, moduleInfo.getItemType());

        btnRead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both handlers pass the whole card, the tapped view, the page position and the
                // module type; the listener tells the button from the card by the second argument.
                itemClickListener.onItemClick(itemView, view, position, moduleType);
            }
        });

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(itemView, v, position, moduleType);
            }
        });

        // The pager shows only what instantiateItem adds to the container; the returned view is
        // then matched by identity in isViewFromObject.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface BookStoreItemClickListener {
        public void onItemClick(View itemView, View button, int position, int moduleType);
    }

}
