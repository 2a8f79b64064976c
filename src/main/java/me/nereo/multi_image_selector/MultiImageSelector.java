/*
 * Collects picker options through chained setters and turns them into the extras of one Intent
 * when start is called. Defaults: camera, checkmarks and bottom bar shown, multi-select with up to
 * nine items, pictures rather than videos, no retake, no dialog mode, no numbering and nothing
 * preselected. Every option is written on each start, so the picker's own fallback values never
 * apply to a value the builder holds.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder that opens MultiImageSelectorActivity for a result. The picked paths come back in the
 * result intent under MultiImageSelectorActivity.EXTRA_RESULT ("select_result").
 */
public class MultiImageSelector {

    private boolean showCamera = true;
    private boolean showCheckmark = true;
    private boolean showRetake = false;
    private boolean showBottomBar = true;
    private boolean video = false;
    private boolean dialogMode = false;
    private boolean numbered = false;
    private int maxCount = 9;
    private int mode = MultiImageSelectorActivity.MODE_MULTI;
    /**
     * Accumulates across origin calls and is never cleared, so a reused builder keeps earlier
     * selections.
     */
    private final ArrayList<String> origin = new ArrayList<>();

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    public MultiImageSelector showCheckmark(boolean show) {
        showCheckmark = show;
        return this;
    }

    /** Offers a retake button on the video preview. */
    public MultiImageSelector showRetake(boolean show) {
        showRetake = show;
        return this;
    }

    /** Whether the video preview shows its select bar. */
    public MultiImageSelector showBottomBar(boolean show) {
        showBottomBar = show;
        return this;
    }

    /** Lists videos instead of pictures. */
    public MultiImageSelector video(boolean video) {
        this.video = video;
        return this;
    }

    /** Previews offer sharing and deleting the selection instead of selecting and sending. */
    public MultiImageSelector dialogMode(boolean dialogMode) {
        this.dialogMode = dialogMode;
        return this;
    }

    /** Marks the selected items with their order instead of a tick. */
    public MultiImageSelector numbered() {
        numbered = true;
        return this;
    }

    public MultiImageSelector count(int count) {
        // Stored as given and sent as EXTRA_SELECT_COUNT.
        maxCount = count;
        return this;
    }

    /**
     * single and multi overwrite the same field, so the last call wins.
     */
    public MultiImageSelector single() {
        mode = MultiImageSelectorActivity.MODE_SINGLE;
        return this;
    }

    public MultiImageSelector multi() {
        mode = MultiImageSelectorActivity.MODE_MULTI;
        return this;
    }

    /** Adds paths that start out selected. */
    public MultiImageSelector origin(List<String> paths) {
        // A null list adds nothing. Paths already present are skipped, so calling origin twice
        // with the same list keeps one copy of each.
        if (paths != null) {
            for (String path : paths) {
                if (!origin.contains(path)) {
                    origin.add(path);
                }
            }
        }
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(createIntent(activity), requestCode);
    }

    public void start(Fragment fragment, int requestCode) {
        // The intent is built from the fragment's activity, but the fragment starts it, so the
        // result is delivered to the fragment.
        fragment.startActivityForResult(createIntent(fragment.getActivity()), requestCode);
    }

    private Intent createIntent(Context context) {
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CHECKMARK, showCheckmark);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_RETAKE, showRetake);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_BOTTOM_BAR, showBottomBar);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_VIDEO, video);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_DIALOG_MODE, dialogMode);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_NUMBERED, numbered);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, maxCount);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, mode);
        // The list is handed to the intent with duplicates already removed.
        intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, origin);
        return intent;
    }
}
