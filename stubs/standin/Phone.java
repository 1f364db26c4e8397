/*
 * Stand-in for the phone and its user, started by the README's start command: runs the app from
 * MainActivity under Robolectric, the app's host here, with an OtpToken held to the phone, takes
 * the steps given on the command line and prints what the screen shows after each. The tests use
 * its helpers to play the phone the same way.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorratra.otpseedburner.MainActivity;
import com.dorratra.otpseedburner.R;
import com.dorratra.otpseedburner.Util;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Phone
{
    public static final String PROGRAMMING = "Programming token, please wait...";

    /** Arguments: seed=, encoding=base32|hex, timestep=30|60, nfc=on|off|none, steps=a,b,... */
    public static void main(String[] args)
    {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The sandbox loads its own copy of this class, so the arguments travel as a property.
        System.setProperty("phone.args", String.join(" ", args));
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run()
    {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("seed", "");
        options.put("encoding", "base32");
        options.put("timestep", "30");
        options.put("nfc", "on");
        options.put("steps", "burn,tap,done");
        for (String arg : System.getProperty("phone.args", "").trim().split("\\s+")) {
            String[] pair = arg.split("=", 2);
            if (pair.length == 2) {
                options.put(pair[0], pair[1]);
            }
        }
        System.out.println("phone: " + options);

        nfc(options.get("nfc"));
        OtpToken token = new OtpToken("2103000123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        enterSeed(activity, options.get("seed"), options.get("encoding").equalsIgnoreCase("hex"),
                options.get("timestep").equals("60"));
        show(activity);

        for (String step : options.get("steps").split(",")) {
            System.out.println("\n> " + step);
            switch (step) {
                case "burn":
                    click(activity, R.id.btnBurn);
                    break;
                case "tap":
                    tap(activity, token);
                    break;
                case "retry":
                    click(activity, R.id.btnRetry);
                    break;
                case "done":
                    click(activity, R.id.btnDone);
                    break;
                case "ok":
                case "settings":
                    clickDialog(DialogInterface.BUTTON_POSITIVE);
                    break;
                case "cancel":
                    clickDialog(DialogInterface.BUTTON_NEGATIVE);
                    break;
                default:
                    System.out.println("unknown step");
            }
            show(activity);
            if (step.equals("tap")) {
                System.out.println("token " + token.serial + ": " + (token.seed == null ? "no seed"
                        : "seed " + Util.bytesToHex(token.seed) + ", timestep " + token.timestep
                        + " s, OTP " + token.otpAt(System.currentTimeMillis())));
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("started activity: " + started.getAction());
            }
        }
    }

    /** none: no NFC hardware; off: NFC switched off; on: NFC on. Call before the activity starts. */
    public static void nfc(String state)
    {
        if (state.equals("none")) {
            ShadowNfcAdapter.setNfcHardwareExists(false);
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))
                .setEnabled(state.equals("on"));
    }

    public static void enterSeed(Activity activity, String seed, boolean hex, boolean sixtySeconds)
    {
        ((EditText)activity.findViewById(R.id.edtSeed)).setText(seed);
        ((RadioButton)activity.findViewById(hex ? R.id.radHex : R.id.radBase32)).setChecked(true);
        ((RadioButton)activity.findViewById(sixtySeconds ? R.id.rad60 : R.id.rad30)).setChecked(true);
    }

    public static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void clickDialog(int which)
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Holds the token to the phone: the NFC adapter hands its tag to the reader callback. */
    public static void tap(Activity activity, OtpToken token)
    {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(token.tag());
        idleUntil(() -> !PROGRAMMING.equals(text(activity, R.id.txtStatus)));
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the app's tasks work on their own threads. */
    public static void idleUntil(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static String text(Activity activity, int id)
    {
        TextView view = (TextView)activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    public static boolean shown(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static void show(Activity activity)
    {
        if (activity.findViewById(R.id.btnBurn) != null) {
            EditText seed = (EditText)activity.findViewById(R.id.edtSeed);
            System.out.println("[seed entry] seed: " + seed.getText()
                    + (((RadioButton)activity.findViewById(R.id.radHex)).isChecked() ? ", hex" : ", Base32")
                    + (((RadioButton)activity.findViewById(R.id.rad60)).isChecked() ? ", 60 seconds" : ", 30 seconds")
                    + (seed.getError() == null ? "" : "\n  error on seed: " + seed.getError()));
        }
        if (activity.findViewById(R.id.txtStatus) != null) {
            System.out.println("[burn seed]\n  " + text(activity, R.id.txtOTPSettings).replace("\n", "\n  "));
            System.out.println("  status: " + text(activity, R.id.txtStatus));
            if (shown(activity, R.id.txtDescription)) {
                System.out.println("  description: " + text(activity, R.id.txtDescription));
            }
            StringBuilder visible = new StringBuilder();
            int[] ids = {R.id.progressBar, R.id.imgTick, R.id.imgCross, R.id.btnDone, R.id.btnRetry};
            String[] names = {"progress bar", "tick", "cross", "Done", "Retry"};
            for (int i = 0; i < ids.length; i++) {
                if (shown(activity, ids[i])) {
                    visible.append(visible.length() == 0 ? "" : ", ").append(names[i]);
                }
            }
            System.out.println("  visible: " + (visible.length() == 0 ? "nothing" : visible));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog)dialog;
            System.out.println("[dialog] " + ((TextView)alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                    + "\n  " + ((TextView)alert.findViewById(android.R.id.message)).getText());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button.getVisibility() == View.VISIBLE) {
                    System.out.println("  button: " + button.getText());
                }
            }
        }
    }
}
