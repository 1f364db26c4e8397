/*
 * Builds the byte frames sent to the card and checks the frames it returns. Each request goes
 * through wrapFrame, which lays out a 0x86 start byte, a length byte, a command byte, the payload
 * and a one-byte XOR checksum. buildSecureFrame also appends a key id, a key tag and a 16-bit sum,
 * and masks them with the card type. checkResponse applies the matching checks to a reply that
 * starts with 0xAA.
 */
package proguard.zenlevex.apdu;

public final class ApduFrame
{
    public static byte[] buildReadOtpRequest()
    {
        byte[] info = new byte[2];
        info[0] = 0x01;
        info[1] = 0x00;
        return wrapFrame((byte)0x42, info);
    }

    // info[0] holds the payload length, the payload follows it
    private static byte[] wrapFrame(byte command, byte[] info)
    {
        int i = 0;
        int xor = 0;
        int infoLength = info[0] & 0xff;
        // The frame holds the start, length, command, payload and checksum bytes, hence infoLength
        // + 4. For example, buildReadOtpRequest passes {1, 0}, which gives 86 03 42 00 42, where
        // the checksum is 0x42 ^ 0x00.
        byte[] frame = new byte[infoLength + 4];
        frame[0] = (byte)0x86;
        frame[1] = (byte)(infoLength + 2);
        frame[2] = command;

        if (infoLength > 0)
        {
            System.arraycopy(info, 1, frame, 3, infoLength);
        }

        // frame[1] + 1, with frame[1] read unsigned, is the index of the checksum byte, so the loop
        // stops just before it and leaves i pointing there.
        for (i = 2; i < (frame[1] & 0xff) + 1; i++)
        {
            xor ^= frame[i];
        }
        frame[i] = (byte)xor;

        return frame;

    }

    public static byte[] buildInfoRequest()
    {
        byte[] info = new byte[1];

        info[0] = 0x00;

        return wrapFrame((byte)0x10, info);
    }

    public static byte[] buildSecureFrame(byte cardType, byte[] data, byte keyId, byte keyTag)
    {
        int dataSize = data.length + 1;
        byte[] info = new byte[dataSize + 4];
        info[0] = (byte)(data.length + 4);
        System.arraycopy(data, 0, info, 1, data.length);
        info[data.length + 1] = keyId;

        info[data.length + 2] = keyTag;
        long checksum = 0;

        // Sums big-endian 16-bit words from info[1]. For 20-byte data, i runs 1, 3, ... 19, so
        // only data bytes are summed and keyId and keyTag are left out.
        for (int i = 1; i < dataSize; i += 2)
        {
            checksum += ((long)(info[i] & 0xff) << 8) + (info[i + 1] & 0xff);
        }
        // This is an OR, not an add, and only the low 16 bits reach the two bytes below.
        checksum |= 0x5115;

        info[data.length + 3] = (byte)(checksum >> 8);
        info[data.length + 4] = (byte)(checksum & 0xff);

        // Every payload byte, checksum included, is XORed with cardType. The length byte info[0]
        // stays plain.
        for (int i = 1; i < data.length + 1 + 4; i++)
        {
            info[i] = (byte)( info[i] ^ cardType);
        }
        return  wrapFrame((byte)0x18, info);
    }


    public static byte[] buildReadRequest()
    {
        byte[] info = new byte[1];

        info[0] = 0x00;
        return wrapFrame((byte)0x25, info);
    }

    public static int checkResponse(byte[] response, byte command)
    {
        if (response == null || response.length < 4)
        {
            return 0x10020011;
        }
        if (response[0] != -86)
        {
            return 0x10020012;
        }
        int xor = 0;
        int respLength = response[1] & 0xff;
        // The checksum sits at index respLength + 1, so respLength + 2 bytes must be present.
        if (respLength + 2 > response.length)
        {
            return 0x10020011;
        }

        int i;
        for (i = 2; i < respLength + 1; i++)
        {
            xor ^= response[i];
        }
        boolean xorVerify = xor == response[i];
        if (!xorVerify)
        {
            return 0x10020014;
        }
        if (response[2] != command && response[2] != 0)
        {
            return 0x10020013;
        }

        // A command byte of 0 marks a status reply, and its byte at index 3 becomes the result as
        // a signed value.
        if (response[2] != command && response[2] == 0)
        {
            return response[3];
        }
        return 0;
    }
}
