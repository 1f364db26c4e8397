/*
 * Parses a token's info bytes into display fields, or carries only an error code when a read
 * failed. The byte-array constructor reads bytes 1 to 3 as hardware scheme and software version,
 * the low nibble of byte 7 as algorithm, its high nibble as OTP interval, and the low nibble of
 * byte 6 as RTC presence. toString joins these fields as key:value pairs.
 */
package zenlevex.nfcard.otp.api;

import zenlevex.nfcard.otp.util.UtilStr;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FTCardOTPInfo {
	private String hardwareScheme;
	private String softwareVersion;
	private String algorithm;
	/**
	 * Seed length in bytes for the selected algorithm; it stays 0 for the SHA256 and SHA512
	 * variants and for unknown codes.
	 */
	private int requiredSeedByte;
	private boolean isBuildinRTC;
	private int otpInterval;
	private String errorCode;

	public String getAlgorithm() {
		return algorithm;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getHardwareScheme() {
		return hardwareScheme;
	}

	public boolean getIsBuildinRTC() {
		return isBuildinRTC;
	}

	public int getOtpInterval() {
		return otpInterval;
	}

	public int getRequiredSeedByte() {
		return requiredSeedByte;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public FTCardOTPInfo(byte[] info) {
		// Null input or fewer than 8 bytes leaves every field at its default, with errorCode null
		// as well.
		if (null == info || info.length < 8) {
			return;
		}
		hardwareScheme = UtilStr.toHexString(info[1]);
		softwareVersion = UtilStr.toHexString(info[2]) + "."
				+ UtilStr.toHexString(info[3]);
		byte algorithmInfo = (byte) (info[7] & 0x0F);
		// Codes 4 to 15 match no case, leaving algorithm null and requiredSeedByte 0.
		switch (algorithmInfo) {
		case 0:
			algorithm = "TOTP";
			requiredSeedByte = 20;
			break;
		case 1:
			algorithm = "TOTP-SHA256";
			requiredSeedByte = 0;
			break;
		case 2:
			algorithm = "TOTP-SHA512";
			requiredSeedByte = 0;
			break;
		case 3:
			algorithm = "SM3";
			requiredSeedByte = 32;
			break;
		}
		byte RTCInfo = (byte) (info[6] & 0x0F);
		// The shift keeps the sign of byte 7, so 0x10 gives 1 and 60 seconds, while 0x85 gives -8
		// and leaves otpInterval at 0.
		byte otpIntervalInfo = (byte) (info[7] >> 4);
		// RTC codes other than 0 or 1 leave isBuildinRTC false.
		if (RTCInfo == 0) {
			isBuildinRTC = true;
		} else if (RTCInfo == 1) {
			isBuildinRTC = false;
		}
		if (otpIntervalInfo == 0) {
			otpInterval = 30;
		} else if (otpIntervalInfo == 1) {
			otpInterval = 60;
		}
	}

	public FTCardOTPInfo(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		// LinkedHashMap keeps insertion order, so the keys always print in this sequence. Null
		// fields print as "null", and errorCode and requiredSeedByte are left out.
		Map<String, String> infosMap = new LinkedHashMap<>();
		infosMap.put("Hardware Scheme", hardwareScheme);
		infosMap.put("Software Version", softwareVersion);
		infosMap.put("Algorithm", algorithm);
		infosMap.put("isBuildinRTC", Boolean.toString(isBuildinRTC));
		infosMap.put("otpInterval", Integer.toString(otpInterval));
		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<String, String>> iterator = infosMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key).append(':').append(value);
			if (iterator.hasNext()) {
				sb.append(',');
			}
		}
		return sb.toString();
	}
}
