/*
 * Checked exception carrying an integer code and a message; the message-only constructor leaves
 * the code at -1.
 */
package com.syviria.dreambook.util;

import android.util.Log;

public class DreamBookException extends Exception {

    private int errorCode = -1;
    private String errorMessage = "";

    public DreamBookException(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public DreamBookException(String message) {
        this.errorMessage = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }

    @Override
    public void printStackTrace() {
        // Logs only the message under tag MXR; no stack trace is printed.
        Log.e("MXR", "" + errorMessage);
    }
}
