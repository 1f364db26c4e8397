package com.dorratra.otpseedburner;

import java.io.Serializable;

/**
 * What the seed entry screen hands BurnSeedFragment under its "params" argument.
 */
public class OTPSettings implements Serializable
{
    public static final String ALG_SHA1 = "SHA1";

    public enum SeedEncoding {
        Base32,
        Hex
    }

    public String otpType;
    public int timestep;
    public String algorithm;
    public byte[] seed;
    public SeedEncoding originalSeedEncoding;
}
