/*
 * Holds a link and a link source string. When its event fires or stops, it passes itself to the
 * context's showWebsite or hideWebsite.
 */
package com.syviria.dreambook.model;

/**
 * A web page the AR reader opens when the event fires.
 */
public class Website extends BaseAction {

	private String mLink;

	private String mLinkSource;

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getLinkSource() {
		return mLinkSource;
	}

	public void setLinkSource(String linkSource) {
		mLinkSource = linkSource;
	}

	@Override
	public void responseEvent() {
		// A context that is not an ARInterface, including a null one, makes this and
		// noResponseEvent do nothing.
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).showWebsite(this);
		}
	}

	@Override
	public void noResponseEvent() {
		if (mContext instanceof ARInterface) {
			((ARInterface) mContext).hideWebsite(this);
		}
	}
}
