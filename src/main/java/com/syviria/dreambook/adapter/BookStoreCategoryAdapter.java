/*
 * Builds the book store page as a vertical list of modules, where each module's type picks which
 * of three inner views is shown. Type 2 uses a ViewPager with BookStoreViewPagerAdapter, type 1
 * uses one horizontal RecyclerView and type 3 another, both with CategoryItemAdapter. Under each
 * module, a MyScrollBar is sized after layout to show how much of its content is on screen. Clicks
 * from both inner adapters, and from the "see all" link, come back to this adapter and are
 * forwarded to the single CategoryItemClickListener. Page changes and scrolls are forwarded the
 * same way, through onPageSelected2. setItemListener must be called before any of these events
 * fire.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.model.BookStoreCategory;
import com.syviria.dreammoments.view.widget.MyScrollBar;

import java.util.List;

public class BookStoreCategoryAdapter extends RecyclerView.Adapter
        implements BookStoreViewPagerAdapter.BookStoreItemClickListener,
        CategoryItemAdapter.CategoryRowClickListener {
    private Context context;
    private List<BookStoreCategory> categories;
    /**
     * Screen width in pixels, read once in the constructor; it is used as the visible width when
     * sizing the scroll bar for list modules.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * The one outward listener; all click and scroll events from the inner adapters are forwarded
     * here without being handled locally.
     */
    private CategoryItemClickListener itemListener;

    /**
     * Callbacks to the hosting screen. onPageSelected2 gets the module's item view, its index, the
     * current page (always 0 for list modules) and the item count. onItemClick gets the item view,
     * the tapped view, the item position and the module index as row.
     */
    public interface CategoryItemClickListener {
        void onPageSelected2(View v, int index, int position, int size);
        void onItemClick(View itemView, View click, int position, int row);
    }

    public BookStoreCategoryAdapter(Context context, List<BookStoreCategory> categories){
        this.context = context;
        this.categories = categories;

        // The cast requires the Context to be a MainManageActivity; the display size is read from
        // its window's default display.
        Window window = ((MainManageActivity)context).getWindow();
        screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
    }

    public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.book_store_item, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Called by BookStoreViewPagerAdapter for taps on pager items; the arguments are passed
     * through unchanged.
     */
    @Override
    public void onItemClick(View itemView, View click, int position, int row){
        itemListener.onItemClick(itemView, click, position, row);
    }

    /**
     * Holds every view a module can need. bindCategory shows only the one matching the module
     * type, so a recycled holder can serve any type.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder{

        private TextView title;
        private LinearLayout seeAllLayout;
        private MyScrollBar scrollBar;
        private ViewPager firstTypePager;
        private RecyclerView secondTypeList;
        private RecyclerView thirdTypeList;
        private View cutLine;

        public CategoryViewHolder(View view){
            super(view);

            title = (TextView) view.findViewById(R.id.type_title);
            seeAllLayout = (LinearLayout) view.findViewById(R.id.ll_see_all);
            scrollBar = (MyScrollBar) view.findViewById(R.id.scroll_bar);
            firstTypePager = (ViewPager) view.findViewById(R.id.rv_first_type);
            secondTypeList = (RecyclerView) view.findViewById(R.id.rv_second_type);
            thirdTypeList = (RecyclerView) view.findViewById(R.id.rv_third_type);
            cutLine = view.findViewById(R.id.cut_line);

            // Each list gets its own LinearLayoutManager, because a RecyclerView cannot share one;
            // both scroll horizontally.
            LinearLayoutManager secondTypeLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            LinearLayoutManager thirdTypeLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            secondTypeList.setLayoutManager(secondTypeLayoutManager);
            thirdTypeList.setLayoutManager(thirdTypeLayoutManager);
        }
    }

    /**
     * position is captured by the listeners and runnables below, so they report the module index
     * they were bound with, even if they fire later.
     */
    public void bindCategory(final CategoryViewHolder holder, final int position){
        holder.title.setText(categories.get(position).getModuleName());

        int type = categories.get(position).getType();
        // All three inner views are hidden first, so a holder recycled from a module of another
        // type does not keep its old view. A type other than 1, 2 or 3 leaves all three hidden.
        holder.firstTypePager.setVisibility(View.GONE);
        holder.secondTypeList.setVisibility(View.GONE);
        holder.thirdTypeList.setVisibility(View.GONE);
        if(type == 2){
            holder.firstTypePager.setVisibility(View.VISIBLE);
            // A new pager adapter is created on every bind, and the module index is passed in so
            // its clicks can identify the module.
            BookStoreViewPagerAdapter pagerAdapter = new BookStoreViewPagerAdapter(categories.get(position).getItems(), context, position);
            pagerAdapter.setItemClickListener(this);
            holder.firstTypePager.setAdapter(pagerAdapter);

            // Posted so it runs after layout, when the bar has a real width. Each page gets an
            // equal share of that width; e.g. a 300px bar and 4 pages give a 75px line.
            holder.scrollBar.post(new Runnable() {
                @Override
                public void run() {
                    int widthMax = holder.scrollBar.getWidth();
                    float lineWidth = (float)widthMax / categories.get(position).getItems().size();
                    holder.scrollBar.setLineLength(lineWidth);
                    holder.scrollBar.setStartPoint(0);
                }
            });

            // Recycled holders would otherwise pile up listeners from earlier binds and report
            // events for the wrong module.
            holder.firstTypePager.clearOnPageChangeListeners();
            holder.firstTypePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int itemPosition) {

                    // Guards against the list having shrunk since this holder was bound, before
                    // the captured position is used to read the item count.
                    if(position < categories.size()){
                        itemListener.onPageSelected2(holder.itemView, position, itemPosition, categories.get(position).getItems().size());
                    }
                }

                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        } else if(type == 1){
            holder.secondTypeList.setVisibility(View.VISIBLE);
            CategoryItemAdapter secondTypeAdapter = new CategoryItemAdapter(context, categories.get(position).getItems(), type, position);
            secondTypeAdapter.setListener(this);
            holder.secondTypeList.setAdapter(secondTypeAdapter);

            // Deferred until after layout, because the scroll range and extent are only meaningful
            // once the list has measured its children.
            holder.secondTypeList.post(new Runnable() {
                @Override
                public void run() {
                    final int rangeX = holder.secondTypeList.computeHorizontalScrollRange();
                    final int extentX = holder.secondTypeList.computeHorizontalScrollExtent();
                    final int widthMax = holder.scrollBar.getWidth();
                    // The line is the bar's share of screen width over the content width; e.g. a
                    // 200px bar, 1080px screen and 2160px range give a 100px line.
                    final float lineWidth = (float)widthMax * screenWidth / rangeX;

                    holder.scrollBar.post(new Runnable() {
                        @Override
                        public void run() {
                            // When the visible extent equals the whole range, everything fits on
                            // screen, so the line fills the bar.
                            if(extentX == rangeX) {
                                holder.scrollBar.setLineLength(widthMax);
                            }else {
                                holder.scrollBar.setLineLength(lineWidth);
                            }
                            holder.scrollBar.setStartPoint(0);
                        }
                    });
                }
            });

            // As with the pager, old scroll listeners are cleared so a recycled holder reports
            // only for its current module.
            holder.secondTypeList.clearOnScrollListeners();
            holder.secondTypeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(position < categories.size()){
                        // List modules have no pages, so every scroll step reports page 0 with the
                        // module's item count.
                        itemListener.onPageSelected2(holder.itemView, position, 0, categories.get(position).getItems().size());
                    }
                }
            });
        } else if(type == 3){
            // Type 3 mirrors type 1, but uses the third list, so CategoryItemAdapter creates its
            // other item layout.
            holder.thirdTypeList.setVisibility(View.VISIBLE);
            CategoryItemAdapter thirdTypeAdapter = new CategoryItemAdapter(context, categories.get(position).getItems(), type, position);
            thirdTypeAdapter.setListener(this);
            holder.thirdTypeList.setAdapter(thirdTypeAdapter);

            holder.thirdTypeList.post(new Runnable() {
                @Override
                public void run() {
                    final int rangeX = holder.thirdTypeList.computeHorizontalScrollRange();
                    final int extentX = holder.thirdTypeList.computeHorizontalScrollExtent();
                    final int widthMax = holder.scrollBar.getWidth();
                    // Same sizing as type 1: the bar width scaled by screen width over content
                    // range, with the full bar used when everything fits.
                    final float lineWidth = (float)widthMax * screenWidth / rangeX;

                    holder.scrollBar.post(new Runnable() {
                        @Override
                        public void run() {
                            if(extentX == rangeX) {
                                holder.scrollBar.setLineLength(widthMax);
                            }else {
                                holder.scrollBar.setLineLength(lineWidth);
                            }
                            holder.scrollBar.setStartPoint(0);
                        }
                    });

                }
            });

            // Cleared again so a holder reused across type 3 modules keeps only one scroll
            // listener.
            holder.thirdTypeList.clearOnScrollListeners();
            holder.thirdTypeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if(position < categories.size()){
                        itemListener.onPageSelected2(holder.itemView, position, 0, categories.get(position).getItems().size());
                    }
                }
            });
        }

        // The "see all" link is shown only for modules flagged as having more items; its listener
        // is still set on every bind.
        if (categories.get(position).isHasMore()) {
            holder.seeAllLayout.setVisibility(View.VISIBLE);
        } else {
            holder.seeAllLayout.setVisibility(View.GONE);
        }

        holder.seeAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View click) {
                // Reported as position 0 with the module index as row, so the listener gets the
                // same argument shape as an item tap.
                itemListener.onItemClick(holder.itemView, click, 0, position);
            }
        });

        // The divider is hidden only under the last module.
        if(position == categories.size() - 1){
            holder.cutLine.setVisibility(View.GONE);
        } else {
            holder.cutLine.setVisibility(View.VISIBLE);
        }
    }

    public void setItemListener(CategoryItemClickListener listener){
        itemListener = listener;
    }

    /**
     * Called by CategoryItemAdapter for taps on list items. row is the module index that this
     * adapter passed to it as categoryId.
     */
    @Override
    public void onRowItemClick(View itemView, View click, int position, int row){
        itemListener.onItemClick(itemView, click, position, row);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no holders are created.
        if(categories == null){
            return 0;
        } else {
            return categories.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder viewHolder = (CategoryViewHolder)holder;
        bindCategory(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryHolder(parent, viewType);
    }
}
