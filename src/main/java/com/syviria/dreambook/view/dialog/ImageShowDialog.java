/*
 * Shows a full-screen, swipeable gallery of the image and .mp4 paths passed under "image_url",
 * with one MediaPreviewView page per path and buttons to share, delete and go back. onCreateView
 * builds mediaItems in the same order as imageUrls, so both lists are indexed together from then
 * on, and deleteCurrentImage removes from both at the same index to keep them aligned. One paused
 * flag tracks video state and is shared by the play button, the page-change callback, the
 * completion listeners and the pager's touch listener. Dismissing releases every page's
 * MediaPlayer and then notifies the optional DismissListener.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.adapter.ViewPagerAdapter;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.view.widget.MediaPreviewView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示图片的dialog
 */
public class ImageShowDialog extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        PhotoViewAttacher.OnPhotoTapListener {

    private ViewPager viewPager;
    private Toolbar toolbar;

    private TextView pageNumberView;
    private ImageView shareButton;
    private ImageView deleteButton;
    private ImageView backButton;
    private ImageView videoStopView;
    private ImageView guideView;

    /**
     * Paths read from the arguments; entry i matches page i in mediaItems and in the pager.
     */
    private List<String> imageUrls;
    private List<MediaPreviewView> mediaItems;
    private DismissListener dismissListener;
    private ViewPagerAdapter pagerAdapter;
    /**
     * Scratch reference reused by onCreateView, onPageSelected and playPageVideo; it points at
     * whichever page was touched last, which is not always the visible one.
     */
    private MediaPreviewView currentItem;

    private Context context;
    private AppCompatActivity activity;

    /**
     * Written only by onPageSelected; it starts at 0, matching the pager's first item, and selects
     * the player used for play, pause, resume and delete.
     */
    private int currentPage;
    /**
     * Used only to build the first page-number label.
     */
    private int pageIndex;
    /**
     * Time in milliseconds of the last click that onClick accepted.
     */
    private long lastClickTime;
    //默认视频播放状态为‘暂停’
    private boolean paused = true;
    /**
     * Shared by onPhotoTap and toggleToolbar so the toolbar and the bottom bar are shown and
     * hidden together.
     */
    private boolean toolbarVisible = true;
    private RelativeLayout bottomBar;
    /**
     * Reset to 0 on page change, completion and delete, and set from the current page's position
     * in onResume.
     */
    private int videoPosition;
    /**
     * Backed by the private "share_guide" preferences; the "isShowGuide" key records that the
     * guide has been seen.
     */
    private SharedPreferences guidePrefs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Keeps the host both as a Context and as an AppCompatActivity; the cast throws
     * ClassCastException for any other host, and initToolbar and onDismiss rely on the typed
     * reference.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onClick(View v) {
        // Debounce: a click within 800 ms of the last accepted one is dropped. With accepted
        // clicks at 1000 ms, a click at 1500 ms is ignored and one at 1900 ms passes, because the
        // time is updated only when a click is accepted.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }
        lastClickTime = System.currentTimeMillis();

        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_dialog_share_main:
                // Shares the path of the visible page, passing type 2 for .mp4 paths and type 1
                // for all other paths; nothing happens unless the context is a BaseARActivity.
                int currentIndex = viewPager.getCurrentItem();
                String currentImagePath = imageUrls.get(currentIndex);
                if (context instanceof BaseARActivity) {
                    if (currentImagePath.endsWith(".mp4")) {
                        ((BaseARActivity) context).goCustomShareSDKActivity(2, currentImagePath);
                    } else {
                        ((BaseARActivity) context).goCustomShareSDKActivity(1, currentImagePath);
                    }
                }
                break;
            case R.id.iv_dialog_delete_main:
                // The file is removed only after the user confirms in the dialog that
                // confirmDelete shows.
                confirmDelete();
                break;
            case R.id.iv_back:
                dismiss();
                break;
            case R.id.iv_guide:
                // Hides the guide overlay.
                guideView.setVisibility(View.GONE);
                break;
            case R.id.video_stop_view:
                // Starts or pauses the current page's video.
                togglePlayPause();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a black full-screen theme with no title bar so the gallery covers the whole screen.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because the loop below reads imageUrls and appends to mediaItems, and
        // initData creates both.
        initData();

        View viewGroup = LayoutInflater.from(context).inflate(R.layout.dialog_show_image, null);
        guideView = (ImageView) viewGroup.findViewById(R.id.iv_guide);
        guideView.setOnClickListener(this);
        guidePrefs = context.getSharedPreferences("share_guide", Context.MODE_PRIVATE);//指引页
        // On first open the key is false, so it is written as true with a synchronous commit; in
        // both branches the guide view ends up GONE.
        if (!isGuideShown("isShowGuide")) {
            guideView.setVisibility(View.GONE);
            guidePrefs.edit().putBoolean("isShowGuide", true).commit();
        } else {
            guideView.setVisibility(View.GONE);
        }
        viewPager = (ViewPager) viewGroup.findViewById(R.id.iv_viewPager);
        pageNumberView = (TextView) viewGroup.findViewById(R.id.tv_number);
        shareButton = (ImageView) viewGroup.findViewById(R.id.iv_dialog_share_main);
        deleteButton = (ImageView) viewGroup.findViewById(R.id.iv_dialog_delete_main);
        backButton = (ImageView) viewGroup.findViewById(R.id.iv_back);
        videoStopView = (ImageView) viewGroup.findViewById(R.id.video_stop_view);
        bottomBar = (RelativeLayout) viewGroup.findViewById(R.id.rl_shareAnddelete_bottom);
        initToolbar(viewGroup);
        bindClickListeners();

        // Builds one page per path, in order. A video page gets its Uri, keeps its surface hidden
        // behind the start button, resets playback state when the video completes, and shows its
        // first frame as a cover in the top view.
        if (imageUrls.size() > 0) {
            for (int i = 0; i < imageUrls.size(); i++) {
                if (imageUrls.get(i).endsWith(".mp4")) {
                    Uri uri = Uri.parse(imageUrls.get(i));
                    currentItem = new MediaPreviewView(context, this, uri);
                    currentItem.setmUri(uri);
                    currentItem.getmSurfaceView().setVisibility(View.INVISIBLE);
                    currentItem.getmMainStartView().setVisibility(View.VISIBLE);
                    //播放完成
                    currentItem.getmMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            paused = true;
                            mediaPlayer.seekTo(0);
                            videoPosition = 0;
                            videoStopView.setImageResource(R.drawable.start_play);
                            videoStopView.setVisibility(View.VISIBLE);
                        }
                    });
                    // getFrameAtTime with no argument returns a representative frame, which
                    // becomes the cover; the retriever is released right away, and a failure in
                    // release is only logged.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(imageUrls.get(i));
                    currentItem.getmTopView().setImageBitmap(retriever.getFrameAtTime());
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    currentItem = new MediaPreviewView(context, this);
                }
                //创建每个gallery视图
                mediaItems.add(currentItem);
                // A video page hides its photo view; an image page hides the surface and shows a
                // center-cropped PhotoView.
                if (imageUrls.get(i).endsWith(".mp4")) {
                    currentItem.getmPhotoView().setVisibility(View.GONE);
                } else {
                    currentItem.getmSurfaceView().setVisibility(View.GONE);
                    PhotoView imageView = currentItem.getmPhotoView();
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                currentItem.setTag(i);
            }
        }
        //设置ViewPager的适配器
        pagerAdapter = new ViewPagerAdapter(context, mediaItems, imageUrls);

        // The adapter holds the same list objects that deleteCurrentImage later shrinks.
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setPhotoTapListener(this);
        // Opening on page 0 keeps the pager in step with currentPage's initial value.
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(this);
        //视频播放时禁止左右切换gallery
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !paused;
            }
        });

        pageIndex = viewPager.getCurrentItem();
        // Shows a one-based counter; five paths on the first page read "1/5".
        pageNumberView.setText(((pageIndex + 1) + "/" + imageUrls.size()));

        return viewGroup;
    }

    /**
     * Releases every page's player before notifying the listener, then sets FLAG_FULLSCREEN on the
     * host window and lets the base class finish dismissing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        //在关闭之前释放播放缓存
        releasePlayer();
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        super.onDismiss(dialog);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Any page change returns to the paused state and hides the floating play/stop button. The new
     * page's start button and cover are shown only if that page is a video.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        videoPosition = 0;
        paused = true;
        hidePlayButton();

        currentItem = mediaItems.get(position);
        if (imageUrls.get(currentPage).endsWith(".mp4")) {
            currentItem.getmMainStartView().setVisibility(View.VISIBLE);
            currentItem.getmTopView().setVisibility(View.VISIBLE);
        } else {
            currentItem.getmMainStartView().setVisibility(View.GONE);
            currentItem.getmTopView().setVisibility(View.GONE);
        }
        //重置相邻页的视频
        playPageVideo(position + 1);
        // Pauses the neighbours on both sides; playPageVideo skips positions outside the list, so
        // at position 0 only page 1 is checked. After these calls, currentItem refers to the last
        // neighbour that was in range, not to the selected page.
        playPageVideo(position - 1);
        pageNumberView.setText(((viewPager.getCurrentItem() + 1) + "/" + imageUrls.size()));
    }

    /**
     * Leaves everything as it is if the current page's player is already playing; a null player
     * skips that check. For a video page it otherwise shows the play button through
     * resetPlayButton, marks playback paused and records the page's current position.
     */
    @Override
    public void onResume() {
        super.onResume();
        MediaPlayer mediaPlayer = mediaItems.get(currentPage).getmMediaPlayer();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                return;
        }

        hidePlayButton();
        if (imageUrls.get(currentPage).endsWith(".mp4")) {
            resetPlayButton();
            paused = true;
            videoPosition = mediaItems.get(currentPage).getCurrentPosition();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * ImageShowDialog销毁时的接口
     **/
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Registered through the adapter; each tap on a photo flips the toolbar and the bottom
     * share/delete bar together.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        if (toolbarVisible) {
            toolbar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            toolbarVisible = false;
        } else {
            toolbar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            toolbarVisible = true;
        }
    }

    /**
     * Callback that onDismiss invokes after the players are released.
     */
    public interface DismissListener {
        public void onDismissed();
    }

    /**
     * The same show/hide flip as onPhotoTap, for callers outside the photo-tap path.
     */
    public void toggleToolbar() {
        if (toolbarVisible) {
            toolbar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            toolbarVisible = false;
        } else {
            toolbar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            toolbarVisible = true;
        }
    }

    /**
     * Acts only when the current page's own start button is GONE, which within this class happens
     * through startVideo. It then shows the floating play icon and hides the cover so the paused
     * frame stays visible.
     */
    public void resetPlayButton() {
        if (mediaItems.get(currentPage).getmMainStartView().getVisibility() == View.GONE) {
            videoStopView.setVisibility(View.VISIBLE);
            videoStopView.setImageResource(R.drawable.start_play);
            mediaItems.get(currentPage).getmTopView().setVisibility(View.GONE);
        }
    }

    /**
     * Hides the floating play/stop button.
     */
    public void hidePlayButton() {
        videoStopView.setVisibility(View.GONE);
    }

    //重置附近页的视频
    private void playPageVideo(int position) {
        // For an in-range video page, zeroes videoPosition and calls pausePlayback on it; image
        // pages and out-of-range positions are left alone.
        if (position < 0 || position >= imageUrls.size())
            return;
        currentItem = mediaItems.get(position);
        if (imageUrls.get(position).endsWith(".mp4")) {
            videoPosition = 0;
            currentItem.pausePlayback();
        }
    }

    /**
     * Installs the dialog's toolbar as the host activity's support action bar, then clears the
     * title, the up arrow and the navigation icon.
     */
    private void initToolbar(View viewGroup) {
        //得到toolbar
        toolbar = (Toolbar) viewGroup.findViewById(R.id.toolbar);
        //将toolbar与Activity关联
        activity.setSupportActionBar(toolbar);
        //获得ActionBar
        ActionBar actionBar = activity.getSupportActionBar();
        //不显示左上角的返回图标
        actionBar.setDisplayHomeAsUpEnabled(false);
        toolbar.setTitle(null);
        toolbar.setNavigationIcon(null);
    }

    private boolean isGuideShown(String showKey) {
        // A missing key reads as false.
        return guidePrefs.getBoolean(showKey, false);
    }

    /**
     * Requires arguments containing "image_url"; the list read from them replaces the empty one
     * assigned just before.
     */
    private void initData() {
        imageUrls = new ArrayList<>();
        mediaItems = new ArrayList<>();
        Bundle bundle = getArguments();
        imageUrls = bundle.getStringArrayList("image_url");
    }

    /**
     * The guide view gets its listener separately in onCreateView.
     */
    private void bindClickListeners() {
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        videoStopView.setOnClickListener(this);
    }

    /**
     * Deletes the visible page's file if it exists and removes its entry from both lists at the
     * same index, then refreshes the pager, or dismisses when no entry is left. The next position:
     * with three pages, deleting index 2 leaves two, so it moves to 1; deleting index 0 stays at
     * 0; deleting index 1 moves back to 0.
     */
    private void deleteCurrentImage() {
        int currentPosition = viewPager.getCurrentItem();
        String currentUrl = imageUrls.get(currentPosition);
        // An empty path returns before anything is removed.
        if (TextUtils.isEmpty(currentUrl)) return;
        File file = new File(currentUrl);
        if (file.exists()) {
            file.delete();
        }

        imageUrls.remove(currentPosition);
        mediaItems.remove(currentPosition);
        if (imageUrls.size() > 0) {
            pagerAdapter.notifyDataSetChanged();
            if (currentPosition > mediaItems.size() - 1) {
                currentPosition = mediaItems.size();
                currentPosition--;
            } else if (currentPosition == 0) {
                currentPosition = 0;
            } else {
                currentPosition--;
            }
            viewPager.setCurrentItem(currentPosition);
            hidePlayButton();
            // If the page now shown is a video, its start button and cover become visible again.
            if (imageUrls.get(currentPosition).endsWith(".mp4")) {
                mediaItems.get(currentPosition).getmMainStartView().setVisibility(View.VISIBLE);
                mediaItems.get(currentPosition).getmTopView().setVisibility(View.VISIBLE);
            }
            //重置页码
            pageNumberView.setText(((viewPager.getCurrentItem() + 1) + "/" + imageUrls.size()));
        } else {
            // No entries remain; dismissing runs onDismiss, which releases the players.
            dismiss();
        }
    }

    /**
     * On confirm, releases the current page's player and resets playback state before deleting;
     * cancel only closes the confirmation.
     */
    private void confirmDelete() {
        DialogHelper.defaultDialog(context).getBuilder().content(R.string.str_delete_content2).positiveText(R.string.str_delete_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                mediaItems.get(currentPage).releasePlayer();
                paused = true;
                videoPosition = 0;
                hidePlayButton();
                deleteCurrentImage();
            }
        }).negativeText(R.string.str_delete_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    //视频播放状态切换
    private void togglePlayPause() {
        // Flips paused and starts or pauses the current page's player, swapping the floating icon
        // between stop and play. The cover is hidden while playing and shown while paused; because
        // the pager's touch listener also reads paused, swiping stays blocked until playback is
        // paused.
        if (paused) {
            paused = false;
            mediaItems.get(currentPage).getmMediaPlayer().start();
            videoStopView.setImageResource(R.drawable.stop_now);
            videoStopView.setVisibility(View.VISIBLE);
            mediaItems.get(currentPage).getmTopView().setVisibility(View.GONE);
        } else {
            paused = true;
            mediaItems.get(currentPage).getmMediaPlayer().pause();
            videoStopView.setImageResource(R.drawable.start_play);
            videoStopView.setVisibility(View.VISIBLE);
            mediaItems.get(currentPage).getmTopView().setVisibility(View.VISIBLE);
        }
    }

    //视频销毁
    private void releasePlayer() {
        // Iterating the list keeps dismissal after deleting the last item from indexing an empty list.
        for (MediaPreviewView item : mediaItems) {
            // For each non-null player, calls pause, then stop, then release.
            if (item != null) {
                if (item.getmMediaPlayer() != null) {
                    item.getmMediaPlayer().pause();
                    item.getmMediaPlayer().stop();
                    item.getmMediaPlayer().release();
                    item.getmMediaPlayer();
                }
            }
        }
    }

    //视频播放
    public void startVideo() {
        // Starts the current page's video and hides its start button and cover; setting paused to
        // false also blocks swiping.
        paused = false;
        mediaItems.get(currentPage).getmMediaPlayer().start();
        videoStopView.setImageResource(R.drawable.stop_now);
        videoStopView.setVisibility(View.VISIBLE);
        mediaItems.get(currentPage).getmMainStartView().setVisibility(View.GONE);
        mediaItems.get(currentPage).getmTopView().setVisibility(View.GONE);
    }

    /**
     * Attaches to the given player the same completion handling that onCreateView installs on
     * video pages: back to paused, rewind to 0 and show the play icon.
     */
    public void setCompletionListener(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                paused = true;
                mediaPlayer.seekTo(0);
                videoPosition = 0;
                videoStopView.setImageResource(R.drawable.start_play);
                videoStopView.setVisibility(View.VISIBLE);
            }
        });

    }
}
