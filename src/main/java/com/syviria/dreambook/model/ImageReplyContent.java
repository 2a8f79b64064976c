package com.syviria.dreambook.model;

/**
 * A letter's picture: its url (or, while it uploads, the local path) and what tapping it does.
 */
public class ImageReplyContent extends BaseReplyContent {

	private String mMessageContent;

	private String mImagePosition;

	private String mImageExplanation;

	private String mImageClickType;

	private String mImageClickContent;

	public ImageReplyContent(String messageType, String messageContent, String imagePosition,
			String imageExplanation, String imageClickType, String imageClickContent) {
		super(messageType);
		mMessageContent = messageContent;
		mImagePosition = imagePosition;
		mImageExplanation = imageExplanation;
		mImageClickType = imageClickType;
		mImageClickContent = imageClickContent;
	}

	public String getmMessageContent() {
		return mMessageContent;
	}
}
