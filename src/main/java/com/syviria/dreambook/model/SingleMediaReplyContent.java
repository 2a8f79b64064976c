package com.syviria.dreambook.model;

/**
 * A letter that shows one cover picture with its explanation and opens a page, a book zone or a
 * quiz (imageClickType, imageClickContent).
 */
public class SingleMediaReplyContent extends BaseReplyContent {

	private String mMessageContent;

	private String mImagePosition;

	private String mImageExplanation;

	private String mImageClickType;

	private String mImageClickContent;

	public SingleMediaReplyContent(String messageType, String messageContent, String imagePosition,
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

	public String getmImageExplanation() {
		return mImageExplanation;
	}

	public String getmImageClickContent() {
		return mImageClickContent;
	}
}
