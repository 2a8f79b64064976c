/*
 * Base for actions that carry an ID, an action type and the Context they run in. The type can be
 * set from a numeric code or from an enum name. responseEvent and noResponseEvent only log here,
 * so subclasses such as Audio override them to do real work.
 */
package com.syviria.dreambook.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;

public class BaseAction {
	protected String							mID					= null;											// BaseAction唯一标识
	protected MXRConstant.ACTION_TYPE			mActionType			= MXRConstant.ACTION_TYPE.DE_ACTION_3D_BUTTON;	// 事件的类型,默认为3D按钮类型
	protected Context							mContext			= null;											// 事件所在的上下文
	protected boolean                           mIsCustom           = false;//m3d
	protected boolean                           mIsDiyDefault       = false;//m3d
	
	/**
	 * Raw numeric code last passed to setActionType(int), kept even when it maps to no action
	 * type.
	 */
	private int mType=0;
	public MXRConstant.ACTION_TYPE getActionType() {
		return mActionType;
	}
	public Context getContext() {
		return mContext;
	}
	public String getID() {
		return mID;
	}
	
	
	public int getType() {
		return mType;
	}
	
	/**
	 * 是否是自定义消息
	 * @return mIsCustom m3d
	 */
	public boolean isCustom(){
		return mIsCustom;
	}
	/**
	 * 是否是默认的DIY
	 * @return m3d
	 */
	public boolean isDiyDefault(){
		return mIsDiyDefault;
	}

	public void noResponseEvent() {
		Log.v("DreamBook", "BaseAction noResponseEvent");
	}
	
	public void print() {
		Log.v("DreamBook", "mID:"+mID+"|mActionType:"+mActionType);
	}
	public void responseEvent() {
		Log.v("DreamBook", "BaseAction responseEvent");
	}
	/**
	 * Records the code first, then maps it. Codes 6 and 8 both give DE_ACTION_FACE_RECORD. An
	 * unmapped code such as 7 returns early, so mType becomes 7 while mActionType keeps its
	 * previous value.
	 */
	public void setActionType(int value){
		mType = value;
		MXRConstant.ACTION_TYPE type;
		switch (value) {
		case 1:
			type = MXRConstant.ACTION_TYPE.DE_ACTION_2D_VIDEO;
			break;
		case 2:
			type = MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO;
			break;
		case 3:
			type = MXRConstant.ACTION_TYPE.DE_ACTION_3D_MODEL;
			break;
		case 4:
			type = MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE;
			break;
		case 5:
			type = MXRConstant.ACTION_TYPE.DE_ACTION_2D_IMAGE;
			break;
		case 6:
		case 8:type = MXRConstant.ACTION_TYPE.DE_ACTION_FACE_RECORD;
			break;
		case 11:
			type = MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT;
			break;
		default:
			return;
		}
		mActionType = type;
	
	}
	/**
	 * Matches the exact, case-sensitive enum name. Empty or unknown keys leave mActionType
	 * unchanged, and mType is never touched. This path reaches types the numeric overload cannot,
	 * such as DE_ACTION_GAME or DE_ACTION_360_SCENE_IMAGE, but it cannot reach
	 * DE_ACTION_FACE_RECORD or DE_ACTION_COMMENT.
	 */
	public void setActionType(String key) {
		if(TextUtils.isEmpty(key)){
			return;
		}
		MXRConstant.ACTION_TYPE value;
		if("DE_ACTION_AUDIO".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_AUDIO;
		}else if("DE_ACTION_2D_IMAGE".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_2D_IMAGE;
		}else if("DE_ACTION_2D_VIDEO".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_2D_VIDEO;
		}else if("DE_ACTION_3D_BUTTON".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_3D_BUTTON;
		}else if("DE_ACTION_3D_MODEL".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_3D_MODEL;
		}else if("DE_ACTION_3D_COMMON_MODEL".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_3D_COMMON_MODEL;
		}else if("DE_ACTION_WEBSITE".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE;
		}else if("DE_ACTION_360_SCENE_IMAGE".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_360_SCENE_IMAGE;
		}else if("DE_ACTION_GAME".equals(key)){
			value = MXRConstant.ACTION_TYPE.DE_ACTION_GAME;
		}else{
			return;
		}
		mActionType = value;
	}
	/**
	 * Audio checks this context's type before casting it, so until it is set, Audio's response
	 * methods do nothing.
	 */
	public void setContext(Context context) {
		mContext = context;
	}
	public void setID(String id) {
		mID = id;
	}
	
	/**
	 * 设置是否是m3d的自定义消息
	 * @param is m3d
	 */
	public void setIsCustom(boolean is){
		mIsCustom = is;
	}
	/**
	 * 设置是否是m3d的默认的DIY
	 * @param b m3d
	 */
	public void setIsDiyDefault(boolean b){
		mIsDiyDefault = b;
	}
}
