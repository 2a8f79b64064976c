/*
 * Hosts card-style AR reading in four modes (COGNITION, LISTEN, LOOK, BAIKE), with a mode menu in
 * mParentView and the reading fragment in mContentView. setCardFragment hides entries the course
 * list cannot fill, then readingLogPage clicks the last logged mode; onClick stores mCardType and
 * logs it, and replaceFragment rebuilds the photo and marker lists and adds a new
 * CardOffLineReadFragment. Base-class callbacks (isPlayCardAnim, playAnswerAudio,
 * responseAnswerAudio, playTrackEventAudio) branch on mCardType and share mCardBookView,
 * mImagePosition and mIsHotPointAdded. hideFragments(null) removes the fragment and returns to the
 * menu.
 */
package com.syviria.dreambook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.CardOffLineReadFragment;
import com.syviria.dreambook.fragment.CardOnLineReadFragment;
import com.syviria.dreambook.model.Audio;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.CustomBitmap;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.BookJsonBuilder;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.ReadingLogUtil;
import com.syviria.dreambook.view.widget.CardPlayTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:卡片识读
 */
public class FlashCardsActivity extends BaseARActivity implements View.OnClickListener {

    /**
     * Appended to getBookPath() in both onClick and readingLogPage, so the mode is written to and
     * read from one file per book.
     */
    private final String READING_LOG_NAME = "/page_reading_log.json";
    /**
     * Mode ids written to the reading log in onClick and mapped back to menu views in
     * readingLogPage; zero matches none of them.
     */
    private final int COGNITION = 1, LISTEN = 2, LOOK = 3, BAIKE = 4;
    private View mParentView, mContentView;
    private View mCognitionView, mListenView, mLookView, mBaikeView;
    protected CardPlayTimer mCardBookView;
    /**
     * Defaults to COGNITION until a mode button is clicked; every audio and answer callback below
     * branches on it.
     */
    private MXRConstant.CARD_TYPE mCardType = MXRConstant.CARD_TYPE.COGNITION;
    private String mHotPointPath;
    private String mChangeMarkerPath;
    /**
     * Set by playAnswerAudio only when a correct answer's button ID was newly added to the
     * hot-point file; responseAnswerAudio reads it to decide between awarding a point and
     * scrolling on.
     */
    private boolean mIsHotPointAdded = false;
    /**
     * Holds the rectangle of the last correct answer for showAnswerBG; set to null on a wrong
     * answer and recreated on the next correct one.
     */
    private ImagePosition mImagePosition = new ImagePosition();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Low-profile system UI dims the status and navigation bars while reading.
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        window.setAttributes(params);

        setContentView(R.layout.activity_flashcards_layout);
        init(null);

        // Both paths derive from mBookPath: hot points record answered buttons, change markers
        // record replaced marker images.
        mHotPointPath = AppUtils.getInstance().getHotPointPath(mBookPath);
        mChangeMarkerPath = AppUtils.getInstance().getChangeMarkerPath(mBookPath);
    }

    /**
     * 初始化Views
     */
    private void initView() {
        mCognitionView = findViewById(R.id.iv_cognition);
        mListenView = findViewById(R.id.iv_listen);
        mLookView = findViewById(R.id.iv_look);
        mBaikeView = findViewById(R.id.iv_baike);

        mCognitionView.setOnClickListener(this);
        mListenView.setOnClickListener(this);
        mLookView.setOnClickListener(this);
        mBaikeView.setOnClickListener(this);

        View mBackView = findViewById(R.id.iv_back);
        View mShareView = findViewById(R.id.iv_share);
        mBackView.setOnClickListener(this);
        mShareView.setOnClickListener(this);

        mContentView = findViewById(R.id.content);
        // Hidden until a mode is chosen; replaceFragment shows it and hideFragments(null) hides it
        // again.
        mContentView.setVisibility(View.GONE);

        mParentView = findViewById(R.id.fl_parent);

        // The book-name label keeps its layout text when getBookName() returns null or empty.
        if (!TextUtils.isEmpty(getBookName())) {
            TextView bookName = (TextView) findViewById(R.id.tv_book_name);
            bookName.setText(getBookName());
        }
    }

    @Override
    protected void init(Intent intent) {
        // Passes null to the base init whatever intent is given, then wires this activity's own
        // views.
        super.init(null);
        initView();
    }

    /**
     * 重置播放答案音频
     */
    private void replayCardBookAudio() {
        if (mCardBookView != null) {
            mCardBookView.resetToFront();
        }
    }

    private void playCognitionCardAnim(float posZ) {
        // Nonpositive Z plays nothing; otherwise Z splits into two clips, e.g. Z = 0.3 plays clip
        // 0 and Z = 0.7 plays clip 1.
        if (mOffLineReadFragment != null && posZ > 0) {
            if (posZ < 0.5f) {
                ((CardOffLineReadFragment) mOffLineReadFragment).playCardAudio(0);
            } else {
                ((CardOffLineReadFragment) mOffLineReadFragment).playCardAudio(1);
            }
        }
    }

    private void playListenCardAnim(float posX, float posZ) {
        // Picks one of four clips by the sign of X and Z: X < 0 gives 2 for Z > 0 and 0 otherwise;
        // X >= 0 gives 3 for Z > 0 and 1 otherwise. A point at (0, 0) therefore plays clip 1.
        if (mOffLineReadFragment != null) {
            if (posX < 0) {
                if (posZ > 0) {
                    ((CardOffLineReadFragment) mOffLineReadFragment).playCardAudio(2);
                } else {
                    ((CardOffLineReadFragment) mOffLineReadFragment).playCardAudio(0);
                }
            } else {
                if (posZ > 0) {
                    ((CardOffLineReadFragment) mOffLineReadFragment).playCardAudio(3);
                } else {
                    ((CardOffLineReadFragment) mOffLineReadFragment).playCardAudio(1);
                }
            }
        }
    }

    /**
     * 播放音频之前停止卡片音频(主要针对卡片认知和听和做)
     *
     * @param isReplayCardAudio 是否播放卡片音频
     */
    @Override
    public void stopPlayCardAnim(boolean isReplayCardAudio) {
        // Only COGNITION and LISTEN play card clips, so LOOK and BAIKE leave any card audio
        // untouched.
        if (mOffLineReadFragment != null && (mCardType == MXRConstant.CARD_TYPE.COGNITION || mCardType == MXRConstant.CARD_TYPE.LISTEN)) {
            ((CardOffLineReadFragment) mOffLineReadFragment).stopCardAudio();
            if (isReplayCardAudio) {
                replayCardBookAudio();
            }
        }
    }

    /**
     * Writes the bitmap over the current marker file at quality 100 and recycles it, so the caller
     * must not use the bitmap afterwards; the String overload then records and applies the path.
     * Nothing happens if the marker path is empty or fails FileUtils.checkFilePath.
     */
    public void changeContentView(Bitmap bitmap) {
        if (bitmap != null && mOffLineReadFragment != null) {
            String currentMarkerPath = mOffLineReadFragment.getCurrentMarkerPath();
            if (!TextUtils.isEmpty(currentMarkerPath)) {
                if (!FileUtils.checkFilePath(currentMarkerPath)) {
                    return;
                }
                AppUtils.getInstance().saveBitmapWithQuality(currentMarkerPath, bitmap, 100);
                if (bitmap != null) {
                    bitmap.recycle();
                }
                changeContentView(currentMarkerPath);
            }
        }
    }

    @Override
    protected void changeContentView(String imagePath) {
        // The change-marker file is created before the lookup so setPageUrl has a file to write
        // into.
        BookJsonBuilder.getInstance().createChangeMarkerFile(mChangeMarkerPath);
        if (mOffLineReadFragment != null) {
            // The fragment's page index is a marker index and is converted to the marker page
            // index stored in the file; the fragment applies the image only when that write
            // reports success.
            int markerPageIndex = getMarkerPageIndexByMarkerIndex(mOffLineReadFragment.getPageIndex());
            boolean success = BookJsonBuilder.getInstance().setPageUrl(mChangeMarkerPath, markerPageIndex, imagePath);
            if (success && mOffLineReadFragment instanceof CardOffLineReadFragment) {
                ((CardOffLineReadFragment) mOffLineReadFragment).applyChangeMarker(imagePath);
            }
        }
    }

    public void setTrackEventAudio(Audio audio) {
        // COGNITION and BAIKE ignore track-event audio. Unlike playTrackEventAudio, this restarts
        // the timer only for a different audio (start with false), and a new timer is created
        // without replay.
        if (mCardType == MXRConstant.CARD_TYPE.COGNITION || mCardType == MXRConstant.CARD_TYPE.BAIKE) {
            return;
        }

        if (audio.isFromTrackEvent()) {
            if (mCardBookView != null) {
                if (mCardBookView.getAudio() != audio) {
                    mCardBookView.start(audio, false);
                }
            } else {
                mCardBookView = new CardPlayTimer(this, audio);
            }
        }
    }

    @Override
    public boolean stopContinueReadIfNeeded() {
        // When continuous reading is active the offline fragment gets onResumeHook and true is
        // returned; this assumes mOffLineReadFragment is set while reading continues.
        if (isContinueReading()) {
            mOffLineReadFragment.onResumeHook();
            return true;
        }

        return false;
    }

    @Override
    protected boolean playTrackEventAudio(Audio audio) {
        // Returning false for COGNITION, BAIKE and non-track-event audio leaves the audio to the
        // base class; true means the timer took it.
        if (mCardType == MXRConstant.CARD_TYPE.COGNITION) {
            return false;
        }

        if (mCardType == MXRConstant.CARD_TYPE.BAIKE) {
            return false;
        }

        if (audio.isFromTrackEvent()) {
            // First track-event audio creates the timer and replays it; the same audio again
            // advances with next(); a different audio restarts with start(audio, true).
            if (mCardBookView == null) {
                mCardBookView = new CardPlayTimer(this, audio);
                mCardBookView.replay();
                return true;
            }

            if (mCardBookView.getAudio() == audio) {
                mCardBookView.next();
                return true;
            }

            mCardBookView.start(audio, true);

            return true;
        }

        return false;
    }

    @Override
    public boolean isNormalBook() {
        // Always true for this activity.
        return true;
    }

    @Override
    protected boolean isPlayCardAnim(Button3D setButton) {
        // Only BAIKE returns true; COGNITION and LISTEN play a clip chosen from the button
        // position but still return false, as do LOOK and a null button.
        if (setButton == null) {
            return false;
        }

        switch (mCardType) {
            case COGNITION:
                playCognitionCardAnim(setButton.getPosition().getZ());
                return false;

            case LISTEN:
                playListenCardAnim(setButton.getPosition().getX(), setButton.getPosition().getZ());
                return false;

            case LOOK:
                return false;

            case BAIKE:
                return true;
        }

        return false;
    }

    @Override
    protected void playAnswerAudio(Button3D setButton, View view) {
        if (setButton == null || view == null) {
            return;
        }

        // Only LISTEN and LOOK judge answers; the other modes ignore the click.
        switch (mCardType) {
            case COGNITION:
                break;

            case LISTEN:
            case LOOK:
                // The timer and current audio stop first so the correct or wrong sound is not
                // mixed with the prompt.
                stopCardBookTimer();
                stopAudio(true);
                int audioID = 0;
                if (setButton.isAnswer()) {
                    BookJsonBuilder.getInstance().createHotPointFile(mHotPointPath);
                    // Reset before the check, so the flag is true only when this answer adds a new
                    // action; answering the same button twice leaves it false the second time.
                    mIsHotPointAdded = false;
                    if (!BookJsonBuilder.getInstance().hasAction(mHotPointPath, setButton.getID())) {
                        BookJsonBuilder.getInstance().addAction(mHotPointPath, setButton.getID());
                        mIsHotPointAdded = true;
                    }
                    audioID = R.raw.correct;
                    if (mImagePosition == null) {
                        mImagePosition = new ImagePosition();
                    }
                    // The position comes from the view's parent while the size comes from the view
                    // itself, giving showAnswerBG a rectangle in the parent's coordinates.
                    mImagePosition.setPosX(((View) view.getParent()).getX());
                    mImagePosition.setPosY(((View) view.getParent()).getY());
                    mImagePosition.setWidth(view.getWidth());
                    mImagePosition.setHeight(view.getHeight());
                } else {
                    // Null here tells showAnswerBG that the last answer was wrong.
                    mImagePosition = null;
                    audioID = R.raw.wrong;
                }
                playAudio(audioID);
                break;

            case BAIKE:
                break;
        }
    }

    private void hideAnswerBG() {
        if (mOffLineReadFragment != null && mOffLineReadFragment instanceof CardOffLineReadFragment) {
            ((CardOffLineReadFragment) mOffLineReadFragment).showFlipHelp();
        }
    }

    @Override
    public void onClick(View v) {
        // A null view is dropped before super.onClick sees it.
        if (v == null) {
            return;
        }

        super.onClick(v);

        int cardID = 0;
        switch (v.getId()) {
            case R.id.iv_back:
                // Back stops the timer without clearing it and finishes without logging a mode.
                stopCardBookTimer();
                finish();
                return;

            case R.id.iv_cognition:
                mCardType = MXRConstant.CARD_TYPE.COGNITION;
                cardID = COGNITION;
                ReadingLogUtil.writeLog(getBookPath() + READING_LOG_NAME, cardID);
                break;

            case R.id.iv_listen:
                mCardType = MXRConstant.CARD_TYPE.LISTEN;
                cardID = LISTEN;
                ReadingLogUtil.writeLog(getBookPath() + READING_LOG_NAME, cardID);
                break;

            case R.id.iv_look:
                mCardType = MXRConstant.CARD_TYPE.LOOK;
                cardID = LOOK;
                ReadingLogUtil.writeLog(getBookPath() + READING_LOG_NAME, cardID);
                break;

            case R.id.iv_baike:
                mCardType = MXRConstant.CARD_TYPE.BAIKE;
                cardID = BAIKE;
                ReadingLogUtil.writeLog(getBookPath() + READING_LOG_NAME, cardID);
                break;

            default:
                // Any other id returns here, so the background audio and fragment swap follow only
                // the four mode buttons.
                return;
        }

        // Plays the mode background audio, then adds a fresh offline fragment for the chosen mode.
        playAudio(R.raw.card_bg_audio);
        replaceFragment();
    }

    public MXRConstant.CARD_TYPE getCardType() {
        return mCardType;
    }

    /**
     * 替换离线识读页面
     */
    private void replaceFragment() {
        // Photos and markers must be rebuilt for mCardType before the new fragment is added, since
        // the fragment is created right after.
        setPhotosByCardType();

        // Swaps the menu for the content area; hideFragments(null) reverses both.
        mParentView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        mOffLineReadFragment = new CardOffLineReadFragment();
        if (mOffLineReadFragment != null) {
            transaction.add(R.id.content, mOffLineReadFragment);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commitAllowingStateLoss lets the swap run even after the activity state has been saved,
        // at the cost of losing it on restore.
        transaction.commitAllowingStateLoss();
    }

    public String getChangeMarkerPath() {
        return mChangeMarkerPath;
    }

    /**
     * Plain holder for an answer rectangle: left and top from the answer view's parent, width and
     * height from the view, all zero until set.
     */
    public class ImagePosition {

        private float posX = 0;
        private float posY = 0;
        private int width = 0;
        private int height = 0;

        public float getPosX() {
            return posX;
        }

        public void setPosX(float posX) {
            this.posX = posX;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public float getPosY() {
            return posY;
        }

        public void setPosY(float posY) {
            this.posY = posY;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

    }

    public void showAnswerBG() {
        // mImagePosition may be null after a wrong answer and is passed on as is.
        if (mOffLineReadFragment != null && mOffLineReadFragment instanceof CardOffLineReadFragment) {
            ((CardOffLineReadFragment) mOffLineReadFragment).showCardAnswer(mImagePosition);
        }
    }

    @Override
    protected void responseAnswerAudio(int audioID) {
        // Reacts to the audio IDs played by playAnswerAudio and the mode prompts; COGNITION and
        // BAIKE do nothing.
        switch (mCardType) {
            case COGNITION:
                break;

            case LISTEN:
            case LOOK:
                // The listen and look prompt clips advance the timer to its next step.
                if (audioID == R.raw.card_listen || audioID == R.raw.card_look) {
                    if (mCardBookView != null) {
                        mCardBookView.next();
                    }
                } else if (audioID == R.raw.correct) {
                    hideAnswerBG();
                    // A new hot point increases the count and refreshes the stars; an answer
                    // already recorded just scrolls right.
                    if (mIsHotPointAdded) {
                        AppUtils.getInstance().increaseHotPoint(this);
                        setStarState();
                    } else {
                        toRightScroll();
                    }
                } else if (audioID == R.raw.wrong) {
                    hideAnswerBG();
                    // After a wrong answer the timer resets to its front so the prompt can play
                    // again.
                    replayCardBookAudio();
                }
                break;

            case BAIKE:
                break;
        }
    }

    @Override
    public void setPageNavByMarkerIndex(int index) {
        // Card markers are loaded from the parser only once, on the first navigation.
        if (mCardMarkers == null) {
            mCardMarkers = BookResourceParser.getInstance().getMarkers();
        }

        mCurrentMarkerIndex = index;
    }

    @Override
    protected void setTabSelection() {
        resetState();
        final FragmentTransaction transaction = mFragmentManager.beginTransaction();
        this.hideFragments(transaction);
        // ONLINE creates the online fragment on first use, hiding the root view behind a loading
        // dialog until it is ready; later calls just reset and show it.
        switch (mReadType) {
            case ONLINE:
                if (mOnLineReadFragment == null) {
                    mIsUnityCall = true;
                    showLoadingDialog();
                    mRootView.setVisibility(View.INVISIBLE);
                    mOnLineReadFragment = new CardOnLineReadFragment();
                    transaction.add(R.id.content, mOnLineReadFragment);
                } else {
                    showOnLineReadFragment(transaction);
                }
                transaction.commitAllowingStateLoss();
                break;

            case OFFLINE:
            default:
                showOffLineReadFragment(transaction);
                // The offline show is committed 500 ms later through the root view, using the
                // final transaction captured by the Runnable.
                mRootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transaction.commitAllowingStateLoss();
                    }
                }, 500);
                break;
        }
    }

    @Override
    public void hideFragments(FragmentTransaction transaction) {
        resetState();

        // A null transaction means leaving the current mode: clear the timer, remove and drop the
        // offline fragment, and show the menu again.
        if (transaction == null) {
            stopCardBookTimerAndReset();
            mContentView.setVisibility(View.GONE);

            if (mOffLineReadFragment != null) {
                FragmentTransaction removeTransaction = mFragmentManager.beginTransaction();
                removeTransaction.remove(mOffLineReadFragment);
                removeTransaction.commitAllowingStateLoss();
                mOffLineReadFragment = null;
            }

            mParentView.setVisibility(View.VISIBLE);
            return;
        }

        // With a transaction, both fragments are only hidden, not removed, for setTabSelection to
        // show one again.
        if (mOnLineReadFragment != null) {
            transaction.hide(mOnLineReadFragment);
        }
        if (mOffLineReadFragment != null) {
            transaction.hide(mOffLineReadFragment);
        }
    }

    @Override
    protected void showOnLineReadFragment(FragmentTransaction transaction) {
        mOnLineReadFragment.resetView();
        transaction.show(mOnLineReadFragment);
    }

    @Override
    protected void showOffLineReadFragment(FragmentTransaction transaction) {
        // Assumes mOffLineReadFragment is not null; replaceFragment creates it.
        transaction.show(mOffLineReadFragment);
    }

    /**
     * 根据课程数量隐藏多余的卡片入口，并打开上次阅读的卡片页面
     */
    public void setCardFragment() {
        // The switch falls through: one course hides listen, look and baike; two hide look and
        // baike; three hide baike; four or more hide nothing.
        if (mCardCourses != null && mCardCourses.size() > 0) {
            switch (mCardCourses.size()) {
                case 1:
                    mListenView.setVisibility(View.INVISIBLE);
                case 2:
                    mLookView.setVisibility(View.INVISIBLE);
                case 3:
                    mBaikeView.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        // Runs even with no courses, reopening the last logged mode.
        readingLogPage();
    }

    private void readingLogPage() {
        String path = getBookPath() + READING_LOG_NAME;
        // A logged id outside 1 to 4 leaves view null, so the menu stays open with no mode chosen.
        int pageId = ReadingLogUtil.readLog(path);
        View view = null;
        switch (pageId) {
            case COGNITION:
                view = mCognitionView;
                break;

            case LISTEN:
                view = mListenView;
                break;

            case LOOK:
                view = mLookView;
                break;

            case BAIKE:
                view = mBaikeView;
                break;
        }

        if (view != null) {
            // performClick goes through onClick, so reopening a mode also plays the background
            // audio and adds the fragment.
            view.performClick();
        }
    }

    /**
     * 根据卡片类型设置图片
     */
    private void setPhotosByCardType() {
        // Each mode uses the course at its own index (COGNITION 0, LISTEN 1, LOOK 2, BAIKE 3); a
        // list too short for the mode skips the call and keeps the previous photos.
        switch (mCardType) {
            case COGNITION:
                if (mCardCourses != null && mCardCourses.size() > 0) {
                    ArrayList<Integer> photoPageIndex = mCardCourses.get(0).getPageIndexs();
                    setPhotosByCardType(photoPageIndex);
                }
                break;

            case LISTEN:
                if (mCardCourses != null && mCardCourses.size() > 1) {
                    ArrayList<Integer> photoPageIndex = mCardCourses.get(1).getPageIndexs();
                    setPhotosByCardType(photoPageIndex);
                }
                break;

            case LOOK:
                if (mCardCourses != null && mCardCourses.size() > 2) {
                    ArrayList<Integer> photoPageIndex = mCardCourses.get(2).getPageIndexs();
                    setPhotosByCardType(photoPageIndex);
                }
                break;

            case BAIKE:
                if (mCardCourses != null && mCardCourses.size() > 3) {
                    ArrayList<Integer> photoPageIndex = mCardCourses.get(3).getPageIndexs();
                    setPhotosByCardType(photoPageIndex);
                }
                break;
        }
    }

    /**
     * 根据页码来匹配图片
     */
    private void setPhotosByCardType(List<Integer> photoPageIndex) {
        // Both lists are cleared before the input check, so empty page indexes or card photos
        // leave them empty.
        if (mPhotos != null) {
            mPhotos.clear();
        }

        if (mMarkers != null) {
            mMarkers.clear();
        }

        if (photoPageIndex == null || photoPageIndex.size() <= 0 || mCardPhotos == null || mCardPhotos.size() <= 0) {
            return;
        }

        // For each page index, the first photo whose string page index matches is added, with its
        // marker if one exists; e.g. indexes [3, 5] with photos only for "5" give one photo, and a
        // missing marker leaves mMarkers shorter than mPhotos.
        for (int i = 0; i < photoPageIndex.size(); i++) {
            int index = photoPageIndex.get(i);

            for (int j = 0; j < mCardPhotos.size(); j++) {
                CustomBitmap photo = mCardPhotos.get(j);
                if (photo != null && photo.getPageIndex().equals(String.valueOf(index))) {
                    mPhotos.add(photo);
                    Marker marker = getMarkerByPageIndex(index);
                    if (marker != null) {
                        mMarkers.add(marker);
                    }
                    break;
                }
            }
        }
    }

    private Marker getMarkerByPageIndex(int index) {
        // Linear search returning the first marker with this page index, or null when none matches
        // or the list is empty.
        if (mCardMarkers != null && mCardMarkers.size() > 0) {
            for (int i = 0; i < mCardMarkers.size(); i++) {
                Marker marker = mCardMarkers.get(i);
                if (marker.getPageIndex() == index) {
                    return marker;
                }
            }
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        // The timer is cleared and cancelled before the base class tears down.
        stopCardBookTimerAndReset();
        super.onDestroy();
    }

    public void stopCardBookTimer() {
        if (mCardBookView != null) {
            // Only cancels the timer; its audio state is kept, unlike stopCardBookTimerAndReset.
            mCardBookView.cancelTimer();
        }
    }

    private void stopCardBookTimerAndReset() {
        if (mCardBookView != null) {
            // Clears the timer state, then cancels it; used when leaving a mode and in onDestroy.
            mCardBookView.clear();
            mCardBookView.cancelTimer();
        }
    }
}
