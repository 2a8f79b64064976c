/*
 * Backs a photo grid: setImages supplies the ImageItem list, and getView inflates either a camera
 * cell at position 0 (when showCamera is set) or an image cell whose ViewHolder binds the
 * thumbnail, checkmark, mask and optional selection number. Selection lives in selectedImages,
 * which is seeded from initialPaths in the constructor, changed by selectPaths and
 * toggleSelection, and wiped by setImages, so a selectPaths call only sticks when it comes after
 * setImages. Thumbnails load through Picasso with a SquareTransform sized from the screen width.
 * Taps on a checkmark go to the ImageClickListener that was set before the cells were created.
 */
package me.nereo.multi_image_selector.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.R;
import me.nereo.multi_image_selector.bean.ImageItem;

/**
 * 图片Adapter
 */
public class ImageGridAdapter extends BaseAdapter {

    private boolean showCamera = true;
    private boolean showCheckmark = true;

    /**
     * 0 draws a plain check on selected cells; 1 draws a numbered check showing the item's 1-based
     * position in selectedImages.
     */
    private int numberMode = 0;//1,数字模式。0，对勾模式

    /**
     * Pixel edge used for every thumbnail, fixed at construction.
     */
    final int thumbnailSize;

    private List<ImageItem> images = new ArrayList<ImageItem>();
    /**
     * Order matters: in number mode a cell's label is its index here plus one.
     */
    private List<ImageItem> selectedImages = new ArrayList<ImageItem>();

    private List<String> initialPaths;
    private LayoutInflater inflater;
    private Context context;
    private boolean videoMode;

    /**
     * width is the divisor applied to the screen width, so 0 would throw ArithmeticException at
     * the division below.
     */
    public ImageGridAdapter(Context context, boolean showCamera, int width, ArrayList<String> initialPaths, boolean videoMode) {
        this.context = context;
        this.initialPaths = initialPaths;
        this.videoMode = videoMode;
        loadInitialSelection();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showCamera = showCamera;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth;
        // getSize exists from API 13; older devices fall back to the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
        }
        // For example, a 1080 px wide screen with width 3 gives 360 px thumbnails; integer
        // division drops any remainder.
        thumbnailSize = screenWidth / width;
    }

    /**
     * Matches paths case-insensitively and returns the first hit, or null when nothing matches or
     * the list is empty.
     */
    private ImageItem findImage(String imagePath) {
        if (images != null && images.size() > 0) {
            for (ImageItem image : images) {
                if (image.path.equalsIgnoreCase(imagePath)) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * These items carry only a path, an empty string and 0L, so bind finds them in selectedImages
     * only if ImageItem equality matches them against the full items.
     */
    private void loadInitialSelection() {
        if (initialPaths != null && initialPaths.size() > 0) {
            for (int i = 0; i < initialPaths.size(); i++) {
                selectedImages.add(new ImageItem(initialPaths.get(i),"",0L));
            }
        }
    }

    /**
     * With the camera shown, position 0 is the camera cell (null) and every later position shifts
     * by one: position 3 returns images.get(2).
     */
    public ImageItem getItemAt(int position) {
        if (showCamera) {
            if (position == 0) {
                return null;
            }
            return images.get(position - 1);
        } else {
            return images.get(position);
        }
    }

    /**
     * 选择某个图片，改变选择状态
     */
    public void selectPaths(ArrayList<String> paths) {
        // Paths with no match in images are skipped; an item that is already selected is added
        // again.
        for (String path : paths) {
            ImageItem image = findImage(path);
            if (image != null) {
                selectedImages.add(image);
            }
        }
        // Refreshes whenever the selection is non-empty afterwards, which also counts entries that
        // were there before the call.
        if (selectedImages.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * 设置数据集
     */
    public void setImages(List<ImageItem> images) {
        // Clearing first means no selection survives a data reload.
        selectedImages.clear();
        if (images != null && images.size() > 0) {
            // A non-empty list is kept by reference, so later changes the caller makes to it show
            // up in the grid.
            this.images = images;
        } else {
            // With null or empty input the list currently held is emptied, which also empties a
            // list handed in by an earlier call.
            this.images.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Stored on the cell view via setTag for reuse; only the checkmark view gets the click
     * handler, so a tap elsewhere in the cell does not reach the listener.
     */
    class ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView numberView;
        View maskView;
        ImageView checkmarkView;

        /**
         * Index of the bound item in images, without the camera offset; bind refreshes it only
         * when checkmarks are shown.
         */
        int position = 0;

        //ImageClickListener
        ImageClickListener listener;

        ViewHolder(View view, ImageClickListener listener) {
            this.imageView = (ImageView) view.findViewById(R.id.image);
            this.checkmarkView = (ImageView) view.findViewById(R.id.checkmark);
            this.numberView = (TextView) view.findViewById(R.id.tv_image_num);
            this.maskView = view.findViewById(R.id.mask);
            this.listener = listener;
            view.setTag(this);
            checkmarkView.setOnClickListener(this);
        }

        void bind(ImageItem data) {
            if (data == null) return;

            if (showCheckmark) {
                // This index is what the listener receives in onClick.
                position = images.indexOf(data);
                checkmarkView.setVisibility(View.VISIBLE);
                if (selectedImages.contains(data)) {
                    // For example, the third item selected gets num 2 and shows "3".
                    int num = selectedImages.indexOf(data);
                    if (numberMode == 0) {
                        checkmarkView.setImageResource(R.drawable.check);
                        numberView.setVisibility(View.GONE);
                    } else {
                        checkmarkView.setImageResource(R.drawable.check_num);
                        numberView.setVisibility(View.VISIBLE);
                        numberView.setText(String.valueOf(num + 1));
                    }
                    maskView.setVisibility(View.VISIBLE);
                } else {
                    checkmarkView.setImageResource(R.drawable.uncheck);
                    maskView.setVisibility(View.GONE);
                    numberView.setVisibility(View.GONE);
                }
            } else {
                checkmarkView.setVisibility(View.GONE);
            }

            // Type 1 loads the file at path and type 2 loads the file at thumbPath; any other type
            // returns at once and leaves the view showing whatever it displayed last.
            File imageFile = new File(data.path);
            Log.e("data.path",data.path);

            if (data.type == 1) {
                // Files whose path ends with the cache name, or that no longer exist, fall through
                // to the placeholder below.
                if (!data.path.endsWith("/UploadCache/temporary.png") && imageFile.exists()) {
                    Picasso.with(context)
                        .load(imageFile)
                        .placeholder(R.drawable.mis_default_error)
                        .tag("MultiImageSelectorFragment")
                        .transform(new SquareTransform(thumbnailSize, thumbnailSize))
                        .into(imageView);
                    return;
                }
            }
            // 其余类型加载缩略图文件
            else if (data.type == 2) {
                File thumbFile = new File(data.thumbPath);
                if (thumbFile.exists()) {
                    Picasso.with(context)
                            .load(thumbFile)
                            .placeholder(R.drawable.mis_default_error)
                            .tag("MultiImageSelectorFragment")
                            .transform(new SquareTransform(thumbnailSize, thumbnailSize))
                            .into(imageView);
                    Log.e("thumbFile",data.thumbPath);
                    return;
                }
            } else {
                return;
            }

            // Cancelling stops a Picasso request started for this recycled view's previous item
            // from landing after the placeholder is set.
            Picasso.with(context).cancelRequest(imageView);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imageView.setImageResource(R.drawable.mis_default_error);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Passes the whole list and the item's index, leaving the handler to pick the
                // item.
                listener.onItemClick(images, v, position);
            }
        }
    }

    public interface ImageClickListener {
        void onItemClick(List<ImageItem> images, View view, int position);
    }

    //是否显示多选选框
    public void setShowCheckmark(boolean showBox) {
        // Does not refresh the grid; the change shows when cells are next bound.
        showCheckmark = showBox;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    /**
     * Only switches number mode on; passing false leaves the current mode.
     */
    public void enableNumbers(boolean n) {
        if (n) numberMode = 1;
    }

    //是否显示照相机
    public void setShowCamera(boolean b) {
        // Returns early when nothing changes, which avoids a needless refresh; a real change
        // shifts every image position by one.
        if (showCamera == b) return;

        showCamera = b;
        notifyDataSetChanged();
    }

    //选择某个图片，改变选择状态
    public void toggleSelection(ImageItem item) {
        if (selectedImages.contains(item)) {
            selectedImages.remove(item);
        } else {
            selectedImages.add(item);
        }
        notifyDataSetChanged();
    }

    private ImageClickListener listener;

    //点击选择图片时触发
    public void setOnImageClickListener(ImageClickListener li) {
        this.listener = li;
    }

    @Override
    public int getCount() {
        // One extra slot holds the camera cell.
        return showCamera ? images.size() + 1 : images.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so ids move when the camera cell is toggled.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep ListView from offering a camera cell's view for recycling as an
        // image cell, and the other way round.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (showCamera && position == 0) ? 0 : 1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The camera cell is inflated fresh each time rather than reused.
        if (isShowCamera() && i == 0) {
            view = inflater.inflate(R.layout.mis_list_item_camera, viewGroup, false);
            TextView actionTV = (TextView) view.findViewById(R.id.tv_action);
            actionTV.setText(videoMode?R.string.mis_tip_record:R.string.mis_tip_take_photo);
            return view;
        }

        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.mis_list_item_image, viewGroup, false);
            // The listener is captured here, so setOnImageClickListener must run before cells are
            // created for it to reach them.
            holder = new ViewHolder(view, listener);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // getItemAt returns null only at the camera position, which is handled above, and bind
        // also ignores null.
        if (holder != null) holder.bind(getItemAt(i));

        return view;
    }

    /**
     * Scales only bitmaps larger than the target in both dimensions, to exactly width by height
     * without keeping the aspect ratio: a 4000x3000 source becomes 360x360, while a 300x3000 one
     * is returned as it is.
     */
    public class SquareTransform implements Transformation {
        private int width;
        private int height;

        public SquareTransform(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String key() {
            // Picasso uses this string in the cache key for the transformed result.
            return "square()";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if (source.getWidth() <= width)
                return source;
            if (source.getHeight() <= height)
                return source;
            Bitmap result = Bitmap.createScaledBitmap(source, width, height, false);
            // Picasso expects a transformation that returns a new bitmap to recycle its input;
            // createScaledBitmap can hand back the source itself, and in that case the source must
            // stay alive.
            if (result != source) {
                source.recycle();
            }
            return result;
        }
    }
}
