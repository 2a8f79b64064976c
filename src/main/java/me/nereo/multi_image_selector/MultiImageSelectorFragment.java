/*
 * Shows the device's pictures or videos in a three-column grid, lets the user pick some, and hands
 * the chosen file paths to the hosting MultiImageSelectorActivity. onCreateView reads the options
 * from the arguments, builds the adapter and starts loadMedia, which queries the media store on a
 * worker thread and posts the items back to the main thread. Grid taps go to the camera, to
 * onImageSelected, or to a preview dialog that is given resultList, the one list of chosen paths.
 * onImageSelected and onActivityResult change that list and report it through updateDoneText or
 * onSelectDone.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.adapter.ImageGridAdapter;
import me.nereo.multi_image_selector.bean.ImageItem;
import me.nereo.multi_image_selector.view.PreviewDialog;
import me.nereo.multi_image_selector.view.VideoViewDialog;

/**
 * The picker's grid: the device's pictures (or videos) from the media store, newest first, with
 * a camera tile first when asked. The selection is kept as paths, in picking order.
 */
public class MultiImageSelectorFragment extends Fragment {

    /**
     * Request code that onActivityResult matches to pick out the capture started by openCamera;
     * any other result is left alone.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int GRID_COLUMNS = 3;

    /**
     * The chosen paths in picking order; this same list object is passed to both preview dialogs
     * and returned by getSelectedPaths.
     */
    private final ArrayList<String> resultList = new ArrayList<>();
    /**
     * Items from the last media load, replaced whole on the main thread by loadMedia;
     * deleteSelectedImages removes entries from it by path.
     */
    private final List<ImageItem> images = new ArrayList<>();
    private ImageGridAdapter adapter;
    /**
     * Target file of the capture in progress; set by openCamera and read by onActivityResult, so
     * it is null if this instance started no capture.
     */
    private File cameraFile;
    private int mode;
    private int maxCount;
    private boolean video;
    private boolean showRetake;
    private boolean showBottomBar;
    private boolean dialogMode;
    /**
     * 1 when numbered badges are on, else 0; passed as an int to the preview dialogs.
     */
    private int numberMode;

    public static MultiImageSelectorFragment newInstance(Bundle args) {
        MultiImageSelectorFragment fragment = new MultiImageSelectorFragment();
        // A null bundle becomes an empty one so onCreateView can read every option and fall back
        // to its defaults: multi mode, at most 9 items, camera tile and checkmarks shown.
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mode = args.getInt(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
        maxCount = args.getInt(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);
        video = args.getBoolean(MultiImageSelectorActivity.EXTRA_VIDEO, false);
        showRetake = args.getBoolean(MultiImageSelectorActivity.EXTRA_SHOW_RETAKE, false);
        showBottomBar = args.getBoolean(MultiImageSelectorActivity.EXTRA_SHOW_BOTTOM_BAR, true);
        dialogMode = args.getBoolean(MultiImageSelectorActivity.EXTRA_DIALOG_MODE, false);
        numberMode = args.getBoolean(MultiImageSelectorActivity.EXTRA_NUMBERED, false) ? 1 : 0;
        ArrayList<String> origin = args.getStringArrayList(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST);
        // Cleared first so a view created again starts from the arguments' list instead of adding
        // it a second time.
        resultList.clear();
        if (origin != null) {
            resultList.addAll(origin);
        }

        View view = inflater.inflate(R.layout.mis_fragment_multi_image, container, false);
        GridView grid = (GridView) view.findViewById(R.id.mis_grid);
        // The adapter gets a copy of the selection, so later edits to resultList reach it only
        // through toggleSelection or selectPaths.
        adapter = new ImageGridAdapter(getActivity(), args.getBoolean(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true),
                GRID_COLUMNS, new ArrayList<>(resultList), video);
        // Checkmarks are only offered in multi mode, even when the argument asks for them.
        adapter.setShowCheckmark(mode == MultiImageSelectorActivity.MODE_MULTI
                && args.getBoolean(MultiImageSelectorActivity.EXTRA_SHOW_CHECKMARK, true));
        adapter.enableNumbers(numberMode == 1);
        adapter.setOnImageClickListener(new ImageGridAdapter.ImageClickListener() {
            @Override
            public void onItemClick(List<ImageItem> items, View view, int position) {
                // Positions outside the list are dropped; an accepted tap counts as a grid pick
                // (from 0).
                if (position >= 0 && position < items.size()) {
                    onImageSelected(items.get(position), 0);
                }
            }
        });
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the camera tile on, position 0 is the tile; in multi mode a full selection,
                // e.g. 9 of 9, shows the limit toast instead of opening the camera.
                if (adapter.isShowCamera() && position == 0) {
                    if (mode == MultiImageSelectorActivity.MODE_MULTI && resultList.size() >= maxCount) {
                        Toast.makeText(getActivity(), getString(R.string.mis_msg_amount_limit, maxCount), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    openCamera();
                    return;
                }
                // A null item ends the tap without effect.
                ImageItem item = adapter.getItemAt(position);
                if (item == null) {
                    return;
                }
                // In single mode a picture is chosen at once; videos always open VideoViewDialog,
                // and multi-mode pictures open PreviewDialog, both working on resultList.
                if (mode == MultiImageSelectorActivity.MODE_SINGLE && item.type == ImageItem.TYPE_IMAGE) {
                    onImageSelected(item, 0);
                } else if (item.type == ImageItem.TYPE_VIDEO) {
                    new VideoViewDialog(getActivity(), item, showRetake, resultList, showBottomBar, numberMode).show();
                } else {
                    new PreviewDialog(getActivity(), item, resultList, dialogMode, numberMode).show();
                }
            }
        });
        // Run before the load so the done text reflects the preselected paths straight away.
        updateDoneText();
        // Returns at once; the grid fills when the worker's results are posted.
        loadMedia();
        return view;
    }

    /**
     * Returns the live list, not a copy.
     */
    ArrayList<String> getSelectedPaths() {
        return resultList;
    }

    /**
     * Toggles an item in the selection. from 0 is a pick on the grid, 1 a pick in a preview. In
     * single mode a grid pick ends the picker at once; a preview pick replaces the selection.
     */
    public void onImageSelected(ImageItem item, int from) {
        if (item == null) {
            return;
        }
        // Single mode keeps at most one path. A grid pick always leaves just that path and
        // finishes through onSelectDone, which needs the host to be MultiImageSelectorActivity. A
        // preview pick toggles: with A selected, picking A leaves the list empty and picking B
        // leaves only B; the adapter is then refreshed.
        if (mode == MultiImageSelectorActivity.MODE_SINGLE) {
            boolean wasSelected = resultList.contains(item.path);
            resultList.clear();
            if (from == 0 || !wasSelected) {
                resultList.add(item.path);
            }
            if (from == 0) {
                ((MultiImageSelectorActivity) getActivity()).onSelectDone(resultList);
                return;
            }
            refreshSelection();
            return;
        }
        // Multi mode: a selected path is removed; a new one is added only below maxCount, so with
        // 9 of 9 chosen a new pick shows the toast and returns before the adapter is touched.
        if (resultList.contains(item.path)) {
            resultList.remove(item.path);
        } else if (resultList.size() >= maxCount) {
            Toast.makeText(getActivity(), getString(R.string.mis_msg_amount_limit, maxCount), Toast.LENGTH_SHORT).show();
            return;
        } else {
            resultList.add(item.path);
        }
        // Keeps the adapter's own copy of the selection in step with resultList.
        adapter.toggleSelection(item);
        updateDoneText();
    }

    /** Deletes the selected files from the device and empties the selection. */
    public void deleteSelectedImages() {
        // Each chosen file is deleted if present. images.remove matches by path alone because
        // ImageItem equality compares paths, so the probe's empty name and zero time do not
        // matter. resultList is only read inside the loop and cleared after it.
        for (String path : resultList) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            images.remove(new ImageItem(path, "", 0L));
        }
        resultList.clear();
        refreshSelection();
    }

    /**
     * Pushes the whole item list and the selection to the adapter, then updates the done text;
     * used after loads and bulk changes.
     */
    private void refreshSelection() {
        adapter.setImages(images);
        adapter.selectPaths(resultList);
        updateDoneText();
    }

    private void updateDoneText() {
        Activity activity = getActivity();
        // A detached fragment has no activity, and null fails instanceof, so nothing is sent then.
        if (activity instanceof MultiImageSelectorActivity) {
            ((MultiImageSelectorActivity) activity).updateDoneText(resultList);
        }
    }

    private void openCamera() {
        // External cache is preferred; the internal cache is used when getExternalCacheDir returns
        // null.
        File dir = getActivity().getExternalCacheDir() != null ? getActivity().getExternalCacheDir() : getActivity().getCacheDir();
        // The name comes from the current time, e.g. IMG_<millis>.jpg for a picture or
        // VID_<millis>.mp4 for a video.
        cameraFile = new File(dir, (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        // Without an app able to handle the capture intent, a toast is shown and no capture
        // starts.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            Toast.makeText(getActivity(), R.string.mis_msg_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /** A picture or video just taken is added to the selection, which is then handed back. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // A successful capture whose file exists is added (replacing the selection in single mode)
        // and the picker ends at once, in either mode, through onSelectDone.
        if (resultCode == Activity.RESULT_OK && cameraFile != null && cameraFile.exists()) {
            if (mode == MultiImageSelectorActivity.MODE_SINGLE) {
                resultList.clear();
            }
            resultList.add(cameraFile.getAbsolutePath());
            ((MultiImageSelectorActivity) getActivity()).onSelectDone(resultList);
        } else if (cameraFile != null && cameraFile.exists()) {
            cameraFile.delete();
        }
    }

    /** Reads the media store off the main thread, then shows the items. */
    private void loadMedia() {
        // The resolver and cache dir are taken on the main thread while the activity is attached,
        // so the worker never calls getActivity.
        final ContentResolver resolver = getActivity().getContentResolver();
        final File thumbDir = getActivity().getCacheDir();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageItem> loaded = queryMedia(resolver, thumbDir);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the fragment was detached while the query ran, the results are
                        // dropped.
                        if (!isAdded()) {
                            return;
                        }
                        images.clear();
                        images.addAll(loaded);
                        refreshSelection();
                    }
                });
            }
        }).start();
    }

    private List<ImageItem> queryMedia(ContentResolver resolver, File thumbDir) {
        List<ImageItem> items = new ArrayList<>();
        // Pictures and videos come from different tables; the projection order fixes the column
        // indexes 0, 1 and 2 read below, and DATE_ADDED DESC puts the newest first.
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED};
        Cursor cursor = null;
        // A RuntimeException from the query or the reads stops the loop; items already collected
        // are still returned.
        try {
            cursor = resolver.query(uri, projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no path or whose file is gone are left out.
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    continue;
                }
                ImageItem item = new ImageItem(path, cursor.getString(1), cursor.getLong(2));
                if (video) {
                    item.type = ImageItem.TYPE_VIDEO;
                    // Video rows are shown through a cached JPEG thumbnail.
                    item.thumbPath = createVideoThumb(path, thumbDir);
                }
                items.add(item);
            }
        } catch (RuntimeException e) {
            // No media store to read (or no permission): the grid stays empty.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    private String createVideoThumb(String videoPath, File thumbDir) {
        // The cache name comes from the path's hash, so the same video maps to the same file and a
        // file already there is reused without decoding.
        File thumb = new File(thumbDir, "mis_thumb_" + Math.abs(videoPath.hashCode()) + ".jpg");
        if (thumb.exists()) {
            return thumb.getAbsolutePath();
        }
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        // With no frame decoded the path is still returned, though no file is written for it.
        if (bitmap == null) {
            return thumb.getAbsolutePath();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumb);
            // Written as JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            // Left without a thumbnail: the grid shows the error picture.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return thumb.getAbsolutePath();
    }
}
