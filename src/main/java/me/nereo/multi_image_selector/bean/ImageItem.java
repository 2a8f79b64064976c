package me.nereo.multi_image_selector.bean;

import android.text.TextUtils;

/**
 * One picture or video on the device. Two items are the same when their paths are.
 */
public class ImageItem {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    public String path;
    public String name;
    public long time;
    /** 1 for a picture, 2 for a video (shown through its thumbnail). */
    public int type = TYPE_IMAGE;
    public String thumbPath;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof ImageItem && TextUtils.equals(path, ((ImageItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
