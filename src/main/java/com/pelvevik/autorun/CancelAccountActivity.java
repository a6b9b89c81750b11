/*
 * Screen that cancels the signed-in account after SMS verification. The saved phone number is
 * pre-filled. Tapping send starts a 60-second countdown on the button and fetches a code on a
 * worker thread, storing the returned vkey in UserInfo.cachedSession. The confirm button checks
 * the phone, the typed code and that vkey, asks for confirmation, then sends a signed cancel
 * request on another worker thread. Both workers report only through handler messages, so every
 * view update runs in handleMessage.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventKind;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CancelAccountActivity extends Activity implements View.OnClickListener, MessageListener {
    private final static String TAG = CancelAccountActivity.class.getSimpleName();
    /**
     * Message codes shared by the worker threads, the countdown and handleMessage. Each value must
     * stay distinct because handleMessage switches on them.
     */
    private final int MSG_CODE_SENT = 1;
    private final int MSG_CODE_FAILED = 2;
    private final int MSG_COUNTDOWN = 3;
    private final int MSG_CANCEL_SUCCESS = 4;
    private final int MSG_CANCEL_FAILED = 5;

    private View headBackView;
    private TextView headTitleView;
    private TextView headButtonView;

    private EditText phoneInput;
    private View clearPhoneView;
    private EditText codeInput;
    private View clearCodeView;
    private TextView sendCodeView;
    private TextView confirmButton;

    /**
     * Constructed with this activity, whose handleMessage handles the MSG_ codes posted from the
     * workers and the countdown.
     */
    private Handler handler = new WeakHandler(this);
    /**
     * Set by submitCancelAccount and dismissed only by the MSG_CANCEL_SUCCESS and
     * MSG_CANCEL_FAILED branches of handleMessage.
     */
    private AlertDialog loadingDialog = null;

    /**
     * Only the phone is logged. The request itself uses the current user name as token together
     * with the vkey and code passed in.
     */
    private void submitCancelAccount(String phone, String vkey, String vcode) {
        Logger.e(TAG, "findpwd : phone=" + phone);
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Every exit from the worker below sends MSG_CANCEL_SUCCESS or MSG_CANCEL_FAILED, so this
        // dialog is always dismissed. With no network the method returns before the dialog is
        // shown.
        loadingDialog = DialogUtils.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    String token = AppConstants.getCurrentUserName();
                    params.put("token", token);
                    params.put("vkey", vkey);
                    params.put("vcode", vcode);
                    // The timestamp is put into the map before signing, so it is covered by _sign.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    String apiuri = AppConstants.getBaseUrl() + AppConstants.ACCOUNT_CANCEL_API + NetworkUtils.buildQuery(params, null);
                    // The sign is computed over the same map used for the query, with SIGN_SALT
                    // and "#" as arguments. _sign itself is appended afterwards and so is not part
                    // of the signed data.
                    apiuri += "&_sign=" + NetworkUtils.buildSign(params, AppConstants.SIGN_SALT, "#");
                    // the query carries the token and the code, so only the endpoint is logged
                    Logger.e(TAG, "url=" + AppConstants.getBaseUrl() + AppConstants.ACCOUNT_CANCEL_API);
                    String result = NetworkUtils.responseToString(NetworkUtils.httpGet(apiuri));
                    Logger.e(TAG, "get find password data=" + result);
                    // A null response skips this block and reaches the generic failure message at
                    // the end of run.
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        String code = json.getString("code");
                        // The server code is compared as a string. A missing "code" key makes
                        // getString throw, which lands in the catch and then the generic failure.
                        if ("200".equals(code)) {
                            // Posted before the success message, so subscribers get the event even
                            // if this activity has already finished.
                            EventBus.getDefault().post(new EventKind());

                            handler.sendEmptyMessage(MSG_CANCEL_SUCCESS);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_CANCEL_FAILED;
                            // The server's "msg" text, or "" when it is absent. handleMessage
                            // shows the default failure text for an empty string.
                            msg.obj = JsonUtils.optString("msg", json, "");
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on a null response or any exception. Its obj is null, so the default
                // cancel_account_fail text is shown.
                handler.sendEmptyMessage(MSG_CANCEL_FAILED);
            }
        }).start();
    }

    private void requestSmsCode(final String phone) {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // The countdown starts before the request, so the button is disabled at once. A failure
        // message later re-enables it through resetSendCodeButton.
        startCountdown(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ServerApi.getRegisterCode(phone);
                    Logger.e(TAG, "get code data=" + result);
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        String code = json.getString("code");
                        if (code.equals("200")) {
                            // Stores the vkey from the response's data object in the static
                            // UserInfo.cachedSession. The confirm click checks this value and
                            // sends it as vkey. A missing data object throws, and the catch turns
                            // that into MSG_CODE_FAILED.
                            UserInfo.cachedSession = JsonUtils.getString("vkey", json.getJSONObject("data"));
                            handler.sendEmptyMessage(MSG_CODE_SENT);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_CODE_FAILED;
                            msg.obj = JsonUtils.optString("msg", json, "");
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Covers a null response and any parsing exception, with obj left null.
                handler.sendEmptyMessage(MSG_CODE_FAILED);
            }
        }).start();

    }

    private void initHeader() {
        try {
            headBackView = findViewById(R.id.head_back);
            headTitleView = (TextView) findViewById(R.id.head_title);
            headButtonView = (TextView) findViewById(R.id.head_button);

            headBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            headTitleView.setText(R.string.cancel_account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception while binding views is printed and the screen stays open.
     */
    private void initViews() {
        try {
            initHeader();

            phoneInput = (EditText) findViewById(R.id.numberInput);
            clearPhoneView = findViewById(R.id.clearAccountView);
            codeInput = (EditText) findViewById(R.id.codeInput);
            clearCodeView = findViewById(R.id.clearCodeView);
            sendCodeView = (TextView) findViewById(R.id.sendCode);
            confirmButton = (TextView) findViewById(R.id.button);

            clearCodeView.setOnClickListener(this);
            sendCodeView.setOnClickListener(this);
            confirmButton.setOnClickListener(this);

            String phone = UserInfo.getSavedAccount(getApplicationContext());
            // Without a saved account there is nothing to cancel, so the screen closes right after
            // the toast.
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(getApplicationContext(), R.string.login_invalid, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            phoneInput.setText(phone);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, CancelAccountActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing the queued tick stops a pending MSG_COUNTDOWN from calling startCountdown again
     * after the button has been re-enabled.
     */
    private void resetSendCodeButton() {
        if (handler != null) {
            handler.removeMessages(MSG_COUNTDOWN);
        }

        sendCodeView.setText(R.string.send_code);
        sendCodeView.setEnabled(true);
        sendCodeView.setSelected(false);
    }

    /**
     * The view's tag holds the next value to show. On the first call the button shows "60s", the
     * tag becomes 59 and a tick is queued for one second later. Each tick shows the tag and stores
     * one less. When the tick with tag 0 arrives, "0s" is set and then at once replaced by the
     * reset, about 60 seconds after the first call.
     */
    private void startCountdown(boolean firstTime) {
        try {
            int countdown = 60;
            if (firstTime) {
                sendCodeView.setEnabled(false);
                sendCodeView.setSelected(true);
            } else {
                // The tag is stored as an Integer and read back through toString and parseInt. A
                // missing tag throws, and the catch stops the countdown.
                countdown = Integer.parseInt(sendCodeView.getTag().toString());
            }
            sendCodeView.setText(countdown + "s");
            if (countdown > 0) {
                sendCodeView.setTag(countdown - 1);
                handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
            } else {
                resetSendCodeButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Worker results can arrive after the screen has closed. This check keeps them from
            // touching views or showing toasts.
            if (NetworkUtils.isActivityFinished(this)) {
                // the activity is gone, nothing to update
                return;
            }

            int what = msg.what;
            switch (what) {
                // Nothing to do: the countdown started by requestSmsCode is already running.
                case MSG_CODE_SENT: {
                    break;
                }
                case MSG_CODE_FAILED: {
                    // Stops the countdown so the user can request a code again right away.
                    resetSendCodeButton();
                    Toast toast;
                    // A null obj comes from the generic failure path, and an empty string comes
                    // from a server reply without "msg". Both show the default text.
                    if (msg.obj == null) {
                        toast = Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT);
                    } else {
                        String error = (String) msg.obj;
                        if (TextUtils.isEmpty(error)) {
                            toast = Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                }
                case MSG_COUNTDOWN: {
                    startCountdown(false);
                    break;
                }
                case MSG_CANCEL_SUCCESS: {
                    DialogUtils.dismissDialog(loadingDialog);
                    Toast.makeText(getApplicationContext(), R.string.cancel_account_succ, Toast.LENGTH_SHORT).show();
                    // On success the screen closes after the loading dialog is dismissed and the
                    // toast is shown.
                    finish();
                    break;
                }
                case MSG_CANCEL_FAILED: {
                    Toast toast;
                    // Same fallback as the code failure above: the server text is shown only when
                    // it is non-empty.
                    if (msg.obj == null) {
                        toast = Toast.makeText(getApplicationContext(), R.string.cancel_account_fail, Toast.LENGTH_SHORT);
                    } else {
                        String error = (String) msg.obj;
                        if (TextUtils.isEmpty(error)) {
                            toast = Toast.makeText(getApplicationContext(), R.string.cancel_account_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    DialogUtils.dismissDialog(loadingDialog);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            switch (id) {
                case R.id.clearCodeView: {
                    LoginActivity.clearText(codeInput);
                    break;
                }
                case R.id.sendCode: {
                    String phone = phoneInput.getText().toString().trim();
                    // A code is requested only when the number passes RegisterActivity's check.
                    if (RegisterActivity.checkPhoneNumber(getApplicationContext(), phone)) {
                        requestSmsCode(phone);
                    }
                    break;
                }
                case R.id.button: {
                    final String phone = phoneInput.getText().toString().trim();
                    final String code = codeInput.getText().toString().trim();

                    // All three checks must pass. The last one reads UserInfo.cachedSession, which
                    // a successful requestSmsCode fills here.
                    if (!RegisterActivity.checkPhoneNumber(getApplicationContext(), phone)
                            || !RegisterActivity.checkVerifyCode(getApplicationContext(), code)
                            || !RegisterActivity.checkVerifyKey(getApplicationContext(), UserInfo.cachedSession)) {
                        break;
                    }

                    // Phone and code are captured at click time, but the vkey is read from
                    // cachedSession again when the user confirms.
                    DialogUtils.showConfirmDialog(this, R.string.cancel_account_tips, new DialogUtils.DialogCallback() {
                        @Override
                        public void onCancel(View view, AlertDialog dialog) {
                            DialogUtils.dismissDialog(dialog);
                        }

                        @Override
                        public void onConfirm(View view, AlertDialog dialog) {
                            DialogUtils.dismissDialog(dialog);
                            submitCancelAccount(phone, UserInfo.cachedSession, code);
                        }
                    });

                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cancel_account);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any pending countdown tick. Worker results that arrive later are ignored by the
        // finished check in handleMessage.
        if (handler != null) {
            handler.removeMessages(MSG_COUNTDOWN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so the analytics agent records how long this page was visible.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
