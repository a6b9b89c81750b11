// Stand-in for com.zenvitra.sdk.common.SdkHttpTask of the ZenviTra pay SDK (not served): one HTTP GET or
// form POST in the background; the body (or null on failure) goes to the listener on the main thread.
package com.zenvitra.sdk.common;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class SdkHttpTask extends AsyncTask<Void, Void, String> {

    private static final int TIMEOUT_MS = 15000;

    private SdkHttpListener listener;
    private String url;
    private byte[] postBody;
    private String charset = "UTF-8";
    private int retries;

    // GET url; retries is how many more times a failed request is tried
    public void doGet(SdkHttpListener listener, String url, int retries) {
        this.listener = listener;
        this.url = url;
        this.postBody = null;
        this.retries = Math.max(0, retries);
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    // POST params as an url-encoded form in charset
    public void doPost(SdkHttpListener listener, String url, Map<String, String> params, String charset) {
        this.listener = listener;
        this.url = url;
        this.charset = charset;
        this.retries = 0;
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), charset));
            }
            this.postBody = sb.toString().getBytes(charset);
        } catch (IOException e) {
            this.postBody = new byte[0];
        }
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = null;
        for (int i = 0; i <= retries && result == null && !isCancelled(); i++) {
            result = request();
        }
        return result;
    }

    private String request() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (postBody != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
                OutputStream out = conn.getOutputStream();
                out.write(postBody);
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            in.close();
            return new String(bos.toByteArray(), charset);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

}
