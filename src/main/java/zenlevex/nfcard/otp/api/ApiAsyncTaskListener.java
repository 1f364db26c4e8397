/*
 * Callback for card tasks: onUiChange runs before the card work, and onResult runs after it with
 * the return code.
 */
package zenlevex.nfcard.otp.api;

public interface ApiAsyncTaskListener<T> {

	void onResult(int ret, T retObj);

	void onUiChange();
}
