// Stand-in for Tencent X5's SslErrorHandler (X5 is not served): the answer to an SSL error, handed on to Android's handler.
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void cancel();
}
