// Stand-in for com.zenvitra.sdk.bean.QueryOrderListener of the ZenviTra pay SDK (not served): the result of QuerySyncOrderTask.
package com.zenvitra.sdk.bean;

public interface QueryOrderListener {

    void onQueryOrderResult(String errCode, String errMsg, String tradState, String payType, String productName);

}
