package com.syviria.dreambook.model;

import android.util.Log;

/**
 * Base of the 3D model actions; the AR reader shows the model when the event fires.
 */
public class BaseModel extends BaseAction {

	protected String mModelID;

	public String getModelID() {
		return mModelID;
	}

	public void setModelID(String modelID) {
		mModelID = modelID;
	}

	@Override
	public void responseEvent() {
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).showModel(this);
		}
	}

	@Override
	public void noResponseEvent() {
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).hideModel(this);
		}
	}

	@Override
	public void print() {
		super.print();
		Log.v("DreamBook", "mModelID:" + mModelID);
	}
}
