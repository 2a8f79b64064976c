/*
 * A FrameLayout wrapping a ShelfBookProgress inflated from book_progress_group, passing state and
 * progress updates through to it.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.syviria.dreambook.R;
import com.syviria.dreambook.fragment.ShelfFragment;

/**
 * 进度条控件
 * 
 */
public class BookProgressGroup extends FrameLayout {
	private ShelfBookProgress progressView;
	private float progress = 0;
	private int loadType = 1;
	private int pendingState = -1;
	public BookProgressGroup(Context context) {
		super(context);
		initView();
	}
	public BookProgressGroup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	public BookProgressGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	private void initView(){
		View root = LayoutInflater.from(getContext()).inflate(R.layout.book_progress_group, null);
		this.addView(root);
		progressView = (ShelfBookProgress) root.findViewById(R.id.shelf_book_progress);
	}
	
	/**
	 * State and progress go straight to the inner view with no clamping, unlike setProgress.
	 */
	public void updateProgress(int state, int progress){
		progressView.setState(state, progress);
		if(ShelfFragment.editMode){
		}
	}
	
	/** 设置下载状态类型 */
	public void setLoadType(int loadType) {
		this.loadType = loadType;
	}
	
	public void setProgress(float value){
		// Clamps to 0..100 before redrawing, e.g. 130 becomes 100 and -5 becomes 0.
		if(value < 0){
			progress = 0;
		}else if(value > 100){
			progress = 100;
		}else{
			progress = value;
		}
		progressView.setProgress(progress);
		progressView.invalidate();
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Only the inner progress view changes visibility; this group itself stays as it was.
		progressView.setVisibility(visibility);
	}
}
