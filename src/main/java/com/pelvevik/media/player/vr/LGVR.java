/*
 * Singleton bridge to a native VR renderer that draws decoded video from a GL texture. setDisplay
 * passes the window surface to native code, which returns a texture id, and a SurfaceTexture is
 * built on it. getShowSurface wraps that texture in a Surface for the video producer. Frames pass
 * between producer and renderer through bUpdateTex guarded by lock and condition. onFrameAvailable
 * marks a frame pending and waits while one is unconsumed. updateTexture latches it and wakes the
 * producer, and stop also wakes it.
 */
package com.pelvevik.media.player.vr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.pelvevik.media.player.util.utils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({"NewApi"})
public class LGVR implements SurfaceTexture.OnFrameAvailableListener {
    // Monitor for getInstance so only one instance is created across threads.
    private static Object obj = new Object();
    private static LGVR vrImpInstance;
    private SurfaceHolder mHolder = null;
    private int mTexture = -1;
    private SurfaceTexture videoTexture = null;
    // True while a frame has arrived but updateTexture has not latched it yet; guarded by lock.
    private boolean bUpdateTex = false;
    private Surface mSurface = null;

    // Tells getShowSurface to replace its Surface because setDisplay made a new texture.
    private boolean bNeedReNew = false;
    private WindowManager m_winManager = null;
    private boolean playReady = false;
    private OnFrameComingListener onFrameComingListener = null;
    private Handler mHandler = new Handler();
    private boolean mNotifyFrameComing = false;
    private Lock lock;
    private Condition condition;

    private native void _pause();

    @SuppressLint({"ServiceCast"})
    private native void _prepareAsync(Context context, float screenWidth, float screenHeight);

    private native void _release();

    private native void _resume();

    public native void _setPanoRotate(float rotateX, float rotateY, float rotateZ);

    public native void _setPlayerMode(int mode);

    public native void _setSplitLineWidth(int width);

    private native int _setsurface(Surface surface, Object retObject);

    private native void _setup(int mode);

    private native void _start();

    private native void _stop();

    private native int _surfaceDestroyed();

    private native void _suspend();

    private native void _notifyRender();

    public native int _getVrMode();

    private native void _setAssetManager(Object assetManager);

    private LGVR() {

        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
        this.playReady = false;
    }

    public static LGVR getInstance() {
        synchronized (obj) {
            if (vrImpInstance == null) {
                vrImpInstance = new LGVR();
            }
            return vrImpInstance;
        }
    }

    @SuppressLint({"NewApi"})
    public Surface getShowSurface() {
        // Returns null until setDisplay has built a texture. After setDisplay builds a new texture
        // the next call wraps it in a new Surface, so callers must use the returned one.
        if (this.videoTexture != null) {
            if (this.mSurface == null || this.bNeedReNew) {
                if (this.mSurface != null) {
                    // The old Surface points at the released texture, so it is released before
                    // wrapping the new one.
                    this.mSurface.release();
                }
                this.mSurface = new Surface(this.videoTexture);
                this.bNeedReNew = false;
            }

            return this.mSurface;
        } else {
            return null;
        }
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The listener fires once, for the first frame after registration, and is then cleared.
        if (this.onFrameComingListener != null) {
            this.onFrameComingListener.onFrameComming();
            this.onFrameComingListener = null;
        }

        this.lock.lock();
        // If the previous frame is still unconsumed, the producer thread blocks until
        // updateTexture or stop signals.
        if (this.bUpdateTex) {
            try {
                this.condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.bUpdateTex = true;
        this.lock.unlock();
    }

    //暂停VR引擎
    public void pause() {
        this._pause();
    }

    //初始化准备
    @SuppressLint({"ServiceCast"})
    public void prepareAsync(Context context) {
        float screenWidth1 = 0.0F;
        float screenHeight = 0.0F;

        try {
            this._setAssetManager(context.getAssets());
        } catch (Exception e) {
        }

        DisplayMetrics dm = new DisplayMetrics();

        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = windowManager.getDefaultDisplay();
            d.getMetrics(dm);
            // Pixels divided by dpi give inches, and 0.0254 converts inches to metres. For
            // example, 1080 pixels at 440 dpi give about 2.455 in, or about 0.0624 m. If this
            // fails, zeros are passed to native code.
            screenWidth1 = (float) dm.widthPixels / dm.xdpi * 0.0254F;
            screenHeight = (float) dm.heightPixels / dm.ydpi * 0.0254F;
        } catch (Exception e) {
            utils.log("prepareAsync:" + e.toString());
        }

        this._prepareAsync(context, screenWidth1, screenHeight);
    }

    // Registers a one-shot callback for the next frame; onFrameAvailable clears it after calling
    // it.
    protected void registerFrameComming(OnFrameComingListener listener) {
        this.onFrameComingListener = listener;
    }

    public void release() {
        this._release();
    }

    public void resume() {
        this._resume();
    }

    @android.annotation.SuppressLint({"NewApi"})
    public void setDisplay(SurfaceHolder holder) {
        this.mHolder = holder;
        // A null holder or an invalid surface only records the holder and keeps the current
        // texture.
        if(holder != null && holder.getSurface().isValid()) {
            LGVR.RetObject obj = new LGVR.RetObject();
            // Native code writes nRet; a positive value means it made a new texture for this
            // surface.
            obj.nRet = 0;
            int tex = this._setsurface(holder.getSurface(), obj);
            // The first call, while mTexture is still -1, always builds the SurfaceTexture. After
            // that it is rebuilt only when native code reports nRet greater than 0.
            if(this.mTexture == -1 || obj.nRet > 0) {
                this.bNeedReNew = true;
                this.mTexture = tex;
                if (this.videoTexture != null) {
                    // The previous SurfaceTexture is released before being replaced by one on the
                    // new texture id.
                    this.videoTexture.release();
                }
                this.videoTexture = new SurfaceTexture(this.mTexture);

                this.videoTexture.setOnFrameAvailableListener(this);
            } else {
                this.bNeedReNew = false;
            }
        }

    }

    public void setup(LGVR.PlayMode mode) {
        this._setup(mode.getValue());
    }

    public void start() {
        this._start();
    }

    public void stop() {
    this.lock.lock();
    if(this.bUpdateTex) {
        // Wakes a producer blocked in onFrameAvailable so it does not stay waiting after playback
        // stops.
        this.condition.signal();
    }

    this.lock.unlock();
    // Native stop runs here only in NORMAL_VR mode; stopDeepVR calls it unconditionally.
    if(this._getVrMode() == LGVR.PlayMode.NORMAL_VR.getValue()) {
        this._stop();
    }

    }

    public void stopDeepVR() {
        this._stop();
        if(this.playReady) {
            this.playReady = false;
        }

    }

    public void surfaceDestoryed() {
        this._surfaceDestroyed();
    }

    public void suspend() {
        this._suspend();
    }

    @SuppressLint({"NewApi"})
    protected boolean updateTexture(float[] texMatrix) {
        boolean ret = false;
        this.lock.lock();
        // Signals before consuming so a producer waiting on the previous frame can continue after
        // the lock is released.
        if(this.bUpdateTex) {
                this.condition.signal();
        }

        if(this.bUpdateTex && this.videoTexture != null) {
                try {
                    this.videoTexture.updateTexImage();
                    this.videoTexture.getTransformMatrix(texMatrix);
                    ret = true;
                } catch (Exception e) {
                    utils.log("updateTexture:" + e.toString());
                    }

                // The flag is cleared even if latching threw, so the next frame is accepted.
                this.bUpdateTex = false;
        }

        this.lock.unlock();
        return ret;
    }

    public interface OnFrameComingListener {
        void onFrameComming();
    }

    // Out parameter for _setsurface; native code sets nRet.
    class RetObject {
        int nRet;
    }

    public static enum PlayMode {
        /**
         * getValue passes these ints (-1, 0, 1) to native code, and stop compares the native mode
         * with NORMAL_VR.
         */
        NULL_VR(-1), NORMAL_VR(0), DEEP_VR(1);
        private int value = 0;

        private PlayMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
