/*
 * Plain holder for one invited friend's id, name and logo, filled through setters. Nothing
 * validates the values, and the id reads 0 until it is set.
 */
package com.syviria.dreambook.model;

/**
 * One invited friend shown on the invite page (GET_INVITE_CONTENT details[]).
 */
public class InviteeAvatar {

	private int inviteeId;
	private String inviteeName;
	private String inviteeLogo;

	public int getInviteeId() {
		return inviteeId;
	}

	public void setInviteeId(int inviteeId) {
		this.inviteeId = inviteeId;
	}

	public String getInviteeName() {
		return inviteeName;
	}

	public void setInviteeName(String inviteeName) {
		this.inviteeName = inviteeName;
	}

	public String getInviteeLogo() {
		return inviteeLogo;
	}

	public void setInviteeLogo(String inviteeLogo) {
		this.inviteeLogo = inviteeLogo;
	}
}
