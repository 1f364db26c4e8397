/*
 * Reads the current OTP off the UI thread and gives the listener either the OTP text or a hex
 * error code.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

import zenlevex.nfcard.otp.util.UtilStr;

final class ReadTokenOtpTask extends AsyncTask {
	final ApiNfcardOTP apiNfcardOTP;

	private ApiAsyncTaskListener<String> listener;

	/**
	 * readData gets this 20-byte buffer and a one-element array; lengthHolder[0] is then taken as
	 * the number of valid bytes.
	 */
	private byte[] buffer = new byte[20];
	private int[] lengthHolder = new int[1];

	public ReadTokenOtpTask(ApiNfcardOTP apiNfcardOTP,
			ApiAsyncTaskListener<String> listener) {
		this.apiNfcardOTP = apiNfcardOTP;
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return ApiNfcardOTP.apiImplNfcardOTP.readData(buffer,
				lengthHolder);
	}

	@Override
	protected final void onPostExecute(Object o) {
		Integer result = (Integer) o;
		if (result.intValue() != 0) {
			String error = String.format("0x%x", result);
			listener.onResult(result.intValue(), error);
		} else {
			// Only the first lengthHolder[0] bytes are kept. A negative length makes the
			// allocation throw, and a length above 20 makes arraycopy throw, both on the UI
			// thread.
			byte[] otpbytes = new byte[lengthHolder[0]];
			System.arraycopy(buffer, 0, otpbytes, 0, lengthHolder[0]);
			// The bytes go through UtilStr.toString, not a charset decode as in the SN task.
			String otp = UtilStr.toString(otpbytes);
			listener.onResult(0, otp);
		}
	}

	@Override
	protected final void onPreExecute() {
		// onUiChange fires before readData runs.
		listener.onUiChange();
	}
}
