/*
 * Declares what an AR reading screen exposes to the book's action objects and to the engine
 * bridge: playback and show/hide hooks, queries on locked pages and markers, and the Msg-prefixed
 * callbacks. Actions reach it by testing whether their Context implements this interface and
 * casting, as BaseModel does, so an implementer has to be that Context; otherwise those calls are
 * skipped without error. Nothing here fixes call order or threading, which each implementer
 * decides for itself.
 */
package com.syviria.dreambook.model;

/**
 * What the AR reader (BaseARActivity) offers: the show and hide hooks the book's actions call when
 * an event fires, and the Msg callbacks the Unity engine calls.
 */
public interface ARInterface {

	// ------------------------------------------------------------ actions

	void playAudio(Audio audio);

	void pauseAudio();

	void restartAudio();

	void stopAudio(boolean resetView);

	void showImage(Image2D image2D);

	void hideImage(Image2D image2D);

	void showVideo(Video2D video2D);

	void hideVideo(Video2D video2D);

	void showWebsite(Website website);

	void hideWebsite(Website website);

	/**
	 * BaseModel.responseEvent passes itself here, and its noResponseEvent passes itself to
	 * hideModel.
	 */
	void showModel(BaseModel model);

	void hideModel(BaseModel model);

	void addView(Button3D button3D);

	Model3D getModel3D();

	boolean getHasModel();

	boolean isShowModel();

	// ------------------------------------------------------------ reader state

	Size getDiyBookCoverSize();

	int getLockedPageIndex();

	String getMarkerIDByIndex(int index);

	int getMarkerIndexByLockPageIndex();

	int getMarkerPageIndexByMarkerIndex(int index);

	String getMarkerPathByIndex();

	void clipImage(String imagePath);

	void clipImageBySize(String imagePath);

	void closeGrounds();

	void closePopup();

	void exitByCameraFialed();

	// ------------------------------------------------------------ Unity callbacks

	String GetScanOritation();

	void MsgActiveResetButton();

	void MsgActiveStartPage();

	void MsgActiveSucceed();

	void MsgBaiKeBookEnableTrack();

	void MsgBaiKeBookModelMarkerChanged(int id);

	void MsgBaiKeBookOtherMarkerChanged(int id);

	/**
	 * The whole click arrives in one call: a type id, two URL strings and the x and y position as
	 * floats.
	 */
	void MsgBtnClick(int typeId, String url1, String url2, float x, float y);

	void MsgCanDoScreenShot();

	void MsgChangeNavBarClickIndex(int index);

	void MsgChangeReadPercent(String percent);

	void MsgChangeToLandScape();

	void MsgChangeToPortrait();

	/**
	 * Returns an int, not a boolean, so caller and implementer must agree on which values it uses.
	 */
	int MsgCheckFolderIsDownloadedAtIndex(int index);

	void MsgClickBackBtnWhenCustomBooksMode();

	void MsgClickScreenEvent();

	void MsgDestroy4DModel();

	void MsgDisActiveResetButton();

	void MsgEnableTrackWhenGame();

	void MsgEnableWordRecognitionEvent();

	String MsgGetCommonPath();

	boolean MsgGetIsARCamereOn();

	boolean MsgGetIsSmoothStyle();

	boolean MsgGetMarkerIsLocked(int markerIndex);

	float MsgGetMarkerSizeRatio();

	int MsgGetRandomModelPathIndex();

	String MsgGetResStoreRootPath();

	double MsgGetUserAcceleration();

	void MsgGoToActiveView();

	void MsgHideGuideTip();

	void MsgHideHeadViews();

	void MsgHideWaterMark();

	int MsgIfActiveThisBook();

	void MsgIsData();

	boolean MsgIsMarkerNotExist(int index);

	void MsgIsNewResetModel(boolean newModel);

	void MsgIsNoData();

	void MsgIsScanMode();

	/**
	 * Takes the flag as an int, while isShowModel returns a boolean; the interface does not tie
	 * the two together.
	 */
	void MsgIsShowModel(int isShowModel);

	boolean MsgIsSuperColorEggs();

	void MsgLeaveOnLineGame();

	void MsgModelColliderTouchEvent(String modelPrefabName, String basename);

	void MsgMultiViewSwitchEvent();

	boolean MsgNeedCloseAntiAliasing();

	boolean MsgNeedUnLockBook();

	void MsgOnFinishCapture();

	void MsgOnLineAndLoadBookMarker();

	void MsgPlayBaiKeAudio(int id);

	void MsgRemoveGameLoadingView();

	void MsgRemoveTrainMarkerLoading();

	void MsgRemoveWordRecognitionTip();

	void MsgResetBaikeIndex();

	void MsgResetLandScapeScanUI();

	void MsgResetModelPosAndScale();

	void MsgResetParameterWhenBack();

	void MsgRestartScan();

	void MsgSetDownloadMarkerIndex(int index);

	void MsgSetHeadFooterVisibility(boolean showAr);

	void MsgSetJumpToOffineBtnVisible(boolean show);

	void MsgSetLandscapeScanUIVisible();

	void MsgSetResetType(int resetType);

	void MsgShow360Secne();

	void MsgShow4DCourseWareTemplates(String modelPath);

	/**
	 * Accepts any BaseAction, so BaseModel and the other action subclasses can all be passed.
	 */
	void MsgShow4DModelDetailEvent(BaseAction action);

	/**
	 * Both of these show/hide toggles take an int rather than a boolean, unlike
	 * MsgSetHeadFooterVisibility.
	 */
	void MsgShowAndHideCustomButtons(int show);

	void MsgShowAndHideOnLineButtons(int show);

	void MsgShowAnserView();

	void MsgShowGuideUITip();

	void MsgShowHeadViews();

	void MsgShowModelLoadingView();
}
