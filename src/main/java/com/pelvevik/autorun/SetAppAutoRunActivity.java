/*
 * Collects app package names typed one per line and submits them to the server as the apps to
 * start automatically, along with the list the caller passed in. start parks that list in a static
 * field and opens the screen; onCreate moves it into appList and clears the field. The activate
 * button turns the text into a JSON array of trimmed, non-blank lines, and saveApps sends it from
 * a background runnable. The outcome comes back as a message to handleMessage, which closes the
 * wait dialog and either finishes or shows an error toast.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * 设置启动应用
 */
public class SetAppAutoRunActivity extends BaseSwipeBackActivity implements View.OnClickListener,MessageListener{

	private View backButton;
	private TextView titleView;
	private EditText codeEditText;
	private TextView countView;//当前输入条数
	private TextView activateButton;//激活按钮
	
	/** 保存数据成功的消息 */
	public static final int MSG_SAVE_SUCCESS = 1;
	/** 保存数据出错的消息 */
	private static final int MSG_SAVE_ERROR = 2;

	/**
	 * Built with this activity as its MessageListener; handleMessage below handles the codes
	 * posted to it.
	 */
	private Handler handler = new WeakHandler(this);
	
	private AlertDialog loadingDialog = null;// 加载框对话框
	
	private List<String> appList;
	private final String TAG=SetAppAutoRunActivity.class.getSimpleName();
	
	/**
	 * A static hand-off from start to the next onCreate. It is read once and cleared, so any later
	 * instance gets null rather than a stale list.
	 */
	private static List<String> pendingApps;//传递进来的待设置的列表
	public static void start(Activity context,List<String> params) {
		try {
			Intent intent=new Intent(context, SetAppAutoRunActivity.class);
			pendingApps=params;
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * 读取待设置的列表
	 */
	private void readPendingApps() {
		try {
			appList=pendingApps;
			pendingApps=null;//初始化静态列表
			if (appList != null) {
				Logger.e(TAG, "批量设置启动");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			// 返回按钮
			backButton = findViewById(R.id.head_back);
			
			codeEditText=(EditText)findViewById(R.id.codeEditText);
			countView=(TextView)findViewById(R.id.numView);
			// tiao1 is formatted with the current line count.
			countView.setText(getString(R.string.tiao1, 0));
			activateButton=(TextView)findViewById(R.id.jihuo);
			
			codeEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					try {
						// Counts the lines of the trimmed text, blank middle lines included. For
						// example, "a\n\nb" shows 3, although only 2 names would be submitted.
						String text = s.toString().trim();
						if(TextUtils.isEmpty(text)){
							countView.setText(getString(R.string.tiao1, 0));
						}else{
							String[] codes = text.split("\n");
							if(codes.length>0){
								Logger.e(TAG, "code num="+codes.length);
								countView.setText(getString(R.string.tiao1, codes.length));
							}else{
								countView.setText(getString(R.string.tiao1, 0));
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure falls back to a count of 0.
						countView.setText(getString(R.string.tiao1, 0));
					}
				}
			});
			
			titleView.setText(R.string.auto_run_when_reboot);
			backButton.setOnClickListener(this);
			activateButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存应用
	 * @param apps
	 */
	private void saveApps(final String apps) {
		// 先检测连接的网络状态
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			// Offline, only a toast is shown and no dialog is opened.
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// Kept in a field so that handleMessage and onDestroy can dismiss it.
		loadingDialog = DialogUtils.showWaitDialog(this,
				R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map=new HashMap<>();
					map.put("token", AppConstants.getCurrentUserName());
					map.put("uid", AppConstants.getCurrentUserAccount());
					map.put("oper", "set");
					map.put("app", apps);
					// appList, the list passed to start, goes as tidlist.
					map.put("tidlist", HttpHelper.listToJsonArray(appList));
					map.put("_ts", String.valueOf(System.currentTimeMillis()));
					
					String url= AppConstants.getBaseUrl() + AppConstants.TERM_STARTUP_APP_API;
					String json=HttpHelper.httpGetWithParams(url, map);
					
					Logger.e(TAG, "save data="+json);
					// A null response falls through to the MSG_SAVE_ERROR at the end.
					if(json!=null){
						JSONObject jsonObj=new JSONObject(json);
						String code=JsonUtils.getString("code", jsonObj);
						if("200".equals(code)){
							handler.sendEmptyMessage(MSG_SAVE_SUCCESS);
							return;
						}else{
							String msg=JsonUtils.getString("msg", jsonObj);
							Message message = handler.obtainMessage();
							message.what=MSG_SAVE_ERROR;
							message.obj=msg;
							handler.sendMessage(message);
							
							UserInfo.redirectOnLoginCodeAlt(SetAppAutoRunActivity.this,code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on a null body or any exception. With no text attached, the generic
				// save_fail toast is shown.
				handler.sendEmptyMessage(MSG_SAVE_ERROR);
			}
		});
	}

	
	@Override
	public void handleMessage(Message msg) {
		try {
			// 判断当前activity是否已经finished
			if (NetworkUtils.isActivityFinished(this)) {
				return;
			}

			switch (msg.what) {
			case MSG_SAVE_SUCCESS:
				DialogUtils.dismissDialog(loadingDialog);
				Toast.makeText(getApplicationContext(), R.string.save_succ,
						Toast.LENGTH_SHORT).show();
				
				codeEditText.setText("");
				finish();
				break;
				
			case MSG_SAVE_ERROR:
				DialogUtils.dismissDialog(loadingDialog);
				// Both a missing and an empty server message fall back to save_fail.
				if(msg.obj==null){
					Toast.makeText(getApplicationContext(), R.string.save_fail,
							Toast.LENGTH_SHORT).show();
				}else{
					String text=(String)msg.obj;
					if(TextUtils.isEmpty(text)){
						Toast.makeText(getApplicationContext(), R.string.save_fail,
								Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), text,
								Toast.LENGTH_SHORT).show();
					}
				}
				
				break;
			default:break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		try {
			int id=v.getId();
			switch (id) {
			case R.id.head_back:
				finish();
				break;
			case R.id.jihuo:
				{
					//提交应用包名
					String text = codeEditText.getText().toString().trim();
					if(TextUtils.isEmpty(text)){
						Toast.makeText(getApplicationContext(), R.string.please_input_app_package, Toast.LENGTH_SHORT).show();
						return;
					}
					// Each line is trimmed again and blank lines are skipped. For example, " com.a
					// \n\n com.b" becomes ["com.a","com.b"].
					String[] codes = text.split("\n");
					
					Logger.e(TAG, "code num="+codes.length);
					
					JSONArray ja=new JSONArray();
					for(String code:codes){
						Logger.e(TAG, ""+code.length());
						code=code.trim();
						if(!TextUtils.isEmpty(code)){
							Logger.e(TAG, "put code="+code);
							ja.put(code);
						}						
					}
					Logger.e(TAG, "array len="+ja.length());
					String jsonStr = ja.toString();
					saveApps(jsonStr);
				}
				
				break;
			default:
				
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_app_autorun);
		
		readPendingApps();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 关闭加载框
		DialogUtils.dismissDialog(loadingDialog);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reports pause and resume to Umeng analytics.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
