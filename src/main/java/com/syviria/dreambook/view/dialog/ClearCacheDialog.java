/*
 * Shows a dialog with three actions: clear cached comment folders and recommended-topic data, open
 * a screen that removes shelf books, or stop the reminder. Clearing the cache first collects paths
 * and totals their size, then deletes them, and then shows the freed size in timed toast dialogs.
 * When that screen posts a BusLoadShelfBooks event, the dialog shows the deleted-book count and
 * refreshes its state. A single Handler runs every delayed step, and onDestroy cancels them along
 * with the event subscription and any open toast dialogs.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.bus.EventBus;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.BusLoadShelfBooks;
import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.PreferenceUtil;
import com.syviria.dreambook.util.account.ShelfBookQuery;
import com.syviria.react.ClearBooksActivity;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 清除缓存和书本的Dialog类
 */
public class ClearCacheDialog extends DialogFragment implements OnClickListener{
	private Button closeButton;
	private TextView cacheSizeText;
	private TextView clearBookText;
	/**
	 * Static so newInstance can set it before the instance exists; onViewCreated reads it, and
	 * false hides the reminder link and swaps in the second reminder text.
	 */
	private static boolean showRemind;
	private TextView remindView;
	private String clearedSize;
	private List<String> paths;
	private RelativeLayout contentLayout;
	private TextView remindContent;
	private TextView cacheUnableText;
	private TextView clearBookUnableText;
	/**
	 * Every delayed step is posted here so that onDestroy can remove all of them at once.
	 */
	private final Handler clearHandler = new Handler();
	/**
	 * Kept in fields so onDestroy can close them if the fragment goes away while they are showing.
	 */
	private ToastDialog loadingDialog;
	private ToastDialog clearResultDialog;

	public static ClearCacheDialog newInstance(boolean remind){
		showRemind = remind;
		return new ClearCacheDialog();
	}
	
	/**
	 * 计算出来的缓存的默认是字节的单位，要转换成KB,MB,GB
	 */
	private String formatSize(long size) {
		String suffix = null;

		// Each check is strictly greater than the unit, so an exact 1024 bytes gives "<1KB" and an
		// exact 1048576 gives "1024.00KB"; 1536 bytes gives "1.50KB". String.format uses the
		// default locale, so the decimal mark may differ.
		if ((size - 1073741824L) > 0) {
			suffix = "GB";
			return String.format("%.2f", size / 1073741824D) + suffix;
		} else if ((size - 1048576L) > 0) {
			suffix = "MB";
			return String.format("%.2f", size / 1048576D) + suffix;
		} else if ((size - 1024) > 0) {
			suffix = "KB";
			return String.format("%.2f", size / 1024D) + suffix;
		} else if (size != 0) {
			return "<1KB";
		} else {
			return "";
		}
	}
	
	/**
	 * 计算要清除的缓存的路径
	 */
	private void collectCachePaths(){
		// A fresh list on each call, so repeated clears do not collect paths twice.
		paths = new ArrayList<String>();
		//收集所有存放梦书评论路径
		addCommentDirs();
		//收集推荐书本的本地数据文件路径
		addTopicDataFile();
	}
	
	/**
	 * 删除缓存的方法
	 */
	private void deleteCacheFiles(){
		// Returns at once if computeCacheSize has not filled paths, so it must run first.
		if(paths == null || paths.isEmpty()) return;
		for(String path : paths){
			// The topic data entry is a single file; every other collected path is a comment
			// directory removed recursively.
			if(path.contains("TopicData")){//推荐数据文件
				FileUtils.deleteFile(path);
			}else{
				FileUtils.deleteDirectory(path);
			}
		}
	}
	
	/**
	 * 计算所有要删除缓存文件的总和的大小，注意path不要混了。
	 */
	private void computeCacheSize() {
		//收集要删除的缓存的路径
		collectCachePaths();
		// Sizes are summed before deleteCacheFiles runs, since the files are gone after it.
		long size = 0;
		for(String path : paths){
			File dir = new File(path);
			size += FileUtils.getSize(dir);
		}
		clearedSize = formatSize(size);
	}
	
	/**
	 * 收集所有存放梦书评论路径
	 */
	private void addCommentDirs(){
		File fileRoot = new File(MXRConstant.DREAM_COMMENT_ROOT_PATH);
		// listFiles returns null when the root is missing or not a directory, and then nothing is
		// added.
		File[] allFiles = fileRoot.listFiles();//所有书的目录
		if (allFiles != null){
			// The try wraps the whole loop, so one failing canonical path stops the collection of
			// the directories after it.
			try {
				for (File file : allFiles){
					if (file != null && file.isDirectory()){
						paths.add(file.getCanonicalPath());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 收集推荐书本的本地数据文件路径
	 */
	private void addTopicDataFile(){
		File jsonFile = new File(MXRConstant.RECOMMEND_TOPIC_LOCAL_DATA_FILE);
		if(jsonFile != null){
			try {
				// The path is added whether or not the file exists.
				paths.add(jsonFile.getCanonicalPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A tap outside the window cancels the dialog.
		getDialog().setCanceledOnTouchOutside(true);
		View root = inflater.inflate(R.layout.dialog_clear_cache_layout, container,false);
		cacheSizeText = (TextView) root.findViewById(R.id.clear_cache);
		clearBookText = (TextView) root.findViewById(R.id.clear_book);
		closeButton = (Button) root.findViewById(R.id.btn_close);
		remindView = (TextView) root.findViewById(R.id.no_move_remind);
		remindContent = (TextView) root.findViewById(R.id.remind_content);
		contentLayout = (RelativeLayout) root.findViewById(R.id.relayout_dia);
		cacheUnableText = (TextView) root.findViewById(R.id.clear_cache_unable);
		clearBookUnableText = (TextView) root.findViewById(R.id.clear_book_unable);
		cacheSizeText.setOnClickListener(this);
		clearBookText.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		remindView.setOnClickListener(this);
		refreshClearBookState();
		return root;
	}
	
	private void refreshClearBookState() {
		// With no shelf books, the clear-books action is swapped for its disabled label.
		if(ShelfBookQuery.getInstance().getBooks(getActivity()).size() == 0){//没有书可以删除
			clearBookText.setVisibility(View.GONE);
			clearBookUnableText.setVisibility(View.VISIBLE);
		}else{//可以删除
			clearBookText.setVisibility(View.VISIBLE);
			clearBookUnableText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(!showRemind){
			remindView.setVisibility(View.GONE);
			remindContent.setText(getString(R.string.remind_content_two));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.clear_cache:
			// The main content is hidden while the loading and result dialogs are shown on top of
			// it.
			contentLayout.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.INVISIBLE);
			//显示一个dialog
			View loadRoot = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_image_load, null);
			final ToastDialog dialog = new ToastDialog(getActivity());
			dialog.setContentView(loadRoot);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			loadingDialog = dialog;
			// Sizing and deleting run here, before the first delay, so the loading dialog only
			// covers a fixed two-second wait.
			computeCacheSize();
			deleteCacheFiles();
			
			View toastRoot = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_clear_layout, null);
			final ToastDialog resultDialog = new ToastDialog(getActivity());
			TextView textView = (TextView) toastRoot.findViewById(R.id.txt_toastcontent);
			resultDialog.setCanceledOnTouchOutside(false);
			textView.setText(getString(R.string.already_clear, clearedSize));
			resultDialog.setContentView(toastRoot);
			clearResultDialog = resultDialog;
			// After 2 s the loading dialog closes and the result appears; 2 s later the content
			// comes back with the cache action replaced by its disabled label.
			clearHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					resultDialog.show();
					clearHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							resultDialog.dismiss();
							ClearCacheDialog.this.cacheUnableText.setVisibility(View.VISIBLE);
							cacheSizeText.setVisibility(View.GONE);
							closeButton.setVisibility(View.VISIBLE);
							contentLayout.setVisibility(View.VISIBLE);
						}
					}, 2000);
				}
			}, 2000);
			return;
		case R.id.clear_book:
			// Returns without dismissing, so this dialog is still there when the clear-books
			// screen posts its result event.
			startActivity(new Intent(getActivity(), ClearBooksActivity.class));
			return;
		case R.id.btn_close:
			break;
		case R.id.no_move_remind:
			// Storing false under is_clear_cache, then falling through to dismiss.
			PreferenceUtil.putBoolean(getActivity(), "is_clear_cache", false);
			break;
		default:
			return;
		}
		dismiss();
	}
	
	/**
	 * 选择要删除书本的时候，用来返回删除的书本数，而显示提示
	 */
	@Subscribe
	public void clearBooks(BusLoadShelfBooks loadShelfBooks){
		// Delivered by the event bus once this fragment is registered in onActivityCreated.
		int deleteBooksNum = loadShelfBooks.getDeleteBooksNum();
		contentLayout.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.INVISIBLE);
		View toastRoot = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_clear_layout, null);
		final ToastDialog dia = new ToastDialog(getActivity());
		TextView textView = (TextView) toastRoot.findViewById(R.id.txt_toastcontent);
		dia.setCanceledOnTouchOutside(false);
		textView.setText(getString(R.string.already_delete_books, deleteBooksNum));
		dia.setContentView(toastRoot);
		dia.show();
		clearResultDialog = dia;
		clearHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If FileUtils.isAvailable() fails, the whole dialog closes instead of returning
				// to its content.
				if (FileUtils.isAvailable()) {
					dia.dismiss();
					ClearCacheDialog.this.refreshClearBookState();
					closeButton.setVisibility(View.VISIBLE);
					contentLayout.setVisibility(View.VISIBLE);
				} else {
					dia.dismiss();
					ClearCacheDialog.this.dismiss();
				}
			}
		}, 2000);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered here and unregistered in onDestroy, so events are received only between those
		// two points.
		EventBus.getInstance().register(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
		// Removing every pending callback stops the delayed steps from touching views after
		// destruction.
		clearHandler.removeCallbacksAndMessages(null);
		if (loadingDialog != null) loadingDialog.dismiss();
		if (clearResultDialog != null) clearResultDialog.dismiss();
	}
}
