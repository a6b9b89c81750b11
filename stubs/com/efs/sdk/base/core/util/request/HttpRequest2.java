// Stand-in for the Umeng efs SDK's request class that HttpRequestBuilder.build() returns, for which
// no library is served. It holds the config and the response listeners; nothing in the tree sends it.
package com.efs.sdk.base.core.util.request;

import com.efs.sdk.base.core.util.callback.ResponseListener;
import com.efs.sdk.base.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class HttpRequest2 {

    private final RequestConfig config;
    private final List<ResponseListener<HttpResponse>> listeners = new ArrayList<ResponseListener<HttpResponse>>();

    public HttpRequest2(RequestConfig config) {
        this.config = config;
    }

    public void addListeners(List<ResponseListener<HttpResponse>> list) {
        listeners.addAll(list);
    }
}
