/*
 * Converts bytes to and from Base64 text using a standard and a URL-safe alphabet. Both encoders
 * go through encodeInternal, which turns each 3-byte group into 4 characters and handles a 1- or
 * 2-byte tail, padding with '=' only on request. One lookup table accepts either alphabet, so a
 * single decode method reads both encodings.
 */
package com.cybetix.immovie.legacy.util;

import java.nio.charset.StandardCharsets;

public class Base64Util {

    private static final char[] STANDARD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final char[] URL_SAFE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
    /**
     * Indexed by char code, with -1 for any char outside both alphabets; because both alphabets
     * are filled in, '+' and '-' both decode to 62, and '/' and '_' both decode to 63.
     */
    private static final byte[] DECODE_TABLE;

    static {
        DECODE_TABLE = new byte[256];
        for (int i = 0; i < 256; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            DECODE_TABLE[STANDARD_CHARS[i]] = (byte) i;
            DECODE_TABLE[URL_SAFE_CHARS[i]] = (byte) i;
        }
    }

    public static String encode(byte[] data) {
        return encodeInternal(data, STANDARD_CHARS, true);
    }

    public static String encodeUrlSafeNoPadding(byte[] data) {
        return encodeInternal(data, URL_SAFE_CHARS, false);
    }

    private static String encodeInternal(byte[] data, char[] chars, boolean padding) {
        if (data == null || data.length == 0) return "";
        // Capacity is the padded output length: 4 input bytes make 2 groups, so 8 chars.
        StringBuilder builder = new StringBuilder(((data.length + 2) / 3) * 4);
        int i = 0;
        int length = data.length;
        while (i < length) {
            int byte0 = data[i++] & 0xFF;
            // -1 marks a missing byte; masked real bytes lie in 0..255, so the two cannot collide.
            int byte1 = -1;
            if (i < length) byte1 = data[i++] & 0xFF;
            int byte2 = -1;
            if (i < length) byte2 = data[i++] & 0xFF;

            builder.append(chars[byte0 >>> 2]);
            if (byte1 != -1) {
                builder.append(chars[((byte0 & 0x03) << 4) | (byte1 >>> 4)]);
                if (byte2 != -1) {
                    builder.append(chars[((byte1 & 0x0F) << 2) | (byte2 >>> 6)]);
                    builder.append(chars[byte2 & 0x3F]);
                } else {
                    // Two-byte tail: 16 bits become 3 chars, with the last one shifted left to
                    // fill its 6 bits, then one '=' if padding is on.
                    builder.append(chars[(byte1 & 0x0F) << 2]);
                    if (padding) builder.append('=');
                }
            } else {
                builder.append(chars[(byte0 & 0x03) << 4]);
                if (padding) builder.append("==");
            }
        }
        return builder.toString();
    }

    /**
     * First collects 6-bit values, stopping at the first '=' and skipping any char outside both
     * alphabets, such as whitespace; then it regroups every 4 values into 3 bytes.
     */
    public static byte[] decode(String value) {
        if (value == null) return new byte[0];
        byte[] bytes = new byte[value.length()];
        int length = 0;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '=') break;
            if (current >= 256 || DECODE_TABLE[current] == -1) continue;
            bytes[length++] = DECODE_TABLE[current];
        }
        if (length == 0) return new byte[0];
        // Output size is floor(symbols*3/4): 4 symbols give 3 bytes, 3 give 2 and 2 give 1. Absent
        // symbols read as 0, and the outIndex checks stop writing once the array is full.
        byte[] output = new byte[(length * 3) / 4];
        int index = 0, outIndex = 0;
        while (index < length) {
            byte byte0 = bytes[index++];
            byte byte1 = index < length ? bytes[index++] : 0;
            byte byte2 = index < length ? bytes[index++] : 0;
            byte byte3 = index < length ? bytes[index++] : 0;
            if (outIndex < output.length) output[outIndex++] = (byte) ((byte0 << 2) | (byte1 >>> 4));
            if (outIndex < output.length) output[outIndex++] = (byte) (((byte1 & 0x0F) << 4) | (byte2 >>> 2));
            if (outIndex < output.length) output[outIndex++] = (byte) (((byte2 & 0x03) << 6) | byte3);
        }
        return output;
    }

    public static String decodeString(String value) {
        // The decoded bytes are read as UTF-8, and malformed sequences become replacement
        // characters.
        return new String(decode(value), StandardCharsets.UTF_8);
    }
}
