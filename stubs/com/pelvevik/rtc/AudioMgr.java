// Stand-in for com.pelvevik.rtc.AudioMgr, the microphone recorder that feeds RtcLib's native uplink,
// which is not in this tree. It records nothing and reports no data.
package com.pelvevik.rtc;

public class AudioMgr {

    public interface IAudioCallBack {
        void onDataComing(byte[] pData);
    }

    private IAudioCallBack callBack = null;

    private boolean recording = false;

    public void setAudioCallBack(IAudioCallBack callBack) {
        this.callBack = callBack;
    }

    public void startRecAudio() {
        recording = true;
    }

    public void stopRecAudio() {
        recording = false;
    }
}
