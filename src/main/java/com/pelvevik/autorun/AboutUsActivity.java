/*
 * Screen that shows the installed version and marks whether a newer version exists. Tapping the
 * update row asks for storage access if it is missing and runs an update check. The marker depends
 * on preference values ("verson_is_now", "server_version") that are written outside this class;
 * this class only reads them. The analytics calls in onResume and onPause bracket each visible
 * session.
 */
package com.pelvevik.autorun;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.update.AppUpdater;
import com.pelvevik.update.UpdateManager;
import com.umeng.analytics.MobclickAgent;

import android.support.annotation.NonNull;

public class AboutUsActivity extends BaseSwipeBackActivity implements OnClickListener{
	private static final String TAG=AboutUsActivity.class.getSimpleName();
	private TextView titleView;
	private View backButton;
	private TextView headButton;
	private AlertDialog dialog=null;
	private long lastClickTime=0;
	private View updateLayout;
	private ImageView newVersionIcon;
	private TextView currentVersionView;
	
	private Handler handler;
	private int requestCode;
	
	public static void start(Activity activity){
		try{
			Intent intent=new Intent(activity,AboutUsActivity.class);
			activity.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Always passes checkOnly=true, so taps from this screen go through UpdateManager rather than
	 * a direct download.
	 */
	private void checkUpdate(){
		try{
			startUpdate(true, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * With checkOnly or no stored download_url, runs an UpdateManager check. Otherwise AppUpdater
	 * downloads to "<package>_<md5>.apk", e.g. package "a.b" and md5 "x" give "a.b_x.apk". Without
	 * a network connection, it only shows a toast.
	 */
	private void startUpdate(boolean checkOnly, String md5){
		try{
			if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
				String apkUrl=PrefUtils.getString(getApplicationContext(), "download_url", "");
				if(checkOnly || TextUtils.isEmpty(apkUrl)){
					UpdateManager um=new UpdateManager(this, null);
					um.checkUpdate(true);//新版本
				}else{
					String apkName=getPackageName()+"_"+md5+".apk";
					AppUpdater appUpdater=new AppUpdater(this, apkUrl, apkName);
					appUpdater.checkAndUpdate();
				}
			}else{
				Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void initViews(){
		try{
			titleView = (TextView) findViewById(R.id.head_title);
			backButton = findViewById(R.id.head_back);
			headButton = (TextView) findViewById(R.id.head_button);
			
			updateLayout=findViewById(R.id.updateLay);
			newVersionIcon = (ImageView) findViewById(R.id.newVersionView);
			currentVersionView=(TextView) findViewById(R.id.curVersionView);

			backButton.setOnClickListener(this);
			headButton.setOnClickListener(this);
			updateLayout.setOnClickListener(this);
			showCurrentVersion();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads the version name of a fixed package. The new-version badge changes only when the
	 * "verson_is_now" flag is set.
	 */
	private void showCurrentVersion(){
		try{
			String version=NetworkUtils.getVersionName(AboutUsActivity.this, "com.myt.zeus");
			currentVersionView.setText(version);
			Logger.log(TAG, "apk cur_version:"+version);
			if(PrefUtils.getBoolean(getApplicationContext(), "verson_is_now", false)){
				String apk_ver=PrefUtils.getString(getApplicationContext(), "server_version", "");
				// An empty server version shows the badge. Otherwise both versions are compared as
				// floats, e.g. local "1.2" against server "1.3" shows it. A non-numeric value
				// throws, the exception is caught, and the badge is left unchanged.
				if(!TextUtils.isEmpty(apk_ver)){
					if(Float.compare(Float.valueOf(AppConstants.APP_VERSION), Float.valueOf(apk_ver))<0){
						newVersionIcon.setVisibility(View.VISIBLE);
					}else{
						newVersionIcon.setVisibility(View.INVISIBLE);
					}
				}else{
					newVersionIcon.setVisibility(View.VISIBLE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v){
		try{
			int id=v.getId();
			switch(id){
				case R.id.head_back:{
					finish();
					break;
				}
				case R.id.updateLay:{ // 版本升级
					// The storage request does not block; checkUpdate runs right away, whatever
					// the user answers.
					if(ContextCompat.checkSelfPermission(getApplicationContext(), 
						Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(AboutUsActivity.this,new String[]{ 
							Manifest.permission.WRITE_EXTERNAL_STORAGE, 
							Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
					}
					checkUpdate();
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the storage request in onClick. Only the first result (write
        // access) is checked before the storage paths are set up.
        if (1==requestCode) {
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 该权限已被授予
            	MyApplication.initStoragePaths(getApplicationContext());
            }
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because initViews looks up these views.
		setContentView(R.layout.activity_about_us);
		setImmersionBar(false);
		initViews();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
