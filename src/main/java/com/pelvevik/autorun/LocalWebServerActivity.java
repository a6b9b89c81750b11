/*
 * Hands one local file to a remote device over Wi-Fi and closes with a result. The launching
 * intent supplies the file path, name and device base URL, and a static field carries an optional
 * batch list. A background thread then binds a local file-serving service and waits for it to
 * bind, and it sends an HTTP GET telling the device to fetch the file from this phone's address.
 * The thread reports each outcome as a message code, which handleMessage turns into a dialog or
 * toast. Every exit goes through cancelUpload and finishWithResult, which set the result and
 * release the service binding.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.pelvevik.autorun.bean.AppItem;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.torreria.BaseTorreRiaActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/***
 * 通过本地Web服务向设备上传文件
 *
 */
public class LocalWebServerActivity extends BaseTorreRiaActivity implements View.OnClickListener, MessageListener {
	private final static String TAG = LocalWebServerActivity.class.getName();
	/**
	 * Joined with the app version to name the copied APK: version "2.3" gives "1_2.3.apk".
	 */
	private static final String apkFilePrefix = "1_";

	private TextView headTitleView, fileNameView, progressTextView;
	private View headBackView, cancelUploadView, uploadSuccView;
	private ProgressBar uploadProgressBar;
	
	/**
	 * Filled by readIntentExtras, except latestVersion, which the copy thread in copyApkToDir
	 * writes.
	 */
	private String fileName, apkPackage, apkVersion, deviceId, filePath, latestVersion, unusedText;
	private long fileSize;
	private List<String> batchFiles;
	/**
	 * msgTimeout shares handling with msgUploadFail, and msgNoWifi shares handling with
	 * msgNoServer.
	 */
	private final int msgUploadOk = 1, msgUploadFail=2, msgNoWifi=3, msgNoServer=4, msgTimeout=5, msgCopyDone=10;
	/**
	 * start8 sets this before launching and readIntentExtras reads it and sets it back to null, so
	 * the list is handed to one activity instance.
	 */
	private static List<String> pendingFileList;
	
	/**
	 * 消息处理
	 */
	private Handler handler = new WeakHandler(this);
	/**
	 * When true, the display name is encoded as it is; otherwise the extension from filePath is
	 * appended first.
	 */
	private boolean isScript=false;
	/**
	 * Shown while the worker runs and dismissed by handleMessage on success or failure.
	 */
	private AlertDialog uploadDialog = null;
	private AlertDialog noticeDialog=null, errorDialog=null;
	private boolean finishOnClose = false, uploadTaskSent = false;


    /**
     * isImmersive only toggles fitsSystemWindows; both branches give a transparent status bar with
     * dark icons.
     */
    protected void initStatusBar(boolean isImmersive) {
		if (isImmersive) {
			ImmersionBar.with(this).statusBarColor(R.color.transparent_color).statusBarDarkFont(true, 0.1f).fitsSystemWindows(true).statusBarAlpha(0.0f).init();
		} else {
			ImmersionBar.with(this).statusBarColor(R.color.transparent_color).statusBarDarkFont(true, 0.1f).fitsSystemWindows(false).statusBarAlpha(0.0f).init();
		}
	}

    /**
     * 初始化控件
     */
    private void initViews() {
    	// Any exception is printed and swallowed, so onCreate still goes on to startUpload.
    	try{
    		headBackView = findViewById(R.id.head_back);
        	headTitleView = (TextView)findViewById(R.id.head_title);
    		
    		fileNameView = (TextView)findViewById(R.id.fileName);
    		progressTextView = (TextView)findViewById(R.id.progressText);
    		uploadProgressBar = (ProgressBar)findViewById(R.id.uploadBar);
    		uploadSuccView = findViewById(R.id.uploadSucc);
        	cancelUploadView = findViewById(R.id.cancelUpload);
        	headTitleView.setText(R.string.uploading);
        	headBackView.setOnClickListener(this);
        	cancelUploadView.setOnClickListener(this);
        	updateProgress(0);
        	// fileName comes from readIntentExtras, which must run first.
        	fileNameView.setText(fileName);
    	}catch(Exception e){e.printStackTrace();}
    }
    
    /**
     * 开启文件上传
     */
    private void startUpload() {
    	uploadDialog = DialogUtils.showLoadingDialog(this, R.string.please_wait);
    	// Network calls and sleeps run here because networking on the Android main thread throws.
    	new Thread(new Runnable() {
            public void run() {
                try {
                	// 文件名编码
                	String showName = null;
                	if(isScript){
                		showName = URLEncoder.encode(fileName, "utf-8");
                		Logger.e(TAG, "upload showName="+showName);
                	}else{
                		// Example: fileName "Game" and filePath "/sdcard/x/game.apk" give suffix
                		// ".apk" and showName "Game.apk". With no dot in filePath, substring(-1)
                		// throws, and the catch leads to msgUploadFail.
                		String suffix = filePath.substring(filePath.lastIndexOf("."));
                    	showName = fileName + suffix;
                    	Logger.e(TAG, "upload showName="+showName);
                    	showName = URLEncoder.encode(showName, "utf-8");
                	}
    				
    				// 启动上传服务
    				bindServer(filePath, "/" + showName);
    				int trytms = 0;
    				// 等待服务绑定，最多重试8次
    				while(!isServiceBound()){
    					Thread.sleep(500);
    					if(++trytms>=8){
    						handler.sendEmptyMessage(msgTimeout);
    						return;
    					}
    				}
    				
    				// 获取wifi地址，开启上传服务
    				String localIp = null;
    				// The device is told to download from this phone's local IP, so the upload
    				// needs Wi-Fi.
    				if(!NetworkUtils.isWifiConnected(getApplicationContext())){
    					handler.sendEmptyMessage(msgNoWifi);
    					return;
    				}else{
    					localIp = getLocalIp();
    					if(localIp==null){
    						handler.sendEmptyMessage(msgNoServer);
    						return;
    					}
    				}
    				
    				Logger.e(TAG, "filePath="+filePath);
					String afn = "http://" + localIp + ":18082" + shareName;
    				// deviceId acts as the base of the request URL, and afn is appended without
    				// encoding.
    				String taskUrl = deviceId + "?task=upload&file=" + afn;
    				Logger.e(TAG, "send upload task url="+taskUrl);
    				String data = HttpHelper.httpGet(taskUrl);
    				Logger.e(TAG, "send upload task data="+data);
    				// A null response skips this block and falls to the generic failure message
    				// below.
    				if(data != null){
    					JSONObject jo = new JSONObject(data);
    					String code = JsonUtils.getString("code", jo);
    					// Only the string "200" in the JSON "code" counts as accepted.
    					// "200".equals also handles a null code.
    					if("200".equals(code)){
    						Logger.e(TAG, "send upload succ");
    						Message msg = handler.obtainMessage();
							msg.what = msgUploadOk;
							handler.sendMessage(msg);
    					}else{
    						Message msg = handler.obtainMessage();
    						msg.what = msgUploadFail;
    						// The device's own error text travels in obj so handleMessage can
    						// toast it.
    						msg.obj = JsonUtils.getString("msg",jo);
    						handler.sendMessage(msg);
    					}
    					// Returning here keeps the trailing failure message from being sent after
    					// an answer was handled.
    					return;
    				}
                } catch (Exception e) {
                	e.printStackTrace();
                }
				// Reached on a null response or any exception, with obj null, so the user sees the
				// generic upload_error toast.
				handler.sendEmptyMessage(msgUploadFail);
            }
        }).start();
    }
    
    /**
     * 带结果返回(RESULT_OK/CANCELED)关闭当前界面
     * @param resultCode 结果码,成功/失败
     */
    private void finishWithResult(int resultCode) {
    	Logger.e(TAG, "setResultWithFinish resultCode="+resultCode);
    	setResult(resultCode);
    	// Releases the binding made in startUpload before the activity finishes.
    	unbindServer();
    	finish();
    }
    
    /**
     * 更新进度条
     * @param progress
     */
    private void updateProgress(int progress) {
    	// The null checks let this run even if a view lookup in initViews failed.
    	if(uploadProgressBar!=null)uploadProgressBar.setProgress(progress);
    	if(progressTextView!=null)progressTextView.setText(progress+"%");
    }

    /**
     * 返回键被点击后
     */
    private void handleBack() {
		// Back is routed through cancelUpload so the result is set and the service is unbound.
		cancelUpload();
    }
    
	/**
	 * 显示提示对话框，msg为空时提示正在上传
	 */
	private void showNotice(String msg) {
		// A null msg becomes "【name】 uploading". The dialog cannot be cancelled, so only its
		// button, which cancels the upload, closes it.
		String amsg = msg;
		if(amsg==null){
			amsg = "【"+fileName + "】 " + getString(R.string.uploading);
		}
		AlertDialog alertDialog = DialogUtils.showNoticeDialog(this, getString(R.string.notice), amsg, new DialogUtils.DialogClickListener() {
			@Override
			public void onClick(
					View v, AlertDialog dialog) {
				DialogUtils.dismissDialog(dialog);
				cancelUpload();
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
	}
    
	/**
	 * 开始文件上传
	 * @param context
	 * @param app 要上传的文件信息
	 * @param deviceId 设备地址
	 * @param batchFiles 批量上传的文件列表
	 */
	public static void start8(Activity context, AppItem app, String deviceId, List<String> batchFiles) {
		// The extra keys must match those read in readIntentExtras. Package and version are only
		// sent for non-script items, and request code 101 identifies the result. Exceptions are
		// printed and nothing is started.
		try {
			Intent intent = new Intent(context, LocalWebServerActivity.class);
			intent.putExtra("intent_file_path", app.path);
			intent.putExtra("intent_file_name", app.name);
			intent.putExtra("intent_device_id", deviceId);
			intent.putExtra("intent_file_is_script", app.isSystemApp);
			if(!app.isSystemApp){
				intent.putExtra("intent_apk_package", app.packageName);// 应用的包名
				intent.putExtra("intent_apk_version", app.version);// 应用的版本
			}
			// The batch list goes through a static field, not an extra, and must be set before the
			// activity starts.
			LocalWebServerActivity.pendingFileList = batchFiles;
			context.startActivityForResult(intent, 101);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void start(Activity context, AppItem app, String deviceId, List<String> batchFiles) {
		start8(context, app, deviceId, batchFiles);
	}
	
	public static void startServerHome(Activity me) {
		BaseTorreRiaActivity.startPersonalService(me);
	}
	
	public static void startServerSettings(Activity me) {
		BaseTorreRiaActivity.stopPersonalService(me);
	}
	
	/**
     * 把本应用的apk文件复制到应用目录
     */
    private void copyApkToDir(){
    	// Copies this app's installed package file to AppConstants.appFilePath as prefix + version
    	// + ".apk" with a 4 KB buffer, then posts msgCopyDone, which only logs the version.
    	new Thread() {
            public void run() {
                try {
                	// 如果路径不存在
                	File appFilePathDir = new File(AppConstants.appFilePath);
                	if (!appFilePathDir.exists()) {
                		appFilePathDir.mkdirs();
                	}
            		// 复制APK到固定目录
            		latestVersion = NetworkUtils.getVersionName(getApplicationContext(), getPackageName());
            		String apkFileName = apkFilePrefix + latestVersion + ".apk";
            		Logger.e(TAG,"latest_ver: "+latestVersion + " apkname: "+apkFileName);
            		
                	// A file with the same name is overwritten.
                	File oldfile =new File(AppConstants.appFilePath + apkFileName);
                	
            		InputStream inStream = new FileInputStream(getPackageResourcePath());// 读入原文件
                    FileOutputStream fs = new FileOutputStream(oldfile);
                    byte[] buffer = new byte[1024*4];
                    int byteread = 0; 
                    while ( (byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                    inStream.close();
                    fs.close();
                    System.out.println("文件复制完毕 ");
					handler.sendEmptyMessage(msgCopyDone);
                }catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * 取消上传
     */
    private void cancelUpload() {
		if ((!uploadTaskSent) && (!finishOnClose)) {
			// 上传任务未发送时暂无额外处理
		}
		// Every cancel path reports RESULT_OK, whether or not the task was sent.
		finishWithResult(Activity.RESULT_OK);
	}
    
    /**
     * 读取上个界面传过来的参数
     */
    private void readIntentExtras() {
    	try{
    		Intent intent = this.getIntent();
    		deviceId = intent.getStringExtra("intent_device_id");
    		filePath = intent.getStringExtra("intent_file_path");
    		Logger.e(TAG, "filePath="+filePath);
    		File file = new File(filePath);
    		if(TextUtils.isEmpty(filePath) || !file.exists()){
    			Toast.makeText(getApplicationContext(), R.string.upload_file_no_exists, Toast.LENGTH_SHORT).show();
    			finish();
    			return;
    		}
    		fileSize = file.length();
        	// Without a name extra, the file's own name is shown.
        	if(intent.hasExtra("intent_file_name")){
        		fileName = intent.getStringExtra("intent_file_name");
        	}else{
        		fileName = file.getName();
        	}
        	isScript = intent.getBooleanExtra("intent_file_is_script", false);
        	if(intent.hasExtra("intent_apk_package")){
        		apkPackage = intent.getStringExtra("intent_apk_package");
        		apkVersion = intent.getStringExtra("intent_apk_version");
        	}
        	
        	// Taking the list and clearing the static field keeps it from staying attached to the
        	// class.
        	batchFiles = LocalWebServerActivity.pendingFileList;
        	LocalWebServerActivity.pendingFileList = null;
			if (batchFiles != null)
				Logger.e(TAG, "批量上传");
    	}catch(Exception e){e.printStackTrace();}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up views, and readIntentExtras must run
		// before initViews because initViews shows fileName.
		setContentView(R.layout.activity_local_webserver);
		try{
			initStatusBar(false);
			readIntentExtras();
			this.initViews();
			this.startUpload();
		}catch(Exception e){e.printStackTrace();}
	}
	
	/** 
     * 捕获返回键按键事件 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode){
        	case KeyEvent.KEYCODE_BACK:
        		this.handleBack();
        	break;
        }
        // super still runs for back, so the default back handling follows cancelUpload.
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void handleMessage(Message msg) {
		try{
			// Dispatches the outcome codes posted by the upload and copy threads.
			switch (msg.what) {
			case msgUploadOk:
				Logger.e(TAG, "发送上传任务成功");
				// Recorded so cancelUpload can tell whether the device already accepted the task.
				uploadTaskSent = true;
				DialogUtils.dismissDialog(uploadDialog);
				String amsg = "【"+fileName + "】 " + getString(R.string.uploading);
				// The button cancels the upload, which finishes the activity. The dialog ignores
				// back and outside touches.
				AlertDialog uploadingDialog = DialogUtils.showNoticeDialog(this, getString(R.string.notice), amsg, new DialogUtils.DialogClickListener() {
					@Override
					public void onClick(
							View v, AlertDialog dialog) {
						cancelUpload();
						DialogUtils.dismissDialog(dialog);
					}
				});
				uploadingDialog.setCancelable(false);
				uploadingDialog.setCanceledOnTouchOutside(false);
	        	break;
	        // The upload service did not bind in time: no task was sent.
	        case msgTimeout:
	        case msgUploadFail:
	        	DialogUtils.dismissDialog(uploadDialog);
	        	Toast toast;
				// Only a device-rejected task carries obj. A timeout or other failure shows the
				// generic text.
				if(msg.obj!=null){
					toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
				}else{
					toast = Toast.makeText(getApplicationContext(), R.string.upload_error, Toast.LENGTH_SHORT);
				}
				toast.show();
				cancelUpload();
	        	break;
	        case msgCopyDone:
	        	Logger.e(TAG, "最新的版本latest_ver： "+latestVersion);
	        	break;
			case msgNoWifi:
			case msgNoServer:
				// Both a missing Wi-Fi connection and a missing local IP show the same check-Wi-Fi
				// prompt. Its button closes the screen.
				String nwmsg = getString(R.string.please_check_wifi);
				AlertDialog wifiDialog = DialogUtils.showNoticeDialog(this, getString(R.string.notice), nwmsg, new DialogUtils.DialogClickListener() {
					@Override
					public void onClick(
							View v, AlertDialog dialog) {
						DialogUtils.dismissDialog(dialog);
						cancelUpload();
					}
				});
				wifiDialog.setCancelable(false);
				wifiDialog.setCanceledOnTouchOutside(false);
				break;
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * 按钮事件
	 */
	@Override
	public void onClick(View v) {
		// Of the views this activity listens to, only head_back is handled here.
		if (v.getId() == R.id.head_back) {
			this.handleBack();
		}
	}

	/**
	 * 统计
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    // Umeng session tracking needs onPause and onResume called in pairs.
	    MobclickAgent.onPause(this);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
