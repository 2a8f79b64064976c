package com.syviria.dreambook.model;

/**
 * Fires when a point of a 360 degree scene is touched; key "DE_EVENT_TOUCH_360_SCENE+<action id>".
 */
public class Touch360SceneEvent extends BaseEvent {

	private String mActionID;

	private Vector2D mPosition;

	public String getActionID() {
		return mActionID;
	}

	public void setActionID(String actionID) {
		mActionID = actionID;
	}

	public Vector2D getPosition() {
		return mPosition;
	}

	public void setPosition(Vector2D position) {
		mPosition = position;
	}

	@Override
	public void setEventKeyID() {
		mEventKeyID = mEventType + "+" + mActionID;
	}
}
