package com.syviria.dreambook.model;

/**
 * A touch zone button; its touch fires the DE_EVENT_TOUCH_ZONE_BUTTON event.
 */
public class Button3DZone extends Button3D {
}
