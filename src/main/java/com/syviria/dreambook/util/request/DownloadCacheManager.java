/*
 * Keeps download bookkeeping for books: an in-memory map of downloaded byte counts per book key,
 * backed by cache-progress rows in DatabaseHelper, plus writes of load state, percent and load
 * info, shelf records and a server call that records a download. getProgress fills the map from
 * the summed database rows the first time a key is asked for, and addProgress then either replaces
 * or adds to that entry. removeBook and clearCache drop both the stored rows and the map entry.
 * The database calls for progress, state and percent run inside a shared lock object, while the
 * map itself is read and written outside it. One instance is created on first use and takes the
 * application object as context until setContext replaces it.
 */
package com.syviria.dreambook.util.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.bus.PurchaseManager;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.CacheProgress;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存信息管理类
 */
public class DownloadCacheManager {
	/**
	 * Created on the first getInstance call and kept in this static field afterwards.
	 */
	private static DownloadCacheManager instance = null;

	/**
	 * Held around the DatabaseHelper calls in the save, get and remove methods, so these calls
	 * from different threads run one at a time.
	 */
	private Object lock = new Object();
	private Context context;

	/**
	 * Bytes downloaded so far, keyed by book GUID or its part2_ form; filled from the database by
	 * getProgress and overwritten by addProgress with force.
	 */
	private Map<String, Long> progressMap = new HashMap<>();


	/**
	 * The application object is the default context, so the error dialog in recordDownload can
	 * appear only after setContext supplies an Activity.
	 */
	private DownloadCacheManager(){
		super();
		this.context = MainApplication.getInstance();
	}

	public static DownloadCacheManager getInstance(){
		// The first call creates the instance; every later call returns the same object.
		if (instance == null)
			instance = new DownloadCacheManager();

		return instance;
	}

	/**
	 * 返回书的解锁类型
	 * @param book
	 * @return
	 */
	private int resolveUnlockType(Book book) {

		// A stored purchase record takes priority over the unlock type carried by the book itself.
		PurchaseBook purchaseBook =  PurchaseManager.getInstance().findPurchase(book.getGUID());
		int unlockType = purchaseBook != null ? purchaseBook.getUnlockType() : book.getUnlockType();

		// Type 3 is reported as 0, e.g. a purchase with unlockType 3 yields 0, while 2 stays 2.
		if (unlockType == 3)
			unlockType = 0;

		return unlockType;
	}


	/**
	 * Deletes the cache-progress rows for this guid and bookContent under the lock, and does
	 * nothing when no context is set.
	 */
	private void saveString(String guid,String bookContent){
		if(context == null){
			return;
		}else{
			synchronized(lock){
				DatabaseHelper.getInstance(context).deleteCacheProgress(guid,bookContent);
			}
		}
	}

	/**
	 * 将guid拼接一个part2_
	 * @param guid
	 * @return
	 */
	public static String toPartKey(String guid) {

		// e.g. "abc" becomes "part2_abc", the key used for the second part of a book.
		return "part2_" + guid;
	}

	/**
	 * 去掉guid中的修饰
	 * @param guid
	 * @return
	 */
	public static String fromPartKey(String guid) {

		// Removes every occurrence of the prefix, so "part2_abc" gives "abc" and a key without the
		// prefix comes back unchanged.
		return guid.replaceAll("part2_", "");
	}

	/**
	 * 获取资源文件大小，单位为字节B
	 * @param fileUrl
	 * @return
	 * @throws IOException
	 */
	public long fetchContentLength(String fileUrl) throws IOException {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(AppUtils2.getInstance().encodeUrl(fileUrl));
			urlConnection = (HttpURLConnection) url.openConnection();
			// getContentLength gives -1 when the header is absent; any status of 400 or above
			// overrides the length with -2, so a server error reads -2 and an unknown size reads
			// -1.
			int length = urlConnection.getContentLength();
			int responseCode = urlConnection.getResponseCode();
			if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST){
				length = -2;
			}
			return length;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The connection is closed on every path, including after a rethrown exception.
			if(urlConnection != null){
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Replacing the context changes where later database calls and broadcasts go, and whether
	 * recordDownload can show its dialog.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 记录下载 用于统计
	 * @param book
	 */
	public void recordDownload(final Book book){

		// Posts the book's first activation id as codeId; the response is handled later in the
		// listener, not in this method.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.ADD_DOWNLOAD_RECORD_NEW, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtil.logDebug("onResponse");

						// On a failed header the local purchase is removed and the purchase sync
						// state is refreshed for the logged-in user's device; the method returns
						// before the Body is read.
						if(ResponseChecker.isFailed(response)){
							PurchaseManager.getInstance().removePurchase(book.getGUID());

							// The dialog is built only on an Activity context; with any other
							// context the server message is not shown.
							if (context instanceof Activity) {
								try {
									String errMsg = response.getJSONObject("Header").getString("ErrMsg");
									DialogHelper.defaultDialog(context)
											.getBuilder()
											.cancelable(true)
											.canceledOnTouchOutside(true)
											.content(errMsg)
											.positiveText("我知道了")
											.onPositive(new MaterialDialog.SingleButtonCallback() {
												@Override
												public void onClick(MaterialDialog dialog, DialogAction which) {
													dialog.dismiss();
												}
											})
											.show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							int userId = DatabaseHelper.getInstance(context).getLoginUserId();
							String deviceId = UserDeviceStore.getInstance().getDeviceId(context, String.valueOf(userId));
							PurchaseManager.getInstance().updateSyncState(deviceId, String.valueOf(userId), true, null);
							return;
						}
						else {

							// Unlock types 1 and 4 are not stored as purchases; any other type is
							// stored with the value from resolveUnlockType.
							if(book.getUnlockType() != 1 && book.getUnlockType() != 4){
								PurchaseBook purchaseBook = BookConverter.toPurchaseBook(book);
								purchaseBook.setUnlockType(resolveUnlockType(book));
								PurchaseManager.getInstance().addPurchase(purchaseBook);
							}

							// 解锁类型不为0时，更新激活状态
							if (book.getUnlockType() != 0) {
								BookActivation bookActivation = new BookActivation();
								bookActivation.setBookGUID(book.getGUID());
								bookActivation.setActivatState(0);
								BookActivationStore.getInstance().saveActivation(context, bookActivation);
							}
						}

						// Reached only on success; the decoded Body's lastCount, 0 when absent, is
						// broadcast as surplusTimes with the book GUID.
						String responseBody = ResponseDecoder.decode(response.optString("Body"));

						try {
							JSONObject jsonObject=new JSONObject(responseBody);
							int lastCount = jsonObject.optInt("lastCount");

							Intent intent=new Intent("action_unlock_book");
							intent.putExtra("guid", book.getGUID());
							intent.putExtra("surplusTimes", lastCount);
							context.sendBroadcast(intent);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors are only logged; no purchase or activation state changes.
				LogUtil.logVolleyError(error, "URLS.ADD_DOWNLOAD_RECORD_NEW");
			}
		}) {
			@Override
			public byte[] getBody() {
				// Volley calls getBody when the request is sent, so codeId is read from the book
				// at that moment.
				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("codeId",book.getActivationFirstId());
				return encodeBody(map);
			}
		};

		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * recordDownloadWithCallback makes exactly one call here per server response or network error.
	 */
	public interface RecordCallback{

		void onSuccess();
		void onFailure(String errMsg);
	}

	/**
	 * 记录下载 用于统计（带结果回调）
	 * @param book
	 * @param callback
	 */
	public void recordDownloadWithCallback(final Book book, final RecordCallback callback){

		// Same flow as recordDownload, but results go to callback instead of a dialog; callback
		// must not be null. Network errors are logged and reported through onFailure.
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.ADD_DOWNLOAD_RECORD_NEW, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtil.logDebug("onResponse");

						if(ResponseChecker.isFailed(response)){
							// The header is reparsed from its string form; if that fails errorCode
							// stays -1 and the message stays empty, so the failure branch is
							// taken.
							String header = response.optString("Header");

							int errorCode = -1;
							String errorMsg = "";

							try {
								JSONObject headerJson = new JSONObject(header);
								errorCode = headerJson.optInt("ErrCode");
								errorMsg = headerJson.optString("ErrMsg");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Code 100010 is treated as success, but the local purchase is kept as
							// it is and no activation update or broadcast follows.
							if (errorCode == 100010) {

								callback.onSuccess();
							}
							else {
								PurchaseManager.getInstance().removePurchase(book.getGUID());

								int userId = DatabaseHelper.getInstance(context).getLoginUserId();
								String deviceId = UserDeviceStore.getInstance().getDeviceId(context, String.valueOf(userId));
								PurchaseManager.getInstance().updateSyncState(deviceId, String.valueOf(userId), true, null);

								// The server message is passed through and may be empty.
								callback.onFailure(errorMsg);
							}
							return;
						}
						else {

							if(book.getUnlockType() != 1 && book.getUnlockType() != 4){
								PurchaseBook purchaseBook = BookConverter.toPurchaseBook(book);
								purchaseBook.setUnlockType(resolveUnlockType(book));
								PurchaseManager.getInstance().addPurchase(purchaseBook);
							}

							// 解锁类型不为0时，更新激活状态
							if (book.getUnlockType() != 0) {
								BookActivation bookActivation = new BookActivation();
								bookActivation.setBookGUID(book.getGUID());
								bookActivation.setActivatState(0);
								BookActivationStore.getInstance().saveActivation(context, bookActivation);
							}

							// onSuccess runs before the Body is parsed and the unlock broadcast is
							// sent.
							callback.onSuccess();
						}

						String responseBody = ResponseDecoder.decode(response.optString("Body"));

						try {
							JSONObject jsonObject=new JSONObject(responseBody);
							int lastCount = jsonObject.optInt("lastCount");

							Intent intent=new Intent("action_unlock_book");
							intent.putExtra("guid", book.getGUID());
							intent.putExtra("surplusTimes", lastCount);
							context.sendBroadcast(intent);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.logVolleyError(error, "URLS.ADD_DOWNLOAD_RECORD_NEW");
				// getMessage may be null, in which case an empty string is passed.
				callback.onFailure(error != null && error.getMessage() != null ? error.getMessage() : "");
			}
		}) {
			@Override
			public byte[] getBody() {
				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("codeId",book.getActivationFirstId());
				return encodeBody(map);
			}
		};

		RequestQueueManager.getInstance().addRequest(request);
	}

	/**
	 * 保存下载信息
	 * @param loadInfor
	 */
	public void saveLoadInfor(LoadInfor loadInfor){
		// Looks up the row by book GUID first, so a second save for the same GUID becomes an
		// update rather than an insert.
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(this.context);
		LoadInfor _loadInfor = databaseHelper.getLoadInfor(loadInfor.getBookGUID());
		if(_loadInfor == null){
			databaseHelper.insertLoadInfor(loadInfor);
		}else{
			databaseHelper.updateLoadInfor(loadInfor);
		}
	}

	/**
	 * saveFloat, saveInt and saveLong write only the database; progressMap is untouched, so
	 * getProgress keeps returning its cached total until the entry is removed or forced.
	 */
	public void saveFloat(String guid,float content){
		synchronized(this.lock){
			DatabaseHelper.getInstance(this.context).updateDownloadPercent(guid, content);
		}
	}

	public void saveInt(String guid,int content){
		synchronized(this.lock){
			DatabaseHelper.getInstance(this.context).updateLoadState(guid,content);
		}
	}

	public void saveLong(String guid,long currentDownloadedSize, String keyForYmzx){
		synchronized(this.lock){
			DatabaseHelper.getInstance(this.context).saveCacheProgress(keyForYmzx, guid, currentDownloadedSize);
		}
	}

	/**
	 * e.g. with 500 cached for a key, addProgress(key, 200, false) stores 700 while force stores
	 * 200; a missing key always takes the passed value.
	 */
	public void addProgress(final String bookGuid, final long progress, boolean force) {

		if (this.progressMap == null) return;

		final long _progress;
		if (force || this.progressMap.get(bookGuid) == null) {
			_progress = progress;
		}
		else {
			_progress = this.progressMap.get(bookGuid) + progress;
		}

		this.progressMap.put(bookGuid, _progress);
	}

	/**
	 * Deletes the stored rows, drops the map entry, then getProgress reloads the entry from
	 * whatever rows remain; its return value is discarded.
	 */
	public void clearCache(String guid, String bookContent){
		saveString(guid,bookContent);
		removeProgress(guid);
		getProgress(guid);
	}

	/**
	 * 将book上架至书架，书架信息为书架管理用
	 * @param note
	 * @param loadState
	 * @param isHead
	 * @return
	 */
	public boolean saveBookToShelf(Book note,int loadState,boolean isHead){
		// Returns true only when a new shelf record was created; an existing record is updated and
		// false is returned.
		note.setIsNeedUpdate(false);
		Book bookrecord = DatabaseHelper.getInstance(this.context).getBookByGuid(note.getGUID());

		if(bookrecord == null){
			// The new record copies selected fields from note, with load type 1 and shelf type 7
			// fixed and a readTime of 0 replaced by the current time.
			Book obook = new Book();
			obook.setBookName( note.getBookName() );
			obook.setGUID( note.getGUID() );
			obook.setISBN( note.getISBN() );
			obook.setBookSize( note.getBookSize() );
			obook.setLoadState( loadState );
			obook.setReadTime(note.getReadTime() == 0 ? System.currentTimeMillis() : note.getReadTime() );

			obook.setPressID( note.getPressID() );
			obook.setPressName( note.getPressName() );
			obook.setBookType( note.getBookType() );
			obook.setCoverImagePath( note.getCoverImagePath() );
			obook.setCreateDate( note.getCreateDate() );
			obook.setFileListURL( note.getFileListURL() );
			obook.setBookTagList( note.getBookTagList() );
			obook.setBookListID( note.getBookListID() );
			obook.setLoadType( 1 );
			obook.setBookAuthor(note.getBookAuthor());
			obook.setLockedPage(note.getLockedPage());
			obook.setBookPrice(note.getBookPrice());
			obook.setUnlockType(note.getUnlockType());
			// Head books go one above the current maximum order index, others one below the
			// minimum, e.g. with indices 3 to 8 head gives 9 and tail gives 2; the download index
			// is always one below the current minimum.
			obook.setOrderIndex(isHead ? ShelfBookQuery.getInstance().getMaxOrderIndex(this.context) + 1
					: ShelfBookQuery.getInstance().getMinOrderIndex(this.context) - 1 );
			obook.setDownloadIndex(ShelfBookQuery.getInstance().getMinDownloadIndex(this.context) - 1 );
			obook.setCreaterUserID(note.getCreaterUserID());

			obook.setShelfType(7);

			obook.setBookCategory(note.getBookCategory());
			obook.setFreeByScan(note.isFreeByScan());
			obook.setActivationFirstId(note.getActivationFirstId());

			//保存到数据库
			DatabaseHelper.getInstance(this.context).saveBookRecord( obook );

			return true;
		}
		else{
			//如果已存在书架中，则只需更细书的下载进度
			bookrecord.setDownloadPercent( 0 );
			bookrecord.setBookCategory(note.getBookCategory());
			bookrecord.setIsNeedUpdate( false );
			bookrecord.setShelfType(7);
			DatabaseHelper.getInstance(this.context).updateBook(bookrecord);
			return false;
		}

	}

	/**
	 * 通过guid从数据库查找缓存的下载进度
	 * @param guid
	 * @return
	 */
	public long getLong(String guid){
		// With no context, -1 is returned instead of a stored value.
		if(context == null) return -1;
		synchronized(this.lock){
			return DatabaseHelper.getInstance(context).getCacheProgressValue(guid);
		}
	}

	public void clearProgress() {
		if (this.progressMap != null)
			this.progressMap.clear();
	}

	/**
	 * Deletes every cache-progress row for the GUID and drops the in-memory total, so the next
	 * getProgress rereads the database.
	 */
	public void removeBook(String guid) {
		if(context == null){
			return;
		}else{
			synchronized(lock){
				DatabaseHelper.getInstance(context).deleteCacheProgressByGuid(guid);
				removeProgress(guid);
			}
		}
	}

    /**
     * 获取下载进度
     *
     * @param bookGuid 书ID，子版加上前缀part2_
     */
    public long getProgress(final String bookGuid) {

		if (this.context == null) return 0;
        if (this.progressMap == null) return 0;

		// A cached entry is returned without a database read, so rows written later through
		// saveLong are not seen until the entry is removed or forced.
		Long size = this.progressMap.get(bookGuid);
		if(size == null){
			// On a miss the key's rows are summed, e.g. rows of 300 and 450 give 750, which is
			// cached with force; a null list returns 0 and caches nothing, so the next call
			// queries again.
			List<CacheProgress> cpList = DatabaseHelper.getInstance(context).getCacheProgressList(bookGuid);
			if(cpList != null){
				long s = 0;
				for(CacheProgress cp : cpList){
					s += cp.getProgress();
				}

				this.addProgress(bookGuid, s, true);
				return s;
			}else{
				return 0;
			}
		}else{
			return size;
		}
    }

    public void removeProgress(final String bookGuid) {
        if (this.progressMap != null)
            this.progressMap.remove(bookGuid);
    }
}
