/*
 * Wraps an activity's NFC foreground dispatch and hands card operations to background tasks. The
 * activity creates the object with getInstance, which also replaces the static context and the
 * static card object that every task reads. onResume and onPause switch foreground dispatch on and
 * off, and setCardTag passes the IsoDep of a delivered tag to that card object. burnSeed and the
 * three read methods each start a new AsyncTask whose listener first gets onUiChange on the UI
 * thread, then onResult with the card's return code. onDestroy clears the statics, so tasks must
 * start after setCardTag and before onDestroy.
 */
package zenlevex.nfcard.otp.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import proguard.zenlevex.card.NfcCard;

public class ApiNfcardOTP {

	// 实例化api对象
	private static ApiNfcardOTP mApiNfcardOTP;

	// 定义共享的api上下文，主要用于调用者传入contex后，方便sdk内部调用相关系统接口
	private static Context apiContext;

	// 卡操作的实现对象
	static NfcCard apiImplNfcardOTP;

	// 定义api的setCardTag方法从activity中获取到的isodep对象
	private IsoDep apiIsodep = null;

	// 定义了调用此api对象的活动
	private Activity apiActivity;

	// 操作nfcadapter需要指定的参数
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;

	private static String[][] TECHLISTS;
	private static IntentFilter[] TAGFILTERS;

	static {
		try {
			// Each inner array is one alternative, so a tag matches if it offers either IsoDep or
			// NfcA.
			TECHLISTS = new String[][] {
					new String[] { IsoDep.class.getName() },
					new String[] { NfcA.class.getName() } };

			// The MIME-typed IntentFilter constructor declares MalformedMimeTypeException, hence
			// the catch; if it threw, TAGFILTERS would stay null.
			TAGFILTERS = new IntentFilter[] { new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ApiNfcardOTP(Activity activity) {
		apiContext = activity;
		this.apiActivity = activity;
		nfcAdapter = NfcAdapter.getDefaultAdapter(apiContext);
		// SINGLE_TOP makes the tag intent reach the running activity's onNewIntent instead of
		// starting a new copy of it.
		pendingIntent = PendingIntent.getActivity(apiActivity, 0, new Intent(
				apiActivity, apiActivity.getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		apiImplNfcardOTP = new NfcCard(apiContext);
	}

	public synchronized static ApiNfcardOTP getInstance(Activity activity) {

		// Each call builds a new object rather than reusing the previous one, and overwrites the
		// static context and card object.
		mApiNfcardOTP = new ApiNfcardOTP(activity);
		return mApiNfcardOTP;
	}

	/**
	 * 传入种子与卡通信实现烧卡操作
	 * 
	 * @param seed
	 *            种子密钥
	 */
	public void burnSeed(final byte[] seed, final byte algorithm,
			final byte rtc, final String sn,
			ApiAsyncTaskListener<String> apiTaskListener) {
		new BurnSeedTask(this, seed, algorithm, rtc, sn, apiTaskListener)
				.execute();
	}

	/**
	 * 判断当前手机NFC状态
	 * 
	 * @return -1 不支持NFC，0 NFC未打开，1 NFC已打开
	 */
	public int getNfcState() {
		if (nfcAdapter == null) {
			return -1;
		} else if (nfcAdapter.isEnabled()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * 获取sdk版本号
	 * 
	 * @return sdk版本号
	 */
	public String getSdkVersion() {
		return "2.2.1";
	}

	/**
	 * 在sdk所在activity的onDestroy中调用该方法
	 */
	public void onDestroy() {
		// Clears the statics, so the card object no longer holds the Activity; the next
		// getInstance builds a new one.
		mApiNfcardOTP = null;
		apiContext = null;
		apiImplNfcardOTP = null;
	}

	/**
	 * 在sdk所在activity的onPause中调用该方法，关闭NFC前台分发
	 */
	public void onPause() {
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(apiActivity);
		}
	}

	/**
	 * 在sdk所在activity的onResume中调用该方法，开启NFC前台分发
	 */
	public void onResume() {
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(apiActivity, pendingIntent,
					TAGFILTERS, TECHLISTS);
		}
	}

	/**
	 * 读取令牌基本信息
	 */
	public void readTokenInfo(ApiAsyncTaskListener<FTCardOTPInfo> apiTaskListener) {
		new ReadTokenInfoTask(this, apiTaskListener).execute();
	}

	/**
	 * 读取令牌OTP
	 */
	public void readTokenOTP(ApiAsyncTaskListener<String> apiTaskListener) {
		new ReadTokenOtpTask(this, apiTaskListener).execute();
	}

	/**
	 * 读取令牌SN信息
	 */
	public void readTokenSN(ApiAsyncTaskListener<String> apiTaskListener) {
		new ReadTokenSnTask(this, apiTaskListener).execute();
	}

	/**
	 * 从intent中取出NFC标签，并交给卡操作对象使用
	 */
	public void setCardTag(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// An intent without a tag leaves the previous IsoDep in place.
		if (tag != null) {
			this.apiIsodep = IsoDep.get(tag);
			apiImplNfcardOTP.setIsoDep(apiIsodep);
		}
	}
}
