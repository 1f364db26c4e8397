/*
 * Runs the seed-writing card command off the UI thread and reports its return code to the listener
 * as a string.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

final class BurnSeedTask extends AsyncTask {
	final ApiNfcardOTP apiNfcardOTP;

	private ApiAsyncTaskListener<String> listener;
	private byte[] seed;
	private byte algorithm;
	private byte rtc;
	private String sn;

	public BurnSeedTask(ApiNfcardOTP apiNfcardOTP, byte[] seed, byte algorithm,
			byte rtc, String sn, ApiAsyncTaskListener<String> listener) {
		this.apiNfcardOTP = apiNfcardOTP;
		this.seed = seed;
		this.algorithm = algorithm;
		this.rtc = rtc;
		this.sn = sn;
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// seed, algorithm, rtc and sn go to sendSecureCommand unchanged, and its Integer result
		// becomes the task result.
		return ApiNfcardOTP.apiImplNfcardOTP.sendSecureCommand(seed,
				algorithm, rtc, sn);
	}

	@Override
	protected final void onPostExecute(Object o) {
		Integer result = (Integer) o;
		// A nonzero code is given both as the int and as hex text, e.g. 255 gives "0xff"; success
		// gives 0 and an empty string.
		if (result.intValue() != 0) {
			String error = String.format("0x%x", result);
			listener.onResult(result.intValue(), error);
		} else {
			listener.onResult(0, "");
		}
	}

	@Override
	protected final void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the caller can update its UI before the
		// card is used.
		listener.onUiChange();
	}
}
