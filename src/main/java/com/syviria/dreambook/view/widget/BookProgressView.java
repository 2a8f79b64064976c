/*
 * A shelf overlay that shows a download or upload state as an icon, a label and a red dot, with a
 * ShelfBookProgress bar driven by setProgress.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class BookProgressView extends FrameLayout {
	private ShelfBookProgress progressBar = null;
	private ImageView loadIcon = null;
	private TextView loadText = null;
	private ImageView redPoint = null;
	private float progress = 0;
	private int loadType = 1;//图书默认下载更新状态
	
	public BookProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	public BookProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView(){
		View shelfProgressView = LayoutInflater.from(getContext()).inflate(R.layout.shelf_progress_layout, null);
		this.addView(shelfProgressView);
		
		progressBar = (ShelfBookProgress) shelfProgressView.findViewById(R.id.progress);
		loadIcon = (ImageView) shelfProgressView.findViewById(R.id.iv_load);
		loadText = (TextView) shelfProgressView.findViewById(R.id.tv_load);
		redPoint = (ImageView) shelfProgressView.findViewById(R.id.red_point);
		
	}
	
	/** 设置下载状态 */
	public void setLoadState(int loadState) {
		// Uses the progress stored by setProgress, so call that first; it is shown with one
		// decimal, e.g. 42.37 becomes "42.4".
		String strProgress = String.format("%.1f", progress);
		switch (loadState) {
		// 需要更新
		case -2:
			loadIcon.setImageResource(R.drawable.load_download);
			loadText.setText(getResources().getString(R.string.update));
			redPoint.setVisibility(View.VISIBLE);
			// Returning here skips the final line, so the red dot stays visible only for state -2.
			return;
		// 下载中
		case 2:
			// loadType 2 picks the upload icon; any other value picks the download icon.
			if (loadType == 2) {
				loadIcon.setImageResource(R.drawable.load_upload);
			} else {
				loadIcon.setImageResource(R.drawable.load_download);
			}
			loadText.setText(strProgress + "%");
			break;
		// 等待中
		case 0:
			loadIcon.setImageResource(R.drawable.load_wait);
			loadText.setText(R.string.wait);
			break;
		// 暂停
		case 1:
			loadIcon.setImageResource(R.drawable.load_pause);
			loadText.setText(strProgress + "%");
		break;
        // 书籍压缩处理中
        case -5:
            loadIcon.setImageResource(R.drawable.load_upload);
            loadText.setText(R.string.compressing);
            break;
        default:
			// Unlisted states leave the icon, text and red dot untouched.
			return;
		}
		// Reached by states 2, 0, 1 and -5, each of which hides the red dot.
		redPoint.setVisibility(View.INVISIBLE);

	}
	/** 设置下载状态类型 */
	public void setLoadType(int loadType) {
		this.loadType = loadType;
	}
	
	/** 设置进度 */
	public void setProgress(float progresss) {
		// Clamped to 0..100. The bar redraws at once, but the label changes only on the next
		// setLoadState.
		if(progresss < 0){
			progress = 0;
		}else if(progresss > 100){
			progress = 100;
		}else{
			progress = progresss;
		}
		progressBar.setProgress(progress);
		progressBar.invalidate();
		}
}
