package com.syviria.dreambook.model;

import java.util.ArrayList;

/**
 * Bus event: the server accepted offline replies to comments.
 */
public class BusUserCommentBind {

	private ArrayList<UserCommentBind> mCommentBinds;

	public BusUserCommentBind(ArrayList<UserCommentBind> commentBinds) {
		mCommentBinds = commentBinds;
	}

	public ArrayList<UserCommentBind> getCommentBinds() {
		return mCommentBinds;
	}
}
