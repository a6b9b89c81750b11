// Stand-in for com.zenvitra.sdk.bean.GetPhoneVCodeListener of the ZenviTra pay SDK (not served): the result of GetPhoneVCodeTask (times: tries left, 0xff when unknown).
package com.zenvitra.sdk.bean;

public interface GetPhoneVCodeListener {

    void onGetSMSVCodeResult(String errCode, String errMsg, String key, byte times);

}
