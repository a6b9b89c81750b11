// Stand-in for Tencent COS (cos-android) CosXmlResult: the server's answer to a request.
package com.tencent.cos.xml.model;

public class CosXmlResult {

    public final int httpCode;
    public final String httpMessage;
    public final String accessUrl;

    public CosXmlResult(int httpCode, String httpMessage, String accessUrl) {
        this.httpCode = httpCode;
        this.httpMessage = httpMessage;
        this.accessUrl = accessUrl;
    }
}
