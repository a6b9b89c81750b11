// Stand-in for the Umeng push SDK callback (com.umeng.message.api.UPushRegisterCallback), which is
// not served by Maven Central.
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
