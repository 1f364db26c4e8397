/*
 * Runs request/response exchanges with a card over an IsoDep link and reports each outcome as an
 * int, with 0 for success. The IsoDep passed to setIsoDep is the state these methods share.
 * connect opens it, and disconnect closes it. Each exchange builds a request with ApduFrame and
 * sends it through transceiveRaw into a 64-byte buffer. It then trims the reply to its received
 * length, validates it with checkResponse and copies payload bytes out. Calls therefore need the
 * order setIsoDep, connect, exchanges, disconnect.
 */
package proguard.zenlevex.apdu;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import zenlevex.nfcard.otp.util.UtilStr;

import java.io.IOException;

public final class NfcTransport
{
    private Context context;
    private ApduFrame apduFrame;
    private IsoDep isoDep;
    /**
     * Null when the device has no NFC adapter, which connect reports as 0x10040012.
     */
    private NfcAdapter nfcAdapter;

    public NfcTransport(Context context)
    {
        this.isoDep = null;
        this.context = context;
        this.apduFrame = new ApduFrame();
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
    }


    private int transceiveRaw(byte[] sendData, byte[] receData, int[] receLen)
    {
        byte[] data = null;
        if (this.isoDep == null)
        {
            return 0x10040011;
        }
        // The timeout is in milliseconds and is reapplied before every exchange.
        this.isoDep.setTimeout(5000);
        try
        {
            data = isoDep.transceive(sendData);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0x10030013;
        }

        // A reply that is empty or longer than the caller's 64-byte buffer is rejected with
        // 0x10020010 rather than truncated. receLen[0] is set only on success.
        if (data != null && data.length > 0 && data.length <= receData.length)
        {
            System.arraycopy(data, 0, receData, 0, data.length);
            receLen[0] = data.length;

            return 0;
        }

        return 0x10020010;
    }

    public final int connect()
    {
        // Checks run from adapter to tag, so a missing adapter is reported before a missing
        // IsoDep.
        if (this.nfcAdapter == null)
        {
            return 0x10040012;
        }
        else if (!nfcAdapter.isEnabled())
        {
            return 0x10040013;
        }
        else if (this.isoDep == null)
        {
            return 0x10040011;
        }

        // nfc连接
        try
        {
            this.isoDep.connect();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0x10030011;
        }

        return 0;
    }

    public final int sendWriteCommand(byte cardType, byte otpType, byte[] data, byte keyId, byte keyTag)
    {
        if (data == null)
        {
            return 0x10050012;
        }

        // The required data length depends on otpType: 20 bytes for type 0 and 32 for types 1 to
        // 3. A 20-byte write gives a 28-byte secure frame, and a 32-byte write gives a 40-byte
        // frame.
        if (otpType == 0)
        {
            if (data.length != 20)
            {
                return 0x10050012;
            }
        }
        else if (otpType == 1 || otpType == 2 || otpType == 3)
        {
            if (data.length != 32)
            {
                return 0x10050012;
            }
        }
        else
        {
            return 0x10010010;
        }

        // keyTag must be 60 or 30
        if (keyTag != 60 && keyTag != 30)
        {
            return 0x10050010;
        }

        byte[] receData = new byte[64];
        int[] receLen = new int[1];

        byte[] request = ApduFrame.buildSecureFrame(cardType, data, keyId, keyTag);

        // NFC读卡
        int retCode = transceiveRaw(request, receData, receLen);
        if (retCode != 0)
            return retCode;

        // Trimming to the received length lets checkResponse see the real reply size.
        byte[] response = new byte[receLen[0]];
        System.arraycopy(receData, 0, response, 0, receLen[0]);
        // 校验返回数据
        retCode = ApduFrame.checkResponse(response, (byte)0xaa);
        if (retCode != 0)
        {
            return retCode;
        }
        return 0;
    }

    public final int receiveResponse(byte otpType, byte[] data, int[] length)
    {
        byte[] receData = new byte[64];
        int[] receLen = new int[1];

        byte[] request = ApduFrame.buildReadOtpRequest();

        // NFC读卡
        int retCode = transceiveRaw(request, receData, receLen);
        if (retCode != 0)
        {
            return retCode;
        }

        byte[] response = new byte[receLen[0]];
        System.arraycopy(receData, 0, response, 0, receLen[0]);

        // 校验返回数据
        retCode = ApduFrame.checkResponse(response, (byte)0x42);
        if (retCode != 0)
        {
            return retCode;
        }

        // The reply layout is AA, length L, command, payload at 3..L, then the checksum at L + 1.
        // Offset 3 drops the first payload byte, and offset 2 keeps it. With L = 10, type 0 copies
        // 7 bytes from index 4, and type 2 copies 8 bytes from index 3.
        int infoOffset = 3;
        if (otpType == 2)
        {
            infoOffset = infoOffset - 1;
        }
        int respLength = (response[1] & 0xff) - infoOffset;

        // Returns 0x10050010 when the length holder is empty, L is below the offset, or data is
        // too small.
        if (length.length <= 0 || respLength < 0 || (data.length < respLength))
        {
            return 0x10050010;
        }

        // 四、返回结果
        length[0] = respLength;
        System.arraycopy(response, infoOffset + 1, data, 0, length[0]);

        return 0;
    }

    public final int readInfo(byte[] info)
    {
        byte[] receData = new byte[64];
        int[] receLen = new int[1];

        byte[] request = ApduFrame.buildInfoRequest();

        // NFC读卡
        int retCode = transceiveRaw(request, receData, receLen);
        if (retCode != 0)
        {
            return retCode;
        }

        byte[] response = new byte[receLen[0]];
        System.arraycopy(receData, 0, response, 0, receLen[0]);

        // 校验返回数据
        retCode = ApduFrame.checkResponse(response, (byte)0x10);
        if (retCode != 0)
        {
            return retCode;
        }

        if (info.length < 8)
        {
            return 0x10050010;
        }

        // Copies exactly info.length bytes after the three header bytes. This is bounded by the
        // received array size, not by the length byte.
        if (response.length < 3 + info.length)
        {
            return 0x10020011;
        }

        // 四、返回结果
        System.arraycopy(response, 3, info, 0, info.length);

        return 0;
    }

    public final int readPayload(byte[] data, int[] receLength)
    {
        byte[] receData = new byte[64];
        int[] receLen = new int[1];

        byte[] request = ApduFrame.buildReadRequest();

        int retCode = transceiveRaw(request, receData, receLen);
        if (retCode != 0)
        {
            return retCode;
        }

        byte[] response = new byte[receLen[0]];
        System.arraycopy(receData, 0, response, 0, receLen[0]);

        retCode = ApduFrame.checkResponse(response, (byte)0x25);
        if (retCode != 0)
        {
            return retCode;
        }

        // L minus the command and checksum bytes gives the whole payload at indices 3..L.
        int payloadLength = UtilStr.toInt(response[1]) -  2;
        if (receLength.length <= 0 || payloadLength < 0 || (data.length < payloadLength))
        {
            return 0x10050010;
        }

        receLength[0] = payloadLength;
        System.arraycopy(response, 3, data, 0, payloadLength);
        return 0;

    }

    /**
     * Call this before connect. connect, disconnect and each exchange return 0x10040011 while it
     * is null.
     */
    public final void setIsoDep(IsoDep isoDep)
    {
        this.isoDep = isoDep;
    }

    public final int disconnect()
    {
        if (this.isoDep == null)
        {
            return 0x10040011;
        }

        try
        {
            this.isoDep.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0x10030012;
        }

        return 0;
    }
}
