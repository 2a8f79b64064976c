package com.syviria.dreambook.model;

/**
 * One piece of a letter; the message type ("text", "image", "book", ...) tells the kind.
 */
public class BaseReplyContent {

	private String mMessageType;

	public BaseReplyContent(String messageType) {
		mMessageType = messageType;
	}

	public String getmMessageType() {
		return mMessageType;
	}
}
