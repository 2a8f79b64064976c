package com.syviria.dreambook.util.request;

import android.os.Message;

/**
 * Receives the messages of a DownloadHandler.
 */
public interface MessageListener {
	void handleMessage(Message msg);
}
