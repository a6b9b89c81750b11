/*
 * Reports user statistics by GET and passes the server's reply to
 * ReportUserStatListener.onReportResult. An arbitrary key/value map is written by hand into a JSON
 * object string. That string is signed together with the device and channel fields and sent
 * URL-encoded as the data parameter. One instance tracks at most one pending SdkHttpTask and
 * cancels the earlier one first.
 */
package com.zenvitra.sdk.bean;

import android.net.Uri;

import logging.PayLogger;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;
import com.zenvitra.sdk.common.SdkTool;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUserStatTask {
	private static final String TAG = "ReportUserStatTask";
	
	private SdkHttpTask sSdkHttpTask;
	
	public static ReportUserStatTask newInstance(){
		return new ReportUserStatTask();
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
	 * quote is not doubled again; e.g. a"b becomes a\"b. String.valueOf turns a null key or value
	 * into the text "null".
	 */
	private static String escapeJson(String s){
		return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public void doRequest(String act,String cp_appkey,String user_id,String dev_id,String dev_type,
			String os,String spid,Map<String,String> map,final ReportUserStatListener listener){
		
		// The salt here is cp_appkey plus the SDK key rather than a time or salt argument.
		String salt = cp_appkey + ConstValue.SDK_PRIVATE_KEY;
		
		String res = "{";
		Set<String> keys = map.keySet();
		// Entries follow the map's iteration order, and the same string is both signed and sent,
		// so the two agree whatever order the map gives.
		for(String key:keys){
			String value = map.get(key);
			res += "\"" + escapeJson(key) + "\":\"" + escapeJson(value) + "\","; 
		}
		// This strips the trailing comma; an empty map leaves just "{", which becomes "{}".
		if(res.length() > 1){
		res = res.substring(0, res.length() - 1);
		}
		res += "}";
		
		String sign;
		// spid and user_id each enter the signed string only when non-empty, which gives four
		// layouts; spid always precedes user_id and salt is last. The URL carries both parameters
		// either way.
		if(spid.equals("")){
			
			if(user_id.equals(""))
			{
				sign = SdkTool.MD5(act + "#" + cp_appkey + "#" + res + "#" + dev_id + "#" + dev_type + "#" +
						os  + "#" + salt);
			}
			else
			{
				sign = SdkTool.MD5(act + "#" + cp_appkey + "#" + res + "#" + dev_id + "#" + dev_type + "#" +
						os + "#" + user_id + "#" + salt);
			}
		}else{
			
			if(user_id.equals(""))
			{
				sign = SdkTool.MD5(act + "#" + cp_appkey + "#" + res + "#" + dev_id + "#" + 
						dev_type + "#"+ os + "#" + spid
						+ "#" + salt);
			}else
			{
				sign = SdkTool.MD5(act + "#" + cp_appkey + "#" + res + "#" + dev_id + "#" + 
						dev_type + "#" + os + "#" + spid
						+ "#" +user_id + "#" + salt);
				
			}
		}
		
		
		// Only data is URI-encoded; the other values go into the query as given.
		String url = "http://stat.gamesdk.example/UserStat.php?" + "act=" + act + "&cp_appkey="+cp_appkey + "&data=" + 
			Uri.encode(res) + "&dev_id=" + dev_id + "&dev_type=" + dev_type + "&os=" + os + "&spid=" + spid + "&user_id=" + user_id + "&sign=" + sign;
		
		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doGet(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				
				listener.onReportResult("","");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String response) {
				PayLogger.log("onResponse = " + response );
				try {
					if (null != response) {
						JSONObject jsonObject = new JSONObject(response);
						String errCode = jsonObject.getString("err_code");
						if (errCode.equals("1")) { // 完成
							String errMsg = jsonObject.getString("err_msg");

							listener.onReportResult(errCode, errMsg);

						} else {// 错误
							String errMsg = jsonObject.getString("err_msg");

							listener.onReportResult(errCode, errMsg);
						}
					} else {// 服务器没响应
						String errCode = "10155";
						String errMsg = "服务器没有响应，请稍后重试！";
						listener.onReportResult(errCode, errMsg);
					}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
					String errCode = "10155";
					String errMsg = "服务器没有响应，请稍后重试！";
					listener.onReportResult(errCode, errMsg);
					sSdkHttpTask = null;
				}
			}
		}, url, 0);
	}
}
