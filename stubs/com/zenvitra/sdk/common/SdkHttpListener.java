// Stand-in for com.zenvitra.sdk.common.SdkHttpListener of the ZenviTra pay SDK (not served):
// the callback of SdkHttpTask, called on the main thread.
package com.zenvitra.sdk.common;

public interface SdkHttpListener {

    // response is null when the server could not be reached or did not answer 200
    void onResponse(String response);

    void onCancelled();

}
