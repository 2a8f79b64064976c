/*
 * Describes an audio action that holds a clip's identity, path, looping and time window. The time
 * getters scale stored values by 1000, and responseEvent and noResponseEvent ask an ARInterface
 * context to play or stop the clip.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.activity.BaseARActivity;

/**
 * 音频资源
 */
public class Audio extends BaseAction {
	private String	mAudioID	       	= null;	
	private boolean mIsLoop 			= false;
	private String mResourcePath 		= null;
	private float mStartTime 			= 0;
	private float mEndTime 				= -1;
	private boolean mFromTrackEvent 	= false;
	
	public String getAudioID(){
		return mAudioID;
	}
	
	/**
	 * 获取音频结束时机
	 * @return end time in milliseconds, or -1 if no end time is set
	 */
	public float getEndTime(){
		// The -1 sentinel for no end time is returned unscaled. Any other value is multiplied by
		// 1000, so 2.5 becomes 2500.
		if(mEndTime == -1){
			return mEndTime;
		}
		return mEndTime*1000f;
	}
	
	public String getResourcePath(){
		return mResourcePath;
	}
	
	/**
	 * 获取音频开始时机
	 * @return Start time of this audio 
	 */
	public float getStartTime(){
		if(mStartTime == 0){
			return mStartTime;
		}
		
		return mStartTime*1000f;
	}
	
	public String getUniqueAudioID(){
		// Joins the inherited action ID and the audio ID with a plus sign, so "a1" and "s2" give
		// "a1+s2".
		return mID+"+"+mAudioID;
	}
	
	public boolean isFromTrackEvent() {
		return mFromTrackEvent;
	}
	
	public boolean isLoop(){
		return mIsLoop;
	}
	
	@Override
	public void noResponseEvent() {
		if(!TextUtils.isEmpty(mID)){
			if(mContext instanceof BaseARActivity){
			}
		}
		
		// Audio started from a track event is stopped only when the context is a BaseARActivity.
		// Otherwise any ARInterface context stops it.
		if(mFromTrackEvent){
			if(mContext instanceof BaseARActivity){
				((ARInterface)mContext).stopAudio(true);
			}
		}else{
			if(mContext instanceof ARInterface){
				((ARInterface)mContext).stopAudio(true);
			}
		}
	}
	
	@Override
	public void print() {
		super.print();
		Log.v("DreamBook", "mAudioID:"+mAudioID+"|mIsLoop:"+mIsLoop+"|mStartTime:"+mStartTime+"|mEndTime:"+mEndTime);
	}
	
	@Override
	public void responseEvent() {
		if(mContext instanceof ARInterface){
			((ARInterface)mContext).playAudio(this);
		}
	}
	
	public void setAudioID(String id){
		mAudioID = id;
	}
	
	public void setEndTime(float time){
		mEndTime = time;
	}
	
	public void setFromTrackEvent(boolean from){
		mFromTrackEvent = from;
	}
	public void setIsLoop(boolean loop){
		mIsLoop = loop;
	}
	
	public void setResourcePath(String path){
		mResourcePath = path;
	}
	
	public void setStartTime(float time){
		// Negative times are clamped to 0, which getStartTime returns as 0.
		if(time<0){
			mStartTime = 0;
		}else{
			mStartTime = time;
		}
		
	}
}
