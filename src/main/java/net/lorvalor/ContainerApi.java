/*
 * Sends container and device requests over HttpURLConnection to a host the caller supplies,
 * passing each response stream, or null, to NetworkUtils.readString. Public methods build a URL
 * and go through openGetConnection or openPostConnection, which set form-encoded headers plus an
 * Authorization header holding the current user name. Those two return the stream only for HTTP
 * 200, and null on any other status or exception. Command posts allow ten minutes each for connect
 * and read; every other call allows ten seconds.
 */
package net.lorvalor;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ContainerApi {
    private static final String TAG = "a";

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;

    public static final String PARAM_CMD = "cmd";

    public static final String CODE_SUCCESS = "0";

    public static final String ACTION_CREATE = "create";

    /**
     * relatedPath is appended after the fixed container command prefix, and data goes out as the
     * raw body. The timeout is 10 * 60 * 1000 = 600000 ms, applied to both connect and read.
     */
    public static String sendContainerCommand(final String host, String relatedPath, String data) {
        String url = host + "/api/v1/devices/container/" + relatedPath;

        Logger.e(TAG,"url="+url+","+data);
        return NetworkUtils.readString(openPostConnection(url, data, 10 * 60 * 1000));
    }

    public static String sendContainerJson(final String host, String relatedPath, JSONObject obj) {
        return sendContainerCommand(host, relatedPath, obj.toString());
    }

    /**
     * containerNumber is joined straight onto host with no separator, so host must already end
     * with the path the number completes.
     */
    public static String getContainerInfo(final String host, String containerNumber) {
        String url = host + containerNumber;

        Logger.e(TAG,"url="+host+ ","+containerNumber);
        return NetworkUtils.readString(openGetStream(url));
    }

    public static String postForm(final String url, String data) {
        Logger.e(TAG,"url="+url+","+data);
        return NetworkUtils.readString(openPostStream(url, data));
    }

    /**
     * online carries isAll as "true" or "false", and a null searchValue sends neither search key.
     * The path already ends in "?", so the query string follows it directly.
     */
    public static String listContainers(final String host, boolean isAll, String searchValue) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "mobile");
        params.put("online", isAll + "");
        if (searchValue != null) {
            params.put("searchValue", searchValue);
            params.put("searchType", "number");
        }
        return getWithParams(host + "/api/v1/containers/list?", params);
    }

    public static String getRemoteLink(final String host) {
        String url = host + "/api/v1/remote/link";

        Logger.e(TAG,"url="+url);
        return NetworkUtils.readString(openGetStream(url));
    }

    private static InputStream openGetStream(String urlStr) {
        return openGetConnection(urlStr, 10000);
    }

    private static InputStream openGetConnection(String urlStr, int timeout) {
        try {
            URL url = new URL(urlStr);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Authorization", AppConstants.getCurrentUserName());

            // On HTTP 200 the stream is returned with the connection still open for the caller to
            // read; any other status disconnects and falls through to null.
            if(HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()){
                return urlConnection.getInputStream();
            }
            urlConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static InputStream openPostStream(String urlStr, String content) {
        return openPostConnection(urlStr, content, 10000);
    }
    private static InputStream openPostConnection(String urlStr, String content, int timeout) {
        try {
            URL url = new URL(urlStr);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Authorization", AppConstants.getCurrentUserName());

            // The body has to be written before getResponseCode is called, because reading the
            // status sends the request.
            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            out.write(content.getBytes("UTF-8"));
            out.flush();
            out.close();
            Logger.e(TAG,"getResponseCode():" + urlConnection.getResponseCode());
            if(HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()){
                return urlConnection.getInputStream();
            }
            urlConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Numeric and string forms of the same success rule: 0 or "0".
     */
    public static boolean isSuccessCode(int code){
        return 0 == code;
    }
    public static boolean isSuccessString(String code){
        return CODE_SUCCESS.equals(code);
    }

    /**
     * The query from buildQuery, called with null as its second argument, is appended verbatim
     * with no separator added here.
     */
    public static String getWithParams(String hostAndPath, Map<String, String> params) {
        final String queryString = NetworkUtils.buildQuery(params, null);

        final String url = hostAndPath + queryString;
        Logger.e(TAG, "request get url=" + url);
        return NetworkUtils.readString(openGetStream(url));
    }

}
