// Stand-in for the Umeng efs SDK's com.efs.sdk.base.core.util.request.RequestConfig, for which no
// library is served: the url, params and headers that HttpRequestBuilder fills in.
package com.efs.sdk.base.core.util.request;

import java.util.Map;

public class RequestConfig {
    public String url;
    public Map<String, String> params;
    public Map<String, String> headers;
}
