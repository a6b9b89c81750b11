/*
 * Drives the "my center" screen: it shows the current user's avatar, name and VIP state, and a
 * list of rows that open other screens or external chat links. onCreateView inflates the layout
 * and initViews binds the views, wires clicks and fills them once; onResume and the EventBus
 * subscribers refill them later from the shared AppConstants.currentUser and AppConfig state.
 * Editing the nickname runs popup, then saveNickName on a background thread, then a handler
 * message, then handleMessage on the UI thread, which dismisses the loading dialog and shows the
 * result. EventBus registration in onCreate is paired with unregistration in onDestroy.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventItem;
import com.velmetia.eventinfo.bean.EventKind;
import com.velmetia.eventinfo.bean.EventRecord;
import com.pelvevik.autorun.AboutUsActivity;
import com.pelvevik.autorun.AccountManagerActivity;
import com.pelvevik.autorun.BackUpDeviceSystemActivity;
import com.pelvevik.autorun.DeviceExchangeActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.MessageActivity;
import com.pelvevik.autorun.MyDeviceActivity;
import com.pelvevik.autorun.MyInviteActivity;
import com.pelvevik.autorun.MyOrderRecordActivity;
import com.pelvevik.autorun.MyScoreDetailActivity;
import com.pelvevik.autorun.MyWalletActivity;
import com.pelvevik.autorun.QQTempChatActivity;
import com.pelvevik.autorun.QuestionActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.ReceiveAuthDeviceActivity;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.VipCenterActivity;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.pelvevik.noticemanager.MessageCache;
import com.lgshouyou.analysis.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushHelper;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyCenterFragment extends Fragment implements OnClickListener, MessageListener {

    /**
     * Used both as the log tag and as the page name passed to MobclickAgent in onResume and
     * onPause.
     */
    private final String TAG = MyCenterFragment.class.getSimpleName();

    /**
     * Message codes that saveNickName's background task sends to handleMessage; a MSG_FAIL message
     * may carry the server's text in obj.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAIL = 2;

    private View rootView;

    private View newestNoticeLay;
    private ImageView messageNoSeeImage;
    /**
     * Set in onAttach and used as the context for toasts, dialogs, screen launches and the static
     * helpers, so most methods depend on onAttach having run.
     */
    private Activity activity;

    private View changeAccountLay;

    private ImageView headImage;
    private View nameLay;
    private TextView nameView;
    private ImageView modifyNickImage;
    private View scoreLay;
    private TextView scoreView;

    private TextView vipDes1;
    private TextView vipDes2;

    private View goVipView;
    private TextView vipDes3;

    private RelativeLayout lookOrderLay;
    private RelativeLayout lookHistoryDeviceLay;
    private View myWalletLay;
    private View onekeyRechargeLay;
    private View exchangeLay;
    private View deviceAuthLay;
    private View centerInviteLay;
    private View myDownloadLay;

    private View lookQuestionLay;

    private View settingLay;
    private View aboutUsLay;
    private View myBackUpLay;
    private View vpnPayLay;
    private View vpnPayBottomLine;
    private View qqGroupLay;
    private TextView qqGroupView;
    private View qqGroupBottomLine;
    private View agreementLay;
    private View agreementLay2;
    private View accountManagerLay;

    private View qqServiceLay;
    private TextView qiyeQQView;

    /**
     * Supplied by the host through setVipClickListener; while it is null, clicking goVip does
     * nothing.
     */
    private VipClickListener vipClickListener;

    /**
     * Created by saveNickName and dismissed by handleMessage whatever the result, so each save
     * must end in a handler message.
     */
    private AlertDialog loadingDialog = null;

    /**
     * Built with this fragment, which implements MessageListener, so messages sent from worker
     * threads arrive in handleMessage below.
     */
    private Handler handler = new WeakHandler(this);

    private long lastRequestTime = 0l;

    /**
     * Busy flag for getMyScoreInfoFromNet: set when its worker thread starts and cleared in that
     * thread's finally block.
     */
    private boolean queryScoreRunning = false;
    /**
     * Host hook for the goVip row, so the host rather than this fragment decides what a VIP click
     * does.
     */
    public interface VipClickListener {
        void onVipClick();
    }

    /**
     * Logs the user out locally in three steps: remove the push alias for the current account,
     * null the shared currentUser, then clear the saved last user. An exception in one step skips
     * the steps after it, and it is printed rather than thrown, so callers always go on to their
     * navigation.
     */
    private void clearLoginState() {
        try {
            PushHelper.removeAliasUmengPush(activity.getApplicationContext(), AppConstants.getCurrentUserAccount());

            AppConstants.currentUser = null;

            UserInfo.clearLastUser(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking query of the score from ServerApi, so getMyScoreInfoFromNet calls it on a worker
     * thread. It returns true only when the body is non-empty, parses as JSON and has code "200";
     * an empty body, another code, a missing field or any parse exception gives false and leaves
     * the stored level unchanged.
     */
    public static boolean queryMyScore(String tag) {
        Logger.log(tag, "queryMyScoreFromNet");
        try {
            String data = ServerApi.getScoreOrInvite();
            Logger.log(tag, "get score data=" + data);
            if (!TextUtils.isEmpty(data)) {
                JSONObject dataJson = new JSONObject(data);
                // org.json's getString also turns a numeric 200 into "200", so either form passes
                // the check; a missing "code" key throws and ends in false.
                String code = dataJson.getString("code");
                if ("200".equals(code)) {
                    JSONObject json = JsonUtils.getJsonObject("data", dataJson);
                    int newScore = JsonUtils.getInt("score", json, 0);
                    // The score read from data is stored as the user level through
                    // setCurrentUserLevel; for a data object of {"score":35} the level becomes 35.
                    AppConstants.setCurrentUserLevel(newScore);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Saves a new nickname on the server. With no network it only shows a toast and returns before
     * any dialog exists. Otherwise it opens the loading dialog and runs a signed GET on a
     * background thread. Every path in the runnable sends at least one message: MSG_SUCCESS on
     * code "200", MSG_FAIL with the server text on any other code, and a plain MSG_FAIL on a null
     * body or an exception.
     */
    private void saveNickName(final String nickName) {
        if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog = DialogUtils.createProgressDialog(activity, R.string.saving);

        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    String result = null;
                    Map<String, String> params = new HashMap<>();
                    params.put("token", AppConstants.getCurrentUserName());
                    // The name is URL-encoded as UTF-8 before it goes into params, so the query
                    // string and the signature are both built from the encoded form.
                    String encode = URLEncoder.encode(nickName, "utf-8");
                    params.put("new_nick", encode);
                    // The millisecond timestamp goes into params before signing, so the signature
                    // covers it too.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    // query string plus its signature over the same parameters
                    String qs = NetworkUtils.buildQueryString(params, null);
                    String sign = NetworkUtils.signParams(params, AppConstants.SIGN_SALT, "#");

                    // The URL is the base URL, then the API path, then the query string, then
                    // "&_sign=" and the signature; no "?" is added here, so the query string
                    // follows UPDATE_NICK_API directly.
                    StringBuilder sb = new StringBuilder(AppConstants.getBaseUrl());
                    sb.append(AppConstants.UPDATE_NICK_API);
                    sb.append(qs);
                    sb.append("&_sign=");
                    sb.append(sign);

                    String url = sb.toString();
                    // Only the base URL and API path are logged, not the token or the signature.
                    Logger.log(TAG, "url=" + AppConstants.getBaseUrl() + AppConstants.UPDATE_NICK_API);
                    result = NetworkUtils.fetchContent(NetworkUtils.prepareRequest(url));
                    Logger.log(TAG, "save user name data=" + result);
                    if (result != null) {
                        JSONObject json = new JSONObject(result);
                        String code = json.getString("code");

                        if ("200".equals(code)) {
                            // The in-memory user is renamed only after the server returns "200";
                            // handleMessage then refreshes nameView on the UI thread.
                            AppConstants.currentUser.userName = nickName;

                            handler.sendEmptyMessage(MSG_SUCCESS);
                        } else {
                            Message msg = new Message();
                            msg.what = MSG_FAIL;
                            // The server's "msg" text travels in obj so that handleMessage can
                            // show it instead of the generic failure string.
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);

                            // The failing code goes to UserInfo.redirectOnLoginCodeAlt after the
                            // failure message has been queued.
                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        // Returning here skips the generic MSG_FAIL below, so a parsed response
                        // produces only the message chosen above.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a null body or any exception, including one thrown after a message
                // was already sent; the obj is null, so handleMessage shows save_fail.
                handler.sendEmptyMessage(MSG_FAIL);
            }
        };
        HttpHelper.runInBackground(run);
    }

    /**
     * Static so other screens can share it. The dot is shown when there is any unseen public or
     * private message and is made INVISIBLE otherwise, which keeps its layout space. Exceptions,
     * for example from a null view, are printed and swallowed.
     */
    public static void updateMessageNoSeeView(Context context, ImageView messageNoSeeView) {
        try {
            boolean hasUnseen = false;
            {
                hasUnseen = MessageCache.hasNoSawPublicMessage(context);
            }
            {
                boolean hasUnseenPrivate = MessageCache.hasNoSawPrivateMessage(context);
                hasUnseen = hasUnseen || hasUnseenPrivate;
            }
            if (hasUnseen) {
                messageNoSeeView.setVisibility(View.VISIBLE);
            } else {
                messageNoSeeView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the label in three cases: no user gives no_logined; a user with a non-empty session
     * string shows that string; a user with an empty one gives user_name_empty. A null view is
     * ignored.
     */
    public static void showUserName(TextView nameView) {
        if (nameView != null) {
            int resId;
            if (AppConstants.currentUser == null) {
                resId = R.string.no_logined;
            } else {
                if (!TextUtils.isEmpty(AppConstants.getCurrentUserSession())) {
                    nameView.setText(AppConstants.getCurrentUserSession());
                    return;
                }
                resId = R.string.user_name_empty;
            }
            nameView.setText(resId);
        }
    }

    /**
     * A null or empty URL shows the bundled default head icon. Otherwise ImageLoader loads the
     * image with memory and disk caching and decodes it as RGB_565, which uses 2 bytes per pixel
     * instead of 4 for ARGB_8888.
     */
    public static void loadHeadImage(ImageView headImage, String iconUrl) {
        if (headImage != null) {
            if (TextUtils.isEmpty(iconUrl)) {
                headImage.setImageResource(R.drawable.head_icon_user);
            } else {
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader.getInstance().displayImage(iconUrl, headImage, options);
            }
        }
    }


    /**
     * The row and its divider are shown or hidden together from AppConfig's account string: empty
     * hides both with GONE, and a non-empty value shows both and puts the value in qqGroupView.
     */
    private void updateQqGroupView() {
        try {
            String qqGroup = AppConfig.getWechatAccount();
            if (TextUtils.isEmpty(qqGroup)) {
                qqGroupLay.setVisibility(View.GONE);
                qqGroupBottomLine.setVisibility(View.GONE);
            } else {
                qqGroupLay.setVisibility(View.VISIBLE);
                qqGroupBottomLine.setVisibility(View.VISIBLE);
                qqGroupView.setText(qqGroup);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the service row from AppConfig. A disabled gate hides it. An enableCount of 1 shows the
     * qq_service label followed by the number, 2 or 3 shows the raw qqNumber, and any other count
     * hides it. These are the same counts for which openQqService acts.
     */
    private void updateQqServiceView() {
        try {
            if (AppConfig.isGateEnabled()) {
                int enableCount = AppConfig.getInstance().enableCount;
                if (1 == enableCount) {
                    qqServiceLay.setVisibility(View.VISIBLE);
                    qiyeQQView.setText(getString(R.string.qq_service) + " " + AppConfig.getQqNumber());
                } else if (2 == enableCount || 3 == enableCount) {
                    qqServiceLay.setVisibility(View.VISIBLE);
                    qiyeQQView.setText(AppConfig.getInstance().qqNumber);
                } else {
                    qqServiceLay.setVisibility(View.GONE);
                }
            } else {
                qqServiceLay.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always makes the score row INVISIBLE, keeping its space; scoreView's text is not set here.
     */
    private void updateScoreView() {
        Logger.log(TAG, "updateScoreView");

        scoreLay.setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes the header from AppConstants.currentUser. Logged out, it shows the default icon
     * and no_logined, hides the nick-edit and change-account controls and shows the open-VIP
     * texts. Logged in, it shows the user's icon and name, and shows either the current VIP name
     * and expiry or the same open-VIP texts when the user is not a VIP.
     */
    private void updateVipView() {
        try {
            UserInfo currentUser = AppConstants.currentUser;
            if (currentUser == null) {
                loadHeadImage(headImage, null);
                nameView.setText(R.string.no_logined);
                modifyNickImage.setVisibility(View.INVISIBLE);
                changeAccountLay.setVisibility(View.INVISIBLE);

                vipDes1.setText(R.string.open_vip_service);
                vipDes2.setText(R.string.open_vip_service_des);
                vipDes3.setText(R.string.open_vip_now);
            } else {
                loadHeadImage(headImage, currentUser.iconUrl);
                showUserName(nameView);

                modifyNickImage.setVisibility(View.VISIBLE);
                changeAccountLay.setVisibility(View.VISIBLE);

                if (AppConstants.currentUser.isVip()) {
                    vipDes1.setText(AppConstants.currentUser.curVip);
                    // The expiry value is put in front of a fixed Chinese "expires on" suffix by
                    // String.format.
                    vipDes2.setText(String.format("%s日到期", AppConstants.currentUser.vipExpireTime));
                    vipDes3.setText(R.string.vip_center);
                } else {
                    vipDes1.setText(R.string.open_vip_service);
                    vipDes2.setText(R.string.open_vip_service_des);
                    vipDes3.setText(R.string.open_vip_now);
                }
            }
            updateScoreView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always hides the VPN pay row and its divider; the null checks let it run before the views
     * are bound.
     */
    private void updateVpnPayView() {
        try {
            if(vpnPayLay != null) {
                vpnPayLay.setVisibility(View.GONE);
            }
            if(vpnPayBottomLine != null) {
                vpnPayBottomLine.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs rootView to be inflated first. It looks up every view, attaches this fragment as the
     * click listener and fills the dynamic parts. Everything runs inside one try, so a missing
     * view that throws stops all setup after it, leaving later fields null or unwired.
     */
    private void initViews() {
        try {
            newestNoticeLay = rootView.findViewById(R.id.newest_notice);
            messageNoSeeImage = (ImageView) rootView.findViewById(R.id.messageNoSeeView);

            changeAccountLay = rootView.findViewById(R.id.change_account);

            headImage = (ImageView) rootView.findViewById(R.id.headImage);
            nameLay = rootView.findViewById(R.id.name_lay);
            modifyNickImage = (ImageView) rootView.findViewById(R.id.modifyNickImageView);
            nameView = (TextView) rootView.findViewById(R.id.nameView);
            scoreLay = rootView.findViewById(R.id.score_lay);
            scoreView = (TextView) rootView.findViewById(R.id.scoreView);

            vipDes1 = (TextView) rootView.findViewById(R.id.vipDes1);
            vipDes2 = (TextView) rootView.findViewById(R.id.vipDes2);
            goVipView = rootView.findViewById(R.id.goVip);
            // goVip and vipDes3 are both clickable but onClick handles them differently: goVip
            // goes to the host listener, and vipDes3 opens the VIP center after a login check.
            goVipView.setOnClickListener(this);
            vipDes3 = (TextView) rootView.findViewById(R.id.vipDes3);
            vipDes3.setOnClickListener(this);

            lookOrderLay = (RelativeLayout) rootView.findViewById(R.id.look_order);
            lookHistoryDeviceLay = (RelativeLayout) rootView.findViewById(R.id.look_history_device);
            myWalletLay = rootView.findViewById(R.id.myWallet);
            onekeyRechargeLay = rootView.findViewById(R.id.onekeyRecharge);
            exchangeLay = rootView.findViewById(R.id.exchange);
            deviceAuthLay = rootView.findViewById(R.id.deviceAuthLay);
            centerInviteLay = rootView.findViewById(R.id.centerInviteLay);
            myDownloadLay = rootView.findViewById(R.id.myDownloadLay);

            lookQuestionLay = rootView.findViewById(R.id.look_question);

            settingLay = rootView.findViewById(R.id.settingLay);
            aboutUsLay = rootView.findViewById(R.id.aboutUsLay);
            myBackUpLay = rootView.findViewById(R.id.myBackUpLay);
            vpnPayLay = rootView.findViewById(R.id.vpnPayLay);
            vpnPayBottomLine = rootView.findViewById(R.id.vpnPayBottomLine);
            qqGroupLay = rootView.findViewById(R.id.qqGroupLay);
            qqGroupView = (TextView) rootView.findViewById(R.id.qqGroup);
            qqGroupBottomLine = rootView.findViewById(R.id.qqGroupLayBottomLine);
            agreementLay = rootView.findViewById(R.id.agreementLay);
            agreementLay2 = rootView.findViewById(R.id.agreementLay2);
            accountManagerLay = rootView.findViewById(R.id.accountManager);

            qqServiceLay = rootView.findViewById(R.id.qq_service);
            qiyeQQView = (TextView) rootView.findViewById(R.id.qiyeQQ);


            // The notice row is hidden but keeps its space, and no click listener is attached to
            // it here.
            newestNoticeLay.setVisibility(View.INVISIBLE);

            changeAccountLay.setOnClickListener(this);
            nameLay.setOnClickListener(this);
            scoreLay.setOnClickListener(this);

            lookOrderLay.setOnClickListener(this);
            lookHistoryDeviceLay.setOnClickListener(this);
            myWalletLay.setOnClickListener(this);

            // This row is hidden with GONE and takes no space.
            onekeyRechargeLay.setVisibility(View.GONE);
            exchangeLay.setOnClickListener(this);
            deviceAuthLay.setOnClickListener(this);

            centerInviteLay.setOnClickListener(this);
            myDownloadLay.setOnClickListener(this);

            lookQuestionLay.setOnClickListener(this);

            settingLay.setOnClickListener(this);
            aboutUsLay.setOnClickListener(this);
            myBackUpLay.setOnClickListener(this);
            qqGroupLay.setOnClickListener(this);
            agreementLay.setOnClickListener(this);
            agreementLay2.setOnClickListener(this);

            // Removed from the layout and given no click listener, so the accountManager case in
            // onClick is not reached through this setup.
            accountManagerLay.setVisibility(View.GONE);
            qqServiceLay.setOnClickListener(this);

            // First fill of the dynamic views; onResume repeats these four calls each time the
            // screen comes back.
            updateVipView();
            updateQqGroupView();
            updateQqServiceView();
            updateVpnPayView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isSupported() {
        return true;
    }

    /**
     * Builds the agreement page URL from the base URL, a fixed path and the channel id as spid.
     * With base "B" and channel "7" the result is "Bothers/get_agreement.php?spid=7"; the channel
     * id is appended without encoding.
     */
    public static String getRegisterAgreementUrl(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppConstants.getBaseUrl()).append("others/get_agreement.php?spid=");
        sb.append(AppConstants.getChannelId(context));

        return sb.toString();
    }

    /**
     * Same pattern as getRegisterAgreementUrl, with the policy path instead of the agreement path.
     */
    public static String getPolicyUrl(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppConstants.getBaseUrl()).append("others/get_policy.php?spid=");
        sb.append(AppConstants.getChannelId(context));

        return sb.toString();
    }

    /**
     * Starts a score refresh on a new thread unless one is running or there is no network, both of
     * which only log. The thread raises the busy flag, calls queryMyScore and, on success, posts
     * updateScoreView to the main thread through the handler.
     */
    private void getMyScoreInfoFromNet() {
        Logger.log(TAG, "getMyScoreInfoFromNet");
        if (queryScoreRunning) {
            Logger.log(TAG, "已经有一个线程正在请求积分, queryScoreThreadRuning=" + queryScoreRunning);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Logger.log(TAG, "没有网络，不更新积分");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    queryScoreRunning = true;
                    if (!queryMyScore(TAG)) {
                        // Returning here still runs the finally block, so a failed query clears
                        // the busy flag.
                        return;
                    }
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateScoreView();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    queryScoreRunning = false;
                }
            }
        });
        thread.start();
    }

    /**
     * Opens the temporary chat screen with AppConfig's QQ URL when the network is up; otherwise it
     * shows no_network. Exceptions are printed and swallowed.
     */
    private static void openQqTempChat(Activity activity) {
        try {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                String qqUrl = AppConfig.getQqUrl();
                QQTempChatActivity.start(activity, qqUrl);
            } else {
                Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Opens customer service in one of three ways when the gate is enabled: enableCount 1 opens
     * the temp chat screen, 2 opens the signed URL in the in-app web view with JavaScript, and 3
     * opens it in an external browser. Any other count does nothing. With the gate disabled it
     * tries the QQ chat link instead and shows request_fail if nothing handles it.
     */
    public static void openQqService(Activity activity) {
        if (AppConfig.isGateEnabled()) {
            int enableCount = AppConfig.getInstance().enableCount;
            if (1 == enableCount) {
                openQqTempChat(activity);
            } else if (2 == enableCount || 3 == enableCount) {
                String url = AppConfig.getInstance().qqUrl;

                Map<String, String> params = new HashMap<>();
                // Timestamp, type and token are signed with the same salt and "#" separator as
                // saveNickName, so the signature covers all three.
                params.put("_ts", System.currentTimeMillis() + "");
                params.put("type", "login");
                params.put("token", AppConstants.getCurrentUserName());
                String qs = NetworkUtils.buildQueryString(params, null);
                String sign = NetworkUtils.signParams(params, AppConstants.SIGN_SALT, "#");

                String buildUrl;
                if (url.endsWith("?")) {
                    StringBuilder sb = new StringBuilder(url);
                    sb.append(qs);
                    sb.append("&_sign=");
                    sb.append(sign);
                    buildUrl = sb.toString();
                } else {
                    StringBuilder sb = new StringBuilder(url);
                    sb.append("?");
                    sb.append(qs);
                    sb.append("&_sign=");
                    sb.append(sign);
                    buildUrl = sb.toString();
                }

                if (2 == enableCount) {
                    String curUrl = buildUrl;
                    WebViewActivity.startWithJs(activity, curUrl, activity.getString(R.string.blus_service), true);
                } else if (3 == enableCount) {
                    try {
                        String curUrl = buildUrl;
                        // The toast is shown before startActivity, so it still appears when no
                        // browser handles the intent and the exception is only logged.
                        Toast.makeText(activity, R.string.will_start_browser, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(curUrl));
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Logger.log("MyCenterFragment", "启动浏览器");
                    }
                }
            }
        } else {
            if (!openQqChat(activity, AppConfig.getWechatQrUrl())) {
                Toast.makeText(activity, R.string.request_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the main thread for any non-null EventItem and refreshes only the three
     * AppConfig-driven rows; the VIP header is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onAppControlLoaded(EventItem event) {
        if (event != null) {
            Logger.log(TAG, "loadAppControlSucc，通知更新页面");

            updateQqGroupView();
            updateQqServiceView();
            updateVpnPayView();
        }
    }

    public void setVipClickListener(VipClickListener vipClickListener) {
        this.vipClickListener = vipClickListener;
    }

    /**
     * Shows a rename popup just below nameView. It is focusable so the EditText can take input,
     * and the transparent background together with outside-touchable lets a tap outside close it.
     * The field is prefilled with the session string when a user is logged in. Save validates the
     * text and starts saveNickName.
     */
    public void showEditNamePopup() {
        try {
            LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
            final LinearLayout menuPrivate = (LinearLayout) li.inflate(R.layout.popupwindow_modify_device_name, null);
            final PopupWindow popupWindow = new PopupWindow(menuPrivate, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            popupWindow.setBackgroundDrawable(cd);
            popupWindow.setOutsideTouchable(true);


            final EditText nameEdit = (EditText) menuPrivate.findViewById(R.id.editName);
            TextView saveView = (TextView) menuPrivate.findViewById(R.id.save);
            if (AppConstants.currentUser != null && !TextUtils.isEmpty(AppConstants.getCurrentUserSession())) {
                nameEdit.setText(AppConstants.getCurrentUserSession());
            }
            // Puts the cursor after the prefilled text; with nothing prefilled the length and the
            // cursor position are both 0.
            nameEdit.setSelection(nameEdit.getText().length());
            saveView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The input is trimmed, so a name of only spaces counts as empty and
                        // leaves the popup open with a prompt.
                        String name = nameEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(activity.getApplicationContext(), R.string.please_input_user_name, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // unchanged name: close without saving
                        if (AppConstants.currentUser == null) {
                        } else if (name.equals(AppConstants.getCurrentUserSession())) {
                            popupWindow.dismiss();
                            return;
                        }

                        // When currentUser is null the empty branch above falls through to here,
                        // so a save is still attempted. The popup closes as soon as the save
                        // starts, not when its result arrives.
                        saveNickName(name);

                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // getLocationOnScreen fills [x, y]; with nameView at (40, 300) and 60 px high, the
            // popup's top-left goes to (40, 360), just under the name.
            int desMenuX[] = new int[2];
            nameView.getLocationOnScreen(desMenuX);
            popupWindow.showAtLocation(nameView, Gravity.NO_GRAVITY, desMenuX[0], desMenuX[1] + nameView.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread for saveNickName's messages. If the activity is already destroyed it
     * returns without touching views or the dialog. Otherwise it dismisses the loading dialog
     * before the switch, so this happens for any message code. A failure shows the server text
     * from obj when it is non-empty, and save_fail when it is not.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityDestroyed(activity)) {
                return;
            }
            DialogUtils.dismissDialog(loadingDialog);
            switch (msg.what) {
                case MSG_SUCCESS:
                    Toast.makeText(activity, R.string.save_succ, Toast.LENGTH_SHORT).show();
                    nameView.setText(AppConstants.getCurrentUserSession());
                    break;
                case MSG_FAIL:
                    String des = null;
                    if (msg.obj != null) {
                        des = (String) msg.obj;
                    }
                    Toast toast = TextUtils.isEmpty(des) ? Toast.makeText(activity, R.string.save_fail, Toast.LENGTH_SHORT) : Toast.makeText(activity, des, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the life of the fragment; every click handler and the static helpers receive
        // this reference.
        this.activity = activity;
    }

    /**
     * Dispatches clicks by view id. Most rows require a login and open LoginActivity instead when
     * the user is logged out. The vpnPay and onekeyRecharge rows only do that, and do nothing for
     * a logged-in user; accountManager does nothing when logged out. Any exception is printed and
     * swallowed.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.newest_notice:
                    MobclickAgent.onEvent(activity, "center_message");
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    } else {
                        MessageActivity.startShowingPublic(activity);
                    }
                    break;
                case R.id.deviceAuthLay:
                    ReceiveAuthDeviceActivity.start(activity);
                    break;
                case R.id.change_account:
                    Analytics.getInstance().record("quit","1");
                    // Login state is cleared before LoginActivity starts, and the host activity
                    // finishes after the launch so the login screen replaces it.
                    clearLoginState();

                    LoginActivity.launch(activity, false);

                    activity.finish();
                    break;
                case R.id.centerInviteLay:
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    } else {
                        MyInviteActivity.start(activity);
                    }
                    break;
                case R.id.myBackUpLay:
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    } else {
                        BackUpDeviceSystemActivity.launch(activity);
                    }
                    break;
                case R.id.myWallet:
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    } else {
                        MyWalletActivity.start(activity);
                    }
                    break;
                case R.id.exchange:
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    } else {
                        DeviceExchangeActivity.start(activity);
                    }
                    break;
                case R.id.vpnPayLay:
                case R.id.onekeyRecharge:
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    }
                    break;
                case R.id.look_order:
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    } else {
                        MyOrderRecordActivity.start(activity);
                    }
                    break;
                case R.id.look_question:
                    Analytics.getInstance().record("faq","1");
                    MobclickAgent.onEvent(activity, "use_help");
                    QuestionActivity.start(activity);
                    break;
                case R.id.look_history_device:
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    } else {
                        MyDeviceActivity.start(activity);
                    }
                    break;
                case R.id.myDownloadLay:
                    HuangFileManagerActivity.startAtPage(activity, 2);
                    break;
                case R.id.aboutUsLay:
                    AboutUsActivity.start(activity);
                    break;
                // Delegated to the host; a null listener makes this click a no-op.
                case R.id.goVip:
                    if (vipClickListener != null) {
                        vipClickListener.onVipClick();
                    }
                    break;
                case R.id.vipDes3:
                    if (!AppConstants.isLoggedIn()) {
                        LoginActivity.launch(activity, false);
                    } else {
                        VipCenterActivity.openVipCenter(activity);
                    }
                    break;
                case R.id.qqGroupLay:
                    // Shares openQqChat with the gate-disabled branch of openQqService and shows
                    // the same request_fail toast when no app takes the link.
                    boolean startQq = openQqChat(activity, AppConfig.getWechatQrUrl());
                    if(!startQq) {
                        Toast.makeText(activity,R.string.request_fail,Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.qq_service:
                    Analytics.getInstance().record("c_service","1");
                    openQqService(activity);
                    break;
                case R.id.accountManager:
                    if(AppConstants.isLoggedIn()) {
                        AccountManagerActivity.start(activity);
                    }
                    break;
                case R.id.agreementLay: {
                    String order = getRegisterAgreementUrl(activity);
                    WebViewActivity.start(activity, order, getString(R.string.register_agreement));
                    break;
                }
                case R.id.agreementLay2: {
                    String order = getPolicyUrl(activity);
                    WebViewActivity.start(activity, order, getString(R.string.user_agreement2));
                    break;
                }
                case R.id.settingLay:
                    MobclickAgent.onEvent(activity, "center_setting");
                    SystemSettingActivity.start(activity);
                    break;
                case R.id.score_lay:
                    MobclickAgent.onEvent(activity, "center_score");
                    MyScoreDetailActivity.start(activity);
                    break;
                case R.id.name_lay:
                    if (AppConstants.isLoggedIn()) {
                        showEditNamePopup();
                    } else {
                        LoginActivity.launch(activity, false);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        // The isRegistered guard matters because EventBus throws when the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached, because the fragment manager adds it to the
        // container; rootView must be set before initViews runs.
        rootView = inflater.inflate(R.layout.fragment_mycenter_layout, container, false);

        initViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
        // Unregisters in the call paired with onCreate's registration, so the subscribers stay
        // active while the fragment exists, even between view lifecycles.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.log(TAG, "hidden=" + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the MobclickAgent page timing started in onResume under the same TAG.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        // Rechecks the unread dot and all dynamic rows on every resume, for example after
        // returning from login or the VIP center, since these screens may have changed the shared
        // user or message state.
        updateMessageNoSeeView(activity, messageNoSeeImage);

        updateVipView();
        updateQqGroupView();
        updateQqServiceView();
        updateVpnPayView();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCancelAccountEvent(EventKind event) {
        try {
            Logger.log(TAG, "cancelAccountSucc");
            if (event != null) {
                clearLoginState();

                MainActivity.launchWithFlags(activity, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onLogoutEvent(EventRecord event) {
        try {
            Logger.log(TAG, "click log out");
            if (event != null) {
                clearLoginState();

                LoginActivity.launch(activity, false);

                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a deep link by appending qrUrl, without encoding, to a fixed prefix, and starts it.
     * It returns false when startActivity throws, for example when no installed app handles the
     * link, and the callers then show request_fail.
     */
    private static boolean openQqChat(Activity activity, String qrUrl) {

        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qrUrl));
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            // no app can handle the QQ link
            return false;
        }
    }

}
