package com.syviria.dreambook.model;

import java.util.List;

/**
 * A letter recommending up to three books (messageInfo) under a text, with a search keyword for
 * "show all".
 */
public class BookReplyContent extends BaseReplyContent {

	private String mMessageContent;

	private String mMessageKeyword;

	private List<MessageInfo> mMessageInfo;

	public BookReplyContent(String messageType, String messageContent, String messageKeyword,
			List<MessageInfo> messageInfo) {
		super(messageType);
		mMessageContent = messageContent;
		mMessageKeyword = messageKeyword;
		mMessageInfo = messageInfo;
	}

	public String getmMessageContent() {
		return mMessageContent;
	}

	public String getmMessageKeyword() {
		return mMessageKeyword;
	}

	public List<MessageInfo> getmMessageInfo() {
		return mMessageInfo;
	}
}
