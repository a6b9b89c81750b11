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

    void setReadTimeout(int paramInt);

    int getConnectTimeout();

    void addHeader(String name, String value);

    @Deprecated
    void setRedirectEnabled(boolean paramBoolean);

    void setUseCaches(boolean paramBoolean);

    @Deprecated
    URL getUrlObject();

    @Deprecated
    void setConnectTimeout(int paramInt);

    @Deprecated
    RequestBody getCacheEntry();

    void setReadTimeoutValue(int paramInt);

    void setHeader(Header header);

    boolean isFollowRedirects();

    String getCharset();

    Header[] getHeaders(String paramString);

    String getMethod();

    List<Param> getParams();

    int getReadTimeout();

    @Deprecated
    URI getURI();

    void setCharset(String paramString);

    void setRetryTimes(int paramInt);

    void setUrl(String paramString);

    int getRetryTimes();

    String getBizId();

    List<Header> getHeaderList();

    void setParams(List<Param> params);

    String getHeaderValue(String paramString);

    void addHeaderEntry(Header header);

    void setHost(String paramString);

    void putParam(String key, String value);

    String getBizCode();

    Map<String, String> getHeaderMap();

    @Deprecated
    void setURI(URI uri);

    @Deprecated
    boolean isUseCaches();
}
