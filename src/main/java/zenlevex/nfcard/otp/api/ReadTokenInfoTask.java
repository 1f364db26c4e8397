/*
 * Reads the token info block off the UI thread and gives the listener an FTCardOTPInfo, either
 * parsed on success or holding a hex error code.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

final class ReadTokenInfoTask extends AsyncTask {
	final ApiNfcardOTP apiNfcardOTP;

	private ApiAsyncTaskListener<FTCardOTPInfo> listener;
	/**
	 * Handed to readInfo in doInBackground and parsed only after a 0 result; 8 bytes is the
	 * minimum FTCardOTPInfo accepts.
	 */
	private byte[] response = new byte[8];

	public ReadTokenInfoTask(ApiNfcardOTP apiNfcardOTP,
			ApiAsyncTaskListener<FTCardOTPInfo> listener) {
		this.apiNfcardOTP = apiNfcardOTP;
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return ApiNfcardOTP.apiImplNfcardOTP.readInfo(response);
	}

	@Override
	protected final void onPostExecute(Object o) {
		Integer result = (Integer) o;
		// On failure the listener still gets an object, but only getErrorCode is set.
		if (result.intValue() != 0) {
			String error = String.format("0x%x", result);
			FTCardOTPInfo cardInfo = new FTCardOTPInfo(error);
			listener.onResult(result.intValue(), cardInfo);
		} else {
			FTCardOTPInfo cardInfo = new FTCardOTPInfo(response);
			listener.onResult(0, cardInfo);
		}
	}

	@Override
	protected final void onPreExecute() {
		listener.onUiChange();
	}
}
