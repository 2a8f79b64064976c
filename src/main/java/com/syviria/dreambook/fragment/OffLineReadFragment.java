/*
 * Shows one book page at a time in a view switcher scaled to the cover's aspect ratio, with a
 * horizontal strip of page thumbnails and two overlay layers of page buttons: built-in ones in
 * defaultParent and custom ones in customParent, which the reader can add, drag, re-edit and
 * delete. Setup runs through onAttach, onCreate and onCreateView. onCreateView binds the views,
 * opens the read-count store and posts a 100 ms task that builds the thumbnails, scales the page
 * and shows the current one. Swipes, thumbnail taps and the public page setters all change
 * pageIndex, then call showCurrentMarker for the highlight, image and page-visit record, and
 * showCurrentPage to rebuild the buttons. Custom buttons live in buttonStore, keyed by
 * currentPageKey; onStop saves it, the destroy cleanups close the store and the balloon timer, and
 * subclasses fill the abstract face-record, layout and navigation hooks.
 */
package com.syviria.dreambook.fragment;

import me.nereo.multi_image_selector.MultiImageSelector;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BaseARActivity;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.activity.RecommendDialogActivity;
import com.syviria.dreambook.activity.SuggestionActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.CustomMarker;
import com.syviria.dreambook.model.CustomMarkers;
import com.syviria.dreambook.model.IntegerPair;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.model.Vector2D;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.BookPackager;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.ClickStatistics;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ReadCountStore;
import com.syviria.dreambook.util.UgcHelper;
import com.syviria.dreambook.view.dialog.CommentDialog;
import com.syviria.dreambook.view.widget.BalloonView;
import com.syviria.dreambook.view.widget.CustomViewSwitcher;
import com.syviria.dreambook.view.widget.ZoomableViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click handler for the toolbar icons, the long-click and touch handler for each
 * custom button view and for the page switcher, and the zoom callback of the fullscreen zoom view,
 * so all these handlers share this instance's fields.
 */
public abstract class OffLineReadFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, ZoomableViewGroup.ZoomListener {

    /**
     * Pairs a button model with the image view it is drawn in. addButtonEntry keeps these in
     * buttonEntries, ordered by the button's position, and removeButtonEntries drops them by
     * button ID.
     */
    protected class ButtonEntry {
        protected Button3D button;
        protected ImageView buttonView;

        public ButtonEntry(Button3D button, ImageView buttonView) {
            this.button = button;
            this.buttonView = buttonView;
        }
    }

    /**
     * Attached to zoomView through the GestureDetector built in bindViews, so page flips and
     * single taps are detected on the zoom container rather than on each child view.
     */
    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A fling flips pages only when both events are single-pointer, the page is not zoomed and
         * no flip animation is running. The horizontal distance between down and up decides the
         * direction: more than 120 px to the right goes back, more than 120 px to the left goes
         * forward. For example, a drag from x 300 to x 100 gives deltaX -200 and calls flipToNext.
         * Each flip first clears has360SceneAction and stops continuous reading.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 != null && e2 != null && e1.getPointerCount() == 1
                    && e2.getPointerCount() == 1 && zoomView.isNotZoomed() && !flipping) {
                if (e1 == null || e2 == null) {
                    if (velocityX > 100) {
                        activity.has360SceneAction = false;
                        activity.stopContinueReadIfNeeded();
                        flipToPrevious();
                        return true;
                    }
                    if (velocityX < -100) {
                        activity.has360SceneAction = false;
                        activity.stopContinueReadIfNeeded();
                        flipToNext();
                    }
                    return true;
                }

                float downX = e1.getX();
                float upX = e2.getX();
                float deltaX = upX - downX;
                if (deltaX > 120) {
                    activity.has360SceneAction = false;
                    activity.stopContinueReadIfNeeded();
                    flipToPrevious();
                    return false;
                }
                if (deltaX < -120) {
                    activity.has360SceneAction = false;
                    activity.stopContinueReadIfNeeded();
                    flipToNext();
                    return false;
                }
            }

            return false;
        }

        /**
         * singleTapFlag is set by onTouch only when the touch started on the page switcher. A
         * confirmed tap there closes an open custom-button editing session; if none is open, it
         * shows or hides the header and footer. A tap anywhere else only ends editing. The flag is
         * cleared afterwards, so the next tap must pass through onTouch again.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (singleTapFlag) {
                if (ugcHelper.isEditing()) {
                    ugcHelper.stopEditing();
                    hideRubbishIfVisible();
                    return false;
                }
                animateFooter();
            } else {
                ugcHelper.stopEditing();
                hideRubbishIfVisible();
            }
            singleTapFlag = false;

            return false;
        }
    }

    /**
     * Position of a thumbnail in the strip: pageIndex is the book page and markerIndex the number
     * of an added sub-page, as parsed by parsePagePosition from a tag such as "3-2".
     */
    protected class PagePosition {
        protected int pageIndex = 0;
        protected int markerIndex = 0;
    }

    protected BaseARActivity activity = null;
    private GestureDetector gestureDetector = null;
    protected List<CustomBitmap> bitmaps = null;
    private Size bookSize = null;
    /**
     * Whether the custom-button toolbar is open. toggleEditMode flips it before animateEditToggle
     * reads it.
     */
    protected MXRConstant.EDIT_TYPE editType = MXRConstant.EDIT_TYPE.UN_EDIT;
    /**
     * Raw screen point of the previous touch event. ACTION_MOVE measures each step from here and
     * then overwrites it.
     */
    private int downRawX = 0;
    private int downRawY = 0;
    /**
     * Raw screen point of ACTION_DOWN, kept for the whole gesture so ACTION_UP can compare the
     * total travel against touchSlop.
     */
    private int startRawX = 0;
    private int startRawY = 0;
    protected Size contentSize = null;
    protected HorizontalScrollView photoScroll = null;
    protected LinearLayout photoContainer = null;
    protected FrameLayout defaultParent = null;
    protected FrameLayout customParent = null;
    protected CustomViewSwitcher contentSwitcher = null;
    protected TextView selectedPageText = null;
    protected ViewGroup selectedPageGroup = null;
    protected View rubbishView = null;
    protected View contentView = null;
    /**
     * Action type of the most recently added custom button. It is reset to UN_KNOW when edit mode
     * opens or when a result arrives without the custom result code.
     */
    protected MXRConstant.ACTION_TYPE actionType = MXRConstant.ACTION_TYPE.UN_KNOW;
    private int itemSize = 0;
    protected boolean showDefaultParent = true;
    protected boolean showCustomParent = true;
    protected View readThroughButton = null;
    /**
     * Time of the last accepted click. It is shared by onClick and by each custom button's
     * listener, so taps less than 800 ms apart are dropped.
     */
    protected long lastClickTime = 0;
    private int photoHeight = 0;
    /**
     * Width in px of one thumbnail; multiplied by pageIndex it gives the scroll offset of the
     * thumbnail strip. createPhotoView sets it, and the cleanups reset it to 0.
     */
    protected int pageWidth = 0;
    protected int pageIndex = 0;
    /**
     * Set by onTouch when the page switcher is touched, and consumed by onSingleTapConfirmed.
     */
    private boolean singleTapFlag = false;
    /**
     * True once an ACTION_MOVE has shifted a button in the current gesture. While true, onTouch
     * consumes the events and onLongClick will not start editing.
     */
    private boolean moved = false;
    /**
     * Whether ugcHelper accepted the touched view for dragging. With editType UN_EDIT, a move is
     * ignored unless this is true.
     */
    private boolean dragging = false;
    /**
     * True from the start to the end of a flip animation. While it is set, onTouch swallows every
     * touch and onFling ignores swipes.
     */
    protected boolean flipping = false;
    /**
     * Set by onLongClick so that an ACTION_UP within touchSlop of the start opens the
     * re-edit/delete menu.
     */
    private boolean longPressed = false;
    /**
     * Index into the seven preset spots of nextButtonPosition. Once it reaches arcCount, every new
     * button goes to the origin.
     */
    private int arcStep = 0;
    private int arcCount = 7;
    private int rubbishWidth = 0;
    private View headView = null;
    private View operationView = null;
    /**
     * Audio-capable buttons of the current page, kept sorted by addButtonEntry and cleared by each
     * showCurrentMarker.
     */
    protected List<ButtonEntry> buttonEntries = null;
    protected TextView shareBalloon = null;
    protected TextView openCloseBalloon = null;
    protected List<String> balloonTexts = null;
    private Timer hideTimer = null;
    /**
     * Delay in ms before scheduleHideTimer hides the share, open/close and feedback balloons.
     */
    private final int toastDuration = 5000;
    private int zeroAngle = 0;
    private int halfTurnAngle = 180;
    private int minAngle = -90;
    private int maxAngle = 90;
    /**
     * Rotation in degrees that placeButton applies to button views when it differs from zeroAngle.
     */
    protected int rotation = zeroAngle;
    protected View shareButton = null;
    protected View ugcBackground = null;
    protected TextView bookNameText = null;
    protected ImageView titleArrow = null;
    protected View feedbackButton = null;
    protected TextView feedbackBalloon = null;
    private int photoPaddingSmall = 0;
    private int photoPaddingLarge = 0;
    protected String currentMarkerPath = null;
    protected Marker currentMarker = null;
    protected CustomMarkers customMarkers = null;
    protected String markerDir = null;
    protected String bookDir = null;
    /**
     * Joins a page index to a sub-page number in thumbnail keys; page 3 with sub-page 2 becomes
     * "3-2". parsePagePosition splits on the same string.
     */
    protected final String pageSeparator = "-";
    /**
     * In card fragments, the first numeric page index met while loading thumbnails. It stays 0
     * until one is found.
     */
    protected int firstPageIndex = 0;
    /**
     * Marker index the activity returns for its locked page, read once the first layout pass has
     * run.
     */
    protected int lockedMarkerIndex = -1;
    /**
     * Works with lastCollectedPage to steer collectPage and showCurrentMarker. While it is not -1,
     * the next page change starts a record without ending the previous one, then resets this field
     * to -1.
     */
    public int lastCollectedIndex = -1;
    protected final float blurRadius = 15.0f;
    private ReadCountStore markerStore = null;
    protected View footerParent = null;
    protected View footer = null;
    protected View addCommentIcon = null;
    protected View addPageIcon = null;
    protected View addPageButton = null;
    private View addRecordIcon = null;
    private View addLinkIcon = null;
    private View addFaceRecordIcon = null;
    private View addPictureIcon = null;
    private View addVideoIcon = null;
    private LinearLayout verticalTooltips = null;
    private LinearLayout horizontalTooltips = null;
    private View openCloseButton = null;
    protected View closeTooltipParent = null;
    protected int viewHeight = 0;
    private View ugcRubbishParent = null;
    private final int defaultWidth = 600;
    private final int defaultHeight = 360;
    /**
     * Movement in px below which a touch counts as a tap. onCreate replaces the default 3 with a
     * dimension resource.
     */
    private int touchSlop = 3;
    /**
     * Page index recorded last. -1 means no record has started yet, so the first page shown only
     * starts one.
     */
    public int lastCollectedPage = -1;
    /**
     * Set for DIY book fragments in onCreateView, which turns off page-visit recording.
     */
    private boolean skipCollection;
    protected View deleteAddPage = null;
    private View ugcBackgroundView = null;
    /**
     * Buttons added through addCustomButton since the last placement. placeButton uses a non-empty
     * list as the signal to switch the previous custom view back to its regular drawable, then
     * clears the list.
     */
    private List<Button3D> newButtons = new ArrayList<Button3D>();
    private BalloonView balloonDialog;
    /**
     * Recommendation list position and books returned by the recommendation screen (request 101),
     * sent back to it the next time it opens.
     */
    private int recommendPosition = 0;
    private List<StoreBook> recommendBooks = null;
    private ImageView replaceIcon;
    private ImageView markerChangeIcon;
    private ImageView continueReadIcon;
    protected ImageView deletePageButton;
    private ZoomableViewGroup zoomView;
    /**
     * Custom buttons per page, keyed by currentPageKey, and saved by releaseButtons in onStop.
     */
    protected ClickStatistics buttonStore;
    protected ImageView readFeedbackIcon;
    protected UgcHelper ugcHelper;

    // 更新内容页缩放比例
    private void updateContentScale() {
        // Fits the book page into the switcher while keeping the cover's aspect ratio. It stores
        // the result in contentSize, passes the scale factor to the activity and sizes both button
        // layers to match. bookSize must already be set; onCreateView sets it before posting this
        // call.
        if (contentSize == null) {
            contentSize = new Size();
        }

        float scaleWidth = contentSwitcher.getWidth() / (float) bookSize.getWidth();
        float scaleHeight = contentSwitcher.getHeight() / (float) bookSize.getHeight();
        // The smaller ratio wins. With a 1080x1920 switcher and a 400x600 book, scaleWidth 2.7 is
        // below scaleHeight 3.2, so the content is 1080 wide and (int)(600*2.7+0.5) = 1620 tall,
        // with no side margin (-1). With a 1920x1080 switcher and a 400x400 book, scaleHeight 2.7
        // wins, the width is 1080 and the centred left margin is (1920-1080)/2 = 420.
        if (scaleWidth < scaleHeight) {
            activity.setScaleFactor(scaleWidth);
            int temp = (int) (bookSize.getHeight() * scaleWidth + 0.5);
            contentSize.setWidth(contentSwitcher.getWidth());
            contentSize.setHeight(temp);
            applyContentSize(contentSize);
            applyLeftMargin(-1);
        } else {
            activity.setScaleFactor(scaleHeight);
            int temp = (int) (bookSize.getWidth() * scaleHeight + 0.5);
            contentSize.setWidth(temp);
            contentSize.setHeight(contentSwitcher.getHeight());
            applyContentSize(contentSize);
            applyLeftMargin((contentSwitcher.getWidth() - temp) / 2);
        }
    }

    /**
     * Gives the default layer, the custom layer and the subclass's face-record view the same
     * centred size, so button margins computed against contentSize line up on every layer.
     */
    private void applyContentSize(Size size) {
        if (size == null) {
            return;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.getWidth(), size.getHeight());
        params.gravity = Gravity.CENTER;
        defaultParent.setLayoutParams(params);
        customParent.setLayoutParams(params);
        setFaceLayoutParams(params);
    }

    /**
     * The work is posted so the feedback button has been laid out before its window location is
     * read. The balloon is inflated into headView. Its right margin is the screen width minus the
     * button's x minus a dimension. Its top margin is the button's y plus five sixths of its
     * height, so a button 60 px tall at y 100 gives 150. The third balloon text, when present,
     * becomes its label.
     */
    private void showFeedbackBalloon() {
        if (feedbackButton != null) {
            feedbackButton.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];

                    feedbackButton.getLocationInWindow(location);
                    int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    int rightMargin = width
                            - location[0]
                            - (int) getResources().getDimension(R.dimen.login_register_55);
                    int topMargin = location[1] + feedbackButton.getHeight() * 5 / 6;

                    feedbackBalloon = (TextView) LayoutInflater.from(getActivity()).inflate(
                            R.layout.feedback_balloon, (ViewGroup) headView, false);

                    if (balloonTexts.size() > 2) {
                        feedbackBalloon.setText(balloonTexts.get(2));
                    }

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) feedbackBalloon.getLayoutParams();
                    layoutParams.setMargins(0, topMargin, rightMargin, 0);
                    ((ViewGroup) headView).addView(feedbackBalloon);
                    ((ViewGroup) headView).updateViewLayout(feedbackBalloon, layoutParams);
                }
            });
        }
    }

    /**
     * Switches editType between EDIT and UN_EDIT. It hides any balloon first and logs analytics
     * when entering edit mode. The visual change is left to animateEditToggle, which reads the new
     * editType.
     */
    protected void toggleEditMode() {
        hideBalloons();

        switch (editType) {
            case EDIT:
                editType = MXRConstant.EDIT_TYPE.UN_EDIT;
                break;
            case UN_EDIT:
                AnalyticsTracker.getInstance(activity).trackPressUGC();
                actionType = MXRConstant.ACTION_TYPE.UN_KNOW;
                editType = MXRConstant.EDIT_TYPE.EDIT;
                break;
            default:
                break;
        }

        animateEditToggle();
    }

    /**
     * Pops the open/close button in with a 200 ms scale animation. The mode change itself runs in
     * the animation's start callback, so the background reveal and the tooltips start together
     * with the pop.
     */
    private void animateEditToggle() {
        ScaleAnimation showAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        showAnimation.setDuration(200);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {
                // Entering edit mode: switch the button icon, make sure the custom layer is
                // visible, show the background view and grow it in a circular reveal from the
                // centre of the open/close button.
                switch (editType) {
                    case EDIT:
                        openCloseButton
                                .setBackgroundResource(R.drawable.select_btn_ugc_close);

                        if (!showCustomParent) {
                            customParent.setVisibility(View.VISIBLE);
                            onCustomParentShown();
                        }

                        setEditTipVisible(false);
                        ugcBackgroundView.setVisibility(View.VISIBLE);

                        int[] location = new int[2];
                        openCloseButton.getLocationInWindow(location);
                        // The reveal starts at the button's window centre with a radius equal to
                        // the button width. It ends at the background's diagonal, sqrt(w*w + h*h),
                        // which covers the whole view from any start point; a 600x800 background
                        // ends at radius 1000.
                        Animator animator = io.codetail.animation.ViewAnimationUtils.createCircularReveal(ugcBackgroundView,
                                location[0] + openCloseButton.getWidth() / 2, location[1]
                                        + openCloseButton.getHeight() / 2,
                                openCloseButton.getWidth(),
                                (float) Math.sqrt(ugcBackgroundView.getWidth()
                                        * ugcBackgroundView.getWidth()
                                        + ugcBackgroundView.getHeight()
                                        * ugcBackgroundView.getHeight()));
                        animator.setInterpolator(new AccelerateInterpolator());
                        animator.setDuration(300);
                        animator.start();

                        verticalTooltips.clearAnimation();
                        horizontalTooltips.clearAnimation();
                        verticalTooltips.setVisibility(View.VISIBLE);
                        horizontalTooltips.setVisibility(View.VISIBLE);

                        // Visible tooltip icons scale in one after another, walking each row from
                        // its last child and carrying the delay across both rows. With three
                        // visible vertical and two visible horizontal icons, the start offsets are
                        // 50, 100, 150, 200 and 250 ms.
                        int duration = 200;
                        int startOffset = 50;
                        for (int i = verticalTooltips.getChildCount() - 1; i >= 0; i--) {
                            View child = verticalTooltips.getChildAt(i);

                            if (child.getVisibility() == View.VISIBLE) {
                                ScaleAnimation childAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                childAnimation.setDuration(duration);
                                childAnimation.setStartOffset(startOffset);
                                child.startAnimation(childAnimation);
                                startOffset += 50;
                            }
                        }

                        for (int i = horizontalTooltips.getChildCount() - 1; i >= 0; i--) {
                            View child = horizontalTooltips.getChildAt(i);

                            if (child.getVisibility() == View.VISIBLE) {
                                ScaleAnimation childAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                childAnimation.setDuration(duration);
                                childAnimation.setStartOffset(startOffset);
                                child.startAnimation(childAnimation);
                                startOffset += 50;
                            }
                        }
                        break;
                    // Leaving edit mode: the reveal runs backwards from the background's
                    // bottom-right corner, radius from diagonal to 0, in 100 ms. The background
                    // becomes INVISIBLE only when it finishes. The tooltips hide at once, and the
                    // edit tip returns if this page has custom buttons.
                    case UN_EDIT:
                        openCloseButton
                                .setBackgroundResource(R.drawable.select_btn_ugc_open);

                        Animator animator2 = io.codetail.animation.ViewAnimationUtils.createCircularReveal(ugcBackgroundView,
                                ugcBackgroundView.getWidth(), ugcBackgroundView.getHeight(),
                                (float) Math.sqrt(ugcBackgroundView.getWidth()
                                        * ugcBackgroundView.getWidth()
                                        + ugcBackgroundView.getHeight()
                                        * ugcBackgroundView.getHeight()), 0);
                        animator2.setInterpolator(new AccelerateInterpolator());
                        animator2.setDuration(100);
                        animator2.start();
                        animator2.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ugcBackgroundView.setVisibility(View.INVISIBLE);
                            }
                        });

                        verticalTooltips.setVisibility(View.INVISIBLE);
                        horizontalTooltips.setVisibility(View.INVISIBLE);

                        verticalTooltips.clearAnimation();
                        horizontalTooltips.clearAnimation();
                        HashMap<String, Button3D> buttons = buttonStore.getButtons(currentPageKey());
                        if (buttons != null && buttons.size() > 0) {
                            setEditTipVisible(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        openCloseButton.startAnimation(showAnimation);
    }

    /**
     * Opens the comment input as a child fragment. A submitted comment becomes a custom button
     * through addCustomButton with type code 11.
     */
    private void showCommentDialog() {
        CommentDialog commentDialog = CommentDialog.newInstance();
        commentDialog.show(getChildFragmentManager(), "CommentDialog");
        commentDialog.setListener(new CommentDialog.CommentListener() {
            @Override
            public void onCommentSubmitted(String comment) {
                addCustomButton(comment, 11);
            }
        });
    }

    /**
     * Starts SuggestionActivity with the book name, the marker page number of the current page and
     * the book GUID. Card fragments inside FlashCardsActivity also pass a localized card-type
     * name, and DIY books add a bookType flag.
     */
    private void openSuggestion() {
        Intent flagIntent = new Intent(activity, SuggestionActivity.class);
        flagIntent.putExtra("showFeedBackView", true);
        flagIntent.putExtra("bookName", activity.getBookName());
        if ((this instanceof CardOffLineReadFragment)
                && (activity instanceof FlashCardsActivity)) {
            FlashCardsActivity bookActivity = (FlashCardsActivity) activity;
            MXRConstant.CARD_TYPE cardType = bookActivity.getCardType();
            switch (cardType) {
                case COGNITION:
                    flagIntent.putExtra("cardType", getResources().getString(
                            R.string.zhiguan_renzhi));
                    break;
                case LISTEN:
                    flagIntent.putExtra("cardType", getResources().getString(
                            R.string.tingsheng_shitu));
                    break;
                case LOOK:
                    flagIntent.putExtra("cardType", getResources().getString(
                            R.string.kantu_shitu));
                    break;
                case BAIKE:
                    flagIntent.putExtra("cardType", getResources().getString(
                            R.string.baike));
                    break;
                default:
                    break;
            }
        }
        if (activity.isDiyBook()) {
            flagIntent.putExtra("bookType", "diybook");
        }
        flagIntent.putExtra("currentIndex", getMarkerPageIndex(pageIndex));
        flagIntent.putExtra("bookGUID", activity.getGUID());
        activity.startActivity(flagIntent);
    }

    /**
     * Keeps the host as a BaseARActivity; any other host makes the cast throw ClassCastException.
     * Every later method relies on this field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (BaseARActivity) activity;
    }

    @Override
    public void onClick(View view) {
        // 添加短时间多次触发的判断
        if (view == null) {
            return;
        }

        // Debounce: a click less than 800 ms after the last accepted one is ignored, including the
        // closing cleanup at the end of this method.
        if (System.currentTimeMillis() - lastClickTime < 800) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        // Each toolbar action exists as a tooltip icon (iv_) and, in portrait, as a button (btn_),
        // so both IDs share a branch. Most branches log analytics, reset the activity state, start
        // their picker or dialog and then leave edit mode.
        String path;
        switch (view.getId()) {
            case R.id.iv_add_picture:
            case R.id.btn_add_picture:
                AnalyticsTracker.getInstance(activity).trackUGCImage();
                activity.resetState();
                // Single-image picker with camera; its result arrives in onActivityResult with
                // request code 1.
                MultiImageSelector.create().showCamera(true)
                        .video(false).showCheckmark(true).single().showRetake(false)
                        .showBottomBar(false).origin(new ArrayList<String>()).start(this, 1);
                exitEditIfNeeded();
                break;
            case R.id.iv_add_page:
            case R.id.btn_add_page:
                AnalyticsTracker.getInstance(activity).trackPressUGCAddPage();
                activity.resetState();
                // Multi-select numbered image picker for adding pages; its result arrives with
                // request code 3.
                MultiImageSelector.create().showCamera(true)
                        .video(false).showCheckmark(true).multi()
                        .showRetake(false).numbered().origin(new ArrayList<String>())
                        .start(this, 3);
                exitEditIfNeeded();
                break;
            case R.id.iv_add_video:
            case R.id.btn_add_video:
                AnalyticsTracker.getInstance(activity).trackUGCVideo();
                activity.resetState();
                exitEditIfNeeded();

                // Single-video picker; its result arrives with request code 2. In this branch,
                // edit mode is left before the picker starts.
                MultiImageSelector.create().video(true)
                        .showRetake(true).showCheckmark(true).single().origin(new ArrayList<String>())
                        .start(this, 2);
                break;
            case R.id.iv_add_record:
            case R.id.btn_add_record:
                AnalyticsTracker.getInstance(activity).trackUGCRecording();
                activity.resetState();
                // Audio and face recordings are saved in the current page's marker directory,
                // which is created first. An empty path skips the dialog but still leaves edit
                // mode.
                path = activity.getMarkerPathByIndex(pageIndex);
                if (!TextUtils.isEmpty(path)) {
                    FileUtils.createDirs(path);
                    activity.showAudioCaptureDialog(path);
                }
                exitEditIfNeeded();
                break;
            case R.id.iv_add_face_record:
            case R.id.btn_add_face_record:
                AnalyticsTracker.getInstance(activity).trackPressUGCFaceRecord();
                activity.resetState();

                path = activity.getMarkerPathByIndex(pageIndex);
                if (!TextUtils.isEmpty(path)) {
                    FileUtils.createDirs(path);
                    activity.showFaceRecordDialog(path);
                }

                // Leaving edit mode is posted 100 ms later on openCloseButton instead of happening
                // at once as in the other branches.
                openCloseButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitEditIfNeeded();
                    }
                }, 100);
                break;
            case R.id.iv_add_comment:
            case R.id.btn_add_comment:
                AnalyticsTracker.getInstance(activity).trackPressUGCAddComment();
                activity.resetState();
                // No button is marked as being re-edited, so the submitted comment creates a new
                // one.
                buttonStore.setEditingButton((Button3D) null);
                showCommentDialog();
                exitEditIfNeeded();
                break;
            case R.id.iv_add_link:
            case R.id.btn_add_link:
                AnalyticsTracker.getInstance(activity).trackUGCWeb();
                activity.resetState();
                showLinkInputDialog();
                exitEditIfNeeded();
                break;
            // Tapping the open/close button or the dimmed background toggles edit mode and resets
            // the zoom.
            case R.id.iv_add_open_close:
            case R.id.ugc_bg:
                toggleEditMode();
                refreshContent();
                break;
            case R.id.iv_read_feedback:
            case R.id.ll_feedback:
                activity.resetState();
                openSuggestion();
                break;
            case R.id.iv_read_through:
                activity.responseReadThroughClick();
                break;
            case R.id.iv_delete_page:
            case R.id.ll_delete_add_page:
                activity.showAddPageDeleteDialog();
                break;
            default:
                break;
        }

        // Runs after every accepted click, whatever the view: it ends custom-button editing and
        // hides the rubbish bin.
        ugcHelper.stopEditing();
        hideRubbishIfVisible();
    }

    /*
     * 输入添加链接的 dialog
     */
    public void showLinkInputDialog() {
        // Shows a non-cancelable dialog whose confirm button reads the typed URL. An empty entry
        // shows a toast and adds nothing; any other text goes to addCustomButton with type code 4.
        // Cancel clears the button being re-edited.
        DialogHelper.linkInputDialog(activity)
                .getBuilder().cancelable(false)
                .positiveText(getResources().getString(R.string.confirm_message))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        EditText inputEt = (EditText) dialog.getCustomView()
                                .findViewById(R.id.et_input);
                        String url = inputEt.getText().toString();

                        if (TextUtils.isEmpty(url)) {
                            AppUtils2.getInstance().showToast(activity,
                                    getResources().getString(R.string.error_link));
                            return;
                        }

                        addCustomButton(url, 4);
                    }
                }).negativeText(getResources().getString(R.string.cancel_message))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        buttonStore.setEditingButton((Button3D) null);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Closes the toolbar only when it is open, so callers can invoke this unconditionally.
     */
    protected void exitEditIfNeeded() {
        if (editType == MXRConstant.EDIT_TYPE.EDIT) {
            toggleEditMode();
        }
    }

    /**
     * Reads pixel sizes once: thumbnail number sizes, thumbnail strip height, rubbish bin width
     * and the touch slop. It uses the activity field, so onAttach must already have run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoPaddingSmall = getResources().getDimensionPixelSize(R.dimen.login_register_8);
        photoPaddingLarge = getResources().getDimensionPixelSize(R.dimen.login_register_14);
        photoHeight = (int) (activity.getResources()
                .getDimension(R.dimen.hsv_photos_height));
        rubbishWidth = (int) (activity.getResources()
                .getDimension(R.dimen.btn_rubbish_width));
        touchSlop = (int) activity.getResources().getDimension(R.dimen.login_register_3);
    }

    /**
     * Builds the view. contentView must already hold the inflated layout, because bindViews and
     * the return value use it. Stores, balloon texts, the thumbnail source and the book size are
     * set up here; most of the page display is deferred to a posted runnable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        if (this instanceof DIYBookOffLineReadFragment) {
            skipCollection = true;
        }

        // Both stores are bound to the book path. markerStore is opened here and closed by the
        // cleanup methods.
        buttonStore = new ClickStatistics(activity.getBookPath());
        balloonTexts = AppUtils.getInstance().getBalloonTexts(activity);
        markerStore = new ReadCountStore(activity.getBookPath());
        markerStore.open();

        bindViews(contentView);

        bitmaps = activity.getPhotos();
        itemSize = (int) activity.getResources().getDimension(R.dimen.model_3d_normal);

        bookSize = activity.isDiyBook() ? activity.getDiyBookCoverSize() : BookResourceParser
                .getInstance().getCoverSize();

        // A missing cover size falls back to 400x400, so updateContentScale always has a size to
        // divide by. contentSize starts at the same value until the real fit is computed.
        if (bookSize == null) {
            bookSize = new Size(400, 400);
        }

        contentSize = new Size(400, 400);

        markerDir = AppUtils.getInstance().getMarkerDirPath(activity.getBookPath());
        if (!TextUtils.isEmpty(markerDir)) {
            FileUtils.createDirs(markerDir);
        }
        bookDir = AppUtils.getInstance().getBookDirPath(activity.getBookPath());

        // Runs 100 ms later, after the first layout pass, because viewHeight and
        // updateContentScale need measured sizes. The order matters: custom markers load before
        // loadPages reads them, thumbnails exist before showCurrentMarker looks up the current
        // one, and the content is scaled before showCurrentPage places buttons.
        contentSwitcher.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewHeight = contentView.getHeight();

                if (OffLineReadFragment.this instanceof NormalBookOffLineReadFragment) {
                    customMarkers = BookJsonBuilder.getInstance().getCustomMarkers(bookDir);
                    filterMarkers();
                    onPageChanged(0);
                }

                lockedMarkerIndex = activity.getMarkerIndexByLockPageIndex();
                contentView.setVisibility(View.VISIBLE);
                loadPages();
                updateContentScale();
                if (bitmaps != null && bitmaps.size() > 0 && showCurrentMarker()) {
                    showCurrentPage();
                }

                // Help for normal books: HELP_02 is shown and marked as seen if it is still due.
                // Otherwise HELP_07 is shown for normal books that still need it. In every other
                // case, the activity's current dialog is dismissed.
                if (activity.isNormalBook()
                        && AppUtils.getInstance().shouldShowHelp(activity,
                        MXRConstant.HELP_TYPE.HELP_02)) {
                    showFlipHelp();
                    AppUtils.getInstance().setHelpShown(
                            activity,
                            MXRConstant.HELP_TYPE.HELP_02);
                    activity.showHelpDialog(MXRConstant.HELP_TYPE.HELP_02);
                } else if (!activity.isNormalBook()
                        || !AppUtils.getInstance().shouldShowHelp(activity,
                        MXRConstant.HELP_TYPE.HELP_07)) {
                    activity.dismissCurrentDialog();
                } else {
                    showFlipHelp();
                    activity.showHelpDialog(MXRConstant.HELP_TYPE.HELP_07);
                }

                // Posted once more so the thumbnail strip scrolls only after its children have
                // widths.
                if (OffLineReadFragment.this instanceof NormalBookOffLineReadFragment) {
                    photoScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            photoScroll.scrollTo(pageWidth * pageIndex, 0);
                        }
                    });
                }
            }
        }, 100);

        scheduleHideTimer();

        return contentView;
    }

    /**
     * Closes the read-count store and cancels the balloon timer before the view goes away.
     */
    @Override
    public void onDestroyView() {
        onDestroyCleanup();

        super.onDestroyView();
    }

    /**
     * Resets the click time, so onClick ignores taps that arrive within 800 ms after the fragment
     * is shown or hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Long-pressing a custom button starts an editing session and selects the button for dragging,
     * unless the finger has already moved it. Returning true suppresses the normal click. The menu
     * itself opens from onTouch on ACTION_UP if the finger stays within touchSlop.
     */
    @Override
    public boolean onLongClick(View view) {
        refreshContent();

        if (moved) {
            return false;
        }

        longPressed = true;
        if (customParent.getChildCount() > 0) {
            ugcHelper.startEditing();
            dragging = ugcHelper.select(view);
            hideRubbish();
        }

        return true;
    }

    /**
     * Persists the custom buttons each time the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        releaseButtons();
    }

    /**
     * Handles touches on the page switcher and on each custom button. A button view carries its
     * container under tag_parent and its Button3D as the plain tag. Dragging moves the container
     * by changing its margins, and ACTION_UP converts the final margins into the button's
     * normalized position.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View parentView = (View) v.getTag(R.id.tag_parent);

        // During a flip every touch is consumed, so nothing can be dragged or selected
        // mid-animation.
        if (flipping) {
            return true;
        }

        // Touches on the page itself are passed on; they only record the tap for
        // onSingleTapConfirmed.
        if (v.getId() == R.id.iv_content) {
            singleTapFlag = true;
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both the previous-point and start-point pairs begin at the down position, and
                // moved is reset for the new gesture.
                dragging = ugcHelper.select(v);
                if (!ugcHelper.isEditing()) {
                    hideRubbishIfVisible();
                }
                moved = false;
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                startRawX = downRawX;
                startRawY = downRawY;
                break;
            case MotionEvent.ACTION_UP: {
                FrameLayout.LayoutParams pm = (FrameLayout.LayoutParams) parentView
                        .getLayoutParams();

                // The container's centre is mapped into -1..1 on each axis. With content 600 wide,
                // itemSize 60 and leftMargin 270, px = (270+30)*2/600 - 1 = 0, the middle of the
                // page. The same vertical value is written to Y and Z, then the position is saved.
                if (v.getTag() instanceof Button3D) {
                    Button3D button = (Button3D) v.getTag();
                    float px = (pm.leftMargin + itemSize / 2) * 2.0f / contentSize.getWidth() - 1;
                    float py = (pm.topMargin + itemSize / 2) * 2.0f / contentSize.getHeight() - 1;

                    button.getPosition().setX(px);
                    button.getPosition().setY(py);
                    button.getPosition().setZ(py);
                    registerButton(button, v);
                }

                int moveDeltaX = (int) event.getRawX() - startRawX;
                int moveDeltaY = (int) event.getRawY() - startRawY;

                // Total travel within touchSlop on both axes counts as a tap, and after a long
                // press that tap opens the menu. A longer travel clears the pressed state and the
                // long-press flag.
                if (Math.abs(moveDeltaX) <= touchSlop && Math.abs(moveDeltaY) <= touchSlop) {
                    moved = false;
                    if (longPressed) {
                        showButtonMenu(v, parentView);
                        longPressed = false;
                    }
                } else {
                    v.setPressed(false);
                    longPressed = false;
                }

                // While editing with buttons on the page, a finished drag ends the drag in
                // ugcHelper. Otherwise the rubbish bin is hidden.
                if (customParent.getChildCount() != 0 && ugcHelper.isEditing()) {
                    if (moved && dragging) {
                        ugcHelper.finishDrag();
                        hideRubbish();
                    }
                    break;
                }
                hideRubbishIfVisible();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move does nothing unless the touched view was accepted for dragging or the
                // toolbar is open.
                if (!dragging && editType == MXRConstant.EDIT_TYPE.UN_EDIT) {
                    break;
                }

                // 手指相对上一次位置的偏移
                int deltaX = (int) event.getRawX() - downRawX;
                int deltaY = (int) event.getRawY() - downRawY;

                // The step is measured from the previous move rather than from the down point, so
                // each event adds only its own offset.
                if (Math.abs(deltaX) <= 0 && Math.abs(deltaY) <= 0) {
                    break;
                }

                moved = true;
                ugcHelper.startDrag();

                // 更新左上坐标
                int left = parentView.getLeft() + deltaX;
                // The container is kept inside the content. A negative left snaps to 0, and a
                // right edge past the width snaps left to width - itemSize. The same is done
                // vertically, with getTopMargin as the upper bound. With content 600 wide,
                // itemSize 60, the container at left 560 and a step of +20, right becomes 640 >
                // 600, so left becomes 540.
                int top = parentView.getTop() + deltaY;
                int right = parentView.getRight() + deltaX;
                int bottom = parentView.getBottom() + deltaY;

                if (left < 0) {
                    right = itemSize;
                    left = 0;
                }

                if (right > contentSize.getWidth()) {
                    left = contentSize.getWidth() - itemSize;
                }

                int minTopMargin = getTopMargin();

                if (top < minTopMargin) {
                    bottom = itemSize + minTopMargin;
                    top = minTopMargin;
                }

                if (bottom > contentSize.getHeight()) {
                    top = contentSize.getHeight() - itemSize;
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemSize, itemSize);
                params.setMargins(left, top, 0, 0);
                parentView.setLayoutParams(params);

                // 重新获取手指的坐标，为下一次ACTION_MOVE做准备
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                break;
            }
            // A cancelled gesture ends any drag and hides the bin.
            case MotionEvent.ACTION_CANCEL:
                ugcHelper.finishDrag();
                hideRubbish();
                break;
            default:
                break;
        }

        // Events are consumed once the button has moved, so a drag does not also fire a click.
        if (moved) {
            return true;
        }
        return false;
    }

    /**
     * Creates the detector on first use. bindViews already builds one, so this normally returns
     * that instance.
     */
    public GestureDetector getGestureDetector() {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(activity, new GestureListener());
        }
        return gestureDetector;
    }

    public void onResumeHook() {

    }

    /**
     * Removes the switcher's in and out animations so the next page change appears without a
     * transition.
     */
    protected void clearPageAnimations() {
        if (contentSwitcher != null) {
            contentSwitcher.setInAnimation(null);
            contentSwitcher.setOutAnimation(null);
            contentSwitcher.clearAnimation();
        }
    }

    // 刷新内容页控件
    protected void refreshContent() {
        // 跟动画同步
        zoomView.post(new Runnable() {

            // Posted to zoomView, so the zoom reset and redraw run on a later turn of the message
            // loop, after the current layout or animation step.
            @Override
            public void run() {
                zoomView.reset();
                contentSwitcher.invalidate();
            }
        });
    }

    // 刷新内容页控件
    protected void refreshContentAgain() {
        // 跟动画同步
        zoomView.post(new Runnable() {

            // Same posted reset as refreshContent; flipToNext calls this one after its animation
            // ends.
            @Override
            public void run() {
                zoomView.reset();
                contentSwitcher.invalidate();
            }
        });
    }

    /**
     * Hooks for subclasses; the base versions report no lock and do nothing.
     */
    public boolean isLocked() {
        return false;
    }

    public void onRefresh() {

    }

    public void onPageShown() {

    }

    public void onPageHidden() {

    }

    public void onPageReset() {

    }

    protected void onCustomParentShown() {
    }

    protected void onFlipEnd() {

    }

    /**
     * Relabels the thumbnails; loadPages calls it for DIY books. Thumbnails whose page index is
     * all digits are main pages numbered from 0, and page 0's label is hidden. The others are
     * sub-pages, labelled with the last main number and a running count.
     */
    protected void updatePhotoSelection() {
        int markerIndex = -1;
        int customIndex = 0;
        for (int i = 0; i < photoContainer.getChildCount(); i++) {
            ViewGroup itemView = (ViewGroup) photoContainer.getChildAt(i);
            TextView selectedView = (TextView) itemView.findViewById(R.id.tv_photo_selected);
            Object obj = selectedView.getTag();
            if (obj != null) {
                CustomBitmap bitmap = (CustomBitmap) obj;

                // For page indexes "0", "1", "1-1", "1-2", "2", the labels become hidden, "1",
                // "1-1", "1-2" and "2"; customIndex restarts at each main page.
                if (TextUtils.isDigitsOnly(bitmap.getPageIndex())) {
                    markerIndex++;

                    if (markerIndex == 0) {
                        selectedView.setVisibility(View.GONE);
                    } else {
                        selectedView.setText(String.valueOf(markerIndex));
                    }
                    customIndex = 0;
                } else {
                    customIndex++;

                    selectedView.setText(markerIndex + "-" + customIndex);
                }
            }
        }
    }

    /**
     * Receives each image copied from the add-page picker, after the activity has clipped it.
     */
    public abstract void addCustomPage(String path);

    /**
     * Ends an open editing session and hides the bin; does nothing when no session is open.
     */
    protected void dismissUgcMenu() {
        if (ugcHelper.isEditing()) {
            ugcHelper.stopEditing();
            hideRubbishIfVisible();
        }
    }

    public abstract void setFaceLayoutParams(FrameLayout.LayoutParams params);

    public abstract void updateFaceRecord(float portraitX, float portraitY, String videoPath);

    public abstract void setFaceRecordVisible(boolean visible);

    public String getCurrentMarkerPath() {
        return currentMarkerPath;
    }

    public abstract void setCustomLayoutEnabled(boolean enabled);

    protected abstract void setNavigationVisible(boolean visible);

    /**
     * The subclass custom layout is enabled only outside edit mode, and only when this page has at
     * least one stored custom button.
     */
    protected void updateEditState() {
        HashMap<String, Button3D> buttons = buttonStore
                .getButtons(currentPageKey());
        setCustomLayoutEnabled(editType == MXRConstant.EDIT_TYPE.UN_EDIT
                && buttons != null && buttons.size() > 0);
    }

    /**
     * Applies showDefaultParent and showCustomParent to the two button layers and hides the
     * rubbish bin. In edit mode, the custom layer's visibility is left as it is.
     */
    protected void updateControlVisibility() {
        if (showDefaultParent) {
            defaultParent.setVisibility(View.VISIBLE);
        } else {
            defaultParent.setVisibility(View.INVISIBLE);
        }

        rubbishView.setVisibility(View.GONE);

        switch (editType) {
            case EDIT:
                break;
            case UN_EDIT:
                if (showCustomParent) {
                    customParent.setVisibility(View.VISIBLE);
                    return;
                }
                customParent.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Records page visits through CollectionManager. A one-shot skip flag held by AppUtils2
     * suppresses one call and is then cleared. Otherwise, the first page seen only starts a
     * record. Later page changes end the old record and start a new one, unless lastCollectedIndex
     * is set; then a record starts without ending the old one, and that index is cleared. The page
     * number comes from the bitmap's card page index, which Integer.parseInt requires to be
     * numeric.
     */
    protected void collectPage() {
        if (skipCollection) {
            return;
        }

        if (bitmaps != null && bitmaps.size() > 0) {
            boolean skip = AppUtils2.getInstance().shouldSkipCollection(activity);
            if (skip) {
                AppUtils2.getInstance().setSkipCollection(activity, false);
            } else {
                // Example: with lastCollectedPage 2 and pageIndex 3, the record of page 2 ends and
                // one for page 3 starts. With lastCollectedPage already 3, nothing is recorded.
                if (lastCollectedPage != pageIndex && lastCollectedPage != -1) {
                    if (lastCollectedIndex != -1) {
                        CollectionManager.getInstance().startPageRecord(activity.getBook().getGUID(),
                                Integer.parseInt(bitmaps.get(pageIndex).getCardPageIndex()));
                        lastCollectedIndex = -1;
                    } else {
                        CollectionManager.getInstance().endPageRecord(activity.getBook().getGUID());
                        CollectionManager.getInstance().startPageRecord(
                                activity.getBook().getGUID(),
                                Integer.parseInt(bitmaps.get(pageIndex).getCardPageIndex()));
                    }
                } else if (lastCollectedPage == -1) {
                    CollectionManager.getInstance().startPageRecord(activity.getBook().getGUID(),
                            Integer.parseInt(bitmaps.get(pageIndex).getCardPageIndex()));
                }

                lastCollectedPage = pageIndex;
            }
        }
    }

    protected int currentIndex() {
        return pageIndex;
    }

    /**
     * Thumbnail view for pageIndex, or null when the strip has fewer children, as before loadPages
     * has run.
     */
    protected ViewGroup currentPageGroup() {
        ViewGroup pageGroup = null;
        int index = currentIndex();
        if (index < photoContainer.getChildCount()) {
            pageGroup = (ViewGroup) photoContainer.getChildAt(index);
        }
        return pageGroup;
    }

    /**
     * Adds a button view to the page. The button's 3D position (x, z) is converted by AppUtils
     * into content pixels, and the view is centred on that point and clamped inside contentSize.
     * Custom buttons go to the draggable custom layer; others go to the default layer, with a
     * read-count badge for normal books. The method then applies the current rotation and,
     * depending on the fragment type, registers audio entries or updates the 360-scene state.
     */
    public void placeButton(Button3D button, View view, Size itemSize) {
        if (button == null || view == null) {
            return;
        }

        if (itemSize == null) {
            return;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemSize.getWidth(),
                itemSize.getHeight());
        Vector3D position3D = button.getPosition();
        Vector2D originPosition = new Vector2D(position3D.getX(), position3D.getZ());

        if (contentSize != null) {
            Vector2D position = AppUtils.getInstance().convertPosition(contentSize, bookSize,
                    originPosition);
            // Centring, then clamping: with content 600x400 and a 60x60 item, a point at x 590
            // gives left 560, clamped to 600 - 60 = 540; a point at y 10 gives top -20, clamped to
            // 0.
            int l = (int) (position.getX() + 0.5) - itemSize.getWidth() / 2;
            int t = (int) (position.getY() + 0.5) - itemSize.getHeight() / 2;

            if (l < 0) {
                l = 0;
            } else if (l > contentSize.getWidth() - itemSize.getWidth()) {
                l = contentSize.getWidth() - itemSize.getWidth();
            }

            if (t < 0) {
                t = 0;
            } else if (t > contentSize.getHeight() - itemSize.getHeight()) {
                t = contentSize.getHeight() - itemSize.getHeight();
            }

            params.setMargins(l, t, 0, 0);
        }

        View parentView = (View) view.getTag(R.id.tag_parent);
        TextView readTimeView = (TextView) view.getTag(R.id.tag_readtime);

        // Custom buttons are editable unless they are diy_default buttons of a book that
        // BookPackager does not report as owned locally.
        if (button.isCustom()
                && (!button.isDiyDefault() || BookPackager.isOwnedLocalBook(activity, activity.getBook()))) {
            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);

            if (customParent != null) {
                // A new button was placed earlier. Its view, the last child of the custom layer,
                // loses the "new" drawable set by addCustomButton and gets the regular drawable
                // for its action type.
                if (newButtons.size() > 0) {
                    int childCout = customParent.getChildCount();
                    if (childCout > 0) {
                        ImageView child = (ImageView) customParent.getChildAt(childCout - 1).findViewById(R.id.ugc_image);
                        Object obj = child.getTag();
                        if (obj != null) {
                            Button3D last = (Button3D) obj;
                            switch (last.getActionType()) {
                                case DE_ACTION_AUDIO:
                                    child.setBackgroundResource(R.drawable.select_btn_custom_audio);
                                    break;
                                case DE_ACTION_2D_IMAGE:
                                    child.setBackgroundResource(R.drawable.select_btn_custom_image);
                                    break;
                                case DE_ACTION_2D_VIDEO:
                                    child.setBackgroundResource(R.drawable.select_btn_custom_video);
                                    break;
                                case DE_ACTION_WEBSITE:
                                    child.setBackgroundResource(R.drawable.select_btn_custom_link);
                                    break;
                                case DE_ACTION_FACE_RECORD:
                                    child.setBackgroundResource(R.drawable.select_btn_custom_face_record);
                                    break;
                                case DE_ACTION_COMMENT:
                                    child.setBackgroundResource(R.drawable.select_btn_custom_comment);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    newButtons.clear();
                }

                // The container goes into the layer, and the image view goes to ugcHelper so it
                // can be selected and dragged.
                customParent.addView(parentView, params);
                ugcHelper.addView(view);
            }
        } else if (defaultParent != null) {
            defaultParent.addView(parentView, params);
            int readCount = markerStore.getReadCount(button.getID());
            if (activity.isNormalBook() && !activity.isFlashCard() && readCount > 0) {
                readTimeView.setText(String.valueOf(readCount));
            }
        }

        // 一开始就是旋转的则展示时就按照当前角度
        if (!(activity instanceof FlashCardsActivity) && rotation != zeroAngle) {
            // Buttons placed while the page is rotated are animated to the same angle, except in
            // FlashCardsActivity.
            ObjectAnimator.ofFloat(view, "rotation", rotation).start();
        }

        // Baike cards register audio entries and stop here. Normal books register an audio entry
        // for each image button. Then, while has360SceneAction is false, they check the activity's
        // events for this button: a match turns explore off and sets the flag, and no match turns
        // explore on.
        if (this instanceof CardOffLineReadFragment && activity instanceof FlashCardsActivity) {
            if (((FlashCardsActivity) activity).getCardType() == MXRConstant.CARD_TYPE.BAIKE
                    && view instanceof ImageView) {
                addAudioEntry(button, (ImageView) view);
                return;
            }
        } else if (this instanceof NormalBookOffLineReadFragment) {
            if (view instanceof ImageView) {
                addAudioEntry(button, (ImageView) view);
            }

            if (!activity.has360SceneAction) {
                boolean show = AppUtils.getInstance().hasSceneEvent(activity.getEvents(),
                        button.getID());
                if (show) {
                    ((NormalBookOffLineReadFragment) this).setExploreEnabled(false);
                    activity.has360SceneAction = true;
                    return;
                }
                ((NormalBookOffLineReadFragment) this).setExploreEnabled(true);
                activity.has360SceneAction = false;
            }
        }
    }

    /**
     * Copies the activity's canCallReadThrough result for the marker onto the read-through button:
     * enabled and opaque, or disabled at 30% alpha. A GONE button is left alone, and the state is
     * written only when it changes.
     */
    protected void updateReadThrough(Marker marker) {
        if (readThroughButton == null) {
            return;
        }

        if (readThroughButton.getVisibility() == View.GONE) {
            return;
        }

        if (activity.canCallReadThrough(marker)) {
            if (!readThroughButton.isEnabled()) {
                readThroughButton.setEnabled(true);
                readThroughButton.setAlpha(1.0f);
                readThroughButton.setBackgroundResource(R.drawable.select_btn_read_through);
            }
        } else {
            if (readThroughButton.isEnabled()) {
                readThroughButton.setEnabled(false);
                readThroughButton.setAlpha(0.3f);
            }
        }
    }

    /**
     * Creates a custom button for the current page from a file path, URL or comment text and an
     * action type code, then stores it, builds its view and places it. Empty text, or a value
     * already stored under this page's key, adds nothing.
     */
    @SuppressLint("InflateParams")
    public void addCustomButton(String url, int type) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (buttonStore.containsUrl(currentPageKey(), url)) {
            return;
        }

        // 新建按钮
        final Button3D button = new Button3D();
        // The current time in ms serves as the button ID.
        button.setID(String.valueOf(System.currentTimeMillis()));
        button.setActionType(type);
        // Takes the next preset spot around the page centre; see nextButtonPosition.
        button.setPosition(nextButtonPosition());
        button.setUrl(url);
        button.setIsNewUGC(true);
        button.setIsCustom(true);
        // DIY-reader buttons are marked diy_default, which placeButton checks against
        // BookPackager.isOwnedLocalBook.
        if (this instanceof DIYBookOffLineReadFragment) {
            button.setSource("diy_default");
        }
        // The button is stored under the page key before its view exists, so the store holds it
        // even if placement returns early.
        actionType = button.getActionType();

        // 添加到暂存中
        buttonStore.addButton(currentPageKey(), button);

        // 添加一个按钮
        View ugcView = LayoutInflater.from(getActivity()).inflate(R.layout.ugc_layout, null);
        // placeButton and onTouch find the container and the read-count label through these tags
        // on the image view.
        View ugcImage = ugcView.findViewById(R.id.ugc_image);

        TextView readTimeView = (TextView) ugcView.findViewById(R.id.read_time);
        ugcImage.setTag(R.id.tag_readtime, readTimeView);
        ugcImage.setTag(R.id.tag_parent, ugcView);

        // 设置背景
        switch (actionType) {
            // Each known action type gets its "new" drawable and an analytics event that names the
            // type, with the book GUID, the marker page number and the user ID.
            case DE_ACTION_AUDIO:
                ugcImage.setBackgroundResource(R.drawable.select_btn_custom_audio_new);
                AnalyticsTracker.getInstance(activity).trackUGCClick(activity.getGUID(),
                        String.valueOf(currentMarkerPageIndex()),
                        "audio",
                        activity.getUserID());
                break;
            case DE_ACTION_2D_IMAGE:
                ugcImage.setBackgroundResource(R.drawable.select_btn_custom_image_new);
                AnalyticsTracker.getInstance(activity).trackUGCClick(activity.getGUID(),
                        String.valueOf(currentMarkerPageIndex()),
                        "image",
                        activity.getUserID());
                break;
            case DE_ACTION_2D_VIDEO:
                ugcImage.setBackgroundResource(R.drawable.select_btn_custom_video_new);
                AnalyticsTracker.getInstance(activity).trackUGCClick(activity.getGUID(),
                        String.valueOf(currentMarkerPageIndex()),
                        "video",
                        activity.getUserID());
                break;
            case DE_ACTION_WEBSITE:
                ugcImage.setBackgroundResource(R.drawable.select_btn_custom_link_new);
                AnalyticsTracker.getInstance(activity).trackUGCClick(activity.getGUID(),
                        String.valueOf(currentMarkerPageIndex()),
                        "website",
                        activity.getUserID());
                break;
            case DE_ACTION_FACE_RECORD:
                ugcImage.setBackgroundResource(R.drawable.select_btn_custom_face_record_new);
                AnalyticsTracker.getInstance(activity).trackUGCClick(activity.getGUID(),
                        String.valueOf(currentMarkerPageIndex()),
                        "faceRecord",
                        activity.getUserID());
                break;
            case DE_ACTION_COMMENT:
                ugcImage.setBackgroundResource(R.drawable.select_btn_custom_new_comment);
                AnalyticsTracker.getInstance(activity).trackUGCClick(activity.getGUID(),
                        String.valueOf(currentMarkerPageIndex()),
                        "comment",
                        activity.getUserID());
                break;
            default:
                break;
        }

        // The plain tag holds the model; onTouch and showButtonMenu read it back.
        ugcImage.setTag(button);

        // 默认可点击
        ugcImage.setOnClickListener(new View.OnClickListener() {
            // A tap opens the button's content through the activity. It uses the same 800 ms
            // debounce as onClick and stops continuous reading first.
            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - lastClickTime < 800) {
                    return;
                }

                lastClickTime = System.currentTimeMillis();
                activity.stopContinueReadIfNeeded();

                activity.clickCustomButton3D(button, view);
            }
        });

        // 放置按钮
        placeButton(button, ugcImage, new Size(itemSize, itemSize));

        // Added to newButtons after placement, so the next placement can restore this button's
        // regular drawable.
        ugcHelper.markNew(ugcImage);
        hideRubbish();
        newButtons.add(button);
    }

    /**
     * Loads the page image and, optionally, a copy of currentMarkerPath blurred at radius 15, and
     * hands both to the switcher. Nothing changes when the path is empty or the image fails to
     * load. When called from showCurrentMarker, currentMarkerPath has just been cleared, so no
     * blurred copy is made there.
     */
    protected void showPageBitmap(String markerPath, boolean useBlurPage) {
        if (!TextUtils.isEmpty(markerPath)) {
            Bitmap bitmap = AppUtils.getInstance().getBitmap(markerPath);

            if (bitmap != null) {
                Bitmap blurBmp = null;
                if (useBlurPage && !TextUtils.isEmpty(currentMarkerPath)) {
                    blurBmp = AppUtils.getInstance().getBitmap(currentMarkerPath);
                    if (blurBmp != null) {
                        blurBmp = AppUtils2.getInstance().blurBitmap(blurBmp, blurRadius);
                    }
                }

                contentSwitcher.setBitmaps(bitmap, blurBmp);
                contentSwitcher.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Zooming in past 1x closes the editing menu, and any zoom change closes the toolbar.
     */
    @Override
    public void onZoomChanged(float zoomScale) {
        if (zoomScale > 1) {
            dismissUgcMenu();
        }

        exitEditIfNeeded();
    }

    protected void clearCurrentMarker() {
        currentMarkerPath = null;
    }

    /**
     * A non-negative value is the side margin of a height-fitted page: the rubbish bin, the close
     * tooltip and the open/close balloon (plus its own dimension margin) move inward by that
     * amount, and the footer is shown. -1, used for width-fitted pages, posts the footer's display
     * for when the rubbish parent exists. Other negative values do nothing.
     */
    protected void applyLeftMargin(int leftMargin) {
        if (leftMargin >= 0) {
            FrameLayout.LayoutParams rubbishParams = (FrameLayout.LayoutParams) rubbishView.getLayoutParams();
            rubbishParams.leftMargin = leftMargin;
            rubbishView.setLayoutParams(rubbishParams);

            FrameLayout.LayoutParams tooltipParams = (FrameLayout.LayoutParams) closeTooltipParent.getLayoutParams();
            tooltipParams.rightMargin = leftMargin;
            closeTooltipParent.setLayoutParams(tooltipParams);

            int balloonMargin = (int) getResources().getDimension(R.dimen.tv_add_open_close_balloon_margin_right);
            FrameLayout.LayoutParams balloonParams = (FrameLayout.LayoutParams) openCloseBalloon.getLayoutParams();
            balloonParams.rightMargin = leftMargin + balloonMargin;
            openCloseBalloon.setLayoutParams(balloonParams);

            footerParent.setVisibility(View.VISIBLE);
            return;
        }

        if (leftMargin == -1) {
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    if (ugcRubbishParent != null) {
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ugcRubbishParent.getLayoutParams();
                        ugcRubbishParent.setLayoutParams(layoutParams);
                        footerParent.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Reuses a single BalloonView, created on first use, and shows it with the text next to the
     * given view.
     */
    public void showBalloon(View view, String text) {
        if (balloonDialog == null) {
            balloonDialog = new BalloonView(activity);
        }
        balloonDialog.setText(text);
        balloonDialog.showAt(view);
    }

    /**
     * Image for one digit from 0 to 9, sized photoPaddingSmall by photoPaddingLarge. Any other
     * number gives an image with no background.
     */
    protected ImageView createNumberView(int number) {
        ImageView numberView = new ImageView(activity);
        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(
                photoPaddingSmall, photoPaddingLarge);
        numberView.setLayoutParams(numberParams);

        switch (number) {
            case 0:
                numberView.setBackgroundResource(R.drawable.no_0);
                break;
            case 1:
                numberView.setBackgroundResource(R.drawable.no_1);
                break;
            case 2:
                numberView.setBackgroundResource(R.drawable.no_2);
                break;
            case 3:
                numberView.setBackgroundResource(R.drawable.no_3);
                break;
            case 4:
                numberView.setBackgroundResource(R.drawable.no_4);
                break;
            case 5:
                numberView.setBackgroundResource(R.drawable.no_5);
                break;
            case 6:
                numberView.setBackgroundResource(R.drawable.no_6);
                break;
            case 7:
                numberView.setBackgroundResource(R.drawable.no_7);
                break;
            case 8:
                numberView.setBackgroundResource(R.drawable.no_8);
                break;
            case 9:
                numberView.setBackgroundResource(R.drawable.no_9);
                break;
            default:
                break;
        }

        return numberView;
    }

    /**
     * Hands each stored custom button of the current page to the activity, which builds and places
     * it.
     */
    protected void registerButtonsOnPage() {
        HashMap<String, Button3D> buttons = buttonStore
                .getButtons(currentPageKey());
        if (buttons != null && buttons.size() > 0) {
            Iterator<Map.Entry<String, Button3D>> iterator = buttons.entrySet().iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Map.Entry<String, Button3D> entry = iterator.next();
                    if (entry != null && entry.getValue() instanceof Button3D) {
                        activity.addView(entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Upper limit for dragged buttons; subclasses can reserve space at the top.
     */
    protected int getTopMargin() {
        return 0;
    }

    protected void clearButtonEntries() {
        if (buttonEntries != null) {
            buttonEntries.clear();
        }
    }

    /**
     * Keeps only audio buttons, and 3D buttons the activity reports as single-audio, as entries.
     * The list is created on first use.
     */
    private void addAudioEntry(Button3D button, ImageView buttonView) {
        if (button == null || buttonView == null) {
            return;
        }

        if (buttonEntries == null) {
            buttonEntries = new ArrayList<ButtonEntry>();
        }

        ButtonEntry buttonEntry = null;
        switch (button.getActionType()) {
            case DE_ACTION_AUDIO:
                buttonEntry = new ButtonEntry(button, buttonView);
                break;
            case DE_ACTION_3D_BUTTON:
                boolean single = activity.isSingleAudioAction(button);
                if (single) {
                    buttonEntry = new ButtonEntry(button, buttonView);
                }
                break;
            default:
                break;
        }

        if (buttonEntry != null) {
            addButtonEntry(buttonEntry);
        }
    }

    /**
     * Toggles the header and footer. When the footer is not INVISIBLE, two animators move the
     * rubbish parent and the footer; at the end, or on cancel, the footer becomes INVISIBLE and
     * the header GONE. When it is INVISIBLE, the header slides in and the footer becomes VISIBLE
     * as its animator starts. DIY fragments are told about each change.
     */
    protected void animateFooter() {
        ObjectAnimator animator1;
        ObjectAnimator animator2;
        Animator.AnimatorListener listener;

        if (footer.getVisibility() != View.INVISIBLE) {
            animator1 = (ObjectAnimator) AnimatorInflater.loadAnimator(activity,
                    R.animator.offline_footer_bottom_in_animator);
            animator2 = (ObjectAnimator) AnimatorInflater.loadAnimator(activity,
                    R.animator.offline_footer_bottom_in_animator);

            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    footer.setVisibility(View.INVISIBLE);
                    headView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    footer.setVisibility(View.INVISIBLE);
                    headView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {
                    if (OffLineReadFragment.this instanceof DIYBookOffLineReadFragment) {
                        ((DIYBookOffLineReadFragment) OffLineReadFragment.this)
                                .onFooterHide();
                    }
                }
            };
        } else {
            if (footer.getVisibility() == View.VISIBLE) {
                return;
            }

            AnalyticsTracker.getInstance(activity).trackPressFullScreen();

            headView.setVisibility(View.VISIBLE);
            Animation headAnimation = AnimationUtils.loadAnimation(activity, R.anim.push_top_in);
            headView.startAnimation(headAnimation);

            animator1 = (ObjectAnimator) AnimatorInflater.loadAnimator(activity,
                    R.animator.offline_footer_bottom_out_animator);
            animator2 = (ObjectAnimator) AnimatorInflater.loadAnimator(activity,
                    R.animator.offline_footer_bottom_out_animator);

            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    footer.setVisibility(View.VISIBLE);
                    if (OffLineReadFragment.this instanceof DIYBookOffLineReadFragment) {
                        ((DIYBookOffLineReadFragment) OffLineReadFragment.this)
                                .onFooterShow();
                    }
                }
            };
        }

        // Only the footer animator carries the listener, so the visibility changes follow the
        // footer's timing. Both animators come from the same resource for each direction.
        animator2.addListener(listener);
        animator2.setTarget(footer);
        animator1.setTarget(ugcRubbishParent);
        animator1.start();
        animator2.start();
    }

    /**
     * Position in bitmaps of the page whose index string equals page. When none matches, it
     * returns bitmaps.size().
     */
    public int indexOfPage(int page) {
        int index = 0;
        for (CustomBitmap bitmap : bitmaps) {
            if (bitmap.getPageIndex().equals(String.valueOf(page))) {
                return index;
            }
            index++;
        }
        return index;
    }

    private void showToast(String message, long time) {
        activity.showToastDialog(message, time);
    }

    /**
     * Finds and wires every view from contentView. The toolbar differs by orientation: portrait
     * also wires the btn_ buttons, while both orientations wire the tooltip icons. Feedback views
     * are skipped for color egg books.
     */
    private void bindViews(View contentView) {
        contentSwitcher = (CustomViewSwitcher) contentView
                .findViewById(R.id.iv_content);
        readThroughButton = contentView
                .findViewById(R.id.iv_read_through);
        readThroughButton.setOnClickListener(this);
        photoScroll = (HorizontalScrollView) contentView
                .findViewById(R.id.hsv_photos);
        photoContainer = (LinearLayout) contentView
                .findViewById(R.id.ll_photos);
        footer = contentView.findViewById(R.id.ll_offline_footer);

        // ugcHelper and the gesture detector must exist before any touch listener can fire; the
        // detector drives flips on zoomView.
        ugcHelper = new UgcHelper();

        gestureDetector = new GestureDetector(activity,
                new GestureListener());
        contentSwitcher.setOnTouchListener(this);

        zoomView = (ZoomableViewGroup) contentView.findViewById(R.id.zv_fullscreen);
        zoomView.setGestureDetector(gestureDetector);
        zoomView.setZoomCallable(this);
        zoomView.setIsTouchEnabled(true);

        defaultParent = (FrameLayout) contentView
                .findViewById(R.id.fl_default_parent);
        customParent = (FrameLayout) contentView
                .findViewById(R.id.fl_custom_parent);

        headView = contentView.findViewById(R.id.ll_head);
        headView.setVisibility(View.VISIBLE);
        operationView = contentView.findViewById(R.id.rl_operation);

        bookNameText = (TextView) contentView.findViewById(R.id.tv_book_name);
        bookNameText.setText(activity.getBookName());
        titleArrow = (ImageView) contentView.findViewById(R.id.title_arrow);

        shareButton = contentView.findViewById(R.id.iv_share);
        shareButton.setOnClickListener(activity);

        footerParent = contentView.findViewById(R.id.ll_footer_parent);
        footerParent.setVisibility(View.INVISIBLE);

        if (activity.getBookType() != MXRConstant.BOOK_TYPE.COLOR_EGG_BOOK) {
            feedbackButton = contentView.findViewById(R.id.ll_feedback);
            feedbackButton.setVisibility(View.VISIBLE);
            feedbackButton.setOnClickListener(this);
        }
        if (activity.getBookType() != MXRConstant.BOOK_TYPE.COLOR_EGG_BOOK) {
            readFeedbackIcon = (ImageView) contentView.findViewById(R.id.iv_read_feedback);
            readFeedbackIcon.setVisibility(View.VISIBLE);
            readFeedbackIcon.setOnClickListener(this);
        }
        // Non-DIY fragments get the feedback balloon. It is built in a posted runnable, which also
        // sets its label.
        if (!(this instanceof DIYBookOffLineReadFragment)) {
            showFeedbackBalloon();
        }

        shareBalloon = (TextView) contentView
                .findViewById(R.id.tv_share_balloon);
        shareBalloon.setVisibility(View.GONE);
        openCloseBalloon = (TextView) contentView
                .findViewById(R.id.tv_add_open_close_balloon);
        openCloseBalloon.setVisibility(View.GONE);

        closeTooltipParent = contentView.findViewById(R.id.fl_close_tooltip_parent);

        if (activity.isLandscape()) {
            verticalTooltips = (LinearLayout) contentView
                    .findViewById(R.id.ll_tooltip_parent_vertical);
            horizontalTooltips = (LinearLayout) contentView
                    .findViewById(R.id.ll_tooltip_parent_horizontal);
        } else {
            verticalTooltips = (LinearLayout) contentView
                    .findViewById(R.id.ll_tooltip_parent_vertical);
            horizontalTooltips = (LinearLayout) contentView
                    .findViewById(R.id.ll_tooltip_parent_horizontal);

            addPageButton = contentView.findViewById(R.id.btn_add_page);
            addPageButton.setOnClickListener(this);

            View addVideoButton = contentView.findViewById(R.id.btn_add_video);
            addVideoButton.setOnClickListener(this);

            View addPictureButton = contentView.findViewById(R.id.btn_add_picture);
            addPictureButton.setOnClickListener(this);

            View faceRecordButton = contentView.findViewById(R.id.btn_add_face_record);
            faceRecordButton.setOnClickListener(this);

            View commentButton = contentView.findViewById(R.id.btn_add_comment);
            commentButton.setOnClickListener(this);

            View audioButton = contentView.findViewById(R.id.btn_add_record);
            audioButton.setOnClickListener(this);

            View linkButton = contentView.findViewById(R.id.btn_add_link);
            linkButton.setOnClickListener(this);
        }

        addPageIcon = verticalTooltips.findViewById(R.id.iv_add_page);
        addVideoIcon = verticalTooltips.findViewById(R.id.iv_add_video);
        addPictureIcon = verticalTooltips.findViewById(R.id.iv_add_picture);
        addCommentIcon = horizontalTooltips
                .findViewById(R.id.iv_add_comment);
        addLinkIcon = horizontalTooltips.findViewById(R.id.iv_add_link);
        addFaceRecordIcon = horizontalTooltips
                .findViewById(R.id.iv_add_face_record);
        addRecordIcon = horizontalTooltips.findViewById(R.id.iv_add_record);

        addFaceRecordIcon.setOnClickListener(this);
        addLinkIcon.setOnClickListener(this);
        addVideoIcon.setOnClickListener(this);
        addPictureIcon.setOnClickListener(this);
        addRecordIcon.setOnClickListener(this);
        addPageIcon.setOnClickListener(this);
        addCommentIcon.setOnClickListener(this);

        ugcBackgroundView = contentView.findViewById(R.id.ugc_bg);
        ugcBackgroundView.setOnClickListener(this);

        ugcRubbishParent = contentView
                .findViewById(R.id.fl_ugc_rubbish_parent);
        rubbishView = contentView.findViewById(R.id.iv_rubbish);

        openCloseButton = contentView.findViewById(R.id.iv_add_open_close);
        openCloseButton.setOnClickListener(this);

        // Balloon texts are used by position: 0 for share, 1 for open/close, 2 for feedback.
        if (balloonTexts != null && balloonTexts.size() > 0) {
            shareBalloon.setText(balloonTexts.get(0));
            if (balloonTexts.size() > 1) {
                openCloseBalloon.setText(balloonTexts.get(1));

                if (balloonTexts.size() > 2 && feedbackBalloon != null) {
                    feedbackBalloon.setText(balloonTexts.get(2));
                }
            }
        }

        deleteAddPage = contentView.findViewById(R.id.ll_delete_add_page);
        if (deleteAddPage != null) {
            deleteAddPage.setOnClickListener(this);
        }
        deletePageButton = (ImageView) contentView.findViewById(R.id.iv_delete_page);
        if (deletePageButton != null) {
            deletePageButton.setOnClickListener(this);
        }
        continueReadIcon = (ImageView) contentView.findViewById(R.id.iv_continue_read_1);
        markerChangeIcon = (ImageView) contentView.findViewById(R.id.iv_marker_change);
        replaceIcon = (ImageView) contentView.findViewById(R.id.iv_replace);
    }

    /**
     * Builds the thumbnail strip. The switcher factory is set first, even when there are no
     * bitmaps, so the switcher can always create page views. Each bitmap adds a thumbnail. Card
     * fragments number their thumbnails 1, 2, 3 in cardPageIndex and record the first numeric page
     * index.
     */
    private void loadPages() {
        contentSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                View view = LayoutInflater.from(activity).inflate(R.layout.offline_content, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                view.setLayoutParams(params);
                return view;
            }
        });

        if (bitmaps == null || bitmaps.size() <= 0) {
            return;
        }

        boolean enableMarkers = this instanceof NormalBookOffLineReadFragment;
        int index = 0;

        for (CustomBitmap bitmap : bitmaps) {
            boolean isCard = this instanceof CardOffLineReadFragment;
            if (isCard) {
                index++;

                bitmap.setCardPageIndex(String.valueOf(index));
                if (firstPageIndex == 0
                        && TextUtils.isDigitsOnly(bitmap.getPageIndex())) {
                    try {
                        firstPageIndex = Integer.parseInt(bitmap.getPageIndex());
                    } catch (NumberFormatException e) {
                        Log.e("DreamBook",
                                "loadImages error.");
                    }
                }
            }

            photoContainer.addView(createPhotoView(bitmap));

            // NormalBookOffLineReadFragment instances also add a thumbnail for each loadable
            // custom marker image of this page.
            if (enableMarkers && customMarkers != null) {
                CustomMarker customMarker = findMarkerByPageIndex(bitmap.getPageIndex());
                if (customMarker == null) {
                    continue;
                }

                if (customMarker.getPageMarkersSize() <= 0) {
                    continue;
                }

                for (int markerIndex = 0; markerIndex < customMarker.getPageMarkersSize(); markerIndex++) {
                    PageMarker pageMarker = customMarker
                            .getPageMarkerByIndex(markerIndex);
                    if (pageMarker == null) {
                        continue;
                    }

                    Bitmap markerBitmap = AppUtils.getInstance().loadBitmap(
                            pageMarker.getURL(activity.getGUID()));
                    if (markerBitmap == null) {
                        continue;
                    }

                    // A sub-page keeps its parent's marker index and is keyed "page-num", so page
                    // 4, sub-page 2 gives "4-2". These thumbnails join the strip but not bitmaps.
                    CustomBitmap customBitmap = new CustomBitmap(bitmap.getMarkerIndex(),
                            customMarker.getPageIndex() + pageSeparator
                                    + pageMarker.getNum(), markerBitmap);
                    if (isCard) {
                        customBitmap.setCardPageIndex(index + pageSeparator
                                + pageMarker.getNum());
                    }

                    View pageView = createPhotoView(customBitmap);
                    if (pageView != null) {
                        photoContainer.addView(pageView);
                    }
                }
            }
        }

        // In DIY books, the main/sub numbering is applied once all thumbnails exist.
        if (enableMarkers && activity.isDiyBook()) {
            updatePhotoSelection();
        }
    }

    public void onPageSelected(int index) {

    }

    /**
     * Clears both button layers, lets the activity respond to this page's tracked event, passes
     * the event index to onPageEvent and re-creates the stored custom buttons.
     */
    public void showCurrentPage() {
        clearPageViews();

        if (activity instanceof BaseARActivity) {
            int eventIndex = activity.responseTrackedEventByIndex(pageIndex);
            onPageEvent(eventIndex);
            registerButtonsOnPage();
        }
    }

    protected void onPageEvent(int eventIndex) {

    }

    /**
     * Handles picker and screen results. Request 101 restores the recommendation state and
     * redisplays the page. For RESULT_OK with selected paths, request 1 adds one image button,
     * request 2 one video of at most 30 s, and request 3 one page per image. A cancelled result,
     * or OK without data, clears the button being re-edited. A separate result code 1 carries a
     * path under "name" for marker changes and DIY page inserts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        recommendPosition = bundle.getInt(".recommend_list_position");
                        recommendBooks = (List<StoreBook>) bundle
                                .getSerializable(".recommend_book_list");
                    }
                }

                photoScroll.scrollTo(pageWidth * pageIndex, 0);
                showCurrentMarker();
                showCurrentPage();
                return;
            }

            if (data != null) {
                Bundle bundle = data.getExtras();

                if (bundle != null) {
                    ArrayList<String> resultPathList = bundle
                            .getStringArrayList("select_result");
                    // Copies go into the current page's marker directory, which is created here if
                    // it does not exist.
                    String resultPath = activity.getMarkerPathByIndex(getPageIndex());

                    if (!TextUtils.isEmpty(resultPath)) {
                        File file = new File(resultPath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    }

                    if (resultPathList == null) {
                        return;
                    }
                    if (resultPathList.size() == 0) {
                        return;
                    }

                    switch (requestCode) {
                        case 1: {
                            String sourcePath = resultPathList.get(0);
                            if (isImagePath(sourcePath)) {
                                // The copy gets .jpg when the source ends in "jpg" and .png
                                // otherwise, so a .jpeg source is saved as .png.
                                String tempStr = sourcePath.endsWith("jpg") ? ".jpg"
                                        : ".png";
                                String resultFilePath = resultPath + System.currentTimeMillis()
                                        + tempStr;
                                try {
                                    FileUtils.copyFile(sourcePath, resultFilePath);
                                    addCustomButton(resultFilePath, 5);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            String message = getResources().getString(
                                    R.string.choose_picture);
                            showMessage(message);
                            break;
                        }
                        case 2: {
                            String sourcePath = resultPathList.get(0);
                            if (isVideoPath(sourcePath)) {
                                try {
                                    long videoDuration = getVideoDurationMs(sourcePath);
                                    // Videos longer than 30 000 ms are refused with a toast. A
                                    // duration that cannot be read counts as 0 and passes.
                                    if (videoDuration > 30 * 1000) {
                                        showToast(
                                                getString(R.string.local_video_too_long),
                                                3000L);
                                        break;
                                    }
                                    String resultFilePath = resultPath
                                            + System.currentTimeMillis()
                                            + ".mp4";
                                    FileUtils.copyFile(sourcePath, resultFilePath);

                                    addCustomButton(resultFilePath, 1);
                                } catch (Exception e) {
                                    Log.e("DreamBook",
                                            "onActivityResult Exception2 error.");
                                }
                                break;
                            }
                            showMessage(getResources().getString(
                                    R.string.mp4_format));
                            break;
                        }
                        case 3:
                            for (String sourcePath : resultPathList) {
                                if (isImagePath(sourcePath)) {
                                    String tempStr = sourcePath.endsWith("jpg") ? ".jpg"
                                            : ".png";
                                    // New pages are copied into the book's marker directory,
                                    // clipped by the activity and handed to addCustomPage one at a
                                    // time. A non-image path shows a message, and the loop
                                    // continues.
                                    String resultFilePath = AppUtils.getInstance().getMarkerDirPath(
                                            activity.getBookPath())
                                            + System.currentTimeMillis() + tempStr;

                                    try {
                                        FileUtils.copyFile(sourcePath, resultFilePath);
                                        activity.clipImageBySize(resultFilePath);

                                        addCustomPage(resultFilePath);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    String message = getResources().getString(
                                            R.string.choose_picture);
                                    showMessage(message);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

            } else {
                buttonStore.setEditingButton((Button3D) null);
            }
        } else {
            buttonStore.setEditingButton((Button3D) null);
        }

        // Result code 1 differs from RESULT_OK (-1), so this block runs independently of the one
        // above. An empty path ends the method with a toast before super is called.
        if (resultCode == 1 && data != null) {
            String path = data.getStringExtra("name");
            if (TextUtils.isEmpty(path)) {
                activity.showToastDialog(getString(R.string.resource_path_not_found));
                return;
            }

            if (requestCode == 1) {
                switch (activity.getImageAnimType()) {
                    // Changing a marker stores the new path and sends the image to clipping when
                    // AppUtils rejects it.
                    case CHANGE_MARKER:
                        currentMarkerPath = path;
                        if (!AppUtils.getInstance().checkImageUri(
                                activity, Uri.fromFile(new File(path)))) {
                            activity.clipImage(path);
                        }
                        break;
                    // In a DIY fragment without a marker config, one is created from this image.
                    // Otherwise the page is inserted after the current page, and its page index
                    // string is the config's total added count. Both bitmaps and the activity's
                    // page markers are updated before the subclass shows the page.
                    case ADD_DIY:
                        String markerConfig = activity.getBookPath()
                                + MXRConstant.MARKER_CONFIG_PATH;
                        if (this instanceof DIYBookOffLineReadFragment) {
                            DIYBookOffLineReadFragment dif = ((DIYBookOffLineReadFragment) this);
                            if (!dif.hasMarkerConfig()) {
                                dif.createMarkerConfig(markerConfig, path, false);
                                break;
                            }
                            BookJsonBuilder.getInstance()
                                    .insertPageMarker(markerConfig, path, pageIndex + 1);

                            int total = BookJsonBuilder.getInstance()
                                    .getTotalAddedNum(markerConfig);

                            activity.clipImageBySize(path);

                            CustomBitmap addBitmap = new CustomBitmap(pageIndex + 1,
                                    String.valueOf(total),
                                    AppUtils.getInstance().loadBitmap(path));
                            bitmaps.add(addBitmap);
                            activity.setPageMarkers();
                            dif.addPage(addBitmap);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            actionType = MXRConstant.ACTION_TYPE.UN_KNOW;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setMarkerPath(String currentMarkerPath) {
        this.currentMarkerPath = currentMarkerPath;
    }

    /**
     * Shows the page at pageIndex. It clears audio entries, navigation and the current marker
     * path, updates the edit state, highlights the thumbnail, records the visit, shows the image
     * and updates read-through. Then it refreshes the button layers and the activity's page
     * navigation. Every path here returns true; flips and goToPage roll pageIndex back only when
     * an override returns false.
     */
    protected boolean showCurrentMarker() {
        clearButtonEntries();
        setNavigationVisible(false);

        clearCurrentMarker();

        updateEditState();

        // Without a thumbnail for pageIndex, as before the strip is built, it returns early and
        // shows nothing.
        ViewGroup pageGroup = currentPageGroup();
        if (pageGroup == null) {
            return true;
        }

        // Removes the highlight from the previous thumbnail and its label before highlighting this
        // one.
        if (selectedPageText != null) {
            selectedPageText.setBackgroundResource(R.color.book_percent_bg);
        }

        if (selectedPageGroup != null) {
            selectedPageGroup.setBackgroundResource(R.color.transparent);
        }

        if (pageGroup != null && pageGroup.getChildCount() > 0) {
            selectedPageText = (TextView) pageGroup
                    .findViewById(R.id.tv_photo_selected);
            selectedPageText.setBackgroundResource(R.color.blue_679AFF);

            selectedPageGroup = pageGroup;
            selectedPageGroup.setBackgroundResource(R.color.blue_679AFF);
        }

        Marker marker = activity.getMarkerByIndex(pageIndex);
        if (marker != null) {
            // Same visit recording as collectPage, run only when the activity has a marker for
            // this page.
            if (!skipCollection) {
                if (bitmaps != null && bitmaps.size() > 0) {
                    boolean skip = AppUtils2.getInstance().shouldSkipCollection(activity);
                    if (skip) {
                        AppUtils2.getInstance().setSkipCollection(activity, false);
                    } else {
                        if (lastCollectedPage != pageIndex && lastCollectedPage != -1) {
                            if (lastCollectedIndex != -1) {
                                CollectionManager.getInstance().startPageRecord(
                                        activity.getBook().getGUID(),
                                        Integer.parseInt(bitmaps.get(pageIndex).getCardPageIndex()));
                                lastCollectedIndex = -1;
                            } else {
                                CollectionManager.getInstance().endPageRecord(activity.getBook().getGUID());
                                CollectionManager.getInstance().startPageRecord(
                                        activity.getBook().getGUID(),
                                        Integer.parseInt(bitmaps.get(pageIndex).getCardPageIndex()));
                            }
                        } else if (lastCollectedPage == -1) {
                            CollectionManager.getInstance().startPageRecord(
                                    activity.getBook().getGUID(),
                                    Integer.parseInt(bitmaps.get(pageIndex).getCardPageIndex()));
                        }

                        lastCollectedPage = pageIndex;
                    }
                }
            }

            showPageBitmap(marker.getPath(), true);
            updateReadThrough(marker);
        }
        updateControlVisibility();
        activity.setPageNavByMarkerIndex(pageIndex);
        return true;
    }

    public int getMarkerPageIndex(int pageIndex) {
        return activity.getMarkerPageIndexByMarkerIndex(pageIndex);
    }

    /**
     * Moves one page forward with a left-push animation. At the last page it only stops continuous
     * reading, with a toast in card fragments. pageIndex advances before showCurrentMarker, so the
     * new page's image is loaded while the switcher's in and out animations are set.
     */
    public void flipToNext() {
        if (pageIndex == bitmaps.size() - 1) {
            activity.stopContinueReadIfNeeded();
            if (this instanceof CardOffLineReadFragment) {
                AppUtils2.getInstance().showCustomToast(activity,
                        activity.getString(R.string.is_scroll_right), 100);
            }
            return;
        }

        activity.resetState();

        Animation inAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.push_left_in);
        Animation outAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.push_left_out);

        contentSwitcher.setInAnimation(inAnimation);
        contentSwitcher.setOutAnimation(outAnimation);
        // The in-animation's start sets flipping and clears the button layers. Its end re-creates
        // the buttons, scrolls the strip and clears flipping; during continuous reading, flipping
        // is cleared 150 ms later and the next page is played.
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showCurrentPage();

                photoScroll.scrollTo(pageWidth * currentIndex(), 0);

                if (activity.isContinueReading()) {
                    contentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flipping = false;
                            activity.playNextPageContinueRead();
                        }
                    }, 150);
                } else {
                    flipping = false;
                }
                refreshContentAgain();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                activity.playAudio(R.raw.pageflip);
                flipping = true;
                clearPageViews();
            }
        });

        int preIndex = pageIndex;
        pageIndex += 1;

        if (!showCurrentMarker()) {
            clearPageAnimations();
            // 恢复上一个索引
            pageIndex = preIndex;
        }

        hideRubbishIfVisible();
    }

    /**
     * Moves one page back, like flipToNext in reverse. It does nothing on the first page and has
     * no continuous-reading step.
     */
    public void flipToPrevious() {
        if (pageIndex == 0) {
            return;
        }

        activity.resetState();

        Animation inAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.push_right_in);
        Animation outAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.push_right_out);

        contentSwitcher.setInAnimation(inAnimation);
        contentSwitcher.setOutAnimation(outAnimation);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showCurrentPage();
                photoScroll.scrollTo(pageWidth * currentIndex(), 0);
                flipping = false;
                refreshContent();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                activity.playAudio(R.raw.pageflip);
                flipping = true;
                clearPageViews();
            }
        });

        int preIndex = pageIndex;
        pageIndex -= 1;

        if (!showCurrentMarker()) {
            clearPageAnimations();
            // 恢复上一个索引
            pageIndex = preIndex;
        }

        hideRubbishIfVisible();
    }

    protected void onPageChanged(int index) {

    }

    /**
     * Jumps to page 0, scrolls the strip to its start and shows that page.
     */
    public void resetToFirstPage() {
        pageIndex = 0;

        photoScroll.scrollTo(pageWidth * pageIndex, 0);

        showCurrentMarker();

        showCurrentPage();
    }

    /**
     * Replaces pageIndex with the marker index stored in the current bitmap and redisplays. An
     * out-of-range pageIndex leaves everything unchanged.
     */
    public void jumpToMarker() {
        if (bitmaps == null || bitmaps.size() <= pageIndex) {
            return;
        }

        CustomBitmap bitmap = bitmaps.get(pageIndex);
        pageIndex = bitmap.getMarkerIndex();

        photoScroll.scrollTo(pageWidth * currentIndex(), 0);

        showCurrentMarker();
        showCurrentPage();
    }

    /**
     * Shows HELP_08 once in DIY fragments, and only while the replace icon is visible.
     */
    public void showDiyHelp(BaseARActivity activity) {
        if (this instanceof DIYBookOffLineReadFragment
                && AppUtils.getInstance().shouldShowHelp(activity, MXRConstant.HELP_TYPE.HELP_08)
                && replaceIcon.getVisibility() == View.VISIBLE) {
            AppUtils.getInstance().setHelpShown(activity, MXRConstant.HELP_TYPE.HELP_08);
            activity.showHelpDialog(MXRConstant.HELP_TYPE.HELP_08);
        }
    }

    /**
     * Picks which help screen the activity opens from the visible controls. It sends 1 when the
     * footer and marker-change icon show, 2 when continue-read and read-through show, 4 with no
     * visible read-through button, and 3 otherwise. Only the paths other than 4 mark HELP_07 as
     * shown.
     */
    private void showFlipHelp() {
        int tag;
        if (footer.getVisibility() == View.VISIBLE && markerChangeIcon.getVisibility() == View.VISIBLE) {
            tag = 1;
        } else if (continueReadIcon.getVisibility() == View.VISIBLE
                && readThroughButton.getVisibility() == View.VISIBLE) {
            tag = 2;
        } else {
            if (readThroughButton.getVisibility() != View.VISIBLE) {
                activity.intentTagToActivity(4);
                return;
            }
            tag = 3;
        }
        activity.intentTagToActivity(tag);
        AppUtils.getInstance().setHelpShown(activity, MXRConstant.HELP_TYPE.HELP_07);
    }

    protected void onSubPageSelected(PagePosition position) {

    }

    /**
     * Shows the page for a thumbnail tap. In FlashCardsActivity, the given marker index is first
     * replaced by the position of the bitmap that carries it; if none does, the value is used
     * unchanged. A different, in-range page is shown without animation. Tapping the current page
     * reports sub-page 0 and records a visit.
     */
    protected void goToPage(int markerPageIndex) {
        if (activity instanceof FlashCardsActivity) {
            int index = 0;
            for (CustomBitmap bitmap : bitmaps) {
                if (bitmap.getMarkerIndex() == markerPageIndex) {
                    markerPageIndex = index;
                    break;
                }
                index++;
            }
        }

        if (markerPageIndex < bitmaps.size()) {
            if (pageIndex != markerPageIndex) {
                activity.resetState();
                activity.stopContinueReadIfNeeded();
                contentSwitcher.setInAnimation(null);
                contentSwitcher.setOutAnimation(null);

                int preIndex = pageIndex;
                pageIndex = markerPageIndex;

                onFlipEnd();

                if (showCurrentMarker()) {
                    onPageChanged(pageIndex);
                    showCurrentPage();
                } else {
                    pageIndex = preIndex;
                }
            } else {
                PagePosition position = new PagePosition();
                position.pageIndex = currentMarkerPageIndex();
                position.markerIndex = 0;
                onSubPageSelected(position);

                collectPage();
            }
        }
    }

    /**
     * Empties both button layers and ugcHelper's list, so no view from the previous page stays
     * selectable.
     */
    protected void clearPageViews() {
        if (defaultParent != null) {
            defaultParent.removeAllViews();
        }

        if (customParent != null) {
            customParent.removeAllViews();
            ugcHelper.clear();
        }
    }

    /**
     * Shows resetPage without animation when it is a valid index; otherwise nothing changes.
     */
    public void setCurrentPage(int resetPage) {
        if (bitmaps != null && bitmaps.size() > 0) {
            if (resetPage < bitmaps.size()) {
                contentSwitcher.setInAnimation(null);
                contentSwitcher.setOutAnimation(null);
                pageIndex = resetPage;

                onPageChanged(pageIndex);
                photoScroll.scrollTo(pageWidth * currentIndex(), 0);
                if (showCurrentMarker()) {
                    showCurrentPage();
                }
            }
        }
    }

    public int currentMarkerPageIndex() {
        return activity.getMarkerPageIndexByMarkerIndex(pageIndex);
    }

    /**
     * Parses "page-marker" with two all-digit parts, so "3-2" gives page 3, marker 2. Any other
     * shape, such as "3" or "3-2-1", gives null. A part too large for an int also gives null,
     * through the caught NumberFormatException.
     */
    protected PagePosition parsePagePosition(String position) {
        if (TextUtils.isEmpty(position)) {
            return null;
        }

        String[] contents = position.split(pageSeparator);

        if (contents != null && contents.length == 2) {
            if (TextUtils.isDigitsOnly(contents[0])
                    && TextUtils.isDigitsOnly(contents[1])) {
                PagePosition pagePosition = new PagePosition();

                try {
                    pagePosition.pageIndex = Integer.parseInt(contents[0]);
                    pagePosition.markerIndex = Integer.parseInt(contents[1]);
                } catch (NumberFormatException e) {
                    return null;
                }

                return pagePosition;
            }
        }

        return null;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Key for buttonStore: the marker page number of the current page, as text.
     */
    protected String currentPageKey() {
        return String.valueOf(currentMarkerPageIndex());
    }

    /**
     * Replaces any running timer with one that hides the balloons after toastDuration. The timer
     * thread passes the work to the UI thread, since views may only be changed there.
     */
    private void scheduleHideTimer() {
        cancelHideTimer();
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideBalloons();
                    }
                });
            }
        }, toastDuration);
    }

    /**
     * Hides each balloon that exists and is visible.
     */
    public void hideBalloons() {
        if (shareBalloon != null && shareBalloon.getVisibility() == View.VISIBLE) {
            shareBalloon.setVisibility(View.GONE);
        }

        if (openCloseBalloon != null && openCloseBalloon.getVisibility() == View.VISIBLE) {
            openCloseBalloon.setVisibility(View.GONE);
        }

        if (feedbackBalloon != null && feedbackBalloon.getVisibility() == View.VISIBLE) {
            feedbackBalloon.setVisibility(View.GONE);
        }
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Builds one thumbnail, whose label shows the card page index. A page index of "-1" is the
     * recommendation tile, sized by orientation, which opens the recommendation screen. Other
     * thumbnails with a bitmap get a width from the strip height, the image and a tag. Sub-pages
     * are tagged with their page key string and main pages with their marker index; the click
     * listener turns these into onSubPageSelected or goToPage.
     */
    @SuppressLint("InflateParams")
    protected View createPhotoView(CustomBitmap bitmap) {
        View photoView = LayoutInflater.from(activity).inflate(R.layout.offline_photo_item, null);
        ImageView photoImage = (ImageView) photoView.findViewById(R.id.iv_photo_content);
        TextView selectedView = (TextView) photoView.findViewById(R.id.tv_photo_selected);
        selectedView.setText(bitmap.getCardPageIndex());
        selectedView.setVisibility(View.VISIBLE);
        Bitmap photo = bitmap.getBitmap();

        // 推荐页
        if ("-1".equals(bitmap.getPageIndex())) {
            int iconRes;
            if (activity.isLandscape()) {
                // Recommendation tile width is 9/5 of the strip height in landscape and 5/7 in
                // portrait, so a 140 px strip gives 252 or 100 px.
                int width = photoHeight * 9 / 5;
                photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoView.setLayoutParams(new FrameLayout.LayoutParams(width,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                iconRes = R.drawable.read_recommend_icon_heng;
            } else {
                int width = photoHeight * 5 / 7;
                photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoView.setLayoutParams(new FrameLayout.LayoutParams(width,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                iconRes = R.drawable.read_recommend_icon;
            }
            photoImage.setImageResource(iconRes);
            photoImage.setTag(Integer.valueOf(bitmap.getMarkerIndex()));
            photoView.setTag(Integer.valueOf(bitmap.getMarkerIndex()));
            // Highlights the thumbnail at the last bitmap position, then opens the recommendation
            // screen with the saved list and position. Its answer comes back as request 101.
            photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int lastIndex = bitmaps.size() - 1;
                    ViewGroup lastGroup;
                    if (lastIndex < photoContainer.getChildCount()) {
                        lastGroup = (ViewGroup) photoContainer.getChildAt(lastIndex);
                    } else {
                        lastGroup = null;
                    }
                    if (selectedPageText != null) {
                        selectedPageText.setBackgroundResource(R.color.book_percent_bg);
                    }
                    if (selectedPageGroup != null) {
                        selectedPageGroup.setBackgroundResource(R.color.transparent);
                    }
                    if (lastGroup != null && lastGroup.getChildCount() > 0) {
                        selectedPageText = (TextView) lastGroup.findViewById(R.id.tv_photo_selected);
                        selectedPageText.setBackgroundResource(R.color.blue_679AFF);
                        selectedPageGroup = lastGroup;
                        selectedPageGroup.setBackgroundResource(R.color.blue_679AFF);
                    }
                    Intent intent = new Intent(getActivity(), RecommendDialogActivity.class);
                    intent.putExtra("guid", activity.getGUID());
                    intent.putExtra(".qa_id", activity.getQaId());
                    intent.putExtra(".recommend_list_position", recommendPosition);
                    if (recommendBooks != null) {
                        intent.putExtra(".recommend_book_list", (Serializable) recommendBooks);
                    }
                    intent.putExtra("oriention", !activity.isLandscape() ? 1 : 0);
                    startActivityForResult(intent, 101);
                }
            });
            selectedView.setVisibility(View.GONE);
        }

        if (photo == null) {
            return photoView;
        }

        // DIY thumbnails are all 5/7 of the strip height wide and overwrite pageWidth each time.
        // Other books scale the bitmap to the strip height, so a 300x400 bitmap in a 140 px strip
        // becomes 105 px wide; only the first of these sets pageWidth.
        int width;
        if (activity.isDiyBook()) {
            width = photoHeight * 5 / 7;
            pageWidth = width;
            photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            float scale = (float) photoHeight / photo.getHeight();
            width = (int) (photo.getWidth() * scale);
            if (pageWidth == 0) {
                pageWidth = width;
            }
        }
        photoView.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
        photoImage.setImageBitmap(bitmap.getBitmap());

        Object viewTag;
        if (!TextUtils.isDigitsOnly(bitmap.getPageIndex())) {
            photoImage.setTag(bitmap.getPageIndex());
            viewTag = bitmap.getPageIndex();
        } else {
            photoImage.setTag(Integer.valueOf(bitmap.getMarkerIndex()));
            viewTag = bitmap.getMarkerIndex();
        }
        photoView.setTag(viewTag);
        // An all-digit tag is a marker index and navigates to that page. A tag containing "-" is a
        // sub-page and is parsed for onSubPageSelected.
        photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = view.getTag().toString();
                if (TextUtils.isEmpty(tag)) {
                    return;
                }

                if (TextUtils.isDigitsOnly(tag)) {
                    if (bitmaps != null && bitmaps.size() > 0) {
                        goToPage(Integer.parseInt(tag));
                        return;
                    }
                } else if (tag.contains("-")) {
                    PagePosition position = parsePagePosition(tag);
                    onSubPageSelected(position);
                }
            }
        });
        selectedView.setTag(bitmap);
        return photoView;
    }

    /**
     * Changes only a VISIBLE bin, while hideRubbish below also hides an INVISIBLE one.
     */
    private void hideRubbishIfVisible() {
        if (rubbishView.getVisibility() == View.VISIBLE) {
            rubbishView.setVisibility(View.GONE);
        }
    }

    private void hideRubbish() {
        if (rubbishView.getVisibility() != View.GONE) {
            rubbishView.setVisibility(View.GONE);
        }
    }

    protected void setEditTipVisible(boolean visible) {
    }

    /**
     * Returns positions for new buttons. The first is the centre; the next six lie at distance
     * 0.25 from it, for example sqrt(0.125*0.125 + 0.2165*0.2165) = 0.25, in order around the
     * centre. Y and Z always get the same value.
     */
    private Vector3D nextButtonPosition() {
        Vector3D position = new Vector3D(0, 0, 0);

        // Once all seven spots are used, arcStep stops increasing and every further button goes to
        // the centre.
        if (arcStep >= arcCount) {
            return position;
        }

        switch (arcStep++) {
            case 0:
                return position;
            case 1:
                position.setX(-0.25f);
                return position;
            case 2:
                position.setX(-0.125f);
                position.setY(-0.2165f);
                position.setZ(-0.2165f);
                return position;
            case 3:
                position.setX(0.125f);
                position.setY(-0.2165f);
                position.setZ(-0.2165f);
                return position;
            case 4:
                position.setX(0.25f);
                return position;
            case 5:
                position.setX(0.125f);
                position.setY(0.2165f);
                position.setZ(0.2165f);
                return position;
            case 6:
                position.setX(-0.125f);
                position.setY(0.2165f);
                position.setZ(0.2165f);
                return position;
            default:
                break;
        }
        return position;
    }

    /**
     * Accepts paths ending in jpg, png or jpeg, case-sensitively. An empty path also shows a
     * not-found message.
     */
    private boolean isImagePath(String path) {
        if (TextUtils.isEmpty(path)) {
            String message = getString(R.string.resource_path_not_found);
            showMessage(message);
            return false;
        }

        return path.endsWith("jpg") || path.endsWith("png") || path.endsWith("jpeg");
    }

    /**
     * Accepts paths ending in mp4 or MP4. An empty path also shows the not-found message.
     */
    private boolean isVideoPath(String path) {
        if (TextUtils.isEmpty(path)) {
            String message = getString(R.string.resource_path_not_found);
            showMessage(message);
            return false;
        }

        return path.endsWith("mp4") || path.endsWith("MP4");
    }

    private void showMessage(String message) {
        activity.showToastDialog(message);
    }

    /**
     * Finds the custom marker whose numeric page index has the same text as page. Returns null
     * when page is empty, no markers are loaded or nothing matches.
     */
    private CustomMarker findMarkerByPageIndex(String page) {
        if (!TextUtils.isEmpty(page)) {
            if (customMarkers == null) {
                return null;
            }

            for (CustomMarker marker : customMarkers.getCustomMarkers()) {
                if (marker != null && page.equals(String.valueOf(marker.getPageIndex()))) {
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Click count for a button from the read-count store, which must be open.
     */
    public int getClickCount(String buttonId) {
        return markerStore.getClickCount(buttonId);
    }

    /**
     * For card fragments, removes custom markers whose page index lies outside the activity's
     * min-max range. It walks backwards so removals do not shift items not yet visited. With range
     * 3 to 10, markers on pages 2, 5 and 11 leave only page 5. A null or inverted range removes
     * nothing.
     */
    private void filterMarkers() {
        if (!(this instanceof CardOffLineReadFragment)) {
            return;
        }

        if (customMarkers == null || customMarkers.size() <= 0) {
            return;
        }

        IntegerPair minMax = activity.getMinMaxValue();
        if (minMax == null || minMax.getMinValue() > minMax.getMaxValue()) {
            return;
        }

        for (int i = customMarkers.size() - 1; i >= 0; i--) {
            CustomMarker customMarker = customMarkers.getCustomMarkerByIndex(i);
            if (customMarker != null) {
                // 忽略范围之外的标识点
                if ((customMarker.getPageIndex() < minMax.getMinValue())
                        || (customMarker.getPageIndex() > minMax.getMaxValue())) {
                    customMarkers.remove(customMarker);
                }
            }
        }
    }

    /**
     * Called by onDestroyView. Resets pageWidth and contentSize so a rebuilt view recomputes them,
     * closes the read-count store and cancels the balloon timer.
     */
    public void onDestroyCleanup() {
        pageWidth = 0;
        contentSize = null;

        markerStore.close();

        cancelHideTimer();
    }

    /**
     * Same cleanup as onDestroyCleanup, plus detaching contentView from its parent so the view can
     * be added to another container.
     */
    public void onDestroyViewCleanup() {
        pageWidth = 0;
        contentSize = null;

        markerStore.close();
        cancelHideTimer();

        final ViewGroup group = (ViewGroup) contentView.getParent();
        if (group != null) {
            group.removeView(contentView);
        }
    }

    /**
     * Returns the video length in ms as read by MediaMetadataRetriever, or 0 when the value is
     * empty, non-numeric or reading throws. The retriever is released in every case.
     */
    private long getVideoDurationMs(String videoPath) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String duration = null;
        try {
            if (videoPath != null) {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                mmr.setDataSource(videoPath, headers);
            }
            duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(duration) || !TextUtils.isDigitsOnly(duration)) {
                return 0;
            }
            return Long.parseLong(duration);
        } catch (Exception ex) {
            Log.e("TAG", "MediaMetadataRetriever exception " + ex);
            return 0;
        } finally {
            mmr.release();
        }
    }

    /**
     * Inserts the entry before the first existing one that isFrontOf reports in front of it,
     * keeping the list ordered by z, then x. Entries at z 0.0 and 0.5 plus an incoming one at 0.2
     * end up as 0.0, 0.2, 0.5; an identical position goes after the existing one.
     */
    private void addButtonEntry(ButtonEntry buttonEntry) {
        if (buttonEntry == null || buttonEntries == null) {
            return;
        }

        if (buttonEntries.size() > 0) {
            int i;
            for (i = 0; i < buttonEntries.size(); i++) {
                ButtonEntry entry = buttonEntries.get(i);
                if (entry != null && entry.button != null
                        && isFrontOf(entry.button.getPosition(), buttonEntry.button.getPosition())) {
                    break;
                }
            }

            buttonEntries.add(i, buttonEntry);
        } else {
            buttonEntries.add(buttonEntry);
        }
    }

    /**
     * Removes the button from the store and, for audio, from the entry list. Its file is deleted
     * on a background thread for every type except website, whose value is a link.
     */
    private void deleteButton(final Button3D button) {
        buttonStore.removeButton(currentPageKey(), button);
        if (button.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO) {
            removeButtonEntries(button);
        }
        if (button.getActionType() != MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE
                && !TextUtils.isEmpty(button.getUrl())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtils.deleteFile(button.getUrl());
                }
            }).start();
        }
    }

    /**
     * Saves a moved button's new position under the page key. Audio buttons on baike cards also
     * get their entry re-sorted.
     */
    private void registerButton(Button3D button, View buttonView) {
        buttonStore.updatePosition(currentPageKey(),
                button.getID(),
                button.getPosition());
        if (button.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO) {
            if (buttonView instanceof ImageView) {
                handleBaikeCard(button, (ImageView) buttonView);
            }
        }
    }

    /**
     * True when verticle has the larger z, or the same z and the larger x; identical positions are
     * not in front. For example, (0.1, 0, 0.3) is in front of (0.5, 0, 0.2).
     */
    private boolean isFrontOf(Vector3D verticle, Vector3D current) {
        if (verticle.getZ() > current.getZ()) {
            return true;
        } else if (verticle.getZ() < current.getZ()) {
            return false;
        }

        if (verticle.getX() > current.getX()) {
            return true;
        } else if (verticle.getX() < current.getX()) {
            return false;
        }

        return false;
    }

    /**
     * Removes every entry with the button's ID, and only for normal books. Iterating backwards
     * keeps the remaining indexes valid while removing.
     */
    private void removeButtonEntries(Button3D button) {
        if (button == null) {
            return;
        }
        if (TextUtils.isEmpty(button.getID())) {
            return;
        }
        if (activity.getBookType() != MXRConstant.BOOK_TYPE.NORMAL_BOOK) {
            return;
        }
        if (buttonEntries == null || buttonEntries.size() <= 0) {
            return;
        }
        for (int i = buttonEntries.size() - 1; i >= 0; i--) {
            ButtonEntry entry = buttonEntries.get(i);
            if (entry == null) {
                continue;
            }
            if (entry.button == null) {
                continue;
            }
            if (button.getID().equals(entry.button.getID())) {
                buttonEntries.remove(i);
            }
        }
    }

    /**
     * On baike cards, re-adds the button's entry so its place in the list reflects the new
     * position.
     */
    private void handleBaikeCard(Button3D button, ImageView buttonView) {
        if ((this instanceof CardOffLineReadFragment) && (activity instanceof FlashCardsActivity)
                && ((FlashCardsActivity) activity).getCardType() == MXRConstant.CARD_TYPE.BAIKE) {
            removeButtonEntries(button);
            addAudioEntry(button, buttonView);
        }
    }

    /**
     * Long-press menu for a custom button. Re-edit marks the button as being edited and clicks the
     * matching toolbar icon, so the usual picker or dialog replaces its content; comments open the
     * comment dialog directly. Delete stops the button's audio if it is playing, removes it from
     * the store and the entries, then removes its container from the custom layer and its view
     * from ugcHelper.
     */
    private void showButtonMenu(final View view, final View parentView) {
        String[] items;

        items = new String[]{
                getResources().getString(
                        R.string.re_edit),
                getResources()
                        .getString(R.string.delete)
        };

        DialogHelper.defaultDialog(activity)
                .getBuilder().cancelable(true)
                .canceledOnTouchOutside(true).items(items).itemsCallback(
                new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog,
                                  View itemView, int which,
                                  CharSequence text) {
                        Button3D button = (Button3D) view
                                .getTag();

                        // Item 0 is re-edit and item 1 is delete, in the order of the items array.
                        if (which == 0) {
                            buttonStore.setEditingButton(button);
                            View child;

                            switch (button.getActionType()) {
                                case DE_ACTION_AUDIO:
                                    child = addRecordIcon;
                                    break;
                                case DE_ACTION_2D_IMAGE:
                                    child = addPictureIcon;
                                    break;
                                case DE_ACTION_2D_VIDEO:
                                    child = addVideoIcon;
                                    break;
                                case DE_ACTION_WEBSITE:
                                    child = addLinkIcon;
                                    break;
                                case DE_ACTION_FACE_RECORD:
                                    child = addFaceRecordIcon;
                                    break;
                                case DE_ACTION_COMMENT:
                                    activity.resetState();
                                    showCommentDialog();
                                    return;
                                default:
                                    return;
                            }

                            child.performClick();
                        } else if (which == 1) {
                            if (view == activity
                                    .getCurrentAudioView()) {
                                activity.stopAudio(true);
                            }

                            deleteButton(button);

                            if (view == customParent.getChildAt(customParent
                                    .getChildCount() - 1)) {
                                actionType = MXRConstant.ACTION_TYPE.UN_KNOW;
                            }

                            customParent
                                    .removeView(parentView);

                            ugcHelper.removeView(view);
                        }
                    }
                }).show();
    }

    /**
     * Saves buttonStore; onStop calls this.
     */
    public void releaseButtons() {
        buttonStore.save();
    }
}
