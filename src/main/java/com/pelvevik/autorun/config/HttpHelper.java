/*
 * Builds signed JSON requests for the service's APIs and runs background tasks. Each API method
 * fills a parameter map with token, uid and a millisecond _ts, then goes through post and
 * httpPost. There, buildSignedParams sorts the keys, computes an MD5 signature and wraps the map
 * as a JSON string sent as the data form field. runInBackground and execute hand tasks to the
 * application's executor, or to a new thread when none is usable.
 */
package com.pelvevik.autorun.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvevik.autorun.BaseApplication;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {
	private static final String TAG = "l";

	/**
	 * Returns null, not an empty array string, for a null or empty list; otherwise a JSON array of
	 * the names in list order.
	 */
	public static String listToJsonArray(List<String> pkgNames) {
		String jsonArrayStr = null;
		JSONArray jsonArray = null;
		if (pkgNames != null && pkgNames.size() > 0) {
			jsonArray = new JSONArray();
			for (String name : pkgNames) {
				jsonArray.put(name);
			}
		}
		if (jsonArray != null) {
			jsonArrayStr = jsonArray.toString();
		}
		return jsonArrayStr;
	}

	public static String getDeviceDetail(String rabbet, String seat) {
		Map<String, String> parmMap = new HashMap<String, String>();
		parmMap.put("token", AppConstants.getToken());
		parmMap.put("rabbet", rabbet);
		parmMap.put("_ts", String.valueOf(System.currentTimeMillis()));
		parmMap.put("uid", AppConstants.getUid());
		parmMap.put("seat", seat);

		String deviceUrl = AppConstants
				.buildUrl(AppConstants.DEVICE_DETAIL_API);
		Logger.e(TAG, "device detail url=" + deviceUrl);
		return post(deviceUrl, parmMap);
	}

	public static String getUserInfo() {
		Map<String, String> parmMap = new HashMap<String, String>();
		parmMap.put("token", AppConstants.getToken());
		parmMap.put("uid", AppConstants.getUid());
		parmMap.put("_ts", String.valueOf(System.currentTimeMillis()));
		String deviceUrl = AppConstants
				.buildUrl(AppConstants.USER_INFO_API);
		return post(deviceUrl, parmMap);
	}

	/**
	 * Sorts the map by key, then appends each value that is neither empty nor "0" followed by
	 * mpwd, appends signMM, and MD5s the result. Every entry goes into the JSON, skipped ones
	 * included, plus _sign. Example with separator #: {b=2, a=x, c=0} gives "x#2#" followed by
	 * signMM. Returns "" when sorting yields nothing or any step throws.
	 */
	private static String buildSignedParams(Map<String, String> parameter,
			String signMM, String mpwd) {
		Map<String, String> sortMap = null;
		try {
			sortMap = NetworkUtils.sortMapByKey(parameter);
			if (sortMap == null || sortMap.isEmpty()) {
				Logger.e(TAG,"sortMapByKey return null map");
				return "";
			}
			JSONObject jsonobject = new JSONObject();
			StringBuffer sb = new StringBuffer();
			for (Map.Entry<String, String> entry : sortMap.entrySet()) {
				String value = entry.getValue();
				if (!"0".equals(value) && !TextUtils.isEmpty(value)) {
					sb.append(entry.getValue()).append(mpwd);
				}
				jsonobject.put(entry.getKey(), entry.getValue());
			}
			sb.append(signMM);
			String md5 = NetworkUtils.md5(sb.toString());
			Logger.e(TAG,"Tool getParamsMD5String md5=" + md5);
			jsonobject.put("_sign", md5);
			return jsonobject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String login(String name, String pwd, String vkey,
			String vcode, Context context) {
		Map<String, String> parmMap = new HashMap<String, String>();
		parmMap.put("uname", name);
		// Only the MD5 of the password is sent.
		parmMap.put("pwd", NetworkUtils.md5(pwd));
		parmMap.put("_ts", String.valueOf(System.currentTimeMillis()));
		parmMap.put("vkey", vkey);
		parmMap.put("vcode", vcode);
		parmMap.put("spid", AppConstants.getSpid(context));
		parmMap.put("ver", AppConstants.VERSION);
		String loginUrl = AppConstants
				.buildUrl(AppConstants.LOGIN_API);
		Logger.e(TAG, "login url=" + loginUrl);
		return post(loginUrl, parmMap);
	}

	public static boolean isStatusNoContent(String status) {
		// True only when the code NetworkUtils derives from status equals HTTP 204.
		return (HttpURLConnection.HTTP_NO_CONTENT == NetworkUtils.getResponseCode(status, ""));
	}

	public static String httpGet(String url) {
		Logger.e(TAG, "request get url=" + url);
		return NetworkUtils.readResponse(NetworkUtils.doGet(url));
	}

	public static String httpGetWithParams(String url,
			Map<String, String> parmMap) {
		String jsonparm = buildSignedParams(parmMap, AppConstants.SIGN_KEY,
				"#");
		Logger.e(TAG, "jsonparm=" + jsonparm);
		// url must already carry a query string, since data is appended with & rather than ?; the
		// JSON is URI-encoded first.
		String getUrl = url + "&data=" + Uri.encode(jsonparm);
		Logger.e(TAG, "request get url=" + getUrl);
		return NetworkUtils.readResponse(NetworkUtils.doGetWithTimeout(getUrl, 10000));
	}

	public static String httpPost(String url, Map<String, String> parmMap) {
		Logger.e(TAG, "request post url=" + url);
		String jsonparm = buildSignedParams(parmMap, AppConstants.SIGN_KEY,
				"#");
		Logger.e(TAG, "jsonparm=" + jsonparm);
		// The signed JSON is sent as the data field of the body without URL encoding.
		return NetworkUtils.readResponse(NetworkUtils.doPost(url, "data="
				+ jsonparm, 10000));
	}

	/**
	 * Adds token, uid and _ts straight into the caller's map, so the map must be mutable and is
	 * changed after the call. The type goes into the URL, not into the signed data.
	 */
	public static String postWithType(String type, Map<String, String> urlMap) {
		urlMap.put("token", AppConstants.getToken());
		urlMap.put("uid", AppConstants.getUid());
		urlMap.put("_ts", String.valueOf(System.currentTimeMillis()));

		String url = AppConstants
				.buildUrl("");
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("type=").append(type);
		return post(sb.toString(), urlMap);
	}

	public static String post(String url, Map<String, String> urlMap) {
		return httpPost(url, urlMap);
	}

	public static void runInBackground(Runnable task) {
		executeTask(BaseApplication.getExecutor(), task);
	}

	public static void execute(Runnable task) {
		runInBackground(task);
	}

	/**
	 * Falls back to a fresh thread when the executor is null or shut down, so the task still runs.
	 */
	public static void executeTask(ExecutorService executor, Runnable task) {
		if (executor == null || executor.isShutdown()) {
			Logger.e(TAG,"run in new thread");
			new Thread(task).start();
		} else {
			Logger.e(TAG,"run in threadpool");
			executor.submit(task);
		}
	}
}
