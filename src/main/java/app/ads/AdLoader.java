/*
 * Fetches ads from the server with a signed POST and parses them with AdInfo.fromJson.
 * fetchSignedResponse builds the form parameters, signs them and posts them. loadAdList sends
 * nums=5 and keeps each item that parses, while loadRandomAd sends nums=1 and picks one random
 * item from whatever array comes back. Both treat only a code field equal to "200" as success and
 * return null on any exception.
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 *     @desc : 广告加载工具
 * </pre>
 */

public class AdLoader {
    private final static String TAG = "a";

    /**
     * _sign is put into the map only after buildSign runs, so the signature covers every other
     * parameter but not itself; count is sent as nums.
     */
    private static String fetchSignedResponse(String adType, boolean addUserParams,Context context,int count) {
        Map<String, String> params = new HashMap<>();
        params.put("plat", AppConstants.PLATFORM_ID);
        // _ts changes on every call, so two requests with the same other parameters still carry
        // different signatures.
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("spid", AppConstants.getChannelId(context));
        params.put("nums", String.valueOf(count));
        params.put("ptype", adType);

        // token and uid are added before signing, so when present they are covered by the
        // signature too.
        if (addUserParams) {
            params.put("token", AppConstants.getCurrentUserName());
            params.put("uid", AppConstants.getCurrentUserAccount());
        }

        String url = AppConstants.getBaseUrl() + AppConstants.GET_ADVERT_API;
        String sign = NetworkUtils.buildSign(params, AppConstants.SIGN_SALT, "#");
        params.put("_sign", sign);
        String response = HttpHelper.post(url, params);
        Logger.e(TAG, "load ad data=" + response);
        return response;
    }

    /**
     *
     * @param adType 广告类型
     * @param addUserParams 是否添加用户关联数据（需要登录用户信息）
     * @return 广告列表
     */
    public static List<AdInfo> loadAdList(String adType, boolean addUserParams,Context context) {
        try {
            // Stays null when the response is empty or its code is not "200"; on success it
            // becomes a list that may be empty.
            List<AdInfo> adInfoList = null;

            final String response = fetchSignedResponse(adType, addUserParams, context, 5);
            if (!TextUtils.isEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                // getString throws when the code key is absent, which ends in the catch below and
                // a null result.
                if ("200".equals(obj.getString("code"))) {
                    final JSONArray arr = JsonUtils.getArray("data", obj);

                    adInfoList = new ArrayList<>();
                    AdInfo adInfo;

                    // The arr != null test in the loop condition makes a missing data array yield
                    // an empty list; non-object items give null from optJSONObject, fromJson then
                    // returns null, and they are skipped.
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject of = arr.optJSONObject(i);
                        adInfo = AdInfo.fromJson(TAG,of);
                        if (adInfo != null) {
                            adInfoList.add(adInfo);
                        }
                    }
                }
            }
            return adInfoList;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;

    }

    /**
     *
     * @return 随机广告
     */
    public static AdInfo loadRandomAd(String adType, boolean addUserParams,Context context){
        try {

            final String response = fetchSignedResponse(adType, addUserParams,context, 1);
            if (!TextUtils.isEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                if ("200".equals(obj.getString("code"))) {
                    final JSONArray arr = JsonUtils.getArray("data", obj);

                    if (arr != null && arr.length() > 0) {
                        final Random random = new Random();
                        // nextInt(length) picks an index in [0, length); with 3 items it yields 0,
                        // 1 or 2. A non-object item makes the cast throw, and the catch turns that
                        // into null.
                        JSONObject itemObj = (JSONObject) arr.opt(random.nextInt(arr.length()));
                        if (itemObj != null) {
                            final AdInfo randomPopupAd = AdInfo.fromJson(TAG, itemObj);

                            if (randomPopupAd != null) {
                                return randomPopupAd;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
