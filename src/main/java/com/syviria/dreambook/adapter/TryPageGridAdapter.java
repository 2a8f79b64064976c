/*
 * Shows a grid of page thumbnails, each with rounded corners, a page-number label and a selected
 * or unselected check image. Selection is tracked by the page index string rather than by grid
 * position. selectItem turns a tapped position into that page's index and refreshes the grid, and
 * getView compares each item's index with it to choose the check image.
 */
package com.syviria.dreambook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.util.AppUtils;

import java.util.List;

public class TryPageGridAdapter extends BaseAdapter {

    private Context context;

    private List<CustomBitmap> bitmaps;

    private List<PageMarker> markers;

    private LayoutInflater inflater;

    /**
     * Page index of the selected page. It is compared with equals, so every CustomBitmap must have
     * a non-null page index.
     */
    private String selectedPageIndex;

    private int imageSize;

    public TryPageGridAdapter(Context pContext, List<CustomBitmap> pBitmaps,
                              List<PageMarker> pMarkers, String pSelectedPageIndex) {
        context = pContext;
        bitmaps = pBitmaps;
        markers = pMarkers;
        inflater = LayoutInflater.from(context);
        selectedPageIndex = pSelectedPageIndex;
        // This dimension, in pixels, is passed to roundCorners for every thumbnail.
        imageSize = pContext.getResources().getDimensionPixelSize(R.dimen.login_register_5);
    }

    // 选中的项
    public void selectItem(int pIndex) {
        selectedPageIndex = bitmaps.get(pIndex).getPageIndex();
        // A refresh is needed so that the previously selected cell loses its check image.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItemHolder itemHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_try_page_item, parent, false);
            ImageView markerView = (ImageView) convertView.findViewById(R.id.iv_marker);
            TextView pageNumberView = (TextView) convertView.findViewById(R.id.page_number);
            ImageView selectedView = (ImageView) convertView.findViewById(R.id.iv_selected);
            itemHolder = new GridItemHolder();
            itemHolder.markerView = markerView;
            itemHolder.pageNumberView = pageNumberView;
            itemHolder.selectedView = selectedView;
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (GridItemHolder) convertView.getTag();
        }
        CustomBitmap bitmap = bitmaps.get(position);
        Bitmap pageBitmap = bitmap.getBitmap();

        if (bitmap.getPageIndex().equals(selectedPageIndex)) {
            // 选中某页
            itemHolder.selectedView.setImageResource(R.drawable.btn_ok_press);
        } else {
            itemHolder.selectedView.setImageResource(R.drawable.btn_ok_nor);
        }

        // The rounded bitmap is built again on every bind; the holder keeps only the views.
        itemHolder.markerView.setImageBitmap(AppUtils.getInstance().roundCorners(pageBitmap,
                imageSize));

        // The label uses the grid position, not the page index: position 0 shows the di string,
        // then 1, then the page string.
        itemHolder.pageNumberView.setText(context.getString(R.string.di) + (position + 1)
                + context.getString(R.string.page));

        return convertView;

    }

    class GridItemHolder {
        ImageView markerView;
        TextView pageNumberView;
        ImageView selectedView;
    }
}
