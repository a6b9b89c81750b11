/*
 * Shows one image, whose path comes from an intent extra, in a zoomable view. Universal Image
 * Loader loads it while a progress bar is shown, and Umeng analytics is notified on pause and
 * resume. start is the entry point that puts the path into the extra that loadImage reads.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.view.ZoomImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

public class ImageDetailActivity extends BaseSwipeBackActivity {
	private final static String logTag = ImageDetailActivity.class.getName();

	private static final String EXTRA_IMAGE_URL = "image_url";
	
	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView;

	private ZoomImageView zoomImageView;
	private ProgressBar progressBar;
	/**
	 * Built lazily, once, in loadImage. Caching is off in memory and on disk, bitmaps use RGB_565,
	 * and default_icon replaces an empty or failed URI.
	 */
	private DisplayImageOptions displayOptions = null;

	private void initViews() {
		try {
			headBackView = findViewById(R.id.head_back);
			headTitleView = (TextView) findViewById(R.id.head_title);
			headButtonView = (TextView) findViewById(R.id.head_button);
			zoomImageView = (ZoomImageView) findViewById(R.id.zoomImageView);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			headTitleView.setText(R.string.screen_shot_detail);
			headButtonView.setVisibility(View.INVISIBLE);
			headBackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			loadImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Exceptions while launching are only printed. The path is read back in loadImage under
	 * EXTRA_IMAGE_URL.
	 */
	public static void start(Activity activity, String path){
		try{
			Intent intent = new Intent(activity, ImageDetailActivity.class);
			intent.putExtra(EXTRA_IMAGE_URL, path);
			activity.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    private void loadImage() {
		try{
			if(displayOptions==null){
				displayOptions = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.default_icon)
						.showImageOnFail(R.drawable.default_icon)
						.cacheInMemory(false)
						.cacheOnDisk(false)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
			}
			Intent intent = getIntent();
			String imagePath = intent.getStringExtra(EXTRA_IMAGE_URL);
			Logger.e(logTag, "image path="+imagePath);
			// The listener shows the progress bar when loading starts, and hides it again on
			// completion, failure or cancellation.
			ImageLoader.getInstance().displayImage(imagePath, zoomImageView, 
					displayOptions, new ImageLoadingListener(){
				public void onLoadingCancelled(String imageUri, View view) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				public void onLoadingStarted(String imageUri, View view) {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);
		initViews();
	}

	/**
	 * onPause and onResume report to MobclickAgent as a pair, so the two overrides should be
	 * changed together.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(ImageDetailActivity.this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(ImageDetailActivity.this);
	}
}
