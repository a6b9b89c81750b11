/*
 * Runs a native real-time session that streams camera preview frames and recorded audio. startCam
 * creates the native session, the audio recorder and a looper thread. The camera is opened onto
 * the SurfaceTexture set by setFrameAvaListener, whose frames are handed to native code, and
 * stopCam tears everything down. All state is static and shared, so there is one session per
 * process, and a non-zero rtcHandle marks it as live. Native code calls back through the protected
 * on* methods, which post listener notifications to the looper thread.
 */
package com.pelvevik.rtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.pelvevik.lgplayer.LGUtil;
import com.pelvevik.media.player.IjkMediaPlayer;

import java.util.List;

public class RtcLib{
	static{
		// The native library is loaded when the class loads, and only when LGUtil reports that
		// loading is enabled; the native methods below depend on it.
		if(LGUtil.getIsLoadLibrary()){
			IjkMediaPlayer.loadLibrary();
		}
	}
	public static void closeAudioDevice() {
		stopAudio();
	}
	private static void closeCamera() {
		// Exceptions from each step are swallowed, so closing never passes an error to the caller.
		try{
			mHandler.removeCallbacks(mUpdateBeginRunnable);
		}catch(Exception e){
			
		}
		try{
			if(mCamera!=null){
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}catch(Exception e){
			
		}
	}
	public static void closeCameraDevice() {
		closeCamera();
	}
	protected static native void begincam();
	@SuppressLint("NewApi")
	protected static void getCameraInfo() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Keeps the last index found for each facing. An index stays -1 when no camera of that
		// facing exists, and the scan runs again on later opens while the count is 0.
		iCameraCnt = Camera.getNumberOfCameras();
		for (int i = 0; i < iCameraCnt; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				iFontCameraIndex = i;
			} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				iBackCameraIndex = i;
			}
		}

	}
	private static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;
	}
	public static native boolean init();
	protected static void onCloseAudio() {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mRtcListener!=null)
					mRtcListener.onStopAudio();
				stopAudio();
			}
		});
	}
	protected static void onCloseCam() {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mRtcListener!=null)
					mRtcListener.onStopCam();
				closeCamera();
			}
		});
		
	}
	/**
	 * Called from native code; it returns true at once while the listener runs later on the looper
	 * thread, so the listener's boolean result is ignored.
	 */
	protected static boolean onOpenAudio() {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mRtcListener!=null)
					mRtcListener.onOpenAudio();
			}
		});
		return true;
	}
	protected static boolean onOpenCam() {
		mMainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mRtcListener!=null)
					mRtcListener.onOpenCam();
			}
		});
		return true;
	}
	private static boolean openAudio() {
		try {
			mAudioMgr.startRecAudio();
		} catch (Exception e) {

		}
		return true;
	}
	public static void openAudioDevice() {
		openAudio();
	}
	public static void openCameraDevice() {
		if (switchCamImp(false))
			begincam();

	}
	public static native void setAutoScale(boolean bAutoScale);
	@SuppressLint("NewApi")
	public static void setCameraDisplayOrientation(Activity activity) {
		if (mCamera == null||mCurrentFront<0) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCurrentFront, info);
		int degrees = getDisplayRotation(activity);
		int result;
		// Example: a front camera mounted at 270 with the display at 90 gives (270+90)%360 = 0,
		// mirrored to 0; a back camera at 90 with the display at 90 gives (90-90+360)%360 = 0.
		if (info.facing == 1) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(result);
	}
	@SuppressLint("NewApi")
	protected static void setFrameAvaListener(SurfaceTexture tex) {
		mTex = tex;
		new StringBuilder("setTex:").append(mTex);
		mTex.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				// Each new frame is pushed to native code. The first frame after a camera opens
				// also posts one autofocus request, and switchCamImp clears the flag so each
				// reopened camera gets its own.
				update();
				if (!bUpdateBegin) {
					bUpdateBegin = true;
					mHandler.post(mUpdateBeginRunnable);
				}
			}

		});
	}
	protected static native void setPreviewSize(int width, int height);
	public static void setRtcLister(RtcListener listener) {
		mRtcListener = listener;
	}
	protected static native void sndaudio(byte[] data);
	protected static native long start(String url, int timeoutMs, int nCameraId);
	public static boolean startCam(Activity activity, String url,
			int timeoutMs, int nCameraId) {
		new StringBuilder("mTex:").append(mTex);
		// The Handler is bound to the calling thread's looper, so startCam has to run on a thread
		// that has one; it later carries the autofocus runnable.
		mHandler = new Handler();
		mActivity = activity;
		if (mTex == null)
			return false;
		// A second call while a session is live reuses that session and only reports success.
		if (rtcHandle == 0) {
			mAudioMgr = new AudioMgr();
			mAudioMgr.setAudioCallBack(new AudioMgr.IAudioCallBack() {
				@Override
				public void onDataComing(byte[] pData) {
					sndaudio(pData);
				}
			});
			// Native callbacks are posted to this thread's handler, so listener methods run off
			// the caller's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					mMainHandler = new Handler();
					Looper.loop();
				}
			}).start();
			rtcHandle = start(url, timeoutMs, nCameraId);
		}
		return rtcHandle != 0;
	}
	protected static native long stop(long rtc);
	private static boolean stopAudio() {
		try {
			mAudioMgr.stopRecAudio();
		} catch (Exception e) {

		}
		return true;
	}
	/**
	 * The camera and recorder stop before the native session is destroyed. mCurrentFront returns
	 * to -1 so the next open picks the default camera again.
	 */
	public static boolean stopCam() {
		if (rtcHandle != 0) {
			closeCamera();
			stopAudio();
			stop(rtcHandle);
			rtcHandle = 0;
			mCurrentFront = -1;
			if (mMainHandler != null) {
				mMainHandler.getLooper().quit();
			}

			return true;
		}
		// The looper thread is also quit when no session is active at call time.
		if (mMainHandler != null) {
			mMainHandler.getLooper().quit();
		}
		return false;
	}
	public static boolean switchCam() {
		return switchCamImp(true);
	}
	@SuppressLint("NewApi")
	private static boolean switchCamImp(boolean bSwitch) {
		if (iCameraCnt == 0)
			getCameraInfo();
		if (mTex == null) {
			return false;
		}
		boolean bCanOpenCam = false;
		// The first open prefers the back camera and falls back to the front; with neither present
		// it fails.
		if (mCurrentFront == -1) {
			mCurrentFront = iBackCameraIndex;
			if (mCurrentFront < 0)
				mCurrentFront = iFontCameraIndex;
			bCanOpenCam = mCurrentFront >= 0;
			if (!bCanOpenCam)
				return false;
		} else if (bSwitch) {
			if (mCurrentFront == iFontCameraIndex
					|| iFontCameraIndex == -1) {
				if (mCurrentFront != iBackCameraIndex
						&& iBackCameraIndex != -1) {
					mCurrentFront = iBackCameraIndex;
					bCanOpenCam = true;
				}
			} else
			{
				mCurrentFront = iFontCameraIndex;
				bCanOpenCam = true;
			}
		}
		// With bSwitch false and a camera already chosen, the code falls through and reopens that
		// same camera.
		if (!bCanOpenCam&&bSwitch)
			return true;
		closeCamera();
		try {
			mCamera = Camera.open(mCurrentFront);
			if (mCamera != null) {
				android.hardware.Camera.Parameters par = mCamera
						.getParameters();
				List sizes = par.getSupportedPreviewSizes();
				for(int i=0;i<sizes.size();i++){
					new StringBuilder().append(((Camera.Size)sizes.get(i)).width+",").append(((Camera.Size)sizes.get(i)).height);
				}
				int format = 17;
				par.setPreviewFormat(format);
				par.setRotation(0);
				// The preview size is taken from the camera's current parameters and passed to
				// native code before the preview starts.
				setPreviewSize(par.getPreviewSize().width,
						par.getPreviewSize().height);
				mCamera.setParameters(par);
				mCamera.setPreviewTexture(mTex);
				mCamera.startPreview();
				bUpdateBegin = false;
				return true;
			} else
				return false;
		} catch (Exception ex) {
			new StringBuilder("error:").append(ex.toString());
			closeCamera();
			return false;
		}
	}
	public static native boolean uninit();
	protected static native void update();
	static Camera mCamera;
	static Runnable mUpdateBeginRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						// success表示是否对焦ok
					}

				});
			} catch (Exception ex) {
				new StringBuilder("err:").append(ex.toString());
			}
		}
	};
	static Handler mHandler = null;
	private static Camera.Parameters mParameters;
	private static SurfaceTexture mTex = null;
	/**
	 * Native session handle; 0 means no session is running.
	 */
	private static long rtcHandle = 0;
	private static Thread startPreviewThread = null;
	/**
	 * Index of the selected camera, front or back; -1 means none is chosen yet.
	 */
	private static int mCurrentFront = -1;
	private static int iCameraCnt = 0;
	private static int iFontCameraIndex = -1;
	private static int iBackCameraIndex = -1;
	private static Activity mActivity = null;
	private static boolean bUpdateBegin = false;
	private static RtcListener mRtcListener = null;
	private static AudioMgr mAudioMgr = null;
	private static Handler mMainHandler = null;
	public interface RtcListener {
		boolean onOpenAudio();
		boolean onOpenCam();
		void onStopAudio();
		void onStopCam();
	}
}
