/*
 * Shows a WeChat share panel and sends a webpage share request to a WeChat chat or to the Moments
 * timeline. The title, text and link come from the launching Intent's extras and are stored in
 * three fields that the touch listeners read when the user taps. The same activity also receives
 * WeChat's replies: onCreate and onNewIntent pass the Intent to the SDK, which calls back onResp.
 * onResp shows the outcome as a toast, sets the shared refresh flag and closes the activity.
 */
package com.pelvevik.autorun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.share.WxShareHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The three share fields start as empty strings, so a missing extra sends an empty value, not
 * null.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";

	private IWXAPI wxApi;
	private LinearLayout shareTopLayout;
	private LinearLayout shareLayout;
	private LinearLayout weixinFriendLayout;
	private LinearLayout weixinQuanLayout;

	private String shareUrl = "";
	private String shareContent = "";
	private String shareTitle = "";
	
	/**
	 * The id is the prefix followed by the current time in milliseconds: prefix "img" at time 1234
	 * gives "img1234", and a null prefix gives just "1234". Two requests of the same type in the
	 * same millisecond get the same id.
	 */
	private String makeTransactionId(String type) {
		if(type == null) {
			return String.valueOf(System.currentTimeMillis());
		} else {
			return type + System.currentTimeMillis();
		}
	}
	
	/**
	 * A field is replaced only when its extra is present, so absent extras keep the empty-string
	 * defaults.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		if(intent != null) {
			// title 	分享标题
			// content 	分享文本内容
			// url		分享链接
			if(intent.hasExtra("url")) {
				this.shareUrl = intent.getStringExtra("url");
			}
			
			if(intent.hasExtra("content")) {
				this.shareContent = intent.getStringExtra("content");
			}
			
			if(intent.hasExtra("title")) {
				this.shareTitle = intent.getStringExtra("title");
			}
		}
	}
	
	private void initViews() {
		this.shareTopLayout = (LinearLayout) this.findViewById(R.id.layout_share_top);
		this.shareLayout = (LinearLayout) this.findViewById(R.id.layout_share);
		this.weixinFriendLayout = (LinearLayout) this.findViewById(R.id.weixin_friend);
		this.weixinQuanLayout = (LinearLayout) this.findViewById(R.id.weixin_quan);
		
		// A tap on this layout sends with toFriendSession 1, which maps to a chat session.
		// Returning true consumes the touch from ACTION_DOWN onward, and that is what lets
		// ACTION_UP reach this listener.
		this.weixinFriendLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					sendWebpage(shareUrl, WxShareHelper.decodeResource(WXEntryActivity.this, R.drawable.ic_launcher), 1, shareContent, shareTitle);
				}
				return true;
			}
		});
		
		// Passes 0 to send to the timeline. A fresh launcher bitmap is decoded on each tap because
		// sendWebpage recycles the one it is given.
		this.weixinQuanLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					sendWebpage(shareUrl, WxShareHelper.decodeResource(WXEntryActivity.this, R.drawable.ic_launcher), 0, shareContent, shareTitle);
				}
				return true;
			}
		});
		
		this.shareLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					
				}
				return true;
			}
		});
		
		// Any press on the top area closes the panel. Returning false leaves the event unconsumed.
		this.shareTopLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					WXEntryActivity.this.finish();
				}
				return false;
			}
		});
	}
	
	/**
	 *
	 * @param bm
	 * @param toFriendSession -- 0 为朋友圈
	 * @param desc
	 * @param title
	 */
	private void sendImage(Bitmap bm, int toFriendSession, String desc, String title) {
		// 初始化一个WXImageObject对象
		WXImageObject imgObj = new WXImageObject(bm);
		// 用WXImageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// 设置缩略图
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 150, 150, true);
		// The bitmap is recycled only after the scaled thumbnail is made from it, so the caller's
		// bitmap is unusable once this returns. The thumbnail is always 150x150, stretched if the
		// source is not square.
		bm.recycle();
		msg.thumbData = WxShareHelper.compressBitmap(thumbBmp, true, 32);
		msg.description = desc;
		msg.title = title;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = this.makeTransactionId("img"); // transaction字段用于唯一标识一个请求（必须）
		req.message = msg;
		// Only 0 selects the timeline; any other value, such as 1 or 2, selects a chat session.
		req.scene = toFriendSession == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}
	
	private void sendText(String text, int toFriendSession){
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		//用 WXTextObject 对象初始化一个 WXMediaMessage 对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;
		//构造一个 Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = this.makeTransactionId("text"); // transaction字段用于唯一标识一个请求（必须）
		req.message = msg;
		req.scene =  toFriendSession == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		//调用 api 接口发送数据到微信
		wxApi.sendReq(req);
	}
	
	/**
	 *
	 * @param url
	 * @param bm
	 * @param toFriendSession
	 *            -- 0 为朋友圈
	 * @param desc
	 * @param title
	 */
	private void sendWebpage(String url, Bitmap bm, int toFriendSession, String desc, String title) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// A null bitmap is allowed and simply sends the message without thumbnail data.
		Bitmap thumbBmp = bm == null ? null : Bitmap.createScaledBitmap(bm, 150, 150, true);
		if (bm != null) bm.recycle();
		msg.thumbData = thumbBmp == null ? null : WxShareHelper.compressBitmap(thumbBmp, true, 32);
		msg.description = desc;
		msg.title = title;
		// For the timeline the description overwrites the title set just above. For example, title
		// "A" and desc "B" send title "B".
		if(toFriendSession == 0) {
			// 朋友圈只显示标题，用描述代替
			msg.title = desc;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = this.makeTransactionId("webpage"); // transaction字段用于唯一标识一个请求（必须）
		req.message = msg;
		req.scene = toFriendSession == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}

	/**
	 * 微信发送请求到第三方应用时，会回调到该方法
	 * 
	 * @param req
	 *            请求数据
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	 * 
	 * @param resp
	 *            响应结果
	 */
	@Override
	public void onResp(BaseResp resp) {
		System.out.println("收到微信分享回调");
		
		Logger.e(TAG, "WXEntryActivity 收到微信分享回调");
		
		// Only ERR_OK clears the refresh flag; cancel, denial and any unlisted code set it to true
		// and fall back to a matching or generic message.
		int stringResourceId = R.string.errcode_unknown;
		switch(resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			stringResourceId = R.string.errcode_success;
			AppConstants.needRefresh = false;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			stringResourceId = R.string.errcode_cancel;
			AppConstants.needRefresh = true;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			stringResourceId = R.string.errcode_deny;
			AppConstants.needRefresh = true;
			break;
		default:
			stringResourceId = R.string.errcode_unknown;
			AppConstants.needRefresh = true;
			break;
		} 
		
		Toast.makeText(this, stringResourceId, Toast.LENGTH_LONG).show();
		
		// The activity closes after every response, whatever the result.
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_share_layout);
		
		// initViews only attaches listeners, so calling it before the extras are read and before
		// wxApi exists is fine: both are first used on a tap.
		this.initViews();
		
		// title 	分享标题
		// content 	分享文本内容
		// url		分享链接
		this.readIntentExtras();

		Logger.e(TAG, "开始进入WXEntryActivity");
		
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		// If the Intent carries a WeChat response, the SDK dispatches it here to onResp. A plain
		// launch only shows the panel.
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new Intent. The share fields keep the
		// values read in onCreate, because readIntentExtras is not called again.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

}
