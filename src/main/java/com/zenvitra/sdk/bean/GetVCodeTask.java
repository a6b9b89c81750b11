/*
 * Fetches an image captcha. The server's JSON carries the image as a hex string in src and an
 * identifying key; the image is decoded to bytes, made into a Bitmap and wrapped in a
 * BitmapDrawable for the listener. Each instance keeps one pending request, and a new call cancels
 * the previous one.
 */
package com.zenvitra.sdk.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.zenvitra.sdk.common.ConstValue;
import com.zenvitra.sdk.common.SdkHttpListener;
import com.zenvitra.sdk.common.SdkHttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVCodeTask {

	private static final String TAG = GetVCodeTask.class.getSimpleName();
	private SdkHttpTask sSdkHttpTask;

	/**
	 * Maps a hex digit to its value from 0 to 15. Any character outside "0123456789ABCDEF" yields
	 * indexOf's -1.
	 */
	private byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Reads two hex digits per byte, high nibble first: "1F" gives 1<<4 | 15 = 31. Input is
	 * uppercased so lowercase digits also decode, and an odd final digit is dropped because length
	 * rounds down.
	 */
	private byte[] hexStringToBytes(String hexString) {
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	public static GetVCodeTask newInstance() {
		return new GetVCodeTask();
	}

	public void doRequest(final GetVCodeListener listener) {
		String url = ConstValue.REQUEST_VCODE_URL;

		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		sSdkHttpTask = new SdkHttpTask();

		sSdkHttpTask.doGet(new SdkHttpListener() {

			@Override
			public void onCancelled() {
				// Cancellation and every failure report a null drawable with an empty key.
				listener.onGetVCodeResult(null, "");
				sSdkHttpTask = null;
			}

			@Override
			public void onResponse(String response) {
				Bitmap bmp = null;
				BitmapDrawable vcodedrawable = null;
				try {
					if (response != null) {
						JSONObject json = new JSONObject(response);

						String src = json.getString("src");

						String key = json.getString("key");

						// 解码并创造bitmap 再创建drawable
						String quality = src;
						// 解码成字节流
						byte[] b = hexStringToBytes(quality);
						// BitmapFactory returns null when the bytes are not a decodable image. The
						// drawable is still built around that null and passed to the listener.
						bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
						vcodedrawable = new BitmapDrawable(bmp);
						listener.onGetVCodeResult(vcodedrawable, key);

					} else {
						listener.onGetVCodeResult(null, "");
					}
					sSdkHttpTask = null;
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onGetVCodeResult(null, "");
					sSdkHttpTask = null;
				}

			}

		}, url, 0);
	}
}
