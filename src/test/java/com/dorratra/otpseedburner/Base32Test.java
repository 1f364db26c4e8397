/*
 * Checks Base32 encoding and decoding against fixed vectors: padding to eight characters, empty
 * input, lenient decoding and a Turkish default locale.
 */
package com.dorratra.otpseedburner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class Base32Test
{
    private static final byte[] SEED = {'H', 'e', 'l', 'l', 'o', '!', (byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xef};

    @Test
    public void encodePadsToEightCharacters()
    {
        assertEquals("JBSWY3DPEHPK3PXP", Base32.encode(SEED));
        assertEquals("MY======", Base32.encode(new byte[] {0x66}));
        assertEquals("JBSWY3DPEE======", Base32.encode(new byte[] {'H', 'e', 'l', 'l', 'o', '!'}));
        assertEquals("", Base32.encode(new byte[0]));
    }

    @Test
    public void decodeIgnoresPaddingCaseAndStrayCharacters()
    {
        assertArrayEquals(SEED, Base32.decode("jbsw y3dp-EHPK 3PXP"));
        assertArrayEquals(new byte[] {0x66}, Base32.decode("MY======"));
        assertArrayEquals(new byte[] {'H', 'e', 'l', 'l', 'o', '!'}, Base32.decode("JBSWY3DPEE"));
        // None of 0, 1, 8 or 9 is in the A-Z, 2-7 alphabet, so nothing decodes and the result is
        // empty.
        assertEquals(0, Base32.decode("0189=").length);
    }

    @Test
    public void decodeLowercaseUnderTurkishLocale()
    {
        Locale locale = Locale.getDefault();
        // In the Turkish locale, uppercasing 'i' gives a dotted capital I, so decoding lowercase
        // text must not depend on the default locale's case rules.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertArrayEquals("Hi there!!".getBytes(), Base32.decode("jbusa5dimvzgkijb"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
