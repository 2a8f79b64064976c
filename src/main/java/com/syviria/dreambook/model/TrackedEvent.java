package com.syviria.dreambook.model;

/**
 * Fires when the camera tracks a marker; key "DE_EVENT_TRACKED+<marker id>".
 */
public class TrackedEvent extends BaseEvent {

	private String mMarkerID;

	public String getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerID(String markerID) {
		mMarkerID = markerID;
	}

	@Override
	public void setEventKeyID() {
		mEventKeyID = mEventType + "+" + mMarkerID;
	}
}
