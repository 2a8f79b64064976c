package com.syviria.dreambook.util;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The protocol's cipher, shared with the server: UTF-8 bytes XORed with a fixed key. Requests
 * and replies carry the cipher bytes as Base64 text. The byte[] names give the cipher bytes, the
 * String encode names give their Base64 text (no line breaks), and the decode names take that
 * text back to the plain string.
 */
public class ResponseDecoder {

    private static final byte[] KEY = "dreambook".getBytes(StandardCharsets.US_ASCII);

    /** XOR is its own inverse, so one step ciphers and deciphers. */
    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    /** With cipher false the plain UTF-8 bytes are returned. */
    public static byte[] encode(String text, boolean cipher) {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        return cipher ? xor(bytes) : bytes;
    }

    public static byte[] encrypt(String text, boolean cipher) {
        return encode(text, cipher);
    }

    public static byte[] encodeBytes(String text, boolean cipher) {
        return encode(text, cipher);
    }

    public static byte[] encryptBytes(String text, boolean cipher) {
        return encode(text, cipher);
    }

    public static byte[] encryptToBytes(String text, boolean cipher) {
        return encode(text, cipher);
    }

    public static byte[] encodeToBytes(String text, boolean cipher) {
        return encode(text, cipher);
    }

    public static byte[] encryptBody(String text, boolean cipher) {
        return encode(text, cipher);
    }

    public static byte[] toBytes(String text, boolean cipher) {
        return encode(text, cipher);
    }

    /** The same bytes as encode: SelectRechargeActivity ciphers its ids through this name. */
    public static byte[] decode(String text, boolean cipher) {
        return encode(text, cipher);
    }

    public static String encodeParam(String text, boolean cipher) {
        return java.util.Base64.getEncoder().encodeToString(encode(text, cipher));
    }

    public static String encodeString(String text, boolean cipher) {
        return encodeParam(text, cipher);
    }

    public static String encryptString(String text, boolean cipher) {
        return encodeParam(text, cipher);
    }

    public static String encodeToString(String text, boolean cipher) {
        return encodeParam(text, cipher);
    }

    public static String encryptToString(String text, boolean cipher) {
        return encodeParam(text, cipher);
    }

    /**
     * Base64 text of cipher bytes to the plain string. Line breaks are ignored; null, empty or
     * malformed text gives "".
     */
    public static String decode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            return new String(xor(java.util.Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** A Body read as an object (PublishDynamicActivity) is not ciphered: its text is returned. */
    public static String decode(JSONObject json) {
        return json == null ? "" : json.toString();
    }

    public static String decodeBody(String text) {
        return decode(text);
    }

    public static String decrypt(String text) {
        return decode(text);
    }
}
