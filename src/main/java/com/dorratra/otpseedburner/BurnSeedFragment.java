/*
 * Programs an OTP seed onto an NFC token over several steps: settings arrive as the "params"
 * argument, are summarised on screen, and prepareForProgramming checks NFC and arms both
 * foreground dispatch and reader mode. A tag found while the state is AWAITING_TOKEN goes to
 * onTagDiscoveredCommon, which hands it to ApiNfcardOTP, burns the seed, then reads the token
 * serial number. Settings move from m_pendingOTPParams to m_savedOTPParams when armed, and are
 * taken out of m_savedOTPParams when a tag arrives. m_uiState both drives the screen and gates tag
 * handling. The NFC objects are acquired in onResume and released in onPause.
 */
package com.dorratra.otpseedburner;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import zenlevex.nfcard.otp.api.ApiAsyncTaskListener;
import zenlevex.nfcard.otp.api.ApiNfcardOTP;

///////////////////////////////////////////
// class BurnSeedFragment
///////////////////////////////////////////
public class BurnSeedFragment extends Fragment
{
    private final int REQUEST_NFC_PERMISSION_REQUEST_CODE = 101;

    /**
     * Each state maps to one full widget arrangement in setUIState; only AWAITING_TOKEN lets a
     * discovered tag start programming.
     */
    private enum UIStates {
        NO_NFC,
        AWAITING_TOKEN,
        PROGRAMMING_TOKEN,
        SUCCESS,
        ERROR
    }

    /**
     * Settings waiting for prepareForProgramming; null there makes the screen navigate up.
     */
    private OTPSettings m_pendingOTPParams;
    /**
     * Settings held while waiting for a tag; onTagDiscoveredCommon nulls the field, so one armed
     * wait programs at most one tag.
     */
    private OTPSettings m_savedOTPParams;
    /**
     * Assigned synchronously in setUIState before the widget update is posted, so the guards in
     * onResume and onTagDiscoveredCommon see a new state at once.
     */
    private UIStates m_uiState;
    private NfcAdapter m_nfcAdapter;
    private PendingIntent m_pendingIntent;
    private String m_techLists[][];
    private IntentFilter m_filters[];
    /**
     * Set in onViewCreated; every widget helper looks views up through it, so none may run before
     * then.
     */
    private View m_view;
    /**
     * Obtained in each onResume and destroyed and nulled in onPause.
     */
    private ApiNfcardOTP m_ftNFC;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            m_pendingOTPParams = (OTPSettings)getArguments().getSerializable("params");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_burn_seed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        m_view = view;

        // A final local keeps the original settings for the retry button, because
        // prepareForProgramming nulls m_pendingOTPParams once armed.
        final OTPSettings otpSettings = m_pendingOTPParams;

        View btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavHostFragment.findNavController(BurnSeedFragment.this).navigateUp();
            }
        });

        View btnRetry = view.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_pendingOTPParams = otpSettings;
                prepareForProgramming();
            }
        });


        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The activity is reopened single-top, so a tag intent from foreground dispatch goes back
        // to the running instance.
        m_pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
        // Each inner array is one alternative, so a tag offering any of NfcA, NfcB or IsoDep
        // matches.
        m_techLists = new String[][] {
                new String[] { NfcA.class.getName() },
                new String[] { NfcB.class.getName() },
                new String[] { IsoDep.class.getName() }
        };

        m_filters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        };

        // Everything stays hidden until onResume runs prepareForProgramming and picks the next
        // state.
        setUIState(UIStates.NO_NFC);

        showOTPSettings(m_pendingOTPParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reader mode and foreground dispatch are both switched off here, because they belong to
        // the resumed activity; onResume sets them up again through prepareForProgramming.
        if (m_nfcAdapter != null) {
            m_nfcAdapter.disableReaderMode(getActivity());
            m_nfcAdapter.disableForegroundDispatch(getActivity());
            m_nfcAdapter = null;
        }
        if (m_ftNFC != null) {
            m_ftNFC.onDestroy();
            m_ftNFC = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        m_ftNFC = ApiNfcardOTP.getInstance(getActivity());

        String action = getActivity().getIntent().getAction();

        // A tech-discovered intent is cleared so a later resume does not handle it again; if
        // programming is already under way or finished, the method returns without re-arming.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            getActivity().setIntent(new Intent());
            if (m_uiState != UIStates.AWAITING_TOKEN) {
                return;
            }
            // store parameters for resuming after intent has been processed
            m_pendingOTPParams = m_savedOTPParams;
        }


        prepareForProgramming();
    }


    ///////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////

    private boolean prepareForProgramming()
    {
        // Returns true only when armed. The field is null after an earlier arm moved the settings
        // on, so a resume without a tag intent after arming, or after success, leaves the screen.
        if (m_pendingOTPParams == null) {
            NavHostFragment.findNavController(BurnSeedFragment.this).navigateUp();
            return false;
        }

        m_nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (m_nfcAdapter == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("NFC Not Supported");
            builder.setMessage("This device does not support NFC.");
            builder.setPositiveButton("OK", (dialog, which) -> {
                NavHostFragment.findNavController(BurnSeedFragment.this).navigateUp();
            });
            builder.show();
            return false;
        }

        // The settings are not cleared on this path, so coming back from the NFC settings screen
        // runs this check again through onResume.
        if (!m_nfcAdapter.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("NFC Not Enabled");
            builder.setMessage("NFC must be enabled on this device.");
            builder.setPositiveButton("Open Settings", (dialog, which) -> {
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.cancel();
            });
            // "Cancel" calls dialog.cancel(), which reaches this listener, as do back or an
            // outside touch; all of them leave the screen.
            builder.setOnCancelListener(dialog -> {
                    NavHostFragment.findNavController(BurnSeedFragment.this).navigateUp();
            });

            builder.show();
            return false;
        }

        // The state is set before reader mode starts, so a tag found straight away passes the
        // AWAITING_TOKEN guard.
        setUIState(UIStates.AWAITING_TOKEN, "Please switch the token on and place it in the NFC detection area of your device.");
        m_savedOTPParams = m_pendingOTPParams;
        m_pendingOTPParams = null;

        m_nfcAdapter.enableForegroundDispatch(getActivity(), m_pendingIntent, m_filters, m_techLists);

        enableNFCReaderMode();

        return true;
    }

    private void enableNFCReaderMode()
    {
        Bundle options = new Bundle();
        // The value is in milliseconds, so presence checks run every 30 seconds.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 30 * 1000);
        // Only NFC-A and NFC-B are polled, and platform sounds are muted.
        m_nfcAdapter.enableReaderMode(
                getActivity(),
                new NfcAdapter.ReaderCallback() {
                    @Override
                    public void onTagDiscovered(Tag tag) {
                        onTagDiscoveredCommon(tag);
                    }
                },
                NfcAdapter.FLAG_READER_NFC_A |
                        NfcAdapter.FLAG_READER_NFC_B |
                        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                options);
    }

    private void onTagDiscoveredCommon(Tag tag)
    {
        // After the first accepted tag the state becomes PROGRAMMING_TOKEN, so further discoveries
        // are ignored.
        if (m_uiState != UIStates.AWAITING_TOKEN) {
            return;
        }

        final OTPSettings otpSettings = m_savedOTPParams;

        m_savedOTPParams = null;

        // The tag is handed to the library inside an ACTION_TAG_DISCOVERED intent carrying
        // EXTRA_TAG.
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        m_ftNFC.setCardTag(intent);

        setUIState(UIStates.PROGRAMMING_TOKEN);

        // Short SHA-1 seeds are zero-filled at the end; a 16-byte seed gets bytes 16–19 as zero.
        // The padded array replaces the seed on the same object the retry button reuses, so a
        // retry sends the padded seed.
        if (otpSettings.algorithm == OTPSettings.ALG_SHA1 && otpSettings.seed.length < 20) {
            // pad the seed to 20 bytes
            byte[] paddedSeed = new byte[20];
            System.arraycopy(otpSettings.seed, 0, paddedSeed, 0, otpSettings.seed.length);
            otpSettings.seed = paddedSeed;
        }

        // The timestep is narrowed to a byte and keeps only its low 8 bits: 30 stays 30, but 300
        // becomes 44.
        m_ftNFC.burnSeed(
                otpSettings.seed,
                (byte)0x06,
                (byte)otpSettings.timestep,
                null,
                new ApiAsyncTaskListener<String>() {
                    @Override
                    public void onResult(int i, String s) {
                        // A nonzero code is shown as an error with retry; zero goes on to read the
                        // serial number.
                        if (i != 0) {
                            setUIState(UIStates.ERROR, messageForFeitianErrorCode(i));
                        } else {
                            m_ftNFC.readTokenSN(
                                    new ApiAsyncTaskListener<String>() {
                                        @Override
                                        public void onResult(int i, String sn) {
                                            // The seed is already burned at this point, so a
                                            // failed serial read still shows SUCCESS, only with an
                                            // empty description, which stays hidden.
                                            String message = i == 0 ? "Token " + sn + " programmed successfully." : "";
                                            setUIState(UIStates.SUCCESS, message);
                                        }

                                        @Override
                                        public void onUiChange() {

                                        }
                                    });
                        }
                    }

                    @Override
                    public void onUiChange() {

                    }
                });
    }

    /**
     * Builds lines for uppercase type, timestep and algorithm, then the seed in the encoding it
     * was entered in, cut to 12 characters; a 20-byte Base32 seed of 32 characters shows its first
     * 12 characters, then "... (20 bytes)".
     */
    private void showOTPSettings(OTPSettings otpSettings)
    {
        TextView txtOTPSettings = m_view.findViewById(R.id.txtOTPSettings);

        String settingsDescription;

        settingsDescription = otpSettings.otpType.toUpperCase() + "\n";
        settingsDescription += otpSettings.timestep + " seconds" + "\n";
        settingsDescription += otpSettings.algorithm + "\n";


        String seedStr = "";

        if (otpSettings.originalSeedEncoding == OTPSettings.SeedEncoding.Base32) {
            seedStr = Base32.encode(otpSettings.seed);
        } else {
            seedStr = Util.bytesToHex(otpSettings.seed);
        }

        seedStr = seedStr.substring(0, Math.min(12, seedStr.length())) + "... (" + otpSettings.seed.length + " bytes)";

        settingsDescription = settingsDescription + seedStr;

        txtOTPSettings.setText(settingsDescription);
    }

    private void setProgressBarVisible(boolean visible)
    {
        ProgressBar progressBar = m_view.findViewById(R.id.progressBar);
        // INVISIBLE, not GONE, keeps each widget's layout space, so the screen does not shift
        // between states.
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setTickVisible(boolean visible)
    {
        ImageView imgTick = m_view.findViewById(R.id.imgTick);
        imgTick.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    private void setCrossVisible(boolean visible)
    {
        ImageView imgCross = m_view.findViewById(R.id.imgCross);
        imgCross.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setDoneButtonVisible(boolean visible)
    {
        Button btnDone = m_view.findViewById(R.id.btnDone);
        btnDone.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setRetryButtonVisible(boolean visible)
    {
        Button btnRetry = m_view.findViewById(R.id.btnRetry);
        btnRetry.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setStatusText(String statusText)
    {
        TextView txtStatus = m_view.findViewById(R.id.txtStatus);
        txtStatus.setText(statusText);
    }

    private void setDescriptionText(String text)
    {
        // The three description states call description.length(), so they need a non-null
        // description.
        if (text == null) {
            text = "";
        }

        TextView txtDescription = m_view.findViewById(R.id.txtDescription);
        txtDescription.setText(text);
    }

    private void setDescriptionTextVisible(boolean visible)
    {
        TextView txtDescription = m_view.findViewById(R.id.txtDescription);
        txtDescription.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Hidden text is also cleared, so stale messages cannot reappear when the view is shown
        // again.
        if (!visible) {
            txtDescription.setText("");
        }
    }

    private void setUIState(final UIStates state)
    {
        // A null description is only valid for NO_NFC and PROGRAMMING_TOKEN, since the other cases
        // call description.length().
        setUIState(state, null);
    }

    private void setUIState(final UIStates state, final String description)
    {
        m_uiState = state;

        // Widget changes are posted to the UI thread, so this can be called from the NFC reader
        // callback and from library listeners.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every case sets all seven widgets, so the screen depends only on the new state,
                // whatever the previous one was.
                switch (state) {
                    case NO_NFC:
                        setProgressBarVisible(false);
                        setTickVisible(false);
                        setCrossVisible(false);
                        setStatusText("");
                        setDescriptionTextVisible(false);
                        setDoneButtonVisible(false);
                        setRetryButtonVisible(false);
                        break;

                    case AWAITING_TOKEN:
                        setProgressBarVisible(true);
                        setTickVisible(false);
                        setCrossVisible(false);
                        setStatusText("Awaiting token...");
                        setDescriptionText(description);
                        setDescriptionTextVisible(description.length() > 0);
                        setDoneButtonVisible(false);
                        setRetryButtonVisible(false);
                        break;

                    case PROGRAMMING_TOKEN:
                        setProgressBarVisible(true);
                        setTickVisible(false);
                        setCrossVisible(false);
                        setStatusText("Programming token, please wait...");
                        setDescriptionTextVisible(false);
                        setDoneButtonVisible(false);
                        setRetryButtonVisible(false);
                        break;

                    case SUCCESS:
                        setProgressBarVisible(false);
                        setTickVisible(true);
                        setCrossVisible(false);
                        setStatusText("Success!");
                        setDescriptionText(description);
                        setDescriptionTextVisible(description.length() > 0);
                        setDoneButtonVisible(true);
                        setRetryButtonVisible(false);
                        break;

                    case ERROR:
                        setProgressBarVisible(false);
                        setTickVisible(false);
                        setCrossVisible(true);
                        setStatusText("Error");
                        setDescriptionText(description);
                        setDescriptionTextVisible(description.length() > 0);
                        setDoneButtonVisible(false);
                        setRetryButtonVisible(true);
                        break;

                }
            }
        });
    }

    /**
     * Maps library result codes to user messages, with several codes sharing one text and anything
     * else giving "Unknown error".
     */
    private String messageForFeitianErrorCode(int code)
    {
        String msg;

        switch (code) {
            case 0x10010010:   msg = "Failed to read the token information."; break;
            case 0x10010015:   msg = "Failed to read the current OTP value."; break;
            case 0x10010018:   msg = "Failed to burn the seed."; break;
            case 0x10010025:   msg = "Failed to read the token SN."; break;
            case 0x10020010:   msg = "Protocol error. The token you are using is not supported."; break;
            case 0x10020011:   msg = "Protocol error. The token you are using is not supported."; break;
            case 0x10020012:   msg = "Protocol error. The token you are using is not supported."; break;
            case 0x10020013:   msg = "Protocol error. The token you are using is not supported."; break;
            case 0x10020014:   msg = "Protocol error. The token you are using is not supported."; break;
            case 0x10030011:   msg = "Failed to communicate with the token. Please check that the token is switched on and is present in the NFC detection area of your device."; break;
            case 0x10030012:   msg = "Failed to communicate with the token. Please check that the token is switched on and is present in the NFC detection area of your device."; break;
            case 0x10030013:   msg = "Failed to communicate with the token. Please check that the token is switched on and is present in the NFC detection area of your device."; break;
            case 0x10030014:   msg = "Failed to communicate with the token. Please check that the token is switched on and is present in the NFC detection area of your device."; break;
            case 0x10030015:   msg = "Failed to communicate with the token. Please check that the token is switched on and is present in the NFC detection area of your device."; break;
            case 0x10040011:   msg = "Failed to communicate with the token. Please check that the token is switched on and is present in the NFC detection area of your device."; break;
            case 0x10040012:   msg = "NFC is unavailable."; break;
            case 0x10040013:   msg = "NFC is unavailable."; break;
            case 0x10050010:   msg = "Invalid parameter."; break;
            case 0x10050011:   msg = "Invalid serial number."; break;
            case 0x10050012:   msg = "Invalid seed."; break;
            default:
                msg = "Unknown error"; break;
        }

        // The code is always appended as eight uppercase hex digits: 0x10050012 gives "Invalid
        // seed. (0x10050012)".
        msg += " (0x" + String.format("%08X", code) + ")";

        return msg;
    }
}
