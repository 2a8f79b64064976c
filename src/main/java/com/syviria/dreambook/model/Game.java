/*
 * Carries what an AR game action needs on top of BaseAction: the game id, show style, linked
 * resources and the marker it belongs to. These are plain settable fields, and nothing here checks
 * or links them, so whoever builds a Game must fill each one.
 */
package com.syviria.dreambook.model;

/**
 * A game of the book, run by the engine with its linked resources.
 */
public class Game extends BaseAction {

	private String mGameID;

	private String mShowStyle;

	private String mLinkedResources;

	private String mMarkerID;

	public String getGameID() {
		return mGameID;
	}

	public void setGameID(String gameID) {
		mGameID = gameID;
	}

	public String getShowStyle() {
		return mShowStyle;
	}

	public void setShowStyle(String showStyle) {
		mShowStyle = showStyle;
	}

	public String getLinkedResources() {
		return mLinkedResources;
	}

	public void setLinkedResources(String linkedResources) {
		mLinkedResources = linkedResources;
	}

	public String getMarkerID() {
		return mMarkerID;
	}

	public void setMarkerID(String markerID) {
		mMarkerID = markerID;
	}
}
