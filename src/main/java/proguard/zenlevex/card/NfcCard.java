package proguard.zenlevex.card;

import android.content.Context;
import android.nfc.tech.IsoDep;

import proguard.zenlevex.apdu.NfcTransport;

/**
 * Each public operation opens its own connection to the tag and closes it before returning, so
 * callers never connect themselves. setIsoDep must be called first.
 */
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

    /**
     * Fills the first 8 bytes of info with the card's info block. An error on close replaces the
     * read result, even a failed one.
     */
    public final int readInfo(byte[] info)
    {
        int retCode = transport.connect();
        if (retCode != 0)
        {
            return retCode;
        }

        retCode = transport.readCardId(info);

        int err = transport.disconnect();
        if (err != 0)
        {
            return err;
        }

        return retCode;
    }

    /**
     * The old-password check is skipped when curOldOtpStr is null or empty. Otherwise the card's
     * stored payload must match it exactly, or 0x10050011 is returned and nothing is written.
     */
    public final int sendSecureCommand(byte[] data, byte keyId, byte keyTag, String curOldOtpStr)
    {
        int retCode = transport.connect();
        if (retCode != 0)
        {
            return retCode;
        }
        byte[] receData = new byte[64];
        int[] receLen = new int[1];

        // 1. 检测密码是否匹配
        if (curOldOtpStr != null && curOldOtpStr.length() > 0)
        {
            // A failed read leaves its nonzero code in retCode, and that also blocks the write
            // below.
            retCode = transport.readPayload(receData, receLen);
            if (retCode == 0)
            {
                byte[] oldOtpBytes = new byte[receLen[0]];
                System.arraycopy(receData, 0, oldOtpBytes, 0, receLen[0]);
                String oldOtpFromCard = new String(oldOtpBytes);

                // 密码错误
                if (!curOldOtpStr.equals(oldOtpFromCard))
                {
                    retCode = 0x10050011;
                }
            }
        }

        // 2. 发送写卡命令
        if (retCode == 0)
        {
            byte[] info = new byte[8];
            retCode = transport.readCardId(info);

            if (retCode == 0)
            {
                // The card type byte keys the XOR in the secure frame. The low nibble of info byte
                // 7 decides which data length sendWriteCommand accepts.
                byte nfcType = info[4];
                byte tag = (byte) (info[7] & 0x0f);
                retCode = transport.sendWriteCommand(nfcType, tag, data, keyId, keyTag);
            }
        }

        // The connection is closed on every path once connect has succeeded. A close error takes
        // precedence over retCode.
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
        retCode = transport.readCardId(info);
        if (retCode == 0)
        {
            // The low nibble of info byte 0 decides where the payload starts in receiveResponse.
            byte t2 = (byte) (info[0] & 0x0f);
            byte tag = t2;
            retCode = transport.receiveResponse(tag, data, length);

        }

        int disconnectRetCode = transport.disconnect();
        if (disconnectRetCode != 0)
        {
            return disconnectRetCode;
        }

        return retCode;
    }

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
        retCode = transport.readPayload(data, length);
        int err = transport.disconnect();
        if (err != 0)
        {
            return err;
        }

        return retCode;
    }
}
