package com.syviria.dreambook.model;

/**
 * The "Header" of a JSON reply: ErrCode 0 means success.
 */
public class ResponseHeader {
    private final int errCode;
    private final String errMsg;

    public ResponseHeader(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
