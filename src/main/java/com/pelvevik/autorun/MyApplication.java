/*
 * Runs once per process start to set up shared services. Storage paths and the image loader come
 * first, then the channel id on a background thread, the debug flag, push messaging and the
 * layout-scaling library. initPush and initImageLoader are static, so other code can run them
 * again later, push with or without the phone-state permission check. The static instance and
 * debug flag are filled in during onCreate.
 */
package com.pelvevik.autorun;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.utils.AppInitializer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.PushHelper;

import java.io.File;

import me.jessyan.autosize.AutoSizeConfig;

public class MyApplication extends BaseApplication {
	private final static String TAG2 = MyApplication.class.getSimpleName();

	private static MyApplication instance = null;
	private static boolean debugEnabled = false;

	/**
	 * Returns null until onCreate reaches the assignment, which happens after component and push
	 * setup.
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	private void initComponents() {
		initStoragePaths(this);
		initImageLoader(this);

		// Fetched off the main thread; the returned value is not kept here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 初始化
				AppConstants.getChannelId(getApplicationContext());
			}
		}).start();
	}

	public static void initImageLoader(Context context) {
		try {
			// Any existing configuration is destroyed first, so this method can be called again to
			// install a fresh one.
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().destroy();
			}

			// Three loader threads run at priority NORM_PRIORITY - 2, which is 3. 2097152 bytes
			// gives a 2 MB memory cache, LIFO loads the newest requests first, and disk file names
			// are MD5 hashes.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3)
					.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
					.diskCacheFileNameGenerator(new Md5FileNameGenerator()).memoryCacheSize(2097152)
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initPush(final Context context, boolean needCheckPermission) {
		try {
			UMConfigure.setLogEnabled(false);
			// preInit always runs, even when the permission check below stops the full init.
			PushHelper.preInit(context);

			// With the check on and READ_PHONE_STATE not granted, push stays only pre-initialized.
			// Calling again with needCheckPermission false skips this check.
			if (needCheckPermission) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}

			// In the main process, init runs on a new thread; in any other process it runs inline
			// on the caller's thread.
			if (UMUtils.isMainProgress(context)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						PushHelper.init(context);
					}
				}).start();
			} else {
				PushHelper.init(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isDebugMode() {
		return debugEnabled;
	}

	public static void initStoragePaths(Context context) {
		try {
			AppConstants.APP_PACKAGE = context.getPackageName();
			// From Android 10 on, the path is the parent of the app's external files directory,
			// the app's own folder under Android/data. Older releases use a folder named after the
			// package at the root of external storage. getExternalFilesDir can return null when
			// storage is unavailable; the exception is then printed and appFilePath keeps its
			// previous value.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				AppConstants.appFilePath = context.getExternalFilesDir(null).getParent() + File.separator;
			} else {
				AppConstants.appFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
						+ AppConstants.APP_PACKAGE + File.separator;
			}

			File filePath = new File(AppConstants.appFilePath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.e(TAG2, "MyApplication onCreate");

		initComponents();
		// True only when the installed build is marked debuggable in its manifest.
		debugEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		initPush(this, true);

		instance = this;
		AppInitializer.init(this);
		// Turns off AutoSize screen adaptation for PlayerActivity only.
		AutoSizeConfig.getInstance().getExternalAdaptManager().addCancelAdaptOfActivity(PlayerActivity.class);
	}
}
