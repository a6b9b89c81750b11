/*
 * Declares a mutable network request: URL and host, method, headers, query parameters, body,
 * charset, connect and read timeouts, redirect and cache flags, retry count and business id and
 * code, each with accessors. Several members are marked deprecated, among them setBody,
 * getCacheEntry, getURI, setURI, getUrlObject, setConnectTimeout, setRedirectEnabled and
 * isUseCaches. How overlapping members such as setHeader, addHeader and addHeaderEntry differ is
 * left to implementations.
 */
package net.rentarex;

import anet.channel.request.BodyEntry;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface Request {
    String getUrl();

    BodyEntry getBodyEntry();

    @Deprecated
    void setBody(RequestBody body);

    void setMethod(String method);

    void setHeaders(List<Header> headers);

    void setBodyEntry(BodyEntry bodyEntry);

    void setReadTimeout(int readTimeout);

    int getConnectTimeout();

    void addHeader(String name, String value);

    @Deprecated
    void setRedirectEnabled(boolean enabled);

    void setUseCaches(boolean useCaches);

    @Deprecated
    URL getUrlObject();

    @Deprecated
    void setConnectTimeout(int connectTimeout);

    @Deprecated
    RequestBody getCacheEntry();

    void setReadTimeoutValue(int readTimeout);

    void setHeader(Header header);

    boolean isFollowRedirects();

    String getCharset();

    Header[] getHeaders(String name);

    String getMethod();

    List<Param> getParams();

    int getReadTimeout();

    @Deprecated
    URI getURI();

    void setCharset(String charset);

    void setRetryTimes(int retryTimes);

    void setUrl(String url);

    int getRetryTimes();

    String getBizId();

    List<Header> getHeaderList();

    void setParams(List<Param> params);

    String getHeaderValue(String name);

    void addHeaderEntry(Header header);

    void setHost(String host);

    void putParam(String key, String value);

    String getBizCode();

    Map<String, String> getHeaderMap();

    @Deprecated
    void setURI(URI uri);

    @Deprecated
    boolean isUseCaches();
}
