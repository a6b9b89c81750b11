/*
 * Requests an SMS verification code for a phone number with a signed GET, and reports a key and a
 * remaining-count byte to a listener. The signature covers act, cp_appkey and phone in that order.
 * As in the order task, a new request cancels the pending one held in sSdkHttpTask.
 */
package com.zenvitra.sdk.bean;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GetPhoneVCodeTask {

	private static final String TAG = GetPhoneVCodeTask.class.getSimpleName();
	private SdkHttpTask sSdkHttpTask;

	public static GetPhoneVCodeTask newInstance() {
		return new GetPhoneVCodeTask();
	}

	public void doRequest(String act, String cp_appkey, String phone,
			final GetPhoneVCodeListener listener) {

		// The app key is both a signed value and the key prefix. For act "a", appkey "k" and phone
		// "p", the hashed string is "a#k#p#k" followed by the SDK private key.
		String key = cp_appkey + ConstValue.SDK_PRIVATE_KEY;

		// Signature: MD5 of the request values and the key, joined with '#'
		String sign = SdkTool.MD5(act + "#" + cp_appkey + "#" + phone + "#"
				+ key);

		// The query values are URL-encoded, but the signature was computed over the raw values,
		// and the sign itself is appended unencoded.
		String url = ConstValue.REQUEST_SMS_VCODE_URL + "?act=" + encode(act)
				+ "&cp_appkey=" + encode(cp_appkey) + "&phone=" + encode(phone)
				+ "&sign=" + sign;

		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();

		sSdkHttpTask.doGet(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				listener.onGetSMSVCodeResult("10188", "请求被取消，请稍后重试！", "",
						(byte) 0xff);
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String response) {
				try {
					if (response != null) {
						JSONObject json = new JSONObject(response);
						String err_code = json.getString("err_code");
						if (err_code.equals("1")) {
							String err_msg = json.getString("err_msg");
							String key = json.getString("key");
							String ltimes = json.getString("ltimes");

							// Each path with no count (empty ltimes, failure, cancellation)
							// reports (byte) 0xff, which is -1. A non-empty ltimes must be a
							// decimal from -128 to 127 for parseByte.
							byte times = (byte) 0xff;
							if (ltimes.equals("")) {
								times = (byte) 0xff;
							} else {
								times = Byte.parseByte(ltimes);
							}
							listener.onGetSMSVCodeResult(err_code, err_msg,
									key, times);
						} else {
							String err_msg = json.getString("err_msg");
							listener.onGetSMSVCodeResult(err_code, err_msg, "",
									(byte) 0xff);
						}
					} else {
						listener.onGetSMSVCodeResult("10155",
								"服务器没有响应，请稍后重试！", "", (byte) 0xff);
					}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
					// Unlike the order task, a malformed body or missing key still reaches the
					// listener as code "10155" and releases the task.
					listener.onGetSMSVCodeResult("10155", "服务器没有响应，请稍后重试！",
							"", (byte) 0xff);
					sSdkHttpTask = null;
				}

			}

		}, url, 0);
	}

	/**
	 * Returns null for null input. It keeps the raw value only if UTF-8 were unsupported, which
	 * cannot happen because the Java platform requires UTF-8.
	 */
	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
