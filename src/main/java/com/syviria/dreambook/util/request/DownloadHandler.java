package com.syviria.dreambook.util.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler on the main thread that passes every message to its listener, so download threads can
 * report progress and errors to the UI side.
 */
public class DownloadHandler extends Handler {

	private MessageListener listener;

	public DownloadHandler(MessageListener listener) {
		super(Looper.getMainLooper());
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		listener.handleMessage(msg);
	}
}
