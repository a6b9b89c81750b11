/*
 * Asks a voucher server, on a background thread, to give or receive share vouchers and turns the
 * outcome into dialogs and a listener callback on the UI side. giveVoucher and receiveVoucher
 * store the scope and action in fields and call requestVoucher, whose thread signs the query,
 * parses the returned list into the shared vouchers list and posts one of the MSG_ codes to a
 * Handler created in init. A non-empty give result opens a dialog whose confirm button sends a
 * recv request. A non-empty recv result opens a success dialog and reports true to the listener,
 * while a failed recv reports false. Separate static helpers record and check, per logged-in
 * account, whether a share already happened today.
 */
package com.pelvevik.autorun.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelvevik.autorun.MyWalletActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分享领取优惠卷
 */
public class ShareVoucherManager {
    private static final String TAG = "p";
    /**
     * Filled by the request thread and read by the dialogs for their count text, so its size
     * always reflects the most recent successful response.
     */
    private List<PriceRule> vouchers = null;

    /**
     * What codes the request thread posts: 1 only after a non-empty give result, 3 after a
     * non-empty recv result, 2 for an empty list, 4 and 5 for a failed recv or give.
     */
    private static final int MSG_CAN_RECEIVE = 1;
    private static final int MSG_NONE = 2;
    private static final int MSG_RECEIVED = 3;
    private static final int MSG_RECEIVE_FAILED = 4;
    private static final int MSG_GIVE_FAILED = 5;

    private final String shareScope = "share";
    private final String loginScope = "login";
    private final String giveAction = "give";
    private final String receiveAction = "recv";

    private String lastAction = "reg";
    private String action;
    // 上次分享的时间
    private final static String LAST_SHARE_VOUCHER_TIME_KEY = "last_share_voucher_time";
    /**
     * Built in init with the no-argument Handler constructor, so it runs messages on the Looper of
     * the thread that constructed this manager; dialogs are therefore shown on that thread.
     */
    private Handler handler;
    private Activity activity;
    /**
     * Set by giveVoucher or receiveVoucher and reused later by the receive dialog's confirm button
     * when it sends the follow-up recv request.
     */
    private String scope;
    private ShareResultListener listener;


    public static interface ShareResultListener {
        public void onResult(boolean success);
    }

    /**
     * The preference key is per account, e.g. account "abc" gives "last_share_voucher_time_abc";
     * null when nobody is logged in, which callers treat as "nothing stored".
     */
    private static String buildLastShareTimeKey() {
        boolean isLoggedIn = AppConstants.isLoggedIn();
        String key = null;
        if (isLoggedIn) {
            key = LAST_SHARE_VOUCHER_TIME_KEY + "_" + AppConstants.getCurrentUserAccount();
        }
        return key;
    }

    public ShareVoucherManager(Activity activity) {
        init(activity, null);
    }

    public ShareVoucherManager(Activity activity, ShareResultListener listener) {
        init(activity, listener);
    }

    private void init(Activity activity, ShareResultListener listener) {
        this.activity = activity;
        this.listener = listener;

        vouchers = new ArrayList<PriceRule>();

        createHandler();
    }

    private void createHandler() {
        handler = new Handler() {

            public void handleMessage(android.os.Message msg) {
                try {
                    // Messages arriving after the activity is destroyed are dropped entirely, so
                    // neither a dialog nor the listener callback happens in that case.
                    if (NetworkUtils.isActivityDestroyed(activity)) {
                        return;
                    }
                    switch (msg.what) {

                        case MSG_CAN_RECEIVE:
                            showReceiveDialog();
                            break;

                        case MSG_NONE:
                            break;

                        // Reached only from a recv request that returned at least one voucher.
                        case MSG_RECEIVED:
                            showReceivedDialog();
                            if(listener != null){
                                listener.onResult(true);
                            }
                            break;

                        case MSG_RECEIVE_FAILED:
                            if(listener != null){
                                listener.onResult(false);
                            }
                            break;

                        case MSG_GIVE_FAILED:
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ;
        };

    }

    /**
     * Returns true when nobody is logged in, when nothing is stored (default -1 fails the
     * lastUpdateTime <= 0 test), or when the year and day-of-year numbers differ. For example,
     * today 2024045 and last share 2024044 give day = 1, so sharing is allowed.
     */
    public static boolean canShareToday(Context context) {
        String key = buildLastShareTimeKey();
        if (key == null) {
            return true;
        }
        long lastUpdateTime = PrefUtils.getLong(context, key, -1);
        int day = -1;
        try {
            // 获取当前是一年中的第几天
            Logger.e(TAG, "lastUpdateTime=" + lastUpdateTime);
            // "yyyyDDD" pads the day of year to three digits, so each date becomes one comparable
            // number in the device's time zone; across a new year the difference is large, e.g.
            // 2025001 - 2024366 = 635, which is still non-zero and allows sharing.
            SimpleDateFormat format = new SimpleDateFormat("yyyyDDD");
            Date today = new Date(System.currentTimeMillis());
            Date olddate = new Date(lastUpdateTime);
            int todayit = Integer.parseInt(format.format(today));
            int olddateit = Integer.parseInt(format.format(olddate));

            day = todayit - olddateit;
            Logger.e(TAG, "today=" + format.format(today) + " ,last day="
                    + format.format(olddate));
        } catch (Exception e) {
            // A formatting or parsing failure also yields a non-zero day, so the method errs
            // towards allowing the share.
            day = -1;
            e.printStackTrace();
        }

        // 如果是今天，则day值为0
        Logger.e(TAG, "day=" + day);
        return lastUpdateTime <= 0 || day != 0;
    }

    /**
     * Stores the current time under the account key; with nobody logged in or a null context
     * nothing is written, so canShareToday keeps returning true for that case.
     */
    private static void saveLastShareTime(Context context) {
        Logger.e(TAG, "saveLastShareGetVoucherTime");
        try {
            String key = buildLastShareTimeKey();
            if (key == null || context == null) {
                return;
            }
            PrefUtils.putLong(context, key, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 提示领取分享的红包
    private void showReceiveDialog() {
        // The count is the size of the list from the give request that triggered this dialog.
        String show = String.format(activity.getString(R.string.has_voucher_can_get), vouchers.size() + "");
        AlertDialog d = DialogUtils.showConfirmDialog(activity, activity.getString(R.string.notice1),
                show, R.string.share_reward_ok_button, R.string.dlg_cancel,
                new DialogUtils.DialogCallback() {

                    @Override
                    public void onPositive(View view, AlertDialog dialog) {
                        // Without a network the dialog stays open and only a toast appears, so the
                        // user can retry with the same dialog.
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).
                                    show();
                            return;
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // The scope field still holds the value set by giveVoucher, the only path
                        // that leads to this dialog.
                        action = receiveAction;
                        requestVoucher(scope, action);
                    }

                    @Override
                    public void onNegative(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        if (d != null) {
            // Neither the back key nor an outside touch closes the dialog; only its two buttons
            // do.
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
        }
    }

    // 提示已经领取分享的红包
    private void showReceivedDialog() {
        // The count is the size of the list returned by the recv request just completed.
        String show = String.format(activity.getString(R.string.get_voucher_succ), vouchers.size() + "");
        AlertDialog d = DialogUtils.showConfirmDialog(activity, activity.getString(R.string.notice1),
                show, R.string.go_to_see, R.string.dlg_cancel,
                new DialogUtils.DialogCallback() {

                    @Override
                    public void onPositive(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        MyWalletActivity.start(activity);
                    }

                    @Override
                    public void onNegative(View view, AlertDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        if (d != null) {
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 领取优惠券
     */
    public void receiveVoucher() {

        // With no network the call returns silently: no request, no message and no listener
        // callback.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }

        scope = shareScope;
        action = receiveAction;
        requestVoucher(shareScope, receiveAction);
    }

    /**
     * 赠送优惠券
     */
    public void giveVoucher(){
        // Same silent return as receiveVoucher when offline; the listener is not notified.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            return;
        }
        scope = shareScope;
        action = giveAction;
        requestVoucher(shareScope, giveAction);
    }

    /**
     * The parameters shadow the fields of the same name, so the thread uses the values passed in
     * even if the fields change meanwhile.
     */
    private void requestVoucher(final String scope, final String action) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The query carries the user token, action, scope, channel id, platform id and
                    // the current time in milliseconds.
                    Map<String, String> parMap = new HashMap<String, String>();
                    parMap.put("token", AppConstants.getCurrentUserName());
                    parMap.put("act", action);
                    parMap.put("scope", scope);
                    parMap.put("spid", AppConstants.getChannelId(activity
                            .getApplicationContext()));
                    parMap.put("plat", AppConstants.PLATFORM_ID);
                    parMap.put("_ts", System.currentTimeMillis() + "");

                    String param = NetworkUtils.buildQueryString(parMap, null);
                    // The signature is computed over the same parameter map with the app salt and
                    // "#" separator, then appended as _sign after the query string.
                    String sign = NetworkUtils.buildSign(parMap,
                            AppConstants.SIGN_SALT, "#");
                    String url = AppConstants.getBaseUrl() + AppConstants.GIVE_USER_GOODS_API + param + "&_sign=" + sign;
                    Logger.e(TAG, "getUserGoodsurl:" + url);

                    String data = NetworkUtils.httpGet(url);
                    String dataStr = NetworkUtils.decodeResponse(data);
                    Logger.e(TAG, "getUserGood返回dataStr: " + dataStr);

                    if (dataStr != null) {
                        // Only code "200" with a non-empty ret field counts as success; any other
                        // path ends in a failure message.
                        JSONObject jsonObject = new JSONObject(dataStr);
                        String code = JsonUtils.getString("code", jsonObject);
                        if ("200".equals(code)) {
                            String rets = JsonUtils.getString("ret", jsonObject);
                            if (!TextUtils.isEmpty(rets)) {
                                JSONArray array = JsonUtils.getJSONArray("ret", jsonObject);
                                // The list is cleared rather than replaced so each response's
                                // count stands alone, e.g. a second request returning two vouchers
                                // shows 2, not the sum of both.
                                if (vouchers != null) {
                                    vouchers.clear();
                                } else {
                                    vouchers = new ArrayList<PriceRule>();
                                }
                                // The array null check means a non-empty ret that is not an array
                                // leaves the list empty and posts MSG_NONE.
                                for (int i = 0; array != null && i < array.length(); i++) {
                                    JSONObject obj = (JSONObject) array.opt(i);
                                    PriceRule vouc = PriceRule
                                            .parse(TAG, obj);
                                    vouchers.add(vouc);
                                }
							
								/*获取分享的红包数量，
								 * >0 提示领取红包
								 * =0 不提示红包
								*/
                                if (action.equals(receiveAction)) {
                                    if (vouchers.size() > 0) {
                                        // 领取到了分享链接的优惠券
                                        handler.sendEmptyMessage(MSG_RECEIVED);
                                    } else {
                                        // 没有分享的优惠券可以领取
                                        handler.sendEmptyMessage(MSG_NONE);
                                    }
                                } else {
                                    // A non-recv action, in this class only give, offers the
                                    // vouchers instead of reporting them as received.
                                    if (vouchers.size() > 0) {
                                        // 有分享的优惠券可以领取
                                        handler.sendEmptyMessage(MSG_CAN_RECEIVE);
                                    } else {
                                        // 没有可以领取的优惠券
                                        handler.sendEmptyMessage(MSG_NONE);
                                    }
                                }
                                return;
                            }
                        } else {
                            // Non-200 codes post a failure carrying the server's msg text as the
                            // message object.
                            Message message;
                            if (action.equals(receiveAction)) {
                                message = handler.obtainMessage();
                                message.what = MSG_RECEIVE_FAILED;
                                message.obj = JsonUtils.getString("msg", jsonObject);
                                handler.sendMessage(message);
                            } else {
                                message = handler.obtainMessage();
                                message.what = MSG_GIVE_FAILED;
                                message.obj = JsonUtils.getString("msg", jsonObject);
                                handler.sendMessage(message);
                            }
                            return;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached when the response is null, when code is 200 but ret is empty, or when
                // any exception is thrown above.
                if (action.equals(receiveAction)) {
                    handler.sendEmptyMessage(MSG_RECEIVE_FAILED);
                } else {
                    handler.sendEmptyMessage(MSG_GIVE_FAILED);
                }
            }

            ;
        }.start();
    }
}
