/*
 * Serializable bean for one interest label, so a label can be passed between screens or stored as
 * a whole object.
 */
package com.syviria.dreambook.model;

import java.io.Serializable;

/**
 * An interest label (attention) the user can pick, with its selected state (1 selected, 0 not).
 */
public class ChildLabel implements Serializable {

	/**
	 * Fixed version id; changing it makes labels serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int mAttentionId;

	private String mAttentionName;

	/**
	 * An int, not a boolean; values other than 1 and 0 are not rejected.
	 */
	private int mSelected;

	public int getAttentionId() {
		return mAttentionId;
	}

	public void setAttentionId(int attentionId) {
		mAttentionId = attentionId;
	}

	public String getAttentionName() {
		return mAttentionName;
	}

	public void setAttentionName(String attentionName) {
		mAttentionName = attentionName;
	}

	public int getSelected() {
		return mSelected;
	}

	public void setSelected(int selected) {
		mSelected = selected;
	}
}
