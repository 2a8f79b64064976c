package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * One piece of a letter; the message type ("text", "image", "book", ...) tells the kind.
 */
public class BaseReplyContent implements Serializable {

	private String mMessageType;

	public BaseReplyContent(String messageType) {
		mMessageType = messageType;
	}

	public String getmMessageType() {
		return mMessageType;
	}
}
