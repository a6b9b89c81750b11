/*
 * Static helpers that check connectivity and activity state, build sorted and signed query
 * strings, send HTTP GET and POST requests, and turn server replies back into JSON text. Every GET
 * and POST name ends in doRequest, which escapes the URL through toRequestUrl, sends an optional
 * UTF-8 body and returns the reply through readString, or null on any exception or a status of 400
 * and above. Signing and query building both sort keys with a TreeMap, so they see parameters in
 * the same order, and hashing goes through md5 and toHex. Most other public methods are aliases
 * that pass straight to one of these. All fields are constants, so calls share no mutable state.
 */
package com.pelvevik.autorun.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * 网络工具：网络状态、查询串与签名、HTTP 请求、服务器返回数据的解码。
 * <p>
 * 请求方法（httpGet 及同义方法）返回服务器原始文本，失败返回 null；
 * 解码方法（decodeResponse 及同义方法）把服务器返回的 Base64(UTF-8 JSON) 还原成 JSON 文本，
 * 本身已是 JSON（以 '{' 或 '[' 开头）的原样返回。
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * One charset for request bodies, URL escaping, MD5 input and reply decoding, looked up once.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Defaults in milliseconds, used whenever a caller passes a timeout of 0 or less.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private static final int READ_TIMEOUT = 15000;

    /**
     * A 1 followed by exactly ten digits, e.g. 12345678901; callers trim before matching.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    private static final Pattern IPV4_PATTERN = Pattern
            .compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    // ---------------- 网络状态 ----------------

    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as offline instead of throwing.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // Only the active network is checked; when there is none the result is null, which reads
        // as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Wi-Fi that is up but not the active network still gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifi(Context context) {
        return isWifiConnected(context);
    }

    // ---------------- Activity 状态 ----------------

    /**
     * Activity 为空、正在结束或已销毁时返回 true。
     */
    public static boolean isActivityFinished(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        // Before JELLY_BEAN_MR1 only null or finishing activities count; the && short-circuits, so
        // isDestroyed is never called on older systems.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return isActivityFinished(activity);
    }

    public static boolean isActivityInvalid(Activity activity) {
        return isActivityFinished(activity);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return isActivityFinished(activity);
    }

    public static boolean isActivityUnusable(Activity activity) {
        return isActivityFinished(activity);
    }

    public static boolean isContextInvalid(Activity activity) {
        return isActivityFinished(activity);
    }

    // ---------------- 查询串与签名 ----------------

    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        // Null and empty maps both give null, not an empty map, so callers must check before
        // iterating.
        if (map == null || map.isEmpty()) {
            return null;
        }
        // The copy orders keys by natural String order, so uppercase keys sort before lowercase
        // ones ("B" before "a").
        return new TreeMap<String, String>(map);
    }

    /**
     * 按键排序拼成 "k1=v1&k2=v2"（不带 '?'，值按 charset 做 URL 编码，charset 为空时用 UTF-8）。
     * 调用方把它接在以 '?' 结尾的接口地址后面，再接 "&_sign=..."。
     */
    public static String buildQueryString(Map<String, String> params, String charset) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        // An empty or null charset falls back to UTF-8; an unknown name makes each encode throw,
        // and that value is logged and appended unencoded.
        String enc = TextUtils.isEmpty(charset) ? "UTF-8" : charset;
        // Copying into a TreeMap gives a fixed key order whatever map type the caller passes; a
        // null key makes the TreeMap constructor throw NullPointerException.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            // A separator goes only between pairs, so {b=2, a=x y} becomes a=x+y&b=2, with
            // URLEncoder turning the space into '+'.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value becomes empty, giving "key=" rather than "key=null".
            String value = entry.getValue() == null ? "" : entry.getValue();
            try {
                value = URLEncoder.encode(value, enc);
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e);
            }
            sb.append(entry.getKey()).append('=').append(value);
        }
        return sb.toString();
    }

    public static String buildQuery(Map<String, String> params, String charset) {
        return buildQueryString(params, charset);
    }

    /**
     * 签名：按键排序，非空且不为 "0" 的值依次接上分隔符，最后接 salt，取 MD5（小写十六进制）。
     */
    public static String sign(Map<String, String> params, String salt, String separator) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // Uses the same sorted key order as buildQueryString, so the signature follows the
            // order of the query it accompanies.
            for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
                String value = entry.getValue();
                // Null, empty and "0" values are skipped: {a=1, b=0, c=2} with separator | and
                // salt s hashes the text 1|2|s.
                if (!"0".equals(value) && !TextUtils.isEmpty(value)) {
                    sb.append(value).append(separator);
                }
            }
        }
        // The salt follows the last separator directly, and a null or empty map hashes the salt
        // alone.
        sb.append(salt);
        return md5(sb.toString());
    }

    public static String buildSign(Map<String, String> params, String salt, String separator) {
        return sign(params, salt, separator);
    }

    public static String signParams(Map<String, String> params, String salt, String separator) {
        return sign(params, salt, separator);
    }

    public static String getSign(Map<String, String> params, String salt, String separator) {
        return sign(params, salt, separator);
    }

    public static String makeSign(Map<String, String> params, String salt, String separator) {
        return sign(params, salt, separator);
    }

    public static String generateSign(Map<String, String> params, String salt, String separator) {
        return sign(params, salt, separator);
    }

    public static String computeSign(Map<String, String> params, String salt, String separator) {
        return sign(params, salt, separator);
    }

    public static String buildSignature(Map<String, String> params, String salt, String separator) {
        return sign(params, salt, separator);
    }

    public static String createSign(Map<String, String> params, String salt, String separator) {
        return sign(params, salt, separator);
    }

    // ---------------- MD5 ----------------

    public static String bytesMd5(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null array hashes as zero bytes; an MD5 digest is 16 bytes, so a successful result
            // is 32 hex characters.
            return toHex(digest.digest(data == null ? new byte[0] : data));
        } catch (Exception e) {
            Logger.error(TAG, e);
            return "";
        }
    }

    public static String md5(String text) {
        // Null text hashes like the empty string; other text is hashed as its UTF-8 bytes.
        return bytesMd5(text == null ? new byte[0] : text.getBytes(UTF_8));
    }

    /**
     * 文件的 MD5（小写十六进制），读取失败返回 ""。
     */
    public static String fileMd5(String path) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Reads in 8 KB chunks so a large file never has to sit in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only the len bytes filled by this read are hashed, so a short final chunk adds
                // no stale bytes.
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            Logger.error(TAG, e);
            return "";
        } finally {
            // Runs on success and failure alike; a missing file lands in the catch and gives "".
            closeQuietly(in);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The shift and mask keep each nibble in 0..15 despite sign extension: byte -1 gives
            // (-1 >> 4) & 0xf = 15 twice, i.e. "ff", and forDigit writes letters in lowercase.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    // ---------------- HTTP ----------------

    private static String doRequest(String url, String method, String body, String contentType, int timeout) {
        // Shared by every GET and POST helper: a timeout above 0 replaces both the connect and the
        // read default, a null body sends nothing, and any exception or a status of 400 or more
        // gives null.
        HttpURLConnection conn = null;
        try {
            // A null or malformed url throws inside the try, so the caller gets null rather than
            // an exception.
            conn = (HttpURLConnection) new URL(toRequestUrl(url)).openConnection();
            conn.setConnectTimeout(timeout > 0 ? timeout : CONNECT_TIMEOUT);
            conn.setReadTimeout(timeout > 0 ? timeout : READ_TIMEOUT);
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            if (body != null) {
                byte[] data = body.getBytes(UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // The length comes from the UTF-8 bytes rather than the String, so the declared
                // Content-Length matches what is written even with multi-byte characters.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.flush();
                // The body is fully written and closed before the status is read, since
                // getResponseCode waits for the server's reply to this request.
                out.close();
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                Logger.e(TAG, "http " + method + " failed, code=" + code);
                return null;
            }
            // Statuses below 400 have their body read; readString closes the stream before the
            // finally block disconnects.
            return readString(conn.getInputStream());
        } catch (Exception e) {
            Logger.e(TAG, "http " + method + " error: " + e);
            return null;
        } finally {
            // Runs on every path, including after an exception, so each call gets its own
            // connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 请求地址里 URL 不允许的字符（如 data= 后的 JSON 里的引号、括号、空格）按 %XX 编码，
     * 和 Android 的 HttpURLConnection 发出的请求行一样；已编码的 %XX 保持不变。
     */
    private static String toRequestUrl(String url) {
        // Works on UTF-8 bytes, so a non-ASCII character becomes one %XX per byte; a space becomes
        // %20 and '{' becomes %7B, while letters, '?', '&', '=' and '%' pass through.
        StringBuilder sb = new StringBuilder(url.length());
        for (byte b : url.getBytes(UTF_8)) {
            // Masking with 0xff turns the signed byte into 0..255, so bytes of 0x80 and above land
            // in the escape branch.
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}[]".indexOf(c) >= 0) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * GET 请求，返回服务器原始文本，失败返回 null。
     */
    public static String httpGet(String url) {
        // A timeout of 0 selects CONNECT_TIMEOUT and READ_TIMEOUT.
        return doRequest(url, "GET", null, null, 0);
    }

    public static String doGetWithTimeout(String url, int timeout) {
        // The timeout, in milliseconds, is used for both connect and read when it is above 0.
        return doRequest(url, "GET", null, null, timeout);
    }

    public static String get(String url) {
        return httpGet(url);
    }

    public static String doGet(String url) {
        return httpGet(url);
    }

    public static String requestUrl(String url) {
        return httpGet(url);
    }

    public static String fetchString(String url) {
        return httpGet(url);
    }

    public static String httpGetRaw(String url) {
        return httpGet(url);
    }

    public static String openConnection(String url) {
        return httpGet(url);
    }

    public static String buildGetRequest(String url) {
        return httpGet(url);
    }

    public static String buildRequest(String url) {
        return httpGet(url);
    }

    public static String prepareRequest(String url) {
        return httpGet(url);
    }

    public static String openUrl(String url) {
        return httpGet(url);
    }

    public static String openStream(String url) {
        return httpGet(url);
    }

    public static String request(String url) {
        return httpGet(url);
    }

    /**
     * POST 原样的请求体（application/x-www-form-urlencoded），返回服务器原始文本。
     */
    public static String doPost(String url, String body, int timeout) {
        // A null body becomes "", so a POST always opens the output stream and declares a length,
        // 0 when empty.
        return doRequest(url, "POST", body == null ? "" : body, "application/x-www-form-urlencoded; charset=UTF-8", timeout);
    }

    public static String postData(String url, String body) {
        return doPost(url, body, 0);
    }

    /**
     * 以表单方式 POST 参数，返回服务器原始文本。
     */
    public static String httpPost(String url, Map<String, String> params, String charset) {
        // Values are URL-encoded with the given charset, but the resulting body text is then sent
        // as UTF-8 bytes.
        return doPost(url, buildQueryString(params, charset), 0);
    }

    public static String postForm(String url, Map<String, String> params) {
        return httpPost(url, params, null);
    }

    /**
     * 读完输入流（UTF-8）并关闭，失败返回 null。
     */
    public static String readString(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes intact.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            Logger.error(TAG, e);
            return null;
        } finally {
            // The stream is closed even on failure, so callers must not read from it afterwards.
            closeQuietly(in);
        }
    }

    /**
     * Accepts null, and close failures are swallowed so that cleanup in finally blocks never
     * throws IOException.
     */
    public static void closeQuietly(Closeable in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * GET url（设备命令地址，如 getCommandUrl() + "restart"），返回 HTTP 状态码（成功为 204 等），
     * 连接失败返回 -1。第二个参数不使用（调用方传 ""）。
     */
    public static int getResponseCode(String url, String unused) {
        // No request method is set, so HttpURLConnection uses its default GET, and the reply body
        // is never read.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(toRequestUrl(url)).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            // Any status comes back as it is, including 4xx and 5xx; only exceptions give -1.
            return conn.getResponseCode();
        } catch (Exception e) {
            Logger.e(TAG, "http status error: " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ---------------- 返回数据解码 ----------------

    /**
     * 服务器返回的是 UTF-8 JSON 文本的 Base64；已是 JSON 的原样返回，null 返回 null。
     */
    public static String decodeResponse(String data) {
        if (data == null) {
            return null;
        }
        // Trimming first lets a reply with leading spaces or a trailing newline still be detected
        // as JSON.
        String text = data.trim();
        // Empty text comes back as "" without a decode attempt.
        if (text.length() == 0 || text.startsWith("{") || text.startsWith("[")) {
            return text;
        }
        try {
            String decoded = new String(Base64.decode(text, Base64.DEFAULT), UTF_8).trim();
            // Decoded text that does not start with '{' or '[' is treated as not encoded, and the
            // trimmed original text is returned instead.
            if (decoded.startsWith("{") || decoded.startsWith("[")) {
                return decoded;
            }
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "response is not base64");
        }
        return text;
    }

    public static String parseResult(String data) {
        return decodeResponse(data);
    }

    public static String decodeData(String data) {
        return decodeResponse(data);
    }

    public static String decrypt(String data) {
        return decodeResponse(data);
    }

    public static String decryptResponse(String data) {
        return decodeResponse(data);
    }

    public static String decryptData(String data) {
        return decodeResponse(data);
    }

    public static String parseResponse(String data) {
        return decodeResponse(data);
    }

    public static String responseToString(String data) {
        return decodeResponse(data);
    }

    public static String toResponseString(String data) {
        return decodeResponse(data);
    }

    public static String readResponse(String data) {
        return decodeResponse(data);
    }

    public static String executeRequest(String data) {
        return decodeResponse(data);
    }

    public static String fetchContent(String data) {
        return decodeResponse(data);
    }

    public static String readText(String data) {
        return decodeResponse(data);
    }

    public static String readStream(String data) {
        return decodeResponse(data);
    }

    public static String readContent(String data) {
        return decodeResponse(data);
    }

    public static String readBody(String data) {
        return decodeResponse(data);
    }

    public static String readResult(String data) {
        return decodeResponse(data);
    }

    // ---------------- 其他 ----------------

    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Whether the app is present is judged only by whether this lookup throws; the
            // returned info is not used.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    /**
     * 启动已安装的应用，找不到启动入口时返回 false。
     */
    public static boolean launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        // Null when the package is missing or has no launcher entry.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // NEW_TASK lets the launch work from a context that is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static boolean openApp(Context context, String packageName) {
        return launchApp(context, packageName);
    }

    public static String getVersionName(Context context, String packageName) {
        // Any exception, including a null context or an unknown package, gives "".
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isPhoneNumberInvalid(String phoneNumber) {
        // Null, and anything that is not 1 followed by ten digits after trimming, counts as
        // invalid; the sense is inverted compared with isValidIp.
        return phoneNumber == null || !PHONE_PATTERN.matcher(phoneNumber.trim()).matches();
    }

    public static boolean isValidIp(String ip) {
        // Null is invalid, and surrounding whitespace is ignored.
        return ip != null && IPV4_PATTERN.matcher(ip.trim()).matches();
    }
}
