// Stand-in for the native LG player's Java interface (com.pelvevik.lgplayer.ILGPlayer), which is not
// in this tree: only the members and listeners that the app calls.
package com.pelvevik.lgplayer;

import android.view.ViewGroup;

import java.util.HashMap;

public interface ILGPlayer {

    int prepare();

    void start(String url, HashMap<String, String> params);

    void stop();

    void release();

    void setopt(String key, String value);

    void setoptInt(String key, int value);

    int setReconnect(int imageLevel);

    void setImageClarity(int imageLevel);

    int sendCmd(int cmd, int arg);

    int clipText(String text);

    void sendText(String text);

    void mouseKey(boolean down, int button, float x, float y, float width, float height);

    void mouseMotion(float x, float y, float width, float height);

    void pointsEvent(int action, int pointerCount, int[] x, int[] y, float width, float height);

    void setLayoutParams(ViewGroup.LayoutParams params);

    void setKeepScreenOn(boolean keepScreenOn);

    void setOnPlayListener(OnPlayListener listener);

    void setOnControlListener(OnControlListener listener);

    void setOnNotifyVideoSizeListener(OnNotifyVideoSizeListener listener);

    void setOnNotifyVideoRotate(OnNotifyRemoteListener listener);

    interface OnPlayListener {
        void onNotifyNetBusy();

        void onPlayError(ILGPlayer player, int errCode);

        void onPlayPrepare(ILGPlayer player, int status, int bufferingLength);

        void onPlayStart(ILGPlayer player);

        void onPlayStop(ILGPlayer player);

        void onSetImageClarityRet(boolean ret);
    }

    interface OnControlListener {
        void onControlError(ILGPlayer player, int errCode);

        void onControlStart(ILGPlayer player);

        void onControlStop(ILGPlayer player);
    }

    interface OnNotifyVideoSizeListener {
        void onVideoSize(ILGPlayer player, int width, int height);
    }

    interface OnNotifyRemoteListener {
        void onImePopup(ILGPlayer player, boolean show);

        void onVideoRotate(ILGPlayer player, int rotate);
    }
}
