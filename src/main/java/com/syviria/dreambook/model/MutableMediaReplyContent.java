package com.syviria.dreambook.model;

import java.util.List;

/**
 * A letter made of several media items (messageInfo).
 */
public class MutableMediaReplyContent extends BaseReplyContent {

	private List<MessageInfo> mMessageInfo;

	public MutableMediaReplyContent(String messageType, List<MessageInfo> messageInfo) {
		super(messageType);
		mMessageInfo = messageInfo;
	}
}
