// Stand-in for Tencent COS (cos-android) CosXmlProgressListener: bytes sent so far of the whole.
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
