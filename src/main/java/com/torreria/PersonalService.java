/*
 * Service that owns one WebServer. onCreate builds the binder and starts the server, onDestroy
 * shuts it down, and clients reach it through the binder returned from onBind. START_STICKY asks
 * the system to recreate the service after it is killed.
 */
package com.torreria;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class PersonalService extends Service {

	private final String logTag = PersonalService.class.getSimpleName();
	private WebServer webServer = null;
	private PersonalBinder binder = null;
	/**
	 * Handed to clients from onBind. getWebServer returns null after onDestroy or if the server
	 * failed to start.
	 */
	public class PersonalBinder extends Binder {
		public WebServer getWebServer() {
			return webServer;
		}

		public PersonalService getService() {
			return PersonalService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.log(logTag, "onBind");
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log(logTag, "onStartCommand");
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			binder = new PersonalBinder();
			webServer = new WebServer(getApplicationContext(), "server");
			webServer.start();
			
		} catch (Exception e) {
			e.printStackTrace();
			// After a failed start the field is cleared before shutdown, so getWebServer returns
			// null rather than the server that failed.
			if (webServer != null) {
				WebServer failed = webServer;
				webServer = null;
				failed.shutdown();
			}
		}
		LogUtil.log(logTag, "onCreate");
	}

	@Override
	public void onDestroy() {
		if (webServer != null) {
			webServer.shutdown();
		}
		webServer = null;
		LogUtil.log(logTag, "onDestory");
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.log(logTag, "onUnbind");
		return super.onUnbind(intent);
	}

}
