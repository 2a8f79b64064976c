package com.syviria.dreammoments.util;

/**
 * Display width of a text in full-width characters: a wide (CJK) character counts 1, any other
 * character half of one. "ab" measures 1, a four-character Chinese name 4.
 */
public class TextWidthUtil {

    public static float measure(String text) {
        float width = 0;
        if (text == null) {
            return width;
        }
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) > 0xFF ? 1f : 0.5f;
        }
        return width;
    }
}
