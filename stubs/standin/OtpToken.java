/*
 * Stand-in for the NFC OTP token, a device that cannot be had here. It answers the SDK's frame
 * protocol as its callers (ApduFrame, NfcTransport, NfcCard) expect it: info, secure write of the
 * seed, serial number and TOTP. TokenIsoDepShadow hands it what the app transceives.
 */
package standin;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpToken
{
    // Card-side error codes, sent in byte 3 of a reply whose command byte is 0.
    public static final byte ERR_FRAME = 0x01;
    public static final byte ERR_COMMAND = 0x02;
    public static final byte ERR_CHECKSUM = 0x03;
    public static final byte ERR_SEED_LENGTH = 0x04;
    public static final byte ERR_NO_SEED = 0x05;

    private static final Map<String, OtpToken> BY_TAG_ID = new HashMap<>();

    /**
     * Byte 0 low nibble: 2 sends the OTP digits without a status byte. Bytes 1-3: hardware scheme
     * and version. Byte 4: card type, the key of the secure frame's XOR. Byte 6 low nibble: 0, RTC
     * built in. Byte 7: low nibble the algorithm (0 takes a 20-byte seed, 1-3 a 32-byte one), high
     * nibble the interval (0 is 30 s, 1 is 60 s).
     */
    public final byte[] info = {0x00, 0x01, 0x02, 0x05, 0x5a, 0x00, 0x00, 0x00};
    public final String serial;
    public byte[] seed;
    public int timestep;

    public OtpToken(String serial)
    {
        this.serial = serial;
    }

    /** The tag the phone sees when this token is held to it: IsoDep, with the serial as its id. */
    public Tag tag()
    {
        byte[] id = serial.getBytes(StandardCharsets.US_ASCII);
        BY_TAG_ID.put(serial, this);
        return Tag.createMockTag(id, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 1);
    }

    static OtpToken onTag(Tag tag)
    {
        return BY_TAG_ID.get(new String(tag.getId(), StandardCharsets.US_ASCII));
    }

    /** Request: 0x86, length (payload + 2), command, payload, XOR of command and payload. */
    public byte[] transceive(byte[] request)
    {
        if (request.length < 4 || request[0] != (byte)0x86 || (request[1] & 0xff) + 2 != request.length) {
            return error(ERR_FRAME);
        }
        byte xor = 0;
        for (int i = 2; i < request.length - 1; i++) {
            xor ^= request[i];
        }
        if (xor != request[request.length - 1]) {
            return error(ERR_FRAME);
        }
        byte[] payload = Arrays.copyOfRange(request, 3, request.length - 1);
        switch (request[2]) {
            case 0x10:
                return reply((byte)0x10, info);
            case 0x18:
                return write(payload);
            case 0x25:
                return reply((byte)0x25, serial.getBytes(StandardCharsets.US_ASCII));
            case 0x42:
                return readOtp();
            default:
                return error(ERR_COMMAND);
        }
    }

    /** Payload XORed with the card type: seed, keyId, keyTag (the timestep), 16-bit checksum. */
    private byte[] write(byte[] payload)
    {
        if (payload.length < 4) {
            return error(ERR_FRAME);
        }
        byte[] plain = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            plain[i] = (byte)(payload[i] ^ info[4]);
        }
        int seedLength = plain.length - 4;
        // Big-endian words from the seed's start, ORed with 0x5115, low 16 bits kept.
        int checksum = 0;
        for (int i = 0; i < seedLength; i += 2) {
            checksum += ((plain[i] & 0xff) << 8) + (plain[i + 1] & 0xff);
        }
        checksum = (checksum | 0x5115) & 0xffff;
        if (checksum != (((plain[seedLength + 2] & 0xff) << 8) | (plain[seedLength + 3] & 0xff))) {
            return error(ERR_CHECKSUM);
        }
        if (seedLength != ((info[7] & 0x0f) == 0 ? 20 : 32)) {
            return error(ERR_SEED_LENGTH);
        }
        seed = Arrays.copyOf(plain, seedLength);
        timestep = plain[seedLength + 1] & 0xff;
        info[7] = (byte)((info[7] & 0x0f) | (timestep == 60 ? 0x10 : 0x00));
        return reply((byte)0xaa, new byte[0]);
    }

    private byte[] readOtp()
    {
        if (seed == null) {
            return error(ERR_NO_SEED);
        }
        byte[] digits = otpAt(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII);
        if ((info[0] & 0x0f) == 2) {
            return reply((byte)0x42, digits);
        }
        byte[] data = new byte[digits.length + 1];
        System.arraycopy(digits, 0, data, 1, digits.length);
        return reply((byte)0x42, data);
    }

    /** RFC 6238: HMAC-SHA1 over the stored seed and timestep, six digits. */
    public String otpAt(long millis)
    {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000 / timestep).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format("%06d", binary % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reply: 0xAA, length L, command, data, then at index L + 1 the XOR of bytes 2..L. */
    private static byte[] reply(byte command, byte[] data)
    {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte)0xaa;
        frame[1] = (byte)(data.length + 2);
        frame[2] = command;
        System.arraycopy(data, 0, frame, 3, data.length);
        for (int i = 2; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    private static byte[] error(byte code)
    {
        return reply((byte)0, new byte[] {code});
    }
}
