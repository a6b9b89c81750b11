/*
 * Sends a keep-alive GET for a user token and passes the reply to
 * KeepAliveListener.onKeepAliveResult. doRequest signs the request, builds the URL and starts an
 * SdkHttpTask kept in the instance field, and each callback clears that field when it finishes.
 */
package com.zenvitra.sdk.bean;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户存活请求的Task
 */
public class KeepAliveTask {

	private static final String TAG = "KeepAliveTask";

	private SdkHttpTask sSdkHttpTask;

	public static KeepAliveTask newInstance() {
		return new KeepAliveTask();
	}

	public void doRequest(String act, String apiKey, String token,
			String time, final KeepAliveListener listener) {
		// The caller's time and the SDK key form the last signed segment, e.g. act "a", apiKey
		// "k", token "t" hash "a#k#t#" + time + key.
		String signString = time + ConstValue.SDK_PRIVATE_KEY;
		String md5Str = act + "#" + apiKey + "#" + token + "#"
				+ signString;

		String signCode = SdkTool.MD5(md5Str);
		String urlString = ConstValue.APP_SERVER_URL + "?act=" + act + "&cp_appkey=" + apiKey
				+ "&user_token=" + token + "&sign=" + signCode;

		// Only one request per instance is tracked, so an earlier pending one is cancelled before
		// the new one starts.
		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doGet(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				// A cancel still calls the listener, with three empty strings.
				listener.onKeepAliveResult("", "", "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String response) {
				try {
					if (null != response) {
						JSONObject jsonObject = new JSONObject(response);
						// getString throws when err_code or err_msg is missing, so a malformed
						// body ends in the catch and is reported like a null response.
						String errCode = jsonObject.getString("err_code");
						if (errCode.equals("1")) { // 正确
							String errMsg = jsonObject.getString("err_msg");
							String time = jsonObject.getString("time");
							listener.onKeepAliveResult(errCode, errMsg, time);

						} else {// 错误
							String errMsg = jsonObject.getString("err_msg");
							listener.onKeepAliveResult(errCode, errMsg, "");
						}
					} else {// 服务器没响应
						String errCode = "10155";
						String errMsg = "服务器没有响应，请稍后重试！";
						listener.onKeepAliveResult(errCode, errMsg, "");
					}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
					// 服务器异常
					String errCode = "10155";
					String errMsg = "服务器没有响应，请稍后重试！";
					listener.onKeepAliveResult(errCode, errMsg, "");
					sSdkHttpTask = null;
				}
			}
		}, urlString, 0);
	}

}
