// Stand-in for com.zenvitra.sdk.bean.GetOrderIDListenerEx of the ZenviTra pay SDK (not served): the result of GetOrderIDTask's _Ex/_WX/_alipay requests (the fourth value is the qrcode or the pay data).
package com.zenvitra.sdk.bean;

public interface GetOrderIDListenerEx {

    void onGetOrderIDResult(String errCode, String errMsg, String orderId, String payData);

}
