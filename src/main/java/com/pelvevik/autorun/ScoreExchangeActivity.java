/*
 * Lets a user spend points on extra days of use, either for one device whose id comes from the
 * launching intent or for a VIP period when the intent sets the VIP flag. onCreate reads that
 * intent, builds the views and starts a background request for the per-day point cost. When that
 * cost is positive it fills a grid of day options. Picking an option or typing a count leads to a
 * confirmation dialog and then a signed exchange request on a worker thread. Worker code leaves
 * the views alone: it posts codes 1 to 4 through handler, and handleMessage updates the screen,
 * shows toasts and, on success, finishes with result 103.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.ScoreExchangeAdapter;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.MyGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

public class ScoreExchangeActivity extends BaseSwipeBackActivity implements View.OnClickListener, ScoreExchangeAdapter.OnItemSelectedListener, MessageListener {
    private static final String TAG = ScoreExchangeActivity.class.getSimpleName();
    /**
     * Intent keys shared by the two static starters and readIntentData, so a change to either
     * constant must go through all three to keep the extras matching.
     */
    private static final String EXTRA_DEVICE_ID = "device_id";
    private static final String EXTRA_EXCHANGE_VIP = "exchgange_vip";

    private TextView headTitleView, userNameView, scoreView;
    private View headBackView, scoreHelpView;
    private MyGridView gridView;
    private CommonLoadAnimView loadAnimView;
    private ScoreExchangeAdapter exchangeAdapter;
    private String deviceId;
    /**
     * Points per day of the selected mode, written by the load request. It is -1 when the response
     * lacks the field, and handleMessage treats any value of zero or less as a failed load.
     */
    private int score;
    /**
     * Message what values posted to handler: 1 score loaded, 2 load failed, 3 exchange succeeded,
     * 4 exchange failed. handleMessage switches on the literals 1 to 4, so these values must stay
     * in step with those cases.
     */
    private final int codeOne = 1, codeTwo = 2, codeThree = 3, codeFour = 4;
    /**
     * Blocking "please wait" dialog for an exchange request. It is dismissed by message 3 or 4 and
     * again in onDestroy.
     */
    private AlertDialog progressDialog = null;
    /**
     * Built with this activity, which implements MessageListener; handleMessage below switches on
     * the what values that worker threads post through it.
     */
    private Handler handler = new WeakHandler(this);
    private boolean exchangeVip = false;

    /**
     * Exchanges points for days on the device in deviceId using a signed GET. It posts 3 on a 200
     * code, and 4 carrying the server's msg for any other code. Without a network it only toasts
     * and never shows the progress dialog.
     */
    private void exchangeDays(final int days) {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        HttpHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", AppConstants.getToken());
                    params.put("id", AppConstants.getUserId());
                    params.put("tid", deviceId);
                    params.put("days", days + "");
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    // The sign is computed over the same map that produced the query, and it is
                    // appended after the query so that it never covers itself.
                    String url = AppConstants.getServerUrl() + AppConstants.SCORE_EXCHANGE_PATH + NetworkUtils.buildQuery(params, null);
                    url += "&_sign=" + NetworkUtils.makeSign(params, AppConstants.SIGN_KEY, "#");
                    // the full url carries the token, so only the endpoint is logged
                    Logger.e(TAG, "score exchange url=" + AppConstants.getServerUrl() + AppConstants.SCORE_EXCHANGE_PATH);
                    String httpData = NetworkUtils.toResponseString(NetworkUtils.httpGet(url));
                    Logger.e(TAG, "score exchange data=" + httpData);
                    if (httpData != null) {
                        JSONObject jData = new JSONObject(httpData);
                        String code = JsonUtils.getString("code", jData);
                        // A 200 response whose data field is missing makes getString throw, so
                        // control drops to the generic failure message 4 below even though the
                        // server accepted the request.
                        if ("200".equals(code)) {
                            String netUserInfo = jData.getString("data");
                            Logger.e(TAG, "exchange data=" + netUserInfo);
                            Message message = handler.obtainMessage();
                            message.what = codeThree;
                            handler.sendMessage(message);
                        } else {
                            // If msg is missing the exception skips the redirect and also ends in
                            // the empty message 4, which makes handleMessage show the stock
                            // failure text.
                            String msg = jData.getString("msg");
                            Message message = handler.obtainMessage();
                            message.what = codeFour;
                            message.obj = msg;
                            handler.sendMessage(message);
                            // Runs after the failure message has been queued, so the error toast
                            // is on its way even when this call sends the user to log in.
                            UserInfo.redirectOnLoginCodeAlt(ScoreExchangeActivity.this, code);
                        }
                        // Returning here keeps a handled response from also reaching the generic
                        // failure post at the end.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the body is null or any step above throws. obj stays null, so
                // handleMessage shows exchange_fail.
                handler.sendEmptyMessage(codeFour);
            }
        });
    }

    /**
     * VIP version of exchangeDays: it sends the token, the day count under the key "day" and a
     * timestamp as a POST form. There is no user or device id. Success and failure map to messages
     * 3 and 4 in the same way.
     */
    private void exchangeVipDays(final int days) {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        HttpHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", AppConstants.getToken());
                    params.put("day", days + "");
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    // The sign is computed before _sign is put into the map, so it covers only
                    // token, day and _ts. Moving the put above this line would change the signed
                    // content.
                    String sign = NetworkUtils.makeSign(params, AppConstants.SIGN_KEY, "#");
                    params.put("_sign", sign);
                    String url = AppConstants.getServerUrl() + AppConstants.VIP_EXCHANGE_PATH;
                    String httpData = HttpHelper.post(url, params);
                    Logger.e(TAG, "score exchange vip data=" + httpData);
                    if (httpData != null) {
                        JSONObject jData = new JSONObject(httpData);
                        String code = JsonUtils.getString("code", jData);
                        if ("200".equals(code)) {
                            String netUserInfo = jData.getString("data");
                            Logger.e(TAG, "exchange data=" + netUserInfo);
                            Message message = handler.obtainMessage();
                            message.what = codeThree;
                            handler.sendMessage(message);
                        } else {
                            String msg = jData.getString("msg");
                            Message message = handler.obtainMessage();
                            message.what = codeFour;
                            message.obj = msg;
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(ScoreExchangeActivity.this, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(codeFour);
            }
        });
    }

    /**
     * Loads the VIP per-day cost from the "val" field and the user's total points from "score". It
     * posts 1 on success or 2 on failure, including the no-network case, so the load view always
     * leaves its spinner.
     */
    private void loadVipScoreInfo() {
        Logger.e(TAG, "getScoreExchangeVipInfoFromNet");
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(codeTwo);
            return;
        }
        showLoading();
        HttpHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> mParamsMap = new HashMap<>();
                    mParamsMap.put("_ts", System.currentTimeMillis() + "");
                    mParamsMap.put("token", AppConstants.getToken());
                    String sign = NetworkUtils.makeSign(mParamsMap, AppConstants.SIGN_KEY, "#");
                    mParamsMap.put("_sign", sign);
                    String getUserScoreUrl = AppConstants.getServerUrl() + AppConstants.VIP_SCORE_INFO_PATH;
                    String httpData = HttpHelper.post(getUserScoreUrl, mParamsMap);
                    Logger.e(TAG, "request data=" + httpData);
                    if (!TextUtils.isEmpty(httpData)) {
                        JSONObject jData = new JSONObject(httpData);
                        // Unlike the exchange methods, this uses getString, so a response without
                        // code throws and ends in the plain failure message 2.
                        String code = jData.getString("code");
                        if ("200".equals(code)) {
                            JSONObject scoreObj = JsonUtils.getJSONObject("data", jData);
                            AppConstants.setScore(JsonUtils.getInt("score", scoreObj, 0));
                            score = JsonUtils.getInt("val", scoreObj, -1);
                            handler.sendEmptyMessage(codeOne);
                            return;
                        } else if (UserInfo.isForceLoginCode(code)) {
                            Message message = new Message();
                            message.what = codeTwo;
                            message.obj = getString(R.string.login_invalid);
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(ScoreExchangeActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(codeTwo);
                }
            }
        });
    }

    /**
     * Same flow as loadVipScoreInfo, but ServerApi builds the request for deviceId and the per-day
     * cost is read from "score_onehour".
     */
    private void loadScoreInfo() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(codeTwo);
            return;
        }
        showLoading();
        HttpHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String httpData = ServerApi.getScoreInfo(deviceId);
                    Logger.e(TAG, "get score data=" + httpData);
                    if (!TextUtils.isEmpty(httpData)) {
                        JSONObject jData = new JSONObject(httpData);
                        String code = jData.getString("code");
                        if ("200".equals(code)) {
                            JSONObject scoreObj = JsonUtils.getJSONObject("data", jData);
                            AppConstants.setScore(JsonUtils.getInt("score", scoreObj, 0));
                            score = JsonUtils.getInt("score_onehour", scoreObj, -1);
                            handler.sendEmptyMessage(codeOne);
                            return;
                        } else if (UserInfo.isForceLoginCode(code)) {
                            Message message = new Message();
                            message.what = codeTwo;
                            message.obj = getString(R.string.login_invalid);
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(ScoreExchangeActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(codeTwo);
                }
            }
        });
    }

    /**
     * Sets exchangeVip and deviceId from the intent. The VIP mode needs no device id, while the
     * device mode calls finish() when the id is missing or empty. deviceId is cleared first so
     * that a missing extra leaves it null.
     */
    private void readIntentData() {
        try {
            Intent startIntent = getIntent();
            exchangeVip = startIntent.getBooleanExtra(EXTRA_EXCHANGE_VIP, false);
            this.deviceId = null;
            if (startIntent.hasExtra(EXTRA_DEVICE_ID)) {
                this.deviceId = startIntent.getStringExtra(EXTRA_DEVICE_ID);
                Logger.e(TAG, "initData  deviceId=" + deviceId);
            }
            if (!exchangeVip && TextUtils.isEmpty(deviceId)) {
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initHeader() {
        try {
            this.headTitleView = findViewById(R.id.head_title);
            this.headBackView = findViewById(R.id.head_back);
            this.headBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // The title follows the mode read in readIntentData, which onCreate runs before
            // initViews.
            if (exchangeVip) {
                this.headTitleView.setText(R.string.score_exchange_vip);
            } else {
                this.headTitleView.setText(R.string.score_exchange);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {
        try {
            initHeader();
            this.userNameView = findViewById(R.id.userName);
            this.scoreView = findViewById(R.id.scoreView);
            this.scoreHelpView = findViewById(R.id.scoreHelp);
            this.gridView = findViewById(R.id.gridview);
            this.loadAnimView = findViewById(R.id.common_loadview);
            // Retry repeats the load for the current mode, which shows the spinner again and posts
            // a fresh 1 or 2.
            loadAnimView.setOnRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (exchangeVip) {
                        loadVipScoreInfo();
                    } else {
                        loadScoreInfo();
                    }
                }
            });
            this.scoreHelpView.setOnClickListener(this);
            // Shows the cached user name and point total right away, before the network load
            // updates them through message 1.
            refreshUserInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the confirmation text from the per-day cost times the chosen days: with score 10 and
     * day 3 the template gets "30" and "3". On confirm it dismisses the dialog and starts the
     * exchange request that matches the mode.
     */
    private void confirmExchange(Activity context, final int day) {
        String score_tip = getString(R.string.score_exchange_confirm);
        // The product uses int arithmetic, and both numbers are passed as strings to the
        // template's two placeholders.
        score_tip = String.format(score_tip, (score * day) + "", day + "");
        DialogUtils.showConfirmDialog(context, R.string.notice, score_tip, new DialogUtils.DialogCallback() {
            @Override
            public void onCancel(View view, AlertDialog dlg) {
                if (dlg != null) {
                    dlg.dismiss();
                }
            }

            @Override
            public void onConfirm(View view, AlertDialog mAlertDialog) {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                if (exchangeVip) {
                    exchangeVipDays(day);
                } else {
                    exchangeDays(day);
                }
            }
        });
    }

    /**
     * Shows a dialog for typing a day count, then passes a positive count to confirmExchange. It
     * returns the dialog, or null if building it throws; onItemSelected ignores the return value.
     */
    private AlertDialog showInputDialog(final Context context) {
        AlertDialog alertDialog = null;
        try {
            final AlertDialog _alertDialog = new AlertDialog.Builder(context).create();
            LinearLayout scoreDialog = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dlg_input_exchange_time_layout, null);
            TextView dlg_title = scoreDialog.findViewById(R.id.dlg_title);
            final EditText tmeInput = scoreDialog.findViewById(R.id.tmeInput);
            TextView dlg_cancel = scoreDialog.findViewById(R.id.dlg_cancel);
            TextView dlg_confirm = scoreDialog.findViewById(R.id.dlg_confirm);
            dlg_title.setText(R.string.please_input_exchange_time);
            dlg_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_alertDialog != null) {
                        _alertDialog.dismiss();
                    }
                }
            });
            dlg_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String timeStr = tmeInput.getText().toString().trim();
                        if (TextUtils.isEmpty(timeStr)) {
                            Toast.makeText(context, R.string.please_input_exchange_time, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Text that is not a number, or that lies outside int range, makes
                        // parseInt throw. The catch below only prints it, so the dialog stays open
                        // with no toast because the dismiss step has not been reached.
                        int day = Integer.parseInt(timeStr);
                        // Zero and negative counts are refused here, so confirmExchange only ever
                        // receives a day of at least 1.
                        if (day <= 0) {
                            Toast.makeText(context, R.string.please_input_correct_exchange_time, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (_alertDialog != null) {
                            _alertDialog.dismiss();
                        }
                        //confirm
                        confirmExchange(ScoreExchangeActivity.this, day);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // show() comes before setContentView because AlertDialog installs its own layout while
            // it is first shown. Setting the custom view afterwards replaces that layout instead
            // of being overwritten by it.
            _alertDialog.show();
            Window dlgWindow = _alertDialog.getWindow();
            dlgWindow.setGravity(Gravity.NO_GRAVITY);
            dlgWindow.setContentView(scoreDialog);
            _alertDialog.setCanceledOnTouchOutside(false);
            // let the EditText in the dialog get focus and show the soft keyboard
            _alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            _alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog = _alertDialog;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return alertDialog;
    }

    /**
     * Opens the VIP exchange with pageId as the request code. No device id is sent, which
     * readIntentData accepts only in VIP mode.
     */
    public static void startVipExchange(Activity activity, int pageId) {
        try {
            Intent tvExchangeIntent = new Intent(activity, ScoreExchangeActivity.class);
            tvExchangeIntent.putExtra(EXTRA_EXCHANGE_VIP, true);
            activity.startActivityForResult(tvExchangeIntent, pageId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the exchange for one device, with a fixed request code of 0x69. The caller learns of a
     * successful exchange through result code 103.
     */
    public static void startExchange(Activity activity, String deviceId) {
        try {
            Intent tvExchangeIntent = new Intent(activity, ScoreExchangeActivity.class);
            tvExchangeIntent.putExtra(EXTRA_DEVICE_ID, deviceId);
            tvExchangeIntent.putExtra(EXTRA_EXCHANGE_VIP, false);
            activity.startActivityForResult(tvExchangeIntent, 0x69);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    /**
     * With no current user both labels show their templates filled with an empty string. Otherwise
     * the score label shows the bare stored total without its template.
     */
    private void refreshUserInfo() {
        try {
            if (AppConstants.currentUser == null) {
                String name_tip = getString(R.string.score_detail_name);
                userNameView.setText(String.format(name_tip, ""));
                String score_tip = getString(R.string.score_detail_score);
                scoreView.setText(String.format(score_tip, ""));
                return;
            }
            MyCenterFragment.showUserName(userNameView);
            Logger.e(TAG, "user score=" + AppConstants.getScore());
            scoreView.setText(AppConstants.getScore() + "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Returns early when isActivityFinished reports the activity as finished, so a reply
            // that arrives late does not touch views or dialogs.
            if (NetworkUtils.isActivityFinished(this)) {
                return;
            }
            // Runs for every code, so messages 3 and 4 also clear any load spinner that is still
            // showing.
            hideLoading();
            switch (msg.what) {
                case 1:
                    // The adapter is created only for a positive cost, which is why onItemSelected
                    // treats a null adapter as "no options loaded".
                    if (score > 0) {
                        exchangeAdapter = new ScoreExchangeAdapter(getApplicationContext(), score);
                        exchangeAdapter.setOnItemSelectedListener(this);
                        gridView.setAdapter(exchangeAdapter);
                    } else {
                        loadAnimView.showLoadFail();
                    }
                    refreshUserInfo();
                    break;
                case 2:
                    loadAnimView.showLoadFail();
                    if (msg.obj != null) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    DialogUtils.dismissDialog(progressDialog);
                    Toast.makeText(getApplicationContext(), R.string.exchange_succ, Toast.LENGTH_SHORT).show();
                    // Result 103 tells the activity that started this one that an exchange went
                    // through.
                    setResult(103);
                    finish();
                    break;
                case 4:
                    // obj is null for the empty messages sent when a request threw or returned no
                    // body; an empty server msg gets the same stock text.
                    if (msg.obj == null) {
                        Toast.makeText(getApplicationContext(), R.string.exchange_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String errMsg = (String) msg.obj;
                        if (TextUtils.isEmpty(errMsg)) {
                            Toast.makeText(getApplicationContext(), R.string.exchange_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    DialogUtils.dismissDialog(progressDialog);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(int position) {
        if (exchangeAdapter != null) {
            if (exchangeAdapter.isCustomInput(position)) {
                showInputDialog(this);
            } else {
                confirmExchange(this, exchangeAdapter.getDays(position));
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.please_select_score_exchange, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.scoreHelp) {
                MyInviteActivity.openRule(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: readIntentData sets exchangeVip, which initViews uses for the title
        // and the retry action, and the mode check below then picks which load to start.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_exchange);
        readIntentData();
        initViews();

        if (exchangeVip) {
            loadVipScoreInfo();
        } else {
            loadScoreInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still open when the activity is destroyed mid-request,
        // and drops the reference to it.
        DialogUtils.dismissDialog(progressDialog);
        progressDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng analytics session tracking: this call pairs with MobclickAgent.onResume in
        // onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
