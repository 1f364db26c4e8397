/*
 * Stand-in for the phone's NFC radio: a Robolectric shadow of IsoDep that hands what the app
 * transceives to the OtpToken whose tag it was made from. Registered in robolectric.properties.
 */
package standin;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class TokenIsoDepShadow extends ShadowIsoDep
{
    private Tag tag;

    @Implementation
    @Override
    protected void __constructor__(Tag tag)
    {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException
    {
        OtpToken token = OtpToken.onTag(tag);
        if (token == null) {
            throw new TagLostException();
        }
        return token.transceive(data);
    }
}
