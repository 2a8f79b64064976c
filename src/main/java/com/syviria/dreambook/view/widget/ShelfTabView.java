/*
 * Shows a horizontal strip of book tag tabs in a RecyclerView. setTagList builds allTags with a
 * synthetic "all" entry (id -1) first and shows every tag. setAllTagIds then narrows visibleTags
 * to that entry plus the tags whose ids appear in a given string set. The adapter binds
 * visibleTags, enlarging and recolouring the tab at selectedPosition, and records each bound title
 * view by position in itemViews. Tapping a title reads its stored position and reports that tab's
 * tag id to the OnTagClickListener, and scrolling moves the list's right margin depending on
 * whether the last tab is fully in view.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.BookTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ShelfTabView extends LinearLayout {
    private final int firstIndex = 0;
    private final int secondIndex = 1;
    private final float scaleStep = 0.2f;
    private final float normalScale = 1.0f;
    /**
     * 1.2: the selected tab's title is drawn 20% larger than the others.
     */
    private final float selectedScale = normalScale + scaleStep;
    private final int selectedColor = 0x26DFA0;
    private final int normalColor = 0x8E8E8E;
    private RecyclerView recyclerView;
    private TagAdapter adapter;
    private ArrayList<TagItem2> allTags;
    private OnTagClickListener clickListener;
    private ArrayList<TagItem2> visibleTags;
    /**
     * Maps an adapter position to the title view last bound there; bindItemHolder removes a
     * recycled view's old entry so each view appears under one position only.
     */
    private HashMap<Integer, View> itemViews;
    /**
     * Index into visibleTags of the highlighted tab; 0 is the "all" entry once setTagList has run.
     */
    private int selectedPosition = 0;
    private int arrowMargin = 0;
    private LinearLayoutManager layoutManager;
    private int displayMode = 1;
    private boolean arrowVisible = true;
    private Handler handler;
    /**
     * One tab entry: display name and numeric tag id, with -1 reserved for the "all" entry.
     */
    public static class TagItem2 {
        public String tagName;
        public int tagId;
    }

    public interface OnTagClickListener {
        void onTagClick(int tagId);
    }

    public ShelfTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public ShelfTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        allTags = new ArrayList<>();
        visibleTags = new ArrayList<>();
        itemViews = new HashMap<>();
        handler = new Handler();
        // Right margin reserved on the list while its last tab is not fully visible.
        arrowMargin = getResources().getDimensionPixelSize(R.dimen.login_register_15);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shelf_tab_view, null);
        addView(view);
        // Looks the list up inside the layout just added, so the layout must contain a
        // RecyclerView with this id.
        recyclerView = (RecyclerView) findViewById(R.id.shelf_tab_recyclerview);
        adapter = new TagAdapter();
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    logVisibleRange();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When the last tab is fully visible the list spans to the right edge; otherwise
                // arrowMargin is kept free on the right. With an empty list both sides are -1
                // (RecyclerView.NO_POSITION), so the margin is 0.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == visibleTags.size() - 1) {
                    setRightArrowVisibility(true);
                    setMarginRight(0);
                } else {
                    setRightArrowVisibility(false);
                    setMarginRight(arrowMargin);
                }
            }
        });
    }

    /**
     * 按比例缩放view
     */
    private void setScale(float scale, View... view) {
        // Scales each given view equally on both axes about its pivot.
        for (View currentView : view) {
            currentView.setScaleX(scale);
            currentView.setScaleY(scale);
        }
    }

    /**
     * colorId is a colour resource id, resolved before it is applied.
     */
    private void setTextColorRes(TextView textView, int colorId) {
        textView.setTextColor(getResources().getColor(colorId));
    }


    private void logVisibleRange() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        int total = visibleTags.size();
    }

    private void setMarginRight(int marginRight) {
        // The cast requires the list's parent in shelf_tab_view to be a RelativeLayout. Left and
        // top margins are reset to 0 while the bottom margin is kept.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.setMargins(0, 0, marginRight, params.bottomMargin);
        recyclerView.setLayoutParams(params);
    }

    private void setRightArrowVisibility(boolean isVisible) {
    }

    public ArrayList<TagItem2> getItems() {
        return visibleTags;
    }

    /**
     * Rebuilds the visible list: the "all" entry first, then every known tag whose id, as a
     * string, is in tagIds, in allTags order. setTagList must run first so index 0 exists. The
     * adapter is notified once the list is rebuilt.
     */
    public void setAllTagIds(final HashSet<String> tagIds) {
        visibleTags.clear();
        visibleTags.add(allTags.get(firstIndex));
        for (TagItem2 allTagItem : allTags) {
            for (String tagId : tagIds) {
                // Ids are compared as decimal strings, so "7" matches tag 7 but "07" does not.
                if (String.valueOf(allTagItem.tagId).equals(tagId)) {
                    // TagItem2 does not override equals, so this is an identity check. It keeps an
                    // item from being added twice, including the "all" entry if "-1" is in the
                    // set.
                    if (!visibleTags.contains(allTagItem)) {
                        visibleTags.add(allTagItem);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private class TagAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemHolder(viewGroup, viewType);
        }

        private TagViewHolder createItemHolder(ViewGroup viewGroup, int viewTyp) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shelf_tab_item, viewGroup, false);
            return new TagViewHolder(view);
        }

        public void bindItemHolder(TagViewHolder viewHolder, int i) {
            TagItem2 item = visibleTags.get(i);
            viewHolder.titleView.setText(item.tagName);
            // Only the tab at selectedPosition gets the larger scale and the selected colour;
            // every other bind resets both, so recycled views carry no stale highlight.
            if (selectedPosition == i) {
                setScale(selectedScale, viewHolder.titleView);
                setTextColorRes(viewHolder.titleView, R.color.bookshelf_case_typeface_select);
            } else {
                setScale(normalScale, viewHolder.titleView);
                setTextColorRes(viewHolder.titleView, R.color.bookshelf_case_typeface_nor);
            }
            // The position stored here is what onClick uses to find the tapped tab.
            viewHolder.titleView.setTag(i);
            // A recycled title view may still be registered under its previous position, so that
            // entry is removed before the view is stored under i.
            Iterator<Map.Entry<Integer, View>> iterator = itemViews.entrySet().iterator();
            while (iterator.hasNext()) {
                View value = iterator.next().getValue();
                if (value == viewHolder.titleView) {
                    iterator.remove();
                    break;
                }
            }
            itemViews.put(i, viewHolder.titleView);
        }

        @Override
        public int getItemCount() {
            return visibleTags.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItemHolder((TagViewHolder) viewHolder, i);
        }

        @Override
        public void onClick(View v) {
            // The stored position indexes the current visibleTags, and clickListener must be set
            // before the first tap.
            int index = (Integer) v.getTag();
            TagItem2 item = visibleTags.get(index);
            clickListener.onTagClick(item.tagId);
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            public TagViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.titleView);
                titleView.setOnClickListener(TagAdapter.this);
                // The font is loaded from assets for each new holder, and the asset file must be
                // present.
                Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "RobotoCondensed-Regular.ttf");
                titleView.setTypeface(typeFace);
            }
        }
    }

    public void setItemClickListener(OnTagClickListener listener) {
        this.clickListener = listener;
    }

    public void setTagList(ArrayList<BookTag> tags) {
        allTags.clear();
        visibleTags.clear();
        TagItem2 allItem = new TagItem2();
        // The synthetic "all" entry always sits at index 0, which setAllTagIds reads back.
        allItem.tagId = -1;
        allItem.tagName = getResources().getString(R.string.press_all);
        allTags.add(allItem);
        for (BookTag bookTag : tags) {
            TagItem2 item = new TagItem2();
            item.tagName = bookTag.getTagName();
            item.tagId = bookTag.getTagId();
            if (!allTags.contains(item)) {
                allTags.add(item);
            }
        }
        // The full list is shown at first; setAllTagIds can narrow it later.
        visibleTags.addAll(allTags);
    }

}
