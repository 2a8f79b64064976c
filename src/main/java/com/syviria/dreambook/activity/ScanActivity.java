/*
 * Reads book codes from the camera or from an image file, looks the books up, and offers to
 * activate, download or open them. A camera hit enters through onScanResult, which filters by
 * symbol type, network and a one-second repeat window. It then resolves QR payloads or ISBN/EAN
 * barcodes on a background thread into the shared book and bookList fields, and posts
 * showScanResult to the UI thread. showScanResult compares those books with the local database and
 * picks a dialog; the dialog buttons call handleBookAction or handleBookList, which check network
 * and disk before activating, moving and downloading books. The activity passes itself to
 * ActivationManager and implements its listener callbacks, which set coinCount, activateState and
 * the result fields that later dialogs read.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.PurchaseManager;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.PurchaseBook;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.util.ActivationManager;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookCollectionManager;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookInfoFetcher;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.JsonParser;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.NewDownloadListFetcher;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.SerialBindManager;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.request.DownloadManager2;

import java.util.HashMap;
import java.util.List;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.Symbol;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends BaseScanActivity implements View.OnClickListener,
		ActivationManager.ActivationListener, ActivationManager.RequestListener, ActivationManager.CoinListener {

	/**
	 * Caller tag from the "fromwhere" extra. "bookStore" and "fromBook" decide whether a download
	 * action opens the bookshelf or returns RESULT_OK and closes. "fromDeblocking" hides the
	 * gallery button, and "fromPrivateLetter" triggers an image scan at start.
	 */
	private String fromWhere;
	/**
	 * Kind of QR code last parsed: "cid", "a_c" or still empty. It selects the rules in
	 * activateBook, routeBook and queueBooksForDownload, and the source number given to
	 * DownloadManager2: 17 for "a_c" and 18 otherwise.
	 */
	private String codeType = "";
	private boolean isTestBook = false; // 标准试用教材
	private String scanKind = ""; // 二维码类型（isbn or qr）

	/**
	 * GUID from the "BookGUID" extra. showScanResult(List) only records a download when its list
	 * contains this GUID, and checkActivationStatus receives it together with an activation code.
	 */
	private String bookGuid;
	/**
	 * Read from "is_external_unlock", default true. When false, onBooksLoaded goes straight to the
	 * activate dialog and releaseCamera activates the first listed book and closes, instead of
	 * showing scan results.
	 */
	private boolean isExternalUnlock;
	private boolean isOfflineUnlock = false;
	/**
	 * Written by the success callback of NewDownloadListFetcher and read right after the fetch
	 * call returns, to decide whether book info is saved through BookInfoStore.
	 */
	private String bookInfo = "";
	/**
	 * Set by onUsageUpdated; when it is 0, onBooksLoaded asks for school and teacher names instead
	 * of showing the results.
	 */
	private int activateState;
	/**
	 * Time of the last accepted click; onClick drops clicks that come less than 800 ms after it.
	 */
	private long lastClickTime;
	/**
	 * Count from onUsageUpdated that is formatted into the activation and code-exceed dialogs;
	 * with 0, showActivateDialog offers only cancel.
	 */
	private int coinCount;
	/**
	 * Compared with the current time in onScanResult to drop hits less than 1000 ms apart.
	 */
	private long lastScanTime; // 上次扫描时间

	/**
	 * Value of the "a_c" key from the last QR code, stored even when empty; the activate dialog
	 * and the school-info dialog send it with presenter.activateBook.
	 */
	private String activeCode;
	private String privateLetterImagePath;
	/**
	 * Single-book result of the last lookup. onScanResult clears it and bookList, the background
	 * thread fills them, and showScanResult reads them on the UI thread.
	 */
	private Book book;
	/**
	 * Multi-book result of the last lookup; when it is non-null, showScanResult uses the list path
	 * and ignores book.
	 */
	private List<Book> bookList;
	/**
	 * Format of the comma-separated QR code last read; it picks the lookup in the preview, audit
	 * or published switch of onScanResult.
	 */
	private ScanType scanType;
	/**
	 * Its lookups return their results directly and are called only from the background thread in
	 * onScanResult.
	 */
	private BookInfoFetcher bookSearcher;
	/**
	 * Runs the activation and code requests; created in initPresenters with this activity as
	 * listener, and given a null context in onDestroy.
	 */
	private ActivationManager presenter;

	/**
	 * Returns the decode divisor as the larger of the rounded height and width ratios. Example:
	 * 3000 high by 2000 wide against 800 by 800 gives round(3.75)=4 and round(2.5)=3, so 4; an
	 * image no larger than 800 on both sides keeps 1.
	 */
	private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// Ratios are taken only when one side exceeds the request, so that ratio is at least round
		// of something above 1 and the result is never below 1.
		if (height > reqHeight || width > reqWidth) {
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		return inSampleSize;
	}

	/**
	 * 扫描二维码图片的方法
	 * @param path
	 */
	private int scanImageFile(String path,int sampleSize){
		// The first pass only fills outWidth and outHeight; in bounds mode decodeFile returns no
		// bitmap, so scanBmp is taken from the second decode.
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		Bitmap scanBmp= BitmapFactory.decodeFile(path, options);
		// 调用上面定义的方法计算inSampleSize值
		options.inSampleSize = calculateSampleSize(options, sampleSize, sampleSize);
		// 使用获取到的inSampleSize值再次解析图片
		options.inJustDecodeBounds = false;
		// The second pass decodes pixels at the reduced size. A null bitmap, such as for a missing
		// file or non-image data, makes the method return 0 as the scanner result.
		scanBmp = BitmapFactory.decodeFile(path, options);
		if (scanBmp == null) {
			// 图片无法解码
			return 0;
		}

		int width=scanBmp.getWidth();
		int height=scanBmp.getHeight();
		// One ARGB int per pixel, stored row by row with a stride equal to the width.
		int[] pixels=new int[width * height];
		scanBmp.getPixels(pixels, 0, width, 0, 0, width, height);

		// The int pixels are wrapped as an RGB4 zbar image and converted to Y800 grayscale before
		// scanning; scanImage's return value is handed back to scanImagePath for sendScanMessage.
		Image barcode=new Image(width, height, "RGB4");
		barcode.setData(pixels);

		int result = mScanner.scanImage(barcode.convert("Y800"));
		// The scaled bitmap is recycled once its pixels have been copied and scanned.
		if(scanBmp!=null){
			scanBmp.recycle();
		}
		return result;
	}

	/**
	 * 检查网络和磁盘空间后，把图书加入书架并下载。
	 * @param b
	 * @param download 为 true 时按 GUID 处理已有的下载
	 * @param addShelf 为 true 时处理完后返回结果并结束页面
	 */
	private void handleBookAction(final Book b, final boolean download, final boolean addShelf) {
        // Without a connected network the method only shows a toast and returns; no dialog opens
        // and scanning is not restarted here.
        DataServiceFacade serviceFacade = DataServiceFacade.getInstance();
        NetworkInfo network = serviceFacade.findConnectedNetwork(this);
        if (network == null) {
            AppUtils2 appUtils = AppUtils2.getInstance();
            appUtils.showShortToast(this, R.string.network_no_connect);
            return;
        }
		final Context context = this;
		MaterialDialog.Builder builder = null;
		// A full disk replaces the whole action with a notice whose button resumes scanning;
		// nothing is activated, moved or queued.
		if(FileUtils.isDiskFull()){
			dismissDialog();
			builder = DialogHelper.createBuilder(context)
					.content(R.string.out_of_disk_space)
					.positiveText(R.string.i_see).onPositive(new MaterialDialog.SingleButtonCallback() {

						@Override
						public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
							restartScanning();
							materialDialog.dismiss();

						}
					});
		}else {

            // On Wi-Fi the steps run at once with no dialog. On any other connection the same
            // steps wait for the confirm button of the mobile-data dialog.
            if (network.getType() == ConnectivityManager.TYPE_WIFI) { // 当前网络是wifi
                // In both branches the book is first passed to promoteCollection and activateBook.
                // download true then hands the existing entry to deleteBook by GUID; false passes
                // the whole book to startBookDownload. The source number is 17 for an "a_c" code
                // and 18 otherwise.
                if (download) {
                    BookCollectionManager.getInstance().promoteCollection(context, b.getGUID());
                    activateBook(b);
                    if ("a_c".equals(codeType)) {
                        DownloadManager2.getInstance(context).deleteBook(b.getGUID(), false, 17);

                    } else {
                        DownloadManager2.getInstance(context).deleteBook(b.getGUID(), false, 18);
                    }
                } else {
                    BookCollectionManager.getInstance().promoteCollection(context, b.getGUID());
                    activateBook(b);
                    if ("a_c".equals(codeType)) {
                        DownloadManager2.getInstance(context).startBookDownload(b, false, 17);
                    } else {
                        DownloadManager2.getInstance(context).startBookDownload(b, false, 18);
                    }
                }

                // After the action, a "bookStore" caller gets the bookshelf and the screen closes.
                // A "fromBook" caller, or any caller when addShelf is true, gets RESULT_OK and a
                // close. Other callers just keep scanning.
                if ("bookStore".equals(fromWhere)) {
                    openBookshelf();
                    finish();
                } else if ("fromBook".equals(fromWhere) || addShelf) {
                    setResult(RESULT_OK);
                    finish();
                }

                // restartScanning still runs after finish(), because finish only asks for the
                // activity to close.
                restartScanning();
                // This return skips the build at the end, where builder would still be null on the
                // Wi-Fi path.
                return;

            } else { // 2G/3G(4G)网络
                // The confirm button repeats the Wi-Fi steps. The later button activates and
                // queues nothing, and only a "fromBook" caller gets RESULT_OK and a close.
                dismissDialog();
                builder = DialogHelper.createLightBuilder(this)
                        .content(R.string.network_2g_3g)
                        .positiveText(R.string.download_now)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                if (download) {
                                    BookCollectionManager.getInstance().promoteCollection(context, b.getGUID());
                                    activateBook(b);
                                    if ("a_c".equals(codeType)) {
                                        DownloadManager2.getInstance(context).deleteBook(b.getGUID(), false, 17);

                                    } else {
                                        DownloadManager2.getInstance(context).deleteBook(b.getGUID(), false, 18);
                                    }
                                } else {
                                    BookCollectionManager.getInstance().promoteCollection(context, b.getGUID());
                                    activateBook(b);
                                    if ("a_c".equals(codeType)) {
                                        DownloadManager2.getInstance(context).startBookDownload(b, false, 17);
                                    } else {
                                        DownloadManager2.getInstance(context).startBookDownload(b, false, 18);
                                    }
                                }

                                if ("bookStore".equals(fromWhere)) {
                                    openBookshelf();
                                    finish();
                                } else if ("fromBook".equals(fromWhere) || addShelf) {
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                restartScanning();
                                materialDialog.dismiss();
                            }
                        }).negativeText(R.string.download_later)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                if ("fromBook".equals(fromWhere)) {
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                restartScanning();
                                materialDialog.dismiss();
                            }
                        });
            }
        }

        // Only the full-disk and mobile-data branches reach this point, and both set builder.
        mDialog = builder.build();
        mDialog.show();
	}

	/**
	 * 根据ResBookInfo设置图书信息
	 */
	private void setBookFromInfo(ResBookInfo resInfo) {
		// 构建Book
		book = new Book();
		// A null resInfo leaves book as a new Book with no fields set; the onScanResult callers
		// pass only non-null info.
		if (null != resInfo) {
			book.setGUID(resInfo.getBookGuid());
			book.setBookName(resInfo.getBookName());
			book.setBookType(resInfo.getBookType());
			book.setDescription(resInfo.getBookDesc());
			book.setCreateDate(resInfo.getCreateTime());
			book.setBookSize(resInfo.getTotalSize());
			book.setCoverImagePath(resInfo.getBookIconUrl());

			// The barcode is stored as the ISBN and the publish id as the press id. Every book
			// built here is marked as not serial-locked.
			book.setISBN(resInfo.getBarCode());
			book.setPressID(resInfo.getPublishID());
			book.setBookTagList(resInfo.getBookTagList());
			book.setBookListID(resInfo.getBookListID());
			book.setSerialLock(false);
		}
	}

	/**
	 * 处理图书列表。
	 * @param bookList
	 * @param download 为 true 时按 GUID 处理已有的下载
	 */
	private void handleBookList(final List<Book> bookList, final boolean download) {
        // Same network and disk checks as handleBookAction, applied to a list of books. Every book
        // is passed to promoteCollection. Only books that are free by scan or have unlock type 0
        // are activated, but all of them are downloaded or resumed.
        DataServiceFacade serviceFacade = DataServiceFacade.getInstance();
        NetworkInfo network = serviceFacade.findConnectedNetwork(this);
        if (network == null) {
            AppUtils2 appUtils = AppUtils2.getInstance();
            appUtils.showShortToast(this, R.string.network_no_connect);
            return;
        }
		final Context context = this;
		MaterialDialog.Builder builder = null;
		if(FileUtils.isDiskFull()){
			dismissDialog();
			builder = DialogHelper.createBuilder(context)
					.content(R.string.out_of_disk_space)
					.positiveText(R.string.i_see).onPositive(new MaterialDialog.SingleButtonCallback() {

						@Override
						public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
							restartScanning();
							materialDialog.dismiss();

						}
					});
		}else {

            if (network.getType() == ConnectivityManager.TYPE_WIFI) { // 当前网络是wifi
                if (download) {
                    // With download true each book's existing entry goes to deleteBook by GUID;
                    // the free check changes only whether activateBook runs first.
                    for (Book book : bookList) {
                        BookCollectionManager.getInstance().promoteCollection(context, book.getGUID());
                        if (book.isFreeByScan() || (book.getUnlockType() == 0)) { // 免费解锁
                            activateBook(book);

                            if ("a_c".equals(codeType)) {
                                DownloadManager2.getInstance(context).deleteBook(book.getGUID(), false, 17);

                            } else {
                                DownloadManager2.getInstance(context).deleteBook(book.getGUID(), false, 18);
                            }
                        } else {
                            if ("a_c".equals(codeType)) {
                                DownloadManager2.getInstance(context).deleteBook(book.getGUID(), false, 17);

                            } else {
                                DownloadManager2.getInstance(context).deleteBook(book.getGUID(), false, 18);
                            }
                        }
                    }
                } else {
                    // With download false each book object is passed to startBookDownload, using
                    // 17 for "a_c" codes and 18 otherwise.
                    for (Book book : bookList) {
                        BookCollectionManager.getInstance().promoteCollection(context, book.getGUID());
                        if (book.isFreeByScan() || (book.getUnlockType() == 0)) { // 免费解锁
                            activateBook(book);

                            if ("a_c".equals(codeType)) {
                                DownloadManager2.getInstance(context).startBookDownload(book, false, 17);
                            } else {
                                DownloadManager2.getInstance(context).startBookDownload(book, false, 18);
                            }
                        } else {
                            if ("a_c".equals(codeType)) {
                                DownloadManager2.getInstance(context).startBookDownload(book, false, 17);
                            } else {
                                DownloadManager2.getInstance(context).startBookDownload(book, false, 18);
                            }
                        }
                    }
                }
                // On Wi-Fi a "bookStore" caller gets the bookshelf and a "fromBook" caller gets
                // RESULT_OK, and both close. Every other caller returns here without a
                // restartScanning call, unlike in handleBookAction.
                if ("bookStore".equals(fromWhere)) {
                    openBookshelf();

                } else {
                    if (!"fromBook".equals(fromWhere)) {
                        return;
                    }
                    setResult(RESULT_OK);
                }
                finish();
                return;

            } else { // 2G/3G(4G)网络
                dismissDialog();
                builder = DialogHelper.createLightBuilder(this)
                        .content(R.string.network_2g_3g)
                        .positiveText(R.string.download_now)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                if (download) {
                                    for (Book book : bookList) {
                                        BookCollectionManager.getInstance().promoteCollection(context, book.getGUID());
                                        if (book.isFreeByScan() || (book.getUnlockType() == 0)) { // 免费解锁
                                            activateBook(book);

                                            if ("a_c".equals(codeType)) {
                                                DownloadManager2.getInstance(context).deleteBook(book.getGUID(), false, 17);

                                            } else {
                                                DownloadManager2.getInstance(context).deleteBook(book.getGUID(), false, 18);
                                            }
                                        } else {
                                            if ("a_c".equals(codeType)) {
                                                DownloadManager2.getInstance(context).deleteBook(book.getGUID(), false, 17);

                                            } else {
                                                DownloadManager2.getInstance(context).deleteBook(book.getGUID(), false, 18);
                                            }
                                        }
                                    }
                                } else {
                                    for (Book book : bookList) {
                                        BookCollectionManager.getInstance().promoteCollection(context, book.getGUID());
                                        if (book.isFreeByScan() || (book.getUnlockType() == 0)) { // 免费解锁
                                            activateBook(book);

                                            if ("a_c".equals(codeType)) {
                                                DownloadManager2.getInstance(context).startBookDownload(book, false, 17);
                                            } else {
                                                DownloadManager2.getInstance(context).startBookDownload(book, false, 18);
                                            }
                                        } else {
                                            if ("a_c".equals(codeType)) {
                                                DownloadManager2.getInstance(context).startBookDownload(book, false, 17);
                                            } else {
                                                DownloadManager2.getInstance(context).startBookDownload(book, false, 18);
                                            }
                                        }
                                    }
                                }

                                // In the confirm path of the mobile-data dialog, scanning restarts
                                // for every caller, including those that also close.
                                if ("bookStore".equals(fromWhere)) {
                                    openBookshelf();
                                    finish();
                                } else if ("fromBook".equals(fromWhere)) {
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                restartScanning();
                                materialDialog.dismiss();
                            }
                        }).negativeText(R.string.download_later)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                if ("fromBook".equals(fromWhere)) {
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                restartScanning();
                                materialDialog.dismiss();
                            }
                        });
            }
        }

        mDialog = builder.build();
        mDialog.show();
	}


	/**
	 * Decides what happens for a scanned book that is not in the local database. For a "cid" code
	 * the book is activated when free by scan. If it is then activated, has unlock type 0 or has a
	 * locked page, the download offer is shown; otherwise the detail page opens. An "a_c" code
	 * always gets the activated-not-downloaded offer. Any other code opens the detail page only
	 * when the book has a serial number that SerialBindManager reports unlocked; otherwise the
	 * download offer is shown.
	 */
	private void routeBook(final Book b) {
        Intent intent;
        if ("cid".equals(codeType)) {
            activateBook(b);
            if (BookActivationStore.getInstance().isActivated(this, b.getGUID()) || b.getUnlockType() == 0
                    || !TextUtils.isEmpty(b.getLockedPage())) {
                showSingleNoBookDialog(b);
                return;
            }
            intent = new Intent(this, BookDetailActivity.class);
        } else {
            if ("a_c".equals(codeType)) {
                showSingleNoDownloadDialog(b);
                return;
            }

            activateBook(b);
            if (TextUtils.isEmpty(b.getSerialNum()) || !SerialBindManager.getInstance().isSerialUnlocked(this, b.getSerialNum())) {
                showSingleNoBookDialog(b);
                return;
            }
            intent = new Intent(this, BookDetailActivity.class);
        }
        // The detail page gets the GUID and source number 18 for every code type, and the scanner
        // closes.
        intent.putExtra("bookGUID", b.getGUID());
        intent.putExtra("download_source_type", 18);
        startActivity(intent);
        finish();
    }

	/**
	 * Receives the lookup results, keeps them in the fields and picks a dialog. A non-null
	 * bookList takes the list path even when book is also set.
	 */
	private void showScanResult(Book book, List<Book> bookList) {
		this.book = book;
		this.bookList = bookList;

		// The recognizing indicator is turned off before any dialog is built.
		setRecognizing(false);
		if (this.book != null || this.bookList != null) { // 扫描成功
			if (this.bookList == null) {
				if (this.book == null) {
					return;
				}
				// A book already in the database is classed by progress: 100 percent or more
				// counts as downloaded, a load state other than 1 and 4 gets the downloading
				// dialog, and load state 1 or 4 gets the resume dialog.
				Book localBook = DatabaseHelper.getInstance(this).getBookByGuid(this.book.getGUID()); // 查数据库
				if (localBook != null) { // 在数据库中已经存在该书
					if (localBook.getDownloadPercent() >= 100.0f) { // 如果下载完毕
						showSingleBookDownloadedDialog(localBook);
					} else if (1 != localBook.getLoadState() && 4 != localBook.getLoadState()) {
						showSingleBookDownloadingDialog(localBook);
					} else {
						showSinglePauseDialog(localBook);
					}
				} else { // 数据库中没有该书
					routeBook(this.book);
				}
				return;
			}
			// An empty list from a barcode or activation lookup is reported with the same message
			// as an unreadable QR code.
			if (this.bookList.isEmpty()) {
				dismissDialog();
				mDialog = DialogHelper
						.createBuilder(this)
						.content(R.string.qr_not_recoginze)
						.positiveText(R.string.rescan)
						.onPositive(new MaterialDialog.SingleButtonCallback() {

							@Override
							public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
								restartScanning();
								materialDialog.dismiss();
							}
						}).build();
				mDialog.show();
				return;
			}
			// A one-book list follows the same progress checks as a single hit, and uses the
			// activated variants of each dialog for an "a_c" code.
			if (this.bookList.size() == 1) {
				Book localBook = DatabaseHelper.getInstance(this).getBookByGuid(this.bookList.get(0).getGUID()); // 查数据库
				if (localBook != null) { // 在数据库中已经存在该书
					if (localBook.getDownloadPercent() >= 100.0f) { // 如果下载完毕
						if ("a_c".equals(codeType)) {
							showSingleActivatedDownloadedDialog(localBook);
						} else {
							// For other codes the downloaded dialog gets the scanned entry, not
							// localBook, so openBook later receives that object.
							showSingleBookDownloadedDialog(this.bookList.get(0));
						}
					} else if (1 != localBook.getLoadState() && 4 != localBook.getLoadState()) {
						if ("a_c".equals(codeType)) {
							showSingleActivatedDownloadingDialog(localBook);
						} else {
							showSingleBookDownloadingDialog(localBook);
						}
					} else {
						if ("a_c".equals(codeType)) {
							showSingleActivatedPausedDialog(localBook);
						} else {
							showSinglePauseDialog(localBook);
						}
					}

					// A local book not yet recorded as activated is saved to BookActivationStore
					// from the scanned entry after the dialog is shown. Any exception from the
					// save is dropped, so the dialog stays.
					if (!BookActivationStore.getInstance().isActivated(this, localBook.getGUID()) && bookList != null) {
						try {
							if (bookList.size() != 0) {
								BookActivationStore.getInstance().saveBook(this, bookList.get(0));
							}
						} catch (Exception e) {
						}
					}
					return;
				}
				// A one-book list whose book is missing locally goes through routeBook, the same
				// as a single QR hit.
				routeBook(this.bookList.get(0));
				return;
			}

			// 多本图书
			boolean isAllDownloaded = false;
			for (Book book2 : this.bookList) {
				Book localBook = DatabaseHelper.getInstance(this).getBookByGuid(book2.getGUID()); // 查数据库
				if (localBook == null || !(localBook.getDownloadPercent() >= 100.0f)) {
					isAllDownloaded = false;
					break;
				}
				isAllDownloaded = true;
			}

			boolean isAllFree = false;
			for (Book book2 : this.bookList) {
				Book localBook = DatabaseHelper.getInstance(this).getBookByGuid(book2.getGUID()); // 查数据库
				if (localBook != null) { // 在数据库中已经存在该书
					isAllFree = false;
					break;
				}
				isAllFree = true;
			}

			boolean isPause = false;
			for (Book book2 : this.bookList) {
				Book localBook = DatabaseHelper.getInstance(this).getBookByGuid(book2.getGUID()); // 查数据库
				if (localBook == null || (1 != localBook.getLoadState() && 4 != localBook.getLoadState())) {
					isPause = false;
					break;
				}
				isPause = true;
			}

			// Checked in this order: all downloaded, none local, all paused, else queue the
			// missing books. For "a_c" codes the none-local case saves activations for the whole
			// list before asking.
			if (isAllDownloaded) {
				if ("a_c".equals(codeType)) {
					showMultiActivatedDialog(this.bookList);
				} else {
					showMultiDownloadedDialog(this.bookList);
				}
			} else {
				if (isAllFree) {
					if ("a_c".equals(codeType)) {
						activateBooks(this.bookList);
						showMultiActivatedNoDownloadDialog(this.bookList);
					} else {
						showMultiNoBookDialog(this.bookList);
					}
				} else {
					if (isPause) {
						if ("a_c".equals(codeType)) {
							showMultiActivatedPausedDialog(this.bookList);
						} else {
							showMultiPauseDialog(this.bookList);
						}
					} else {
						if ("a_c".equals(codeType)) {
							// queueBooksForDownload skips books already in the database, so a
							// partly local list starts only the missing ones.
							queueBooksForDownload(this.bookList);
							showMultiActivatedDownloadingDialog(this.bookList);
						} else {
							queueBooksForDownload(this.bookList);
							showMultiDownloadingDialog(this.bookList);
						}
					}
				}
			}
			return;
		} else { // 扫描结果为空
			if ("qr".equals(scanKind)) {
				dismissDialog();
				mDialog = DialogHelper.createBuilder(this).content(R.string.qr_not_recoginze).positiveText(R.string.rescan)
						.onPositive(new MaterialDialog.SingleButtonCallback() {

							@Override
							public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
								restartScanning();
								materialDialog.dismiss();
							}
						}).build();
				mDialog.show();
			} else if ("isbn".equals(scanKind)) {
				dismissDialog();
				mDialog = DialogHelper.createBuilder(this).content(R.string.isbn_not_recoginze).positiveText(R.string.rescan)
						.onPositive(new MaterialDialog.SingleButtonCallback() {

							@Override
							public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
								restartScanning();
								materialDialog.dismiss();
							}
						}).build();
				mDialog.show();
			}
		}
	}

	/**
	 * Every book is already complete: the bookshelf button opens it and closes the scanner, and
	 * cancel resumes scanning.
	 */
	private void showMultiDownloadedDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.multi_book_downloaded)
				.positiveText(R.string.go_shelf).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						openBookshelf();
						materialDialog.dismiss();
						finish();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Reached from onCoinNumLoaded; opens ExchangeCouponsActivity with type 1 and the loaded
	 * count, then closes the scanner.
	 */
	private void openCouponExchange(int num) {
		Intent intent = new Intent(this, ExchangeCouponsActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("coinNum", num);
		startActivity(intent);
		finish();
	}

	/**
	 * Records a local activation. For a "cid" code only books free by scan are recorded; for an
	 * "a_c" code every book is; for any other code nothing happens. Recording adds the
	 * PurchaseBook built by BookConverter to PurchaseManager and saves a BookActivation with state
	 * 0 for the GUID.
	 */
	private void activateBook(Book book) {
		if ("cid".equals(codeType)) {
			if (!book.isFreeByScan()) {
				return;
			}

			PurchaseBook purchase = BookConverter.toPurchaseBook(book);
			PurchaseManager.getInstance().addPurchase(purchase);

			BookActivation bookActivation = new BookActivation();
			bookActivation.setBookGUID(book.getGUID());
			bookActivation.setActivatState(0);
			BookActivationStore.getInstance().saveActivation(this, bookActivation);

		} else if ("a_c".equals(codeType)) {
			PurchaseBook purchase = BookConverter.toPurchaseBook(book);
			PurchaseManager.getInstance().addPurchase(purchase);

			BookActivation bookActivation = new BookActivation();
			bookActivation.setBookGUID(book.getGUID());
			bookActivation.setActivatState(0);
			BookActivationStore.getInstance().saveActivation(this, bookActivation);
		}
	}

	/**
	 * Saves a state-0 BookActivation for each book, without the PurchaseManager entry that
	 * activateBook also adds.
	 */
	private void activateBooks(List<Book> bookList) {
		for(Book book: bookList) {
			BookActivation bookActivation = new BookActivation();
			bookActivation.setBookGUID(book.getGUID());
			bookActivation.setActivatState(0);
			BookActivationStore.getInstance().saveActivation(this, bookActivation);
		}
	}

	/**
	 * 把本地没有的图书加入下载
	 */
	private void queueBooksForDownload(List<Book> bookList) {
		// Books already in the database are skipped. For codes other than "a_c", a book that is
		// neither free by scan nor unlock type 0 is only added to DownloadManager2, and the rest
		// are activated and started with 18. For "a_c" every missing book is activated and started
		// with 17.
		for (Book book : bookList) {
			if (DatabaseHelper.getInstance(this).getBookByGuid(book.getGUID()) == null) {
				if (!"a_c".equals(codeType)) {
					if (!book.isFreeByScan() && book.getUnlockType() != 0) {
						DownloadManager2.getInstance(this).addBook(book);
						continue;
					}
					activateBook(book);
					DownloadManager2.getInstance(this).startBookDownload(book, false, 18);
				} else {
					activateBook(book);
					DownloadManager2.getInstance(this).startBookDownload(book, false, 17);
				}
			}
		}
	}

	/**
	 * The text is formatted with the list size and coinCount, so the count shown is whatever
	 * onUsageUpdated last delivered.
	 */
	private void showMultiActivatedDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).
				content(R.string.multi_activated_and_downloaded, bookList.size(), coinCount)
				.positiveText(R.string.go_shelf).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						openBookshelf();
						materialDialog.dismiss();
						finish();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * The start-reading button opens localBook through AppUtils and closes the scanner; cancel
	 * resumes scanning.
	 */
	private void showSingleActivatedDownloadedDialog(final Book localBook) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).
				content(R.string.single_activated_and_downloaded, localBook.getBookName(), coinCount)
				.positiveText(R.string.start_read).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						AppUtils.getInstance().openBook(localBook, ScanActivity.this);
						finish();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Shown after queueBooksForDownload has started the missing books of an "a_c" list; the
	 * bookshelf button closes the scanner.
	 */
	private void showMultiActivatedDownloadingDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).
				content(R.string.multi_activated_and_downloading, bookList.size(), coinCount)
				.positiveText(R.string.go_shelf).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						openBookshelf();
						materialDialog.dismiss();
						finish();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Single activated book still downloading; the choices are the bookshelf, which closes the
	 * scanner, or a rescan.
	 */
	private void showSingleActivatedDownloadingDialog(final Book localBook) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).
				content(R.string.single_activated_and_downloading, localBook.getBookName(), coinCount)
				.positiveText(R.string.go_shelf).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						openBookshelf();
						materialDialog.dismiss();
						finish();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Continue passes the list to handleBookList with download true, which hands each GUID to
	 * deleteBook; scanning restarts right after the call.
	 */
	private void showMultiActivatedPausedDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.multi_activated_and_pause, bookList.size(), coinCount)
				.positiveText(R.string.go_on_download).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						handleBookList(bookList, true);
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Continue calls handleBookAction with download true and addShelf false for the local copy.
	 */
	private void showSingleActivatedPausedDialog(final Book localBook) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.single_activated_and_pause, localBook.getBookName(), coinCount)
				.positiveText(R.string.go_on_download).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						handleBookAction(localBook, true, false);
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Download now passes the list to handleBookList with download false. Cancel still returns
	 * RESULT_OK and closes for a "fromBook" caller, and the activations saved by activateBooks
	 * before this dialog stay in place.
	 */
	private void showMultiActivatedNoDownloadDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.multi_activated_and_no_downloaded, bookList.size(), coinCount)
				.positiveText(R.string.immediately_download).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						handleBookList(bookList, false);
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						if ("fromBook".equals(fromWhere)) {
							setResult(RESULT_OK);
							finish();
						}
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Shown by routeBook for "a_c" codes. Confirm calls handleBookAction with addShelf true, so on
	 * Wi-Fi every caller gets RESULT_OK and the screen closes after the download starts.
	 */
	private void showSingleNoDownloadDialog(final Book book) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.single_activated_and_no_downloaded, book.getBookName(), coinCount)
				.positiveText(R.string.activate_and_download).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						handleBookAction(book, false,true);
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						if ("fromBook".equals(fromWhere)) {
							setResult(RESULT_OK);
							finish();
						}
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Generic message with a rescan button; cancel only dismisses and does not restart scanning.
	 */
	private void showErrorDialog(int msgResId) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(msgResId)
				.positiveText(R.string.rescan).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Shown by onUnlockBooks for a list; rescan restarts scanning, and cancel only dismisses.
	 */
	private void showMultiCodeExceedDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.multi_code_exceed, bookList.size(), coinCount)
				.positiveText(R.string.rescan).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Single-book form of the code-exceed dialog, with the book name and coinCount in the text.
	 */
	private void showSingleCodeExceedDialog(final Book localBook) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.single_code_exceed, localBook.getBookName(),
				coinCount).positiveText(R.string.rescan)
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Confirm calls handleBookAction with download and addShelf both false, so on Wi-Fi the book
	 * is activated and started and only the caller tag decides whether the screen closes.
	 */
	private void showSingleNoBookDialog(final Book localBook) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.single_no_book, localBook.getBookName())
				.positiveText(R.string.immediately_download).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						handleBookAction(localBook, false,false);
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * With coinCount 0 only a cancel button is offered. Otherwise the activate button sends
	 * presenter.activateBook with the book's GUID, activeCode and empty school and teacher names.
	 * Cancel closes the scanner in both cases instead of rescanning.
	 */
	private void showActivateDialog(final Book localBook) {
		dismissDialog();
		MaterialDialog.Builder builder = null;
		if (0 == coinCount) {
			builder = DialogHelper.createLightBuilder(this).content(R.string.internal_activate_content,
					localBook.getBookName(), coinCount).negativeText(R.string.cancel);
			builder.onNegative(new MaterialDialog.SingleButtonCallback() {

				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
					materialDialog.dismiss();
					finish();
				}
			});
		} else {
			builder = DialogHelper.createLightBuilder(this).content(R.string.internal_activate_content, localBook.getBookName(), coinCount).
					positiveText(R.string.immediately_activate).onPositive(new MaterialDialog.SingleButtonCallback() {

				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
					presenter.activateBook(localBook.getGUID(), activeCode, "", "");
					materialDialog.dismiss();
				}
			}).negativeText(R.string.cancel);
			builder.onNegative(new MaterialDialog.SingleButtonCallback() {

				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
					materialDialog.dismiss();
					finish();
				}
			});
		}
		mDialog = builder.build();
		mDialog.show();
	}

	/**
	 * Continue passes the list to handleBookList with download true; cancel resumes scanning.
	 */
	private void showMultiPauseDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.multi_book_pause)
				.positiveText(R.string.go_on_download).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						handleBookList(bookList, true);
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Download now passes the list to handleBookList with download false, which activates only the
	 * free books and starts them all.
	 */
	private void showMultiNoBookDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.multi_no_book, bookList.size())
				.positiveText(R.string.immediately_download).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						handleBookList(bookList, false);
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Shown after queueBooksForDownload for codes other than "a_c"; the text shows the list size.
	 */
	private void showMultiDownloadingDialog(final List<Book> bookList) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.multi_book_downloading, bookList.size())
				.positiveText(R.string.go_shelf).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						openBookshelf();
						materialDialog.dismiss();
						finish();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * The book is local and still downloading, so the choices are the bookshelf, which closes the
	 * scanner, or cancel, which resumes scanning.
	 */
	private void showSingleBookDownloadingDialog(final Book localBook) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.single_book_downloading, localBook.getBookName())
				.positiveText(R.string.go_shelf).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						openBookshelf();
						materialDialog.dismiss();
						finish();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Continue calls handleBookAction with download true, so the paused entry is handled by GUID.
	 */
	private void showSinglePauseDialog(final Book localBook) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.single_book_pause, localBook.getBookName())
				.positiveText(R.string.go_on_download).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						handleBookAction(localBook, true,false);
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * The read button opens the given book and closes the scanner, and the second button rescans.
	 */
	private void showSingleBookDownloadedDialog(final Book book) {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.single_book_downloaded, book.getBookName())
				.positiveText(R.string.start_read).onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						AppUtils.getInstance().openBook(book, ScanActivity.this);
						finish();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.rescan).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Receives the books for a code. When isExternalUnlock is false, the first list entry goes to
	 * showActivateDialog and a null or empty list shows nothing. Otherwise activateState 0 asks
	 * for school and teacher names first, and any other state shows the results.
	 */
	@Override
	public void onBooksLoaded(Book book, List<Book> bookList) {
		if (!isExternalUnlock) {
			this.book = book;
			this.bookList = bookList;
			if (this.bookList != null && this.bookList.size() > 0) {
				showActivateDialog(this.bookList.get(0));
			}
			return;
		}
		this.book = book;
		this.bookList = bookList;
		if (activateState == 0) {
			setRecognizing(false);
			showSchoolInfoDialog();
			return;
		}
		showScanResult(book, bookList);
	}

	@Override
	public void openCamera() {

	}

	/**
	 * Callback that shows the single_code_used message, with rescan and cancel choices.
	 */
	@Override
	public void bindViews() {
		showErrorDialog(R.string.single_code_used);
	}

	/**
	 * Callback that shows the single_code_timeout message through the same error dialog.
	 */
	@Override
	public void initCamera() {
		showErrorDialog(R.string.single_code_timeout);
	}

	/**
	 * Scans a still image instead of camera frames. It stops the animation, clears the preview
	 * callback and marks camera scanning off, then decodes on a new thread. The image is
	 * downsampled by calculateSampleSize toward 800 by 800, and the scanner's result goes to
	 * sendScanMessage.
	 */
	public void scanImagePath(final String path){
		stopAnimation();
		setRecognizing(true);
		mScanning = false;
		if(mCamera!=null) {
			mCamera.setPreviewCallback(null);
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				final int width = 800;
				int result = scanImageFile(path,width);
				sendScanMessage(result);
			}
		}).start();
	}

	/**
	 * Callback for a wrong activation code: rescan restarts scanning, and exit closes the screen.
	 */
	@Override
	public void initHandlers() {
		dismissDialog();
		mDialog = DialogHelper.createLightBuilder(this).content(R.string.activate_code_in_correct)
				.positiveText(R.string.rescan).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						restartScanning();
						materialDialog.dismiss();
					}
				}).negativeText(R.string.exit_scan).onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
						materialDialog.dismiss();
						finish();
					}
				}).build();
		mDialog.show();
	}

	/**
	 * Must run after initViews, because it may hide mBtnCancel, which initViews looks up.
	 */
	private void readIntentExtras() {
		bookGuid = getIntent().getStringExtra("BookGUID");
		fromWhere = getIntent().getStringExtra("fromwhere");
		if("fromDeblocking".equals(fromWhere)) {
			mBtnCancel.setVisibility(View.GONE);
		}
		isExternalUnlock = getIntent().getBooleanExtra("is_external_unlock", true);
		isOfflineUnlock = getIntent().getBooleanExtra(".is_offline_unlock", false);
	}

	/**
	 * Runs on the UI thread. With isExternalUnlock false it sets RESULT_OK, moves and activates
	 * the first entry of bookList, toasts and closes, so bookList must hold at least one book by
	 * then. Otherwise it shows the stored results.
	 */
	@Override
	public void releaseCamera() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isExternalUnlock) {
					setResult(Activity.RESULT_OK);
					BookCollectionManager.getInstance().promoteCollection(ScanActivity.this, bookList.get(0).getGUID());
					activateBook(bookList.get(0));
					Toast.makeText(ScanActivity.this, getString(R.string.activate_success), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					showScanResult(book, bookList);
				}
			}
		});
	}

	/**
	 * The order matters: initViews assigns mBtnCancel before readIntentExtras may hide it,
	 * fromWhere is read before handlePrivateLetterImage checks it, and presenter exists before any
	 * scan can call it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		readIntentExtras();
		initPresenters();
		handlePrivateLetterImage();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// presenter is created in onCreate, so it is non-null here; its context is set to null
		// once the activity is destroyed.
		presenter.setContext(null);
	}

	/**
	 * 识别私信传入的图片
	 */
	private void handlePrivateLetterImage() {
		// Only a "fromPrivateLetter" caller with a non-empty image path starts a scan at creation.
		if ("fromPrivateLetter".equals(fromWhere)) {
			privateLetterImagePath = getIntent().getStringExtra("private_letter_image_path");
			if (!TextUtils.isEmpty(privateLetterImagePath)) {
				scanImagePath(privateLetterImagePath);
			}
		}
	}

	/**
	 * Request 1 is the gallery picker: the returned URI is resolved to a file path and scanned
	 * when the path is not empty. Request 2 calls presenter.bindChannel. Results other than OK are
	 * passed only to the super call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1://图库
					if(data != null){
						String filePath = AppUtils.getInstance().getFilePath(this,data.getData());
						if(!TextUtils.isEmpty(filePath)){
							scanImagePath(filePath);
						}
					}
					break;
				case 2:
					presenter.bindChannel();
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	private void initViews() {
		toolbar.setTitle(getResources().getString(R.string.scan_code));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		// mBtnCancel is the gallery button btn_photos, and its clicks go to onClick.
		mBtnCancel = (Button) findViewById(R.id.btn_photos);
		mBtnCancel.setOnClickListener(this);
	}

	private void initPresenters() {
		presenter = new ActivationManager(this);
		bookSearcher = new BookInfoFetcher();
	}

	/**
	 * Asks for any image with ACTION_GET_CONTENT under request code 1, which onActivityResult
	 * matches. With no app to handle it, only a log line is written.
	 */
	private void pickImageFromGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
            Log.e("DreamBook", "Intent.ACTION_GET_CONTENT ActivityNotFoundException error");
            return;
		}
	}

	/**
	 * Opens MainManageActivity on its bookshelf page; it does not finish this screen, and callers
	 * call finish where needed.
	 */
	private void openBookshelf() {
		Intent intent = new Intent(this, MainManageActivity.class);
		intent.putExtra("Message",false);
		intent.putExtra("shelf_page_bookshelf", true);
		startActivity(intent);
	}

	/**
	 * Non-cancelable form. Submit sends presenter.activateBook with an empty GUID, activeCode and
	 * both names, and stays open with a toast if either field is empty. Cancel only dismisses.
	 */
	private void showSchoolInfoDialog() {
		dismissDialog();
		DialogHelper.schoolVerifyDialog(this).getBuilder()
				.cancelable(false).positiveText(getResources().getString(R.string.commit_message))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.et_input);
						EditText editText2 = (EditText) dialog.getCustomView().findViewById(R.id.et_input_teacher);
						String schoolName = editText.getText().toString();
						String teacherName = editText2.getText().toString();
						if (!TextUtils.isEmpty(schoolName) && !TextUtils.isEmpty(teacherName)) {
							presenter.activateBook("", activeCode, schoolName, teacherName);
							dialog.dismiss();
						} else {
							Toast.makeText(ScanActivity.this, getString(R.string.input_school_info), Toast.LENGTH_SHORT).show();
						}
					}
				}).negativeText(getResources().getString(R.string.cancel_message))
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Stores the state and count that onBooksLoaded and the dialog texts read later.
	 */
	@Override
	public void onUsageUpdated(int state, int coinCount) {
		activateState = state;
		this.coinCount = coinCount;
	}

	/**
	 * POSTs a download record for the book. On a success reply the purchase is removed and the
	 * sync state is set for this device and user. Otherwise the purchase is stored locally unless
	 * the unlock type is 1 or 4, and an activation unless it is 0. The decoded Body's lastCount is
	 * then broadcast with the GUID on ".scan_unlock_book" and the screen closes. A Body that is
	 * not JSON leaves the screen open.
	 */
	public void addDownloadRecord(final Book book) {
		MxrJsonRequest request = new MxrJsonRequest(Request.Method.POST, URLS.ADD_DOWNLOAD_RECORD,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.logDebug("onResponse");
						if (ResponseChecker.isSuccess(response)) {
							PurchaseManager.getInstance().removePurchase(book.getGUID());
							int userId = DatabaseHelper.getInstance(ScanActivity.this).getLoginUserId();
							String deviceId = UserDeviceStore.getInstance().getDeviceId(ScanActivity.this, "" + userId);
							PurchaseManager.getInstance().updateSyncState(deviceId, "" + userId, true, null);
							return;
						}
						if (book.getUnlockType() != 1 && book.getUnlockType() != 4) {
							PurchaseBook purchase = BookConverter.toPurchaseBook(book);
							purchase.setUnlockType(getUnlockType(book));
							PurchaseManager.getInstance().addPurchase(purchase);
						}
						if (book.getUnlockType() != 0) {
							BookActivation bookActivation = new BookActivation();
							bookActivation.setBookGUID(book.getGUID());
							bookActivation.setActivatState(0);
							BookActivationStore.getInstance().saveActivation(ScanActivity.this, bookActivation);
						}

						String resultBody = response.optString("Body");
						resultBody = ResponseDecoder.decode(resultBody);
						try {
							JSONObject jsonObject = new JSONObject(resultBody);
							int surplusTimes = jsonObject.optInt("lastCount");
							Intent intent = new Intent(".scan_unlock_book");
							intent.putExtra("guid", book.getGUID());
							intent.putExtra("surplusTimes", surplusTimes);
							sendBroadcast(intent);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network or server error is only logged, and the screen stays in its
						// recognizing state.
						LogUtil.logVolleyError(error, "URLS.ADD_DOWNLOAD_RECORD");
					}
				}) {
			// Volley calls getBody when it sends the request, so the unlock type, user id, device
			// id and code id are read at send time, not when the request is built.
			@Override
			public byte[] getBody() {
				int unlockType = getUnlockType(book);
				HashMap<String, Object> params = new HashMap<String, Object>();
				int userId = DatabaseHelper.getInstance(ScanActivity.this).getLoginUserId();
				String deviceId = UserDeviceStore.getInstance().getDeviceId(ScanActivity.this, "" + userId);
				params.put("deviceID", deviceId);
				params.put("bookGUID", book.getGUID());
				params.put("unlockType", unlockType);
				params.put("codeID", PurchaseManager.getInstance().getCodeId(book.getGUID()));
				params.put("userId", userId);
				return encodeBody(params);
			}
		};
		RequestQueueManager.getInstance().add(request);
	}

	/**
	 * Forwards the loaded count to openCouponExchange, which closes the scanner.
	 */
	@Override
	public void onCoinNumLoaded(int num) {
		openCouponExchange(num);
	}

	/**
	 * Prefers the unlock type of a PurchaseManager entry for the GUID over the book's own, and
	 * reports 3 as 0. Example: a stored purchase with 3 and a book with 2 gives 0; with no
	 * purchase and a book with 2, the result is 2.
	 */
	private int getUnlockType(Book book) {
		int unlockType;
		PurchaseBook purchase = PurchaseManager.getInstance().findPurchase(book.getGUID());
		if (purchase != null) {
			unlockType = purchase.getUnlockType();
		} else {
			unlockType = book.getUnlockType();
		}
		if (unlockType == 3) {
			unlockType = 0;
		}
		return unlockType;
	}

	/**
	 * Looks for the first non-null entry whose GUID equals the bookGuid extra and records a
	 * download for it. A list without that GUID, an empty list or null shows the unreadable-QR
	 * dialog.
	 */
	public void showScanResult(List<Book> bookList) {
		if (bookList != null && bookList.size() > 0) {
			boolean found = false;
			Book book = null;
			for (int i = 0; i < bookList.size(); i++) {
				Book candidate = bookList.get(i);
				if (candidate != null && candidate.getGUID().equals(bookGuid)) {
					found = true;
					book = candidate;
					break;
				}
			}
			if (found) {
				addDownloadRecord(book);
			} else {
				setRecognizing(false);
				dismissDialog();
				mDialog = DialogHelper.createBuilder(this).content(R.string.qr_not_recoginze).positiveText(R.string.rescan)
						.onPositive(new MaterialDialog.SingleButtonCallback() {

							@Override
							public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
								restartScanning();
								materialDialog.dismiss();
							}
						}).build();
				mDialog.show();
			}
		} else {
			setRecognizing(false);
			dismissDialog();
			mDialog = DialogHelper.createBuilder(this).content(R.string.qr_not_recoginze).positiveText(R.string.rescan)
					.onPositive(new MaterialDialog.SingleButtonCallback() {

						@Override
						public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
							restartScanning();
							materialDialog.dismiss();
						}
					}).build();
			mDialog.show();
		}
	}

	/**
	 * Handles a decoded symbol. Only QR, EAN-13, ISBN-13 and ISBN-10 are processed, and every path
	 * returns true. The network check comes before the repeat check, so an offline hit restarts
	 * scanning and shows a toast without updating lastScanTime.
	 */
	@Override
	protected boolean onScanResult(final int type, final String content) {
		if (type == Symbol.QRCODE || type == Symbol.EAN13 || type == Symbol.ISBN13 || type == Symbol.ISBN10) {
			book = null;
			bookList = null;

            DataServiceFacade serviceFacade = DataServiceFacade.getInstance();
            NetworkInfo network = serviceFacade.findConnectedNetwork(this);
            if (network == null) {
                restartScanning();
                AppUtils2 appUtils = AppUtils2.getInstance();
                appUtils.showShortToast(this, R.string.network_no_connect);
                return true;
            }

			// 防止多次扫描
			long now = System.currentTimeMillis();
			// Example: a hit at 1500 ms after an accepted one at 1000 ms is dropped, and
			// lastScanTime stays 1000, so the next hit is accepted from 2000 ms on.
			if (now - lastScanTime < 1000) {
			    return true;
            }
            lastScanTime = now;

			stopPreview(); // 暂停预览
			mBeepPlayer.play();
			/* 暂停扫描动画 */
			stopAnimation();
			setRecognizing(true);

			// A JSON payload whose type is "diybook" goes to presenter.loadDiyBookByQr and ends
			// here. Any other JSON, or content that is not JSON, continues to the background
			// lookup.
			JSONObject json = null;
			try {
				json = new JSONObject(content);
				String scanTypeName = json.optString("type");
				String bookGuid = json.optString("bookguid");
				if ("diybook".equals(scanTypeName)) {
					presenter.loadDiyBookByQr(bookGuid);
				} else {
					json = null;
				}
			} catch (JSONException e) {
				json = null;
				e.printStackTrace();
			}

			if (null != json) {
				return true;
			}

			// The lookups run on a new thread. book, bookList, scanKind and codeType are written
			// here and read by showScanResult, which is posted to the UI thread at the end.
			new Thread(new Runnable() {
				@Override
				public void run() {
					switch (type) {
						case Symbol.QRCODE:
							scanKind = "qr";
							// The content is parsed into a map by JsonParser. A non-empty "cid"
							// wins over "a_c". When both keys are present but empty, the code
							// falls out of this branch and reaches showScanResult with nulls,
							// which shows the unreadable-QR dialog.
							HashMap<String, String> map = (HashMap<String, String>) JsonParser.parseMap(content);
							if (map.containsKey("cid") || map.containsKey("a_c")) {
								String id = map.get("cid");
								if (!TextUtils.isEmpty(id)) {
									codeType = "cid";
									presenter.loadCustomization(id, isExternalUnlock);
									return;
								}

								String activeCode = map.get("a_c");
								ScanActivity.this.activeCode = activeCode;
								if (!TextUtils.isEmpty(activeCode)) {
									codeType = "a_c";
									// An activation code is checked together with the GUID from
									// the intent extra, and the result comes back through the
									// listener callbacks.
									presenter.checkActivationStatus(bookGuid, activeCode);
									return;
								}
							} else {
								// Other content is split on commas, and field 1 is the id used for
								// lookup. Content with the fixed preview string and at least two
								// fields is a preview test. More than five fields with field 4
								// equal to "1" is an audit. Fewer than two fields is rejected, and
								// anything else is a published book. Example: "a,b,c,d,1,f" is an
								// audit that passes "b" and "f" to fetchDownloadBook.
								final String[] fields = content.split(",");
								if (content.contains("http://www.mxrcorp.cn:2628/DreamBrowser.html") && fields.length >= 2) {
									scanType = ScanType.TYPE_PREVIEW_TEST;
								} else if (fields.length > 5 && "1".equals(fields[4])) {
									scanType = ScanType.TYPE_AUDIT;
								} else if (fields.length < 2) { // 验证扫描结果有效性
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setRecognizing(false);
											dismissDialog();
											mDialog = DialogHelper
													.createBuilder(ScanActivity.this)
													.content(R.string.qr_not_recoginze)
													.positiveText(R.string.rescan)
													.onPositive(new MaterialDialog.SingleButtonCallback() {

														@Override
														public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
															restartScanning();
															materialDialog.dismiss();
														}
													}).build();
											mDialog.show();
										}
									});
									return;
								} else {
									scanType = ScanType.TYPE_PUBLISTH;
								}

								// 查找图书是否已经下载
								book = DatabaseHelper.getInstance(ScanActivity.this).getBookByGuid(fields[1]);
								// A book already in the database skips every network lookup and
								// goes straight to showScanResult.
								if (null == book) { // 已下载则不需要获取图书信息
									BookInfoStore infoStore = new BookInfoStore();
									switch (scanType) {
										case TYPE_PREVIEW_TEST: { // 标准试用教材
											// 调用接口获取图书信息
											isTestBook = true;
											// For a preview test, book is set only when the
											// fetched info also converts to non-empty JSON; the
											// audit case sets book before converting.
											ResBookInfo resInfo = bookSearcher.fetchPreviewBook(fields[1]);
											if (null != resInfo) { // 获取图书信息成功
												// 将图书信息保存到数据库
												String bookInfo = infoStore.bookInfoToJson(resInfo, true);
												if (!TextUtils.isEmpty(bookInfo)) {
													infoStore.saveBookInfo(ScanActivity.this, resInfo.getBookGuid(), bookInfo);
													// 设置图书信息
													setBookFromInfo(resInfo);
												}
											}
											break;
										}
										case TYPE_AUDIT: { // 审核教材
											// 调用接口获取图书信息
											isTestBook = true;
											ResBookInfo resInfo = bookSearcher.fetchDownloadBook(fields[1], fields[5]);
											if (null != resInfo) { // 获取图书信息成功
												// 设置图书信息
												setBookFromInfo(resInfo);

												// 将图书信息保存到数据库
												String bookInfo = infoStore.bookInfoToJson(resInfo, true);
												if (!TextUtils.isEmpty(bookInfo)) {
													infoStore.saveBookInfo(ScanActivity.this, resInfo.getBookGuid(), bookInfo);
												}
											}
											break;
										}
										case TYPE_PUBLISTH: { // 非审核教材
											isTestBook = false;
											// Published codes are looked up by tag and the first
											// match is taken. Info is fetched only when
											// BookInfoStore has none for the GUID. If bookInfo is
											// empty right after the fetch call returns, book is
											// cleared and the scan reports as unreadable.
											List<Book> books = DataServiceFacade.getInstance().scanBookByTag(fields[1]);
											if (books != null && books.size() > 0) {
											    book = books.get(0);
											}

											if (book == null || infoStore.checkBookInfo(ScanActivity.this, book.getGUID())) {
												break;
											}

	                                        NewDownloadListFetcher.fetchNewDownloadList(book.getGUID(),
	                                                new NewDownloadListFetcher.NewDownloadListCallback() {

	                                                    @Override
	                                                    public void onListSuccess(String result) {
	                                                        if (result != null) {
	                                                            bookInfo = result;
	                                                        }
	                                                    }

	                                                    @Override
	                                                    public void onListFailed(VolleyError result) {
	                                                        result.printStackTrace();
	                                                    }
	                                                }, true);

	                                        if (TextUtils.isEmpty(bookInfo)) {
	                                            book = null;
	                                        } else {
	                                            // 将图书信息保存到数据库
	                                            infoStore.saveBookInfo(ScanActivity.this, book.getGUID(), bookInfo);
	                                        }
											break;
										}
										default:
											break;
									}
								}
							}
							// QR paths leave bookList null, so showScanResult takes the
							// single-book path.
							bookList = null;
							break;

						case Symbol.ISBN10:
						case Symbol.EAN13:
						case Symbol.ISBN13:
							scanKind = "isbn";

							// 根据ISBN调用接口获取图书信息
							bookList = bookSearcher.fetchBookListByBarcode(content);
							if (bookList != null && bookList.size() > 0) {
								// 将图书信息保存到数据库
								BookInfoStore infoStore = new BookInfoStore();
								for(Book book: bookList) {
									if(!infoStore.checkBookInfo(ScanActivity.this, book.getGUID())) {
										NewDownloadListFetcher.fetchNewDownloadList(book.getGUID(),
												new NewDownloadListFetcher.NewDownloadListCallback() {

													@Override
													public void onListSuccess(String result) {
														if (result != null) {
															bookInfo = result;
														}
													}

													@Override
													public void onListFailed(VolleyError result) {
														result.printStackTrace();
													}
												}, true);
										infoStore.saveBookInfo(ScanActivity.this, book.getGUID(), bookInfo);
									}
								}
								book = null;
							} else {
								// A null or empty list shows the ISBN message on the UI thread and
								// returns without calling showScanResult.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setRecognizing(false);
										dismissDialog();
										mDialog = DialogHelper
												.createBuilder(ScanActivity.this)
												.content(R.string.isbn_not_recoginze)
												.positiveText(R.string.rescan)
												.onPositive(new MaterialDialog.SingleButtonCallback() {

													@Override
													public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
														restartScanning();
														materialDialog.dismiss();
													}
												}).build();
										mDialog.show();
									}
								});
								return;
							}
							break;
						default:
							break;
					}
					// showScanResult builds dialogs, so it is posted to the UI thread instead of
					// being called from this worker.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showScanResult(book, bookList);
						}
					});
				}
			}).start();

			return true;
		}

		return true;
	}

	/**
	 * A list of one book gets the single code-exceed dialog, any other size, zero included, gets
	 * the multi one, and null shows nothing.
	 */
	@Override
	public void onUnlockBooks(List<Book> bookList) {
		if (bookList != null) {
			if (bookList.size() == 1) {
				showSingleCodeExceedDialog(bookList.get(0));
			} else {
				showMultiCodeExceedDialog(bookList);
			}
		}
	}

	@Override
	public void onRequestFinished(boolean continueScanning, boolean needRescan) {
		// continueScanning goes straight to setRecognizing, and needRescan also restarts scanning.
		setRecognizing(continueScanning);
		if (needRescan) {
			restartScanning();
		}
	}

	@Override
	public void onClick(View view) {
		// Clicks within 800 ms of the last accepted one are dropped. Only btn_photos is handled:
		// it logs an analytics event and opens the gallery picker.
		if (System.currentTimeMillis() - lastClickTime < 800) { // 防止过快点击
			return;
		}
		lastClickTime = System.currentTimeMillis();
		switch (view.getId()) {
			case R.id.btn_photos: {
				AnalyticsTracker.getInstance(this).trackPressScanGallery();
				pickImageFromGallery();
				break;
			}
		}
	}
}
