/*
 * Runs the sign-up screen: the user enters a phone number and requests an SMS code, then fills in
 * the code, a nickname, the password twice and an optional invite code, and submits. Both network
 * calls run on plain background threads and report back by posting MSG_* messages to the Handler
 * built in initHandler, which updates the UI on the main thread. The code request stores the
 * server's vkey in UserInfo.cachedSession, and register sends it with the form. While a code is
 * pending, the send-code button becomes a 60-second countdown driven by delayed MSG_COUNTDOWN
 * messages, with the remaining seconds kept in the button's tag. On success the user and
 * credentials are stored, the main screen is opened, RESULT_REGISTERED is set and the activity
 * finishes.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.lgshouyou.analysis.Analytics;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * launch passes REQUEST_REGISTER to startActivityForResult. A successful registration reports
	 * RESULT_REGISTERED through setResult, so the caller can tell that an account was created.
	 */
	public static final int REQUEST_REGISTER = 1001;
	public static final int RESULT_REGISTERED = 1002;
	private static final String LOG_TAG = RegisterActivity.class
			.getSimpleName();
	private EditText phoneInput;
	private View clearAccountView;
	private EditText codeInput;
	private View clearCodeView;
	private TextView sendCodeButton;
	private EditText nickInput;
	private View clearNameView;
	private EditText pwdInput1;
	private View clearPwdView1;
	private ImageView seePwdView1;
	private EditText pwdInput2;
	private View clearPwdView2;
	private ImageView seePwdView2;
	private EditText inviteInput;
	private View clearInviteView;
	private View agreeLay1;
	private ImageView agreeView;
	private View agreement;
	private TextView registerButton;
	/**
	 * These codes are posted by the worker threads and by updateCountdown and dispatched in
	 * handleMessage. MSG_CODE_SUCCESS does nothing there, so the countdown that is already running
	 * simply continues.
	 */
	private final int MSG_CODE_SUCCESS = 1;
	private final int MSG_CODE_FAIL = 2;
	private final int MSG_COUNTDOWN = 3;
	private final int MSG_REGISTER_SUCCESS = 4;
	private final int MSG_REGISTER_FAIL = 5;
	/**
	 * The Handler is created in onCreate on the main thread, so it is bound to the main looper and
	 * its messages may touch views.
	 */
	private Handler handler;
	/**
	 * The progress dialog is set in register and dismissed by either register result message.
	 */
	private AlertDialog progressDialog = null;

	/**
	 * Returns true unless NetworkUtils flags the number as invalid. Otherwise it shows a hint
	 * toast and returns false, and any exception also yields false.
	 */
	public static boolean checkPhoneNumber(Context context, String phoneNumber) {
		try {
			Logger.e(LOG_TAG, "checkPhoneNumber");
			if (NetworkUtils.isPhoneNumberInvalid(phoneNumber)) {
				Toast.makeText(context, R.string.input_phonenumber_hint, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The checks run in a fixed order, and only the first failing one shows its toast: first
	 * empty, then empty confirmation, then length, then equality. Accepted lengths are 6 to 20, so
	 * a 5-character password is rejected as too short. A 6 and 7 character pair passes the length
	 * checks and then fails on equality.
	 */
	public static boolean checkPwd(Context context, String password,
			String password2) {
		try {
			Logger.e(LOG_TAG, "checkPwd");
			if (TextUtils.isEmpty(password)) {
				Toast.makeText(context, R.string.input_password_hint, Toast.LENGTH_SHORT).show();
				return false;
			}
			if (TextUtils.isEmpty(password2)) {
				Toast.makeText(context, R.string.input_password_hint_again, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
			if (password.length() <= 5 || password2.length() <= 5) {
				Toast.makeText(context, R.string.password_too_short, Toast.LENGTH_SHORT).show();
				return false;
			}
			if (password.length() > 20 || password2.length() > 20) {
				Toast.makeText(context, R.string.password_too_long, Toast.LENGTH_SHORT).show();
				return false;
			}
			if (!password.equals(password2)) {
				Toast.makeText(context, R.string.password_no_same, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only checks that the code is non-empty; its format is left to the server.
	 */
	public static boolean checkPhoneCode(Context context, String phoneCode) {
		Logger.e(LOG_TAG, "checkPhoneCode");
		if (TextUtils.isEmpty(phoneCode)) {
			Toast.makeText(context, R.string.please_input_phone_code, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * An empty vkey means no code request has yet stored a server key in UserInfo.cachedSession,
	 * so the user is asked to get a code first.
	 */
	public static boolean checkVkey(Context context, String vkey) {
		Logger.e(LOG_TAG, "checkVkey");
		if (TextUtils.isEmpty(vkey)) {
			Toast.makeText(context, R.string.please_get_code, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public static boolean checkVerifyCode(Context context, String phoneCode) {
		return checkPhoneCode(context, phoneCode);
	}

	public static boolean checkVerifyKey(Context context, String vkey) {
		return checkVkey(context, vkey);
	}

	/**
	 * When offline, the method returns before the countdown starts, so the button stays usable.
	 * Otherwise the countdown starts before the request, which disables the button at once, and
	 * any failure resets it through MSG_CODE_FAIL.
	 */
	private void getCode(final String phoneNumber) {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
					.show();
            return;
		}
		updateCountdown(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String code = ServerApi
							.getRegisterCode(phoneNumber);
					Logger.e(LOG_TAG, "get code data=" + code);
					// A null response, or any exception (for example a missing "code" key), falls
					// through to the empty MSG_CODE_FAIL below, and its null obj produces the
					// generic toast.
					if (code != null) {
						JSONObject jobject = new JSONObject(code);
						String errorCode = jobject.getString("code");
						if (errorCode.equals("200")) {
							// Stored in a static field so that the register click can send it as
							// vkey.
							UserInfo.cachedSession = JsonUtils.getString(
									"vkey", jobject.getJSONObject("data"));
							handler.sendEmptyMessage(MSG_CODE_SUCCESS);
							return;
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_CODE_FAIL;
							// Holds the server's message, or "" when there is none. The handler
							// shows the generic failure text for "".
							msg.obj = JsonUtils.optString(
									"msg", jobject, "");
							handler.sendMessage(msg);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_CODE_FAIL);
			}
		}).start();
	}

	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					// Worker threads may answer after the user has left, so such results are
					// dropped rather than touching views or starting screens.
					if (NetworkUtils.isActivityFinished(RegisterActivity.this)) {
						return;
					}
					switch (msg.what) {
					case MSG_CODE_SUCCESS:
						break;
					case MSG_CODE_FAIL:
						// Removes the pending countdown tick and re-enables the button so the user
						// can ask again.
						resetSendCodeButton();
						Object failure = msg.obj;
						if (failure == null) {
							Toast.makeText(getApplicationContext(),
									R.string.get_code_fail, Toast.LENGTH_SHORT)
									.show();
							return;
						} else {
							String error = (String) failure;
							if (TextUtils.isEmpty(error)) {
								Toast.makeText(getApplicationContext(),
										R.string.get_code_fail,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), error,
										Toast.LENGTH_SHORT).show();
							}
							return;
						}
					// Each tick redraws the button and schedules the next one from the value
					// stored in the tag.
					case MSG_COUNTDOWN:
						updateCountdown(false);
						break;
					case MSG_REGISTER_SUCCESS:
						DialogUtils.dismissDialog(progressDialog);
						Toast.makeText(getApplicationContext(),
								R.string.register_succ, Toast.LENGTH_SHORT)
								.show();
						// The main screen is started and the result set before finish, so the
						// caller receives RESULT_REGISTERED. The push alias uses the account that
						// the worker thread stored with setCurrentUser before it posted this
						// message.
						MainActivity.launchWithFlags(RegisterActivity.this,
								true);
						setResult(RESULT_REGISTERED);
						PushHelper.addAliasUmengPush(getApplicationContext(),
								AppConstants.getCurrentUserAccount());
						finish();
						break;
					case MSG_REGISTER_FAIL:
						Object object = msg.obj;
						if (object == null) {
							Toast.makeText(getApplicationContext(),
									R.string.register_fail, Toast.LENGTH_SHORT)
									.show();
						} else {
							String error = (String) object;
							if (TextUtils.isEmpty(error)) {
								Toast.makeText(getApplicationContext(),
										R.string.register_fail,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), error,
										Toast.LENGTH_SHORT).show();
							}
						}
						// The dialog is dismissed on every failure path, including the generic
						// one.
						DialogUtils.dismissDialog(progressDialog);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

		};
	}

	private void initViews() {
		try {
			// The background image is loaded with the same helper as LoginActivity.
			LoginActivity.loadBackground((ImageView) this
					.findViewById(R.id.background));
			phoneInput = (EditText) findViewById(R.id.numberInput);
			clearAccountView = findViewById(R.id.clearAccountView);
			codeInput = (EditText) findViewById(R.id.codeInput);
			clearCodeView = findViewById(R.id.clearCodeView);
			sendCodeButton = (TextView) findViewById(R.id.sendCode);
			nickInput = (EditText) findViewById(R.id.nickInput);
			clearNameView = findViewById(R.id.clearNickView);
			pwdInput1 = (EditText) findViewById(R.id.pwdInput);
			clearPwdView1 = findViewById(R.id.clearPwdView1);
			seePwdView1 = (ImageView) findViewById(R.id.seePwdView1);
			pwdInput2 = (EditText) findViewById(R.id.pwdInputAgain);
			clearPwdView2 = findViewById(R.id.clearPwdView2);
			seePwdView2 = (ImageView) findViewById(R.id.seePwdView2);
			inviteInput = (EditText) findViewById(R.id.inviteCodeInput);
			clearInviteView = findViewById(R.id.clearInviteCodeView);
			agreeLay1 = findViewById(R.id.agreeLay1);
			agreeView = (ImageView) findViewById(R.id.agreeView);
			agreement = findViewById(R.id.agreement);
			registerButton = (TextView) findViewById(R.id.register);

			clearAccountView.setOnClickListener(this);
			clearCodeView.setOnClickListener(this);
			sendCodeButton.setOnClickListener(this);
			clearNameView.setOnClickListener(this);
			clearPwdView1.setOnClickListener(this);
			seePwdView1.setOnClickListener(this);
			clearPwdView2.setOnClickListener(this);
			seePwdView2.setOnClickListener(this);
			clearInviteView.setOnClickListener(this);
			// The agreement row and link are hidden, and agreeView starts selected. The register
			// click does not read agreeView.
			agreeLay1.setVisibility(View.INVISIBLE);
			agreement.setVisibility(View.INVISIBLE);
			agreeView.setSelected(true);
			registerButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void register(final String phoneNumber, final String pwd,
			final String vkey, final String phoneCode, final String spcode,
			final String nick) {
		Logger.e(LOG_TAG, "register : phone=" + phoneNumber);
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
					.show();
            return;
		}
		// The dialog is shown on the main thread before the worker starts, so the handler always
		// has a dialog to dismiss.
		progressDialog = DialogUtils.showProgressDialog(RegisterActivity.this,
				R.string.registering);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("phone", phoneNumber);
					param.put("pwd", pwd);
					param.put("vkey", vkey);
					param.put("vcode", phoneCode);
					// The timestamp is part of the map, so it goes into both the query string and
					// the signature.
					param.put("_ts", String.valueOf(System.currentTimeMillis()));
					param.put("inv_code", spcode);
					param.put("spid",
							AppConstants
									.getChannelId(getApplicationContext()));
					// Only the nickname is URL-encoded here; the other values go to
					// buildQueryString as they are.
					param.put("nick", URLEncoder.encode(nick, "utf-8"));
					String paramString = NetworkUtils.buildQueryString(param,
							null);
					// The signature is computed over the same map with AppConstants.SIGN_SALT and
					// "#", then appended to the body as _sign.
					String signStr = NetworkUtils.makeSign(param,
							AppConstants.SIGN_SALT, "#");
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append(AppConstants.getBaseUrl()).append(
							AppConstants.REGISTER_API);
					String url = stringBuilder.toString();
					// the password goes in the POST body, not in the url
					Logger.e(LOG_TAG, "register url=" + AppConstants.getBaseUrl()
							+ AppConstants.REGISTER_API);
					String result = NetworkUtils.postData(url, paramString + "&_sign=" + signStr);
					// The raw response is passed through decodeResponse before it is parsed as
					// JSON.
					result = NetworkUtils.decodeResponse(result);
					Logger.e(LOG_TAG, "get register data=" + result);
					if (result != null) {
						JSONObject jobject = new JSONObject(result);
						String errorCode = jobject.getString("code");
						if (errorCode.equals("200")) {
							// The user, the saved credentials and the "reg" analytics event are
							// all recorded on the worker thread before the success message is
							// posted, so the main thread finds the current user already set.
							UserInfo userInfo2 = UserInfo.fromJson(jobject
									.getJSONObject("data"));
							AppConstants.setCurrentUser(userInfo2, phoneNumber,
									pwd);
							UserInfo.saveCredentials(
									getApplicationContext(), phoneNumber, pwd);
							Analytics.getInstance().trackEvent("reg",
									userInfo2.userName);
							handler.sendEmptyMessage(MSG_REGISTER_SUCCESS);
							return;
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_REGISTER_FAIL;
							msg.obj = JsonUtils.optString(
									"msg", jobject, "");
							handler.sendMessage(msg);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This is reached when the result is null or an exception was caught. The handler
				// then shows the generic register_fail text.
				handler.sendEmptyMessage(MSG_REGISTER_FAIL);
			}
		}).start();
	}

	/**
	 * The activity is started for a result, so the caller can react to RESULT_REGISTERED.
	 */
	public static void launch(Activity activity) {
		try {
			Intent intent = new Intent(activity, RegisterActivity.class);
			activity.startActivityForResult(intent, REQUEST_REGISTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when a code request fails and when the countdown reaches zero. It removes any queued
	 * tick so a stale one cannot overwrite the restored label.
	 */
	private void resetSendCodeButton() {
		if (handler != null) {
			handler.removeMessages(MSG_COUNTDOWN);
		}
		sendCodeButton.setText(R.string.send_code);
		sendCodeButton.setEnabled(true);
		sendCodeButton.setSelected(false);
	}

	/**
	 * With init true, the method starts at 60 and locks the button. Each later tick reads the
	 * remaining value from the tag. Trace: it shows "60s" and stores 59; a second later it shows
	 * "59s" and stores 58; and so on until the tick that reads 0 resets the button, about 60
	 * seconds after the start.
	 */
	private void updateCountdown(boolean init) {
		try {
			int seconds = 60;
			if (!init) {
				// If the tag is unset, getTag returns null and the exception is caught, so no
				// further tick is scheduled.
				String secondsString = sendCodeButton.getTag().toString();
				seconds = Integer.parseInt(secondsString);
			} else {
				sendCodeButton.setEnabled(false);
				sendCodeButton.setSelected(true);
			}
			sendCodeButton.setText(seconds + "s");
			if (seconds > 0) {
				sendCodeButton.setTag(Integer.valueOf(seconds - 1));
				handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000L);
			} else {
				resetSendCodeButton();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.clearAccountView:
				LoginActivity.clearText(phoneInput);
				break;
			case R.id.clearCodeView:
				LoginActivity.clearText(codeInput);
				break;
			case R.id.sendCode:
				// The number is trimmed before validation, so surrounding spaces do not make it
				// invalid.
				String phoneNumber = phoneInput.getText().toString().trim();
				if (checkPhoneNumber(getApplicationContext(), phoneNumber)) {
					getCode(phoneNumber);
				}
				break;
			case R.id.clearNickView:
				LoginActivity.clearText(nickInput);
				break;
			case R.id.clearPwdView1:
				LoginActivity.clearText(pwdInput1);
				break;
			case R.id.seePwdView1:
				// The action depends on the icon's selected state: a selected icon hides the
				// password, otherwise it is shown.
				if (seePwdView1.isSelected()) {
					LoginActivity.setPasswordIcon(seePwdView1, false);
					LoginActivity.setPasswordVisible(pwdInput1, false);
				} else {
					LoginActivity.setPasswordIcon(seePwdView1, true);
					LoginActivity.setPasswordVisible(pwdInput1, true);
				}
				break;
			case R.id.clearPwdView2:
				LoginActivity.clearText(pwdInput2);
				break;
			case R.id.seePwdView2:
				if (seePwdView2.isSelected()) {
					LoginActivity.setPasswordIcon(seePwdView2, false);
					LoginActivity.setPasswordVisible(pwdInput2, false);
				} else {
					LoginActivity.setPasswordIcon(seePwdView2, true);
					LoginActivity.setPasswordVisible(pwdInput2, true);
				}
				break;
			case R.id.clearInviteCodeView:
				LoginActivity.clearText(inviteInput);
				break;
			case R.id.register:
				String phone = phoneInput.getText().toString().trim();
				String code = codeInput.getText().toString().trim();
				String spcode = inviteInput.getText().toString().trim();
				// An empty invite code is sent as "0".
				if (TextUtils.isEmpty(spcode)) {
					spcode = "0";
				}
				String nick = nickInput.getText().toString().trim();
				if (TextUtils.isEmpty(nick)) {
					nick = "";
				}
				// Passwords are trimmed, so leading and trailing spaces neither count toward the
				// 6–20 limit nor get sent.
				String pwd1 = pwdInput1.getText().toString().trim();
				String pwd2 = pwdInput2.getText().toString().trim();
				// The && chain stops at the first failing check, so only one toast appears. The
				// vkey check runs last, so field errors are reported before the request-a-code
				// hint.
				if (checkPhoneNumber(getApplicationContext(), phone)
						&& checkPhoneCode(getApplicationContext(), code)
						&& checkPwd(getApplicationContext(), pwd1, pwd2)
						&& checkVkey(getApplicationContext(),
								UserInfo.cachedSession)) {
					register(phone, pwd1, UserInfo.cachedSession, code, spcode,
							nick);
				}
				break;
			case R.id.agreement:
				WebViewActivity.start(RegisterActivity.this,
						AppConstants.getBaseUrl() + AppConstants.AGREEMENT_PAGE,
						getString(R.string.register_agreement));
				break;
			case R.id.agreeLay1:
				if (agreeView.isSelected()) {
					agreeView.setSelected(false);
				} else {
					agreeView.setSelected(true);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The handler must exist before initViews wires the clicks, because a click on sendCode
		// immediately calls updateCountdown, which posts to it.
		initHandler();
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping queued ticks stops the countdown from touching the button after destruction.
		// Other late messages are caught by the isActivityFinished check in the handler.
		if (handler != null) {
			handler.removeMessages(MSG_COUNTDOWN);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The MobclickAgent pause and resume calls are paired with the activity lifecycle for
		// session tracking.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
