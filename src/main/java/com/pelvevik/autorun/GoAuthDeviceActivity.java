/*
 * Lets the user authorize a device, either by granting a chosen usage count to an account (option
 * one, a phone number) or by requesting an auth code (option two). The count is kept between 1 and
 * the device's allowance. On submit, onClick checks the inputs and requestAuth posts to the
 * terminal auth API on a background thread. The outcome is sent through the handler to
 * handleMessage, which dismisses the loading dialog. On success it finishes with RESULT_OK and an
 * is_auth extra; on failure it shows a toast. readIntent must run before initViews, because
 * initViews reads deviceInfo.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.UseTimeParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

public class GoAuthDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener,
		MessageListener {
    /**
     * Request code that start passes to startActivityForResult, so the launching activity receives
     * this screen's result under 401.
     */
    protected static final int REQUEST_DEVICE_AUTH = 401;
    private final String className = GoAuthDeviceActivity.class.getSimpleName();
	private DeviceInfo deviceInfo;
	private AlertDialog loadingDialog;
	/**
	 * Message codes sent by requestAuth. msgUserAuth is used when an account was given,
	 * msgAuthCode when none was, and msgError for any failure.
	 */
	private final int msgUserAuth = 1;
	private final int msgAuthCode = 2;
	private final int msgError = 3;
	
	/**
	 * Built with this activity as its listener; requestAuth's background runnable sends its
	 * outcome codes through it.
	 */
	private Handler handler = new WeakHandler(this);
	
	private static final String EXTRA_DEVICE_INFO = "device_info";
	
	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView;
	private View headRightImageView;
	private ImageView headRightIcon;
	
	private TextView deviceNameView;
	private TextView deviceIdView;
	private TextView deviceTimeView;
	private View functionOneLayout;
	private ImageView selectIconOne;
	private View functionOneChild;
	private View functionTwoLayout;
	private ImageView selectIconTwo;
	private View functionTwoChild;
	private EditText accountInput;
	
	private View agreeViewTwo;
	private View agreeViewThree;
	
	
	private View addNumButton;
	private View minusNumButton;
	private EditText countInput;
	private ImageView agreeIconOne;
	private View goAuthButton;
	/**
	 * authCount is the count being edited. maxCount is its upper bound, parsed from the device's
	 * use time in initViews.
	 */
	private int authCount = 0;
	private int maxCount = 0;
	private ClipboardManager clipboardManager = null;
	
	/**
	 * Applies the lower bound before the upper one, so maxCount wins when they conflict: with
	 * maxCount 0, an authCount of -3 becomes 1 and then 0. The submit check can then reject that
	 * case with the minimum-limit toast.
	 */
	private synchronized void updateCountView(){
		if(countInput!=null){
			if(authCount<=0){
				authCount= 1;
			}
			if(authCount> maxCount){
				authCount= maxCount;
			}
			countInput.setText(String.valueOf(authCount));
		}
	}
	
	
	
	/**
	 * Exceptions while launching are only printed. readIntent reads the info back with
	 * getSerializableExtra.
	 */
	public static void start(Activity activity, DeviceInfo info){
		try{
			Intent intent = new Intent(activity, GoAuthDeviceActivity.class);
			intent.putExtra(EXTRA_DEVICE_INFO, info);
			activity.startActivityForResult(intent, REQUEST_DEVICE_AUTH);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-null uName selects act user_auth and adds uname to the JSON. A null uName selects
	 * get_auth_code. Both send tid and utime inside the data field, along with the current user
	 * name as token and a millisecond _ts. The loading dialog shown here is dismissed in
	 * handleMessage.
	 */
	private void requestAuth(final String uName, final String count ){
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		loadingDialog = com.pelvevik.autorun.tools.DialogUtils.showLoadingDialog(this, 
				R.string.please_wait);
		// The network call runs off the main thread, so results reach the UI only as handler
		// messages.
		HttpHelper.runInBackground(new Runnable(){
			public void run() {
				try{
					Map<String,String> map = new HashMap<String,String>();
					map.put("token",AppConstants.getCurrentUserName());	
					map.put("_ts",""+System.currentTimeMillis());
					JSONObject json = new JSONObject();
					json.put("tid", deviceInfo.getTid());
					if(uName!=null){
						map.put("act","user_auth");
						json.put("uname", uName);
					}else{
						map.put("act","get_auth_code");
					}
					json.put("utime", count);
					map.put("data", json.toString());
					String salt = AppConstants.SIGN_SALT;
					String token = "#";
					
					String result = HttpHelper.post(AppConstants.getBaseUrl()+AppConstants.TERM_AUTH_API,map);
					Logger.e(className,"go auth device data="+result);
					if(result!=null){
						JSONObject jsonObject = new JSONObject(result);
						String code = JsonUtils.getString("code", jsonObject);
						// On code "200", data.is_auth becomes the message object. The message type
						// again follows whether uName was null.
						if("200".equals(code)){
							Logger.e(className,"auth device succ");
							Message message = handler.obtainMessage();
							JSONObject data = JsonUtils.getJSONObject("data", jsonObject);
							String isAuth = JsonUtils.getString("is_auth", data);
							if(uName==null){
								message.what = msgAuthCode;
							}else{
								message.what = msgUserAuth;
							}
							message.obj = isAuth;
							handler.sendMessage(message);
						}else{
							// Any other code forwards the server's msg as the error text, then
							// hands the code to UserInfo.redirectOnLoginCodeAlt.
							String msg = JsonUtils.getString("msg", jsonObject);
							Message message = handler.obtainMessage();
							message.what = msgError;
							message.obj = msg;
							handler.sendMessage(message);
							UserInfo.redirectOnLoginCodeAlt(GoAuthDeviceActivity.this, code);
						}
						// Returning here skips the generic error below. A null result or any
						// exception falls through to an empty msgError, which shows the default
						// failure toast.
						return;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(msgError);
			}
		});
	}
	
	
	/**
	 * Without a DeviceInfo extra, or if it deserializes to null, the screen shows device_auth_fail
	 * and finishes.
	 */
	private void readIntent(){
		try{
			Intent intent = getIntent();
			if(intent!=null && intent.hasExtra(EXTRA_DEVICE_INFO)){
				deviceInfo = (DeviceInfo)intent.getSerializableExtra(EXTRA_DEVICE_INFO);
			}
			if(deviceInfo==null){
				Toast.makeText(getApplicationContext(), R.string.device_auth_fail, Toast.LENGTH_SHORT).show();
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * The header's back view finishes the activity, its right image opens the help screen, and the
	 * text button is hidden.
	 */
	private void initHeader(){
		try{
			headTitleView = (TextView)findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);
			headButtonView = (TextView)findViewById(R.id.head_button);
			headRightImageView = findViewById(R.id.head_right_image);
			headRightIcon = (ImageView)findViewById(R.id.head_right_imageview);
			headTitleView.setText(R.string.device_auth);
			headBackView.setOnClickListener(this);
			headButtonView.setVisibility(View.INVISIBLE);
			headRightImageView.setVisibility(View.VISIBLE);
			headRightImageView.setOnClickListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	private void initViews(){
		try{
			initHeader();
			deviceNameView = (TextView)findViewById(R.id.deviceNameView);
			deviceIdView = (TextView)findViewById(R.id.deviceIdView);
			deviceTimeView = (TextView)findViewById(R.id.deviceTimeView);
			functionOneLayout =  findViewById(R.id.functionLay1);
			selectIconOne =  (ImageView)findViewById(R.id.selectView1);
			functionOneChild =  findViewById(R.id.functionLay1Child);
			accountInput = (EditText)findViewById(R.id.editText);
			functionTwoLayout =  findViewById(R.id.functionLay2);
			selectIconTwo =  (ImageView)findViewById(R.id.selectView2);
			functionTwoChild =  findViewById(R.id.functionLay2Child);
			addNumButton =  findViewById(R.id.addNumView);
			countInput = (EditText)findViewById(R.id.numView);
			minusNumButton =  findViewById(R.id.minusNumView);
			agreeIconOne = (ImageView)findViewById(R.id.agreeView1);
			agreeViewTwo = findViewById(R.id.agreeView2);
			agreeViewThree = findViewById(R.id.agreeView3);
			goAuthButton = findViewById(R.id.goAuthView);
			deviceNameView.setText(deviceInfo.getName());
			deviceIdView.setText(deviceInfo.getDeviceId());
			// Wraps the formatted use time in red bold font tags, inserts it into
			// html_text_prefix, and renders the result with Html.fromHtml.
			String timeText = DeviceInfo.getUseTimeText(this, 
					"<font color=\"#f86050\"><b>", "</b></font>", deviceInfo.useTime);
			String time = String.format(getString(R.string.html_text_prefix), timeText);
			deviceTimeView.setText(Html.fromHtml(time));
			functionOneLayout.setOnClickListener(this);
			// Option one starts selected, so a submit without touching the options sends an
			// account.
			functionOneLayout.setSelected(true);
			functionTwoLayout.setSelected(false);
			functionTwoLayout.setOnClickListener(this);
			// Both values start at the parsed allowance, so the field opens at the maximum: a
			// parsed 5 shows 5, and + keeps it at 5.
			authCount = maxCount= UseTimeParser.parseUseTime(deviceInfo.useTime);
			addNumButton.setOnClickListener(this);
			minusNumButton.setOnClickListener(this);
			updateCountView();
			agreeIconOne.setOnClickListener(this);
			agreeViewTwo.setOnClickListener(this);
			agreeViewThree.setOnClickListener(this);
			goAuthButton.setOnClickListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		try{
			// Stops a result arriving after the activity has finished from touching its dialog or
			// setting a result.
			if(NetworkUtils.isActivityFinished(this)){
				return;
			}
			com.pelvevik.autorun.tools.DialogUtils.dismissDialog(loadingDialog);
			loadingDialog = null;
			Intent intent = null;
			switch (msg.what) {
			// Both success types return the same is_auth string to the caller with RESULT_OK.
			case msgAuthCode:
				intent = new Intent();
				intent.putExtra("is_auth", msg.obj.toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case msgUserAuth:
				intent = new Intent();
				intent.putExtra("is_auth", msg.obj.toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case msgError:
				// The object is a String only when the server returned a non-200 msg. Empty
				// messages, and a msg that JsonUtils returns as null, fall back to
				// device_auth_fail.
				if(msg.obj instanceof String){
					String msgString = (String)msg.obj;
					Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), R.string.device_auth_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		try {
	        switch (v.getId()) {
	        case R.id.head_back:
	        	finish();
	            break;
	        case R.id.head_right_image:
	        	DeviceAuthHelpActivity.start(this);
	        	break;
			// The selected state of functionOneLayout decides at submit time whether an account is
			// sent, so these two cases must keep exactly one layout selected.
			case R.id.functionLay1:{
				functionOneLayout.setSelected(true);
				functionTwoLayout.setSelected(false);
				selectIconOne.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
				selectIconTwo.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
				functionOneChild.setVisibility(View.VISIBLE);
				functionTwoChild.setVisibility(View.GONE);
				break;
			}
			case R.id.functionLay2:{
				functionOneLayout.setSelected(false);
				functionTwoLayout.setSelected(true);
				selectIconOne.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
				selectIconTwo.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
				functionOneChild.setVisibility(View.GONE);
				functionTwoChild.setVisibility(View.VISIBLE);
				break;
			}
			// Increments, then clamps, so pressing + at maxCount leaves the value at maxCount, and
			// pressing − at 1 leaves it at 1.
			case R.id.addNumView:
				synchronized (countInput) {
					authCount++;
					updateCountView();
				}
				break;
			case R.id.minusNumView:
				synchronized (countInput) {
					authCount--;
					updateCountView();
				}
				break;
			case R.id.agreeView1:
			// Both views toggle agreeIconOne's selected state, and submission requires it to be
			// selected.
			case R.id.agreeView2:{
				if(agreeIconOne.isSelected()){
					agreeIconOne.setSelected(false);
				}else{
					agreeIconOne.setSelected(true);
				}
				break;
			}
			case R.id.agreeView3:{
				DeviceAuthAgreementActivity.start(GoAuthDeviceActivity.this);
				break;
			}
			case R.id.goAuthView:{
				// Blank or non-numeric text leaves timeCount at 0. Clamping then turns it into a
				// value from 1 to maxCount, and writes that value back to the field before the
				// checks.
				String timeCountText = countInput.getText().toString().trim();
				int timeCount = 0;
				try{
					if(!TextUtils.isEmpty(timeCountText)){
						timeCount = Integer.parseInt(timeCountText);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				synchronized (countInput) {
					authCount = timeCount;
					updateCountView();
				}
				if(authCount>maxCount){
					Toast.makeText(getApplicationContext(), 
							R.string.auth_use_time_out_of_limit, Toast.LENGTH_SHORT).show();
					return;
				}
				// After clamping, this holds only when maxCount is 0 or less.
				if(authCount<=0){
					Toast.makeText(getApplicationContext(), 
							R.string.auth_use_time_min_limit, Toast.LENGTH_SHORT).show();
					return;
				}
				if(!agreeIconOne.isSelected()){
					Toast.makeText(getApplicationContext(), 
							R.string.need_agree_blue_icloud_auth_agreement, Toast.LENGTH_SHORT).show();
					return;
				}
				// Option one requires the trimmed account to pass
				// RegisterActivity.checkPhoneNumber, or nothing is sent. Option two leaves uName
				// null, which makes requestAuth ask for an auth code.
				String uName = null;
				String count = null;
				if(functionOneLayout.isSelected()){
					uName = accountInput.getText().toString().trim();
					if(!RegisterActivity.checkPhoneNumber(getApplicationContext(), uName)){
						return;
					}
					count = String.valueOf(authCount);
				}else{
					count = String.valueOf(authCount);
				}
				requestAuth(uName, count);
				break;
			}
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
		setContentView(R.layout.activity_go_auth_device);
		try{
			readIntent();
			initViews();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
}
