/*
 * Shows one URL in a WebView under a header bar, where the back arrow and the system back key step
 * back through page history before closing the screen. Callers launch it through start or
 * startWithJs, which pack the URL, an optional title and a script flag into intent extras. When
 * the flag is set, page script can call share to open a share menu. Each share choice leads to a
 * reward request, either through the awaitingShareReward check in onResume or through a
 * ShareListener completion callback. That request is handed to HttpHelper.runInBackground, and its
 * outcome returns to handleMessage as MSG_RELOAD or MSG_FAILED.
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
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.share.QqShareHelper;
import com.pelvevik.share.ShareListener;
import com.pelvevik.share.SharePopup;
import com.pelvevik.share.WxShareHelper;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewActivity extends Activity implements MessageListener {

    private static final String TAG = WebViewActivity.class.getName();

    /**
     * Intent extra keys: startWithJs writes them and readIntentExtras reads them, so the two must
     * stay in step.
     */
    private static final String EXTRA_WEB_URL = "intent_web_url";
    private static final String EXTRA_TITLE = "intent_title";
    private static final String EXTRA_NEED_JS = "intent_need_js";

    private WebView webView;
    private CommonLoadAnimView loadView;
    private View backView;
    private TextView titleView;
    private TextView rightButton;

    private String url;
    private String title;
    private boolean needJs;
    private AlertDialog loadingDialog;
    /**
     * The what codes that requestShareReward's worker posts and handleMessage dispatches on.
     */
    private final int MSG_RELOAD = 1;
    private final int MSG_FAILED = 2;

    /**
     * Built with this activity as its MessageListener; codes sent to it are processed by the
     * handleMessage override below.
     */
    private Handler handler = new WeakHandler(this);
    /**
     * Created lazily by initShareHelper on the first Qq share choice and reused after that.
     * onActivityResult passes it to the SDK result dispatch, so it is still null there if no Qq
     * share was started.
     */
    private ShareListener shareHelper = null;
    /**
     * Set when a Wx share is launched and consumed on the next onResume, which treats coming back
     * to this screen as the cue to request the reward.
     */
    private boolean awaitingShareReward = false;

    /**
     * 进入WebView页面
     *
     * @param activity
     * @param url      链接地址
     * @param title    标题
     */
    public static void start(Activity activity, String url, String title) {
        // Plain pages get no script bridge.
        startWithJs(activity, url, title, false);
    }

    /**
     * 进入WebView页面
     *
     * @param activity
     * @param url      链接地址
     * @param title    标题
     * @param needJs   是否注入share方法到JS
     */
    public static void startWithJs(Activity activity, String url, String title, boolean needJs) {
        try {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra(EXTRA_WEB_URL, url);
            // A blank title is left out, so readIntentExtras keeps title null and initViews falls
            // back to R.string.detail.
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(EXTRA_TITLE, title);
            }
            intent.putExtra(EXTRA_NEED_JS, needJs);
            // A failure to start is only printed; the caller gets no signal.
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Extras must be read before initViews, because setupWebView inside it loads url and
        // checks needJs.
        readIntentExtras();
        initViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");
        // AppConstants.needRefresh is a shared static flag that the Wx share actions clear. For
        // example, a Wx share sets awaiting to true and needRefresh to false; on return both are
        // seen, awaiting is cleared, needRefresh is set true and one request goes out, so later
        // resumes do nothing. If something else sets needRefresh true in between, the request is
        // skipped and awaiting stays true.
        if (awaitingShareReward && !AppConstants.needRefresh) {
            awaitingShareReward = false;
            AppConstants.needRefresh = true;
            requestShareReward();
        }
    }


    private void initViews() {
        try {
            backView = findViewById(R.id.head_back);
            titleView = (TextView) findViewById(R.id.head_title);
            rightButton = (TextView) findViewById(R.id.head_button);
            webView = (WebView) findViewById(R.id.webview);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            // The WebView is configured and starts loading here, before the title and back arrow
            // are set up.
            setupWebView();
            if (TextUtils.isEmpty(title)) {
                titleView.setText(R.string.detail);
            } else {
                titleView.setText(title);
            }
            // The header's right button is not used on this screen; INVISIBLE keeps its layout
            // space.
            rightButton.setVisibility(View.INVISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            url = intent.getStringExtra(EXTRA_WEB_URL);
            if (intent.hasExtra(EXTRA_TITLE)) {
                title = intent.getStringExtra(EXTRA_TITLE);
            }
            needJs = intent.getBooleanExtra(EXTRA_NEED_JS, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupWebView() {
        try {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            // The bridge is exposed to page script under the name shareJava, so only pages opened
            // with needJs true can reach share.
            if (needJs) {
                webView.addJavascriptInterface(new ShareJavaObject(getApplicationContext()), "shareJava");
            }
            settings.setBuiltInZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setSupportMultipleWindows(false);
            webView.setWebViewClient(new PageClient());
            // load url
            showLoading();
            Logger.log(TAG, "load web url=" + url);
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.log(TAG, "shouldOverrideUrlLoading");
            // Returning false lets the WebView load each link itself, so navigation stays inside
            // this screen and builds the history that goBack and goBackInWebView walk.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors also end the loading state; no retry view is shown from here.
            hideLoading();
            Logger.log(TAG, "onReceivedError");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideLoading();
            Logger.log(TAG, "onPageFinished");
        }
    }

    /**
     * Both helpers tolerate a null loadView, which is the case if initViews threw before finding
     * it.
     */
    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadView != null) {
            loadView.hideLoading();
        }
    }

    /**
     * Header back arrow: takes one history step if one exists, otherwise closes the screen.
     */
    private void goBack() {
        try {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same step as goBack but reports whether it consumed the press, so onBackPressed
     * can fall through to the default close.
     */
    private boolean goBackInWebView() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    public class ShareJavaObject {

        private final String tag = ShareJavaObject.class.getSimpleName();
        private Context context;

        public ShareJavaObject(Context context) {
            this.context = context;
        }

        /**
         * 供网页JS调用，弹出分享菜单
         */
        @JavascriptInterface
        public void share(final String shareText, final String title, final String link, final String iconUrl) {
            // JavaScript calls arrive on the WebView's bridge thread; the menu is shown on the main thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShareMenu(shareText, title, link, iconUrl);
                }
            });
        }
    }

    private void showShareMenu(final String shareText, final String title, final String link, final String iconUrl) {
        try {
            // The share entries follow two reward paths: Wx entries rely on onResume after the
            // user returns, and Qq entries rely on the ShareListener callback.
            SharePopup menu = new SharePopup(this, null);

            menu.setShareActions(new SharePopup.ShareActions() {
                @Override
                public void onWeixinFriend() {
                    try {
                        Logger.log(TAG, "share_weixin_friend url=" + link);
                        // Arms the onResume check; needRefresh set to false is the other half of
                        // its condition.
                        awaitingShareReward = true;
                        AppConstants.needRefresh = false;
                        WxShareHelper helper = new WxShareHelper(getApplicationContext());
                        // The numeric argument tells the two Wx entries apart: 1 for the friend
                        // entry here, 0 in onWeixinCircle.
                        helper.shareWebpageWithRecycle(link,
                                WxShareHelper.decodeResource(getApplicationContext(), R.drawable.ic_launcher),
                                1, shareText, title, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onWeixinCircle() {
                    try {
                        Logger.log(TAG, "share_weixin_quan url=" + link);
                        awaitingShareReward = true;
                        AppConstants.needRefresh = false;
                        WxShareHelper helper = new WxShareHelper(getApplicationContext());
                        helper.shareWebpageWithRecycle(link,
                                WxShareHelper.decodeResource(getApplicationContext(), R.drawable.ic_launcher),
                                0, shareText, title, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onQqFriend() {
                    try {
                        Logger.log(TAG, "share_qqfriend url=" + link);
                        initShareHelper();
                        // Qq shares clear the resume flag because their reward comes from
                        // onShareComplete, so onResume does not send a second request.
                        awaitingShareReward = false;
                        QqShareHelper qq = new QqShareHelper(getApplicationContext(), shareHelper);
                        // The last argument is 0 for the friend entry and 1 for the zone entry.
                        qq.shareToQQ(WebViewActivity.this, title, shareText, link, iconUrl,
                                getString(R.string.app_name), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onQqZone() {
                    try {
                        Logger.log(TAG, "share_qqquan url=" + link);
                        initShareHelper();
                        awaitingShareReward = false;
                        QqShareHelper qq = new QqShareHelper(getApplicationContext(), shareHelper);
                        qq.shareToQQ(WebViewActivity.this, title, shareText, link, iconUrl,
                                getString(R.string.app_name), 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            menu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 分享之后调用增加抽奖次数接口
     */
    private void requestShareReward() {
        // Returns early when NetworkUtils reports the activity as destroyed, since nothing could
        // show the outcome.
        if (NetworkUtils.isActivityDestroyed(this)) {
            return;
        }
        final Context context = getApplicationContext();
        // When offline only a toast appears; nothing queues a retry, and the onResume flag has
        // already been consumed.
        if (!NetworkUtils.isNetworkConnected(context)) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.log(TAG, "分享后请求增加抽奖次数");
        // Kept in a field so handleMessage can dismiss it for either outcome.
        loadingDialog = DialogUtils.showLoadingDialog(WebViewActivity.this);
        HttpHelper.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    // Every parameter, including the _ts timestamp, is put into the map before
                    // buildSignature, so all of them feed the signature; _sign is added afterwards
                    // and is not part of its input.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("plat", AppConstants.PLATFORM_ID);
                    params.put("act", "share");
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    String sid = AppConstants.getChannelId(context);
                    params.put("spid", sid);
                    String token = AppConstants.getCurrentUserName();
                    params.put("token", token);
                    String uid = AppConstants.getCurrentUserAccount();
                    params.put("uid", uid);
                    String sign = NetworkUtils.buildSignature(params, AppConstants.SIGN_SALT, "#");
                    params.put("_sign", sign);
                    String data = HttpHelper.post(AppConstants.getBaseUrl() + AppConstants.POP_TURNTABLE_API, params);
                    Logger.log(TAG, "增加抽奖次数 data=" + data);
                    // Outcomes: code "200" posts MSG_RELOAD; any other code posts MSG_FAILED
                    // carrying the server's msg text; an empty body or any exception falls through
                    // to the bare MSG_FAILED at the end.
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);
                        if ("200".equals(code)) {
                            handler.sendEmptyMessage(MSG_RELOAD);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_FAILED;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_FAILED);
            }
        });
    }


    @Override
    public void onBackPressed() {
        if (!goBackInWebView()) {
            super.onBackPressed();
        }
    }


    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive after the screen is destroyed are dropped.
            if (NetworkUtils.isActivityDestroyed(this)) {
                Logger.log(TAG, "Activity finished");
                return;
            }
            switch (msg.what) {
                // 刷新页面，重新读取接口数据
                case MSG_RELOAD:
                    DialogUtils.dismissDialog(loadingDialog);
                    if (webView != null) {
                        webView.reload();
                    }
                    break;

                // 请求失败
                case MSG_FAILED:
                    DialogUtils.dismissDialog(loadingDialog);
                    Toast toast = null;
                    // The server's text is shown when the worker attached a String; a bare
                    // MSG_FAILED or a non-String obj falls back to R.string.request_fail.
                    if (msg.obj != null && msg.obj instanceof String) {
                        toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT);
                    }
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with this request code are routed to the share SDK, together with
        // shareHelper, whose callback then reports completion.
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareHelper);
        }
    }

    private void initShareHelper() {
        // Created once; later Qq shares reuse the same listener and callback.
        if (shareHelper == null) {
            shareHelper = new ShareListener(getApplicationContext(), new ShareListener.ShareCallback() {

                @Override
                public void onShareComplete() {
                    // A finished Qq share triggers the reward request directly, without the
                    // onResume flags.
                    requestShareReward();
                }
            });
        }
    }


}
