// Stand-in for com.zenvitra.sdk.bean.ReportUserStatListener of the ZenviTra pay SDK (not served): the result of ReportUserStatTask.
package com.zenvitra.sdk.bean;

public interface ReportUserStatListener {

    void onReportResult(String errCode, String errMsg);

}
