/*
 * Reads the seed text, its encoding and the timestep from the entry screen when Burn is pressed.
 * It decodes the seed and then either marks the seed field with an error or builds a TOTP SHA1
 * OTPSettings. The settings go into a Bundle under "params", and the code navigates to the burn
 * screen with that Bundle.
 */
package com.dorratra.otpseedburner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

///////////////////////////////////////////
// class SeedEntryFragment
///////////////////////////////////////////
public class SeedEntryFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_seed_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The listener keeps the root view, so burn looks up the current widget state on each
        // press.
        view.findViewById(R.id.btnBurn).setOnClickListener(v -> burn(view));
    }

    private void burn(View view)
    {
        EditText edtSeed = view.findViewById(R.id.edtSeed);
        boolean hex = ((RadioButton)view.findViewById(R.id.radHex)).isChecked();
        String seedText = edtSeed.getText().toString().trim();

        // Both decoders give an empty array for bad text, so one length check covers empty input,
        // an odd digit count and non-hex characters. For example, "0g" fails because 'g' is not a
        // hex digit.
        byte[] seed = hex ? Util.hexToBytes(seedText) : Base32.decode(seedText);
        if (seed.length == 0) {
            edtSeed.setError(getString(R.string.seed_error));
            return;
        }

        OTPSettings otpSettings = new OTPSettings();
        otpSettings.otpType = "totp";
        otpSettings.algorithm = OTPSettings.ALG_SHA1;
        otpSettings.timestep = ((RadioButton)view.findViewById(R.id.rad60)).isChecked() ? 60 : 30;
        otpSettings.seed = seed;
        otpSettings.originalSeedEncoding = hex ? OTPSettings.SeedEncoding.Hex : OTPSettings.SeedEncoding.Base32;

        Bundle args = new Bundle();
        args.putSerializable("params", otpSettings);
        NavHostFragment.findNavController(this).navigate(R.id.action_seedEntry_to_burnSeed, args);
    }
}
