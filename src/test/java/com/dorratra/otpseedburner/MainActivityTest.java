/*
 * Drives MainActivity end to end under Robolectric. Each test sets the NFC state, enters a seed
 * and presses Burn. It then checks the burn screen's texts and visible views, the NFC dialogs, or
 * the shadow adapter's reader mode. Taps go through Phone.tap with an OtpToken, whose replies
 * decide success or failure. The helper burn sets the controller and activity fields that the
 * other helpers read, so it runs first in every test.
 */
package com.dorratra.otpseedburner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;

import standin.OtpToken;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String AWAITING = "Awaiting token...";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app with NFC as given, enters the seed and presses Burn. */
    private void burn(String nfc, String seed, boolean hex, boolean sixtySeconds)
    {
        Phone.nfc(nfc);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Phone.enterSeed(activity, seed, hex, sixtySeconds);
        Phone.click(activity, R.id.btnBurn);
    }

    private boolean onEntryScreen()
    {
        // The entry screen is recognised by a visible Burn button and an absent status text, which
        // rules out the burn screen.
        return Phone.shown(activity, R.id.btnBurn) && activity.findViewById(R.id.txtStatus) == null;
    }

    private ShadowNfcAdapter adapter()
    {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    @Test
    public void base32SeedOpensBurnScreenAwaitingToken()
    {
        burn("on", "JBSWY3DPEHPK3PXP", false, false);
        // Expects the first twelve characters of the seed in its entry encoding, followed by the
        // decoded length; JBSWY3DPEHPK3PXP decodes to 10 bytes.
        assertEquals("TOTP\n30 seconds\nSHA1\nJBSWY3DPEHPK... (10 bytes)", Phone.text(activity, R.id.txtOTPSettings));
        assertEquals(AWAITING, Phone.text(activity, R.id.txtStatus));
        assertTrue(Phone.shown(activity, R.id.txtDescription));
        assertTrue(Phone.shown(activity, R.id.progressBar));
        assertTrue(adapter().isInReaderMode());
    }

    @Test
    public void hexSeedShowsInHex()
    {
        burn("on", "00112233445566778899", true, true);
        // Twenty hex digits make 10 bytes, and the 60 second radio button shows as 60 seconds.
        assertEquals("TOTP\n60 seconds\nSHA1\n001122334455... (10 bytes)", Phone.text(activity, R.id.txtOTPSettings));
    }

    @Test
    public void seedOfNoBytesStaysWithError()
    {
        burn("on", "", false, false);
        assertTrue(onEntryScreen());
        assertNotNull(((EditText)activity.findViewById(R.id.edtSeed)).getError());

        // "0g" has an even length, but 'g' is not a hex digit, so hexToBytes gives no bytes and
        // the screen does not change.
        Phone.enterSeed(activity, "0g", true, false);
        Phone.click(activity, R.id.btnBurn);
        assertTrue(onEntryScreen());
    }

    @Test
    public void noNfcHardwareOkGoesBack()
    {
        burn("none", "JBSWY3DPEHPK3PXP", false, false);
        Phone.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(onEntryScreen());
    }

    @Test
    public void nfcOffOpensSettingsOrCancelGoesBack()
    {
        burn("off", "JBSWY3DPEHPK3PXP", false, false);
        Phone.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // OK on the dialog shown when NFC is off must start the system NFC settings screen.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the settings with NFC still off: the dialog again.
        controller.pause().resume();
        // Runs the posted main-looper work, so the dialog raised on resume exists before
        // clickDialog looks it up.
        Phone.idle();
        Phone.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(onEntryScreen());
    }

    @Test
    public void burnPadsSeedAndShowsSerial()
    {
        OtpToken token = new OtpToken("2103000123");
        burn("on", "JBSWY3DPEHPK3PXP", false, false);
        Phone.tap(activity, token);

        // The token's default info asks for a 20-byte seed, so the 10 decoded bytes must arrive
        // padded with zeros to 20.
        byte[] padded = Arrays.copyOf(Base32.decode("JBSWY3DPEHPK3PXP"), 20);
        assertArrayEquals(padded, token.seed);
        assertEquals(30, token.timestep);
        assertEquals("Success!", Phone.text(activity, R.id.txtStatus));
        assertEquals("Token 2103000123 programmed successfully.", Phone.text(activity, R.id.txtDescription));
        assertTrue(Phone.shown(activity, R.id.imgTick));
        assertFalse(Phone.shown(activity, R.id.progressBar));

        Phone.click(activity, R.id.btnDone);
        assertTrue(onEntryScreen());
    }

    @Test
    public void failedBurnShowsErrorAndRetryArmsAgain()
    {
        OtpToken token = new OtpToken("2103000123");
        // Sixty-four hex digits are 32 bytes, more than the token's default 20. The burn fails
        // with 0x10050012, and token.seed stays null.
        burn("on", "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", true, false);
        Phone.tap(activity, token);
        assertEquals("Error", Phone.text(activity, R.id.txtStatus));
        assertEquals("Invalid seed. (0x10050012)", Phone.text(activity, R.id.txtDescription));
        assertTrue(Phone.shown(activity, R.id.imgCross));
        assertTrue(Phone.shown(activity, R.id.btnRetry));
        assertNull(token.seed);

        // A tap after the result is ignored; after Retry it is taken.
        token.info[7] = 0x01;
        Phone.tap(activity, token);
        assertNull(token.seed);
        // Retry arms the burn again; info byte 7 now has low nibble 1, so the token takes the same
        // 32-byte seed.
        Phone.click(activity, R.id.btnRetry);
        assertEquals(AWAITING, Phone.text(activity, R.id.txtStatus));
        Phone.tap(activity, token);
        assertEquals("Success!", Phone.text(activity, R.id.txtStatus));
        assertEquals(32, token.seed.length);
    }

    @Test
    public void dispatchIntentRearmsOnlyWhileAwaiting()
    {
        burn("on", "JBSWY3DPEHPK3PXP", false, false);
        Intent dispatch = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);

        controller.pause();
        // Pausing must leave reader mode and disable foreground dispatch for this activity.
        assertFalse(adapter().isInReaderMode());
        assertEquals(activity, adapter().getDisabledActivity());
        controller.newIntent(dispatch).resume();
        Phone.idle();
        assertEquals(AWAITING, Phone.text(activity, R.id.txtStatus));
        assertTrue(adapter().isInReaderMode());

        Phone.tap(activity, new OtpToken("2103000123"));
        // After a result, the same dispatch intent must not turn reader mode back on, and the
        // screen keeps showing Success!.
        controller.pause().newIntent(dispatch).resume();
        Phone.idle();
        assertEquals("Success!", Phone.text(activity, R.id.txtStatus));
        assertFalse(adapter().isInReaderMode());
    }
}
