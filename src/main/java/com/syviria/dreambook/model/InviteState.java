package com.syviria.dreambook.model;

/**
 * State of an app invite, handed to InviteStateNotifier (1 is accepted).
 */
public class InviteState {

	private int mInviteState;

	public InviteState(int inviteState) {
		mInviteState = inviteState;
	}

	public int getInviteState() {
		return mInviteState;
	}
}
