/*
 * Shows one device's authorization details and lets the user cancel that authorization. The
 * DeviceInfo arrives serialized in the launching intent. onCreate reads it, binds the views, then
 * fetches the current AuthInfo from TERM_AUTH_API on a background thread. Both background requests
 * report back only by posting messages to the handler, so their results reach the views through
 * handleMessage, which first dismisses the progress dialog and the loading view. A successful
 * cancel returns RESULT_OK to the caller and closes the screen; the header back button returns
 * RESULT_BACK instead.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.DeviceInfo.AuthInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * Implements MessageListener so the WeakHandler built with this activity can hand posted messages
 * to handleMessage.
 */
public class CancelDeviceAuthActivity extends BaseSwipeBackActivity implements
		OnClickListener, MessageListener {
	private final String tag = CancelDeviceAuthActivity.class.getSimpleName();
	/**
	 * startForResult writes these intent extra keys and readIntent reads them back, so each pair
	 * must stay equal.
	 */
	private static final String EXTRA_DEVICE_INFO = "device_info";
	private static final String EXTRA_IS_AUTH = "device_is_auth";
	// UI相关定义
	// 头部
	private TextView headTitleText, headButton;
	private View headBackView, headRightView;
	private ImageView headRightImage;
	// 内容区
	private TextView deviceNameText, deviceIdText, deviceTimeText,
			authCodeText, userText, codeStateText, endTimeText,
			endTimeTitleText;
	private View codeLayout, userLayout, copyButton, codeDivider, userDivider,
			codeStateLayout, codeStateDivider;
	private View cancelAuthButton;
	// 数据体
	private DeviceInfo deviceInfo;
	private String isAuth; // 原intent携带的授权状态
	private String customTime; // 非空时代替设备时间显示
	/**
	 * Set only by a successful load and null before then, which is why the copy click checks it.
	 */
	private AuthInfo authInfo;
	private CommonLoadAnimView loadView;
	// 标示
	protected static final int  RESULT_BACK= 12;
	/**
	 * Passed to startActivityForResult so the caller can match this screen's result, which is
	 * RESULT_OK after a cancel or RESULT_BACK from the back button.
	 */
	protected static final int REQUEST_CODE = 501;
	/**
	 * Values carried in Message.what: a load posts MSG_UPDATE_UI or MSG_LOAD_FAILED, and a cancel
	 * posts MSG_CANCEL_SUCCESS or MSG_CANCEL_FAILED.
	 */
	private final int MSG_CANCEL_SUCCESS = 1;
	private final int MSG_CANCEL_FAILED = 2;
	private final int MSG_UPDATE_UI = 3;
	private final int MSG_LOAD_FAILED = 4;
	private final int MSG_RELOAD = 5;
	// 逻辑相关定义
	private AlertDialog loadingDialog;
	private Handler handler = new WeakHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_device_auth);
		// readIntent must run first, because initViews fills the device rows from deviceInfo and
		// loadAuthInfo sends its tid.
		readIntent();
		initViews();
		loadAuthInfo();
	}

	/**
	 * Delegates with a null authorization state, so the EXTRA_IS_AUTH extra is stored as null.
	 */
	public static void launch(Activity activity, DeviceInfo deviceInfo) {
		startForResult(activity, deviceInfo, null);
	}

	/**
	 * Any exception during launch is printed and swallowed, so the caller carries on without the
	 * screen opening.
	 */
	public static void startForResult(Activity activity, DeviceInfo deviceInfo,String is_auth) {
		try {
			Intent intent = new Intent(activity, CancelDeviceAuthActivity.class);
			intent.putExtra(EXTRA_DEVICE_INFO, deviceInfo);
			intent.putExtra(EXTRA_IS_AUTH,is_auth);
			activity.startActivityForResult(intent, REQUEST_CODE);	
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
	private void readIntent() {
		try {
			// 读取意图
			Intent intent = getIntent();
			if (intent != null) {
				if (intent.hasExtra(EXTRA_DEVICE_INFO)) {
					deviceInfo = (DeviceInfo) intent
							.getSerializableExtra(EXTRA_DEVICE_INFO);
				}
				if (intent.hasExtra(EXTRA_IS_AUTH)) {
					isAuth = intent.getStringExtra(EXTRA_IS_AUTH);
				}
			}
			// The authorization extra may be absent, but without a DeviceInfo the screen shows a
			// toast and finishes.
			if (deviceInfo == null) { // 意图中无必要信息
				Toast.makeText(getApplicationContext(), R.string.device_auth_fail,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			Logger.debug(tag, "is_auth=" + isAuth);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes both the back view and the right image to onClick. The text button is made INVISIBLE,
	 * so it keeps its space in the header.
	 */
	private void initHeader() {
		try {
			headTitleText = (TextView) findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);
			headButton = (TextView) findViewById(R.id.head_button);
			headRightView = findViewById(R.id.head_right_image);
			headRightImage = (ImageView) findViewById(R.id.head_right_imageview);
			headTitleText.setText(R.string.device_auth_info);
			headBackView.setOnClickListener(this);
			headButton.setVisibility(View.INVISIBLE);
			headRightView.setVisibility(View.VISIBLE);
			headRightView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			// 初始化头部
			initHeader();
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			// 设置重试监听器
			loadView.setRetryListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadView.hideFailView();
					loadAuthInfo();
				}
			});
			deviceNameText = (TextView) findViewById(R.id.deviceNameView);
			deviceIdText = (TextView) findViewById(R.id.deviceIdView);
			deviceTimeText = (TextView) findViewById(R.id.deviceTimeView);
			codeLayout = findViewById(R.id.codeLay);
			authCodeText = (TextView) findViewById(R.id.codeView);
			copyButton = findViewById(R.id.copyView);
			codeDivider = findViewById(R.id.codeLine);
			userLayout = findViewById(R.id.userLay);
			userText = (TextView) findViewById(R.id.userView);
			userDivider = findViewById(R.id.userLine);
			codeStateLayout = findViewById(R.id.codeStateLay);
			codeStateText = (TextView) findViewById(R.id.stateView);
			codeStateDivider = findViewById(R.id.codeStateLine);
			endTimeTitleText = (TextView) findViewById(R.id.endTimeTitleView);
			endTimeText = (TextView) findViewById(R.id.endTimeView);
			cancelAuthButton = findViewById(R.id.cancelAuthView);

			// The rows are filled at once from the intent's copy, and refreshAuthInfo later
			// rewrites the time row once the load succeeds.
			deviceNameText.setText(deviceInfo.getDeviceName());
			deviceIdText.setText(deviceInfo.getDeviceId());
			String time = DeviceInfo.formatTime(CancelDeviceAuthActivity.this,
					deviceInfo.createTime);
			deviceTimeText.setText(time);
			copyButton.setOnClickListener(this);
			cancelAuthButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLoading() {
		if (loadView != null)
			loadView.showLoading();
	}

	private void hideLoading() {
		if (loadView != null)
			loadView.hideLoading();
	}

	/**
	 * With no network, only a toast appears and no request is made, so no message is posted and
	 * the fail view does not appear on this path.
	 */
	private void loadAuthInfo() {
		// 查看网络情况
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Kept in the field so that handleMessage can dismiss it when the result arrives.
		loadingDialog = DialogUtils.showProgressDialog(this,
				R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Cleared on each load so refreshAuthInfo falls back to the device creation
					// time.
					customTime = null;
					// The form sends token as the current user name, _ts as the current time in
					// milliseconds, and act to pick the operation. data is a JSON string that
					// holds only the device tid.
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", AppConstants.getCurrentUserName());
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("act", "get_auth_info");
					JSONObject dataJson = new JSONObject();
					dataJson.put("tid", deviceInfo.getTid());
					params.put("data", dataJson.toString());
					String result = HttpHelper.post(AppConstants.getBaseUrl()
							+ AppConstants.TERM_AUTH_API, params);
					Logger.debug(tag, "get auth device info data=" + result);
					// A null response or an exception falls through to the bare MSG_LOAD_FAILED at
					// the end, which toasts the generic load failure text.
					if (result != null) {
						JSONObject json = new JSONObject(result);
						String code = JsonUtils.getStringSafe("code", json);
						// Only code "200" counts as success. A 200 response without a data object
						// also falls through to the generic failure.
						if ("200".equals(code)) {
							Logger.debug(tag, "load succ");
							final JSONObject obj = JsonUtils
									.getJsonObjectSafe("data", json);
							if (obj != null) {
								// The loaded device carries its share; without one a new AuthInfo
								// is attached. Either way refreshAuthInfo gets a non-null authInfo.
								DeviceInfo.updateFromJson(deviceInfo, obj);
								authInfo = deviceInfo.authInfo;
								if (authInfo == null) {
									authInfo = new AuthInfo();
									deviceInfo.authInfo = authInfo;
								}
								handler.sendEmptyMessage(MSG_UPDATE_UI);
								return;
							}
						} else {
							// getString throws when msg is missing, so that case also lands in the
							// catch and then the generic failure. Otherwise the server text is
							// toasted, and the code is passed to redirectOnLoginCodeAlt.
							String errorMsg = json.getString("msg");
							Message msg = handler.obtainMessage();
							msg.what = MSG_LOAD_FAILED;
							msg.obj = errorMsg;
							handler.sendMessage(msg);
							UserInfo.redirectOnLoginCodeAlt(
									CancelDeviceAuthActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_LOAD_FAILED);
			}
		});
	}

	/**
	 * Runs only from MSG_UPDATE_UI, after a successful load has set authInfo. The layout depends
	 * on whether authInfo.userName equals the current user's nickname.
	 */
	private void refreshAuthInfo() {
		try {
			// 有自定义时间则直接显示
			if (!TextUtils.isEmpty(customTime)) {
				deviceTimeText.setText(customTime);
			} else { // 否则显示设备创建时间
				String time = DeviceInfo.formatTime(
						getApplicationContext(), deviceInfo.createTime);
				deviceTimeText.setText(time);
			}

			// For the current user's own authorization, the user row is hidden, because it would
			// only repeat the viewer.
			if (AppConstants.getCurrentUserNick().equals(authInfo.userName)) { // 授权被自己占用
				if (TextUtils.isEmpty(authInfo.authCode)) { // 无授权码
					codeLayout.setVisibility(View.GONE); // 授权码行、状态行均隐藏
					codeDivider.setVisibility(View.GONE);
					codeStateLayout.setVisibility(View.GONE);
					codeStateDivider.setVisibility(View.GONE);
					endTimeTitleText.setText(R.string.auth_end_time);
				} else {
					authCodeText.setText(authInfo.authCode);
					// In the own-authorization case the code is shown, but its copy button is
					// hidden.
					copyButton.setVisibility(View.GONE);
					// When isCodeValid is false, the row shows state2 and the end time is
					// relabelled as the code's end time. A valid code keeps the authorization
					// end-time label.
					if (!authInfo.isCodeValid()) {
						codeStateText.setText(R.string.auth_code_state2);
						endTimeTitleText.setText(R.string.auth_code_end_time);
					} else {
						codeStateText.setText(R.string.auth_code_state1);
						endTimeTitleText.setText(R.string.auth_end_time);
					}
				}
				// 授权用户行隐藏
				userLayout.setVisibility(View.GONE);
				userDivider.setVisibility(View.GONE);
			} else { // 设备被别人占用
				if (TextUtils.isEmpty(authInfo.authCode)) { // 无授权码
					codeLayout.setVisibility(View.GONE); // 授权码行、状态行均隐藏
					codeDivider.setVisibility(View.GONE);
					codeStateLayout.setVisibility(View.GONE);
					codeStateDivider.setVisibility(View.GONE);
					endTimeTitleText.setText(R.string.auth_end_time);
				} else {
					authCodeText.setText(authInfo.authCode);
					if (!authInfo.isCodeValid()) {
						codeStateText.setText(R.string.auth_code_state2);
						endTimeTitleText.setText(R.string.auth_code_end_time);
					} else {
						codeStateText.setText(R.string.auth_code_state1);
						endTimeTitleText.setText(R.string.auth_end_time);
					}
				}
				// Only this branch shows the user row, naming whoever holds the authorization.
				if (authInfo.userName != null) {
					userText.setText(authInfo.userName);
				} else {
					userText.setText("");
				}
			}

			// Set in every branch; only its label was chosen above.
			endTimeText.setText(authInfo.endTime);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same token and tid to TERM_AUTH_API as loadAuthInfo, with act cancel_auth. It posts
	 * MSG_CANCEL_SUCCESS or MSG_CANCEL_FAILED.
	 */
	private void cancelAuth() {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
			return;
		}
		loadingDialog = DialogUtils.showProgressDialog(this,
				R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", AppConstants.getCurrentUserName());
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("act", "cancel_auth");
					JSONObject dataJson = new JSONObject();
					dataJson.put("tid", deviceInfo.getTid());
					params.put("data", dataJson.toString());
					String result = HttpHelper.post(AppConstants.getBaseUrl()
							+ AppConstants.TERM_AUTH_API, params);
					Logger.debug(tag, "cancel auth device data=" + result);
					if (result != null) {
						JSONObject json = new JSONObject(result);
						String code = JsonUtils.getStringSafe("code", json);
						// Success needs no data. handleMessage then sets RESULT_OK and finishes.
						if ("200".equals(code)) {
							Logger.debug(tag, "cancel auth device succ");
							Message msg = handler.obtainMessage();
							msg.what = MSG_CANCEL_SUCCESS;
							handler.sendMessage(msg);
							return;
						} else {
							String errorMsg = json.getString("msg");
							Message msg = handler.obtainMessage();
							msg.what = MSG_CANCEL_FAILED;
							msg.obj = errorMsg;
							handler.sendMessage(msg);
							UserInfo.redirectOnLoginCodeAlt(
									CancelDeviceAuthActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null response or an exception posts no text, so the fixed cancel-failure
				// string is shown.
				handler.sendEmptyMessage(MSG_CANCEL_FAILED);
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Returns early when the activity is no longer valid. Otherwise every message first
			// clears the dialog and the loading view before the switch on what.
			if (NetworkUtils.isActivityInvalid(this))
				return;
			DialogUtils.dismissDialog(loadingDialog);
			loadingDialog = null;
			hideLoading();
			switch (msg.what) {
			case MSG_RELOAD:
				// MSG_RELOAD is forwarded as MSG_CANCEL_SUCCESS, so it ends exactly like a
				// successful cancel.
				handler.sendEmptyMessage(MSG_CANCEL_SUCCESS);
				break;
			case MSG_CANCEL_SUCCESS: // 取消授权成功
				setResult(RESULT_OK);
				Toast.makeText(getApplicationContext(),
						R.string.cancel_auth_succ, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_CANCEL_FAILED: // 取消授权失败
				Toast ct;
				// Server text is preferred. When msg.obj is not a String, the fixed cancel-failure
				// string is used.
				if (msg.obj instanceof String) {
					String content = (String) msg.obj;
					ct= Toast.makeText(getApplicationContext(),
							content, Toast.LENGTH_SHORT);
				} else {
					ct= Toast.makeText(getApplicationContext(),
							R.string.cancel_auth_fail, Toast.LENGTH_SHORT);
				}
				ct.show();
				break;
			case MSG_UPDATE_UI: // 更新授权信息
				refreshAuthInfo();
				break;
			case MSG_LOAD_FAILED: // 获取授权信息失败
				Toast toast;
				if (msg.obj instanceof String) {
					String content = (String) msg.obj;
					toast = Toast.makeText(getApplicationContext(),
							content, Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getApplicationContext(),
							R.string.load_data_fail, Toast.LENGTH_SHORT);
				}
				toast.show();
				// Only a failed load shows the fail view, whose retry button calls loadAuthInfo
				// again.
				loadView.showFailView();
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_right_image:
				DeviceAuthHelpActivity.start(this);
				break;
			case R.id.head_back:
				// Sets RESULT_BACK rather than leaving the default RESULT_CANCELED, so the caller
				// can tell a deliberate back press apart.
				setResult(RESULT_BACK);
				finish();
				break;
			case R.id.cancelAuthView: // 取消授权
				cancelAuth();
				break;
			case R.id.copyView: { // 复制授权码
				Toast ct;
				// Copying needs a loaded, non-empty code. hasPrimaryClip confirms that a clip was
				// stored before success is reported.
				if (authInfo != null && !TextUtils.isEmpty(authInfo.authCode)) {
					ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// 将文本内容放到系统剪贴板里。
					cb.setPrimaryClip(ClipData.newPlainText(null,
							authInfo.authCode));
					if (cb.hasPrimaryClip()) {
						ct= Toast.makeText(getApplicationContext(),
								R.string.copy_auth_code_succ, Toast.LENGTH_SHORT);
					} else {
						ct= Toast.makeText(getApplicationContext(),
								R.string.copy_auth_code_fail, Toast.LENGTH_SHORT);
					}
				} else {
					ct= Toast.makeText(getApplicationContext(),
							R.string.copy_auth_code_fail, Toast.LENGTH_SHORT);
				}
				ct.show();
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
