/*
 * Extends the base action with a button image ID, an answer flag and a button type that defaults
 * to BUTTON_TYPE_NORMAL.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class BaseButton extends BaseAction {
	/**
	 * These are public and not final, so any code may reassign them. mButtonType copies the normal
	 * value when each instance is created.
	 */
	public static int BUTTON_TYPE_NORMAL           = 0;
	public static int BUTTON_TYPE_XIAO_MENG        = 1;
	protected String mImageID                      = null;                        // 按钮的图片资源ID
	private int mButtonType    				= BUTTON_TYPE_NORMAL; 	 
	
	protected boolean							mIsAnswer			= false;

	public int getButtonType() {
		return mButtonType;
	}

	public String getImageID() {
		return mImageID;
	}

	public boolean isAnswer() {
		return mIsAnswer;
	}

	@Override
	public void print() {
		super.print();
		Log.v("DreamBook", "mImageID:"+mImageID+"|mIsAnswer:"+mIsAnswer);
	}

	public void setButtonType(int mButtonType) {
		this.mButtonType = mButtonType;
	}

	public void setImageID(String id) {
		mImageID = id;
	}
	
	public void setIsAnswer(boolean is){
		mIsAnswer = is;
	}

	
}
