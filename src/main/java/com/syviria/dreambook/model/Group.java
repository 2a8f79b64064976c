package com.syviria.dreambook.model;

import android.util.Log;

import java.util.ArrayList;

/**
 * A group of actions of an AR event, run together when the event fires.
 */
public class Group {

	private String mGroupID;

	private ArrayList<BaseAction> mActions = new ArrayList<BaseAction>();

	public String getGroupID() {
		return mGroupID;
	}

	public void setGroupID(String groupID) {
		mGroupID = groupID;
	}

	public ArrayList<BaseAction> getActions() {
		return mActions;
	}

	public void pushAction(BaseAction action) {
		mActions.add(action);
	}

	public void print() {
		Log.v("DreamBook", "mGroupID:" + mGroupID);
		for (BaseAction action : mActions) {
			action.print();
		}
	}
}
