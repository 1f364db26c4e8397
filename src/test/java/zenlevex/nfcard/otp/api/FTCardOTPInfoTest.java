/*
 * Checks how FTCardOTPInfo decodes the 8-byte info block, and that a shorter block leaves the
 * fields at their defaults.
 */
package zenlevex.nfcard.otp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FTCardOTPInfoTest
{
    @Test
    public void algorithmAndIntervalNibbles()
    {
        // Byte 7 is 0x13: low nibble 3 gives SM3 with 32 seed bytes, and high nibble 1 gives 60 s.
        // Byte 6 low nibble 0 means a built-in RTC, byte 1 is the scheme, and bytes 2 and 3 form
        // the version "02.0a".
        FTCardOTPInfo info = new FTCardOTPInfo(new byte[] {0, 0x01, 0x02, 0x0a, 0x5a, 0, 0, 0x13});
        assertEquals("SM3", info.getAlgorithm());
        assertEquals(32, info.getRequiredSeedByte());
        assertEquals(60, info.getOtpInterval());
        assertTrue(info.getIsBuildinRTC());
        assertEquals("01", info.getHardwareScheme());
        assertEquals("02.0a", info.getSoftwareVersion());

        info = new FTCardOTPInfo(new byte[] {0, 0, 0, 0, 0, 0, 1, 0x00});
        assertEquals("TOTP", info.getAlgorithm());
        assertEquals(20, info.getRequiredSeedByte());
        assertEquals(30, info.getOtpInterval());
        assertFalse(info.getIsBuildinRTC());
    }

    @Test
    public void shorterThanEightBytesKeepsDefaults()
    {
        FTCardOTPInfo info = new FTCardOTPInfo(new byte[] {0, 1, 2, 3, 4, 5, 6});
        assertNull(info.getAlgorithm());
        assertNull(info.getHardwareScheme());
        assertEquals(0, info.getOtpInterval());
    }
}
