/*
 * Runs the splash screen as a race between auto-login, a splash ad fetch and fixed delays, then
 * routes to the guide, main or login screen. Background threads report back through the weak
 * handler: login posts MSG_LOGIN_OK or MSG_LOGIN_FAILED, and the ad loader posts MSG_AD_READY.
 * Delayed MSG_CHECK_READY and MSG_FORCE_SKIP messages bound the wait. MSG_CHECK_READY polls every
 * 500 ms until loginFinished is true, then calls goNext once, guarded by goingNext. A loaded ad
 * cancels that check and reschedules it so the image stays on screen, and the skip button can
 * route early.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.ads.AdInfo;
import app.ads.AdLoader;
import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import android.support.annotation.NonNull;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.autorun.game.GameDetailActivity;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.lgshouyou.analysis.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class WelcomeActivity extends Activity implements MessageListener {


    /**
     * Used both for the first readiness check and for the force-skip timeout.
     */
    private static final int SPLASH_DELAY_MS = 3 * 1000;
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * What codes for handleMessage; MSG_AD_READY, MSG_AD_SHOW and MSG_PERMISSION below continue
     * the set with 6 to 8, so all values must stay distinct.
     */
    private static final int MSG_LOGIN_OK = 1;
    private static final int MSG_LOGIN_FAILED = 2;
    private static final int MSG_CHECK_READY = 3;
    private static final int MSG_GO_MAIN = 4;
    private static final int MSG_FORCE_SKIP = 5;

    private ImageView backgroundView;
    private ProgressBar progressBar;
    private ImageView adImageView;
    private ImageView closeView;
    private RelativeLayout splashLayout;   //百度开屏
    private View adLogoLayout;
    private ImageView adLogoView;

    private final int MSG_AD_READY = 6;
    private final int MSG_AD_SHOW = 7;
    private final int MSG_PERMISSION = 8;

    private Handler handler = new WeakHandler(this);
    /**
     * Set by any of MSG_LOGIN_OK, MSG_LOGIN_FAILED or MSG_FORCE_SKIP; MSG_CHECK_READY keeps
     * polling until it is true.
     */
    private boolean loginFinished = false;
    /**
     * Set by the login thread when the server answers code 2011, and passed on to
     * LoginActivity.launch.
     */
    private boolean needRegister = false;
    /**
     * The ad image is held at least this long after MSG_AD_SHOW; half of it is the earliest point,
     * counted from startTime, at which the ad is shown.
     */
    private final int AD_DELAY_MS = 3 * 1000;
    /**
     * Written by the ad thread and read on the main thread once MSG_AD_READY arrives; null means
     * no ad, which keeps the original timeline.
     */
    private AdInfo adInfo = null;
    /**
     * Prevents routing twice, since both the skip button and MSG_CHECK_READY call goNext.
     */
    private boolean goingNext = false;
    /**
     * Set when the ad request starts; MSG_AD_READY measures the elapsed time from it.
     */
    private long startTime = 0;
    private boolean firstResume = true;
    private String appId = "YOUR_APP_ID";
    private boolean permissionAsked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate");
        try {
            AppConstants.initPaths(getApplicationContext(), true);
            setContentView(R.layout.activity_welcome);
            initViews();
            // init background image
            loadBackgroundImage();
            // login
            if (UserInfo.hasSavedCredentials(getApplicationContext())) {
                autoLogin();
                handler.sendEmptyMessageDelayed(MSG_CHECK_READY, SPLASH_DELAY_MS);
                handler.sendEmptyMessageDelayed(MSG_FORCE_SKIP, SPLASH_DELAY_MS * 2);
            } else {
                handler.sendEmptyMessageDelayed(MSG_CHECK_READY, SPLASH_DELAY_MS);
                handler.sendEmptyMessageDelayed(MSG_FORCE_SKIP, SPLASH_DELAY_MS);
            }
            // request ads
            loadSplashAd(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开启动页广告
     *
     * @param appContext
     */
    private void loadSplashAd(final Context appContext) {
        startTime = System.currentTimeMillis();
        // When offline it still posts MSG_AD_READY with a null ad, so the handler follows the same
        // path as a failed load.
        if (!NetworkUtils.isNetworkConnected(appContext)) {
            Logger.log(TAG, "没网，不请求广告数据");
            adInfo = null;
            if (handler != null) {
                handler.sendEmptyMessage(MSG_AD_READY);
            }
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 加载启动页广告
                    adInfo = AdLoader.loadRandomAd("loading", false, getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                    adInfo = null;
                }
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_AD_READY);
                }
            }
        }).start();
    }

    /**
     * 自动登录
     */
    private void autoLogin() {
        // 重置跳转与登录状态
        goingNext = false;
        loginFinished = false;
        if (NetworkUtils.isNetworkConnected(this)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String account = UserInfo.getSavedAccount(getApplicationContext());
                        String pwd = UserInfo.getSavedPassword(getApplicationContext());
                        String result = HttpHelper.login(account, pwd, "", "", getApplicationContext());
                        Logger.log(TAG, "login data=" + result);
                        if (result != null) {
                            JSONObject jsonObj = new JSONObject(result);
                            // getString throws when code is absent, which lands in the catch and
                            // reports failure.
                            String code = jsonObj.getString("code");
                            if ("200".equals(code)) {
                                UserInfo user = UserInfo.parseUser(JsonUtils.getJsonObject("data",
                                        jsonObj));
                                if (user != null) {
                                    // The user is stored globally; goNext later chooses between
                                    // main and login by checking AppConstants.currentUser, not by
                                    // which message arrived.
                                    AppConstants.setCurrentUser(user, account, pwd);
                                    Logger.log(TAG, "uid=" + user.uid);
                                    // 统计登录事件
                                    Analytics.getInstance().onEvent("login", user.userName);
                                    handler.sendEmptyMessage(MSG_LOGIN_OK);
                                    return;
                                } else {
                                    Logger.log(TAG, "userinfo is null, login fail");
                                }
                            } else {
                                if (code.equals("2011")) {
                                    // Any other non-200 code just reports failure.
                                    needRegister = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception clears the global user, so goNext picks the login route
                        // unless the guide is due.
                        AppConstants.currentUser = null;
                        e.printStackTrace();
                    }
                    // Every path that does not succeed ends at this single MSG_LOGIN_FAILED.
                    handler.sendEmptyMessage(MSG_LOGIN_FAILED);
                }
            }).start();
        } else {
            Logger.log(TAG, "网络未连接");
            handler.sendEmptyMessage(MSG_LOGIN_FAILED);
        }
    }

    /**
     * 跳转到下一页
     */
    private void goNext(boolean finish) {
        // 标记已执行跳转
        goingNext = true;
        // Until the first-run guide has been seen it opens first. Otherwise the route depends only
        // on AppConstants.currentUser being complete, not on which message set loginFinished.
        if (SettingsPrefs.isFirstRunGuide(getApplicationContext())) {
            // The guide takes priority over both other routes, and finish() runs whatever the
            // finish argument is.
            WelcomeGuideActivity.start(this);
            finish();
        } else if (UserInfo.isComplete(AppConstants.currentUser)) {
            Logger.log(TAG, "login 成功");
            openMain(finish);
        } else {
            openLogin(finish);
        }
    }

    private void openLogin(boolean finishCurrent) {
        try {
            // Passes needRegister as the login thread left it when routing happened.
            LoginActivity.launch(this, needRegister);
            if (finishCurrent) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMain(boolean finish) {
        try {
            // Reaching main also stores agree_user_agreenment as true in preferences.
            PrefUtils.putBoolean(getApplicationContext(), "agree_user_agreenment", true);
            MainActivity.launch(this);
            if (finish) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开广告落地页
     */
    private void openAdTarget() {
        try {
            Logger.log(TAG, "ad stype=" + adInfo.adType);
            Logger.log(TAG, "id=" + adInfo.adId + " , name=" + adInfo.name + ", stype=" + adInfo.adType);
            // Type 3 opens the resolved URL in whatever app handles ACTION_VIEW, and only when
            // that URL is non-empty; type 1 opens the game detail screen for adId; other types do
            // nothing when tapped.
            if (3 == adInfo.adType && !TextUtils.isEmpty(adInfo.getResolvedUrl())) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(adInfo.getResolvedUrl());
                intent.setData(content_url);
                startActivity(intent);
            } else if (1 == adInfo.adType) {
                GameDetailActivity.launch(this, adInfo.adId, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            adImageView = (ImageView) findViewById(R.id.adImageView);
            closeView = (ImageView) findViewById(R.id.closeTextView);

            splashLayout = (RelativeLayout) findViewById(R.id.baiduSplash);
            splashLayout.setVisibility(View.VISIBLE);
            adLogoLayout = findViewById(R.id.adLogoLay);
            adLogoView = (ImageView) findViewById(R.id.adLogoView);

            closeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Disabling the button stops repeated taps from calling goNext again.
                        closeView.setEnabled(false);
                        Logger.log(TAG, "click skip");
                        // Type 4 ads also log an analytics skip event.
                        if (adInfo != null && 4 == adInfo.adType) {
                            Analytics.getInstance().onEvent("adcloud_skip", "1");
                        }
                        goNext(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            adImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (adInfo == null) {
                        return;
                    }
                    // The skip button is disabled while the ad target opens, but this screen is
                    // not finished, so its pending messages still run.
                    closeView.setEnabled(false);
                    openAdTarget();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadBackgroundImage() {
        try {
            backgroundView = (ImageView) findViewById(R.id.wele_background);
            // The background is neither memory- nor disk-cached, while showAdImage keeps disk
            // caching for ad images.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            ImageLoader.getInstance().displayImage("drawable://2131166162", backgroundView, options);

            backgroundView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps on the background only act once an ad has loaded, because showAdImage
                    // draws the ad into this same view.
                    if (adInfo == null) {
                        return;
                    }
                    openAdTarget();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onIdle() {
    }

    private void showMessage(String message) {
        ToastUtils.show(this, message);
    }

    private void showAdImage() {
        try {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.welcome_bg).showImageForEmptyUri(R.drawable.welcome_bg)
                    .showImageOnFail(R.drawable.welcome_bg).cacheInMemory(false).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            // The ad is drawn into backgroundView, not adImageView; welcome_bg is shown while
            // loading, for an empty URL and on failure.
            ImageLoader.getInstance().displayImage(adInfo.imageUrl, backgroundView, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityDestroyed(this)) {
                return;
            }
            switch (msg.what) {

                // 登录成功
                case MSG_LOGIN_OK:
                    loginFinished = true;
                    break;

                // 登录失败
                case MSG_LOGIN_FAILED:
                    loginFinished = true;
                    break;

                // 超时，不再等待登录结果
                case MSG_FORCE_SKIP:
                    loginFinished = true;
                    break;

                // 检查是否可以退出至Home页
                case MSG_CHECK_READY:
                    if (NetworkUtils.isActivityDestroyed(this)) {
                        return;
                    }
                    if (!loginFinished) {
                        // Polls every 500 ms; the MSG_FORCE_SKIP posted in onCreate ends the
                        // polling by setting the flag.
                        handler.sendEmptyMessageDelayed(MSG_CHECK_READY, 500);
                        return;
                    }
                    // 已经跳转过，不再重复执行
                    if (goingNext) {
                        return;
                    }
                    goNext(true);
                    break;

                case MSG_GO_MAIN:
                    openMain(true);
                    break;

                // 广告页数据已准备完成，开始展示广告
                case MSG_AD_READY:
                    // A null ad leaves the original check in place.
                    if (adInfo != null) {
                        // 取消原计划的下一步
                        handler.removeMessages(MSG_CHECK_READY);
                        // For example, if the ad arrives 400 ms after startTime, waitTime is 1500
                        // - 400 = 1100 ms. If it took 2000 ms, the value is negative and clamped
                        // to 0, so the ad shows at once.
                        long waitTime = (AD_DELAY_MS / 2) - (System.currentTimeMillis() - startTime);
                        if (waitTime < 0) {
                            waitTime = 0;
                        }
                        handler.sendEmptyMessageDelayed(MSG_AD_SHOW, waitTime);
                    }
                    break;

                // From here routing waits a further AD_DELAY_MS; for example, an ad loaded within
                // 1.5 s shows at 1500 ms and routing is checked at about 4500 ms.
                case MSG_AD_SHOW:
                    // 重新安排跳转检查
                    handler.sendEmptyMessageDelayed(MSG_CHECK_READY, AD_DELAY_MS);
                    // 展示广告图片
                    showAdImage();
                    break;

                case MSG_PERMISSION:
                    Logger.log(TAG, "permission request");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume && !isFinishing()) {
            firstResume = false;
            // One second after the first resume, MSG_PERMISSION is posted, and the handler only
            // logs it.
            handler.sendEmptyMessageDelayed(MSG_PERMISSION, 1000);
        }
        firstResume = false;

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Annotated for the PermissionsDispatcher library, which generates
     * WelcomeActivityPermissionsDispatcher; both annotated methods only log once their permissions
     * are granted.
     */
    @NeedsPermission({"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})
    void onStorageAllowed() {

        Logger.log(TAG, "allow storage");
    }

    @NeedsPermission("android.permission.READ_PHONE_STATE")
    void onReadPhoneStateAllowed() {
        Logger.log(TAG, "allow read phone state");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the generated dispatcher, which calls the matching annotated
        // method when the grant succeeds.
        WelcomeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
