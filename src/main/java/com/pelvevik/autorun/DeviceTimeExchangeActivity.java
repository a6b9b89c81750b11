/*
 * Lets the user redeem a time code for one specific device, whose id arrives as an intent extra.
 * onCreate reads the id first and finishes when it is missing, then wires the views. A tap on the
 * activate button sends the trimmed text as one signed GET on a new thread. Results return through
 * TimeExchangeHandler to handleMessage on the main thread, which dismisses the shared progress
 * dialog and shows a toast, and on success sets RESULT_OK and closes.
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

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceTimeExchangeActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private View backButton;
    private TextView titleView;
    private EditText codeEditText;
    private TextView activateButton;
    /**
     * Request code the caller matches in onActivityResult; a successful redemption returns
     * RESULT_OK.
     */
    public static final int REQUEST_CODE_TIME_EXCHANGE = 0xc9;
    private static final String EXTRA_DEVICE_ID = "device_id";
    /**
     * Filled by loadDeviceId from the intent and sent as the tid parameter.
     */
    private String deviceId;
    private final String TAG = DeviceTimeExchangeActivity.class.getSimpleName();

    private final int MSG_SUCCESS = 0x1;
    private final int MSG_FAILURE = 0x2;
    private AlertDialog progressDialog = null;

    /**
     * A null context is ignored, and a failure to start is swallowed.
     */
    public static void startForResult(Activity context, String deviceId) {

        if (context == null) {
            return;
        }

        try {
            Intent intent = new Intent(context, DeviceTimeExchangeActivity.class);
            intent.putExtra(EXTRA_DEVICE_ID, deviceId);
            context.startActivityForResult(intent, REQUEST_CODE_TIME_EXCHANGE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as startForResult.
     */
    public static void start3(Activity context, String deviceId) {
        startForResult(context, deviceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_time_exchange);

        // Must run before initViews. finish() inside it does not stop onCreate, so the views are
        // still set up on a screen that is closing.
        loadDeviceId();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtils.dismissDialog(progressDialog);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void handleMessage(Message msg) {
        try {
            // Drops results for a finished screen, so nothing is shown after the user has left.
            if (NetworkUtils.isActivityFinished(DeviceTimeExchangeActivity.this)) {
                return;
            }
            switch (msg.what) {
                case MSG_SUCCESS:
                    DialogUtils.dismissDialog(progressDialog);
                    Toast.makeText(DeviceTimeExchangeActivity.this.getApplicationContext(),
                            R.string.exchange_succ, Toast.LENGTH_SHORT).show();
                    codeEditText.setText("");
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_FAILURE:
                    // Uses the server's msg text when it is non-empty, otherwise the generic
                    // failure string.
                    if (msg.obj != null) {
                        String error = (String) msg.obj;
                        if (TextUtils.isEmpty(error)) {
                            Toast.makeText(DeviceTimeExchangeActivity.this.getApplicationContext(),
                                    R.string.exchange_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceTimeExchangeActivity.this.getApplicationContext(), error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(DeviceTimeExchangeActivity.this.getApplicationContext(),
                                R.string.exchange_fail, Toast.LENGTH_SHORT).show();
                    }
                    DialogUtils.dismissDialog(progressDialog);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static with a weak reference, so pending messages do not hold the activity; messages are
     * dropped once it has been collected.
     */
    private static class TimeExchangeHandler extends Handler {
        private final WeakReference<DeviceTimeExchangeActivity> activityRef;

        public TimeExchangeHandler(DeviceTimeExchangeActivity activeActivity) {
            this.activityRef = new WeakReference<DeviceTimeExchangeActivity>(activeActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceTimeExchangeActivity a = activityRef.get();
            if (a != null) {
                a.handleMessage(msg);
            }
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so messages sent from the worker
     * thread are handled there.
     */
    private final TimeExchangeHandler handler = new TimeExchangeHandler(this);

    /**
     * Offline only shows a toast. Otherwise each call starts its own thread, builds the signed GET
     * with the device id as tid, and sends exactly one message back. The generic MSG_FAILURE at
     * the end covers a null response and any exception.
     */
    private void exchangeCode(final String code) {
        if (!NetworkUtils.isNetworkAvailable(DeviceTimeExchangeActivity.this.getApplicationContext())) {
            Toast.makeText(DeviceTimeExchangeActivity.this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        progressDialog = DialogUtils.showProgressDialog(DeviceTimeExchangeActivity.this, R.string.please_wait);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("token", AppConstants.getCurrentUserName());
                    map.put("uid", AppConstants.getCurrentUserAccount());
                    map.put("code", code);
                    map.put("tid", deviceId);
                    // The timestamp is included in the signed map, so the signature differs per
                    // request.
                    map.put("_ts", String.valueOf(System.currentTimeMillis()));

                    String exchangeUrl = AppConstants.getBaseUrl() + AppConstants.EXCHANGE_TERM_TIME_CODE_API
                            + NetworkUtils.buildQueryString(map, null) + "&_sign="
                            + NetworkUtils.computeSign(map, AppConstants.SIGN_SALT, "#");
                    // the full URL carries the token, so only the endpoint is logged
                    Logger.e(TAG, "exchange device time url=" + AppConstants.getBaseUrl()
                            + AppConstants.EXCHANGE_TERM_TIME_CODE_API);
                    String exchangeData = NetworkUtils.readResponse(NetworkUtils.httpGet(exchangeUrl));
                    Logger.e(TAG, "exchange device time data=" + exchangeData);
                    if (exchangeData != null) {
                        JSONObject json = new JSONObject(exchangeData);
                        // Shadows the parameter, so from here code is the response status.
                        String code = JsonUtils.getString("code", json);
                        if ("200".equals(code)) {
                            // If data is absent, getString throws and the catch reports the
                            // generic failure instead of success.
                            String data = json.getString("data");
                            Logger.e(TAG, "exchange deviceId=" + data);
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_SUCCESS;
                            handler.sendMessage(msg);
                            return;
                        } else {
                            String msg = json.getString("msg");
                            Message message = handler.obtainMessage();
                            message.what = MSG_FAILURE;
                            message.obj = msg;
                            handler.sendMessage(message);
                            // Receives the server's status code after the failure toast has been
                            // queued.
                            UserInfo.redirectOnLoginCodeAlt(DeviceTimeExchangeActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_FAILURE);
            }
        }).start();
    }

    /**
     * A missing or empty id shows the failure toast and closes the screen, since the request needs
     * a device.
     */
    private void loadDeviceId() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(EXTRA_DEVICE_ID)) {
                deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            Toast.makeText(getApplicationContext(), R.string.exchange_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initViews() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backButton = findViewById(R.id.head_back);

            codeEditText = (EditText) findViewById(R.id.codeEditText);
            activateButton = (TextView) findViewById(R.id.jihuo);

            titleView.setText(R.string.device_detail_code_exchange_time);
            backButton.setOnClickListener(this);
            activateButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the device screen, the whole trimmed text is sent as a single code, even if it spans
     * several lines.
     */
    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.head_back) {
                finish();
            } else if (id == R.id.jihuo) {
                String codes = codeEditText.getText().toString().trim();
                if (TextUtils.isEmpty(codes)) {
                    Toast.makeText(this.getApplicationContext(), R.string.please_input_time_exchange_code,
                            Toast.LENGTH_SHORT).show();
                } else {
                    exchangeCode(codes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
