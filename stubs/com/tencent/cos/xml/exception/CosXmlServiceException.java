// Stand-in for Tencent COS (cos-android) CosXmlServiceException: the server answered the request with an error status.
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {

    public CosXmlServiceException(int statusCode, String message) {
        super(message);
    }
}
