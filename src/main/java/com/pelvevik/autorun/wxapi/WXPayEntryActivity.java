/*
 * Receives WeChat Pay results and reports them to the payment SDK's shared handler. The SDK reads
 * the incoming Intent at creation and on every new Intent, then calls onResp. onResp posts one
 * message per payment outcome, then closes this screen and the SDK's payment activity.
 */
package com.pelvevik.autorun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import logging.PayLogger;

import com.pelvevik.autorun.R;
import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.zenvitra.sdk.main.ZenviTraSDKPaymentActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI wxApi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_pay_result);
        
        // The third argument asks the SDK to check the app signature.
        wxApi = WXAPIFactory.createWXAPI(this, ConstValue.APP_ID, true);
        wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		try{
			PayLogger.log("onPayFinish, errCode = " + resp.errCode + " resp.errStr: " + resp.errStr);

            // Only pay responses post a message: 4 for errCode 0, 10 for -2, and 5 for anything
            // else. Other response types skip straight to closing.
            if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                if(resp.errCode == 0){
                    //支付成功
                    ZenviTraSDKCommon.handler.sendEmptyMessage(4);
                }else if(resp.errCode == -2){
                    //取消支付
                    ZenviTraSDKCommon.handler.sendEmptyMessage(10);
                }else{
                    //支付出错
                    ZenviTraSDKCommon.handler.sendEmptyMessage(5);
                }
            }

			// This activity is finished before the static payment activity. A failure on the next
			// line is caught and cannot stop this one from closing.
			finish();

			ZenviTraSDKPaymentActivity.act.finish();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
