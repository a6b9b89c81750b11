/*
 * Resets a forgotten password in two server steps: a verification code request for the phone
 * number, then a reset request that sends the phone, new password, returned vkey and typed code.
 * Each request runs on its own worker thread and reports back through messages to a handler
 * created on the main thread. That handler updates the send-code countdown, toasts and the loading
 * dialog, and closes the screen on success. The vkey travels between the two steps in
 * UserInfo.cachedSession, so a reset is only submitted once a code request has stored a vkey that
 * checkVerifyKey accepts.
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 找回密码入口
 *
 */
public class FindPasswordActivity extends Activity implements View.OnClickListener {
    private final static String TAG = FindPasswordActivity.class.getSimpleName();

    private EditText phoneInput;
    private View clearAccountButton;

    private EditText codeInput;
    private View clearCodeButton;
    private TextView sendCodeView;

    private EditText pwdInput;
    private View clearPwdButton1;
    private ImageView seePwdButton1;

    private EditText pwdInputAgain;
    private View clearPwdButton2;
    private ImageView seePwdButton2;

    private TextView findPwdButton;

    /**
     * Created in onCreate on the main thread, so the worker threads' messages are handled there;
     * it also drives the one-second countdown ticks.
     */
    private Handler handler;
    /**
     * Message codes for the handler. MSG_CODE_SENT needs no UI work, since the countdown started
     * before the request keeps running.
     */
    private final int MSG_CODE_SENT = 1;
    private final int MSG_CODE_FAILED = 2;
    private final int MSG_COUNTDOWN = 3;
    private final int MSG_RESET_SUCCESS = 4;
    private final int MSG_RESET_FAILED = 5;

    /**
     * Loading dialog shown by resetPassword and dismissed by the handler on success or failure.
     */
    private AlertDialog progressDialog = null;

    /**
     * Any exception from building the intent or starting the activity is printed and swallowed.
     */
    public static void start(Context context) {
        try {
            Intent it = new Intent(context, FindPasswordActivity.class);
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        initHandler();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending countdown ticks are dropped so the delayed messages stop once the screen is
        // gone; other late messages are stopped by the destroyed check in the handler.
        if (handler != null) {
            handler.removeMessages(MSG_COUNTDOWN);
        }
    }

    private void initHandler() {
        handler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Results can arrive after the screen has closed; they are ignored then, so no
                    // view or dialog of a finished activity is touched.
                    if (NetworkUtils.isActivityDestroyed(FindPasswordActivity.this)) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_CODE_SENT:
                            break;
                        // A failed code request unlocks the send button at once and shows the
                        // server's msg. The default text is used when the message object is null
                        // or empty, as with the empty messages sent after a network error or bad
                        // reply.
                        case MSG_CODE_FAILED:
                            //reset sendCodeView
                            resetSendCodeButton();

                            //show tips
                            Toast.makeText(getApplicationContext(), msg.obj == null ? getString(R.string.get_code_fail) :
                                    TextUtils.isEmpty((String) msg.obj) ? getString(R.string.get_code_fail) : (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        case MSG_COUNTDOWN:
                            countdown(false);
                            break;
                        case MSG_RESET_SUCCESS:
                            //close dialog
                            DialogUtils.dismissDialog(progressDialog);

                            //find password success
                            Toast.makeText(getApplicationContext(), R.string.find_pwd_succ, Toast.LENGTH_SHORT).show();
                            finish();
                            break;
                        // Same text rule as MSG_CODE_FAILED: a null or empty msg falls back to the
                        // find_pwd_fail string, and the screen stays open for another try.
                        case MSG_RESET_FAILED:
                            //tips for find password fail
                            Toast.makeText(getApplicationContext(), msg.obj == null ? getString(R.string.find_pwd_fail) :
                                    TextUtils.isEmpty((String) msg.obj) ? getString(R.string.find_pwd_fail) : (String) msg.obj, Toast.LENGTH_SHORT).show();

                            //close dialog
                            DialogUtils.dismissDialog(progressDialog);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    // 初始化视图
    private void initViews() {
        try {
            //背景图片
            LoginActivity.loadBackground((ImageView) findViewById(R.id.background));
            phoneInput = (EditText) findViewById(R.id.numberInput);
            clearAccountButton = findViewById(R.id.clearAccountView);
            codeInput = (EditText) findViewById(R.id.codeInput);
            clearCodeButton = findViewById(R.id.clearCodeView);
            sendCodeView = (TextView) findViewById(R.id.sendCode);
            pwdInput = (EditText) findViewById(R.id.pwdInput);
            clearPwdButton1 = findViewById(R.id.clearPwdView1);
            seePwdButton1 = (ImageView) findViewById(R.id.seePwdView1);
            pwdInputAgain = (EditText) findViewById(R.id.pwdInputAgain);
            clearPwdButton2 = findViewById(R.id.clearPwdView2);
            seePwdButton2 = (ImageView) findViewById(R.id.seePwdView2);
            findPwdButton = (TextView) findViewById(R.id.find_pwd);

            //以下视图事件
            clearAccountButton.setOnClickListener(this);
            clearCodeButton.setOnClickListener(this);
            sendCodeView.setOnClickListener(this);
            clearPwdButton1.setOnClickListener(this);
            seePwdButton1.setOnClickListener(this);
            clearPwdButton2.setOnClickListener(this);
            seePwdButton2.setOnClickListener(this);
            findPwdButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any queued tick first, so a pending countdown message cannot overwrite the restored
     * label or disable the button again.
     */
    private void resetSendCodeButton() {
        if (handler != null) {
            handler.removeMessages(MSG_COUNTDOWN);
        }
        sendCodeView.setText(R.string.send_code);
        sendCodeView.setEnabled(true);
        sendCodeView.setSelected(false);
    }

    //发送按钮倒计时
    private void countdown(boolean reset) {
        // With reset true it starts at 60 and locks the button; each later tick reads its value
        // from the view's tag. Trace: the start shows 60s and stores 59, and ticks one second
        // apart show 59s down to 0s. The tick showing 0s calls resetSendCodeButton at once, so the
        // label returns to send_code after about 60 seconds.
        int count = 60;
        try {
            if (!reset) {
                count = Integer.parseInt(sendCodeView.getTag().toString());
            } else {
                sendCodeView.setEnabled(false);
                sendCodeView.setSelected(true);
            }
            sendCodeView.setText(count + "s");
            if (count > 0) {
                // The tag holds the value for the next tick. It is read back as text and parsed,
                // so it must keep the number set here.
                sendCodeView.setTag(count - 1);
                handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
            } else {
                resetSendCodeButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //根据用户填写，提交找回密码请求
    private void resetPassword(final String phone, final String password, final String vkey, final String vcode) {
        Logger.log(TAG, "findpwd : phone=" + phone);
        // With no network nothing is sent and no dialog is shown; only a toast appears.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            progressDialog = DialogUtils.showLoadingDialog(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> param = new HashMap<>();
                        param.put("account", phone);
                        param.put("pwd", password);
                        param.put("vkey", vkey);
                        param.put("vcode", vcode);
                        // _ts adds the current time in milliseconds to the map, so it is also
                        // covered by the signature built from that map below.
                        param.put("_ts", String.valueOf(System.currentTimeMillis()));
                        String content = NetworkUtils.buildQueryString(param, null);
                        String url = AppConstants.getBaseUrl() + AppConstants.FIND_PASSWORD_API;
                        // The signature is built from the same map with the salt and "#"
                        // separator, and is added last as _sign. It is not part of the signed
                        // parameters. The body, with the password, goes by POST, not in the url.
                        content = content + "&_sign=" + NetworkUtils.signParams(param, AppConstants.SIGN_SALT, "#");
                        String data = NetworkUtils.executeRequest(NetworkUtils.postData(url, content));
                        Logger.log(TAG, "get find password data=" + data);
                        // A null reply, a reply without a code field, or non-JSON text all fall
                        // through to the generic failure message after the try block. The code is
                        // compared as the string 200, and only then are the phone and new password
                        // saved as login credentials before success is posted.
                        if (data != null) {
                            JSONObject respObj = new JSONObject(data);
                            if (respObj.getString("code").equals("200")) {
                                //保存登录账号
                                UserInfo.saveCredentials(getApplicationContext(), phone, password);
                                //重置密码成功
                                handler.sendEmptyMessage(MSG_RESET_SUCCESS);
                                // Each branch returns right after posting, so exactly one result
                                // message is sent per request.
                                return;
                            } else {
                                Message failMsg = handler.obtainMessage();
                                failMsg.what = MSG_RESET_FAILED;
                                failMsg.obj = JsonUtils.getStringFieldOrDefault("msg", respObj, "");
                                //重置密码失败
                                handler.sendMessage(failMsg);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //重置密码失败
                    handler.sendEmptyMessage(MSG_RESET_FAILED);
                }
            }).start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    //申请发送验证码
    private void requestCode(final String phone) {
        // The countdown starts before the request goes out, so repeat taps are blocked at once; a
        // later failure unlocks the button through MSG_CODE_FAILED.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            //show countdown
            countdown(true);

            //send request for Code
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String sessData = ServerApi.getRegisterCode(phone);
                        Logger.log(TAG, "get code data=" + sessData);
                        //parse sessData
                        if (sessData != null) {
                            JSONObject respObj = new JSONObject(sessData);
                            // A code of the string 200 stores the vkey from the reply's data
                            // object in UserInfo.cachedSession, which the reset step sends later.
                            // Any other reply or an error leads to MSG_CODE_FAILED.
                            if (respObj.getString("code").equals("200")) {
                                String session = JsonUtils.getStringField("vkey", respObj.getJSONObject("data"));
                                //save vkey
                                UserInfo.cachedSession = session;
                                //发送验证码成功
                                handler.sendEmptyMessage(MSG_CODE_SENT);
                                return;
                            } else {
                                Message failMsg = handler.obtainMessage();
                                failMsg.what = MSG_CODE_FAILED;
                                failMsg.obj = JsonUtils.getStringFieldOrDefault("msg", respObj, "");
                                //发送验证码失败
                                handler.sendMessage(failMsg);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //发送验证码失败
                    handler.sendEmptyMessage(MSG_CODE_FAILED);
                }
            }).start();
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.sendCode:
                    String number = this.phoneInput.getText().toString().trim();
                    // The number is trimmed and must pass RegisterActivity.checkPhoneNumber before
                    // a code is requested; otherwise nothing is sent from here.
                    if (RegisterActivity.checkPhoneNumber(getApplicationContext(), number)) {
                        //发送验证码
                        requestCode(number);
                    }
                    break;
                case R.id.find_pwd:
                    Logger.log(TAG, "click find pwd");
                    String phone = this.phoneInput.getText().toString().trim();
                    String code = this.codeInput.getText().toString().trim();
                    String pwd1 = this.pwdInput.getText().toString().trim();
                    String pwd2 = this.pwdInputAgain.getText().toString().trim();
                    // Checks run left to right and stop at the first failure: phone, code, both
                    // password entries, then that a vkey is cached from a code request. All text
                    // is trimmed, so spaces around the password are dropped before it is sent and
                    // saved.
                    if (RegisterActivity.checkPhoneNumber(getApplicationContext(), phone) &&
                            RegisterActivity.checkVerifyCode(getApplicationContext(), code) &&
                            RegisterActivity.checkPwd(getApplicationContext(), pwd1, pwd2) &&
                            RegisterActivity.checkVerifyKey(getApplicationContext(), UserInfo.cachedSession)) {
                        //提交重置密码请求
                        resetPassword(phone, pwd1, UserInfo.cachedSession, code);
                    }
                    break;
                // Clear buttons only empty their own field; they leave the cached vkey and the
                // countdown as they are.
                case R.id.clearAccountView:
                    //清除填写的账号
                    LoginActivity.clearText(this.phoneInput);
                    break;
                case R.id.clearCodeView:
                    //清除填写的验证码
                    LoginActivity.clearText(this.codeInput);
                    break;
                case R.id.clearPwdView1:
                    //清除填写的密码
                    LoginActivity.clearText(this.pwdInput);
                    break;
                // The branch taken depends on the eye button's selected state; each branch passes
                // the new visibility to both setPasswordIcon and setPasswordVisible.
                case R.id.seePwdView1:
                    //显示、隐藏密码内容
                    if (seePwdButton1.isSelected()) {
                        //不可见
                        LoginActivity.setPasswordIcon(seePwdButton1, false);
                        LoginActivity.setPasswordVisible(this.pwdInput, false);
                    } else {
                        //可见
                        LoginActivity.setPasswordIcon(seePwdButton1, true);
                        LoginActivity.setPasswordVisible(this.pwdInput, true);
                    }
                    break;
                case R.id.clearPwdView2:
                    //清除填写的再次输入密码
                    LoginActivity.clearText(this.pwdInputAgain);
                    break;
                // Same toggle as seePwdView1, applied to the repeated password field.
                case R.id.seePwdView2:
                    //显示、隐藏密码内容
                    if (seePwdButton2.isSelected()) {
                        //不可见
                        LoginActivity.setPasswordIcon(seePwdButton2, false);
                        LoginActivity.setPasswordVisible(this.pwdInputAgain, false);
                    } else {
                        //可见
                        LoginActivity.setPasswordIcon(seePwdButton2, true);
                        LoginActivity.setPasswordVisible(this.pwdInputAgain, true);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
