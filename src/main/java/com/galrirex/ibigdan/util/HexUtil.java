/*
 * Converts bytes to lowercase hex ASCII and back, and formats hex as uppercase dump text. toHex
 * maps each byte's high and low nibble through the character table, and fromHex joins digit pairs
 * back into bytes.
 */
package com.galrirex.ibigdan.util;

import java.util.Locale;

public final class HexUtil {

    static final byte[] HEX_CHAR_TABLE = {(byte) '0', (byte) '1',
            (byte) '2', (byte) '3', (byte) '4', (byte) '5',
            (byte) '6', (byte) '7', (byte) '8', (byte) '9',
            (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
            (byte) 'e', (byte) 'f'};

    private HexUtil() {
    }

    public static byte[] toHex(byte[] raw) {

        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
            // Masking maps a negative byte to 0..255, e.g. -1 becomes 255 and yields 'f','f';
            // without it, the sign-extended int shifted by 4 would index far past the 16-entry
            // table.
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        return hex;
    }

    public static String toHexString(byte[] raw) {
        return new String(toHex(raw));
    }

    public static byte[] fromHex(String hex) {
        // Hex digits are ASCII, so any ASCII-compatible platform charset gives the same bytes
        // here.
        return fromHex(hex.getBytes());
    }

    public static byte[] fromHex(byte[] hex) {
        // Odd-length input drops its last digit; a non-hex digit makes Character.digit return -1,
        // so "1g" gives (1<<4)|-1 = -1, masked to 0xFF, with no error.
        byte[] binary = new byte[hex.length / 2];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) ((Character.digit(hex[2 * i], 16) << 4 | (Character
                    .digit(hex[2 * i + 1], 16))) & 0xFF);
        }
        return binary;
    }

    public static String format(byte[] raw) {
        return formatHex(toHex(raw));
    }

    /**
     * Upper-cases each hex char and adds a space after every second one; before the chars at index
     * 0, 32, 64 and so on it adds a newline and tab, so each line holds 16 bytes, e.g. "0a1b"
     * becomes "\n\t0A 1B \n".
     */
    public static String formatHex(byte[] hex) {
        StringBuilder sb = new StringBuilder();
        char[] hexString = new String(hex).toUpperCase(
                Locale.ENGLISH).toCharArray();
        for (int i = 0; i < hexString.length; ++i) {

            if (i % 32 == 0) {
                sb.append("\n\t");
            }

            sb.append(hexString[i]);

            if (i % 2 != 0) {
                sb.append(" ");
            }

        }
        sb.append("\n");

        return sb.toString();
    }
}
