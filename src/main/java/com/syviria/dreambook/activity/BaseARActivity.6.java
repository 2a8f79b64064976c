package com.syviria.dreambook.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.syviria.collection.CollectionManager;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.fragment.OffLineReadFragment;
import com.syviria.dreambook.fragment.OnLineReadFragment;
import com.syviria.dreambook.model.ARInterface;
import com.syviria.dreambook.model.BaseAction;
import com.syviria.dreambook.model.BaseEvent;
import com.syviria.dreambook.model.BaseModel;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.Button3DZone;
import com.syviria.dreambook.model.CommonModel3D;
import com.syviria.dreambook.model.CustomModel3D;
import com.syviria.dreambook.model.Environment;
import com.syviria.dreambook.model.Game;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.Model3D;
import com.syviria.dreambook.model.Page;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.Size;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.view.dialog.OperaPopupWindow;
import com.syviria.mcl.mclCamera;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public abstract class BaseARActivity extends AppCompatActivity implements View.OnClickListener, ARInterface, OperaPopupWindow.OnItemClickListener {

    // 外部变量
    protected MXRConstant.READ_TYPE mReadType = MXRConstant.READ_TYPE.OFFLINE;
    protected OnLineReadFragment mOnLineReadFragment = null;
    protected OffLineReadFragment mOffLineReadFragment = null;

    protected ArrayList<Marker> mMarkers = null;

    protected String mBookPath = null;
    protected Book mBook = null;
    protected HashMap<String, BaseEvent> mEvents = null;
    // mResources保存模型的所有的guid对应的模型的path路径
    private HashMap<String, String> mResources = null;
    private MediaPlayer mMediaPlayer = null;
    private Dialog mCurrentDialog = null;
    private String mActionID;
    private ImageView mCurrentAudioView;
    private View mCurrentUgcView;
    protected MXRConstant.BOOK_TYPE mBookType;
    protected MXRConstant.MODEL_TYPE mModelType;
    //模型路径
    private String mModelPath;
    private AutoFocusTask mAutoFocusCameraTask;
    private String mCaption;
    private String mCommonModelPath;
    private boolean isCommonModelType;
    private String modelType;
    private String mLinkedResources;
    private String mShowStyle;
    //返回类型
    private MXRConstant.RETURN_TYPE mReturnType;
    private Size mMarkerSize;
    /**
     * -1 means no page is locked.
     */
    protected int mLockedPageIndex;
    private boolean mIsLocked;
    private MXRConstant.IMAGE_ANIM_TYPE mImageAnimType;
    public boolean isModelShow;//记录当前模型是否已展示
    private boolean mHasModel;
    private String mCameraBackground;
    private int statisticsType;
    private List<PageMarker> mPageMarkers;
    /**
     * Set by an offline button click. When true, closeMultimedia() resets parameters on the online
     * path.
     */
    private boolean canShakeActionInvoke;
    private Handler mHandler;
    private OperaPopupWindow mOperaPopup;


    /**
     * 自动聚焦线程类
     */
    private class AutoFocusTask extends AsyncTask<Void, Void, Void> {

        private boolean running = true;

        /**
         * The first autofocus fires about 3 s after start, then every 8 s (3 s + 5 s). An
         * interrupt is only logged and the loop goes on, so only stop() ends it, and it takes
         * effect once the current sleep ends.
         */
        protected Void doInBackground(final Void... params) {
            // 做自动聚焦处理
            while (running) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Rechecked after the first sleep so a task stopped meanwhile does not focus one
                // last time.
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

        // 触发自动聚焦
        public void triggerAutoFocus() {
            // Offline reading skips the focus call, but the loop keeps running until stop().
            if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
                return;
            }
            // The camera call is posted to the UI thread rather than run on the task's worker
            // thread.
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

    /**
     * Finds the button tracked for a marker. For marker ID "12" the key is "DE_EVENT_TRACKED+12".
     * With no such button it returns before any card-rocket message is sent.
     */
    public void clickDefaultButton3D(int index) {
        Marker marker = getMarkerByIndex(index);
        boolean isCardRocketExhibition = isCardRocket();
        if (marker != null) {
            Button3D button3D = AppUtils.getInstance().findButton3DByEvent(
                    mEvents, "DE_EVENT_TRACKED+"
                            + marker.getMarkerID());
            if (button3D == null)
                return;
            BaseAction action = AppUtils.getInstance().findModelAction(
                    mEvents, button3D);
            if (action != null) {
                String actionID = null;
                if (action instanceof Game) {
                    Game game = (Game) action;
                    actionID = game.getGameID();
                    mModelType = MXRConstant.MODEL_TYPE.GAME;
                    mLinkedResources = game.getLinkedResources();
                    mShowStyle = game.getShowStyle();
                } else {
                    BaseModel tmpModel = (BaseModel) action;
                    actionID = tmpModel.getModelID();
                    mModelType = MXRConstant.MODEL_TYPE.MODEL;
                }
                // 在没有下载之前，ID找不到，也无法打开
                if (!TextUtils.isEmpty(actionID)) {
                    if (mResources != null) {
                        mActionID = action.getID();
                        // mActionID is updated even when no model path is stored for this ID.
                        String modelPath = mResources.get(actionID);
                        //清空存储相机背景信息的参数，model和game不是相机背景参数
                        if (action instanceof Model3D || action instanceof Game) {
                            modelType = "";
                            mCaption = "";
                            isCommonModelType = false;
                            if (action instanceof Model3D) {
                                Model3D model3D = (Model3D) action;
                                mCameraBackground = model3D.getCameraBackground();
                            }
                            if (!TextUtils.isEmpty(modelPath)) {
                                // Keeps the path from the book GUID on, e.g. "/sd/x/<guid>/m/a"
                                // becomes "<guid>/m/a". If the GUID is absent, mModelPath keeps
                                // its earlier value.
                                int lastIndex = modelPath.indexOf(mBook
                                        .getGUID());
                                if (lastIndex >= 0)
                                    mModelPath = modelPath.substring(lastIndex);
                                if (action instanceof Model3D) {
                                    Model3D model3D = (Model3D) action;
                                    mCameraBackground = model3D.getCameraBackground();
                                    //判断是官方资源还是作者资源
                                    if (model3D.getResStoreType() == 2) {
                                        //是官方资源
                                        mModelPath = MXRConstant.COMMON_PATH + model3D.getResStorePath() + "_0";
                                    }
                                }
                            }
                        } else if (action instanceof CommonModel3D) {
                            isCommonModelType = true;
                            // The label path is stored under the key "common_label_" + actionID.
                            mCommonModelPath = mResources.get("common_label_" + actionID);
                            if (!TextUtils.isEmpty(modelPath)) {
                                // Cuts the path right after the first occurrence of the action ID,
                                // e.g. "/a/b/ID/c" becomes "/a/b/ID".
                                int lastIndex = modelPath.indexOf(actionID);
                                if (lastIndex >= 0)
                                    mModelPath = modelPath.substring(0, lastIndex)
                                            + actionID;
                            }
                            CommonModel3D model3D = (CommonModel3D) action;
                            mCaption = model3D.getCaption();
                            //获取常用模型的exhibition_style 0: 正常，1:没有装饰
                            modelType = "1".equals(model3D.getExhibitionStyle()) ? "1" : "0";
                            if (!TextUtils.isEmpty(modelPath)) {
                                //判断是官方资源还是作者资源
                                if (model3D.getResStoreType() == 2) {
                                    //是官方资源
                                    mModelPath = MXRConstant.COMMON_PATH + model3D.getResStorePath() + "_2";
                                }
                            }
                        } else if (action instanceof CustomModel3D) {
                            isCommonModelType = false;
                            modelType = "";
                            mCaption = "";
                            int lastIndex = modelPath.indexOf(mBook.getGUID());
                            if (lastIndex >= 0)
                                mModelPath = modelPath.substring(lastIndex);
                            CustomModel3D custom = (CustomModel3D) action;
                            if (custom.getResStoreType() == 2) {
                                //是官方资源
                                mModelPath = MXRConstant.COMMON_PATH + custom.getResStorePath() + "_4";
                                new File(modelPath).exists();
                            }
                        }

                    }
                }

                // Sent even when the ID or path lookup failed. The path, caption and type fields
                // then hold values from an earlier click.
                if (isCardRocketExhibition)
                    MsgBaiKeBookModelMarkerChanged(index);
                else
                    MsgShow4DModelDetailEvent(action);

            } else {
                // With no action, only the card-rocket case reacts, via the other-marker message.
                if (isCardRocketExhibition)
                    MsgBaiKeBookOtherMarkerChanged(index);
            }
        }
    }

    // 展示当前文字按钮的内容到界面
    public void clickDefaultButton3D(Button3D button, View ugcView) {

        if (button == null || ugcView == null) {
            return;
        }
        statisticsType = 2;
        /**
         * 用户行为采集
         */
        CollectionManager.getInstance().recordEvent(mActionID, mBook.getGUID(), 0);
        if (button.getButtonType() == Button3D.BUTTON_TYPE_XIAO_MENG) {
            statisticsHotPointClick("xmkh30f-" + switchTypeByTypeId(button.getType()));
        }
        String buttonKey = "";
        // Zone buttons take the zone event type. Keys have the form "<event type>+<button id>".
        if (button instanceof Button3DZone) {
            buttonKey = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_ZONE_BUTTON
                    + "+" + button.getID();
        } else {
            buttonKey = MXRConstant.EVENT_TYPE.DE_EVENT_TOUCH_BUTTON + "+"
                    + button.getID();
        }
        // 处理链式事件
        ArrayList<String> events = popEvents(buttonKey);
        // 有关联事件需要执行
        if (events != null && events.size() > 0) {
            for (String event : events) {
                // 处理一般的事件活动
                noResponseEvent(event);
            }
        }
        mCurrentUgcView = ugcView;
        // 模型动画相关 离线看移动看时同样
        // 在线的响应点击事件由摇一摇处理(canShakeActionInvoke==true时)
        //点击cardExhibition按钮时的处理是在MsgResetParameterWhenBack中处理的，相当于摇动手机
        if (mReadType == MXRConstant.READ_TYPE.OFFLINE) {
            // Lets closeMultimedia() reset parameters through MsgResetParameterWhenBack() when an
            // online fragment exists.
            canShakeActionInvoke = true;
            BaseAction action = AppUtils.getInstance().findModelAction(
                    mEvents, button);
            if (action != null) {
                statisticsHotPointClick("model");
                String actionID = null;
                if (action instanceof Game) {
                    Game game = (Game) action;
                    actionID = game.getGameID();
                    mModelType = MXRConstant.MODEL_TYPE.GAME;
                    mLinkedResources = game.getLinkedResources();
                    mShowStyle = game.getShowStyle();
                } else {
                    BaseModel tmpModel = (BaseModel) action;
                    actionID = tmpModel.getModelID();
                    mModelType = MXRConstant.MODEL_TYPE.MODEL;
                }
                if (!TextUtils.isEmpty(actionID)) {
                    if (mResources != null) {
                        mActionID = action.getID();
                        String modelPath = mResources.get(actionID);
                        // Unlike the marker path, the return type and type-specific fields change
                        // only when a model path is stored for this ID.
                        if (!TextUtils.isEmpty(modelPath)) {
                            mReturnType = MXRConstant.RETURN_TYPE.OFFLINE_4D_CLICK;
                            //清空存储相机背景信息的参数，model和game不是相机背景参数
                            if (action instanceof Model3D || action instanceof Game) {
                                modelType = "";
                                mCaption = "";
                                isCommonModelType = false;
                                if (action instanceof Model3D) {
                                    Model3D model3D = (Model3D) action;
                                    mCameraBackground = model3D.getCameraBackground();
                                }
                                int lastIndex = modelPath.indexOf(mBook
                                        .getGUID());
                                if (lastIndex >= 0)
                                    mModelPath = modelPath.substring(lastIndex);
                                if (action instanceof Model3D) {
                                    Model3D model3D = (Model3D) action;
                                    mCameraBackground = model3D.getCameraBackground();
                                    //判断是官方资源还是作者资源
                                    if (model3D.getResStoreType() == 2) {
                                        //是官方资源
                                        mModelPath = MXRConstant.COMMON_PATH + model3D.getResStorePath() + "_0";
                                    }
                                }
                            } else if (action instanceof CommonModel3D) {
                                isCommonModelType = true;
                                mCommonModelPath = mResources.get("common_label_" + actionID);
                                int lastIndex = modelPath.indexOf(actionID);
                                if (lastIndex >= 0) {
                                    mModelPath = modelPath.substring(0, lastIndex) + actionID;
                                }
                                CommonModel3D commonModel3D = (CommonModel3D) action;
                                mCaption = commonModel3D.getCaption();
                                //获取常用模型的exhibition_style 0: 正常，1:没有装饰
                                modelType = "1".equals(commonModel3D.getExhibitionStyle()) ? "1" : "0";
                                if (!TextUtils.isEmpty(modelPath)) {
                                    //判断是官方资源还是作者资源
                                    if (commonModel3D.getResStoreType() == 2) {
                                        //是官方资源
                                        mModelPath = MXRConstant.COMMON_PATH + commonModel3D.getResStorePath() + "_2";
                                    }
                                }
                            } else if (action instanceof CustomModel3D) {
                                isCommonModelType = false;
                                modelType = "";
                                mCaption = "";
                                int lastIndex = modelPath.indexOf(mBook
                                        .getGUID());
                                if (lastIndex >= 0)
                                    mModelPath = modelPath.substring(lastIndex);
                                CustomModel3D custom = (CustomModel3D) action;
                                if (custom.getResStoreType() == 2) {
                                    //是官方资源
                                    mModelPath = MXRConstant.COMMON_PATH + custom.getResStorePath() + "_4";
                                    new File(modelPath).exists();
                                }
                            }
                        }
                    }
                }
                // Shown even if no model path was found, using whatever the path fields last held.
                MsgShow4DModelDetailEvent(action);
                // 关闭按钮弹框
                dismissCurrentDialog();
                // 添加星星动画
                if (mOnLineReadFragment != null) {
                    setStarState();
                }
                // 点亮当前页的探索模式
                responseExploreClick();
                // Read time is added 2 s after the click. mHandler must already exist.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addReadTime();
                    }
                }, 2000);
                // A model click ends here, so neither the answer audio nor responseEvent() runs
                // for it.
                return;
            }

            // 查看该button是否有TOUCH事件，若没有该事件，才播放声音
            boolean hasTouchAction = AppUtils.getInstance().hasTouchActions(
                    mEvents, button.getID());
            // Answer audio plays only offline, and only for buttons without their own touch
            // actions.
            if (!hasTouchAction) {
                playAnswerAudio(button, ugcView);
            }
        }
        // 只有答案文字按钮的模型动画才需要设置当前的View控件;只有文字按钮点击后才会有音频的问题
        BaseAction action = AppUtils.getInstance().findAudioAction(mEvents,
                button);
        MXRConstant.AUDIO_TYPE audioType = MXRConstant.AUDIO_TYPE.UN_KNOW;
        if (action != null) {
            // When an audio action exists, ugcView must be an ImageView.
            setCurrentAudioView((ImageView) ugcView);
            audioType = MXRConstant.AUDIO_TYPE.DEFAULT;
        }
        // Resets the type to UN_KNOW whenever the button has no audio action.
        setAudioType(audioType);

        // 模型动画相关，离线看
        responseEvent(buttonKey, mEvents);
    }


    @Override
    public void clipImage(String imagePath) {
        if (TextUtils.isEmpty(imagePath) || !FileUtils.isFileExists(imagePath)) {
            return;
        }
        Bitmap imageBitmap = AppUtils.getInstance().loadBitmapFromFile(
                imagePath);
        if (imageBitmap != null) {
            int degree = AppUtils.getInstance().getImageRotation(imagePath);
            // Crops to a 256x256 square after undoing the stored rotation. The result overwrites
            // the source file at quality 100.
            Bitmap rotatedBitmap = AppUtils.getInstance().rotateAndCrop(256, 256,
                    imageBitmap, degree);
            AppUtils.getInstance().saveBitmapWithQuality(imagePath,
                    rotatedBitmap, 100);
            if (rotatedBitmap != null)
                rotatedBitmap.recycle();
            rotatedBitmap = null;
        }
        // Runs even when the bitmap could not be loaded, with the file left unchanged.
        changeContentView(imagePath);

    }

    @Override
    public void clipImageBySize(String imagePath) {
        if (TextUtils.isEmpty(imagePath) || !FileUtils.isFileExists(imagePath)) {
            return;
        }
        Bitmap imageBitmap = AppUtils.getInstance().loadBitmapFromFile(
                imagePath);
        // DIY books take the crop size from the first page marker image. Other book types use the
        // size set earlier, and nothing is cropped while it is null.
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK && mPageMarkers != null
                && mPageMarkers.size() > 0) {
            String markerPath = mPageMarkers.get(0).getURL(getGUID());
            if (!TextUtils.isEmpty(markerPath)) {
                mMarkerSize = AppUtils.getInstance().getImageSize(markerPath);
            }
        }
        if (imageBitmap != null && mMarkerSize != null) {
            int degree = AppUtils.getInstance().getImageRotation(imagePath);
            //裁剪
            Bitmap rotatedBitmap = AppUtils.getInstance().rotateAndCrop(
                    mMarkerSize.getWidth(), mMarkerSize.getHeight(), imageBitmap,
                    degree);
            AppUtils.getInstance().saveBitmapWithQuality(imagePath,
                    rotatedBitmap, 100);
            if (rotatedBitmap != null)
                rotatedBitmap.recycle();
            rotatedBitmap = null;
        }

    }


    @Override
    public void closeGrounds() {
        UnityPlayer.UnitySendMessage("Game", "CloseGrounds", "");
    }

    public void closeMultimedia() {
        AnalyticsTracker.getInstance(this).trackCloseMultimedia();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }

        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
        // Parameters are reset only after a click has enabled the shake action.
        if (mOnLineReadFragment != null && canShakeActionInvoke) {
            MsgResetParameterWhenBack();
        }
    }

    @Override
    public void closePopup() {
        if (mOperaPopup != null)
            mOperaPopup.dismiss();

    }

    public void dismissCurrentDialog() {
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();

        }
        // The reference is cleared even when the dialog was not showing. closeMultimedia() keeps
        // it.
        mCurrentDialog = null;
    }

    public void enableCameraAutoFocus(boolean enable) {
        if (enable) {
            // Each call with true starts a fresh task and replaces the stored reference, so only
            // the latest task can be stopped here.
            mAutoFocusCameraTask = new AutoFocusTask();
            mAutoFocusCameraTask.execute();
        } else if (mAutoFocusCameraTask != null
                && mAutoFocusCameraTask.isRunning()) {
            mAutoFocusCameraTask.stop();
        }
    }

    @Override
    public void exitByCameraFialed() {
        // Model state is reset and the Unity model destroyed before the activity finishes and the
        // process exits.
        resetState();
        MsgDestroy4DModel();
        finish();
        System.exit(0);
    }

    /**
     * 获取离线绘本的所有页的对应markerID
     * [{"page":{"1":"1","2":"1.1","3":"2","4":"2.1"}, "template_id":"40",
     * "track_mode":"4.0", "prompt_type":"0" "continuous_scan":"1",//连续扫描
     * "book_mode":"0",//绘本模式(0:旧绘本，1:新绘本) }]
     */
    public JSONStringer genPageJsonObject() {

        Environment environment = com.syviria.dreambook.util.BookResourceParser.getInstance().getEnvironment();

        List<Marker> markers = new ArrayList<Marker>();
        ArrayList<Marker> bookMarkers = com.syviria.dreambook.util.BookResourceParser.getInstance().getBookMarkers();
        if (mMarkers != null) {
            // Own markers come first, then those from the book parser. The merged list is only a
            // local copy and is cleared before returning.
            markers.addAll(mMarkers);
        }
        if (bookMarkers != null) {
            markers.addAll(bookMarkers);
        }
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            jsonStringer.key("page");
            jsonStringer.object();
            boolean isFull = false;
            for (Marker marker : markers) {
                Page page = marker.getPage();
                if (page != null) {
                    // Maps page index to marker ID, e.g. "3":"2". Markers without a page are
                    // skipped.
                    jsonStringer.key(String.valueOf(page.getPageIndex()));
                    jsonStringer.value(page.getMarkerID());

                    if (!isFull && marker.getRegion() != null) {
                        //全景图有可能有region标示
                        isFull = marker.getRegion().getX() == 0;
                    }
                }
            }
            jsonStringer.endObject();
            jsonStringer.key("is_full");
            jsonStringer.value(isFull ? 1 : 0);
            jsonStringer.key("book_id");
            jsonStringer.value(mBook.getGUID());
            jsonStringer.key("template_id");
            // The parser's environment must be loaded, or this call fails.
            jsonStringer.value(environment.getTemplateID());
            jsonStringer.key("track_mode");
            jsonStringer.value(environment.getTrackMode());
            jsonStringer.key("prompt_type");
            jsonStringer.value(environment.getPromptType());
            jsonStringer.key("recognition_type");
            jsonStringer.value(environment.getRecognitionType());
            jsonStringer.key("new_book");
            jsonStringer.value(environment.getCard4DType());
            jsonStringer.key("exist_model");
            jsonStringer.value(environment.getExistModel());
            jsonStringer.key("continuous_scan");
            jsonStringer.value(environment.getContinuousScan());
            jsonStringer.key("book_mode");
            String bookMode;
            // Only NEW_BOOK maps to "1"; every other mode, old book included, maps to "0".
            switch (environment.getBookModeType()) {
                case NEW_BOOK:
                    bookMode = "1";
                    break;
                default:
                    bookMode = "0";
                    break;
            }
            jsonStringer.value(bookMode);
            jsonStringer.endObject();

        } catch (JSONException e) {
            // On a JSON error the partly written stringer is still returned.
            e.printStackTrace();
        }
        markers.clear();
        return jsonStringer;
    }

    public Book getBook() {
        return mBook;
    }

    /**
     * 获取bookId
     */
    public String getBookGuid() {
        if (mBook != null)
            return mBook.getGUID();
        return null;
    }

    /**
     * 获取书的名字
     */
    public String getBookName() {
        if (mBook != null)
            return mBook.getBookName();
        return null;
    }

    /**
     * 获取书的路径
     */
    public String getBookPath() {
        return this.mBookPath;
    }

    public MXRConstant.BOOK_TYPE getBookType() {
        return this.mBookType;
    }

    public View getCurrentAudioView() {
        return mCurrentAudioView;
    }

    /**
     * -1 means there is no length limit.
     */
    public int getCurrentMaxOfflineLength() {
        // 默认最大，返回-1
        return -1;
    }

    public String getCurrentModelID() {
        // Never returns null; before any model click it returns "".
        return mActionID == null ? "" : mActionID;
    }

    protected String getDiyBookCoverPath() {
        setPageMarkers();
        if (mPageMarkers != null && mPageMarkers.size() > 0) {
            return mPageMarkers.get(0).getURL(getGUID());
        }
        return null;
    }

    @Override
    public Size getDiyBookCoverSize() {
        Size size = new Size(0, 0);
        size.setWidth(AppUtils2.getInstance().getScreenWidth(this));
        // Cover height is the screen height minus the login_register_180 dimension; width is the
        // full screen width.
        size.setHeight(AppUtils2.getInstance().getScreenHeight(this) - (int) getResources().getDimensionPixelSize(R.dimen.login_register_180));
        return size;
    }

    public HashMap<String, BaseEvent> getEvents() {
        return mEvents;
    }

    /**
     * 获取aps的GUID
     */
    public String getGUID() {
        if (mBook != null)
            return mBook.getGUID();
        return null;
    }

    @Override
    public boolean getHasModel() {
        return this.mHasModel;
    }

    public MXRConstant.IMAGE_ANIM_TYPE getImageAnimType() {
        return mImageAnimType;
    }

    public boolean getIsLocked() {
        // Only a locked result is cached. While unlocked, every call asks the activation store
        // again.
        if (!mIsLocked) {
            mIsLocked = BookActivationStore.getInstance().isLocked(this, this.getGUID());
        }
        return mIsLocked;
    }

    public Boolean getIsShowModel() {
        return isModelShow;
    }

    @Override
    public int getLockedPageIndex() {
        return mLockedPageIndex;
    }

    /**
     * 通过传递过来的相对于当前摄像取景的中心的是一个markerIndex，返回这个index下的Marker
     *
     * @param index: 这个index是相对于当前离线绘本的markerIndex
     */
    public Marker getMarkerByIndex(int index) {
        // DIY books build a new Marker on each call from the page marker at that index.
        // mPageMarkers must be set for this book type.
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
            Marker marker = new Marker();
            if (index < mPageMarkers.size()) {
                // Negative indexes give null, the same as indexes past the end.
                if (index < 0) {
                    return null;
                }
                marker.setPath(mPageMarkers.get(index).getURL(getGUID()));
                marker.setMarkerId(String.valueOf(mPageMarkers.get(index).getNum()));
                return marker;
            } else {
                return null;
            }
        }
        if (mMarkers != null && index >= 0 && index < mMarkers.size()) {
            return mMarkers.get(index);
        }
        return null;
    }

    @Override
    public String getMarkerIDByIndex(int index) {
        Marker marker = getMarkerByIndex(index);
        if (marker != null) {
            return marker.getMarkerID();
        }
        return null;
    }

    @Override
    public int getMarkerIndexByLockPageIndex() {
        // -1 means no page is locked and is passed through unchanged.
        if (mLockedPageIndex == -1) {
            return mLockedPageIndex;
        }
        if (mMarkers != null && (mMarkers.size() >= 0)) {
            int index = 0;
            // The index counts every slot, null entries included, so it matches positions in
            // mMarkers.
            for (Marker marker : mMarkers) {
                if (marker != null && marker.getPageIndex() == mLockedPageIndex) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    @Override
    public int getMarkerPageIndexByMarkerIndex(int index) {
        if (mBookType == MXRConstant.BOOK_TYPE.DIY_BOOK) {
            // DIY books return the page marker number instead of a page index.
            if (index < mPageMarkers.size() && index >= 0) {
                return mPageMarkers.get(index).getNum();
            }
            return -1;
        }
        Marker marker = getMarkerByIndex(index);
        if (marker != null && marker.getPage() != null) {
            return marker.getPage().getPageIndex();
        }
        return -1;
    }

    @Override
    public String getMarkerPathByIndex() {
        // Uses the offline fragment's current page, so mOffLineReadFragment must be set.
        return getMarkerPathByIndex(mOffLineReadFragment.getPageIndex2());
    }
}
