package com.syviria.dreambook.model;

/**
 * Bus event: a login failed or was cancelled.
 */
public class BusLoginFail {
}
