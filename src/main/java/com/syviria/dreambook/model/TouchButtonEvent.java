package com.syviria.dreambook.model;

/**
 * Fires when a 3D button is touched; key "DE_EVENT_TOUCH_BUTTON+<button id>".
 */
public class TouchButtonEvent extends BaseEvent {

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
