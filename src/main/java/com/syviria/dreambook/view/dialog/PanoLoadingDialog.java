/*
 * Shows a full-screen transparent loading dialog that plays a frame sequence through
 * ImageSequenceAnimator across two ImageViews. Each time the dialog starts, onStart builds and
 * starts a new animator from the frame list. The dismiss listener set in onCreate stops the
 * current animator, so the animation runs only while the dialog is shown.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.ImageSequenceAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 全景界面加载对话框
 *
 */
public class PanoLoadingDialog extends Dialog {

	private ImageView loadingImage;
	private ImageView loadingCopyImage;
	private int currentFrame = 0;
	private int totalFrames = 0;
	private int frameDelay = 0;
	private int frameIndex = -1;
	private String imageUrls;
	private ImageSequenceAnimator loadingAnimator;

	public PanoLoadingDialog(Context context) {
		super(context, R.style.Model_Dialog_Transparent);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		window.setWindowAnimations(R.style.Model_Dialog_Transparent);//弹出框显示动画
		// Back cancels the dialog, which also dismisses it and so stops the animator. Taps outside
		// do nothing.
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * urls is a ";"-separated list of frames. onStart splits it, so it must be set before the
	 * dialog is shown.
	 */
	public PanoLoadingDialog(Context context,String urls) {
		this(context);
		this.imageUrls = urls;
	}
	
	private void initAnimator() {
		// These lookups rely on the layout set in onCreate, which runs before onStart.
		loadingImage = (ImageView)this.findViewById(R.id.iv_panoloading);
		loadingCopyImage = (ImageView)this.findViewById(R.id.iv_panoloadingcopy);
		// For example, "a;b;c" gives three frames. Without urls no frame plays and the layout's
		// images show.
		String[] tempStr = imageUrls == null ? null : imageUrls.split(";");
		List<ImageView> imageViews = new ArrayList<ImageView>();
		imageViews.add(loadingImage);
		imageViews.add(loadingCopyImage);
		loadingAnimator = new ImageSequenceAnimator(imageViews,tempStr);
		loadingAnimator.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_pano_loading_layout);
		this.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The null check covers a dismiss that comes before onStart has created an
				// animator.
				if(null != loadingAnimator) loadingAnimator.stop();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		initAnimator();
	}
}
