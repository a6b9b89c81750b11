/*
 * Builds signed order requests, posts them to the order endpoint, and passes the parsed reply to a
 * listener. Each of the four request methods collects the same fifteen fields in alphabetical
 * order and skips the empty ones. It signs the remaining values with an MD5 over them, followed by
 * the caller's key and the SDK private key. The instance holds at most one pending SdkHttpTask:
 * each new request cancels the previous one, and the callback clears the field when it finishes.
 * The methods differ only in the listener type and in which extra reply field (none, qrcode or
 * wxpdata) they read on success.
 */
package com.zenvitra.sdk.bean;

import android.content.Context;

import logging.PayLogger;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderIDTask {

	private static final String TAG = GetOrderIDTask.class.getSimpleName();
	/**
	 * The pending request, or null. All four request methods share it, so starting any of them
	 * cancels whichever request this instance has pending.
	 */
	private SdkHttpTask sSdkHttpTask;

	/**
	 * Plain factory. Each instance keeps its own pending request, so cancelling only reaches
	 * requests started through the same instance.
	 */
	public static GetOrderIDTask newInstance() {
		return new GetOrderIDTask();
	}

	/**
	 * Requests an order id for a three-value listener. The listener gets the server's err_code,
	 * err_msg and oid when err_code is "1", the code and message with an empty oid for any other
	 * code, "10155" with a fixed message when there is no response body, and three empty strings
	 * on cancellation.
	 */
	public void doRequest(Context context, String act, String pay_type,
			String cp_appkey, String cp_oid, String product_id, String product_name,
			String notify_url, String user_id, String user_token,
			String cp_uid, String cp_uname, String cp_unick, String cp_svrid,
			String amount, String ext, String key, final GetOrderIDListener listener) {

		// The signing key is the caller's key with the SDK private key appended. It is only hashed
		// after the data and is never sent as a parameter.
		key = key + ConstValue.SDK_PRIVATE_KEY;

		// Names and values are parallel lists: index i of one must match index i of the other. A
		// new field must go at the same position in both.
		List<String> nameList = new ArrayList<String>();

		nameList.add("act");
		nameList.add("amount");
		nameList.add("cp_appkey");
		nameList.add("cp_oid");
		nameList.add("cp_svrid");
		nameList.add("cp_uid");
		nameList.add("cp_uname");
		nameList.add("cp_unick");
		nameList.add("ext");
		nameList.add("notify_url");
		nameList.add("pay_type");
		nameList.add("product_id");
		nameList.add("product_name");
		nameList.add("user_id");
		nameList.add("user_token");

		// This order fixes the order of the signed string, so the verifier must join the values in
		// the same alphabetical field order.
		List<String> valueList = new ArrayList<String>();

		valueList.add(act);
		valueList.add(amount);
		valueList.add(cp_appkey);
		valueList.add(cp_oid);
		valueList.add(cp_svrid);
		valueList.add(cp_uid);
		valueList.add(cp_uname);
		valueList.add(cp_unick);
		valueList.add(ext);
		valueList.add(notify_url);
		valueList.add(pay_type);
		valueList.add(product_id);
		valueList.add(product_name);
		valueList.add(user_id);
		valueList.add(user_token);

		String data = "";

		Map<String, String> params = new HashMap<String, String>();

		// Only non-empty values are sent; they are joined with '#' for the signature
		for (int i = 0; i < valueList.size(); i++) {
			// The check calls equals on the value itself, so every argument must be non-null. Pass
			// "" to leave a field out of both the parameters and the signature.
			if (!valueList.get(i).equals("")) {
				data = data + valueList.get(i) + "#";
				params.put(nameList.get(i), valueList.get(i));
			}
		}

		// Example: if act is "pay", amount is "6" and every other value is "", then data is
		// "pay#6#" and the sign is MD5 of "pay#6#" followed by the caller key and the private key.
		// The trailing '#' stays in place before the key.
		String sign = SdkTool.MD5(data + key);

		// The sign is added after the loop, so it never becomes part of its own signed data.
		params.put("sign", sign);

		// All four methods post to this same URL. The server tells the channels apart only by the
		// pay_type value that the caller passes in.
		String url = ConstValue.PAYMENT_GETORDER_URL;

		// The older task is cancelled before the field is replaced, so at most one request per
		// instance is pending.
		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		// A HashMap gives no parameter order, which does not matter because the signature was
		// already fixed by the list order.
		sSdkHttpTask.doPost(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				// Empty code, message and oid mark a cancelled request for the listener.
				listener.onGetOrderIDResult("", "", "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String response) {
				try {
					if (response != null) {
						JSONObject json = new JSONObject(response);
						// A reply without err_code makes getString throw JSONException before any
						// callback.
						String err_code = json.getString("err_code");
						// Only the string "1" counts as success, and oid is read only then. A
						// success reply without oid therefore throws instead of reaching the
						// listener.
						if (err_code.equals("1")) {
							String err_msg = json.getString("err_msg");
							String oid = json.getString("oid");		
							PayLogger.log(" 成功,请求到的订单号   oid = "+oid);
							listener.onGetOrderIDResult(err_code, err_msg, oid);
						} else {
							String err_msg = json.getString("err_msg");
							PayLogger.log(" 请求订单号失败! ");	
							listener.onGetOrderIDResult(err_code, err_msg, "");
						}
					} else {
						PayLogger.log(" 服务器没有响应，请稍后重试！");	
						// "10155" is the code used for a missing reply body. The same code and
						// message appear in the other tasks of this package.
						listener.onGetOrderIDResult("10155", "服务器没有响应，请稍后重试！", "");
					}
					// The field is cleared after a parsed reply or a null body, so a later request
					// does not try to cancel a finished task.
					sSdkHttpTask = null;
				} catch (JSONException e) {
					// A malformed body or a missing key ends here. The trace is printed, the
					// listener gets no callback, and sSdkHttpTask keeps its value until the next
					// request replaces it.
					e.printStackTrace();
				}

			}

		}, url, params, "UTF-8");
	}
	
	
	/**
	 * Same signing and posting as doRequest, but for a four-value listener. On success it also
	 * reads qrcode, and failure, no-body and cancellation all pass "" as the fourth value.
	 */
	public void doRequest_Ex(Context context, String act, String pay_type,
			String cp_appkey, String cp_oid, String product_id, String product_name,
			String notify_url, String user_id, String user_token,
			String cp_uid, String cp_uname, String cp_unick, String cp_svrid,
			String amount, String ext, String key, final GetOrderIDListenerEx listener) {

		key = key + ConstValue.SDK_PRIVATE_KEY;

		List<String> nameList = new ArrayList<String>();

		nameList.add("act");
		nameList.add("amount");
		nameList.add("cp_appkey");
		nameList.add("cp_oid");
		nameList.add("cp_svrid");
		nameList.add("cp_uid");
		nameList.add("cp_uname");
		nameList.add("cp_unick");
		nameList.add("ext");
		nameList.add("notify_url");
		nameList.add("pay_type");
		nameList.add("product_id");
		nameList.add("product_name");
		nameList.add("user_id");
		nameList.add("user_token");

		List<String> valueList = new ArrayList<String>();

		valueList.add(act);
		valueList.add(amount);
		valueList.add(cp_appkey);
		valueList.add(cp_oid);
		valueList.add(cp_svrid);
		valueList.add(cp_uid);
		valueList.add(cp_uname);
		valueList.add(cp_unick);
		valueList.add(ext);
		valueList.add(notify_url);
		valueList.add(pay_type);
		valueList.add(product_id);
		valueList.add(product_name);
		valueList.add(user_id);
		valueList.add(user_token);

		String data = "";

		Map<String, String> params = new HashMap<String, String>();

		// Only non-empty values are sent; they are joined with '#' for the signature
		for (int i = 0; i < valueList.size(); i++) {
			if (!valueList.get(i).equals("")) {
				data = data + valueList.get(i) + "#";
				params.put(nameList.get(i), valueList.get(i));
			}
		}

		String sign = SdkTool.MD5(data + key);

		params.put("sign", sign);

		String url = ConstValue.PAYMENT_GETORDER_URL;

		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				// Cancellation reports four empty strings, the four-value form of the doRequest
				// case.
				listener.onGetOrderIDResult("", "", "","");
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
							String oid = json.getString("oid");	
							// qrcode is required in a success reply. Without it, getString throws
							// and the listener is not called.
							String qrcode = json.getString("qrcode");	
							PayLogger.log(" 成功,请求到的订单号   qrcode = "+qrcode);
							listener.onGetOrderIDResult(err_code, err_msg, oid,qrcode);
						} else {
							String err_msg = json.getString("err_msg");
							PayLogger.log(" 请求订单号失败! ");	
							listener.onGetOrderIDResult(err_code, err_msg, "","");
						}
					} else {
						PayLogger.log(" 服务器没有响应，请稍后重试！");	
						listener.onGetOrderIDResult("10155", "服务器没有响应，请稍后重试！", "","");
					}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}, url, params, "UTF-8");
	}
	
	/**
	 * Same request as doRequest_Ex. On success, the fourth listener value comes from the wxpdata
	 * field instead of qrcode.
	 */
	public void doRequest_WX(Context context, String act, String pay_type,
			String cp_appkey, String cp_oid, String product_id, String product_name,
			String notify_url, String user_id, String user_token,
			String cp_uid, String cp_uname, String cp_unick, String cp_svrid,
			String amount, String ext, String key, final GetOrderIDListenerEx listener) {

		key = key + ConstValue.SDK_PRIVATE_KEY;

		List<String> nameList = new ArrayList<String>();

		nameList.add("act");
		nameList.add("amount");
		nameList.add("cp_appkey");
		nameList.add("cp_oid");
		nameList.add("cp_svrid");
		nameList.add("cp_uid");
		nameList.add("cp_uname");
		nameList.add("cp_unick");
		nameList.add("ext");
		nameList.add("notify_url");
		nameList.add("pay_type");
		nameList.add("product_id");
		nameList.add("product_name");
		nameList.add("user_id");
		nameList.add("user_token");

		List<String> valueList = new ArrayList<String>();

		valueList.add(act);
		valueList.add(amount);
		valueList.add(cp_appkey);
		valueList.add(cp_oid);
		valueList.add(cp_svrid);
		valueList.add(cp_uid);
		valueList.add(cp_uname);
		valueList.add(cp_unick);
		valueList.add(ext);
		valueList.add(notify_url);
		valueList.add(pay_type);
		valueList.add(product_id);
		valueList.add(product_name);
		valueList.add(user_id);
		valueList.add(user_token);

		String data = "";

		Map<String, String> params = new HashMap<String, String>();

		// Only non-empty values are sent; they are joined with '#' for the signature
		for (int i = 0; i < valueList.size(); i++) {
			if (!valueList.get(i).equals("")) {
				data = data + valueList.get(i) + "#";
				params.put(nameList.get(i), valueList.get(i));
			}
		}

		String sign = SdkTool.MD5(data + key);

		params.put("sign", sign);

		String url = ConstValue.PAYMENT_GETORDER_URL;

		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				listener.onGetOrderIDResult("", "", "","");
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
							String oid = json.getString("oid");	
							// The wxpdata string is passed on unparsed, and logged in full before
							// being handed over.
							String wxpdata = json.getString("wxpdata");	
							PayLogger.log(" 成功,请求到的订单号   wxpdata = "+wxpdata);
							listener.onGetOrderIDResult(err_code, err_msg, oid,wxpdata);
						} else {
							String err_msg = json.getString("err_msg");
							PayLogger.log(" 请求订单号失败! ");	
							listener.onGetOrderIDResult(err_code, err_msg, "","");
						}
					} else {
						PayLogger.log(" 服务器没有响应，请稍后重试！");	
						listener.onGetOrderIDResult("10155", "服务器没有响应，请稍后重试！", "","");
					}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}, url, params, "UTF-8");
	}
	
	/**
	 * Same request and reply handling as doRequest_WX, including reading wxpdata as the fourth
	 * value. The only difference is that the success log line also records the oid.
	 */
	public void doRequest_alipay(Context context, String act, String pay_type,
			String cp_appkey, String cp_oid, String product_id, String product_name,
			String notify_url, String user_id, String user_token,
			String cp_uid, String cp_uname, String cp_unick, String cp_svrid,
			String amount, String ext, String key, final GetOrderIDListenerEx listener) {

		key = key + ConstValue.SDK_PRIVATE_KEY;

		List<String> nameList = new ArrayList<String>();

		nameList.add("act");
		nameList.add("amount");
		nameList.add("cp_appkey");
		nameList.add("cp_oid");
		nameList.add("cp_svrid");
		nameList.add("cp_uid");
		nameList.add("cp_uname");
		nameList.add("cp_unick");
		nameList.add("ext");
		nameList.add("notify_url");
		nameList.add("pay_type");
		nameList.add("product_id");
		nameList.add("product_name");
		nameList.add("user_id");
		nameList.add("user_token");

		List<String> valueList = new ArrayList<String>();

		valueList.add(act);
		valueList.add(amount);
		valueList.add(cp_appkey);
		valueList.add(cp_oid);
		valueList.add(cp_svrid);
		valueList.add(cp_uid);
		valueList.add(cp_uname);
		valueList.add(cp_unick);
		valueList.add(ext);
		valueList.add(notify_url);
		valueList.add(pay_type);
		valueList.add(product_id);
		valueList.add(product_name);
		valueList.add(user_id);
		valueList.add(user_token);

		String data = "";

		Map<String, String> params = new HashMap<String, String>();

		// Only non-empty values are sent; they are joined with '#' for the signature
		for (int i = 0; i < valueList.size(); i++) {
			if (!valueList.get(i).equals("")) {
				data = data + valueList.get(i) + "#";
				params.put(nameList.get(i), valueList.get(i));
			}
		}

		String sign = SdkTool.MD5(data + key);

		params.put("sign", sign);

		String url = ConstValue.PAYMENT_GETORDER_URL;

		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				listener.onGetOrderIDResult("", "", "","");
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
							String oid = json.getString("oid");	
							// The payload is taken from the wxpdata key, the same key that
							// doRequest_WX reads.
							String wxpdata = json.getString("wxpdata");	
							PayLogger.log(" 成功,请求到的订单号   oid = "+oid+" wxpdata = "+wxpdata);
							listener.onGetOrderIDResult(err_code, err_msg, oid,wxpdata);
						} else {
							String err_msg = json.getString("err_msg");
							PayLogger.log(" 请求订单号失败! ");	
							listener.onGetOrderIDResult(err_code, err_msg, "","");
						}
					} else {
						PayLogger.log(" 服务器没有响应，请稍后重试！");	
						listener.onGetOrderIDResult("10155", "服务器没有响应，请稍后重试！", "","");
					}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}, url, params, "UTF-8");
	}

}
