/*
 * Posts eleven game fields for a user token to the app server and passes the reply's time field to
 * UpdateGameInfoListener. doRequest packs the non-empty fields into a JSON object string. It signs
 * that string with act, cp_appkey, user_token, the caller's salt and the SDK key, then posts it as
 * data. One pending SdkHttpTask per instance is tracked, and an earlier one is cancelled first.
 */
package com.zenvitra.sdk.bean;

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

public class UpdateGameInfoTask {

	private static final String TAG = "UpdateGameInfoTask";

	private SdkHttpTask sSdkHttpTask;

	public static UpdateGameInfoTask newInstance() {
		return new UpdateGameInfoTask();
	}
	
	
	public void doRequest(String act,String cp_appkey,String user_token,String aid,
			String g_sid,String g_uid,String g_uname,String g_unick,String g_ulvl,
			String g_ucoin, String g_uexp,String g_uscore,String g_glvl,String g_ext,String salt,
			final UpdateGameInfoListener listener){
		
			String res="{";
			
			List<String> httpkey = new ArrayList<String>();
			httpkey.add("aid");
			httpkey.add("g_sid");
			httpkey.add("g_uid");
			httpkey.add("g_uname");
			httpkey.add("g_unick");
			httpkey.add("g_ulvl");
			httpkey.add("g_ucoin");
			httpkey.add("g_uexp");
			httpkey.add("g_uscore");
			httpkey.add("g_glvl");
			httpkey.add("g_ext");
	
			
			List<String> httpvalue = new ArrayList<String>();
			httpvalue.add(aid);
			httpvalue.add(g_sid);
			httpvalue.add(g_uid);
			httpvalue.add(g_uname);
			httpvalue.add(g_unick);
			httpvalue.add(g_ulvl);
			httpvalue.add(g_ucoin);
			httpvalue.add(g_uexp);
			httpvalue.add(g_uscore);
			httpvalue.add(g_glvl);
			httpvalue.add(g_ext);
			
			// Empty fields are omitted, e.g. aid "7" and g_sid "s1" with all others empty give
			// {"aid":"7","g_sid":"s1"}. Only values are escaped, since the keys are fixed names.
			for(int i = 0; i < httpvalue.size(); i++){
					if(!httpvalue.get(i).equals("")){
				
				res += "\"" + httpkey.get(i) + "\":\"" + httpvalue.get(i).replace("\\", "\\\\").replace("\"", "\\\"") + "\","; 
				}
			}
			// This removes the trailing comma; with every field empty the result is "{}".
			if(res.length() > 1){
			res = res.substring(0, res.length() - 1);
			}
			res += "}";
			
			
			// Salt and SDK key are joined with no # between them, unlike the other segments.
			String MD5str = act + "#" + cp_appkey + "#" + res +"#" +user_token +"#"+ salt + ConstValue.SDK_PRIVATE_KEY;
			String sign = SdkTool.MD5(MD5str);
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("act", act);
			params.put("user_token", user_token);
			params.put("data", res);
			params.put("sign", sign);
			params.put("cp_appkey", cp_appkey);
			
			if (sSdkHttpTask != null) {
				sSdkHttpTask.cancel(true);
			}
			sSdkHttpTask = new SdkHttpTask();
			sSdkHttpTask.doPost(new SdkHttpListener() {

				@Override
				public void onCancelled() {
					
					listener.onUpdateGameInfoResult("");
					sSdkHttpTask = null;
				}

				@Override
				public void onResponse(String response) {
					// Any reply with a readable time field counts as a result, whatever its
					// err_code. A null body, bad JSON or a missing time all fall through to an
					// empty string, the same as a cancel.
					if (null != response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String time = jsonObject.getString("time");
							listener.onUpdateGameInfoResult(time);
							sSdkHttpTask = null;
							return;

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					listener.onUpdateGameInfoResult("");
					sSdkHttpTask = null;
				}
			}, ConstValue.APP_SERVER_URL, params, "UTF-8");
		
	}
	
}
