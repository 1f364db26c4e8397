/*
 * Converts between byte arrays and hex text. bytesToHex writes two uppercase digits for each byte,
 * and hexToBytes parses digit pairs and returns an empty array for bad input.
 */
package com.dorratra.otpseedburner;

public class Util
{
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The mask after the shift drops the sign bits of a negative byte, so 0xDE gives D and
            // then E.
            hex.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
        }
        return hex.toString();
    }

    /**
     * Gives no bytes when the text is not an even number of hex digits.
     */
    public static byte[] hexToBytes(String hex)
    {
        if (hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts either letter case and returns -1 for a character that is
            // not a hex digit.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            bytes[i] = (byte)((high << 4) | low);
        }
        return bytes;
    }
}
