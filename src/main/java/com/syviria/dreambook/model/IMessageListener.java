package com.syviria.dreambook.model;

/**
 * A screen that MyReceiver tells about push messages: onReceiveInfo for notices ("research",
 * "qrcodeScanned", or none), onReceiveMsg for a message with three or five fields.
 */
public interface IMessageListener {

	void onReceiveInfo();

	void onReceiveInfo(String info);

	void onReceiveMsg(String first, String second, String third);

	void onReceiveMsg(String first, String second, String third, String fourth, String fifth);
}
