package com.syviria.dreambook.model;

import java.util.ArrayList;

/**
 * Bus event: the server accepted offline book comments.
 */
public class BusBookCommentBind {

	private ArrayList<BookCommentBind> mCommentBinds;

	public BusBookCommentBind(ArrayList<BookCommentBind> commentBinds) {
		mCommentBinds = commentBinds;
	}

	public ArrayList<BookCommentBind> getCommentBinds() {
		return mCommentBinds;
	}
}
