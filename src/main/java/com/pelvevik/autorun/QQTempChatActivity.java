/*
 * Shows a web page together with a button that copies the configured QQ number to the clipboard,
 * and the same click loads the URL passed in the launch intent. onCreate creates the handler, then
 * reads the URL, then wires the views. While the page loads, WebClient lets any request whose URL
 * starts with "http" through. Any other URL is handed to the system as a view intent, and message
 * 1 is then posted to the handler, which closes this screen half a second later.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

public class QQTempChatActivity extends BaseSwipeBackActivity {
    private final static String TAG = QQTempChatActivity.class.getName();
    private final int type = 1;

    private View closeButton;
    private WebView webView;
    private TextView copyButton;

    private Handler handler;
    /**
     * Intent extra key that start() writes and readIntent() reads back, so both must keep using
     * this same constant.
     */
    private final static String EXTRA_WEB_URL = "intent_web_url";
    private String webUrl;
    private long startTime = 0;


    /**
     * JavaScript, wide viewport, DOM storage, multiple windows and script-opened windows are all
     * turned on. WebClient is installed to route non-web links. If anything throws, the rest of
     * the setup is skipped and only the stack trace is printed.
     */
    private void initWebSettings() {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // 关闭内置缩放控件
            webSettings.setBuiltInZoomControls(false);

            webSettings.setUseWideViewPort(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportMultipleWindows(true);

            webView.setWebViewClient(new WebClient());
            Logger.e(TAG, "notice web url=" + webUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Launches this screen with the page URL stored as an extra; any failure to start is printed
     * and otherwise ignored.
     */
    public static void start(Activity activity, String webUrl) {
        try {
            Intent intent = new Intent(activity, QQTempChatActivity.class);
            intent.putExtra(EXTRA_WEB_URL, webUrl);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            Logger.e(TAG, "qq url=" + url);
            try {
                if (url.startsWith("http") || url.startsWith("https")) { // 普通网页，默认打开
                    return super.shouldInterceptRequest(view, url);
                }
                // 非网页链接交给系统打开，随后关闭本页
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no app can open the link, the exception skips the scheduled close, so the
                // screen stays open.
                startActivity(intent);
                if (handler != null) {
                    // Message 1 reaches handleMessage after 500 ms and finishes the activity.
                    handler.sendEmptyMessageDelayed(1, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both branches return the default response, so the WebView itself still attempts
            // every request.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private void initHandler() {
        // Built in onCreate on the main thread, so handleMessage runs there too. Messages that
        // arrive after the activity has finished are dropped, and only what == 1 does anything.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (NetworkUtils.isActivityFinished(QQTempChatActivity.this))
                        return;

                    if (msg.what == 1) {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    private void readIntent() {
        try {
            Intent intent = getIntent();
            webUrl = intent.getStringExtra(EXTRA_WEB_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The time is recorded even when reading the extra fails.
        startTime = System.currentTimeMillis();
    }

    private void initViews() {
        try {
            webView = (WebView) findViewById(R.id.webview);
            copyButton = (TextView) findViewById(R.id.button1);
            closeButton = findViewById(R.id.button2);

            // The R.string.contact_qq3 format string is filled in with the QQ number from
            // AppConfig.
            copyButton.setText(String.format(
                    getString(R.string.contact_qq3),
                    AppConfig.getQqNumber()));
            initWebSettings();

            copyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        // The page is first loaded here, on click, not in onCreate. webUrl is null
                        // if the extra was missing.
                        webView.loadUrl(webUrl);
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clipboard gets the QQ number as plain text with no label.
                        cmb.setPrimaryClip(ClipData.newPlainText(null, AppConfig.getQqNumber()));
                        Toast.makeText(QQTempChatActivity.this.getApplicationContext(), R.string.contact_qq5, Toast.LENGTH_LONG).show();
                    }
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The screen is locked to portrait on every Android version except 8.0 (API 26), which
        // keeps its default orientation.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qq_temp_chat);
        // The order matters: the handler must exist before the web client can post to it, and
        // webUrl must be read before the copy button can load it.
        initHandler();
        readIntent();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng session tracking is paired here and in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
