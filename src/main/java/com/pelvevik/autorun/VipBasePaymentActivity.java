/*
 * Base activity for buying a VIP package. startPayment checks the network and shows a loading
 * dialog. A worker thread then posts a signed order request, and a valid order id is handed to the
 * payment SDK's doPay with payResultListener as its callback. Every outcome, from both the worker
 * and the SDK callbacks, becomes a message on PayHandler, which runs handlePayMessage on the
 * thread that built the activity. That method dismisses the dialog, toasts errors, and on success
 * sets the result code and finishes. Subclasses supply the loading state and the cancel, failure
 * and success hooks.
 */
package com.pelvevik.autorun;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.Product;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.lgshouyou.analysis.Analytics;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * VIP支付 基类
 */
public abstract class VipBasePaymentActivity extends BaseSwipeBackActivity
{
    private final String logTag = VipBasePaymentActivity.class.getSimpleName();

    /**
     * Used both as a handler message code and as the activity result code, so a caller that starts
     * this for a result compares resultCode against it. The private codes 101 to 107 stay distinct
     * from it so the switch in handlePayMessage can tell them apart.
     */
    public static final int PAY_SUCCESS_CODE = 103;
    private final int MSG_PAY_START = 101;
    private final int MSG_PAY_ERROR = 102;
    private final int MSG_PAY_FAILED = 104;
    private final int MSG_SERVER_ERROR = 105;
    private final int MSG_PAY_CANCEL = 106;
    private final int MSG_ORDER_ERROR = 107;

    /**
     * Written by the worker thread from the response's "oid" field. It is cleared before each
     * request and on cancel or failure, but kept after success.
     */
    private String orderId;
    private AlertDialog loadingDialog = null;

    private void clearOrderId()
    {
        orderId = null;
    }

    /**
     * Passed to doPay as its channel argument.
     */
    public static String getPayChannel()
    {
        return AppConstants.RECV_VIP_URL;
    }

    /**
     * Hooks for subclasses. setLoading(true) runs once the SDK has been started, and
     * setLoading(false) runs after an error toast. The other three are called straight from the
     * SDK listener, not through the handler.
     */
    public abstract void setLoading(boolean loading);
    public abstract void onPayCancelled();
    public abstract void onPayFailed3();
    public abstract void onPaySucceeded();

    /**
     * priceRule may be null, in which case gid and rid are left out of the request.
     */
    protected void startPayment(final Product product, final PriceRule priceRule)
    {
        if (NetworkUtils.isNetworkAvailable(this.getApplicationContext()))
        {
            // 初始化
            AppConstants.init(this.getApplicationContext());
            // Kept in a field so handlePayMessage can dismiss it whatever the outcome.
            this.loadingDialog = DialogUtils.showLoadingDialog(VipBasePaymentActivity.this, R.string.please_wait);

            // Runs the HTTP call on a new thread, because Android forbids network access on the
            // main thread. Each call to startPayment starts another one.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", AppConstants.getCurrentUserName());
                        params.put("uid", AppConstants.getCurrentUserAccount());
                        params.put("package", product.id);
                        // The millisecond timestamp is part of the signed parameters.
                        params.put("_ts", String.valueOf(System.currentTimeMillis()));
                        if (priceRule != null)
                        {
                            params.put("gid", priceRule.gid);
                            params.put("rid", priceRule.rid);
                        }

                        // Reset so that an id from an earlier attempt cannot reach the SDK if this
                        // request fails.
                        orderId = null;
                        // The signature is computed before "_sign" is added, so it covers every
                        // other field but not itself. Any new parameter must be put in before this
                        // line to be signed.
                        String sign = NetworkUtils.createSign(params, AppConstants.SIGN_SALT, "#");
                        params.put("_sign", sign);
                        String jsonData = NetworkUtils.decodeResponse(NetworkUtils.httpPost(AppConstants.getBaseUrl() + AppConstants.GET_ORDER_VIP_API, params, "utf-8"));
                        Logger.e(logTag, "get vip order data=" + jsonData);
                        if (jsonData != null)
                        {
                            JSONObject json = new JSONObject(jsonData);
                            // getString throws if "code" is absent. Control then goes to the catch
                            // and on to the generic error at the end.
                            String code = json.getString("code");

                            // A "200" response that has no "data" object or an empty "oid" does
                            // not return early. It falls through to the generic error message.
                            if ("200".equals(code))
                            {
                                JSONObject data = JsonUtils.getJsonObject("data", json);
                                if (data != null)
                                {
                                    orderId = JsonUtils.getString("oid", data, "");
                                    final String cash_pay = JsonUtils.getValueAsString("cash_pay", data);
                                    final String gmoney = JsonUtils.getValueAsString("gmoney", data);
                                    final String gid = JsonUtils.getValueAsString("gid", data);
                                    final String rid = JsonUtils.getValueAsString("rid", data);
                                    // 去支付
                                    if (!TextUtils.isEmpty(orderId))
                                    {
                                        JSONObject ext = new JSONObject();
                                        ext.put("rid", rid);
                                        ext.put("gid", gid);
                                        ext.put("cash_pay", cash_pay);
                                        ext.put("gmoney", gmoney);

                                        Logger.e(logTag, "pay ext=" + ext.toString());
                                        // The four order fields are sent to the SDK as Base64 of
                                        // the JSON text. Base64.DEFAULT also inserts line breaks.
                                        String encodeExt = Base64.encodeToString(ext.toString().getBytes(), Base64.DEFAULT);

                                        ZenviTraSDKCommon.doSet(AppConstants.getCurrentUserAccount(), "1");
                                        String product_id = product.id;
                                        Logger.e(logTag, "充值id: product_id=" + product_id);
                                        ZenviTraSDKCommon.getInstance().doPay(VipBasePaymentActivity.this,
                                                orderId, product_id, product.name, getPayChannel(),
                                                AppConstants.getCurrentUserAccount(),
                                                UserInfo.getSavedAccount(VipBasePaymentActivity.this.getApplicationContext()),
                                                AppConstants.getCurrentUserSession(), "lg", cash_pay, encodeExt,
                                                payResultListener);
                                        // Queued after doPay returns. The return skips the
                                        // fallback error below.
                                        messageHandler.sendEmptyMessage(MSG_PAY_START);
                                        return;
                                    }
                                }
                            }
                            else if ("2012".equals(code))
                            {
                                // Code "2012" carries the server's "msg" to handlePayMessage,
                                // which goes on to the success path.
                                Message message = messageHandler.obtainMessage();
                                message.what = MSG_SERVER_ERROR;
                                message.obj = JsonUtils.getString("msg", json, "");
                                messageHandler.sendMessage(message);
                                return;
                            }
                            else
                            {
                                Message message = messageHandler.obtainMessage();
                                message.what = MSG_PAY_ERROR;
                                message.obj = JsonUtils.getString("msg", json, "");
                                messageHandler.sendMessage(message);

                                // Receives the raw code after the error message has been queued.
                                UserInfo.handleErrorCode(VipBasePaymentActivity.this, code);
                                return;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Reached when the decoded response is null, when a "200" response has no
                    // usable order, or after any exception. No obj is attached, so the generic
                    // pay_fail text is shown.
                    messageHandler.sendEmptyMessage(MSG_PAY_ERROR);
                }
            }).start();
        }
        else
        {
            Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created while the activity is being built, so it is bound to that thread's Looper and
     * handleMessage runs there.
     */
    private Handler messageHandler = new PayHandler(this);

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a destroyed activity
     * in memory. Messages that arrive after the activity has been collected are dropped.
     */
    private static class PayHandler extends Handler
    {
        private final WeakReference<VipBasePaymentActivity> activityRef;

        public PayHandler(VipBasePaymentActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message)
        {
            VipBasePaymentActivity activity = activityRef.get();
            if (activity != null)
            {
                activity.handlePayMessage(message);
            }
        }
    }

    /**
     * Each callback logs an analytics event, queues a message, then calls the subclass hook
     * directly on whatever thread the SDK uses for the callback.
     */
    private ZenviTraSDKCommon.UserPayResultListener payResultListener = new ZenviTraSDKCommon.UserPayResultListener()
    {
        // 支付成功
        @Override
        public void onPaySuccess()
        {
            Logger.e(logTag, "onPaySuccess 支持成功");
            Analytics.getInstance().logEvent("pay_order", "1"); // 支付成功
            if (messageHandler != null)
            {
                messageHandler.sendEmptyMessage(PAY_SUCCESS_CODE);
            }
            onPaySucceeded();
        }

        // 支付取消
        @Override
        public void onPayCancel()
        {
            clearOrderId();
            Analytics.getInstance().logEvent("pay_order", "0"); // 支付取消
            if (messageHandler != null)
            {
                messageHandler.sendEmptyMessage(MSG_PAY_CANCEL);
            }
            onPayCancelled();
        }

        // 支付失败
        @Override
        public void onPayFailed()
        {
            clearOrderId();
            Analytics.getInstance().logEvent("pay_order", "0"); // 支付失败
            if (messageHandler != null)
            {
                messageHandler.sendEmptyMessage(MSG_PAY_FAILED);
            }
            onPayFailed3();
        }
    };

    /**
     * Returns without doing anything if the activity is already finishing. Otherwise the loading
     * dialog is dismissed first, before the message code is checked.
     */
    private void handlePayMessage(Message message)
    {
        try
        {
            if (NetworkUtils.isActivityFinished(this))
            {
                return;
            }
            DialogUtils.dismiss(loadingDialog);
            switch (message.what)
            {
                case MSG_PAY_START:
                {
                    // Hands the loading state to the subclass while the SDK's payment UI is
                    // showing.
                    setLoading(true);
                    DialogUtils.dismiss(loadingDialog);
                    break;
                }
                case MSG_ORDER_ERROR:
                {
                    DialogUtils.dismiss(loadingDialog);
                    String msg = (String) message.obj;
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    setLoading(false);
                    break;
                }
                case MSG_SERVER_ERROR:
                {
                    String msg = (String) message.obj;
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    // Re-posts the success code, so after the toast this message ends in the
                    // PAY_SUCCESS_CODE branch: the result is set and the activity finishes.
                    messageHandler.sendEmptyMessage(PAY_SUCCESS_CODE);
                    break;
                }
                case MSG_PAY_ERROR:
                {
                    DialogUtils.dismiss(loadingDialog);
                    // Only a String obj is shown as text. An empty "msg" from the server still
                    // counts as present and is toasted as empty text; a missing obj falls back to
                    // R.string.pay_fail.
                    String obj = message.obj != null && message.obj instanceof String ? message.obj.toString() : null;
                    Toast toast = obj != null ? Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
                    toast.show();
                    setLoading(false);
                    break;
                }
                case PAY_SUCCESS_CODE:
                {
                    DialogUtils.dismiss(loadingDialog);
                    Intent intent = new Intent();
                    // The result carries no extras; callers get only the code.
                    setResult(PAY_SUCCESS_CODE, intent);
                    finish();
                    break;
                }
                // MSG_PAY_FAILED and MSG_PAY_CANCEL end here: only the dialog dismissal above
                // happens, and the subclass hooks handle the rest.
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds nothing to the base class; subclasses set their own layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
