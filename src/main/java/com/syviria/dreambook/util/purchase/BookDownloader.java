/*
 * Decides what happens when the user acts on a book, based on its load state, unlock type, book
 * type, activation, network and account. handleLoadState is the entry point: it routes to opening,
 * pausing, updating or downloading. The download paths meet in requestDownload. That method either
 * starts an activated book at once, or registers this object on the bus as the BookListener and
 * shows purchase, unlock or account-bind prompts. When the unlock result arrives through
 * canHandleUnlock, the object unregisters itself and lets the optional external listener claim the
 * event. Otherwise it queues or starts the download with the mode saved by the last
 * requestDownload call.
 */
package com.syviria.dreambook.util.purchase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.BookDetailActivity;
import com.syviria.dreambook.activity.EcnuAccountBindActivity;
import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.bus.BusEventDispatcher.BookListener;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.LoadBookDetail;
import com.syviria.dreambook.model.StoreBook;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookConverter;
import com.syviria.dreambook.util.BookPurchaseManager;
import com.syviria.dreambook.util.DialogHelper;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.BookOpenManager;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.bookstatus.BookStatusManager;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.view.dialog.ClearCacheDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements BookListener so it can receive unlock and lock callbacks from BusEventDispatcher
 * while it is registered there.
 */
public class BookDownloader implements BookListener {
	protected FragmentActivity activity;
	private BookInfo bookInfo;
	/**
	 * When false, canHandleUnlock only consults the external listener, handleUnavailable skips the
	 * unlock confirmation, and BookPurchaseManager is created with false.
	 */
	private boolean autoDownload = true;
	private BookListener listener;
	private BookPurchaseManager downloadTask;
	/**
	 * Set by requestDownload so that a later canHandleUnlock callback, which receives no mode, can
	 * start the download with it.
	 */
	private int downloadMode;
    /**
     * The dialog most recently stored by this object; dismissDialog closes it and clears the
     * reference so a new one can replace it.
     */
    private Dialog dialog;

	/**
	 * With a null bookInfo, activity is also left null, so the activity checks at the top of the
	 * methods make them return without doing anything.
	 */
	public BookDownloader(FragmentActivity activity, BookInfo bookInfo) {
		if (bookInfo == null)
			return;
		
		this.activity = activity;
		this.bookInfo = bookInfo;
	}

	/**
	 * Returns null when the activity is gone or the book type is neither "1" nor "103";
	 * requestDownload only calls it for those two types and a non-empty name.
	 */
	private String getDownloadTip(String name, String booktype) {
		if (this.activity == null)
			return null;

		String message = null;

		if ("1".equals(booktype))
			message = String
					.format(activity.getString(R.string.tip_4d_draw_download),
							name);
		else if ("103".equals(booktype)) {
			message = String
					.format(activity
							.getString(R.string.tip_4d_dabaike_download), name);
		}
		return message;
	}

	/**
	 * Used for load state 3. A type "1" book shows a blocking dialog instead of opening when the
	 * user is not new and the default flag from AppUtils is set; all other books open through
	 * openBookWithCheck.
	 */
	private void startDownload() {
		if (this.activity == null)
			return;
		
		Book book = BookConverter.toBook(bookInfo);
		String bookType = bookInfo.getBookType();
		if ("1".equals(bookType)) {
			boolean isNewUser = ((MainApplication) this.activity.getApplicationContext()).isNewUser();
			if (!isNewUser && AppUtils.getInstance().getDefaultFlag(this.activity)) {
				DialogHelper.notEnoughBookDialog(this.activity, new AtomicBoolean()).show();
				return ;
			}
		}
		AppUtils.getInstance().openBookWithCheck(book, this.activity);
	}

	/**
	 * Starts the download at once through DownloadManager2 with the given mode; used for already
	 * activated books and for unlock callbacks that the external listener did not claim.
	 */
	private void downloadInfo(BookInfo info, int mode) {
		if (this.activity == null)
			return;
        
		Book book = BookConverter.toBook(info);
		DownloadManager2.getInstance(this.activity)
				.startBookDownload(book, false, mode);
	}

    /**
     * Opens the account bind screen, adding the book only when conversion produced one, plus the
     * download type under KEY_BIND_DOWNLOAD_TYPE; requestDownload passes 2.
     */
    private void startAccountBind(StoreBook storeBook, int downloadType) {
        if (this.activity == null)
		    return;
		
        Intent intent = new Intent();
        intent.setClass(this.activity, EcnuAccountBindActivity.class);

        if (storeBook != null)
            intent.putExtra("storeBook", storeBook);

        intent.putExtra("KEY_BIND_DOWNLOAD_TYPE",
                        downloadType);

        this.activity.startActivity(intent);
    }

	/**
	 * An empty or null message only closes the previous dialog. Confirming checks the network
	 * again, since it may have dropped while the dialog was open, and then runs the same unlock
	 * handling as the bus callback.
	 */
	private void showConfirmDialog(String message) {
        if (this.activity == null)
		    return;

        dismissDialog();

		if (!TextUtils.isEmpty(message)) {
            dialog = DialogHelper.textDialog(this.activity, message);
            ((MaterialDialog) dialog).setActionButton(DialogAction.POSITIVE, this.activity.getResources().getString(R.string.confirm_message));
            ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
						NetworkInfo wifi_info = DataServiceFacade.getInstance()
								.findConnectedNetwork(activity);
						if (wifi_info == null) {
							showMessageDialog(activity
									.getString(R.string.network_error));
							return;
						}
						canHandleUnlock(bookInfo);
					}
				});
            ((MaterialDialog) dialog).setActionButton(DialogAction.NEGATIVE, this.activity.getResources().getString(R.string.cancel_message));
            ((MaterialDialog) dialog).getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			dialog.show();
		}
	}

	/**
	 * For load state 2: marks the book as state 1 and asks DownloadManager2 to pause it.
	 */
	private void resetBookState() {
        if (this.activity == null)
		    return;

		bookInfo.setLoadState(1);
		DownloadManager2.getInstance(activity).pauseBook(bookInfo.getGUID(),
				true);
	}

	/**
	 * Replaces any open dialog with the one returned by showToast, so a later dismissDialog can
	 * close it.
	 */
	private void showMessageDialog(String message) {
		if (this.activity == null)
			return;
		
		if (!TextUtils.isEmpty(message)) {
			dismissDialog();
			dialog = AppUtils2.getInstance().showToast(activity, message);
		}
	}

	/**
	 * Each call creates a new BookPurchaseManager, replacing the previous reference in
	 * downloadTask, and asks it for the purchase mode.
	 */
	private void runDownloadTask() {
        if (this.activity == null)
		    return;

		downloadTask = new BookPurchaseManager(activity, bookInfo,
				this.autoDownload);
		downloadTask.requestPurchaseMode();
	}

	/**
	 * For load state -1. Checks run in this order: analytics, gyroscope for type 105, network,
	 * cache space, then connection type; the first failing check shows its message and stops.
	 */
	private void handleUnavailable(final int mode) {
		if (this.activity == null)
			return;

		if (this.activity instanceof BookDetailActivity)
			AnalyticsTracker.getInstance(this.activity).trackBookDetailClickDownload();
		else
			AnalyticsTracker.getInstance(this.activity).trackPressDownload();

		// type 105 books cannot be used without a gyroscope
		if ("105".equals(bookInfo.getBookType())
				&& ((SensorManager) this.activity.getSystemService(Context.SENSOR_SERVICE))
						.getSensorList(Sensor.TYPE_GYROSCOPE).isEmpty()) {
			Toast.makeText(this.activity, this.activity.getString(R.string.not_gyroscope), Toast.LENGTH_LONG).show();
			return;
		}
		NetworkInfo networkInfo = DataServiceFacade.getInstance()
				.findConnectedNetwork(this.activity);
		if (networkInfo == null) {
			showMessageDialog(this.activity
					.getString(R.string.network_error));
			return;
		}
		// The cache check comes before the Wi-Fi check here, so the cache prompt also appears on
		// mobile data.
		if (FileUtils.needClearCache()) {
			ClearCacheDialog.newInstance(false).show(this.activity.getSupportFragmentManager(), "ClearCacheDialog");
			return;
		}
		// On mobile data, the same unlock-or-download decision as below runs only after the user
		// picks download now.
		if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
			DialogHelper.plainDialog(this.activity)
				.getBuilder().content(this.activity.getString(R.string.network_2g_3g)).positiveText(this.activity.getString(R.string.download_now))
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						if (bookInfo.getUnlockType() != 0 && autoDownload && !bookInfo.isExternalUnlock()) {
							confirmUnlockDownload();
							return;
						}
						requestDownload(mode);
					}

				})
				.negativeText(this.activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
			return;
		}
		// Books that need unlocking, are not externally unlocked and are set to auto-download go
		// to the unlock confirmation. Everything else goes to requestDownload, including every
		// book when autoDownload is false.
		if (bookInfo.getUnlockType() != 0 && autoDownload && !bookInfo.isExternalUnlock()) {
			confirmUnlockDownload();
			return;
		}
		requestDownload(mode);
	}

	private void confirmUnlockDownload() {
		if (this.activity == null)
			return;

		// Size is bytes divided by 1024 squared, formatted with two decimals in the default
		// locale: 5242880 bytes gives "5.00".
		String size = String.format("%.2f", bookInfo.getBookSize() / Math.pow(1024.0, 2.0));
		// Externally unlocked books need the user to confirm first; other books go straight to the
		// network check and unlock handling.
		if (bookInfo.isExternalUnlock()) {
			showConfirmDialog(this.activity.getString(R.string.confrim_download_book_message_need_activate,
					bookInfo.getBookName(), size));
			return;
		}
		NetworkInfo networkInfo = DataServiceFacade.getInstance()
				.findConnectedNetwork(this.activity);
		if (networkInfo == null) {
			showMessageDialog(this.activity
					.getString(R.string.network_error));
			return;
		}
		canHandleUnlock(bookInfo);
	}

	/**
	 * For load state -2. A connection is required before the update is offered.
	 */
	private void showUpdateDialog(final int mode) {
		if (this.activity == null)
			return;

		NetworkInfo wifi_info = DataServiceFacade.getInstance()
				.findConnectedNetwork(this.activity);
        if (wifi_info == null) {
			showMessageDialog(this.activity
					.getString(R.string.network_error));
			return;
		}

        final MaterialDialog updateDialog = DialogHelper.defaultDialog(this.activity);
        updateDialog.setContent(R.string.book_update);
        updateDialog.setActionButton(DialogAction.POSITIVE,
				this.activity.getResources().getText(R.string.confirm_message));
        updateDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming fetches the stored Book by GUID and uses it without a null check,
					// so the book must already be in the database.
					Book book = DatabaseHelper.getInstance(activity).getBookByGuid(
																	bookInfo.getGUID());
					BookStatusManager.getInstance(activity).removeBook(
										book.getGUID());
					book.setIsNeedUpdate(false);
					BookOpenManager.getInstance().setBookUpdateState(activity, bookInfo.getGUID(),
														0);
					// A finished book, in state 3 or at 100 percent or more, passes true to
					// deleteBookFiles and any other passes false; a fresh download then starts
					// with the same mode.
					if (book.getLoadState() == 3 ||
						book.getDownloadPercent() >= 100) {
						DownloadManager2.getInstance(activity).deleteBookFiles(
																book.getGUID(),
																true);
					} else
						DownloadManager2.getInstance(activity).deleteBookFiles(
																book.getGUID(),
																false);
					
					DownloadManager2.getInstance(activity)
							.startBookDownload(book, false, mode);
                    updateDialog.dismiss();
				}
			});
        updateDialog.setActionButton(DialogAction.NEGATIVE,
				this.activity.getResources().getText(R.string.cancel_message));
        updateDialog.getActionButton(DialogAction.NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    updateDialog.dismiss();
				}
			});
        updateDialog.show();
	}

	/**
	 * Used by canHandleUnlock for load states 0, 1 and 4. It records the book in
	 * DownloadCacheManager, which needs its context set first, then removes the book from the
	 * download queue.
	 */
	private void removeBook(BookInfo info) {
		if (this.activity == null)
			return;
		
		Book book = BookConverter.toBook(info);
		DownloadCacheManager.getInstance().setContext(this.activity);
		DownloadCacheManager.getInstance().recordDownload(book);
		DownloadManager2.getInstance(this.activity).removeBookFromQueue(
				book.getGUID(), false);
	}

	/**
	 * Handles a null or already closed dialog and always leaves the field null.
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
	}

	/**
	 * For load states 0, 1 and 4.
	 */
	private void handleDownloadable(final int mode) {
        if (this.activity == null)
		    return;
		//1. external unlock books that are not activated go through the unlock flow
		if (bookInfo.isExternalUnlock() && !BookActivationStore.getInstance().isActivated(activity, bookInfo.getGUID())) {
			requestDownload(mode);
			return ;
		}
		//2. test network
		final NetworkInfo wifiInfo = DataServiceFacade.getInstance()
				.findConnectedNetwork(this.activity);
		if (wifiInfo == null) {
			showMessageDialog(this.activity
					.getString(R.string.network_error));
			return;
		}
		int type = wifiInfo.getType();
		// Unlike the Wi-Fi path, confirming on mobile data calls deleteBook without the cache
		// check below.
		if (type != ConnectivityManager.TYPE_WIFI) {
			DialogHelper.plainDialog(this.activity)
				.getBuilder().content(this.activity.getString(R.string.network_2g_3g)).positiveText(this.activity.getString(R.string.download_now))
				.onPositive(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						DownloadManager2.getInstance(BookDownloader.this.activity).deleteBook(bookInfo.getGUID(), true, mode);
					}
					
				})
				.negativeText(this.activity.getString(R.string.download_later)).onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
			return;
		}
		//3. ask to clear the cache when needed
        if (FileUtils.needClearCache()) {
            ClearCacheDialog.newInstance(false).show(this.activity.getSupportFragmentManager(), "ClearCacheDialog");
            return;
        }
		// On Wi-Fi with enough cache space, the download goes ahead through
		// DownloadManager2.deleteBook with no prompt.
		DownloadManager2.getInstance(this.activity).deleteBook(
				bookInfo.getGUID(), true, mode);
	}

	public void setListener(BookListener listener) {
		this.listener = listener;
	}

	/**
	 * Public entry point. Load states not listed in the switch do nothing.
	 */
	public void handleLoadState(int mode) {
		if (this.activity == null)
			return;

		switch (bookInfo.getLoadState()) {
		case 0:
		case 1:
		case 4:
			handleDownloadable(mode);
			break;
		case 3:
			startDownload();
			break;
		case 2:
			resetBookState();
			break;
		case -1:
			handleUnavailable(mode);
			break;
		case -2:
			showUpdateDialog(mode);
			break;
		}
	}

	public void setAutoDownload(boolean isAutoDownload) {
		this.autoDownload = isAutoDownload;
	}

	/**
	 * Called from the bus after an unlock attempt, and directly from the confirm paths. Removing
	 * the listener first makes the registration made in requestDownload one-shot. If the external
	 * listener returns true, nothing else happens and true is returned. Otherwise false is
	 * returned, after queue handling when autoDownload is true.
	 */
	@Override
	public boolean canHandleUnlock(BookInfo info) {
        BusEventDispatcher.getInstance().removeBookListener(this);

		if (listener != null && listener.canHandleUnlock(info))
			return true;

		if (autoDownload) {
			// States 0, 1 and 4 go through removeBook; any other state downloads with the
			// downloadMode saved by requestDownload.
			int loadState = info.getLoadState();
			if (loadState == 1
					|| loadState == 0
					|| loadState == 4)
				removeBook(info);
			else
				downloadInfo(info, downloadMode);
		}
		return false;
	}

	public void requestDownload(int mode) {
		// Stored before the activity check, so the mode is recorded even when nothing else
		// happens.
		this.downloadMode = mode;

		if (this.activity == null)
			return;
		
		// An activated book skips all prompts and the bus registration.
		if (BookActivationStore.getInstance().isActivated(activity, bookInfo.getGUID())) {
			downloadInfo(bookInfo, mode);
			return ;
		}
		
		// Registered before any prompt so the unlock result reaches canHandleUnlock, which then
		// unregisters this object.
		BusEventDispatcher.getInstance().setBookListener(this);
		
        int unlockType = this.bookInfo.getUnlockType();
        // Unlock type 0 goes to the unlock confirmation and 2 to purchase prompts chosen by book
        // type. Type 3 goes to the account check, and any other value straight to the purchase
        // request.
        switch (unlockType) {
        case 0:
			confirmUnlockDownload();
			break;
        case 2:
            // Switching on a String requires a non-null book type.
            switch (this.bookInfo.getBookType()) {
            case "1":
            case "103":
                String message = this.activity.getResources().getString(R.string.tip_4d_puzzle_download);
                // The generic tip is kept when the book has no name.
                if (!TextUtils.isEmpty(bookInfo.getBookName())) {
                    message = getDownloadTip(bookInfo.getBookName(),
                                             bookInfo.getBookType());
                }

                // Books not in state 3 get a dialog whose negative button runs LoadBookDetail,
                // passing the dialog. Books in state 3 get a non-cancelable confirm dialog whose
                // cancel button only closes it.
                if (this.bookInfo.getLoadState() != 3) {
                    dialog = DialogHelper.downloadEntityDialog(this.activity, message);
                    ((MaterialDialog)dialog).getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {

                    	            @Override
                    	            public void onClick(MaterialDialog dialog, DialogAction which) {
                    	                 runDownloadTask();
                    	            }
                                })
                               .onNegative(new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        new LoadBookDetail(activity, bookInfo.getGUID(), bookInfo.getFileListURL(), dialog).execute();
                                    }
                                });
                    dialog.show();
                } else {
                    dialog = DialogHelper.textDialog(this.activity, message);
                    ((MaterialDialog)dialog).getBuilder().cancelable(false)
                        .positiveText(this.activity.getResources().getString(R.string.confirm_message))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    runDownloadTask();
                                }
                        })
                        .negativeText(this.activity.getResources().getString(R.string.cancel_message))
                        .show();
                }
                break;
            // Type "0" books confirm with the book name in the message; any other book type skips
            // the prompt and requests the purchase mode directly.
            case "0":
                String message3 = this.activity.getResources().getString(R.string.tip_normal_download, this.bookInfo.getBookName());
                dialog = DialogHelper.textDialog(activity, message3);
                ((MaterialDialog) dialog).getBuilder().cancelable(false)
                    .positiveText(this.activity.getResources().getString(R.string.confirm_message))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    runDownloadTask();
                                }
                    })
                    .negativeText(this.activity.getResources().getString(R.string.cancel_message))
                    .show();
                break;
            default:
                runDownloadTask();
                break;
            }
            break;
        case 3:
            // ECNU accounts, direct or related, go to the unlock confirmation; any other account
            // is sent to bind one first, with download type 2.
            MXRConstant.ACCOUNT2_TYPE accountType = ((MainApplication)this.activity.getApplication()).getAccountType();
            if (accountType == MXRConstant.ACCOUNT2_TYPE.ECNU_ACCOUNT ||
                accountType == MXRConstant.ACCOUNT2_TYPE.ECNU_RELATE_ACCOUNT) 
                confirmUnlockDownload();
            else
                startAccountBind(BookConverter.toStoreBook(bookInfo), 2);
            break;
        default:
            runDownloadTask();
            break;
        }
	}

	/**
	 * Forwards unlock events to the external listener when one is set; without a listener they are
	 * dropped.
	 */
	@Override
	public void onBookUnlocked(BookInfo bookInfo) {
		if (listener != null) {
			listener.onBookUnlocked(bookInfo);
		}
	}
	
	/**
	 * Forwards lock events the same way, and drops them when no listener is set.
	 */
	@Override
	public void onBookLocked(BookInfo bookInfo) {
		if (listener != null) {
			listener.onBookLocked(bookInfo);
		}
	}
}
