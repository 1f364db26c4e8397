/*
 * Offers one-shot card operations that each open the link, run one or more NfcTransport exchanges
 * and close the link again. A failed connect returns at once. After a successful connect,
 * disconnect always runs, and a disconnect error replaces whatever the exchanges returned.
 * sendSecureCommand chains an optional serial check, an info read and the write, and readData
 * chains an info read and the OTP read.
 */
package proguard.zenlevex.card;

import android.content.Context;
import android.nfc.tech.IsoDep;

import proguard.zenlevex.apdu.NfcTransport;

public final class NfcCard
{
    private Context context;
    private NfcTransport transport;
    private IsoDep isoDep;

    public NfcCard(Context context)
    {
        this.isoDep = null;
        this.context = context;
        this.transport = new NfcTransport(context);
    }

    public final int readInfo(byte[] info)
    {
        int retCode = transport.connect();
        if (retCode != 0)
        {
            return retCode;
        }

        retCode = transport.readInfo(info);

        int err = transport.disconnect();
        if (err != 0)
        {
            return err;
        }

        return retCode;
    }

    /**
     * The serial check is skipped when sn is null or empty. Otherwise the card's stored serial
     * must match it exactly, or 0x10050011 is returned and nothing is written.
     */
    public final int sendSecureCommand(byte[] data, byte keyId, byte keyTag, String sn)
    {
        int retCode = transport.connect();
        if (retCode != 0)
        {
            return retCode;
        }
        byte[] receData = new byte[64];
        int[] receLen = new int[1];

        // 1. 检测密码是否匹配
        if (sn != null && sn.length() > 0)
        {
            // A failed payload read leaves its code in retCode, which skips the write below.
            retCode = transport.readPayload(receData, receLen);
            if (retCode == 0)
            {
                byte[] snBytes = new byte[receLen[0]];
                System.arraycopy(receData, 0, snBytes, 0, receLen[0]);
                // Decoded with the platform default charset and compared exactly with sn.
                String snFromCard = new String(snBytes);

                // 密码错误
                if (!sn.equals(snFromCard))
                {
                    retCode = 0x10050011;
                }
            }
        }

        // 2. 发送写卡命令
        if (retCode == 0)
        {
            byte[] info = new byte[8];
            retCode = transport.readInfo(info);

            if (retCode == 0)
            {
                // The card type masks the write frame, and the low four bits of info[7] pick the
                // data length that sendWriteCommand accepts.
                byte cardType = info[4];
                byte otpType = (byte) (info[7] & 0x0f);
                retCode = transport.sendWriteCommand(cardType, otpType, data, keyId, keyTag);
            }
        }

        int disconnectRetCode = transport.disconnect();
        if (disconnectRetCode != 0)
        {
            return disconnectRetCode;
        }

        return retCode;
    }

    public final int readData(byte[] data, int[] length)
    {
        int retCode = transport.connect();
        if (retCode != 0)
        {
            return retCode;
        }
        byte[] info = new byte[8];
        retCode = transport.readInfo(info);
        if (retCode == 0)
        {
            // Here the OTP type comes from the low four bits of info[0], and it selects the
            // payload offset in receiveResponse.
            byte otpType = (byte) (info[0] & 0x0f);
            retCode = transport.receiveResponse(otpType, data, length);

        }

        int disconnectRetCode = transport.disconnect();
        if (disconnectRetCode != 0)
        {
            return disconnectRetCode;
        }

        return retCode;
    }

    /**
     * Must come before the operations, because connect returns 0x10040011 while the transport has
     * no IsoDep.
     */
    public final void setIsoDep(IsoDep isoDep)
    {
        transport.setIsoDep(isoDep);
    }

    public final int readRecord(byte[] data, int[] length)
    {
        int retCode = transport.connect();
        if (retCode != 0)
        {
            return retCode;
        }
        // Reads the same payload that sendSecureCommand compares with the serial.
        retCode = transport.readPayload(data, length);
        int err = transport.disconnect();
        if (err != 0)
        {
            return err;
        }

        return retCode;
    }
}
