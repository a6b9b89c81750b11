/*
 * Holds one advertisement read from a JSON object and turns a click on it into navigation.
 * fromJson copies the item's keys into a new instance, and getResolvedUrl fills the placeholders
 * in url with the current user name, platform id and app version. handleAdClick branches on adType
 * to open a game detail page, an external viewer, an in-app web page through showWelcomeAd, the
 * login screen, or an activity named by url. Both static entry points catch any exception and only
 * print it, so a bad ad leaves the caller's screen as it was.
 */
package app.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.UserAccountStore;
import com.pelvevik.autorun.game.GameDetailActivity;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;

import org.json.JSONObject;

/**
 * <pre>
 *     @desc : 广告信息
 * </pre>
 */

public class AdInfo {
    /**
     * Server id of the ad; for typeGame ads it is also passed to the game detail screen as the
     * game id.
     */
    public String adId;
    public String name;
    /**
     * Read from the stype key, with -1 given to getInt as the fallback; values outside the AdType
     * codes reach the no-op default branch of handleAdClick.
     */
    public int adType;
    /**
     * Raw address that may hold {token}, {plat} and {ver} placeholders; for typeActivity ads it is
     * used instead as a class name inside this app's package.
     */
    public String url;
    public String description;
    public String imageUrl;
    public String clickEvent;
    public String playOver;
    public String playOverUrl;
    public String playOverImageUrl;
    /**
     * Taken from the nested att object's is_show key; only the exact string "1" makes isInApp
     * true.
     */
    private String isShow;

    /**
     * 广告类型
     */
    public static class AdType {
        public static final int typeNone = 0;
        public static final int typeGame = 1;
        /**
         * Codes 0, 2 and 4 share the empty branch in handleAdClick.
         */
        public static final int typeReserved2 = 2;
        public static final int typeUrl = 3;
        public static final int typeReserved4 = 4;
        public static final int typeWeb = 7;
        public static final int typeLogin = 8;
        public static final int typeActivity = 9;
    }

    public static AdInfo fromJson(String tag ,JSONObject obj){
        AdInfo adInfo = null;
        try{
            if(obj !=null){
                adInfo = new AdInfo();

                adInfo.adId = JsonUtils.getString("id", obj);
                adInfo.name = JsonUtils.getString("name", obj);
                adInfo.imageUrl = JsonUtils.getString("img", obj);
                adInfo.adType = JsonUtils.getInt("stype", obj, -1);
                adInfo.url = JsonUtils.getString("url", obj);
                adInfo.clickEvent = JsonUtils.getString("clickevent", obj);
                adInfo.playOver = JsonUtils.getString("playover", obj);
                adInfo.playOverUrl = JsonUtils.getString("playover_curl", obj);
                adInfo.playOverImageUrl = JsonUtils.getString("playover_iurl", obj);
                adInfo.description = JsonUtils.getString("des", obj);

                // is_show sits inside a nested att object, not at the top level of the item.
                final JSONObject attObj = JsonUtils.getObject("att", obj);
                adInfo.isShow = JsonUtils.getString("is_show", attObj);
            }
        }catch (Exception e){
            // Any exception drops the partly filled instance, so the caller gets null instead of
            // an ad with only some fields set.
            adInfo = null;
            e.printStackTrace();
        }
        return adInfo;
    }

    /**
     * Each call re-resolves from url with nothing cached; for example "x?t={token}&p={plat}"
     * becomes "x?t=" plus the current user name plus "&p=" plus the platform id. A null url
     * returns null.
     */
    public String getResolvedUrl() {
        String newUrl = url;
        if (newUrl != null) {
            if (newUrl.contains("{token}")) {
                newUrl = newUrl.replace("{token}", AppConstants.getCurrentUserName());
            }
            if (newUrl.contains("{plat}")) {
                newUrl = newUrl.replace("{plat}", AppConstants.PLATFORM_ID);
            }
            if (newUrl.contains("{ver}")) {
                newUrl = newUrl.replace("{ver}", AppConstants.APP_VERSION);
            }
        }
        // 只记录未替换的地址，避免 token 写入日志
        Logger.e("url", url);
        return newUrl;
    }

    public boolean isInApp() {
        return "1".equals(isShow);
    }

    /**
     * Opens the resolved url in WebViewActivity, through startWithJs with a true flag when isInApp
     * holds and through plain start otherwise. A null or empty resolved url does nothing, and a
     * null ad is only logged.
     */
    public static void showWelcomeAd(String tag,Activity activity,AdInfo neededShowAd){

        try{
            if(neededShowAd != null){
                if(!TextUtils.isEmpty(neededShowAd.getResolvedUrl())){
                    if(neededShowAd.isInApp()){
                        WebViewActivity.startWithJs(activity,neededShowAd.getResolvedUrl(),neededShowAd.name,true);
                    }else {
                        WebViewActivity.start(activity, neededShowAd.getResolvedUrl(),  neededShowAd.name);
                    }
                }
            }else {
                Logger.e(tag,"welcomeAdInfo is null");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null ad returns at once; every other outcome depends on adType alone.
     */
    public static void handleAdClick(String tag,Activity activity,AdInfo adInfo) {
        if ( adInfo == null) {
            return;
        }

        try {
            Logger.e(tag, "ad stype=" + adInfo.adType);
            Logger.e(tag, "id=" + adInfo.adId+ " , name="+adInfo.name+", stype="+adInfo.adType);
            switch (adInfo.adType) {

                case AdType.typeGame:
                    GameDetailActivity.launch(activity, adInfo.adId, null);
                    break;
                case AdType.typeUrl:
                    // The resolved address goes to whichever app handles ACTION_VIEW; if none
                    // does, startActivity throws and the catch below swallows it.
                    if (!TextUtils.isEmpty(adInfo.getResolvedUrl())) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(adInfo.getResolvedUrl()));
                        activity.startActivity(i);
                    }
                    break;
                case AdType.typeWeb:
                    // Web ads reuse the same in-app or external web view choice that showWelcomeAd
                    // makes.
                    showWelcomeAd(tag,activity,adInfo);
                    break;
                case AdType.typeLogin:
                    // The login screen opens only when no account is stored; otherwise the click
                    // has no effect.
                    if (!UserAccountStore.hasSavedAccounts(activity.getApplicationContext())) {
                        LoginActivity.launch(activity, false);
                    }
                    break;
                case AdType.typeActivity:
                    // This branch reads the raw url, not the resolved one, because it holds a
                    // class name rather than an address.
                    if (TextUtils.isEmpty(adInfo.url)) {
                        Logger.e(tag, "无需响应的广告");
                    } else {
                        Logger.e(tag, "跳转到指定页面:" +  adInfo.url);
                        Intent intent = new Intent();
                        intent.setClassName(activity.getPackageName(), adInfo.url);
                        // Checking resolveActivity first means a class that is not registered is
                        // logged instead of making startActivity throw.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                        } else {
                            Logger.e(tag, "需要跳转的页面不存在");
                        }
                    }
                    break;
                case AdType.typeNone:
                case AdType.typeReserved2:
                case AdType.typeReserved4:
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
