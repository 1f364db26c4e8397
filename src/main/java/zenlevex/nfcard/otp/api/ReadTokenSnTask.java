/*
 * Reads the token serial number off the UI thread and gives the listener the decoded text or a hex
 * error code.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

final class ReadTokenSnTask extends AsyncTask {
	final ApiNfcardOTP apiNfcardOTP;

	private ApiAsyncTaskListener<String> listener;

	private byte[] buffer = new byte[20];
	private int[] lengthHolder = new int[1];

	public ReadTokenSnTask(ApiNfcardOTP apiNfcardOTP,
			ApiAsyncTaskListener<String> listener) {
		this.apiNfcardOTP = apiNfcardOTP;
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// Uses the same buffer-and-length pairing as the OTP task but calls readRecord;
		// lengthHolder[0] marks how many of the 20 bytes form the serial.
		return ApiNfcardOTP.apiImplNfcardOTP
				.readRecord(buffer, lengthHolder);
	}

	@Override
	protected final void onPostExecute(Object o) {
		Integer result = (Integer) o;
		if (result.intValue() != 0) {
			String error = String.format("0x%x", result);
			listener.onResult(result.intValue(), error);
		} else {
			byte[] snbytes = new byte[lengthHolder[0]];
			System.arraycopy(buffer, 0, snbytes, 0, lengthHolder[0]);
			// Decoded with the platform default charset, UTF-8 on Android, so the bytes 0x41 0x42
			// give "AB".
			String sn = new String(snbytes);
			listener.onResult(0, sn);
		}
	}

	@Override
	protected final void onPreExecute() {
		listener.onUiChange();
	}

}
