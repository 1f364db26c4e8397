/*
 * Calls ApiNfcardOTP directly against an OtpToken under Robolectric. The helper api() sets the NFC
 * state, starts MainActivity and can hand the SDK a tag-discovered intent carrying the token's
 * tag. The helper call() passes a listener that stores the ret code and result, then runs the main
 * looper until onResult has fired. Tests cover token info, OTP and serial reading, seed burning
 * with a serial check, missing NFC or tag, and the NFC state.
 */
package zenlevex.nfcard.otp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.dorratra.otpseedburner.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import standin.OtpToken;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ApiNfcardOTPTest
{
    private final OtpToken token = new OtpToken("2103000123");
    /**
     * Twenty bytes match the token's default seed length; the bytes stay zero unless a test sets
     * them.
     */
    private final byte[] seed = new byte[20];
    private MainActivity activity;

    private ApiNfcardOTP api(String nfc, boolean withTag)
    {
        Phone.nfc(nfc);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApiNfcardOTP api = ApiNfcardOTP.getInstance(activity);
        if (withTag) {
            api.setCardTag(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, token.tag()));
        }
        return api;
    }

    /** Runs one SDK call and gives its listener's ret and result. */
    private static <T> Object[] call(Consumer<ApiAsyncTaskListener<T>> sdkCall)
    {
        // Index 0 stays null until onResult runs, and idleUntil polls for exactly that.
        Object[] result = new Object[2];
        sdkCall.accept(new ApiAsyncTaskListener<T>() {
            @Override
            public void onResult(int ret, T retObj) {
                result[0] = ret;
                result[1] = retObj;
            }

            @Override
            public void onUiChange() {
            }
        });
        Phone.idleUntil(() -> result[0] != null);
        return result;
    }

    private Object[] burn(ApiNfcardOTP api, int timestep, String sn)
    {
        // A null serial burns without the serial check that burnSeedChecksSerial exercises.
        return ApiNfcardOTPTest.<String>call(listener -> api.burnSeed(seed, (byte)6, (byte)timestep, sn, listener));
    }

    @Test
    public void readTokenInfoGivesTheTokensInfo()
    {
        ApiNfcardOTP api = api("on", true);
        Object[] result = call(api::readTokenInfo);
        assertEquals(0, result[0]);
        FTCardOTPInfo info = (FTCardOTPInfo)result[1];
        assertEquals("TOTP", info.getAlgorithm());
        assertEquals(20, info.getRequiredSeedByte());
        assertEquals(30, info.getOtpInterval());
        assertEquals("01", info.getHardwareScheme());
    }

    @Test
    public void readTokenOtpAfterBurn()
    {
        ApiNfcardOTP api = api("on", true);
        // No seed yet: the token's own error code comes through.
        Object[] result = call(api::readTokenOTP);
        // The card-side code from byte 3 comes back unchanged as ret, here ERR_NO_SEED.
        assertEquals((int)OtpToken.ERR_NO_SEED, result[0]);

        seed[0] = 0x42;
        assertEquals(0, burn(api, 60, null)[0]);
        assertEquals(60, token.timestep);
        // Layout 0x00 sends a leading byte before the digits and 0x02 sends none, so the SDK must
        // read the OTP from both reply forms.
        for (byte layout : new byte[] {0x00, 0x02}) {
            token.info[0] = layout;
            long before = System.currentTimeMillis();
            result = call(api::readTokenOTP);
            String otp = (String)result[1];
            assertEquals(0, result[0]);
            // The expected OTP is taken before and after the call, since a time-step boundary can
            // pass while it runs.
            assertTrue(otp, otp.equals(token.otpAt(before)) || otp.equals(token.otpAt(System.currentTimeMillis())));
        }
    }

    @Test
    public void readTokenSnGivesSerial()
    {
        ApiNfcardOTP api = api("on", true);
        Object[] result = call(api::readTokenSN);
        assertEquals(0, result[0]);
        assertEquals("2103000123", result[1]);
    }

    @Test
    public void burnSeedChecksSerial()
    {
        ApiNfcardOTP api = api("on", true);
        Object[] result = burn(api, 30, "2103000999");
        // The wrong serial gives 0x10050011 with the same code as hex text, and token.seed stays
        // null.
        assertEquals(0x10050011, result[0]);
        assertEquals("0x10050011", result[1]);
        assertNull(token.seed);

        assertEquals(0, burn(api, 30, "2103000123")[0]);
        assertEquals(20, token.seed.length);
    }

    @Test
    public void burnSeedNeedsNfcAndTag()
    {
        assertEquals(0x10040013, burn(api("off", true), 30, null)[0]);
        assertEquals(0x10040011, burn(api("on", false), 30, null)[0]);
    }

    @Test
    public void nfcStateAndForegroundDispatch()
    {
        ApiNfcardOTP api = api("off", false);
        // getNfcState reads the adapter on each call: 0 when off, 1 when on and -1 when there is
        // no NFC hardware.
        assertEquals(0, api.getNfcState());
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        assertEquals(1, api.getNfcState());

        // onResume enables foreground dispatch for the activity, and onPause disables it.
        api.onResume();
        assertEquals(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
        api.onPause();
        assertEquals(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getDisabledActivity());

        assertEquals(-1, api("none", false).getNfcState());
    }
}
