package com.syviria.dreambook.model;

/**
 * Fires when a touch zone is touched; key "DE_EVENT_TOUCH_ZONE_BUTTON+<button id>".
 */
public class TouchButtonZoneEvent extends BaseEvent {

	private String mActionID;

	public String getActionID() {
		return mActionID;
	}

	public void setActionID(String actionID) {
		mActionID = actionID;
	}

	@Override
	public void setEventKeyID() {
		mEventKeyID = mEventType + "+" + mActionID;
	}
}
