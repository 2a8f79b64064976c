package com.syviria.dreambook.model;

/**
 * A button placed on a page in the AR scene. Custom buttons (the reader's own, from the marker
 * JSON) carry a url and a source.
 */
public class Button3D extends BaseButton {

	private String mMarkerID;

	private Vector3D mPosition;

	private Vector3D mScale;

	private float mOffset;

	private float mOffsetSpeed;

	private int mAnimationTypes;

	private String mUrl;

	private String mSource;

	private boolean mIsNewUGC;

	public String getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerID(String markerID) {
		mMarkerID = markerID;
	}

	public Vector3D getPosition() {
		return mPosition;
	}

	public void setPosition(Vector3D position) {
		mPosition = position;
	}

	public Vector3D getScale() {
		return mScale;
	}

	public void setScale(Vector3D scale) {
		mScale = scale;
	}

	public float getOffset() {
		return mOffset;
	}

	public void setOffset(float offset) {
		mOffset = offset;
	}

	public float getOffsetSpeed() {
		return mOffsetSpeed;
	}

	public void setOffsetSpeed(float offsetSpeed) {
		mOffsetSpeed = offsetSpeed;
	}

	public int getAnimationTypes() {
		return mAnimationTypes;
	}

	public void setAnimationTypes(int animationTypes) {
		mAnimationTypes = animationTypes;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getSource() {
		return mSource;
	}

	public void setSource(String source) {
		mSource = source;
	}

	public boolean isNewUGC() {
		return mIsNewUGC;
	}

	public void setIsNewUGC(boolean isNewUGC) {
		mIsNewUGC = isNewUGC;
	}

	/** A page's button, when its page is shown: the reader puts it on the page. */
	@Override
	public void responseEvent() {
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).addView(this);
		}
	}
}
