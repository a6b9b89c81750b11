/*
 * Base activity for paid purchases. It reads device and type data from the launching intent, asks
 * the server for an order on a worker thread, and hands that order to the payment SDK. Each pay
 * method follows the same path: show a progress dialog, build a signed GET request, read the JSON
 * code, then either post a failure or notice message or call doPay and post MSG_PAY_START. The SDK
 * listener posts the final outcome to the handler and calls one of the abstract hooks that
 * subclasses implement. deviceId and orderId are shared between the worker threads,
 * requestBuyDeviceId and the listener, and they are cleared at the start of each attempt and on
 * cancel or failure.
 */
package com.pelvevik.autorun;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.ProductInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.lgshouyou.analysis.Analytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付相关功能的基类
 */
public abstract class BasePaymentActivity extends BaseSwipeBackActivity {
    /**
     * TODO INFO 支付需传递的数据 S
     */
    public String deviceType; // 设备类型
    /**
     * Set only when the launching intent carries EXTRA_SUBJECT_DEV_TYPE; when it is non-empty, the
     * order requests also send gameId.
     */
    public String subjectDevType; // 设备子类型
    /**
     * Read only alongside subjectDevType and never reset by readIntentExtras, so it keeps its old
     * value when that extra is absent. It is sent only when subjectDevType is non-empty.
     */
    public String gameId; // 游戏id
    /**
     * Sent as dev_type by payBatch and as new_dev_type by payUpgrade; null when the intent lacks
     * EXTRA_DEV_TYPE_ID.
     */
    public String devTypeId; // 设备类型id
    /**
     * When null or empty, payWithPackage first asks the server to allocate a device id; otherwise
     * every id here goes into the order's pid array.
     */
    public ArrayList<String> deviceIdList = null; // 购买的设备列表
    /**
     * Written by requestBuyDeviceId on the worker thread: the server's data on code 200, or null
     * on an exception. Cleared by resetPayState.
     */
    public String deviceId; // 购买分配到的设备id
    /**
     * Order number from the last successful order request; set on the worker thread and cleared on
     * each new attempt and on SDK cancel or failure.
     */
    private String orderId; // 下了单的订单
    /**
     * TODO INFO 支付需传递的数据 E
     */
    private final String tag = BasePaymentActivity.class.getSimpleName();
    /**
     * Handler message codes. They share one switch in dispatchMessage with RESULT_PAY_SUCCESS, so
     * all values must stay distinct. MSG_NOTICE_LOCAL and MSG_PAY_CANCEL reuse the numbers of
     * RESULT_NOTICE_LOCAL and RESULT_PAY_CANCEL.
     */
    private final int MSG_PAY_START = 101, MSG_PAY_FAILED = 102, MSG_PAY_FAILED_CALLBACK = 104,
            MSG_NOTICE_LOCAL = 105, MSG_PAY_CANCEL = 106, MSG_GO_HANDLE = 107;
    /**
     * Used both as the result code passed to setResult and as the handler message that triggers
     * that call.
     */
    public static final int RESULT_PAY_SUCCESS = 103;
    public static final int RESULT_NOTICE_LOCAL = 105;
    public static final int RESULT_PAY_CANCEL = 106;
    /**
     * Shown by each pay method before its worker thread starts. Dismissed on pay start, on
     * failure, before the go-handle dialog and in onDestroy.
     */
    private AlertDialog progressDialog = null; // 支付中的对话框
    /**
     * Created while the activity is constructed, so it runs on that thread's looper (the main
     * thread) and lets worker threads hand UI work back.
     */
    private Handler handler = new MessageHandler(this);
    /**
     * Intent extra keys shared by the static builders and readIntentExtras.
     */
    public static final String EXTRA_DEVICE_TYPE = "device_type";
    public static final String EXTRA_DEV_TYPE_ID = "dev_type_id";
    /**
     * Written by putPayExtras; readIntentExtras in this class does not read it.
     */
    public static final String EXTRA_ONEKEY_PAY = "is_onekey_pay";
    /**
     * The builders below do not write this key. readIntentExtras picks it up, together with
     * EXTRA_GAME_ID, when a caller adds them.
     */
    public static final String EXTRA_SUBJECT_DEV_TYPE = "subject_dev_type";
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String EXTRA_DEVICE_ID_LIST = "device_id_list";

    // 设置是否处于支付中的状态
    public abstract void setLoadingState(boolean loadingState);

    // 设备ID数组是否有数据
    public boolean hasDeviceIds() {
        // An empty list counts the same as null, as happens with buildOnekeyIntent and a null
        // DeviceInfo list.
        return deviceIdList != null && deviceIdList.size() > 0;
    }

    // 支付失败时回调
    public abstract void onPayFailed2();

    /**
     * 支付sdk的回调
     */
    private ZenviTraSDKCommon.UserPayResultListener payResultListener = new ZenviTraSDKCommon.UserPayResultListener() {
        // Listener passed to every doPay call. Each outcome posts a message to the handler and
        // then calls the matching abstract hook, so the hook runs on whatever thread the SDK calls
        // back on, while the activity-level handling runs later on the handler's thread.
        @Override
        public void onPaySuccess() {

            Logger.e(tag, "onPaySuccess 支持成功");
            Analytics.getInstance().onEvent("pay_order", "1");
            if (handler != null) {
                // Posting RESULT_PAY_SUCCESS makes dispatchMessage set the success result and
                // finish the activity; deviceId and orderId are not cleared on this path.
                handler.sendEmptyMessage(RESULT_PAY_SUCCESS);
            }
            onPaySucceeded();
        }

        @Override
        public void onPayCancel() {
            // Clears deviceId and orderId so a retry does not start with the cancelled order.
            resetPayState();
            Analytics.getInstance().onEvent("pay_order", "0");
            if (handler != null) {
                // MSG_PAY_CANCEL has no case in dispatchMessage, so it reaches default and returns
                // without changing the loading state; the visible reaction is left to
                // onPayCancelled.
                handler.sendEmptyMessage(MSG_PAY_CANCEL);
            }
            onPayCancelled();
        }

        @Override
        public void onPayFailed() {
            resetPayState();
            Analytics.getInstance().onEvent("pay_order", "0");
            if (handler != null) {
                // MSG_PAY_FAILED_CALLBACK also falls to the default case; onPayFailed2 does the
                // visible handling.
                handler.sendEmptyMessage(MSG_PAY_FAILED_CALLBACK);
            }
            onPayFailed2();
        }
    };

    // 支付取消时回调
    public abstract void onPayCancelled();

    // 支付成功
    public abstract void onPaySucceeded();


    // 静态方法创建支付的intent
    public static Intent buildPayIntent(Intent intent, String deviceType, String devTypeId) {
        // Passes no device list, so the launched activity reads deviceIdList as null and
        // payWithPackage requests a new device id.
        return putPayExtras(intent, null, deviceType, devTypeId, false);
    }

    // 静态方法创建单个设备支付的intent
    public static Intent buildSingleDeviceIntent(Intent intent, String id, String deviceType, String devTypeId) {
        // Wraps the single id in a one-element list so the receiver treats it like any other list
        // of existing devices.
        ArrayList<String> deviceIdList = new ArrayList<String>();
        deviceIdList.add(id);
        return putPayExtras(intent, deviceIdList, deviceType, devTypeId, false);
    }

    private static Intent putPayExtras(Intent intent, ArrayList<String> deviceIdList, String deviceType,
                                       String devTypeId, boolean isOnekeyPay) {
        // A null intent is returned as is, with no extras.
        if (intent == null) {
            return intent;
        }
        // The list extra is added only when a list is given, so a missing extra later reads as
        // null rather than as an empty list.
        if (deviceIdList != null) {
            intent.putExtra(EXTRA_DEVICE_ID_LIST, deviceIdList);
        }
        intent.putExtra(EXTRA_ONEKEY_PAY, isOnekeyPay);
        intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
        intent.putExtra(EXTRA_DEV_TYPE_ID, devTypeId);
        return intent;
    }

    // 静态方法创建批量设备支付的intent
    public static Intent buildOnekeyIntent(Intent intent, List<DeviceInfo> deviceInfoList, String deviceType,
                                           String devTypeId) {
        // Collects each DeviceInfo id in order; a null list yields an empty list, which
        // hasDeviceIds treats as having no devices. For two devices with ids a and b, the extra is
        // [a, b].
        ArrayList<String> deviceIdList = new ArrayList<String>();
        for (int i = 0; deviceInfoList != null && i < deviceInfoList.size(); i++) {
            deviceIdList.add(deviceInfoList.get(i).getId());
        }
        return putPayExtras(intent, deviceIdList, deviceType, devTypeId, true);
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a finished activity in memory.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<BasePaymentActivity> activityRef;

        public MessageHandler(BasePaymentActivity activity) {

            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after the activity has been collected are dropped.
            BasePaymentActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    // 处理支付相关的Message
    private void dispatchMessage(Message msg) {
        // Runs on the handler thread. Cases that return skip the final setLoadingState(false);
        // cases that break reach it.
        try {
            // When NetworkUtils reports the activity as destroyed, every late message is dropped,
            // so no toast or dialog is shown for a dead window.
            if (NetworkUtils.isActivityDestroyed(this)) {
                return;
            }
            switch (msg.what) {
                // Sent after doPay was called. The progress dialog gives way to the subclass's own
                // loading state, which stays on until a later message clears it.
                case MSG_PAY_START: {
                    setLoadingState(true);
                    DialogUtils.dismissDialog(progressDialog);
                    return;
                }
                case MSG_PAY_FAILED: {
                    DialogUtils.dismissDialog(progressDialog);
                    // The obj is either a server message or null, and a null or empty value falls
                    // back to the generic failure text. For example, a failure after an exception
                    // posts no obj and shows R.string.pay_fail.
                    Object object = msg.obj;
                    Toast toast = null;
                    if (object == null) {
                        toast = Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
                    } else {
                        String message = (String) object;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                }
                // Sets the success result with an empty Intent and closes, so a caller that
                // started this activity for a result receives RESULT_PAY_SUCCESS.
                case RESULT_PAY_SUCCESS: {
                    setResult(RESULT_PAY_SUCCESS, new Intent());
                    finish();
                }
                return;
                // Server code 2012: shows its message, then posts RESULT_PAY_SUCCESS so the
                // activity ends exactly as it does after a paid order. onDestroy dismisses the
                // progress dialog when the activity finishes.
                case MSG_NOTICE_LOCAL: {
                    String message = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessage(RESULT_PAY_SUCCESS);
                }
                return;
                // Server code 5024 from payBatch: asks whether to open the order records.
                // Confirming dismisses the dialog and starts MyOrderRecordActivity without
                // finishing this one.
                case MSG_GO_HANDLE: {
                    DialogUtils.dismissDialog(progressDialog);
                    String message = (String) msg.obj;
                    DialogUtils.showConfirmDialog(this, message, getString(R.string.dlg_cancel), getString(R.string.go_handle),
                            new DialogUtils.DialogCallback() {

                                @Override
                                public void onCancel(View v, AlertDialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onConfirm(View v, AlertDialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    MyOrderRecordActivity.start(BasePaymentActivity.this);
                                }
                            });
                }
                break;
                // Covers MSG_PAY_CANCEL and MSG_PAY_FAILED_CALLBACK, which need no UI work here.
                default:
                    return;
            }
            // Reached only after MSG_PAY_FAILED and MSG_GO_HANDLE, and ends the subclass's loading
            // state.
            setLoadingState(false);
        } catch (Exception e) {
            // Any exception inside a case, such as a ClassCastException from msg.obj, is only
            // printed.
            e.printStackTrace();
        }
    }

    // 请求获取设备ID的
    private String requestBuyDeviceId(String packageId) {
        // Runs on the payWithPackage worker thread. Returns the server's msg when the code is not
        // 200 and null otherwise; the allocated id comes back through the deviceId field, not
        // through the return value.
        String customMessage = null;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AppConstants.getToken());
            params.put("uid", AppConstants.getUid());
            params.put("type", deviceType);
            // The timestamp is part of the signed params, so the signature changes with each
            // request time.
            params.put("_ts", String.valueOf(System.currentTimeMillis()));
            params.put("pid", packageId);
            // dev_type and gameid are sent only when subjectDevType is non-empty.
            if (!TextUtils.isEmpty(subjectDevType)) {
                params.put("dev_type", subjectDevType);
                params.put("gameid", gameId);
            }
            params.put("spid", AppConstants.getSpid(getApplicationContext()));
            // The query string and the signature are built from the same map, so a parameter must
            // be added before these two calls to be signed. _sign itself is appended afterwards
            // and is not part of the signed set.
            String paramStr = NetworkUtils.buildQueryString(params, null);
            String sign = NetworkUtils.signParams(params, AppConstants.SIGN_KEY, "#");
            String url = AppConstants.getBaseUrl() + AppConstants.URL_GET_DEVICE_ID + paramStr + "&_sign=" + sign;
            Logger.e(tag, "url=" + url);
            String result = NetworkUtils.executeRequest(NetworkUtils.buildGetRequest(url));
            Logger.e(tag, "get equipment id data=" + result);
            // A null result leaves deviceId as the caller set it (null) and returns null, so the
            // caller shows the generic failure.
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                String code = JsonUtils.getString("code", jsonObject);
                if ("200".equals(code)) {
                    // A missing data field gives an empty string, which the caller treats as a
                    // failure, just like null.
                    deviceId = JsonUtils.optString("data", jsonObject, "");
                    Logger.e(tag, "购买分配到的id:" + deviceId);
                } else {
                    Logger.e(tag, "请求分配设备id失败");
                    // The msg is returned for the failure toast, and the code is also passed to
                    // UserInfo.handleErrorCode.
                    customMessage = JsonUtils.optString("msg", jsonObject, "");
                    UserInfo.handleErrorCode(this, code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse or network exception, deviceId is forced to null so the caller reports
            // failure.
            deviceId = null;
        }
        return customMessage;
    }

    // 设备id数组的个数
    private int getDeviceIdCount() {
        // A null list counts as zero devices.
        if (deviceIdList != null) {
            return deviceIdList.size();
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read as soon as super.onCreate returns, so a subclass that calls
        // super.onCreate first finds these fields already filled.
        readIntentExtras();
    }

    // 读取intent中的数据
    private void readIntentExtras() {
        try {
            // Each field is reset before its extra is checked, so an absent extra leaves null
            // rather than an old value; gameId is the one field not reset.
            Intent intent = getIntent();
            deviceType = null;
            if (intent.hasExtra(BasePaymentActivity.EXTRA_DEVICE_TYPE)) {
                deviceType = intent.getStringExtra(BasePaymentActivity.EXTRA_DEVICE_TYPE);
                Logger.e(tag, "initData  deviceType=" + deviceType);
            }
            subjectDevType = null;
            if (intent.hasExtra(BasePaymentActivity.EXTRA_SUBJECT_DEV_TYPE)) {
                subjectDevType = intent.getStringExtra(BasePaymentActivity.EXTRA_SUBJECT_DEV_TYPE);
                gameId = intent.getStringExtra(BasePaymentActivity.EXTRA_GAME_ID);
                Logger.e(tag, "initData  subjectDevType=" + subjectDevType + ",gameId=" + gameId);
            }
            devTypeId = null;
            if (intent.hasExtra(BasePaymentActivity.EXTRA_DEV_TYPE_ID)) {
                devTypeId = intent.getStringExtra(BasePaymentActivity.EXTRA_DEV_TYPE_ID);
                Logger.e(tag, "initData devTypeId=" + devTypeId);
            }
            deviceIdList = null;
            if (intent.hasExtra(BasePaymentActivity.EXTRA_DEVICE_ID_LIST)) {
                // The list arrives as a Serializable ArrayList. A value of another type throws
                // here and is caught below, which leaves deviceIdList null.
                deviceIdList = (ArrayList<String>) intent.getSerializableExtra(BasePaymentActivity.EXTRA_DEVICE_ID_LIST);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that is still open when the activity goes away, for example
        // after MSG_NOTICE_LOCAL finishes it.
        DialogUtils.dismissDialog(progressDialog);
    }

    // 重置支付相关数据
    private void resetPayState() {
        // Called at the start of every pay attempt and on SDK cancel or failure, but not on
        // success.
        deviceId = null;
        orderId = null;
    }

    // 老支付接口
    public void payWithPackage(final ProductInfo productInfo, final PriceRule priceRule) {
        Logger.e(tag, "pay old");
        // Validation and the progress dialog run on the calling thread. All network work runs on a
        // new Thread and reports back only through handler messages.
        if (productInfo == null) {
            Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Initialises AppConstants before the worker reads token, uid and spid from it.
        AppConstants.init(getApplicationContext());
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        Analytics.getInstance().onEvent("req_order", productInfo.id);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Clears any deviceId and orderId left over from an earlier attempt.
                    resetPayState();
                    JSONArray deviceArray = new JSONArray();
                    String customMessage = null;
                    // With no devices from the intent, one device is allocated first and the order
                    // covers only that device; with devices, the order covers every id in
                    // deviceIdList.
                    if (!hasDeviceIds()) {
                        deviceId = null;
                        // 请求获得设备ID
                        customMessage = requestBuyDeviceId(productInfo.id);
                        Logger.e(tag, "buyDeviceId=" + deviceId);
                        // A null or empty id means allocation failed, and the server's msg, if
                        // any, becomes the toast text.
                        if (TextUtils.isEmpty(deviceId)) {
                            Logger.e(tag, "tempId is empty");
                            Message message = handler.obtainMessage();
                            message.what = MSG_PAY_FAILED;
                            message.obj = customMessage;
                            handler.sendMessage(message);
                            return;
                        }
                        deviceArray.put(deviceId);
                    } else {
                        for (int i = 0; i < deviceIdList.size(); i++) {
                            deviceArray.put(deviceIdList.get(i));
                        }
                    }
                    if (deviceArray.length() <= 0) {
                        Logger.e(tag, "id array is empty");
                        Message message = handler.obtainMessage();
                        message.what = MSG_PAY_FAILED;
                        message.obj = customMessage;
                        handler.sendMessage(message);
                        return;
                    }
                    // pid is the JSON text of the array, for example ["d1","d2"] for two devices.
                    String idArrayString = deviceArray.toString();
                    Logger.e(tag, "idArrayString=" + idArrayString);
                    // 发起确认购买
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", AppConstants.getToken());
                    params.put("uid", AppConstants.getUid());
                    params.put("pid", idArrayString);
                    // The amount given to doPay is the server's cash_pay, not this client-side
                    // price.
                    params.put("price", String.valueOf(productInfo.getPrice()));
                    params.put("package", productInfo.id);
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    // gid and rid are sent only when a price rule is given.
                    if (priceRule != null) {
                        params.put("gid", priceRule.gid);
                        params.put("rid", priceRule.rid);
                    }
                    params.put("spid", AppConstants.getSpid(getApplicationContext()));
                    orderId = null;
                    String paramStr = NetworkUtils.buildQueryString(params, null);
                    String sign = NetworkUtils.signParams(params, AppConstants.SIGN_KEY, "#");
                    String url = AppConstants.getBaseUrl() + AppConstants.URL_DEVICE_ORDER + paramStr + "&_sign=" + sign;
                    Logger.e(tag, "get device order url=" + url);
                    String result = NetworkUtils.executeRequest(NetworkUtils.buildGetRequest(url));
                    Logger.e(tag, "get order data=" + result);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        // getString throws if code is missing, and the catch below then leads to
                        // the generic MSG_PAY_FAILED.
                        String code = jsonObject.getString("code");
                        if (!"200".equals(code)) {
                            // Code 2012 is treated as a notice that ends the activity with the
                            // success result. Other non-200 codes show the server msg and are
                            // passed to UserInfo.handleErrorCode.
                            if ("2012".equals(code)) {
                                Message message = handler.obtainMessage();
                                message.what = MSG_NOTICE_LOCAL;
                                message.obj = JsonUtils.optString("msg", jsonObject, "");
                                handler.sendMessage(message);
                                return;
                            }
                            Message message = handler.obtainMessage();
                            message.what = MSG_PAY_FAILED;
                            message.obj = JsonUtils.optString("msg", jsonObject, "");
                            handler.sendMessage(message);
                            UserInfo.handleErrorCode(BasePaymentActivity.this, code);
                            return;
                        }
                        // On code 200, data is the order id, and cash_pay, gmoney, gid and rid
                        // from the same response are forwarded to the SDK.
                        orderId = JsonUtils.optString("data", jsonObject, "");
                        String cashPay = JsonUtils.getString("cash_pay", jsonObject); // 需要支付的钱
                        String gmoney = JsonUtils.getString("gmoney", jsonObject);
                        String gid = JsonUtils.getString("gid", jsonObject);
                        String rid = JsonUtils.getString("rid", jsonObject);
                        // An empty order id falls through to the generic failure at the end of
                        // run.
                        if (!TextUtils.isEmpty(orderId)) {
                            JSONObject jsonTemp = new JSONObject();
                            jsonTemp.put("rid", rid);
                            jsonTemp.put("gid", gid);
                            jsonTemp.put("cash_pay", cashPay);
                            jsonTemp.put("gmoney", gmoney);
                            Logger.e(tag, "pay ext=" + jsonTemp.toString());
                            // The four values travel as Base64 of the JSON text. Base64.DEFAULT
                            // wraps long lines and ends the output with a newline.
                            String ext = Base64.encodeToString(jsonTemp.toString().getBytes(), Base64.DEFAULT);
                            // 发起支付
                            ZenviTraSDKCommon.doSet(AppConstants.getUid(), "1");
                            // The SDK product id joins the first device id and the package id;
                            // device d1 and package p7 give d1_p7, and any further devices in the
                            // array are not included.
                            String productId = deviceArray.getString(0) + "_" + productInfo.id;
                            Logger.e(tag, "充值id: product_id=" + productId);
                            // doPay is called on this worker thread, and its outcome arrives
                            // through payResultListener.
                            ZenviTraSDKCommon.getInstance().doPay(BasePaymentActivity.this, orderId, productId,
                                    productInfo.name, "",
                                    AppConstants.getUid(),
                                    UserInfo.getUserName(getApplicationContext()),
                                    AppConstants.getAppKey(), "lg", cashPay, ext, payResultListener);
                            // Posted after doPay returns, switching the UI from the progress
                            // dialog to the loading state.
                            handler.sendEmptyMessage(MSG_PAY_START);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a null response, an empty order id or any exception. No obj is set,
                // so the generic failure text is shown.
                handler.sendEmptyMessage(MSG_PAY_FAILED);
            }
        }).start();
    }

    // 新支付接口
    public void payBatch(final ProductInfo productInfo, final PriceRule priceRule, final int count) {
        // Same flow as payWithPackage, except that the server allocates the devices: only a count
        // is sent, and the response's pid names the device used in the SDK product id.
        Logger.e(tag, "pay new");
        if (productInfo == null) {
            Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        AppConstants.init(getApplicationContext());
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        Analytics.getInstance().onEvent("req_order", productInfo.id);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    resetPayState();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", AppConstants.getToken());
                    // tnum is the number of devices to buy, and count is sent as given with no
                    // check here.
                    params.put("tnum", String.valueOf(count));
                    params.put("package", productInfo.id);
                    params.put("dev_type", devTypeId);
                    // Here the subject type is sent as game_type, whereas requestBuyDeviceId sends
                    // it as dev_type.
                    if (!TextUtils.isEmpty(subjectDevType)) {
                        params.put("game_type", subjectDevType);
                        params.put("gameid", gameId);
                    }
                    if (priceRule != null) {
                        params.put("gid", priceRule.gid);
                        params.put("rid", priceRule.rid);
                    }
                    params.put("spid", AppConstants.getSpid(getApplicationContext()));
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    orderId = null;
                    String paramStr = NetworkUtils.buildQueryString(params, null);
                    String sign = NetworkUtils.signParams(params, AppConstants.SIGN_KEY, "#");
                    String url = AppConstants.getBaseUrl() + AppConstants.URL_DEVICE_ORDER_BATCH + paramStr + "&_sign=" + sign;
                    Logger.e(tag, "get device order_batch url=" + url);
                    String result = NetworkUtils.executeRequest(NetworkUtils.buildGetRequest(url));
                    Logger.e(tag, "get device order_batch data=" + result);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        String code = jsonObject.getString("code");
                        if (!"200".equals(code)) {
                            if ("2012".equals(code)) {
                                Message message = handler.obtainMessage();
                                message.what = MSG_NOTICE_LOCAL;
                                message.obj = JsonUtils.optString("msg", jsonObject, "");
                                handler.sendMessage(message);
                                return;
                            }
                            // Code 5024 is handled only in this flow; it opens the dialog that
                            // leads to the order records.
                            if ("5024".equals(code)) {
                                // 提示跳转订单记录处理
                                Message message = handler.obtainMessage();
                                message.what = MSG_GO_HANDLE;
                                message.obj = JsonUtils.optString("msg", jsonObject, "");
                                handler.sendMessage(message);
                                return;
                            }
                            Message message = handler.obtainMessage();
                            message.what = MSG_PAY_FAILED;
                            message.obj = JsonUtils.optString("msg", jsonObject, "");
                            handler.sendMessage(message);
                            UserInfo.handleErrorCode(BasePaymentActivity.this, code);
                            return;
                        }
                        orderId = JsonUtils.optString("data", jsonObject, "");
                        String cashPay = JsonUtils.getString("cash_pay", jsonObject); // 需要支付的钱
                        String gmoney = JsonUtils.getString("gmoney", jsonObject);
                        String gid = JsonUtils.getString("gid", jsonObject);
                        String rid = JsonUtils.getString("rid", jsonObject);
                        // The pid from the response takes the place of the device id that
                        // payWithPackage takes from its own array.
                        String pid = JsonUtils.getString("pid", jsonObject);
                        if (!TextUtils.isEmpty(orderId)) {
                            JSONObject jsonTemp = new JSONObject();
                            jsonTemp.put("rid", rid);
                            jsonTemp.put("gid", gid);
                            jsonTemp.put("cash_pay", cashPay);
                            jsonTemp.put("gmoney", gmoney);
                            Logger.e(tag, "pay ext=" + jsonTemp.toString());
                            String ext = Base64.encodeToString(jsonTemp.toString().getBytes(), Base64.DEFAULT);
                            // 发起支付
                            ZenviTraSDKCommon.doSet(AppConstants.getUid(), "1");
                            // For example, pid d9 and package p7 give d9_p7.
                            String productId = pid + "_" + productInfo.id;
                            Logger.e(tag, "充值id: product_id=" + productId);
                            // 发起支付
                            ZenviTraSDKCommon.getInstance().doPay(BasePaymentActivity.this, orderId, productId,
                                    productInfo.name, "",
                                    AppConstants.getUid(),
                                    UserInfo.getUserName(getApplicationContext()),
                                    AppConstants.getAppKey(), "lg", cashPay, ext, payResultListener);
                            handler.sendEmptyMessage(MSG_PAY_START);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Same generic failure as in payWithPackage, reached on a null response, an empty
                // order id or an exception.
                handler.sendEmptyMessage(MSG_PAY_FAILED);
            }
        }).start();
    }

    // 云手机升级支付接口
    public void payUpgrade(final PriceRule priceRule, final String price, final String deviceId) {
        // Upgrades an existing device. It skips the product check, uses package -1 and the
        // caller's price, and sends devTypeId as new_dev_type.
        Logger.e(tag, "pay old");
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        AppConstants.init(getApplicationContext());
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        // The same -1 is used as the package in analytics, in the order request and in the product
        // id.
        Analytics.getInstance().onEvent("req_order", "-1");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // resetPayState clears the deviceId field, but the order uses the deviceId
                    // parameter, which shadows that field inside this method.
                    resetPayState();
                    // 发起确认购买
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", AppConstants.getToken());
                    params.put("uid", AppConstants.getUid());
                    // Here pid is the single device id as plain text, not a JSON array as in
                    // payWithPackage.
                    params.put("pid", deviceId);
                    params.put("price", price);
                    params.put("package", "-1");
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    if (priceRule != null) {
                        params.put("gid", priceRule.gid);
                        params.put("rid", priceRule.rid);
                    }
                    params.put("new_dev_type", devTypeId);
                    params.put("spid", AppConstants.getSpid(getApplicationContext()));
                    orderId = null;
                    String paramStr = NetworkUtils.buildQueryString(params, null);
                    String sign = NetworkUtils.signParams(params, AppConstants.SIGN_KEY, "#");
                    // Uses the same order URL as payWithPackage.
                    String url = AppConstants.getBaseUrl() + AppConstants.URL_DEVICE_ORDER + paramStr + "&_sign=" + sign;
                    Logger.e(tag, "get device order url=" + url);
                    String result = NetworkUtils.executeRequest(NetworkUtils.buildGetRequest(url));
                    Logger.e(tag, "get order data=" + result);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        String code = jsonObject.getString("code");
                        if (!"200".equals(code)) {
                            if ("2012".equals(code)) {
                                Message message = handler.obtainMessage();
                                message.what = MSG_NOTICE_LOCAL;
                                message.obj = JsonUtils.optString("msg", jsonObject, "");
                                handler.sendMessage(message);
                                return;
                            }
                            Message message = handler.obtainMessage();
                            message.what = MSG_PAY_FAILED;
                            message.obj = JsonUtils.optString("msg", jsonObject, "");
                            handler.sendMessage(message);
                            UserInfo.handleErrorCode(BasePaymentActivity.this, code);
                            return;
                        }
                        orderId = JsonUtils.optString("data", jsonObject, "");
                        String cashPay = JsonUtils.getString("cash_pay", jsonObject); // 需要支付的钱
                        String gmoney = JsonUtils.getString("gmoney", jsonObject);
                        String gid = JsonUtils.getString("gid", jsonObject);
                        String rid = JsonUtils.getString("rid", jsonObject);
                        if (!TextUtils.isEmpty(orderId)) {
                            JSONObject jsonTemp = new JSONObject();
                            jsonTemp.put("rid", rid);
                            jsonTemp.put("gid", gid);
                            jsonTemp.put("cash_pay", cashPay);
                            jsonTemp.put("gmoney", gmoney);
                            Logger.e(tag, "pay ext=" + jsonTemp.toString());
                            String ext = Base64.encodeToString(jsonTemp.toString().getBytes(), Base64.DEFAULT);
                            // 发起支付
                            ZenviTraSDKCommon.doSet(AppConstants.getUid(), "1");
                            // For example, device d3 gives d3_-1.
                            String productId = deviceId + "_-1";
                            Logger.e(tag, "充值id: product_id=" + productId);
                            // The product name is a fixed label rather than a ProductInfo name.
                            ZenviTraSDKCommon.getInstance().doPay(BasePaymentActivity.this, orderId, productId,
                                    "云手机升级", "",
                                    AppConstants.getUid(),
                                    UserInfo.getUserName(getApplicationContext()),
                                    AppConstants.getAppKey(), "lg", cashPay, ext, payResultListener);
                            handler.sendEmptyMessage(MSG_PAY_START);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Generic failure for a null response, an empty order id or an exception.
                handler.sendEmptyMessage(MSG_PAY_FAILED);
            }
        }).start();
    }
}
