/*
 * Sends a share request through the QQ SDK. shareToQQ packs the title, summary, URLs, app name and
 * a destination flag into a Bundle. sendShare posts the SDK call onto the SDK's main handler, and
 * the ShareListener receives the result.
 */
package com.pelvevik.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.Tencent;

public class QqShareHelper {
	private String appId = "YOUR_QQ_APP_ID"; // 官方获取的APPID
	private Tencent tencent;
	private int shareType = 1;
	private ShareListener listener;
	private int shareFlags = 0;

	public QqShareHelper(Context context, ShareListener listener) {
		this.listener = listener;
		// 这里把APPID设置下，获取实例
		if (TextUtils.isEmpty(appId)) {
			// An empty ID falls back to the same default before the SDK instance is created.
			appId = "YOUR_QQ_APP_ID";
		}
		if (tencent == null) {
			tencent = Tencent.createInstance(appId, context);
		}
	}

	/**
	 * Posting defers the SDK call to the SDK's main handler, so it runs after shareToQQ has
	 * returned.
	 */
	private void sendShare(final Activity activity, final Bundle params) {
		ThreadManager.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (tencent != null) {

					tencent.shareToQQ(activity, params, listener);

				}
			}
		});
	}

	public void shareToQQ(Activity activity, String title,
						  String summary, String targetUrl, String imageUrl, String appName, int friendOrZone) {
		Bundle bundle = new Bundle();
		// 分享类型
		bundle.putInt("req_type", shareType);
		bundle.putString("title", title);
		bundle.putString("summary", summary);
		bundle.putString("targetUrl", targetUrl);
		bundle.putString("imageUrl", imageUrl);
		bundle.putString("appName", appName);
		// The field is cleared on each call, so only this call's bit is sent.
		// Values other than 0 and 1 add no bit.
		shareFlags = 0;
		if (friendOrZone == 1) {
			shareFlags |= 1;
		} else if (friendOrZone == 0) {
			shareFlags |= 2;
		}
		bundle.putInt("cflag", shareFlags);
		sendShare(activity, bundle);
	}

}
