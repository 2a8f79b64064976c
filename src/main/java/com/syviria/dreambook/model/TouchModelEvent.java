package com.syviria.dreambook.model;

/**
 * Fires when a model is touched; key "DE_EVENT_TOUCH_MODEL+<model name>+<collider>", the form
 * BaseARActivity builds from the engine's model click.
 */
public class TouchModelEvent extends BaseEvent {

	private String mActionID;

	private String mColliderName;

	public String getActionID() {
		return mActionID;
	}

	public void setActionID(String actionID) {
		mActionID = actionID;
	}

	public String getColliderName() {
		return mColliderName;
	}

	public void setColliderName(String colliderName) {
		mColliderName = colliderName;
	}

	@Override
	public void setEventKeyID() {
		mEventKeyID = mEventType + "+" + mActionID + "+" + mColliderName;
	}
}
