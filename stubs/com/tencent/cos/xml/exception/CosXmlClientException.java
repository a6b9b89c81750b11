// Stand-in for Tencent COS (cos-android) CosXmlClientException: a failure on the client side (file, network).
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {

    public static final int IO_ERROR = 10001;
    public static final int NETWORK_ERROR = 10002;

    public final int errorCode;

    public CosXmlClientException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
