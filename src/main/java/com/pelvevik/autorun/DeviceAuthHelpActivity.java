/*
 * Shows a help image with a close control that finishes the activity. Universal Image Loader draws
 * the image from a fixed drawable URI, with memory and disk caching turned off, so the loader
 * keeps no cached copy between openings. start opens the screen from a given Activity and returns
 * no result.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import android.support.annotation.NonNull;

public class DeviceAuthHelpActivity extends Activity {
	private ImageView helpImageView;
	private View closeView;
	/**
	 * RGB_565 stores two bytes per pixel and no alpha, which halves bitmap memory compared with
	 * ARGB_8888. The same options object serves every display call on this screen.
	 */
	private DisplayImageOptions displayOptions= new DisplayImageOptions.Builder()
	.cacheInMemory(false)
	.cacheOnDisk(false)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();
	@Override
	protected void onCreate(@NonNull Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_auth_help);
		try {
			helpImageView = (ImageView) findViewById(R.id.imageView);
			closeView = findViewById(R.id.closeView);
			ImageLoader.getInstance().displayImage("drawable://2131165406", helpImageView,displayOptions);
			closeView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only finishes the activity; no result is set for the caller.
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 启动新Activity的入口
	 */
	public static void start(Activity activity) {
		// Any exception from building or starting the intent is printed and swallowed, so the
		// caller continues without the help screen.
		try {
			Intent intent = new Intent(activity, DeviceAuthHelpActivity.class);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
