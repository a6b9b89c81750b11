package com.pelvevik.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.pelvevik.autorun.tools.Logger;

/**
 * Process-wide values for the player: the screen density used to scale the control overlay, and
 * whether the device has a hardware H.264 decoder.
 */
public class AppInitializer {

	private static final String TAG = "AppInitializer";

	private static final String MIME_AVC = "video/avc";

	private static Context appContext = null;

	private static Boolean hardDecodeSupported = null;

	public static void init(Application application) {
		appContext = application.getApplicationContext();
	}

	/**
	 * Display density, for example 2.0 on an xhdpi screen; 45 * getScale() is 45 dp in pixels.
	 */
	public static float getScale() {
		Resources resources = appContext != null ? appContext.getResources() : Resources.getSystem();
		return resources.getDisplayMetrics().density;
	}

	/**
	 * True when a decoder for H.264 video exists that is not one of the platform's software
	 * decoders. The list is read once.
	 */
	public static synchronized boolean isHardDecodeSupported() {
		if (hardDecodeSupported == null) {
			boolean found = false;
			try {
				int count = MediaCodecList.getCodecCount();
				for (int i = 0; i < count && !found; i++) {
					MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
					if (info.isEncoder() || !supportsType(info, MIME_AVC)) {
						continue;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						found = info.isHardwareAccelerated();
					} else {
						String name = info.getName().toLowerCase();
						found = !name.startsWith("omx.google.") && !name.startsWith("c2.android.");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			hardDecodeSupported = found;
			log("hard decode supported=" + found);
		}
		return hardDecodeSupported;
	}

	private static boolean supportsType(MediaCodecInfo info, String mime) {
		for (String type : info.getSupportedTypes()) {
			if (type.equalsIgnoreCase(mime)) {
				return true;
			}
		}
		return false;
	}

	public static void log(String text) {
		Logger.e(TAG, text);
	}
}
