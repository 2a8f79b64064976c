package com.syviria.dreambook.model;

/**
 * A letter's text ("text", "linkText", "url"): linkText carries [LINK-S]…[LINK-E] markup.
 */
public class TextReplyContent extends BaseReplyContent {

	private String mMessageContent;

	public TextReplyContent(String messageType, String messageContent) {
		super(messageType);
		mMessageContent = messageContent;
	}

	public String getmMessageContent() {
		return mMessageContent;
	}
}
