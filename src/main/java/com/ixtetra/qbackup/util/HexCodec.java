/*
 * Converts between byte arrays and hexadecimal text, two characters per byte, high nibble first.
 */
package com.ixtetra.qbackup.util;

/**
 * Lower-case hexadecimal encoding of byte arrays.
 */
public final class HexCodec {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexCodec() {
    }

    public static char[] toHexChars(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns the signed byte into 0..255, so -1 becomes 255 and encodes as "ff"
            // rather than indexing out of range.
            int b = bytes[i] & 0xff;
            chars[i * 2] = DIGITS[b >>> 4];
            chars[i * 2 + 1] = DIGITS[b & 0x0f];
        }
        return chars;
    }

    public static String toHexString(byte[] bytes) {
        return new String(toHexChars(bytes));
    }

    /**
     * Accepts upper and lower case digits; an odd length or a non-hex character throws
     * IllegalArgumentException.
     */
    public static byte[] fromHexString(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a character that is not a base-16 digit, which the
            // check below rejects.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            // For example, "A0" gives high 10 and low 0, so 160, stored as the byte -96.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
