// Stand-in for the Umeng efs SDK's com.efs.sdk.base.http.HttpEnv, for which no library is served: it
// holds the listeners that every request built by HttpRequestBuilder gets.
package com.efs.sdk.base.http;

import com.efs.sdk.base.core.util.callback.ResponseListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpEnv {

    private static final HttpEnv INSTANCE = new HttpEnv();

    private final List<ResponseListener<HttpResponse>> httpListenerList =
            new CopyOnWriteArrayList<ResponseListener<HttpResponse>>();

    private HttpEnv() {
    }

    public static HttpEnv getInstance() {
        return INSTANCE;
    }

    public List<ResponseListener<HttpResponse>> getHttpListenerList() {
        return httpListenerList;
    }
}
