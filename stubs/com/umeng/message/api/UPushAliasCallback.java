// Stand-in for the Umeng push SDK callback (com.umeng.message.api.UPushAliasCallback), which is not
// served by Maven Central.
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}
