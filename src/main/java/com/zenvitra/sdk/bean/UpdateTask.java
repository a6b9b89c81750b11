/*
 * Checks for an app update by posting device, OS, SDK and app version details with a signature. It
 * then reports err_code, err_msg, the update flag and any version, description, URL and size
 * through UpdateListener.onGetUpdateResult. Each instance keeps at most one SdkHttpTask and
 * cancels the previous one before posting.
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

/**
 * 更新的task
 */
public class UpdateTask {

	private static final String TAG = "UpdateTask";

	private SdkHttpTask sSdkHttpTask;

	public static UpdateTask newInstance() {
		return new UpdateTask();
	}
	
	
	public void doRequest(Context context,String act,String cp_appkey,String os,
			String sdkver,String appver,String dev_id,String dev_type,String spid,String time,
			final UpdateListener listener){
		List<String> httpkey = new ArrayList<String>();
		httpkey.add("act");
		httpkey.add("cp_appkey");
		httpkey.add("os");
		httpkey.add("sdkver");
		httpkey.add("appver");
		httpkey.add("dev_id");
		httpkey.add("dev_type");
		httpkey.add("spid");
		httpkey.add("time");
		
		List<String> httpvalue = new ArrayList<String>();
		httpvalue.add(act);
		httpvalue.add(cp_appkey);
		httpvalue.add(os);
		httpvalue.add(sdkver);
		httpvalue.add(appver);
		httpvalue.add(dev_id);
		httpvalue.add(dev_type);
		httpvalue.add(spid);
		httpvalue.add(time);
		
		Map<String, String> map = new HashMap<String, String>();
		// Every value is posted, including empty ones such as an empty spid; there is no filtering
		// as in the order query.
		for(int i = 0; i < httpvalue.size(); i ++){
			map.put(httpkey.get(i), httpvalue.get(i));
		}
		
		// The signed string takes the fields in alphabetical key order (act, appver, cp_appkey,
		// dev_id, dev_type, os, sdkver, spid, time), not the order the map was filled, and ends
		// with the SDK key.
		String totalstr = "";
		// equalsIgnoreCase("") only tests for emptiness. An empty spid is dropped from the
		// signature, though it is still posted as an empty parameter.
		if(spid.equalsIgnoreCase("")){
			totalstr = act + "#" + appver + "#" + cp_appkey + "#"+dev_id + "#" + dev_type + "#"
					+os+ "#" + sdkver + "#" +time+"#"+ ConstValue.SDK_PRIVATE_KEY;
			String sign = SdkTool.MD5(totalstr);
			PayLogger.log("update spid is null sign = "+sign);
			map.put("sign", sign);
		}else{
			totalstr =act + "#" + appver + "#" + cp_appkey + "#"+dev_id + "#" + dev_type + "#"
					+os+ "#" + sdkver + "#" + spid + "#" +time +"#"+ ConstValue.SDK_PRIVATE_KEY;
			String sign = SdkTool.MD5(totalstr);
			PayLogger.log("update spid is not null sign = "+sign);
			map.put("sign", sign);
		}
		
		
		
		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();
		sSdkHttpTask.doPost(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				listener.onGetUpdateResult("","","","","","","");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String response) {
				try
				{
				
				if (null != response) {
					JSONObject jsonObject = new JSONObject(response);
					
					String errCode = jsonObject.getString("err_code");
					if (errCode.equals("1")) { // 完成
						String errMsg = jsonObject.getString("err_msg");
						JSONObject data = jsonObject.getJSONObject("data");
						String update = data.getString("update");
						PayLogger.log("成功获取到更新信息   update = " + update);
						String ver = "";
						String des = "";
						String url = "";
						String size = "";
						// When update is "0" the details are not read and stay empty. Any other
						// value requires ver, des, url and size, and a missing one throws
						// JSONException.
						if(update.equalsIgnoreCase("0"))
						{
							
						}
						else
						{
							ver = data.getString("ver");
							des = data.getString("des");
							url = data.getString("url");
							size = data.getString("size");
							
						}
						listener.onGetUpdateResult(errCode, errMsg,update,ver,des,url,size);

					} else {// 错误
						String errMsg = jsonObject.getString("err_msg");
						PayLogger.log(" 检测更新失败! ");
						listener.onGetUpdateResult(errCode, errMsg,"","","","","");
					}
				} else {// 服务器没响应
					String errCode = "10155";
					String errMsg = "服务器没有响应，请稍后重试！";
					PayLogger.log(" "+errMsg);
					listener.onGetUpdateResult(errCode, errMsg,"","","","","");
				}
				sSdkHttpTask = null;
			} catch (JSONException e) {
				// A parse failure or missing field reports seven empty strings, exactly as a
				// cancel does, so the listener gets the same arguments in both cases.
				e.printStackTrace();
				sSdkHttpTask = null;
				listener.onGetUpdateResult("","","","","","","");
			}
		}
		}, ConstValue.UPDATE_URL, map,"UTF-8");

	}
}
