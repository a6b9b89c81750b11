/*
 * Base activity that controls PersonalService, which creates and starts a WebServer, and tells the
 * user where to reach it. startServer and stopServer write a "run" flag to this activity's private
 * preferences, then start or stop the service. bindServer keeps the share path and name in static
 * fields and binds with auto-create. The serviceBound flag, set by the connection callbacks, picks
 * the message showServerAddress gives. onPause saves the share path and run flag, and exitApp
 * resets the saved state, stops the service and ends the process.
 */
package com.torreria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class BaseTorreRiaActivity extends Activity {

	private final String logTag = BaseTorreRiaActivity.class
			.getSimpleName();
	private boolean serviceBound = false;
	private WebServer webServer ;
	private Intent serviceIntent = null;
	/**
	 * Static, so the values bindServer sets are shared by all instances of this class and its
	 * subclasses.
	 */
	protected static String sharePath ;
	protected static String shareName ;

	public static void stopPersonalService(Activity activity) {
		try {
			// stop Personal Service
			Intent mIntent = new Intent(activity, PersonalService.class);
			activity.stopService(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static void startPersonalService(Activity activity) {
		// start Personal Service
		try {
			Intent mIntent = new Intent(activity, PersonalService.class);
			activity.startService(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * commit writes synchronously, under the same "run" key that onPause and exitApp write.
	 */
	private void saveRunState(boolean isRun) {
		SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("run", isRun);
		editor.commit();
	}
	
	/**
	 * serviceBound changes only in these callbacks, and onServiceConnected arrives asynchronously
	 * after bindService returns.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceBound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * host ends up in sharePath, which onPause saves as "share_path". BIND_AUTO_CREATE creates the
	 * service, and with it the WebServer, if it is not already running.
	 */
	public void bindServer(String host,String dname ) {
		sharePath=host;shareName=dname;
		serviceIntent = new Intent(this, PersonalService.class);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		showServerAddress(null);
	}

	public void unbindServer() {
		if (serviceConnection != null) {
			serviceIntent = new Intent(this, PersonalService.class);
			unbindService(serviceConnection);
		}
	}

	/**
	 * The run flag is saved before startService, so it is recorded even if startService throws;
	 * that exception is printed and ignored.
	 */
	public void startServer() {
		try {
			serviceIntent = new Intent(this, PersonalService.class);
			saveRunState(true);
			startService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopServer() {
		try {
			serviceIntent = new Intent(this, PersonalService.class);
			saveRunState(false);
			stopService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showServerAddress(TextView textView) {
		String ip = getLocalIp();
		if (serviceBound) {
			if (ip != null && ip.trim().length() > 0) {
				Log.e(logTag, "you can access web server from :\nhttp://" + ip
						+ ":18082");
				if (textView != null) {
					textView.setText("you can access web server from :\nhttp://"
									+ ip +":18082/"+ PathConstants.ROOT_PATH);
				}
			} else {
				Log.e(logTag,
						"Web WebServer is not accessible from external networkplease connect your device to wifi");
				if (textView != null) {
					textView.setText("Web WebServer is not accessible from external networkplease connect your device to wifi");
				}
			}
		} else {
			Log.e(logTag,
					"Web WebServer is not running, please turn on the web server first");
			if (textView != null) {
				textView.setText("Web WebServer is not running, please turn on the web server first");
			}
		}
	}

	public boolean isServiceBound() {
		return serviceBound;
	}
	
	/**
	 * Only interfaces named eth0 or wlan0, in any case, are looked at, and loopback addresses are
	 * skipped. IPv6 addresses are passed over, and the first IPv4 one is returned. The result is
	 * null when nothing matches or the lookup throws.
	 */
	public String getLocalIp() {
		String local_ip = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				String name = intf.getName();
				if (name.toLowerCase().equals("eth0")
						|| name.toLowerCase().equals("wlan0")) {
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							String ip = inetAddress.getHostAddress().toString();
							if (inetAddress instanceof Inet4Address) {// ipv4
								local_ip = ip;
								Log.e("TAG", "local ip=" + local_ip);
								return local_ip;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("TAG", "getlocalIP 异常:"+e.toString());
			e.printStackTrace();
		}
		return local_ip;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferences(Activity.MODE_PRIVATE);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putString("share_path", sharePath);
		// A bound service is running; otherwise the run flag saved by startServer or stopServer is
		// kept.
		editor.putBoolean("run", serviceBound || settings.getBoolean("run", false));
		editor.commit();
	}
	
	
	/**
	 * 退出程序
	 */
	protected void exitApp(View view){
		SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("infobox_txt", "");
		editor.putString("share_path", "");
		editor.putBoolean("edit_state", true); // 打开编辑框
		editor.putBoolean("run", false); // 设置为关闭是不启动的
		// serviceIntent stays null until bindServer, unbindServer, startServer or stopServer has
		// run, and then stopService is skipped.
		if (this.serviceIntent != null) {
			this.stopService(serviceIntent);
		}
		// Committed before finish and System.exit so the reset values are stored before the
		// process ends.
		editor.commit();
		finish();
		System.exit(0);
	}
}
