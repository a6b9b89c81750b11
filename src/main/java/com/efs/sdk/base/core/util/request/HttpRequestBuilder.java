/*
 * Collects a URL, query parameters, headers and response listeners into a RequestConfig and a
 * listener list, then turns them into an HttpRequest2. The setters return the builder so calls can
 * chain. build() hands over this builder's own config object and adds its listeners first, then
 * any registered globally on HttpEnv.
 */
package com.efs.sdk.base.core.util.request;

import android.support.annotation.NonNull;

import com.efs.sdk.base.core.util.callback.ResponseListener;
import com.efs.sdk.base.http.AbsHttpListener;
import com.efs.sdk.base.http.HttpEnv;
import com.efs.sdk.base.http.HttpResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于构建一个HttpRequest2
 */
public final class HttpRequestBuilder {
  public RequestConfig config;
  private List<ResponseListener<HttpResponse>> listeners;

  public HttpRequestBuilder(@NonNull String url) {
    this.config = new RequestConfig();
    this.config.url = url;
  }

  /**
   * Empty or null listener lists are skipped, so addListeners is called only when there is at
   * least one entry.
   */
  public final HttpRequest2 build() {
    HttpRequest2 httpRequest = new HttpRequest2(this.config);
    if (listeners != null && listeners.size() > 0) {
      httpRequest.addListeners(listeners);
    }
    List<ResponseListener<HttpResponse>> listenerList =
        HttpEnv.getInstance().getHttpListenerList();
    if (listenerList != null && listenerList.size() > 0) {
      httpRequest.addListeners(listenerList);
    }
    return httpRequest;
  }

  public final HttpRequestBuilder addListener(@NonNull AbsHttpListener listener) {
    if (this.listeners == null) {
      this.listeners = new ArrayList<>(5);
    }
    this.listeners.add(listener);
    return this;
  }

  /**
   * The map is created on first use; a repeated key replaces the earlier value.
   */
  public final HttpRequestBuilder addParam(String key, String value) {
    if (this.config.params == null) {
      this.config.params = new HashMap<>(5);
    }
    this.config.params.put(key, value);
    return this;
  }

  public final HttpRequestBuilder setHeaders(@NonNull Map<String, String> headers) {
    this.config.headers = headers;
    return this;
  }
}
