// Stand-in for Tencent COS (cos-android) TransferStateListener.
package com.tencent.cos.xml.transfer;

public interface TransferStateListener {
    void onStateChanged(TransferState state);
}
