package com.syviria.dreambook.model;

/**
 * What an online (camera) reading fragment does when OnLineReadFragment's view, tracking or timer
 * state changes.
 */
public interface IOnLineListener {

	void initOnLineView();

	void setOnLineViewEnable(boolean enable);

	void setOnLineTrackState(boolean isTracked);

	void stopOnLineTimer();

	void startNavgationTimer();
}
