/*
 * Lets a signed-in user redeem a device authorization code. The user must first tick the agreement
 * box and then enter a non-empty code. submitAuthCode posts the code from a background task and
 * reports the outcome to the handler as MSG_SUCCESS or MSG_FAIL. handleMessage then runs on the
 * handler's thread: it closes the progress dialog and shows a toast. On success it also sets
 * RESULT_OK, posts an EventBase on the default EventBus and finishes.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventBase;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

public class ReceiveAuthDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener,
        MessageListener {
    private final String TAG = ReceiveAuthDeviceActivity.class.getSimpleName();

    private TextView titleView;
    private View backView;
    private TextView rightButton;

    private EditText codeInput;
    private View receiveButton;

    private ImageView agreeCheck;
    private View agreeView2;
    private View agreementLink;

    private AlertDialog progressDialog;

    /**
     * These are the message "what" codes that the background request sends and handleMessage
     * switches on.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;

    /**
     * The handler is built with this activity as its MessageListener, and its messages are
     * received by handleMessage below.
     */
    private Handler handler = new WeakHandler(this);

    @Override
    public void handleMessage(Message message) {
        try {
            // Results that arrive after the activity has finished are dropped. Otherwise the
            // progress dialog is dismissed for either outcome.
            if (NetworkUtils.isActivityFinished(this))
                return;
            DialogUtils.dismissDialog(progressDialog);
            progressDialog = null;
            switch (message.what) {
                case MSG_SUCCESS:
                    setResult(RESULT_OK);
                    Toast.makeText(getApplicationContext(), R.string.auth_succ, Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new EventBase());
                    finish();
                    break;
                case MSG_FAIL:
                    Toast toast = null;
                    Object obj = message.obj;
                    // The server's "msg" text is shown when the request supplied it. An empty
                    // MSG_FAIL carries no obj, so the generic auth_fail text is shown instead.
                    if (obj instanceof String) {
                        String msg = (String) obj;
                        toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.auth_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitAuthCode(final String authCode) {
        // The network check comes before the dialog opens, so no progress dialog is left showing
        // when offline.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();

                    // The current user name is sent as the token, alongside a millisecond
                    // timestamp in _ts.
                    String token = AppConstants.getCurrentUserName();
                    params.put("token", token);
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));

                    JSONObject data = new JSONObject();
                    params.put("act", "code_auth");
                    data.put("auth_code", authCode);
                    // The data field is itself a JSON string, for example code "AB12" is sent as
                    // {"auth_code":"AB12"}.
                    params.put("data", data.toString());

                    String salt = AppConstants.SIGN_SALT;
                    String sign = "#";

                    String url = AppConstants.getBaseUrl() + AppConstants.TERM_AUTH_API;
                    String result = HttpHelper.post(url, params);
                    Logger.e(TAG, "receive auth device data=" + result);
                    if (result != null) {
                        JSONObject object = new JSONObject(result);
                        String code = JsonUtils.getString("code", object);
                        // The code field is compared as the string "200", so any other value, or a
                        // missing one, counts as failure.
                        if ("200".equals(code)) {
                            Logger.e(TAG, "receice auth device succ");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_SUCCESS;
                            handler.sendMessage(msg);
                        } else {
                            // If the reply has no "msg", getString throws. The catch block then
                            // leads to the generic failure message, and the redirect below is
                            // skipped.
                            String msg = object.getString("msg");
                            Message resultMsg = handler.obtainMessage();
                            resultMsg.what = MSG_FAIL;
                            resultMsg.obj = msg;
                            handler.sendMessage(resultMsg);

                            // After the failure message is queued, the server code is passed on so
                            // the user can be redirected when it calls for signing in again.
                            UserInfo.redirectOnLoginCodeAlt(ReceiveAuthDeviceActivity.this, code);
                        }
                        // Returning here keeps the fallback failure message from being sent a
                        // second time.
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is reached when the reply is null or when posting or parsing throws. The
                // message carries no text, so the generic failure toast is shown.
                handler.sendEmptyMessage(MSG_FAIL);
            }
        });

    }

    private void checkIntent() {
        try {
            Intent intent = getIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initHeader() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);

            backView = findViewById(R.id.head_back);
            rightButton = (TextView) findViewById(R.id.head_button);
            titleView.setText(R.string.device_auth_code);
            backView.setOnClickListener(this);
            // INVISIBLE hides the header button but keeps its space in the layout.
            rightButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            initHeader();
            codeInput = (EditText) findViewById(R.id.editText);
            receiveButton = findViewById(R.id.receiveView);
            agreeCheck = (ImageView) findViewById(R.id.agreeView1);
            agreeView2 = (View) findViewById(R.id.agreeView2);
            agreementLink = findViewById(R.id.agreeView3);
            agreeCheck.setOnClickListener(this);
            agreeView2.setOnClickListener(this);
            agreementLink.setOnClickListener(this);

            receiveButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, ReceiveAuthDeviceActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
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
                case R.id.agreeView1:
                case R.id.agreeView2:
                    // The checkbox and its label both toggle the same selected state, which is the
                    // only record of agreement.
                    if (agreeCheck.isSelected())
                        agreeCheck.setSelected(false);
                    else
                        agreeCheck.setSelected(true);
                    break;
                case R.id.agreeView3:
                    DeviceAuthAgreementActivity.start(this);
                    break;
                case R.id.receiveView:
                    // Agreement is checked before the code, so an unticked box is reported even
                    // when the input is empty.
                    if (!agreeCheck.isSelected()) {
                        Toast.makeText(getApplicationContext(), R.string.need_agree_blue_icloud_auth_agreement,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Input is trimmed first, so a code of only spaces counts as empty and nothing
                    // is submitted.
                    String authCode = codeInput.getText().toString().trim();
                    if (TextUtils.isEmpty(authCode))
                        Toast.makeText(getApplicationContext(), R.string.please_input_auth_code, Toast.LENGTH_SHORT).show();
                    else {
                        submitAuthCode(authCode);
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
        setContentView(R.layout.activity_receive_auth_device);
        checkIntent();
        initViews();

    }

}
