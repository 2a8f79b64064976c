/*
 * Records user actions for analytics. Most methods send one fixed event id to
 * MobclickAgent.onEvent with the shared static appContext, and a few add a caller-supplied value
 * string. trackOpenBook, trackDownloadClick, trackUGCClick and trackHotPointClick instead hand
 * book data to the BookJsonBuilder singleton, and the last three add the channel id read from
 * MainApplication. getInstance must run before any tracking method, because it sets appContext and
 * asks FileUtils to create dataCollection.json under the app root with "{}" as content.
 */
package com.syviria.dreambook.util;

import android.content.Context;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.constant.MXRConstant;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/**
 * Holds no per-instance state: every method reads the static appContext, so the instance is only a
 * handle for calling these methods.
 */
public class AnalyticsTracker {

	/**
	 * Created lazily on the first getInstance call and reused afterwards; nothing in this class
	 * resets it.
	 */
	private static AnalyticsTracker instance;
	/**
	 * Static and shared by every tracking method. It is replaced on each getInstance call, so
	 * events use whichever context was passed last. Until getInstance has run it is null, and the
	 * channel-id methods below then throw a NullPointerException when they call
	 * getApplicationContext.
	 */
	private static Context appContext;

	/**
	 * Private so callers must go through getInstance, which also sets appContext before any event
	 * can be sent.
	 */
	private AnalyticsTracker() {
	}

	/**
	 * Each call repeats the file creation and the context assignment, even when the instance
	 * already exists; only the construction happens once.
	 */
	public static AnalyticsTracker getInstance(Context context) {
		try {
			// Runs before the instance check, so the FileUtils call is made on every getInstance
			// call and not just the first.
			FileUtils.createFile(MXRConstant.APP_ROOT_PATH + "dataCollection.json", "{}");
		} catch (IOException e) {
			// A failure to create the file is only printed. The tracker is still returned and
			// Umeng events keep working.
			e.printStackTrace();
		}

		appContext = context;
		if (null == instance) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	public void trackMyComment() {
		// Each parameterless method here sends one Umeng event per call with no attributes. Only
		// the string literal identifies the reported event, so renaming a method changes nothing
		// in the reports, while editing a literal changes which event id is sent.
		MobclickAgent.onEvent(appContext, "myComment");
	}

	public void trackMyMessage() {
		MobclickAgent.onEvent(appContext, "myMessage");
	}

	public void trackMyDiyBook() {
		MobclickAgent.onEvent(appContext, "myDiyBook");
	}

	public void trackMyBuyHistory() {
		MobclickAgent.onEvent(appContext, "myBuyHistroy");
	}

	public void trackMyCoupon() {
		MobclickAgent.onEvent(appContext, "myYouHuiJuan");
	}

	public void trackMySetting() {
		MobclickAgent.onEvent(appContext, "mySetting");
	}

	public void trackGoToBookStore() {
		MobclickAgent.onEvent(appContext, "goToBookStore");
	}

	public void trackGoToFound() {
		MobclickAgent.onEvent(appContext, "goToFound");
	}

	public void trackGoToBookMy() {
		MobclickAgent.onEvent(appContext, "goToBookMy");
	}

	public void trackGoToScan() {
		MobclickAgent.onEvent(appContext, "goToScan");
	}

	public void trackPressSearch() {
		MobclickAgent.onEvent(appContext, "pressSearch");
	}

	public void trackPressSearchButton() {
		// The event id here starts with an upper-case P, so it is a different string from the
		// pressSearch id above and is reported as a separate event.
		MobclickAgent.onEvent(appContext, "PressSearchButton");
	}

	public void trackPressDownload() {
		MobclickAgent.onEvent(appContext, "pressDownload");
	}

	public void trackPressReadThrough() {
		MobclickAgent.onEvent(appContext, "pressReadThrough");
	}

	public void trackPressOfflineFaceRecord() {
		MobclickAgent.onEvent(appContext, "pressOfflineFaceRecord");
	}

	public void trackPressOfflineAudio() {
		MobclickAgent.onEvent(appContext, "pressOfflineAudio");
	}

	public void trackPressOfflineImage() {
		MobclickAgent.onEvent(appContext, "pressOfflineImage");
	}

	public void trackPressOfflineModel() {
		MobclickAgent.onEvent(appContext, "pressOfflineModel");
	}

	public void trackPressOfflineVideo() {
		MobclickAgent.onEvent(appContext, "pressOfflineVideo");
	}

	public void trackPressOfflineWebsite() {
		MobclickAgent.onEvent(appContext, "pressOfflineWebsite");
	}

	public void trackPressOfflineUGCAudio() {
		MobclickAgent.onEvent(appContext, "pressOfflineUGCAudio");
	}

	public void trackPressOfflineUGCImage() {
		MobclickAgent.onEvent(appContext, "pressOfflineUGCImage");
	}

	public void trackPressOfflineUGCVideo() {
		MobclickAgent.onEvent(appContext, "pressOfflineUGCVideo");
	}

	public void trackPressOfflineUGCWebsite() {
		MobclickAgent.onEvent(appContext, "pressOfflineUGCWebsite");
	}

	public void trackPressOnlineAudio() {
		MobclickAgent.onEvent(appContext, "pressOnlineAudio");
	}

	public void trackPressOnlineImage() {
		MobclickAgent.onEvent(appContext, "pressOnlineImage");
	}

	public void trackUGCImage() {
		MobclickAgent.onEvent(appContext, "UGCImage");
	}

	public void trackOpenBook(String bookGuid) {
		// Does not go through Umeng. The open is handed to BookJsonBuilder's singleton with only
		// the book GUID, and no channel id is attached.
		BookJsonBuilder.getInstance().addOpenBook(bookGuid);
	}

	public void trackDownloadClick(String bookGuid, String pageNo) {
		// Reads the channel id from the application object. The cast requires
		// getApplicationContext to return MainApplication; otherwise a ClassCastException is
		// thrown before anything is recorded.
		String channelType = ((MainApplication) appContext.getApplicationContext())
				.getChannelId();

		BookJsonBuilder.getInstance().addDownloadClick(bookGuid, pageNo, channelType);
	}

	public void trackUGCClick(String bookGuid, String pageNo, String dbdUGCId, String ugcContentType) {
		String channelType = ((MainApplication) appContext.getApplicationContext())
				.getChannelId();
		// Uses the same channel lookup as trackDownloadClick. The UGC id and content type are
		// passed through unchanged as strings.
		BookJsonBuilder.getInstance().addUGCClick(bookGuid, pageNo, dbdUGCId,
				ugcContentType, channelType);
	}

	public void trackHotPointClick(String bookGuid, String pageNo, String hotPointId,
			boolean isJoyHotPoint, String hotPointCategory) {
		String channelType = ((MainApplication) appContext.getApplicationContext())
				.getChannelId();
		// isJoyHotPoint and the category are forwarded as given. This method and the three
		// BookJsonBuilder methods above are the only ones that record data outside Umeng.
		BookJsonBuilder.getInstance().addHotPointClick(bookGuid, pageNo, hotPointId,
				isJoyHotPoint, hotPointCategory, channelType);
	}

	public void trackBookDetailClickDownload() {
		MobclickAgent.onEvent(appContext, "BookDetailClickDownload");
	}

	public void trackLongpressBookEditor() {
		MobclickAgent.onEvent(appContext, "LongpressBookEditor");
	}

	public void trackReadHistoryLongpressBookEditor() {
		MobclickAgent.onEvent(appContext, "ReadHistoryLongpressBookEditor");
	}

	public void trackPressScanChannelButton() {
		MobclickAgent.onEvent(appContext, "PressScanChannelButton");
	}

	public void trackPressARScanPutButton() {
		MobclickAgent.onEvent(appContext, "PressARScanPutButton");
	}

	public void trackPressARScanViewDetailButton() {
		MobclickAgent.onEvent(appContext, "PressARScanViewDetailButton");
	}

	public void trackPressBookshelfLastestReadingButton() {
		MobclickAgent.onEvent(appContext, "PressBookshelfLastestReadingButton");
	}

	public void trackPressFilterButton() {
		MobclickAgent.onEvent(appContext, "PressFilterButton");
	}

	public void trackPressBookshelfLikeButton() {
		MobclickAgent.onEvent(appContext, "PressBookshelfLikeButton");
	}

	public void trackPressEditButton() {
		MobclickAgent.onEvent(appContext, "PressEditButton");
	}

	public void trackPressRenewbooks() {
		MobclickAgent.onEvent(appContext, "PressRenewbooks");
	}

	public void trackPressDIYbookButton() {
		MobclickAgent.onEvent(appContext, "PressDIYbookButton");
	}

	public void trackPressDeleteInBookshelfLastestReading() {
		MobclickAgent
				.onEvent(appContext, "PressDeleteButtonnInBookshelfLastestReading");
	}

	public void trackPressDeleteOKInBookshelfLastestReading() {
		MobclickAgent
				.onEvent(appContext, "PressDeleteOKButtonInBookshelfLastestReading");
	}

	public void trackPressDeleteInBookshelfDownloaded() {
		MobclickAgent.onEvent(appContext, "PressDeleteButtonnInBookshelfDownloaded");
	}

	public void trackPressDeleteOKInBookshelfDownloaded() {
		MobclickAgent
				.onEvent(appContext, "PressDeleteOKButtonInBookshelfDownloaded");
	}

	public void trackPressDeleteInBookshelfLike() {
		MobclickAgent.onEvent(appContext, "PressDeleteButtonnInBookshelfLike");
	}

	public void trackPressNoLikeDeleteInBookshelfLike() {
		// The ampersand is part of the event id string and is sent as written.
		MobclickAgent
				.onEvent(appContext, "PressNoLike&DeleteButtonnInBookshelfLike");
	}

	public void trackPressItemBookCoverButton() {
		MobclickAgent.onEvent(appContext, "PressItemBookCoverButton");
	}

	public void trackPressQRcodeScanButton() {
		MobclickAgent.onEvent(appContext, "PressQRcodeScanButton");
	}

	public void trackPressARScanButton() {
		MobclickAgent.onEvent(appContext, "PressARScanButton");
	}

	public void trackBookshelfClick() {
		MobclickAgent.onEvent(appContext, "Bookshelf_Click");
	}

	public void trackBookshelfTopRightMenuClick() {
		MobclickAgent.onEvent(appContext, "Bookshelf_TopRightMenu_Click");
	}

	public void trackBookStoreRecommendClick() {
		MobclickAgent.onEvent(appContext, "BookStore_Recommend_Click");
	}

	public void trackBookStoreSpecialItemBookCoverClick() {
		MobclickAgent.onEvent(appContext, "BookStore_SpecialItemBookCover_Click");
	}

	public void trackBookStoreReturnScanShake() {
		MobclickAgent.onEvent(appContext, "BookStore_returnScan_shake");
	}

	public void trackPressOnlineModel() {
		MobclickAgent.onEvent(appContext, "pressOnlineModel");
	}

	public void trackPressOnlineVideo() {
		MobclickAgent.onEvent(appContext, "pressOnlineVideo");
	}

	public void trackPressOnlineWebsite() {
		MobclickAgent.onEvent(appContext, "pressOnlineWebsite");
	}

	public void trackPressOnlineUGCAudio() {
		MobclickAgent.onEvent(appContext, "pressOnlineUGCAudio");
	}

	public void trackPressOnlineUGCImage() {
		MobclickAgent.onEvent(appContext, "pressOnlineUGCImage");
	}

	public void trackPressOnlineUGCVideo() {
		MobclickAgent.onEvent(appContext, "pressOnlineUGCVideo");
	}

	public void trackPressOnlineUGCWebsite() {
		MobclickAgent.onEvent(appContext, "pressOnlineUGCWebsite");
	}

	public void trackPressRecordVideo() {
		MobclickAgent.onEvent(appContext, "pressRecordVideo");
	}

	public void trackPressContinueTakePhoto() {
		MobclickAgent.onEvent(appContext, "pressContinueTakePhoto");
	}

	public void trackPressTakePhotoShare() {
		MobclickAgent.onEvent(appContext, "pressTakePhotoShare");
	}

	public void trackPressShareFromAbout() {
		MobclickAgent.onEvent(appContext, "pressShareFromAbout");
	}

	public void trackPressShareFromBookStore() {
		MobclickAgent.onEvent(appContext, "pressShareFromBookStore");
	}

	public void trackPressShareFromBookDetail() {
		MobclickAgent.onEvent(appContext, "pressShareFromBookDetail");
	}

	public void trackPressShareFromOffline() {
		MobclickAgent.onEvent(appContext, "pressShareFromOffline");
	}

	public void trackPressShareFromOnline() {
		MobclickAgent.onEvent(appContext, "pressShareFromOnline");
	}

	public void trackPressContinueRead() {
		MobclickAgent.onEvent(appContext, "pressContinueRead");
	}

	public void trackPressChangeMarker() {
		MobclickAgent.onEvent(appContext, "pressChangeMarker");
	}

	public void trackPressScanGallery() {
		MobclickAgent.onEvent(appContext, "pressScanGallery");
	}

	public void trackPressCheckIn() {
		MobclickAgent.onEvent(appContext, "pressCheckIn");
	}

	public void trackPressFullScreen() {
		MobclickAgent.onEvent(appContext, "pressFullScreen");
	}

	public void trackUploadDiyBook() {
		MobclickAgent.onEvent(appContext, "uploadDiyBook");
	}

	public void trackPressDIYUnderGraph() {
		MobclickAgent.onEvent(appContext, "pressDIYUnderGraph");
	}

	public void trackClickPlus() {
		MobclickAgent.onEvent(appContext, "ClickPlus");
	}

	public void trackCheckIn() {
		MobclickAgent.onEvent(appContext, "checkIn");
	}

	public void trackMyGradeButtonClick() {
		MobclickAgent.onEvent(appContext, "MyGradeButtonClick");
	}

	public void trackCircularButtonClickDownload() {
		MobclickAgent.onEvent(appContext, "CircularButtonClickDownload");
	}

	public void trackUGCRecording() {
		MobclickAgent.onEvent(appContext, "UGCRecording");
	}

	public void trackFloorSeeMoreButton(String value) {
		// Uses the three-argument onEvent, which attaches the value string to the event. Different
		// values are therefore all reported under the single PressFloorSeeMoreButton id.
		MobclickAgent.onEvent(appContext, "PressFloorSeeMoreButton", value);
	}

	public void trackDreamCircleAddClick() {
		// The DreamCircle methods below share the DreamCircle_ prefix only in their id strings;
		// nothing in this class groups or links them.
		MobclickAgent.onEvent(appContext, "DreamCircle_Add_Click");
	}

	public void trackDreamCirclePublishClick() {
		MobclickAgent.onEvent(appContext, "DreamCircle_Publish_Click");
	}

	public void trackDreamCircleDetailClick() {
		MobclickAgent.onEvent(appContext, "DreamCircle_Detail_Click");
	}

	public void trackDreamCircleCommentClick() {
		MobclickAgent.onEvent(appContext, "DreamCircle_Comment_Click");
	}

	public void trackDreamCircleLikeClick() {
		MobclickAgent.onEvent(appContext, "DreamCircle_Like_Click");
	}

	public void trackDreamCircleForwardingClick() {
		MobclickAgent.onEvent(appContext, "DreamCircle_Forwarding_Click");
	}

	public void trackDreamCircleToptopicClick() {
		MobclickAgent.onEvent(appContext, "DreamCircle_Toptopic_Click");
	}

	public void trackDreamCircleTopicShareClick() {
		MobclickAgent.onEvent(appContext, "DreamCircle_TopicShare_Click");
	}

	public void trackDreamCircleBookClick() {
		MobclickAgent.onEvent(appContext, "DreamCircle_Book_click");
	}

	public void trackMyMenuEditMyInfoClick() {
		MobclickAgent.onEvent(appContext, "MyMeun_EditMyInfo_Click");
	}

	public void trackBookStoreReadScanClick() {
		MobclickAgent.onEvent(appContext, "BookStore_ReadScan_Click");
	}

	public void trackReadingPagePressDownload() {
		MobclickAgent.onEvent(appContext, "Reading_page_pressDownload");
	}

	public void trackReadingPagePressChange() {
		MobclickAgent.onEvent(appContext, "Reading_page_pressChange");
	}

	public void trackMyMessageGuide() {
		MobclickAgent.onEvent(appContext, "myMessage_guide");
	}

	public void trackTimeSetting() {
		MobclickAgent.onEvent(appContext, "time_setting");
	}

	public void trackUGCVideo() {
		MobclickAgent.onEvent(appContext, "UGCVideo");
	}

	public void trackItemButton(String value) {
		// Like trackFloorSeeMoreButton, this attaches the caller's value to a fixed id. The other
		// value-taking methods below follow the same pattern.
		MobclickAgent.onEvent(appContext, "PressItemButton", value);
	}

	public void trackPressUGCFaceRecord() {
		MobclickAgent.onEvent(appContext, "pressUGCFaceRecrod");
	}

	public void trackTypeButton(String value) {
		MobclickAgent.onEvent(appContext, "PressTypeButton", value);
	}

	public void trackPressUGCAddPage() {
		MobclickAgent.onEvent(appContext, "pressUGCAddPage");
	}

	public void trackTasteButton(String value) {
		MobclickAgent.onEvent(appContext, "PressTasteButton", value);
	}

	public void trackPressUGCAddComment() {
		MobclickAgent.onEvent(appContext, "pressUGCAddComment");
	}

	public void trackPressButton(String value) {
		// The id sent is PressPressButton, exactly as written, not the method name.
		MobclickAgent.onEvent(appContext, "PressPressButton", value);
	}

	public void trackUGCWeb() {
		MobclickAgent.onEvent(appContext, "UGCWeb");
	}

	public void trackItemListSearchButton(String value) {
		MobclickAgent.onEvent(appContext, "pressItemListSearchButton", value);
	}

	public void trackPressUGC() {
		MobclickAgent.onEvent(appContext, "pressUGC");
	}

	public void trackBannerButton(String value) {
		MobclickAgent.onEvent(appContext, "PressBannerButton", value);
	}

	public void trackChangeUserHeadImage() {
		MobclickAgent.onEvent(appContext, "changeUserHeadImage");
	}

	public void trackRemindTime(String value) {
		// The reminder time arrives as a ready-made string; any formatting of it is left to the
		// caller.
		MobclickAgent.onEvent(appContext, "remind_time", value);
	}

	public void trackChangeUserNickName() {
		MobclickAgent.onEvent(appContext, "changeUserNickName");
	}

	public void trackChangeUserAge() {
		MobclickAgent.onEvent(appContext, "changeUserAge");
	}

	public void trackChangeUserGender() {
		MobclickAgent.onEvent(appContext, "changeUserGender");
	}

	public void trackChangeUserGrade() {
		MobclickAgent.onEvent(appContext, "changeUserGrade");
	}

	public void trackChangeUserAttention() {
		MobclickAgent.onEvent(appContext, "changeUserAttention");
	}

	public void trackCancelChildInfoEdit() {
		MobclickAgent.onEvent(appContext, "cancelChildInfoEdit");
	}

	public void trackFinishChildInfoEdit() {
		MobclickAgent.onEvent(appContext, "finishChildInfoEdit");
	}

	public void trackBindPhone() {
		MobclickAgent.onEvent(appContext, "bindPhone");
	}

	public void trackForgetPassword() {
		MobclickAgent.onEvent(appContext, "forgetPassword");
	}

	public void trackLoginRegisterDeclare() {
		MobclickAgent.onEvent(appContext, "loginRegisterDeclare");
	}

	public void trackCreatNewBook() {
		MobclickAgent.onEvent(appContext, "creatNewBook");
	}

	public void trackBookMyQrcodeClick() {
		MobclickAgent.onEvent(appContext, "bookMyQrcodeClick");
	}

	public void trackBuyMXZ() {
		MobclickAgent.onEvent(appContext, "buyMXZ");
	}

	public void trackBuyMXB() {
		MobclickAgent.onEvent(appContext, "buyMXB");
	}

	public void trackRankClick() {
		MobclickAgent.onEvent(appContext, "rankClick");
	}

	public void trackMyLevel() {
		MobclickAgent.onEvent(appContext, "myLevel");
	}

	public void trackMyTask() {
		MobclickAgent.onEvent(appContext, "myTask");
	}

	public void onActivateSuccess() {
		// Named differently from the track methods, but it sends a plain activateSuccess event in
		// the same way.
		MobclickAgent.onEvent(appContext, "activateSuccess");
	}

	public void trackKeywordClick() {
		MobclickAgent.onEvent(appContext, "keywordClick");
	}

	public void trackMoneyStoreClick() {
		MobclickAgent.onEvent(appContext, "moneyStoreClick");
	}

	public void trackShareApp() {
		MobclickAgent.onEvent(appContext, "shareApp");
	}
}
