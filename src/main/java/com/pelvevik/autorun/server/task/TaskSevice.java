/*
 * An Android service that, on every start command, starts NoticeManager and AskTaskManager with
 * the application context and its own Handler. It also starts a guard thread that, after a 40 s
 * delay and then every two minutes, restarts NoticeManager if its task is not running. While the
 * service exists, it listens for package broadcasts and sends an Analytics event for each added
 * package that matches a completed game download. onDestroy stops the guard thread, destroys both
 * managers and unregisters the receiver; bound clients reach the service through LocalBinder.
 */
package com.pelvevik.autorun.server.task;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.download.AppInfo;
import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.noticemanager.NoticeManager;
import com.lgshouyou.analysis.Analytics;

import java.util.List;

public class TaskSevice extends Service
{
	private final static String TAG = TaskSevice.class.getName();
	private static TaskSevice instance = null;
	private LocalBinder binder = new LocalBinder();
	private TaskListener listener;

	public class LocalBinder extends Binder
	{
		public TaskSevice getService()
		{
			return TaskSevice.this;
		}
	}

	public interface TaskListener
	{
		void onChanged();
	}

	private Thread guardThread = null;
	private boolean guardStopped=true;
	private Handler handler=null;
	
	private void initHandler(){
		// onCreate runs on the main thread, so this Handler uses the main Looper; messages are
		// ignored and it only runs the toast runnables AskTaskManager posts.
		handler=new Handler(){

			@Override
			public void handleMessage(Message msg)
			{
			}
			
		};
	}
	
	private ApkInstallBroadcastReceiver apkInstallReceiver;

	/**
	 * 注册广播，当有应用安装卸载时回调
	 */
	private void registerPackageReceiver()
	{
		try
		{
			apkInstallReceiver = new ApkInstallBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			intentFilter.addDataScheme("package");
			// Registered in onCreate and unregistered in onDestroy, so package events arrive only
			// while the service exists.
			registerReceiver(apkInstallReceiver, intentFilter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 上报游戏安装成功
	 * 
	 * @param packName 安装的包名
	 */
	private void reportGameInstall(String packName)
	{
		try
		{
			List<DownLoadTask> list = AppConstants.downloadManager.getDownLoadCompleteInfo(
					DownLoadTask.DownLoad_Type.GAME_TYPE.getValue());
			if ((list != null) && (list.size() > 0))
			{
				for (DownLoadTask task : list)
				{
					// Every completed game download whose gamepack equals the installed package is
					// reported, so duplicate entries produce duplicate events.
					if (packName.equals(task.gamepack))
					{
						String name = AppInfo.removePackPrefix(task.pack);
						Analytics.getInstance().trackEvent("game_install", name);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public class ApkInstallBroadcastReceiver extends BroadcastReceiver
	{

		public ApkInstallBroadcastReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				Logger.log(TAG, "收到应用变化广播: action=" + intent.getAction());
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
				{
					String packageName = intent.getDataString();
					// The data string has the form package:<name>, and removing the scheme prefix
					// leaves the bare package name to compare with download records.
					packageName = packageName.replaceFirst("package:", "");
					Logger.log(TAG, "安装了:" + packageName + "包名的程序");
					reportGameInstall(packageName);
				}
				if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
				{
					String packageName = intent.getDataString();
					packageName = packageName.replaceFirst("package:", "");
					Logger.log(TAG, "卸载了:" + packageName + "包名的程序");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void startGuardThread(){
		try
		{
			Logger.log(TAG, "startGuardThread");
			if (guardThread != null && !guardStopped)
			{
				Logger.log(TAG, "GuardThread running already");
				return;
			}
			guardThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The initial delay gives NoticeManager, started in onStartCommand, time
						// to run before the first check.
						Thread.sleep(40000);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// stopGuardThread sets this flag and interrupts the thread; an interrupt
					// during either sleep is caught, and the loop then sees the flag and exits.
					while (!guardStopped)
					{
						try
						{
							Logger.log(TAG, "GuardThread running");
							if(NoticeManager.getInstance() !=null){
								if(!NoticeManager.getInstance().isTaskRunning()){
									Logger.log(TAG, "检测到查询公告处理线程没有启动，重新启动");
									NoticeManager.getInstance().start(getApplicationContext());
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						try
						{
							Thread.sleep(120000);
						}
						catch (InterruptedException e)
						{
						}
					}
					// The thread clears the service's fields on exit so a later startGuardThread
					// call can create a new one.
					guardThread = null;
					guardStopped = true;
					Logger.log(TAG, "GuardThread end");
				}
			});
			guardStopped = false;
			guardThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void start(Context context)
	{
		context.startService(new Intent(context, TaskSevice.class));
	}
	private void stopGuardThread()
	{
		try
		{
			guardStopped = true;
			if (guardThread != null && !guardThread.isInterrupted())
			{
				guardThread.interrupt();
			}
			guardThread = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void stop(Context context)
	{
		context.stopService(new Intent(context, TaskSevice.class));
	}

	private void notifyListener()
	{
		if (listener != null)
		{
			listener.onChanged();
		}
	}
	public Handler getHandler(){
		return handler;
	}
	public void setListener(TaskListener listener)
	{
		this.listener = listener;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.log(TAG, "启动 TaskSevice：onCreate");
		instance = TaskSevice.this;
		registerPackageReceiver();
		// The handler is created here because onCreate runs before onStartCommand, which hands it
		// to AskTaskManager.
		initHandler();
	}

	@Override
	public void onDestroy()
	{
		Logger.log(TAG, "stop TaskSevice");
		super.onDestroy();
		instance = null;
		stopGuardThread();
		if(AskTaskManager.getInstance()!=null){
			AskTaskManager.getInstance().destroy();
		}
		if(NoticeManager.getInstance()!=null){
			NoticeManager.getInstance().destroy();
		}
		//注销广播
		if(apkInstallReceiver!=null){
			unregisterReceiver(apkInstallReceiver);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.log(TAG, "onStartCommand");
		NoticeManager.getInstance().start(getApplicationContext());
		// A repeated start command calls start again on both managers; AskTaskManager skips
		// launching a second poll thread while its current one is active.
		AskTaskManager.getInstance().start(getApplicationContext(), handler);
		startGuardThread();
		return super.onStartCommand(intent, flags, startId);
	}
}
