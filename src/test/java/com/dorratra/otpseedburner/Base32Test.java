package com.dorratra.otpseedburner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
        assertEquals(0, Base32.decode("0189=").length);
    }
}
