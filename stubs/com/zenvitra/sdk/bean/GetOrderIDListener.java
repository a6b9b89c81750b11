// Stand-in for com.zenvitra.sdk.bean.GetOrderIDListener of the ZenviTra pay SDK (not served): the result of GetOrderIDTask.doRequest.
package com.zenvitra.sdk.bean;

public interface GetOrderIDListener {

    void onGetOrderIDResult(String errCode, String errMsg, String orderId);

}
