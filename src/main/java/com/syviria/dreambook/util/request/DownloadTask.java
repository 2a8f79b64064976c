/*
 * Downloads one book, or the second part of one, as a Runnable. run refreshes the book detail and
 * file list, loads the stored resource info, sums the sizes of files still in state 0, and submits
 * one DownloadTask2 per such file to a two-thread pool. It then waits for every job and records
 * the outcome through DownloadCacheManager, DatabaseHelper, the DownloadManager passed in and the
 * shared DownloadManager2. Shared common files are skipped when a saved list holds an equal entry
 * with the same md5, and that list is written back only after a run with no failed job and no
 * stop.
 */
package com.syviria.dreambook.util.request;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.ResFile;
import com.syviria.dreambook.model.ThreadPoolFeedback;
import com.syviria.dreambook.util.AnalyticsTracker;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.ColorEggManager;
import com.syviria.dreambook.util.LogUtil;
import com.syviria.dreambook.util.NewDownloadListFetcher;
import com.syviria.dreambook.util.StatusToast;
import com.syviria.dreambook.util.StringUtils;
import com.syviria.dreambook.util.UserLoginStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.network.DataServiceFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 图书下载任务
 */
public class DownloadTask implements Runnable {
	// 绘本信息
	private LoadInfor loadInfor;
	// 下载信息
	private ResBookInfo resBookInfo = null;
	/**
	 * Receives the codes sent by collectResults; taken from DownloadManager2 at construction and
	 * may be null.
	 */
	private DownloadHandler handler;
	/**
	 * Stop and close flags of the owning manager, passed to every DownloadTask2 this task submits
	 * and checked again when results are recorded.
	 */
	private DownloadCallback.DownloadFlags downloadFlow;
	private DownloadManager flow;
	/**
	 * Part number of a second part, whose key carries the part2_ prefix.
	 */
	private final int partType = 2;
	/**
	 * Created in run and shut down at the end of run.
	 */
	private ExecutorService executor = null;
	private int downloadMode;
	/**
	 * Set by the list-fetch callback; read right after the fetch call, so it holds the new list
	 * only if the callback has already run by then.
	 */
	private String fileList;
	private Context context;

	private boolean hasSpecialPress= false;

	/**
	 * Common files already on disk; loaded from storage in submitFileTasks, updated there, and
	 * cleared at the end of run.
	 */
	private List<ResFile> savedResFiles = null;

	/**
	 * Constructor
	 *
	 * @param flow
	 *            下载队列
	 * @param loadInfor
	 *            绘本信息
	 * @param downloadMode
	 *            下载模式
	 */
	public DownloadTask(DownloadManager flow, LoadInfor loadInfor, int downloadMode) {
		this.flow = flow;

		this.loadInfor = loadInfor;
		this.downloadFlow = flow.getDownloadFlags();
		this.downloadMode = downloadMode;

		// Context and handler are taken once from the shared DownloadManager2, at construction.
		context = DownloadManager2.getInstance(null).getContext();
		handler = DownloadManager2.getInstance(null).getEventHandler();
	}

	private void updateDownloadState() {
		// Pauses the book with state 0, or with state 2 plus a pending restart when no network is
		// connected.
		int loadState = 0;
		// 如果当前没网络连接
		if (DataServiceFacade.getInstance().findConnectedNetwork(context) == null) {
			// 则修改数据库状态
			loadState = 2;
			DownloadManager2.getInstance(null).setRestartPending(true);
		}
		flow.pauseDownload(loadInfor.getBookGUID(), loadState);
	}

	/**
	 * 获取网络资源信息
	 * */
	private void fetchBookFileList(final BookInfoStore bookInfoStore) {
		// Second parts skip the list fetch and rely on stored info.
		if (loadInfor.getPartNum() != partType) {

			NewDownloadListFetcher.fetchNewDownloadList(loadInfor.getBookGUID(),
					new NewDownloadListFetcher.NewDownloadListCallback() {
						@Override
						public void onListFailed(VolleyError error) {
							error.printStackTrace();
						}

						@Override
						public void onListSuccess(String fileList) {
							// A null list from the server pauses the download.
							if (fileList != null) {
								DownloadTask.this.fileList = fileList;
							} else {
								updateDownloadState();
							}
						}
					}, true);

			// 根据指定URL获取网络资源信息
			if (TextUtils.isEmpty(fileList) || "null".equals(fileList)) {
				// 本地没有缓存信息
				if (StringUtils.isEmpty(bookInfoStore.getBookJson(context, loadInfor.getBookGUID()))) {
					// With no list and no stored book JSON, cached progress is dropped and the
					// download paused; with stored JSON the old info is used unchanged.
					DownloadCacheManager.getInstance().removeBook(loadInfor.getBookGUID());
					updateDownloadState();
				}
			} else {

				// 如果本地没有缓存信息，否则更新原本地缓存bookinfo
				if (!bookInfoStore.checkBookInfo(context, loadInfor.getBookGUID())) {
					// A book without stored info has its progress cleared and the new list saved
					// as it is.
					DownloadCacheManager.getInstance().removeBook(loadInfor.getBookGUID());
					bookInfoStore.saveBookInfo(context, loadInfor.getBookGUID(), fileList);
				} else {
					// 获取现有版本
					String localVersion = bookInfoStore.getBookJson(context, loadInfor.getBookGUID());

					if (StringUtils.isNotEmpty(localVersion)) {
						// 如果本地版本不为空，则原始文件和新文件进行合并并作废原始文件
						ResBookInfo rbi = bookInfoStore.loadBookInfo(context, loadInfor.getBookGUID(), true);
						// Preview books keep their stored list; any other book passes the stored
						// and new versions to mergeFileStates.
						if (!(rbi != null && rbi.isPreviewBook())) {
							bookInfoStore.mergeFileStates(context, localVersion, fileList, loadInfor.getBookGUID());
						}
					}
				}
			}
		}
	}

	/**
	 * 下载任务终止或者完成后的处理
	 * */
	private void finishDownload(BookInfoStore bookInfoStore, boolean hasError, int downloadMode) {

		// 标记未下载
		flow.setDownloadFlag(false);
		Log.d("start_download_book_dR", loadInfor.getBookGUID());
		Book book = DatabaseHelper.getInstance(context).getBookByGuid(loadInfor.getBookGUID());
		// Returns without recording anything only when neither the key nor its stripped form has a
		// book row; for a part2_ key book stays null, so the pause branch skips the row update.
		if (book == null) {
			if (DatabaseHelper.getInstance(context).getBookByGuid(DownloadCacheManager.fromPartKey(loadInfor.getBookGUID())) == null) {
				return;
			}
		}

		// 手动退出or发生异常
		if (downloadFlow.isStopped() || hasError) {
			// A closed flow records nothing on a stop or error.
			if (!downloadFlow.isClosed()) {
				if (book != null) {
					// 设置下载状态为暂停下载
					DownloadCacheManager.getInstance().saveInt(book.getGUID(), 1);
					book.setLoadState(1);
					// Percent is cached bytes times 100 over the book size, e.g. 3000 of 12000
					// gives 25.0; as float division, a size of 0 gives Infinity or NaN.
					float bs = (float) DownloadCacheManager.getInstance().getProgress(resBookInfo.getBookGuid()) * 100f / loadInfor
							.getBookSize();
					book.setDownloadPercent(bs);
					DatabaseHelper.getInstance(context).updateBook(book);
					LogUtil.logDebug("pause or exception save obook");
				}
				if (hasError) {
					// 发送下载失败broadcast
					Intent intent = new Intent();
					intent.setAction(".download_fail");
					intent.putExtra("guid", loadInfor.getBookGUID());
					context.sendBroadcast(intent);

                    StatusToast.startStatusToast( context, context.getResources().getString( R.string.book_download_fail, resBookInfo.getBookName() ), Toast.LENGTH_SHORT );
				 }
			}
		}
		// 绘本下载完成
		else {
			// 如果是第二部分的下载
			if (loadInfor.getPartNum() == partType) {

				// A finished second part saves state 3 in its load info and marks its files state
				// 1, without touching the shelf row or the queue.
				loadInfor.setLoadState(3);
				// 更新下载信息（当前完成下载的大小）
				DownloadCacheManager.getInstance().saveLoadInfor(loadInfor);
				bookInfoStore.updateFileStates(context, resBookInfo, 1);
			}
			// 下载完成
			else {
				LogUtil.logDebug("finish download");
				LogUtil.logDebug("cache size:" + DownloadCacheManager.getInstance().getProgress(resBookInfo.getBookGuid()));

				LogUtil.logDebug("real size:" + loadInfor.getBookSize());

				flow.removeTask(loadInfor);

				// 直接把当前书的下载进度改为大文件总长度
				DownloadCacheManager.getInstance().addProgress(resBookInfo.getBookGuid(), loadInfor.getBookSize(), true);

				// Every file is marked state 1; removeBook below then drops both the forced total
				// and the stored rows.
				bookInfoStore.updateFileStates(context, resBookInfo, 1);

				if (!downloadFlow.isClosed()) {
					// 颜色蛋：检测第一次下载
					// 当没有下载过书
					if (ColorEggManager.getInstance().isFirstDownload(context)) {
						// 图书类型为4时不触发彩蛋
						if (!"4".equals(resBookInfo.getBookType())) {
							// 为第一次下载
							// 查看第一次下载的颜色蛋
							ColorEggManager.getInstance().handleColorEggReward(context, 0);
							// 更改首次下载标记
							ColorEggManager.getInstance().setFirstDownloadFlag(context, false);
						}
					}
				}

				// 清除缓存信息
				DownloadCacheManager.getInstance().removeBook(resBookInfo.getBookGuid());

				// The shelf row becomes 100% and state 3, with the creator id taken from the
				// stored publish id.
				if (book != null) {

					book.setDownloadPercent(100);
					book.setLoadState(3);
					book.setCreaterUserID(bookInfoStore.getPublishId(context, resBookInfo.getBookGuid()));

					DatabaseHelper.getInstance(context).updateBook(book);
				}

				// The queue update needs an open flow, but the finish notice and analytics event
				// are sent either way.
				if(!downloadFlow.isClosed()){
					DownloadManager2.getInstance(null).scheduleQueueUpdate();
				}

				DownloadManager2.getInstance(null).notifyDownloadFinished(loadInfor,downloadMode);

				AnalyticsTracker.getInstance(context).
						trackDownloadClick(resBookInfo.getBookGuid(),
								String.valueOf(DatabaseHelper.getInstance(context).getLoginUserId()));
			}
		}
	}

	/**
	 * 提交任务到线程池去执行任务
	 *
	 * @param futureList
	 */
	private void submitFileTasks(List<Future<ThreadPoolFeedback>> futureList) {
		// 需要下载的文件列表
		List<ResFile> downloadList = resBookInfo.getResFileList();

		String dLTimeStr = resBookInfo.getCreateTime();
		// The create time, with special characters removed, is appended to every file URL.
		String dLTimeStr2 = AppUtils.getInstance().removeSpecialChars(dLTimeStr);

		savedResFiles = (List<ResFile>) UserLoginStore.readObject(context, ".file_saved_res_list");
		// A missing stored list starts empty, so every common file is downloaded.
		if(savedResFiles == null){
			savedResFiles = new ArrayList<>();
		}
		// Loop and submit task
		for (ResFile resFile : downloadList) {
			// 如果没有下载完毕
			if (resFile.getFileState() == 0) {
				// Only files in state 0 get a job; others are treated as already downloaded.
				String link = resFile.getUrl() + dLTimeStr2;

				String dPath;

				// 根据不同的文件类型，来进行不同文件的存储路径的处理
				// 如果为公共文件
				if (ResFile.PUBLISHER_COMMON.equals(resFile.getPublisher()) || ResFile.FILE_TYPE_COMMON == resFile.getFileType()) {
					dPath = AppUtils2.getInstance().getResFilePath(resFile);
					String dirPath = AppUtils2.getInstance().getResFileDirPath(resFile);
					// 检查保存文件是否已经存在
					File dir = new File(dirPath);
					// An equal saved entry with the same md5 and an existing directory skips the
					// file; a different md5 replaces the entry, and an unknown file is appended.
					if (dir.exists() && savedResFiles.contains(resFile)) {
						// 获取当前存在的文件的md5
						int index = savedResFiles.indexOf(resFile);
						ResFile savedFile = savedResFiles.get(index);

						// 一致则无需再下载
						if (resFile.getMd5().equals(savedFile.getMd5())) {
							continue;
						}
						// 先清除
						savedResFiles.remove(index);
					}
					savedResFiles.add(resFile);
				}
				// 如果为非公共文件
				else {
					// 根据书本的GUID和文件的URL获取缓存文件路径
					dPath = AppUtils2.getInstance().getCachedFilePath(resFile.getUrl(), resBookInfo.getBookGuid());
				}

				// Submit task for execution and get future
				Future<ThreadPoolFeedback> fu = executor.submit(new DownloadTask2(flow, downloadFlow, link, dPath, resBookInfo.getBookGuid(), resFile));
				// Futures are kept in submission order for collectResults.
				futureList.add(fu);
			}
		}
	}

	/**
	 * 计算图书的大小
	 *
	 * @return
	 */
	private long calculateTotalSize() {
		// Non-preview books count only state-0 files, e.g. files of 100, 200 and 300 bytes with
		// the 200 one done give 400; preview books use the stored total.
		if (!resBookInfo.isPreviewBook()) {

			long totalFileSize = 0;
			List<ResFile> resList = resBookInfo.getResFileList();
			// 遍历所有未下载的文件
			for (ResFile resFile : resList) {
				if (resFile.getFileState() == 0) {
					// 累计未下载文件的大小
					totalFileSize += resFile.getSize();
				}
			}
			return totalFileSize;
		} else {
			return resBookInfo.getTotalSize();
		}
	}

	/**
	 * 将下载结果与预期的结果集进行整合
	 *
	 * @param futureList
	 *            下载结果
	 * @return 是否下载出错
	 */
	private boolean collectResults(List<Future<ThreadPoolFeedback>> futureList) {
		// Wait all task finish
		boolean hasError = false;
		// Each get blocks, so this returns only after every job ends; a null feedback, code 0 or
		// an unlisted code counts as success.
		for (Future<ThreadPoolFeedback> fu : futureList) {
			try {

				ThreadPoolFeedback tpf = fu.get();

				if (tpf != null && tpf.getErrorCode() != 0) {

					// Codes -3 and -5 send -2, -4 sends -3, -1 and -2 send -1, and -6 sends
					// nothing; only an error met while hasError is still false sends a message.
					switch (tpf.getErrorCode()) {
						case -6:
							// 此错误不发送消息
							hasError = true;
							break;

						case -5:
						case -3:
							if (handler != null && !hasError) {
								handler.sendEmptyMessage(-2);
							}
							hasError = true;
							break;

						case -4:
							if (handler != null && !hasError) {
								handler.sendEmptyMessage(-3);
							}
							hasError = true;
							break;

						case -2:
							if (handler != null) {
								if (!hasError) {
									handler.sendEmptyMessage(-1);
								}
							}
							hasError = true;
							break;

						case -1:
							if (handler != null && !hasError) {
								handler.sendEmptyMessage(-1);
							}
							hasError = true;
							break;

						default:
							break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				hasError = true;
			} catch (ExecutionException e) {
				// A job that threw counts like code -3; an interrupt or any other exception sets
				// the error with no message.
				e.printStackTrace();
				if (handler != null && !hasError) {
					handler.sendEmptyMessage(-2);
				}
				hasError = true;
			} catch (Exception e) {
				e.printStackTrace();
				hasError = true;
			}
		}
		return hasError;
	}

	/**
	 * 终止线程
	 */
	private void shutdownExecutor() {
		if (executor != null) {
			// shutdownNow interrupts any job still running; after collectResults every job has
			// already ended.
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * 启动下载
	 */
	@Override
	public void run() {
		// Runs at background priority, below the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		if (downloadFlow.isClosed()) {
			Log.d("DownloadBook_Task", loadInfor.getBookName() + " |  mDownloadFlow.isClosed()");
			return;
		}
		Log.d("start_download_book", loadInfor.getBookGUID());
		// 如果不是第二部分，则先获取图书详情
		if (loadInfor.getPartNum() != partType) {
				// Second parts skip this fetch; a non-null detail is saved to the database in the
				// callback.
				BookDetailFetcher.fetchBookDetail(loadInfor.getBookGUID(), new BookDetailFetcher.BookDetailCallback() {
					@Override
					public void onDetailSuccess(Book book) {
						if (book == null) return;

						DatabaseHelper.getInstance(context).saveBook(book);

						if ("1".equals(book.getPressID())) {
							hasSpecialPress = true;
						}
					}

					@Override
					public void onDetailFailed(VolleyError error) {
					}
				}, true);
		}

		// A queue rebuild or a pause may have stopped this task's flow since the check above; it
		// then leaves the queue and the book's state to the tasks that replace it.
		if (downloadFlow.isStopped() || downloadFlow.isClosed()) {
			return;
		}
		flow.setCurrentLoadInfor(loadInfor);

		// At most two files download at the same time.
		final int threadCount = 2;

		// 通过线程池创建固定大小的线程池
		executor = Executors.newFixedThreadPool(threadCount);
		flow.switchToBook(loadInfor.getBookGUID());
		// Every exit below clears this flag again, either directly or at the start of
		// finishDownload.
		flow.setDownloadFlag(true);

		// 书籍信息存储器
		BookInfoStore bookInfoStore = new BookInfoStore();

		// 获取到已经在数据库中存储的Book中的 fileList
		// 然后将其与新的fileList进行合并
		fetchBookFileList(bookInfoStore);

		// 获取到数据库中的fileList记录的文件信息
		// 一般在进行完上一步的fileList的合并的同时会更新这边的内容
		resBookInfo = bookInfoStore.loadBookInfo(context, loadInfor.getBookGUID(), true);
		// 如果为空
		if (resBookInfo == null) {
			// 如果不是第二部分
			if (loadInfor.getPartNum() != partType) {
				// 停止下载
				flow.pauseDownload(loadInfor.getBookGUID(), 0);
				flow.setDownloadFlag(false);
				LogUtil.logError("mResBookInfo == null...pauseDownload");
				return;
			}
			// 如果是第二部分，则用原书的资源信息
			else {
				// A second part with no info of its own falls back to the main book's info under
				// the stripped GUID.
				String guid = DownloadCacheManager.fromPartKey(loadInfor.getBookGUID());
				resBookInfo = bookInfoStore.loadBookInfo(context, guid, true);

				if (resBookInfo == null) {
					flow.pauseDownload(loadInfor.getBookGUID(), 0);
					flow.setDownloadFlag(false);
					LogUtil.logError("mResBookInfo == null...pauseDownload");
					return;
				}
			}
		}

		// 计算并设置图书的大小
		loadInfor.setBookSize(calculateTotalSize());

		// 更新当前载入图书的大小
		if(loadInfor.getPartNum() == 1){
			// Only part 1 writes its total size to the database.
			DatabaseHelper.getInstance(this.context).updateTotalSize(loadInfor.getBookGUID(),loadInfor.getBookSize());
		}

		List<Future<ThreadPoolFeedback>> futureList = new ArrayList<Future<ThreadPoolFeedback>>();

		// 递交文件下载任务
		submitFileTasks(futureList);

		// 将下载结果与预期的结果集进行整合
		boolean hasError = collectResults(futureList);

		// 保存当前列表（仅在全部文件下载成功后）
		if (!hasError && !downloadFlow.isStopped()) {
			// A stop also prevents the save, so after a partial run the stored list stays as it
			// was.
			UserLoginStore.saveObject(context, savedResFiles, ".file_saved_res_list");
		}
		// Cleared so the next run reloads the list from storage.
		savedResFiles = null;

		// 下载任务终止或者完成后的处理
		finishDownload(bookInfoStore, hasError, downloadMode);

		// 停止所有于线程池关联的线程
		shutdownExecutor();
		LogUtil.logDebug("finish close flow---2");
	}
}
