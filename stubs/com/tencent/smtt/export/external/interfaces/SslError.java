// Stand-in for Tencent X5's SslError (X5 is not served): the SSL error of a page load.
package com.tencent.smtt.export.external.interfaces;

public interface SslError {
}
