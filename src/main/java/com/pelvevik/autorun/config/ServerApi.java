/*
 * Wraps each server endpoint in a static method that builds a parameter map, signs it and makes a
 * blocking HTTP call through NetworkUtils, returning whatever NetworkUtils.parseResult extracts
 * from the response. Most endpoint methods follow one path: put token (the current user name) and
 * a millisecond _ts into a fresh map, build the query from it, compute a signature over that same
 * map with AppConstants.SIGN_SALT and "#", and append it as _sign after the query so the signature
 * never covers itself. The generic request helpers take a caller's URL and map, and the runIn
 * methods move this blocking work off the calling thread.
 */
package com.pelvevik.autorun.config;

import android.content.Context;
import android.util.Base64;

import com.pelvevik.autorun.BaseApplication;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

public class ServerApi {
    private static final String TAG = "m";

    /**
     * Signs {token, _ts, id} for the cancel-order endpoint; because _ts changes on every call, two
     * cancels of the same order produce different signed inputs and different URLs.
     */
    public static String cancelOrder(String orderId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("id", orderId);
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.CANCEL_ORDER_API + query + "&_sign=" + sign;
        Logger.log(TAG, "cancel order url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Same signing pattern as cancelOrder, but the order id travels as oid rather than id.
     */
    public static String checkCanPay(String orderId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("oid", orderId);
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.CHECK_CAN_PAY_API + query + "&_sign=" + sign;
        Logger.log(TAG, "check can pay url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Returns null, not "[]", for a null or empty list, so callers must handle null; for example
     * the list t1, t2 becomes the JSON text ["t1","t2"], keeping list order.
     */
    public static String listToJson(List<String> terms) {
        JSONArray array = null;
        if (terms != null && terms.size() > 0) {
            array = new JSONArray();
            for (String term : terms) {
                array.put(term);
            }
        }
        return array != null ? array.toString() : null;
    }

    /**
     * authorized is sent verbatim as is_auth, and uid carries the current account alongside the
     * token; all five fields are signed, so a value changed after signing would no longer match
     * _sign.
     */
    public static String getDeviceQueue(String termId, String authorized) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("id", termId);
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("uid", AppConstants.getCurrentUserAccount());
        params.put("is_auth", authorized);
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.GET_EQUIP_CONNECT_INFO_API + query + "&_sign=" + sign;
        Logger.log(TAG, "device queue url=" + url);
        return NetworkUtils.parseResult(NetworkUtils.get(url));
    }

    /**
     * Differs from the other endpoints: no token is sent, the timestamp key is t instead of _ts, a
     * channel id read through the Context goes in as spid, the map is signed with a literal key
     * rather than AppConstants.SIGN_SALT, and the signature is appended as c instead of _sign.
     */
    public static String getGameInfo(String gameId, Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("act", "game");
        params.put("plat", AppConstants.PLATFORM_ID);
        params.put("t", String.valueOf(System.currentTimeMillis()));
        params.put("spid", AppConstants.getChannelId(context));
        params.put("id", gameId);
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, "YOUR_SIGN_KEY", "#");
        String url = AppConstants.getBaseUrl() + AppConstants.GET_GAME_INFO_API + query + "&c=" + sign;
        Logger.log(TAG, "get gameInfo url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Only token and _ts are signed; the request carries no argument of its own.
     */
    public static String getVoucher() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("token", AppConstants.getCurrentUserName());
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.GET_MY_GOODS_API + query + "&_sign=" + sign;
        Logger.log(TAG, "get voucher url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Sends the phone number with act=reg and no token, so it does not read the current user name
     * at all.
     */
    public static String getRegisterCode(String phoneNumber) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("act", "reg");
        params.put("phone", phoneNumber);
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.GET_PHONE_VCODE_API + query + "&_sign=" + sign;
        Logger.log(TAG, "get code url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Called by TryPlayEquipLoader.fetchTryPlayEquip on a worker thread, which passes the
     * application context used here to look up the channel id sent as spid.
     */
    public static String getTryPlayEquip(String gameId, Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("id", gameId);
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("uid", AppConstants.getCurrentUserAccount());
        params.put("spid", AppConstants.getChannelId(context));
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.REQUEST_TRY_PLAY_API + query + "&_sign=" + sign;
        Logger.log(TAG, "get try play equip url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * vipType goes out as ptype next to token and _ts.
     */
    public static String getVipPackage(String vipType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("ptype", vipType);
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.GET_VIP_PACKAGE_API + query + "&_sign=" + sign;
        Logger.log(TAG, "get vip package url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Alias that forwards unchanged to getVipPackage.
     */
    public static String getProducts(String vipType) {
        return getVipPackage(vipType);
    }

    /**
     * Argument order differs from the wire names: termId is sent as term_id, mode as ex_data and
     * taskType as task_key.
     */
    public static String manageSoftware(String termId, String mode, String taskType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("task_key", taskType);
        params.put("term_id", termId);
        params.put("ex_data", mode);
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.MANAGE_SOFTWARE_API + query + "&_sign=" + sign;
        Logger.log(TAG, "manage software url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Calls getScoreOrInviteFor with an empty tid, so tid is still sent and signed, just with an
     * empty value.
     */
    public static String getScoreOrInvite() {
        return ServerApi.getScoreOrInviteFor("");
    }

    /**
     * id carries the current account and token the current user name; tid is signed even when it
     * is empty.
     */
    public static String getScoreOrInviteFor(String tid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("id", AppConstants.getCurrentUserAccount());
        params.put("token", AppConstants.getCurrentUserName());
        params.put("tid", tid);
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.QUERY_USER_INFO_API + query + "&_sign=" + sign;
        Logger.log(TAG, "get score or invite url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Alias that forwards unchanged to getScoreOrInviteFor.
     */
    public static String getScoreInfo(String tid) {
        return getScoreOrInviteFor(tid);
    }

    /**
     * Unlike the other endpoints it hands the map to HttpHelper.httpGetWithParams instead of
     * building the URL itself, and adds _sign to the map only after signing so the signature is
     * not part of its own input. When isQuan is null, is_auth is left out of both the map and the
     * signature.
     */
    public static String submitTaskTerms(String taskId, String terms, String isQuan) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("task_key", taskId);
        params.put("term_list", terms);
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        if (isQuan != null) {
            params.put("is_auth", isQuan);
        }
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.CHANGE_TERM_STATE_BATCH_API;
        params.put("_sign", sign);
        return HttpHelper.httpGetWithParams(url, params);
    }

    /**
     * Adds no token, timestamp or signature; the query built from params is appended to url as is,
     * the same way the endpoint methods append it to their API paths.
     */
    public static String requestGet(String url, Map<String, String> params) {
        String query = NetworkUtils.buildQuery(params, null);
        String fullUrl = url + query;
        Logger.log(TAG, "request get url=" + fullUrl);
        return NetworkUtils.parseResult(NetworkUtils.get(fullUrl));
    }

    /**
     * Mutates the caller's map: _sign is added after signing, so reusing the same map for a second
     * signed call would feed the old _sign into the new signature.
     */
    public static String requestGetSigned(String url, Map<String, String> params) {
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        params.put("_sign", sign);
        return ServerApi.requestGet(url, params);
    }

    /**
     * Forwards to requestPost; no signature is added.
     */
    public static String requestPostNoSign(String url, Map<String, String> params) {
        return ServerApi.requestPost(url, params);
    }

    /**
     * Sends params as a form body through NetworkUtils.postForm; nothing is added to the map.
     */
    public static String requestPost(String url, Map<String, String> params) {
        Logger.log(TAG, "request post url=" + url);
        return NetworkUtils.parseResult(NetworkUtils.postForm(url, params));
    }

    /**
     * Another unsigned alias of requestPost.
     */
    public static String post(String url, Map<String, String> params) {
        return requestPost(url, params);
    }

    /**
     * Like requestGetSigned, adds _sign to the caller's map after computing it, then posts the
     * whole map as a form.
     */
    public static String requestPostSigned(String url, Map<String, String> params) {
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        Logger.log(TAG, "request post url=" + url);
        params.put("_sign", sign);
        return ServerApi.requestPost(url, params);
    }

    /**
     * The json payload travels in the POST body, not the signed query, so _sign covers only token,
     * _ts and act. Base64.DEFAULT inserts a line break every 76 output characters and ends with
     * one; trim removes only the trailing break, so longer payloads keep their inner breaks. A
     * null json throws a NullPointerException at getBytes.
     */
    public static String uploadAttribute(String act, String json) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("act", act);
        Logger.log(TAG, "json =" + json);
        json = Base64.encodeToString(json.getBytes(), Base64.DEFAULT).trim();
        Logger.log(TAG, "base64 data=" + json);
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.USER_TERMINFO_API + query + "&_sign=" + sign;
        Logger.log(TAG, "request attribute url=" + url);
        return NetworkUtils.parseResult(NetworkUtils.postData(url, json));
    }

    /**
     * ver is added only when version is non-null, so in that case both the query and the signature
     * cover four fields instead of five.
     */
    public static String getDeviceFirmware(String act, String tid, String version) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("act", act);
        params.put("tid", tid);
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        if (version != null) {
            params.put("ver", version);
        }
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.TERM_FIRMWARE_VERSION_API + query + "&_sign=" + sign;
        Logger.log(TAG, "device fireware url=" + url);
        return NetworkUtils.parseResult(NetworkUtils.get(url));
    }

    /**
     * json is URL-encoded as UTF-8 before it enters the map, so the signature is computed over the
     * encoded text; the checked UnsupportedEncodingException comes from URLEncoder.encode and
     * reaches the caller.
     */
    public static String backupDevice(String act, String json) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AppConstants.getCurrentUserName());
        params.put("act", act);
        params.put("data", URLEncoder.encode(json, "utf-8"));
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        String query = NetworkUtils.buildQuery(params, null);
        String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
        String url = AppConstants.getBaseUrl() + AppConstants.TERM_MIRROR_API + query + "&_sign=" + sign;
        Logger.log(TAG, "device backup url=" + url);
        String data = NetworkUtils.get(url);
        return NetworkUtils.parseResult(data);
    }

    /**
     * Uses the shared executor from BaseApplication; runInExecutor decides whether it can actually
     * take the task.
     */
    public static void runInAppPool(Runnable task) {
        ExecutorService executor = BaseApplication.getExecutor();
        ServerApi.runInExecutor(executor, task);
    }

    /**
     * Submitting to a null executor would throw a NullPointerException and a shut-down one would
     * reject the task, so both cases start a new unpooled thread instead; either way this returns
     * without waiting for the task.
     */
    public static void runInExecutor(ExecutorService executor, Runnable task) {
        if (executor == null || executor.isShutdown()) {
            Logger.log(TAG, "run in new thread");
            new Thread(task).start();
        } else {
            Logger.log(TAG, "run in threadpool");
            executor.submit(task);
        }
    }
}
