/*
 * Represents a 3D model attached to a marker, carrying its resource store ID, type and path, a
 * display style and a caption. When responseEvent fires, the model asks the inherited mContext to
 * show it, but only if that context implements ARInterface.
 */
package com.syviria.dreambook.model;

import android.util.Log;

public class CommonModel3D extends BaseModel {
	
	public static final String STYTLE_COLOR_EGG="0";
	public static final String STYTLE_COURSE="1";
	
	/**
	 * Starts at "0", the same value as STYTLE_COLOR_EGG.
	 */
	private String exhibitionStyle="0";//展示样式
	private String mMarkerID;
	private String mResStoreID=null;
	private int mResStoreType=1;
	private String mResStorePath = "";
	
	private String caption;
	
    @Override
	public void responseEvent() {
    	showModel();
	}
	
	@Override
	public void noResponseEvent() {
		hideModel();
	}

    private void hideModel() {
	
    }
    
    private void showModel() {
    	// If the context is not an ARInterface the call is skipped without any error.
    	if(mContext instanceof ARInterface) {
    		((ARInterface)mContext).showModel(this);
    	}
    }
    
    //-----------------------------------Getter & Setter---------------------------------
  	public String getExhibitionStyle() {
  		return exhibitionStyle;
  	}

  	public void setExhibitionStyle(String exhibitionStyle) {
  		this.exhibitionStyle = exhibitionStyle;
  	}

  	public String getMarkerID() {
        return mMarkerID;
    }
    
  	public void setMarkerID(String id) {
        this.mMarkerID = id;
    }
  	
  	public String getResStoreID() {
        return mResStoreID;
    }
    
  	public void setResStoreID(String resStoreID) {
        this.mResStoreID = resStoreID;
    }
  	
  	public String getResStorePath() {
        return mResStorePath;
    }
    
  	public void setResStorePath(String resStorePath) {
        this.mResStorePath = resStorePath;
    }
  	
  	public int getResStoreType() {
        return mResStoreType;
    }
    
  	public void setResStoreType(int resStoreType) {
        this.mResStoreType = resStoreType;
    }
  	
  	 public String getCaption() {
      	// A null caption comes back as "", so callers need no null check; setCaption still stores
      	// null as given.
      	if(caption==null){
      		return "";
      	}else{
      		return caption;
      	}
      }
    
    public void setCaption(String caption) {
      	this.caption = caption;
    }

	@Override
	public void print() {
		super.print();
		// Adds the marker ID to the base class's log output.
		Log.v("DreamBook", "mMarkerID:" + mMarkerID);
	}
}
