/*
 * An AR action naming one image by id. When its event fires or stops, it asks the hosting context
 * to show or hide that image.
 */
package com.syviria.dreambook.model;

/**
 * A picture the AR reader shows when the event fires.
 */
public class Image2D extends BaseAction {

	private String mImageID;

	public String getImageID() {
		return mImageID;
	}

	public void setImageID(String imageID) {
		mImageID = imageID;
	}

	@Override
	public void responseEvent() {
		// Does nothing unless mContext, inherited from BaseAction, implements ARInterface.
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).showImage(this);
		}
	}

	@Override
	public void noResponseEvent() {
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).hideImage(this);
		}
	}
}
