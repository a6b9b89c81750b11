/*
 * Posts an order status query for one order and user token, then reports err_code, err_msg, trade
 * state and, for successful trades, pay type and product name through QueryOrderListener. The
 * posted parameters and the signature are built in one pass over the same non-empty values. Each
 * instance keeps at most one SdkHttpTask and cancels the previous one before posting.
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

public class QuerySyncOrderTask {
	private static final String TAG = "QuerySyncOrderTask";

	private SdkHttpTask sSdkHttpTask;

	public static QuerySyncOrderTask newInstance() {
		return new QuerySyncOrderTask();
	}

	public void doRequest(Context context, String act, String appKey,
			String orderId, String token, String salt,
			final QueryOrderListener listener) {
		// Here the caller's salt, not a time, is joined with the SDK key as the final signed
		// segment.
		String signString = salt + ConstValue.SDK_PRIVATE_KEY;
		String md5Str = "";
		List<String> httpKeys = new ArrayList<String>();
		httpKeys.add("act");
		httpKeys.add("cp_appkey");
		httpKeys.add("order_id");
		httpKeys.add("user_token");

		List<String> httpValues = new ArrayList<String>();
		httpValues.add(act);
		httpValues.add(appKey);
		httpValues.add(orderId);
		httpValues.add(token);

		Map<String, String> map = new HashMap<String, String>();
		// Empty values are left out of both the signature and the posted map, so the two stay in
		// step; e.g. act "q", appKey "k", orderId "", token "t" sign "q#k#t#" + salt + key and
		// post only act, cp_appkey, user_token and sign.
		for (int i = 0; i < httpValues.size(); i++) {
			if (!httpValues.get(i).equals("")) {
				md5Str += httpValues.get(i) + "#";
				map.put(httpKeys.get(i), httpValues.get(i));
			}

		}
		md5Str += signString;
		String signCode = SdkTool.MD5(md5Str);
		map.put("sign", signCode);
		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {

			@Override
			public void onCancelled() {

				// A cancel reports five empty strings, so the listener is still called.
				listener.onQueryOrderResult("", "", "", "", "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String response) {

				try {
					if (null != response) {
						JSONObject jsonObject = new JSONObject(response);

						String errCode = jsonObject.getString("err_code");
						if (errCode.equals("1")) { // 完成
							String errMsg = jsonObject.getString("err_msg");
							String tradState = jsonObject
									.getString("trad_state");
							PayLogger.log(" 成功,查询结果   trad_state = " + tradState);
							String payType = "";
							String productName = "";
							// pay_type and product_name are read only when trad_state is SUCCESS
							// in any letter case, and they default to empty strings when absent.
							// Any other state passes both as empty.
							if (tradState.equalsIgnoreCase("SUCCESS")) {
								// 若充值成功,则同时返回订单支付类型
								payType = jsonObject.optString("pay_type", "");
								productName = jsonObject
										.optString("product_name", "");
							}
							listener.onQueryOrderResult(errCode, errMsg,
									tradState, payType, productName);

						} else {// 错误
							String errMsg = jsonObject.getString("err_msg");
							PayLogger.log(" 查询结果失败 原因: " + errMsg);
							listener.onQueryOrderResult(errCode, errMsg, "",
									"", "");
						}
					} else {// 服务器没响应
						String errCode = "10155";
						String errMsg = "服务器没有响应，请稍后重试！";
						PayLogger.log(" " + errMsg);
						listener.onQueryOrderResult(errCode, errMsg, "", "",
								"");
					}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, ConstValue.QUERY_SYNEORDER_URL, map, "UTF-8");
	}
}
