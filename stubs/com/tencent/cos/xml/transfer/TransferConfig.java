// Stand-in for Tencent COS (cos-android) TransferConfig: transfer settings; the stand-in always sends the file in one PUT, so it has none.
package com.tencent.cos.xml.transfer;

public class TransferConfig {

    private TransferConfig() {
    }

    public static class Builder {
        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
