package zenlevex.nfcard.otp.util;

public class UtilStr {

	/**
	 * Two lowercase hex digits.
	 */
	public static String toHexString(byte b) {
		return String.format("%02x", b & 0xff);
	}

	/**
	 * Two hex digits a byte; null gives "null".
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(toHexString(b));
		}
		return sb.toString();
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
