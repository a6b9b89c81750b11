// Stand-in for com.zenvitra.sdk.bean.KeepAliveListener of the ZenviTra pay SDK (not served): the result of KeepAliveTask.
package com.zenvitra.sdk.bean;

public interface KeepAliveListener {

    void onKeepAliveResult(String errCode, String errMsg, String time);

}
