package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.Card4DRocketOnlineReadFragment;
import com.syviria.dreambook.fragment.ColorEggBookOnLineReadFragment;
import com.syviria.dreambook.fragment.CurriculumScheduleReadFragment;
import com.syviria.dreambook.fragment.HandDrawBookOnLineReadFragment;
import com.syviria.dreambook.fragment.NormalBookOnLineReadFragment;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.UriParser;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.dreambook.view.dialog.ProgressLoadingDialog;
import com.syviria.dreambook.view.widget.UnityLayer;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;

/**
 * Base activity that answers the ARInterface Msg callbacks and sends Unity messages, mostly to the
 * "Game" object. UI work is posted with runOnUiThread so it runs on the main thread whichever
 * thread calls in.
 */
public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener,
        ARInterface, OperaPopupWindow.OnItemClickListener {
    private boolean mSuperColorEgg;
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;

    protected OnLineReadFragment mOnLineReadFragment = null;
    protected OffLineReadFragment mOffLineReadFragment = null;
    protected ArrayList<Marker> mMarkers = null;
    protected Book mBook = null;
    protected int mCurrentMarkerIndex = 0;
    private Dialog mCurrentDialog = null;
    protected MXRConstant.MODEL_TYPE mModelType;
    private String mModelPath;
    //普通模型类型
    private boolean isCommonModelType;
    private String mCommonModelPath;
    private boolean mIsFirstAudio;

    private String mCaption;

    private boolean canShakeActionInvoke;
    protected int mMultiViewCount;
    private int mCurrentViewIndex;
    private double mZvertical;
    //是否先显示loading动画，再显示引导层
    private boolean mIsLoadMarkerFromTrain;
    private boolean mHasMarkerWithLogo;
    private boolean mIsIntelCPU;
    private Size mMarkerSize;
    protected int mLockedPageIndex;
    private boolean mHasModel;
    private String modelType;
    private String mCameraBackground;
    private boolean isSpcBook;
    public int mCustomBookScanList;
    private String mLinkedResources;
    private String mShowStyle;
    public boolean mIsSetCurMarkerFromUnity;
    public boolean isModelShow;


    @Override
    public boolean MsgGetIsARCamereOn() {
        return true;
    }

    @Override
    public String MsgGetCommonPath() {
        // Returns an empty string unless the common model type is set and a path exists. The
        // prefix is joined by plain concatenation.
        return (isCommonModelType && !TextUtils.isEmpty(mCommonModelPath)) ?
                MXRConstant.COMMON_PATH + mCommonModelPath : "";
    }

    @Override
    public int MsgGetRandomModelPathIndex() {
        Environment environment = BookResourceParser.getInstance().getEnvironment();
        ArrayList<Marker> markers = BookResourceParser.getInstance().getMarkers();
        // getModelSwitching() must not be null. "1" picks a random index below the marker count,
        // "2" uses the current page index, and anything else uses the day value shifted down by
        // one, so a day value of 1 gives index 0.
        if (environment.getModelSwitching().equals("1")) {
            return AppUtils2.getInstance().randomNumber(mBook.getGUID(), markers.size());
        } else if (environment.getModelSwitching().equals("2")){
            return UriParser.getInstance().getCurrentPageIndex(this, getGUID());
        } else {
            return AppUtils2.getInstance().getRandomDayValue(mBook.getGUID()) - 1;
        }
    }


    @Override
    public String MsgGetResStoreRootPath() {
        return MXRConstant.APP_ROOT_PATH + "DreamCommon";
    }

    @Override
    public double MsgGetUserAcceleration() {
        // Dividing by standard gravity (9.80665) turns the reading into multiples of g and flips
        // its sign, so -19.6133 gives 2.0 and 0 gives -0.0.
        return mZvertical / -9.80665;
    }

    @Override
    public void MsgSetResetType(int resetType) {

    }

    @Override
    public void MsgShowAndHideCustomButtons(int show) {
        UnityPlayer.UnitySendMessage("Game", "ShowAndHideCustomButtons", String.valueOf(show));
    }

    @Override
    public void MsgShowAndHideOnLineButtons(int show) {
        UnityPlayer.UnitySendMessage("Game", "ShowAndHideOnLineButtons", String.valueOf(show));
    }

    @Override
    public void MsgHideWaterMark() {
        UnityPlayer.UnitySendMessage("Game", "HideWaterMark", "");
    }

    @Override
    public void MsgSetHeadFooterVisibility(final boolean showAr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    Log.i("Test", "MsgSetHeadFooterVisibility" + showAr);
                    mOnLineReadFragment.setOnlineHeadVisibility(isCommonModelType, showAr);
                }
            }
        });
    }

    @Override
    public int MsgIfActiveThisBook() {
        // A book with exactly one marker counts as active whatever its activation state. It
        // returns 0 only when it is inactive and has no markers, or has more than one.
        return (mMarkers != null && mMarkers.size() == 1) || !isBookInactive() ? 1 : 0;
    }

    @Override
    public void MsgRemoveTrainMarkerLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment) {
                    mHasModel = true;
                    ((HandDrawBookOnLineReadFragment) mOnLineReadFragment).setScanVisible(true);
                }
                if (mOnLineReadFragment instanceof Card4DRocketOnlineReadFragment
                        || mOnLineReadFragment instanceof CurriculumScheduleReadFragment) {
                    mHasModel = true;
                }
                // The online fragment is dereferenced without a check, so it must exist when this
                // message arrives.
                mOnLineReadFragment.showOperatinView();
                mOnLineReadFragment.setShareViewEnabled(true);
                dismissCurrentDialog();

            }
        });
    }

    @Override
    public void MsgIsNewResetModel(boolean newModel) {

    }

    public void MsgIsNewCwScreenShotMode(boolean isCommonModelType) {
        // This flag also picks the target in MsgResetModelPosAndScale and is passed to
        // setOnlineHeadVisibility.
        this.isCommonModelType = isCommonModelType;
        Log.i("Test", "isCommonModelType:" + isCommonModelType);
    }


    @Override
    public void MsgIsScanMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.setOnlineHeadVisibility(false, true);

                }
            }
        });
    }

    @Override
    public void MsgIsShowModel(final int isShowModel) {
        isModelShow = (isShowModel != 0);
    }

    @Override
    public void MsgModelColliderTouchEvent(final String modelPrefabName, final String basename) {
        // Empty names are dropped before any UI work is posted.
        if (TextUtils.isEmpty(modelPrefabName) || TextUtils.isEmpty(basename)) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clickModel3DOnline(modelPrefabName, basename);
            }
        });
    }

    @Override
    public void MsgLeaveOnLineGame() {
        UnityPlayer.UnitySendMessage("Game", "LeaveOnLineGame", "");
    }

    @Override
    public void MsgRestartScan() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "unlockCollBack", "");
        }
    }

    @Override
    public void MsgShowAnserView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null){
                    if (mOnLineReadFragment instanceof CurriculumScheduleReadFragment){
                        ((CurriculumScheduleReadFragment) mOnLineReadFragment).showAnswerView();
                    }
                }
            }
        });
    }

    @Override
    public void MsgShow360Secne() {
        UnityPlayer.UnitySendMessage("Main Camera", "changeToLandscape", "");
        UnityPlayer.UnitySendMessage("Game", "ShowPanoramaEvent", getPanoramaPath());
    }

    @Override
    public void MsgResetLandScapeScanUI() {
        UnityPlayer.UnitySendMessage("Game", "resetLandScapeScanUI", "");
    }

    @Override
    public void MsgSetLandscapeScanUIVisible() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHasModel = true;
                addSwitchAction();
            }
        });
    }

    @Override
    public void MsgRemoveGameLoadingView() {
        // Runs on the calling thread before the UI work is posted, and marks the cache ready only
        // once.
        if (getApplication() instanceof MainApplication && !((MainApplication) getApplication()).isCacheReady()) {
            ((MainApplication) getApplication()).markCacheReady();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null) {
                    if (mCurrentDialog != null && mCurrentDialog instanceof ProgressLoadingDialog) {
                        ((ProgressLoadingDialog) mCurrentDialog).complete();
                    }

                    boolean isUnitySucceed = mOnLineReadFragment.isUnityCallSucceed();
                    // The first call after Unity starts only runs initUnitySucceed. The page index
                    // stays 0 unless a 4D model was clicked and an offline fragment exists. Later
                    // calls close the dialog and may show the hint.
                    if (!isUnitySucceed) {
                        int pageIndex = 0;
                        if (isClickModel4D() && mOffLineReadFragment != null) {
                            pageIndex = mOffLineReadFragment.getPageIndex2();
                        }
                        mOnLineReadFragment.initUnitySucceed(isClickModel4D(), pageIndex);
                    } else {
                        dismissCurrentDialog();
                        // This flag is one-shot. It is cleared before returning, so the hand-drawn
                        // hint below is skipped this time and shown normally on later calls.
                        if (mIsLoadMarkerFromTrain) {
                            showARHintView(true, true);
                            MsgShowGuideUITip();
                            mIsLoadMarkerFromTrain = false;
                            return;
                        }

                        // The hand-drawn hint is shown only when reading online and no marker
                        // carries a logo.
                        if (isHandDrawBook() && mReadType == MXRConstant.READ_TYPE.ONLINE && !mHasMarkerWithLogo) {
                            showARHintView(true, false);
                            MsgShowGuideUITip();
                        }
                    }

                }
            }
        });
    }

    public void MsgRemoveModelLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment instanceof HandDrawBookOnLineReadFragment) {
                    mHasModel = true;
                    ((HandDrawBookOnLineReadFragment) mOnLineReadFragment).setScanVisible(true);
                }
                if (mOnLineReadFragment instanceof NormalBookOnLineReadFragment
                        || mOnLineReadFragment instanceof ColorEggBookOnLineReadFragment) {
                    mHasModel = true;
                }
                // Game models hide the head bars instead of showing the operation view.
                if (mModelType == MXRConstant.MODEL_TYPE.GAME) {
                    MsgHideHeadViews();
                } else {
                    mOnLineReadFragment.showOperatinView();
                }
                mOnLineReadFragment.setShareViewEnabled(true);
                // Runs after mModelType has been read above, so the check sees the type before it
                // is reset.
                resetModelType();
                dismissCurrentDialog();
                dismisOperaPopup();
            }
        });
    }

    public void MsgRemoveCWModelLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    @Override
    public void MsgRemoveWordRecognitionTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
            }
        });
    }

    @Override
    public void MsgShowModelLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showModelLoadingDialog();
            }
        });
    }

    @Override
    public void MsgHideGuideTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();

                if (mOnLineReadFragment != null) {
                    mOnLineReadFragment.hideARHintView();
                }
            }
        });
    }

    @Override
    public void MsgPlayBaiKeAudio(final int id) {
        // A negative id is ignored. Any other id plays the marker audio, and the fragment must be
        // a Card4DRocketOnlineReadFragment.
        if (id < 0) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Card4DRocketOnlineReadFragment) mOnLineReadFragment).playMarkerAudio(false);
            }
        });
    }

    @Override
    public void MsgShow4DModelDetailEvent(BaseAction b) {
        // The read percent is updated before the fragment check, so it runs even without an online
        // fragment.
        if (b != null && !TextUtils.isEmpty(b.getID())) {
            MsgChangeReadPercent(b.getID());
        }
        if (mOnLineReadFragment != null) {
            // Only "", "1" and "0" are handled, and any other value does nothing. "".equals also
            // tolerates a null modelType.
            if ("".equals(modelType)) {
                AppUtils.getInstance().onReadTypeStart(this, mReadType);

                //是游戏模型
                if (mModelType == MXRConstant.MODEL_TYPE.GAME) {
                    UnityPlayer.UnitySendMessage("Game", "IsGameTypeModel", "");
                    if (StringUtils.isNotEmpty(mLinkedResources)) {
                        UnityPlayer.UnitySendMessage("Game", "SetGameLinkModelID", mLinkedResources);
                    }
                    if (StringUtils.isNotEmpty(mShowStyle)) {
                        UnityPlayer.UnitySendMessage("Game", "SetGameShowType", mShowStyle);
                    }
                }
                UnityPlayer.UnitySendMessage("Game", "MsgGetBookGUID", genPageJsonObject().toString());
                UnityPlayer.UnitySendMessage("Game", "MsgIsNewBook", BookResourceParser.getInstance().getEnvironment().getCard4DType());
                UnityPlayer.UnitySendMessage("Game", "MsgReturnShowTipType", BookResourceParser.getInstance().getEnvironment().getExistModel());
                UnityPlayer.UnitySendMessage("Game", "ShowFourDModelDetailEvent", mModelPath);
                UnityPlayer.UnitySendMessage("Game", "MsgGetOfflineOritation", "Portrait");
                // mCameraBackground must not be null. "0" opens the camera background and any
                // other value closes it.
                UnityPlayer.UnitySendMessage("Game", mCameraBackground.equals("0") ? "MsgOpenCamBg" : "MsgCloseCamBg", "");
                return;
            }
            if ("1".equals(modelType)) {
                MsgShow4DCourseWareTemplates(mModelPath);
                return;
            }
            if ("0".equals(modelType)) {
                MsgShowNewEggsTemplates(mModelPath);
                return;
            }
        }
    }

    @Override
    public void MsgResetBaikeIndex() {
        UnityPlayer.UnitySendMessage("Game", "ResetBaikeIndex", "");
    }

    @Override
    public void MsgShow4DCourseWareTemplates(String modelPath) {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "GetCWTitleName", mCaption);
            UnityPlayer.UnitySendMessage("Game", "Show4DCourseWareTemplates", modelPath);
        }
    }

    @Override
    public void MsgResetModelPosAndScale() {
        if (mOnLineReadFragment != null) {
            // Non-common models reset through the "Game" object, and common models reset knowledge
            // points on "NewCourseWareBook".
            if (!isCommonModelType) {
                UnityLayer.UnitySendMessage("Game", "ResetModelPosAndScale", "");
            } else {
                UnityPlayer.UnitySendMessage("NewCourseWareBook", "KnowledgePointReset", "");
            }
        }
    }

    public void MsgResetDrawBookWhenClickButton() {
        if (mOnLineReadFragment != null) {
            // The loading dialog is shown before the reset is requested.
            showLoadingDialog();
            UnityPlayer.UnitySendMessage("Game", "ResetDrawBookWhenClickButton", "");
        }
    }

    @Override
    public void MsgEnableTrackWhenGame(){
        if (mOnLineReadFragment != null && mReadType == MXRConstant.READ_TYPE.ONLINE){
            UnityPlayer.UnitySendMessage("Game", "EnableTrackWhenGame", "");
        }
    }

    @Override
    public void MsgEnableWordRecognitionEvent(){
        if (mOnLineReadFragment != null){
            UnityPlayer.UnitySendMessage("Game", "EnableWordRecognitionEvent", "");
        }
    }
    @Override
    public void MsgSetJumpToOffineBtnVisible(boolean show) {

    }

    @Override
    public boolean MsgNeedCloseAntiAliasing() {
        return mIsIntelCPU;
    }

    @Override
    public void MsgOnLineAndLoadBookMarker() {
        UnityPlayer.UnitySendMessage("Game", "LoadBookMarker", genPageJsonObject().toString());
        UnityPlayer.UnitySendMessage("Game", "MsgGetOfflineOritation", "Portrait");
    }

    @Override
    public boolean MsgIsSuperColorEggs() {
        return mSuperColorEgg;
    }

    @Override
    public float MsgGetMarkerSizeRatio() {
        // Gives width over height as a float, so 640×480 gives 1.333. A zero height yields
        // Infinity or NaN rather than an exception, and mMarkerSize must be set.
        return (mMarkerSize.getWidth() * 1.0f) / (mMarkerSize.getHeight() * 1.0f);
    }

    @Override
    public boolean MsgGetIsSmoothStyle() {
        return false;
    }

    @Override
    public void MsgResetParameterWhenBack() {
        UnityPlayer.UnitySendMessage("Game", "ResetParameterWhenBack", "");
        // Returning clears the shake and model flags so the next scan starts without a model.
        canShakeActionInvoke = false;
        mHasModel = false;
        dismisOperaPopup();
    }

    public void MsgResetYaoyiyao() {
        UnityPlayer.UnitySendMessage("Game", "resetYaoyiyao", "");
    }

    @Override
    public void MsgMultiViewSwitchEvent() {
        if (mOnLineReadFragment == null) return;

        if (mReadType == MXRConstant.READ_TYPE.OFFLINE) return;

        // Ignored without an online fragment, when reading offline, or when there are no extra
        // views.
        if (mMultiViewCount <= 0) return;

        // The index sent to Unity is the value before the increment, while the fragment is given
        // the value after it, so sending 0 displays 1.
        addMultiViewIndex();
        UnityPlayer.UnitySendMessage("Game", "MultiViewSwitchEvent", String.valueOf(mCurrentViewIndex));
        mCurrentViewIndex++;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLineReadFragment.setMultiViewText(mCurrentViewIndex);
            }
        });
    }

    public void MsgSetCurMarkerIndex(final int markerIndex) {
        if (markerIndex >= 0) {
            // Counted on the calling thread for every non-negative index, repeats included, before
            // the UI work is posted.
            if (isSpcBook) {
                mCustomBookScanList++;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewInTracked();
                    // Reacts only when the marker changes, or once while mIsFirstAudio is set.
                    // Clearing the flag here makes repeats of the same index a no-op.
                    if (mCurrentMarkerIndex != markerIndex || mIsFirstAudio) {
                        mIsFirstAudio = false;
                        mHasModel = false;
                        mIsSetCurMarkerFromUnity = true;
                        dismisOperaPopup();
                        setPageNavByMarkerIndex(markerIndex);
                    }
                }
            });
            return;
        }
        // A negative index means nothing is tracked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setViewInUnTracked();
            }
        });
    }

    @Override
    public void MsgSetDownloadMarkerIndex(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
                    ((NormalBookOnLineReadFragment) mOnLineReadFragment).loadMarker(index);
                }
            }
        });
    }

    /**
     * Repeatedly asks the camera to autofocus until stop() is called.
     */
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {
        private boolean running = true;

        @Override
        protected Void doInBackground(Void... params) {
            // Each cycle waits 3 s, focuses, then waits 5 s, so the first focus comes 3 s after
            // start and later ones about 8 s apart. An interrupt is logged and does not end the
            // loop.
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the first wait, so stop() during that wait prevents one more
                // focus. The loop may still sleep up to 5 s before it exits.
                if (running) {
                    triggerAutoFocus();
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public void stop() {
            running = false;
        }

        public void triggerAutoFocus() {
            // Offline reading has no AR camera to focus. The camera call itself is posted to the
            // UI thread.
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
                return;
            }
            BaseARActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mclCamera.getInstance(BaseARActivity.this).autoFocus();
                }
            });
        }

        public boolean isRunning() {
            return running;
        }
    }

    @Override
    public boolean MsgGetMarkerIsLocked(int markerIndex) {
        return false;
    }

    @Override
    public void MsgIsData() {

    }

    @Override
    public void MsgIsNoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils2.getInstance().showCustomToast(BaseARActivity.this, getString(R.string.no_marker), 50);
            }
        });
    }

    @Override
    public void MsgGoToActiveView() {
        if (mReadType == MXRConstant.READ_TYPE.ONLINE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBookActivationDialog(getString(R.string.need_activate_message));
                }
            });
        }
    }

    @Override
    public boolean MsgNeedUnLockBook() {
        int pageIndex = UriParser.getInstance().getCurrentPageIndex(this, getGUID());
        // -1 means no page is locked. Otherwise the dialog appears one page early: with
        // mLockedPageIndex 5, page index 4 or higher opens it and returns true.
        if (mLockedPageIndex != -1) {
            if (pageIndex >= mLockedPageIndex - 1) {
                showUnlockDialog();
                return true;
            }
        }
        return false;
    }

    @Override
    public void MsgOnFinishCapture() {
        // Only acts when reading online with a fragment that has a Unity player.
        if (mReadType != MXRConstant.READ_TYPE.OFFLINE) {
            if (mOnLineReadFragment != null) {
                UnityPlayer unityPlayer = mOnLineReadFragment.getUnityPlayer();
                if (unityPlayer != null) {
                    unityPlayer.a();
                }
            }
        }
    }

    @Override
    public void MsgShowGuideUITip() {
        if (mOnLineReadFragment != null) {
            UnityPlayer.UnitySendMessage("Game", "ShowGuideUITip", "");
        }
    }

    @Override
    public void MsgShowHeadViews() {
        if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((NormalBookOnLineReadFragment) mOnLineReadFragment).showArBars();
                }
            });
        }
    }

    @Override
    public void MsgHideHeadViews() {
        if (mOnLineReadFragment != null && mOnLineReadFragment instanceof NormalBookOnLineReadFragment) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((NormalBookOnLineReadFragment) mOnLineReadFragment).hideArBars();
                }
            });
        }
    }

    @Override
    public boolean MsgIsMarkerNotExist(int index) {
        // Assumes getBookByGuid finds the book, because its result is used directly.
        return isContainPressID(DatabaseHelper.getInstance(this).getBookByGuid(getBookGuid()).getDeletedPageNos(), getMarkerIDByIndex(index));
    }
}
