/*
 * Holds process-wide static state: the server base URL and three absolute URLs built from it,
 * relative page and API paths, storage paths, a cached channel id, a per-run set of one-shot keys,
 * and the logged-in user, whose accessors fall back to "" or 0 when nobody is logged in. The base
 * URL is normalized to end with '/', so every relative path can be appended directly. setBaseUrl
 * is the way to change it, because it also rebuilds the three absolute URLs. initPaths moves the
 * download folder under appFilePath, replacing the storage-root default set at class load.
 */
package com.pelvevik.autorun.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.AppBuildConfig;
import com.pelvevik.autorun.bean.UserInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 全局常量与当前登录用户。
 * <p>
 * 服务器地址取自 {@link #setBaseUrl(String)}，默认取系统属性 "zeus.base_url"，没有时为
 * "http://localhost:8080/"。接口路径都是相对路径，以 '?' 结尾，调用方在后面接
 * NetworkUtils.buildQuery 的结果（不带 '?'）和 "&_sign=..."。
 */
public class AppConstants {

    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    /**
     * System.getProperty supplies the default when the property is unset, and normalize also
     * replaces an empty value and adds a missing '/'; this initializer must stay above the static
     * block so the URLs built there see a non-null base.
     */
    private static String baseUrl = normalize(System.getProperty("zeus.base_url", DEFAULT_BASE_URL));

    /** 接口签名用的密钥（占位值）。 */
    public static final String SIGN_SALT = "ZEUS_SIGN_SALT_PLACEHOLDER";
    /**
     * SIGN_KEY and signKey are aliases of SIGN_SALT, and the platform and version constants below
     * follow the same pattern, so changing the source constant changes every alias.
     */
    public static final String SIGN_KEY = SIGN_SALT;
    public static final String signKey = SIGN_SALT;

    /** 支付 SDK 的 appkey（占位值）。 */
    private static final String PAY_APP_KEY = "ZEUS_PAY_APP_KEY_PLACEHOLDER";

    /** 渠道号，没有在 manifest 的 meta-data "CHANNEL_ID" 里配置时用它。 */
    private static final String DEFAULT_CHANNEL_ID = "1";

    public static final String PLATFORM_ID = "1";
    public static final String PLAT = PLATFORM_ID;

    public static final String APP_VERSION = AppBuildConfig.VERSION_NAME;
    public static final String VERSION = APP_VERSION;
    public static final String version = APP_VERSION;
    public static final String appVersion = APP_VERSION;

    /**
     * Read once when DOWNLOAD_DIR_PATH is first initialized, and again by initPaths, so
     * reassigning it affects only paths built afterwards.
     */
    public static String APP_PACKAGE = AppBuildConfig.APPLICATION_ID;

    /** 应用文件目录，以分隔符结尾（MyApplication / initPaths 设置）。 */
    public static String appFilePath;

    /** 下载目录；initPaths 之后在 appFilePath 下。 */
    public static String DOWNLOAD_DIR_PATH = defaultStorageDir() + File.separator + APP_PACKAGE + File.separator
            + "download";

    /**
     * Set by setCurrentUser and cleared by initPaths(context, false); every user accessor below
     * treats null as logged out.
     */
    public static UserInfo currentUser;

    /**
     * Created on first need by GameDownloader when it is still null.
     */
    public static DownloadManagerPro downloadManager;

    public static boolean needRefresh = false;

    public static boolean isDownloadRunning = false;

    // ---------------- 直接使用的完整地址（随 setBaseUrl 更新） ----------------

    private static final String UPDATE_CHECK_PATH = "update/check.php?plat=" + PLATFORM_ID;
    private static final String DOC_PATH = "share/doc.html";
    private static final String RECV_VIP_PATH = "pay/recv_vip.php";

    /**
     * Rebuilt by updateFullUrls on every setBaseUrl call; UPDATE_CHECK_URL already carries its
     * plat query part.
     */
    public static String UPDATE_CHECK_URL;
    public static String DOC_URL;
    public static String RECV_VIP_URL;

    static {
        // Runs after baseUrl has been assigned, because static initializers run from top to
        // bottom; without it the three URLs stay null until setBaseUrl is called.
        updateFullUrls();
    }

    // ---------------- 网页 ----------------

    public static final String AGREEMENT_PAGE = "html/agreement.html";
    /**
     * Page and asset paths have no trailing '?', unlike the API paths below; buildUrl adds one for
     * them.
     */
    public static final String HELP_PAGE = "html/help.html";
    public static final String HELP_HTML_PAGE = "html/user_help.html";
    public static final String SCORE_INDEX_PAGE = "html/score.html";
    public static final String REWARD_INDEX_PAGE = "html/reward.html";
    public static final String URL_VIP_RULE = "html/vip_rule.html";
    public static final String APP_ICON_PATH = "img/app_icon.png";

    // ---------------- 接口 ----------------

    public static final String LOGIN_API = "user/login.php?";
    public static final String REGISTER_API = "user/register.php?";
    public static final String FIND_PASSWORD_API = "user/find_pwd.php?";
    public static final String ACCOUNT_CANCEL_API = "user/cancel.php?";
    public static final String GET_PHONE_VCODE_API = "user/vcode.php?";
    public static final String USER_INFO_API = "user/info.php?";
    public static final String QUERY_USER_INFO_API = "user/query.php?";
    public static final String UPDATE_NICK_API = "user/nick.php?";
    public static final String CHANGE_PUSH_STATE_API = "user/push_state.php?";
    public static final String GET_NEW_MSG_API = "msg/new.php?";
    public static final String GET_ADVERT_API = "ad/list.php?";
    public static final String APP_CONTROL_INFO_API = "others/app_control.php?";
    public static final String CHECK_CAN_SHARE_API = "share/check.php?";
    public static final String GIVE_USER_GOODS_API = "share/give_goods.php?";
    public static final String POP_TURNTABLE_API = "reward/turntable.php?";
    public static final String GET_SCORE_DETAIL_API = "score/detail.php?";
    public static final String SCORE_EXCHANGE_PATH = "score/exchange.php?";
    public static final String VIP_EXCHANGE_PATH = "score/vip_exchange.php?";
    public static final String VIP_SCORE_INFO_PATH = "score/vip_info.php?";

    public static final String DEVICE_DETAIL_API = "term/detail.php?";
    public static final String GET_USER_TERM_LIST_API = "term/list.php?";
    public static final String USER_TERM_HISTORY_API = "term/history.php?";
    public static final String USER_TERMINFO_API = "term/attribute.php?";
    public static final String USER_SWITCH_TERM_API = "term/switch.php?";
    public static final String SET_EQUIP_NAME_API = "term/set_name.php?";
    public static final String DESTROY_EXPIRE_TERM_API = "term/destroy.php?";
    public static final String USER_TERM_UPGRADE_API = "term/upgrade.php?";
    public static final String TERM_AUTH_API = "term/auth.php?";
    public static final String TERM_STARTUP_APP_API = "term/startup_app.php?";
    public static final String TERM_FIRMWARE_VERSION_API = "term/firmware.php?";
    public static final String TERM_MIRROR_API = "term/mirror.php?";
    public static final String CHANGE_TERM_STATE_BATCH_API = "term/state_batch.php?";
    public static final String MANAGE_SOFTWARE_API = "term/software.php?";
    public static final String GET_EQUIP_CONNECT_INFO_API = "term/connect.php?";
    public static final String EXCHANGE_EQUIPMENT_API = "term/exchange.php?";
    public static final String EXCHANGE_EQUIPMENT_BATCH_API = "term/exchange_batch.php?";
    public static final String EXCHANGE_TERM_TIME_CODE_API = "term/exchange_time.php?";
    /**
     * Ends in "key=" rather than '?', so the caller appends the key value itself as the first
     * query parameter.
     */
    public static final String GET_TASK_INFO_API = "task/info.php?key=";

    public static final String GET_ALL_PACKAGE_API = "pay/packages.php?";
    public static final String GET_PACKAGE_TYPE_API = "pay/package_type.php?";
    public static final String GET_VIP_PACKAGE_API = "pay/vip_package.php?";
    public static final String vipServiceTypeListPath = "pay/vip_service_types.php?";
    public static final String customDevicePath = "pay/custom_device.php?";
    public static final String GET_ORDER_API = "pay/order.php?";
    public static final String GET_ORDER_VIP_API = "pay/order_vip.php?";
    public static final String URL_GET_DEVICE_ID = "pay/device_id.php?";
    public static final String URL_DEVICE_ORDER = "pay/device_order.php?";
    public static final String URL_DEVICE_ORDER_BATCH = "pay/device_order_batch.php?";
    public static final String ORDER_DETAIL_URL = "pay/order_detail.php?";
    public static final String CANCEL_ORDER_API = "pay/cancel_order.php?";
    public static final String CHECK_CAN_PAY_API = "pay/check_can_pay.php?";
    public static final String GET_MY_GOODS_API = "pay/my_goods.php?";
    public static final String URL_VIP_INFO = "vip/info.php?";

    public static final String GET_GAME_INFO_API = "game/info.php?";
    public static final String VR_GAME_LIST_API = "game/list.php?";
    public static final String TRY_PLAY_API = "game/try_play.php?";
    public static final String REQUEST_TRY_PLAY_API = "game/request_try_play.php?";
    public static final String BUY_TRY_EQUIPMENT_API = "game/buy_try_term.php?";
    /**
     * A page path without '?', although it sits among the game APIs.
     */
    public static final String TRY_TERM_INDEX_PAGE = "game/try_term_index.php";

    public static final String UPLOAD_SIGN_PATH = "upload/sign.php?";
    public static final String UPLOAD_STATE_PATH = "upload/state.php?";
    public static final String UPLOAD_RESULT_PATH = "upload/result.php?";
    public static final String CHECK_FREE_UPLOAD_PATH = "upload/check_free.php?";
    public static final String FREE_UPLOAD_PATH = "upload/free.php?";
    public static final String GET_UPLOAD_LIST_TOKEN_API = "upload/list.php?";
    public static final String DELETE_UPLOAD_BY_TASK_API = "upload/delete.php?";

    /**
     * Null until getChannelId runs with a non-null context; after that the first result is cached
     * for the rest of the process.
     */
    private static String channelId;

    /**
     * Keys already granted by isKeyAllowed; entries are never removed, so a key stays used until
     * the process ends.
     */
    private static final Set<String> usedKeys = new HashSet<String>();

    // ---------------- 服务器地址 ----------------

    private static String normalize(String url) {
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static String defaultStorageDir() {
        // Uses the EXTERNAL_STORAGE environment variable, or "/sdcard" when it is unset or empty;
        // only the initial DOWNLOAD_DIR_PATH is built from it.
        String dir = System.getenv("EXTERNAL_STORAGE");
        return TextUtils.isEmpty(dir) ? "/sdcard" : dir;
    }

    private static void updateFullUrls() {
        UPDATE_CHECK_URL = baseUrl + UPDATE_CHECK_PATH;
        DOC_URL = baseUrl + DOC_PATH;
        RECV_VIP_URL = baseUrl + RECV_VIP_PATH;
    }

    public static void setBaseUrl(String url) {
        // Normalizes first so the rebuilt URLs keep the trailing-slash rule; relative paths used
        // elsewhere pick up the new base on their next getBaseUrl call.
        baseUrl = normalize(url);
        updateFullUrls();
    }

    /**
     * 服务器地址，以 '/' 结尾。
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * getServerUrl and getServerHost both return the whole base URL, scheme and trailing '/'
     * included.
     */
    public static String getServerUrl() {
        return getBaseUrl();
    }

    public static String getServerHost() {
        return getBaseUrl();
    }

    /**
     * 服务器地址 + path，保证以 '?' 开始查询部分，例如 buildUrl("") + "type=x"。
     */
    public static String buildUrl(String path) {
        // A null path counts as "", so buildUrl(null) yields the base plus '?'.
        String url = getBaseUrl() + (path == null ? "" : path);
        // Looks for '?' anywhere in the result, base included: "user/login.php?" stays as it is,
        // while "html/help.html" gets a '?' appended.
        return url.indexOf('?') < 0 ? url + "?" : url;
    }

    // ---------------- 初始化 ----------------

    /**
     * 读取渠道号并准备文件目录。keepLoginData 为 false 时清掉内存里的登录用户。
     */
    public static void initPaths(Context context, boolean keepLoginData) {
        init(context);
        // Fills appFilePath only while it is null or empty, so a value set earlier wins; the built
        // path ends with a separator.
        if (TextUtils.isEmpty(appFilePath)) {
            appFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_PACKAGE
                    + File.separator;
        }
        // Relies on appFilePath ending with a separator; this replaces the storage-root default
        // chosen at class load.
        DOWNLOAD_DIR_PATH = appFilePath + "download";
        // With keepLoginData false only the in-memory user is cleared.
        if (!keepLoginData) {
            currentUser = null;
        }
    }

    /**
     * 读取渠道号（发请求前调用）。
     */
    public static void init(Context context) {
        // Called only to cache the channel id; the returned value is dropped.
        getChannelId(context);
    }

    public static void initPayEnvironment(Context context) {
        init(context);
    }

    public static String getChannelId(Context context) {
        // A null context before the first lookup returns the default without caching it, so a
        // later call that has a context still reads the manifest.
        if (channelId == null && context != null) {
            String value = null;
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle metaData = ai.metaData;
                // Bundle.get is used rather than getString so that a numeric meta-data value,
                // which getString would not return, is still turned into text by String.valueOf.
                if (metaData != null && metaData.get("CHANNEL_ID") != null) {
                    value = String.valueOf(metaData.get("CHANNEL_ID"));
                }
            } catch (Exception e) {
                // Any lookup failure counts as a missing value and falls back to
                // DEFAULT_CHANNEL_ID below.
                value = null;
            }
            channelId = TextUtils.isEmpty(value) ? DEFAULT_CHANNEL_ID : value;
        }
        return channelId != null ? channelId : DEFAULT_CHANNEL_ID;
    }

    public static String getSpid(Context context) {
        return getChannelId(context);
    }

    public static String getAppKey() {
        return PAY_APP_KEY;
    }

    /**
     * 同一个 key 在本次运行中只放行一次。
     */
    public static boolean isKeyAllowed(String key) {
        synchronized (usedKeys) {
            // HashSet.add returns false for a key already present, so the first call with "k"
            // returns true and every later one false; null or "" is always refused and never
            // recorded.
            return !TextUtils.isEmpty(key) && usedKeys.add(key);
        }
    }

    // ---------------- 当前用户 ----------------

    /**
     * 登录或注册成功后保存当前用户；remark 记账号，extra 记密码。
     */
    public static void setCurrentUser(UserInfo userInfo, String account, String pwd) {
        // The account goes into remark and the password into extra, the same fields
        // UserAccountStore fills; a null userInfo logs the user out.
        if (userInfo != null) {
            userInfo.remark = account;
            userInfo.extra = pwd;
            userInfo.loggedIn = true;
        }
        currentUser = userInfo;
    }

    public static boolean isLoggedIn() {
        // Needs both a user object and its loggedIn flag; a user assigned to currentUser without
        // that flag set counts as logged out.
        return currentUser != null && currentUser.loggedIn;
    }

    /**
     * 当前用户的 token，未登录为 ""。
     */
    public static String getCurrentUserName() {
        return currentUser != null && currentUser.token != null ? currentUser.token : "";
    }

    public static String getToken() {
        return getCurrentUserName();
    }

    /**
     * 当前用户的 uid，未登录为 ""。
     */
    public static String getCurrentUserAccount() {
        return currentUser != null && currentUser.uid != null ? currentUser.uid : "";
    }

    public static String getUid() {
        return getCurrentUserAccount();
    }

    public static String getUserId() {
        return getCurrentUserAccount();
    }

    /**
     * 当前用户的昵称，未登录为 ""。
     */
    public static String getCurrentUserSession() {
        return currentUser != null && currentUser.userName != null ? currentUser.userName : "";
    }

    public static String getCurrentUserNick() {
        return getCurrentUserSession();
    }

    public static int getScore() {
        // The score reads as 0, and setScore does nothing, while no user is set.
        return currentUser != null ? currentUser.score : 0;
    }

    public static void setScore(int score) {
        if (currentUser != null) {
            currentUser.score = score;
        }
    }

    public static int getCurrentUserLevel() {
        // The level accessors read and write the same score field, so setCurrentUserLevel(5) makes
        // getScore() return 5.
        return getScore();
    }

    public static void setCurrentUserLevel(int score) {
        setScore(score);
    }
}
