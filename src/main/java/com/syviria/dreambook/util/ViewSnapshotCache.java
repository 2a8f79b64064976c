package com.syviria.dreambook.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps reusable bitmaps that views are drawn into. Another screen picks a snapshot up by the id
 * passed in the Intent extra "bitmap_id", and releases it when it is destroyed; until then its
 * bitmap is not drawn into again.
 */
public class ViewSnapshotCache {

    private static final ViewSnapshotCache instance = new ViewSnapshotCache();

    /**
     * The third argument true makes the map access-ordered, so every get moves that slot to the
     * end of iteration.
     */
    private LinkedHashMap<String, BitmapSlot> slots = new LinkedHashMap<String, BitmapSlot>(0, 0.75f, true);

    private ViewSnapshotCache() {}

    /**
     * Returns the last slot in iteration order whose refCount is zero or less and whose size
     * matches the given width and height. A new slot is created when none matches.
     */
    private BitmapSlot obtainSlot(int width, int height) {
        if (slots.size() > 0) {
            BitmapSlot available = null;
            for (Map.Entry<String, BitmapSlot> entry : slots.entrySet()) {
                BitmapSlot slot = entry.getValue();
                if (slot.getRefCount() <= 0 && slot.width == width && slot.height == height) {
                    available = slot;
                }
            }
            if (available != null) {
                return available;
            } else {
                return createSlot(width, height);
            }
        } else {
            return createSlot(width, height);
        }
    }

    public static ViewSnapshotCache getInstance() {
        return instance;
    }

    private BitmapSlot createSlot(int width, int height) {
        BitmapSlot slot = new BitmapSlot(width, height);
        // Ids come from the millisecond clock. Two slots created in the same millisecond get the
        // same id, and the second replaces the first in the map.
        String id = "id_" + System.currentTimeMillis();
        slot.setId(id);
        slots.put(id, slot);
        return slot;
    }

    public Bitmap getBitmap(String id) {
        BitmapSlot slot = slots.get(id);
        if (slot != null) {
            return slot.getBitmap();
        }
        return null;
    }

    /**
     * The id goes into the intent at once, but the view is drawn into the bitmap only after 100 ms
     * on the view's thread. A zero width or height makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    public void attachSnapshot(Intent intent, final View view) {
        BitmapSlot slot = obtainSlot(view.getWidth(), view.getHeight());
        slot.refCount++;
        final Bitmap bitmap = slot.getBitmap();
        intent.putExtra("bitmap_id", slot.getId());
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
            }
        }, 100);
    }

    public void releaseSnapshot(String id) {
        BitmapSlot slot = slots.get(id);
        if (slot != null) {
            slot.refCount--;
        }
    }

    private class BitmapSlot {

        private int width;
        private int height;
        private String id;
        private Bitmap bitmap;
        private int refCount;

        private BitmapSlot(int w, int h) {
            width = w;
            height = h;
            // ARGB_8888 takes 4 bytes per pixel, so 1080x1920 is about 8.3 MB.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        public int getRefCount() {
            return refCount;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
