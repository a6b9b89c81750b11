/*
 * Receives QQ SDK share results and shows a toast for success, cancel or error. Only a successful
 * share also notifies the optional ShareCallback.
 */
package com.pelvevik.share;

import android.content.Context;
import android.widget.Toast;

import com.myt.zeus.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class ShareListener implements IUiListener {
	private Context context;
	private ShareCallback callback;

	/**
	 * Without a callback, completion only shows the toast.
	 */
	public ShareListener(Context context) {
		this.context = context;
		this.callback = null;
	}

	public ShareListener(Context context, ShareCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onCancel() {
		Toast.makeText(context, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onComplete(Object response) {
		Toast.makeText(context, R.string.errcode_success, Toast.LENGTH_SHORT).show();
		if (callback != null) {
			callback.onShareComplete();
		}
	}

	@Override
	public void onError(UiError error) {
		// The failure toast puts the SDK's error message after the errcode_fail text and the error
		// detail on a new line.
		Toast.makeText(context, context.getText(R.string.errcode_fail) + error.errorMessage + "\n" + error.errorDetail, Toast.LENGTH_SHORT).show();
	}

	public interface ShareCallback {

		void onShareComplete();
	}
}
