// Stand-in for the Umeng efs SDK's com.efs.sdk.base.http.AbsHttpListener, for which no library is
// served: the base of listeners on an HTTP response.
package com.efs.sdk.base.http;

import com.efs.sdk.base.core.util.callback.ResponseListener;

public abstract class AbsHttpListener implements ResponseListener<HttpResponse> {
}
