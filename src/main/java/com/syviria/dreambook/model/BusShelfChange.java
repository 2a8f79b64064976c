package com.syviria.dreambook.model;

/**
 * Bus event: the books on the shelf changed.
 */
public class BusShelfChange {
}
