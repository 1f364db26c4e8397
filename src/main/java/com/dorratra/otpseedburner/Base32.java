/*
 * Converts between bytes and Base32 text over the alphabet A–Z, 2–7, with "=" padding. encode
 * reads the input five bits at a time and pads the output with "=" to a whole group of eight
 * characters. decode first uppercases the text and drops every character outside A–Z and 2–7, then
 * rebuilds bytes eight bits at a time from 5-bit values looked up in MAPPING.
 */
package com.dorratra.otpseedburner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Base32
{
    /**
     * The index of each character is the 5-bit value it encodes; encode emits "=" through its own
     * branch, because a 5-bit value never exceeds 31.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567=";

    /**
     * Reverse lookup used by decode; "=" maps to 0 so the end-of-input sentinel shifts in zero
     * bits.
     */
    private static final Map<String, Integer> MAPPING = new HashMap<String, Integer>();

    private static final String NON_BASE32_PATTERN = "[^A-Z2-7]";

    static
    {
        MAPPING.put("=", 0);
        MAPPING.put("A", 0);
        MAPPING.put("B", 1);
        MAPPING.put("C", 2);
        MAPPING.put("D", 3);
        MAPPING.put("E", 4);
        MAPPING.put("F", 5);
        MAPPING.put("G", 6);
        MAPPING.put("H", 7);
        MAPPING.put("I", 8);
        MAPPING.put("J", 9);
        MAPPING.put("K", 10);
        MAPPING.put("L", 11);
        MAPPING.put("M", 12);
        MAPPING.put("N", 13);
        MAPPING.put("O", 14);
        MAPPING.put("P", 15);
        MAPPING.put("Q", 16);
        MAPPING.put("R", 17);
        MAPPING.put("S", 18);
        MAPPING.put("T", 19);
        MAPPING.put("U", 20);
        MAPPING.put("V", 21);
        MAPPING.put("W", 22);
        MAPPING.put("X", 23);
        MAPPING.put("Y", 24);
        MAPPING.put("Z", 25);
        MAPPING.put("2", 26);
        MAPPING.put("3", 27);
        MAPPING.put("4", 28);
        MAPPING.put("5", 29);
        MAPPING.put("6", 30);
        MAPPING.put("7", 31);
    }

    public static String encode(byte[] input)
    {
        String encoded = "";

        if ((input == null) || (input.length == 0)) {
            return encoded;
        }

        // ISO-8859-1 maps every byte one-to-one onto chars 0–255, so buffer[i] yields the unsigned
        // byte value with no sign extension.
        String dataStr = new String(input, StandardCharsets.ISO_8859_1);
        int dataStrLen = dataStr.length();

        // The four NUL chars let the loop read past the real data and get zero bits for the last
        // partial group and the padding steps.
        char[] buffer = (dataStr + "\0\0\0\0").toCharArray();

        int bufIndex = 0;
        int bits = 0;
        int byteBuf = 0;

        // Worked example for the single byte 0xFF: it loads 255 and emits 31 ("7"), then loads a
        // NUL and emits 28 ("4"), then emits six "=" until bits returns to 0, giving "74======".
        while ((bufIndex < dataStrLen) || (bits != 0)) {
            if (bits < 5) {
                bits += 8;
                byteBuf = (byteBuf << 8) + buffer[bufIndex];
                bufIndex += 1;
            }

            int rightSideBits = bits - 5;

            // Padding is chosen only once the bits being emitted come from the NUL tail and no
            // data bits remain in byteBuf; the bits > 8 adjustment stops the byte just loaded from
            // counting as overrun.
            if (((bufIndex - (bits > 8 ? 1 : 0)) > dataStrLen) && (byteBuf == 0)) {
                encoded += "=";
            } else {
                encoded += Character.toString(ALPHABET.charAt(byteBuf >> rightSideBits));
            }

            // Keeps only the bits not yet emitted, so byteBuf never holds more than 12 bits.
            byteBuf = byteBuf & ((1 << rightSideBits) - 1);
            bits -= 5;
        }

        return encoded;
    }

    public static byte[] decode(String encoded)
    {
        encoded = encoded.toUpperCase(Locale.ROOT);
        // This strips "=", whitespace and any other separators, so padding never reaches the loop.
        encoded = encoded.replaceAll(NON_BASE32_PATTERN, "");

        if ((encoded == null) || (encoded.length() == 0)) {
            return new byte[0];
        }

        List<Byte> decodedList = new ArrayList<Byte>();

        int dataStrLen = encoded.length();

        int bufIndex = 0;
        int bits = 5;
        // Preloads the first character, so the loop starts with 5 bits in hand.
        int byteBuf = MAPPING.get(Character.toString(encoded.charAt(bufIndex)));

        while (bufIndex < dataStrLen) {
            if (bits < 8) {
                byteBuf = byteBuf << 5;
                bits += 5;
                bufIndex += 1;

                String nextChar;
                if (bufIndex < encoded.length()) {
                    nextChar = Character.toString(encoded.charAt(bufIndex));
                } else {
                    // Past the end, a "=" sentinel is substituted; it sets bufIndex to the end, so
                    // the loop stops right after its zero bits are added, and fewer than 8 real
                    // leftover bits are dropped.
                    nextChar = "=";
                }

                if (nextChar.equals("=")) {
                    bufIndex = dataStrLen;
                }

                byteBuf = byteBuf + MAPPING.get(nextChar);
            } else {
                // Worked example for "74": 31 and 28 give 1020 in 10 bits, and 1020 >> 2 emits
                // 0xFF; the remaining 2 zero bits then meet the sentinel and are discarded.
                int rightSideBits = bits - 8;
                decodedList.add((byte)(byteBuf >> rightSideBits));
                byteBuf = byteBuf & ((1 << rightSideBits) - 1);
                bits -= 8;
            }
        }

        byte[] decodedArray = new byte[decodedList.size()];

        for (int idx = 0; idx < decodedList.size(); idx += 1) {
            decodedArray[idx] = decodedList.get(idx);
        }

        return decodedArray;
    }
}
