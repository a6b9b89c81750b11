// Stand-in for com.zenvitra.sdk.bean.UpdateListener of the ZenviTra pay SDK (not served): the result of UpdateTask.
package com.zenvitra.sdk.bean;

public interface UpdateListener {

    void onGetUpdateResult(String errCode, String errMsg, String update, String ver, String des, String url, String size);

}
