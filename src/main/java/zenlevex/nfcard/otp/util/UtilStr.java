package zenlevex.nfcard.otp.util;

public class UtilStr {

	/**
	 * Two lowercase hex digits.
	 */
	public static String toHexString(byte b) {
		return String.format("%02x", b & 0xff);
	}

	/**
	 * One character a byte, its unsigned value; no charset decode.
	 */
	public static String toString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append((char) (b & 0xff));
		}
		return sb.toString();
	}

	public static int toInt(byte b) {
		return b & 0xff;
	}
}
