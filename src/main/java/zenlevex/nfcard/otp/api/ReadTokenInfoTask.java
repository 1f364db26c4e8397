package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

final class ReadTokenInfoTask extends AsyncTask {
	final ApiNfcardOTP otp;

	private ApiAsyncTaskListener<FTCardOTPInfo> listener;
	/**
	 * Exactly the 8 bytes FTCardOTPInfo reads; it ignores anything shorter.
	 */
	private byte[] response = new byte[8];

	public ReadTokenInfoTask(ApiNfcardOTP apinfcardotp,
			ApiAsyncTaskListener<FTCardOTPInfo> listener) {
		otp = apinfcardotp;
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		Integer result = ApiNfcardOTP.apiImplNfcardOTP.readInfo(response);
		return result;
	}

	@Override
	protected final void onPostExecute(Object o) {
		Integer result = (Integer) o;
		if (result.intValue() != 0) {
			String error = String.format("0x%x", result);
			// Errors still deliver a non-null info object that carries only the hex code.
			FTCardOTPInfo cdrcardInfo = new FTCardOTPInfo(error);
			listener.onResult(result.intValue(), cdrcardInfo);
		} else {
			FTCardOTPInfo cdrcardInfo = new FTCardOTPInfo(response);
			listener.onResult(0, cdrcardInfo);
		}
	}

	@Override
	protected final void onPreExecute() {
		listener.onUiChange();
	}
}
