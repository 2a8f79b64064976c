/*
 * Backs a grid of chosen local picture files, with up to nine cells. Each path is shown as a 70dp
 * thumbnail with a delete button that removes that path and refreshes the grid. While fewer than
 * nine pictures are chosen, one extra cell after them shows an add button that asks the hosting
 * activity to open its image picker. getCount and getItemViewType must agree on when that extra
 * cell exists.
 */
package com.syviria.dreammoments.adapter;

import com.syviria.dreambook.util.DensityUtil;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreammoments.activity.BindPublishDynamicActivity;
import com.syviria.dreammoments.activity.PublishDynamicActivity;
import com.mxrcorp.dzyj.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
    /**
     * Held by reference and changed in place by the delete buttons; getPaths returns this same
     * list.
     */
    private List<String> paths;
    private Context context;

    public ImageGridAdapter(List<String> paths, Context context) {
        this.paths = paths;
        this.context = context;
    }

    public List<String> getPaths() {
        return paths;
    }

    /**
     * Examples: 3 paths give 4 cells, the last being the add button; 8 paths give 9 cells; 9 paths
     * give 9 cells and no add button.
     */
    @Override
    public int getCount() {
        // one extra cell for the add button while fewer than 9 pictures are chosen
        return paths.size() + 1 > 9 ? paths.size() : paths.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return paths.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The base adapter reports one type, so this yields two: pictures and the add button.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With nine or more paths every cell is a picture; otherwise only the cell at index
        // paths.size(), the one after the last picture, is the add button, e.g. index 3 when three
        // pictures are chosen.
        if (paths.size() + 1 > 9) {
            return 0;
        } else if (paths.size() + 1 <= 9) {
            if (position != paths.size()) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // Building a PicHolder inflates a new row, which is used only when there is no view to
        // reuse; otherwise the holder stored in the reused view's tag replaces it.
        PicHolder holder = new PicHolder();
        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null) {
                    holder.getRootView().setTag(holder);
                } else {
                    holder = (PicHolder) convertView.getTag();
                }
                Picasso.with(context).load(new File(paths.get(position))).placeholder(R.drawable.default_pic).config(Bitmap
                        .Config.RGB_565).transform(new SquareTransform(DensityUtil.dip2px(AppContextHolder.getContext(), 70.0F), DensityUtil.dip2px(AppContextHolder.getContext(), 70.0F))).into(holder.imageView);
                holder.deleteView.setVisibility(View.VISIBLE);
                // The click captures this cell's position; after the removal, notifyDataSetChanged
                // rebuilds every cell, so later pictures get their new positions and listeners.
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        paths.remove(position);
                        notifyDataSetChanged();
                    }
                });
                return holder.getRootView();
            case 1:
                AddPicHolder addPicHolder;
                if (convertView == null) {
                    addPicHolder = new AddPicHolder();
                    addPicHolder.getRootView().setTag(addPicHolder);
                } else {
                    addPicHolder = (AddPicHolder) convertView.getTag();
                }
                addPicHolder.deleteView.setVisibility(View.GONE);
                addPicHolder.imageView.setImageResource(R.drawable.iv_add_pic);
                addPicHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the two publish activities can open a picker; with any other
                        // context the add button does nothing.
                        if (context instanceof PublishDynamicActivity) {
                            ((PublishDynamicActivity) context).openImagePicker();
                        } else if (context instanceof BindPublishDynamicActivity) {
                            ((BindPublishDynamicActivity) context).openImageSelector();
                        }

                    }
                });
                return addPicHolder.getRootView();
        }
        return holder.getRootView();
    }

    /**
     * Field initializers inflate gv_item_layout without a parent, so every new holder creates its
     * own row view.
     */
    class PicHolder {
        View rootView = View.inflate(context, R.layout.gv_item_layout, null);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_item);
        ImageView deleteView = (ImageView) rootView.findViewById(R.id.iv_delete_pic);

        public View getRootView() {
            return rootView;
        }
    }

    class AddPicHolder {
        View rootView = View.inflate(context, R.layout.gv_item_layout, null);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_item);
        ImageView deleteView = (ImageView) rootView.findViewById(R.id.iv_delete_pic);

        public View getRootView() {
            return rootView;
        }
    }

    public class SquareTransform implements Transformation {
        private int width;
        private int height;

        public SquareTransform(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public String key() {
            return "square()";
        }

        /**
         * Scales to exactly the requested size, ignoring aspect ratio, only when the source is at
         * least that large in both directions; a smaller image is returned unchanged, so a 50 by
         * 200 pixel source against a 140 pixel target is left as it is.
         */
        @Override
        public Bitmap transform(Bitmap src) {
            if (src.getWidth() < width) {
                return src;
            }
            if (src.getHeight() < height) {
                return src;
            }
            Bitmap result = Bitmap.createScaledBitmap(src, width, height, false);
            // Picasso expects the source to be recycled when a different bitmap is returned;
            // createScaledBitmap can return the source itself, which must then be kept.
            if (result != src) {
                src.recycle();
            }
            return result;
        }
    }
}
