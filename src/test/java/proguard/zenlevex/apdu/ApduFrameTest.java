/*
 * Checks the frames ApduFrame builds and its response checks, byte by byte. A request is 0x86,
 * then a length byte counting the command, payload and XOR byte, then the command, the payload and
 * the XOR of command and payload. checkResponse returns 0 for a well-formed reply of the asked
 * command and an error code otherwise.
 */
package proguard.zenlevex.apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApduFrameTest
{
    private static byte[] bytes(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte)values[i];
        }
        return bytes;
    }

    @Test
    public void framesCarryLengthAndXor()
    {
        assertArrayEquals(bytes(0x86, 0x02, 0x10, 0x10), ApduFrame.buildInfoRequest());
        assertArrayEquals(bytes(0x86, 0x02, 0x25, 0x25), ApduFrame.buildReadRequest());
        assertArrayEquals(bytes(0x86, 0x03, 0x42, 0x00, 0x42), ApduFrame.buildReadOtpRequest());
    }

    @Test
    public void secureFrameXorsPayloadAndChecksumWithCardType()
    {
        // 0x0102 | 0x5115 = 0x5117; payload 01 02 06 1e 51 17, each XORed with 0x5a.
        byte[] frame = ApduFrame.buildSecureFrame((byte)0x5a, bytes(0x01, 0x02), (byte)6, (byte)30);
        // Length 8 counts command 0x18, the six masked payload bytes and the XOR; for example,
        // 0x01 ^ 0x5a = 0x5b.
        assertArrayEquals(bytes(0x86, 0x08, 0x18, 0x5b, 0x58, 0x5c, 0x44, 0x0b, 0x4d, 0x18 ^ 0x5b ^ 0x58 ^ 0x5c ^ 0x44 ^ 0x0b ^ 0x4d), frame);

        // Ten words 0xffff sum to 0x9fff6; with 0x5115 ORed in, the low 16 bits are 0xfff7.
        byte[] seed = new byte[20];
        java.util.Arrays.fill(seed, (byte)0xff);
        frame = ApduFrame.buildSecureFrame((byte)0, seed, (byte)6, (byte)60);
        // 0x1a = 26 counts the command, 20 seed bytes, two single bytes, two checksum bytes and
        // the XOR. With card type 0 nothing is masked, so the checksum sits at indices 25 and 26.
        assertEquals(0x1a, frame[1]);
        assertEquals((byte)0xff, frame[25]);
        assertEquals((byte)0xf7, frame[26]);

        // 124 data bytes make the length byte 0x82, which must still be read unsigned.
        frame = ApduFrame.buildSecureFrame((byte)0x5a, new byte[124], (byte)6, (byte)30);
        int xor = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            xor ^= frame[i];
        }
        // 124 data bytes plus four trailing bytes make 128, and the command and XOR bring the
        // length to 130 = 0x82.
        assertEquals((byte)0x82, frame[1]);
        assertEquals(0x18, frame[2]);
        assertEquals((byte)xor, frame[frame.length - 1]);
    }

    @Test
    public void checkResponseCodes()
    {
        // In the good reply 0x25 ^ 0x31 = 0x14. Each later case breaks one rule: no data, first
        // byte 0xab, a length running past the end, XOR 0x15, or another command.
        assertEquals(0, ApduFrame.checkResponse(bytes(0xaa, 0x03, 0x25, 0x31, 0x14), (byte)0x25));
        assertEquals(0x10020011, ApduFrame.checkResponse(null, (byte)0x25));
        assertEquals(0x10020011, ApduFrame.checkResponse(bytes(0xaa, 0x02, 0x25), (byte)0x25));
        assertEquals(0x10020012, ApduFrame.checkResponse(bytes(0xab, 0x03, 0x25, 0x31, 0x14), (byte)0x25));
        assertEquals(0x10020011, ApduFrame.checkResponse(bytes(0xaa, 0x04, 0x25, 0x31, 0x14), (byte)0x25));
        assertEquals(0x10020014, ApduFrame.checkResponse(bytes(0xaa, 0x03, 0x25, 0x31, 0x15), (byte)0x25));
        assertEquals(0x10020013, ApduFrame.checkResponse(bytes(0xaa, 0x03, 0x42, 0x31, 0x73), (byte)0x25));
        // A card-side error: command byte 0, its code in byte 3.
        assertEquals(0x05, ApduFrame.checkResponse(bytes(0xaa, 0x03, 0x00, 0x05, 0x05), (byte)0x25));
    }
}
