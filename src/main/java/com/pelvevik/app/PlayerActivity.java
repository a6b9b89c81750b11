/*
 * Full-screen session screen that streams a remote device's display over RTSP and sends touch, key
 * and volume input back to it. onCreate must run readIntentExtras, then initPlayer, then
 * bindViews: the player needs the intent values and screen size, and the toolbar needs the video
 * container the player step builds. After that, PlayListener callbacks drive the screen:
 * connecting overlay, connect timeout, quality steps on a busy network, and closing. Once the
 * stream is ready, an optional RTC camera and microphone uplink starts, gated by settings,
 * endpoint values, permissions and a confirmation dialog. Every way out goes through finishPlayer,
 * which the finished flag keeps to a single run.
 */
package com.pelvevik.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.config.TryPlayHelper;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.autorun.game.TryPlayGameDetailActivity;
import com.pelvevik.autorun.tools.ActivityUtils;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.autorun.tools.TimeUtils;
import com.pelvevik.control.ControlView;
import com.pelvevik.lgplayer.ILGPlayer;
import com.pelvevik.lgplayer.LGPlayer;
import com.pelvevik.rtc.RtcLib;
import com.pelvevik.utils.AppInitializer;
import com.myt.zeus.R;
import com.umeng.analytics.MobclickAgent;

import net.lorvalor.ContainerApi;
import app.download.AppInfo;
import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Receives its own handler messages through handleMessage as a MessageListener. It is also the
 * single click listener for every toolbar and menu view, dispatching on view ID in onClick.
 */
public class PlayerActivity extends Activity implements MessageListener,
		View.OnClickListener {

	/**
	 * Intent extra keys read by readIntentExtras; a caller must put its values under exactly these
	 * constants for them to be picked up.
	 */
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_RTSP_URL = "rtsp_url";
	public static final String EXTRA_TOKEN_USER = "tokent_user";
	public static final String EXTRA_TOKEN_PASS = "tokent_pass";
	public static final String EXTRA_CONTROL_PORT = "control_port";
	public static final String EXTRA_DEVICE_ATIME = "device_atime";
	public static final String EXTRA_DEVICE_CAMERA_IP = "device_camera_ip";
	public static final String EXTRA_DEVICE_CAMERA_TCP = "device_camera_tcp";
	public static final String EXTRA_DEVICE_CAMERA_UDP = "device_camera_udp";
	public static final String EXTRA_DEVICE_INFO = "device_info";
	public static final String EXTRA_GAME_ID = "game_id";
	public static final String EXTRA_FRP_OPT_URL = "frp_opt_url";
	public static final String EXTRA_FRP_OPT_PARAMS = "frp_opt_params";

	/**
	 * finishPlayer sets a result only when playback started: RESULT_PLAY_STOP if the stream ended
	 * through onPlayStop, RESULT_PLAY_EXIT for any other exit.
	 */
	public static final int RESULT_PLAY_FAIL = 1;
	public static final int RESULT_PLAY_STOP = 2;
	public static final int RESULT_PLAY_EXIT = 3;

	static final String TAG = PlayerActivity.class.getSimpleName();

	/**
	 * Preference keys for the "don't remind again" checkboxes; both read with a default of true,
	 * so dialogs show until the user ticks the box.
	 */
	private final String KEY_NEED_SHOW_EXIT_DIALOG = "need_show_exit_dialog";
	private final String KEY_NEED_SHOW_ASK_CAMERA_DIALOG = "need_show_ask_camera_dialog";

	/**
	 * CMD_CODE_EM is the first argument of every sendCmd call here; the OPT_ values are the second
	 * argument, choosing the remote key or action.
	 */
	public final int CMD_CODE_EM = 257;
	public final int CMD_CODE_BASE = 256;
	public final int OPT_KEYCODE_BACK = 5;
	public final int OPT_KEYCODE_HOME = 6;
	public final int OPT_KEYCODE_MENU = 7;
	public final int OPT_VOLUME_UP = 8;
	public final int OPT_VOLUME_DOWN = 9;
	public final int OPT_DEVICE_REBOOT = 10;
	public final int OPT_FACTORY = 11;

	private final String STAT_START = "start";
	private final String STAT_ALIVE = "alive";
	private final String STAT_OVER = "over";

	/**
	 * Handler message codes and delays: the connect timeout fires 8000 ms after start, the alive
	 * report 10 000 ms after play begins, and the camera/audio icon blink toggles every 500 ms.
	 */
	private final int MSG_CONNECT_TIMEOUT = 1;
	private final int MSG_FINISH = 2;
	private final int CONNECT_TIMEOUT_MS = 8000;
	private final int MSG_ALIVE = 13;
	private final int DELAY_ALIVE = 10 * 1000;
	private final int MSG_RESTART_SUCC = 14;
	private final int MSG_RESTART_FAIL = 15;
	private final int MSG_LOGIN_INVALID = 16;
	private final int MSG_BLINK_DELAY = 17;
	private final int BLINK_DELAY_MS = 500;

	/**
	 * Reports errors on the player's control channel; start and stop are only logged.
	 */
	private class MyOnControlListener implements ILGPlayer.OnControlListener {

		@Override
		public void onControlError(ILGPlayer player, final int errCode) {
			Logger.e(TAG, "控制错误,错误代码:" + errCode);
			if (isActivityVisible()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String fmt = getString(R.string.connect_control_fail);
						String msg = String.format(fmt, "" + errCode);
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onControlStart(ILGPlayer player) {
			Logger.e(TAG, "控制连接成功");
		}

		@Override
		public void onControlStop(ILGPlayer player) {
			Logger.e(TAG, "控制结束");
		}

	}

	/**
	 * Playback callbacks that move the screen between connecting, playing, reconnecting and
	 * finishing, and keep the shared flags (playSucc, playStop, netBusyReconnecting,
	 * qualityChanging) in step.
	 */
	private class PlayListener implements ILGPlayer.OnPlayListener {

		@Override
		public void onNotifyNetBusy() {
			if (netBusyReconnecting || null == mPlayer) {
				return;
			}
			if (qualityLevel < 4) {
				netBusyReconnecting = true;
				qualityLevel++;
				if (qualityLevel > 4) {
					qualityLevel = 4;
				}
				mPlayer.setReconnect(qualityLevel);

				if (isActivityVisible()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									R.string.play_reconnect, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}
		}

		@Override
		public void onPlayError(final ILGPlayer player, final int errCode) {
			try {
				playErrCount++;
				netBusyReconnecting = false;
				reconnectPending = false;
				Logger.e(TAG, "onPlayError 播放失败,错误代码:" + errCode);
				if (isActivityVisible()) {
					String fmt = getString(R.string.play_fail);
					String msg = String.format(fmt, "" + errCode);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
							.show();
					if (null != handler) {
						handler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
					}
				} else {
					if (null != mPlayer) {
						mPlayer.setReconnect(qualityLevel);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPlayPrepare(ILGPlayer player, final int status,
				int bufferingLength) {
			playErrCount = 0;
			Logger.e(TAG, "onPlayPrepare 播放准备中 pos=" + status);
			if (2 != status) {
				if (!qualityChanging) {
					connectView.setVisibility(View.VISIBLE);
				}
			} else {
				initCameraRtc();
				sendClipToServer();
			}
		}

		@Override
		public void onPlayStart(ILGPlayer player) {
			try {
				Logger.e(TAG, "onPlayStart 开始播放");
				connectView.setVisibility(View.INVISIBLE);
				if (null != handler) {
					handler.removeMessages(MSG_CONNECT_TIMEOUT);
				}
				playSucc = true;
				longTimeNoControl = false;
				enablePlayCheck = true;
				reconnectPending = false;
				qualityChanging = false;
				// Read before the flag is cleared, so the success toast still knows this start
				// ended a busy-network reconnect.
				boolean wasNetBusy = netBusyReconnecting;
				netBusyReconnecting = false;
				reportStatus(STAT_START);
				handler.removeMessages(MSG_ALIVE);
				// removeMessages first keeps at most one pending alive message, however many times
				// play restarts.
				handler.sendEmptyMessageDelayed(MSG_ALIVE, DELAY_ALIVE);

				if (wasNetBusy) {
					if (isActivityVisible()) {
						// Toast, 修改清晰度成功
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										R.string.set_play_quality_succ,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					startNoTouchTimer(30000);
				}
				// Re-applies the stored quality setting, so qualityLevel returns to the user's
				// choice even after a busy-network step lowered it.
				applyImageQuality(false);
				startTryPlayTimer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPlayStop(ILGPlayer player) {
			Logger.e(TAG, "onPlayStop");

			if (longTimeNoControl) {
				Logger.e(TAG, "由于长时间未控制，断开连接");
				return;
			}

			int errCount = playErrCount;
			playStop = true;
			netBusyReconnecting = false;
			reconnectPending = false;
			if (null != handler) {
				handler.sendEmptyMessageDelayed(MSG_FINISH, 1 * 1000);
			}
		}

		@Override
		public void onSetImageClarityRet(boolean ret) {
			if (ret == false) {
				Logger.e(TAG, "设置画质失败，重新设置");
				applyImageQuality(false);
			} else {
				Logger.e(TAG, "设置画质成功");
			}
		}

	}

	/**
	 * 获知视频的宽高，调整播放画面大小
	 */
	private class MyOnNotifyVideoSizeListener implements
			ILGPlayer.OnNotifyVideoSizeListener {

		/**
		 * Scales the video to fit the screen while keeping its aspect ratio, and centres it with
		 * margins. The control panel is resized to match. In fullscreen the player just fills the
		 * container.
		 */
		@Override
		public void onVideoSize(ILGPlayer player, int w, int h) {
			try {
				Logger.e(TAG, "videoSize:" + w + ";" + h + ", fullscreen=" + fullscreen);
				if (fullscreen) {
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT,
							Gravity.TOP);
					lp.setMargins(0, 0, 0, 0);
					if (null != mPlayer) {
						mPlayer.setLayoutParams(lp);
					}
					return;
				}
				// A non-positive size from the player falls back to the screen size, which gives a
				// ratio of 1 on that axis.
				if (w <= 0) {
					w = mScreenWidth;
				}
				if (h <= 0) {
					h = mScreenHeight;
				}
				// Uses the smaller scale factor so both sides fit. Example: screen 1920x1080,
				// video 720x1280 gives x≈2.667 and y=0.84375. The ratio is 0.84375, so the video
				// becomes 607x1080 with a left margin of 656 and a top margin of 0.
				double x = (mScreenWidth * 1.0) / w, y = (mScreenHeight * 1.0) / h, ratio = x > y ? y : x;
				int videoW = (int) (w * ratio);
				int videoH = (int) (h * ratio);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						videoW, videoH, Gravity.TOP);
				lp.setMargins((mScreenWidth - videoW) / 2,
						(mScreenHeight - videoH) / 2, 0, 0);
				mControlView.setPanelSize(videoW, videoH);
				if (null != mPlayer) {
					mPlayer.setLayoutParams(lp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 远端通知监听器
	 */
	private class MyOnNotifyRemoteListener implements
			ILGPlayer.OnNotifyRemoteListener {
		/**
		 * 当软键盘弹出时通知此回调，这时远程端的请求
		 * 
		 * @param show
		 *            是否显示
		 */
		@Override
		public void onImePopup(final ILGPlayer player,
				final boolean show) {
			Logger.e(TAG, "onImePopup show=" + show);
			// Delayed 100 ms before reacting. On show, it starts watching local layout passes, so
			// closing the local keyboard sends BACK to the device. On hide, it stops watching. In
			// both cases the ControlView keyboard state follows.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (null == mControlView) {
						return;
					}
					if (show) {
						addSoftInputListener();
					} else {
						removeLayoutListener();
					}
					mControlView.showKeyboard(show);
				}

			}, 100);
		}

		/**
		 * 屏幕旋转通知
		 * 
		 * @param rotate
		 *            0代表正常，竖屏显示
		 */
		@Override
		public void onVideoRotate(ILGPlayer player, int rotate) {
			Logger.e(TAG, "旋转 r=" + rotate);
			int orientation;
			if (rotate == 0) {
				// 正常
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					return;
				}
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				// 反向
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			screenOrientation = orientation;
			setRequestedOrientation(orientation);
		}
	}

	/**
	 * Starts the download for sGameInfo. If it has no download URL, it first fetches one in the
	 * background behind a loading dialog, then continues on the handler. A null fetch result shows
	 * load_data_fail. If sGameInfo itself is null, the field access throws and the catch only logs
	 * it.
	 */
	private void startTryPlayDownload() {
		try {
			if (TextUtils.isEmpty(sGameInfo.downloadUrl)) {
				final AlertDialog loadingDialog = DialogUtils.showLoading(PlayerActivity.this, R.string.please_wait);
				HttpHelper.runInBackground(new Runnable() {

					@Override
					public void run() {
						final AppInfo info = TryPlayHelper.fetchDownloadUrl(sGameInfo);
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (null != loadingDialog) {
									loadingDialog.dismiss();
								}
								if (null == info) {
									Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
									return;
								}
								sGameInfo = info;
								TryPlayGameDetailActivity.startDownload(getApplicationContext(), mDownload, sGameInfo);
							}

						});
					}

				});
				return;
			}
			TryPlayGameDetailActivity.startDownload(getApplicationContext(), mDownload, sGameInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取手机默认输入法
	 */
	public static String getCurrentInputMethod(Context context) {
		String id;
		try {
			id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);
		} catch (Exception e) {
			e.printStackTrace();
			id = null;
		}
		return id;
	}

	/**
	 * 根据设置获取当前画质级别（1-4），默认为4
	 */
	private int getImageQualityIndex() {
		int realQuality = 4;
		try {

			int qualityIndex = SettingsPrefs
					.getVideoQuality(getApplicationContext());
			Logger.e(TAG, "设置画质:qualityIndex=" + qualityIndex);
			if (qualityIndex < 0 || qualityIndex > 3) {
				return realQuality;
			}
			return qualityIndex + 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 4;
		}
	}

	/**
	 * functionDes and functionDesPortrait cache the landscape and portrait toolbars, each inflated
	 * once. functionLayout is whichever of them is currently attached.
	 */
	private View functionLayout;
	private View functionDes;
	private View functionDesPortrait;
	private FrameLayout videoContainer;

	/** 界面管理容器 */
	private ViewGroup rootLayout;
	private FrameLayout rightFrameLayout, functionContentLayout;

	private ImageView qualityArrow;

	private RelativeLayout connectView;

	/** 播放控制按钮 */
	private View moreFunctionLayout, moreFunctionLayout1, moreFunctionLayout2, controlModeView1, controlModeView2;
	// 更多按钮
	private View clipBoardView, uploadView, rebootView, deviceAttributeView, backupView;

	private TextView qualityText, deviceNameText;

	private String rtspUrl = null;

	private String tokenUser, tokenPass, deviceName, gameId;

	private String frpOptUrl, frpOptParams;

	private String cameraIp;

	private int cameraTcpPort;

	private int cameraUdpPort;

	private int controlPort;

	private String deviceType;

	private boolean softDecode = false;

	private boolean hardDecode = false;

	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Screen size in pixels, read in readIntentExtras and refreshed in onConfigurationChanged. It
	 * drives onVideoSize and the ControlView dimensions.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	/** 是否播放成功 **/
	private boolean playSucc = false;

	/** 是否全屏 **/
	private boolean fullscreen = false;
	/** 是否允许发送指令 **/
	private boolean sendEnable = false;

	private ILGPlayer mPlayer = null;
	ControlView mControlView = null;
	private int playErrCount = 0;

	/** 云端设备到期时间 **/
	private long deviceAbtime = -1;

	private Handler handler = new WeakHandler(this);

	private boolean optHelpView = false;

	private boolean enablePlayCheck = false;

	private boolean reconnectPending = false;

	/** 是否已停止 **/
	private boolean playStop = false;

	/**
	 * Set by finishPlayer so later calls from timers, dialogs or callbacks return without
	 * repeating the teardown.
	 */
	private boolean finished = false;

	/** 长时间未控制 **/
	private boolean longTimeNoControl = false;

	/**
	 * True while a user-chosen quality reconnect runs. It keeps onPlayPrepare from showing the
	 * connecting overlay and is cleared in onPlayStart.
	 */
	private boolean qualityChanging = false;
	/** 是否处于断线重连状态 **/
	private boolean netBusyReconnecting = false;

	/** 画质 级别，从1到4，数字越大画质越差 **/
	private int qualityLevel = 0;

	private Timer noTouchTimer = null;

	private final boolean defaultFlag = false;

	/** 设备剩余时间相关 **/
	private TextView aTimeShowView;
	private CountDownTimer tryPlayTimer = null;

	/** 是否正在询问开启摄像头中 **/
	private volatile boolean askingCamera = false;
	/** 是否允许打开摄像头 **/
	private volatile boolean grantFlag = false;

	/** 摄像头是否开启 **/
	private boolean downloadTryPlayGame = false;
	/** 语音是否开启 **/
	private boolean toggleControlPanel = false;

	/**
	 * Static, so the game info set before this screen opens stays reachable here. onDestroy clears
	 * it. The download button shows only when it is non-null and gameId is set.
	 */
	public static AppInfo sGameInfo = null;
	/**
	 * Starts at 0, which equals ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so popups use landscape
	 * placement until onVideoRotate reports portrait.
	 */
	private int screenOrientation = 0;

	private ILGPlayer.OnControlListener controlListener = new MyOnControlListener();
	private ILGPlayer.OnPlayListener playListener = new PlayListener();
	private ILGPlayer.OnNotifyVideoSizeListener videoSizeListener = new MyOnNotifyVideoSizeListener();
	private ILGPlayer.OnNotifyRemoteListener remoteListener = new MyOnNotifyRemoteListener();

	@Override
	public void handleMessage(Message msg) {
		try {
			if (ActivityUtils.isFinished(this)) {
				Logger.e(TAG, "Activity finished");
				return;
			}

			switch (msg.what) {
			// Flips the selected state of the camera and audio icons to make them blink. It sends
			// itself again every 500 ms for as long as the camera or audio stays on.
			case MSG_BLINK_DELAY:
				View vvSwCam = switchCameraView;
				if (vvSwCam != null) {
					vvSwCam.setSelected(!vvSwCam.isSelected());
				}
				View vvAudio = audioView;
				if (vvAudio != null) {
					vvAudio.setSelected(!vvAudio.isSelected());
				}
				if (downloadTryPlayGame || toggleControlPanel) {
					handler.sendEmptyMessageDelayed(MSG_BLINK_DELAY, BLINK_DELAY_MS);
				}
				break;
			case MSG_ALIVE:
				reportStatus(STAT_ALIVE);
				break;

			// Both restart paths dismiss the shared loadingDialog here. On success the session
			// ends, because the device is going down.
			case MSG_RESTART_SUCC:
				DialogUtils.dismissDialog(loadingDialog);
				Toast.makeText(getApplicationContext(), R.string.device_restart_succ, Toast.LENGTH_SHORT).show();
				finishPlayer();
				break;
			case MSG_RESTART_FAIL:
				DialogUtils.dismissDialog(loadingDialog);
				// rebootDevice puts the server's message in msg.obj. When that is missing or
				// empty, a generic failure text is shown instead.
				String message = null;
				if (null != msg.obj && msg.obj instanceof String) {
					message = (String) msg.obj;
				}
				if (TextUtils.isEmpty(message)) {
					Toast.makeText(getApplicationContext(), R.string.device_restart_fail, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				break;

			case MSG_LOGIN_INVALID:
				DialogUtils.dismissDialog(loadingDialog);
				Toast.makeText(getApplicationContext(), R.string.login_invalid, Toast.LENGTH_SHORT).show();
				finishPlayer();
				break;

			// Reached only if onPlayStart did not remove it within 8000 ms of start.
			case MSG_CONNECT_TIMEOUT:
				Logger.e(TAG, "连接超时");
				if (isActivityVisible()) {
					Toast.makeText(getApplicationContext(),
							R.string.connect_timeout, Toast.LENGTH_SHORT)
							.show();
					finishPlayer();
				} else {
					Logger.e(TAG, "不做处理，optHelpView 正在显示");
				}
				// 清除连接超时消息
				if (handler != null) {
					handler.removeMessages(MSG_CONNECT_TIMEOUT);
				}
				break;
			case MSG_FINISH:
				finishPlayer();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always stops the RTC camera and clears the camera handshake flags, even when no player
	 * exists. Clearing askingCamera also lets a waiting RTC callback return with a denial. With
	 * release false the player is only stopped and stays usable, as the long-idle dialog needs.
	 */
	protected void stopPlayback(boolean release) {
		try {
			grantFlag = false;
			askingCamera = false;
			RtcLib.stopCam();
			if (null == mPlayer) {
				return;
			}
			mPlayer.stop();
			if (release) {
				mPlayer.release();
				mPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isActivityVisible() {
		return true;
	}

	/**
	 * Sends a remote key or action and treats -1 as failure. A successful reboot ends the session.
	 * A failure, or having no player, shows device_restart_fail for a reboot and send_fail for
	 * anything else.
	 */
	private void sendCommandToServer(int command) {
		Logger.e(TAG, "sendCommandToServer cmd=" + command);
		try {
			if (mPlayer != null) {
				Logger.e(TAG, "sendCommandToServer cmd=" + command);
				int ret = mPlayer.sendCmd(CMD_CODE_EM, command);

				Logger.e(TAG, "command send result=" + ret);
				if (-1 != ret) {
					// 成功
					if (command == OPT_DEVICE_REBOOT) {
						finishPlayer();
					}
				} else {
					// 失败
					if (command == OPT_DEVICE_REBOOT) {
						// 重启指令下发失败
						Toast.makeText(getApplicationContext(), R.string.device_restart_fail, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.send_fail, Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else {
				Logger.e(TAG, "sendCommandToServer mPlayer = null");
				if (command == OPT_DEVICE_REBOOT) {
					// 重启指令下发失败
					Toast.makeText(getApplicationContext(), R.string.device_restart_fail, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.send_fail, Toast.LENGTH_SHORT)
							.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.printException(TAG, e);
		}
	}

	@SuppressLint("InlinedApi")
	private static final int UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_FULLSCREEN;

	@SuppressLint("NewApi")
	private void readIntentExtras() {
		try {
			Intent intent = getIntent();
			rtspUrl = intent.getStringExtra(EXTRA_RTSP_URL);
			Logger.e(TAG, "url=" + rtspUrl);
			fullscreen = true;
			sendEnable = true;

			Logger.e(TAG, "decodec:" + hardDecode + ";" + softDecode);
			tokenUser = intent.getStringExtra(EXTRA_TOKEN_USER);
			tokenPass = intent.getStringExtra(EXTRA_TOKEN_PASS);
			controlPort = intent.getIntExtra(EXTRA_CONTROL_PORT, 0);
			Logger.e(TAG, "port=" + controlPort);
			deviceType = "1";
			deviceAbtime = intent.getLongExtra(EXTRA_DEVICE_ATIME, -1);
			// Seconds remaining become an absolute time, e.g. 120 becomes now + 120 000 ms.
			if (deviceAbtime > 0) {
				deviceAbtime = System.currentTimeMillis() + deviceAbtime * 1000;
			}

			if (intent.hasExtra(EXTRA_DEVICE_CAMERA_IP)) {
				cameraIp = intent.getStringExtra(EXTRA_DEVICE_CAMERA_IP);
				cameraTcpPort = intent.getIntExtra(EXTRA_DEVICE_CAMERA_TCP, 0);
				cameraUdpPort = intent.getIntExtra(EXTRA_DEVICE_CAMERA_UDP, 0);
			}

			if (intent.hasExtra(EXTRA_DEVICE_INFO)) {
				mDeviceInfo = (DeviceInfo) intent.getSerializableExtra(EXTRA_DEVICE_INFO);
				deviceName = mDeviceInfo.getDeviceName();
			}

			// An explicit EXTRA_NAME wins over the name inside EXTRA_DEVICE_INFO, because it is
			// read later.
			if (intent.hasExtra(EXTRA_NAME)) {
				deviceName = intent.getStringExtra(EXTRA_NAME);
			}
			if (intent.hasExtra(EXTRA_GAME_ID)) {
				gameId = intent.getStringExtra(EXTRA_GAME_ID);
			}
			if (intent.hasExtra(EXTRA_FRP_OPT_URL)) {
				frpOptUrl = intent.getStringExtra(EXTRA_FRP_OPT_URL);
				frpOptParams = intent.getStringExtra(EXTRA_FRP_OPT_PARAMS);
			}

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
			Logger.e(TAG,
					String.format("screen dimension = %dx%d", mScreenWidth,
							mScreenHeight));
			PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "LGPlayer");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.e(TAG, "camera info:" + cameraIp + "," + cameraTcpPort + ","
				+ cameraUdpPort);
	}

	/**
	 * Builds the video container with the LGPlayer below and the ControlView on top. The
	 * ControlView is added second, so it draws over the video and gets touches first. Then it sets
	 * connection options and starts streaming with the 8 s connect timeout armed.
	 */
	private void initPlayer() {
		try {
			videoContainer = new FrameLayout(this);
			videoContainer.setBackgroundColor(Color.BLACK);
			LGPlayer player = new LGPlayer(PlayerActivity.this);
			mPlayer = player;
			videoContainer.addView(player);
			mControlView = new ControlView(this, mPlayer);
			mControlView.setLandscape(true);
			mControlView.setMode(ControlView.ControlMode.MouseMode);
			mControlView.setViewDimension(mScreenWidth, mScreenHeight);
			mControlView.setSendEnabled(sendEnable);
			mControlView.setSupportMultiTouch(DeviceInfo.parseFlag(deviceType));

			// Lets the ControlView hide the float controls when a touch arrives while they are
			// showing.
			mControlView.setTouchInterceptor(new ControlView.TouchInterceptor() {

				@Override
				public void dismiss() {
					if (playerControls != null) {
						playerControls.hideControlView(true);
					}
				}

				@Override
				public boolean isShowing() {
					return playerControls != null && playerControls.isControlShowing();
				}
			});

			mPlayer.setKeepScreenOn(true);
			videoContainer.addView(mControlView);
			// A non-zero prepare result is only logged; setup goes on regardless.
			if (0 != mPlayer.prepare()) {
				Logger.e(TAG + "/HL", "init failed");
			}
			hardDecode = AppInitializer.isHardDecodeSupported();
			softDecode = false;

			mPlayer.setOnPlayListener(playListener);
			mPlayer.setOnControlListener(controlListener);
			mPlayer.setOnNotifyVideoSizeListener(videoSizeListener);
			mPlayer.setOnNotifyVideoRotate(remoteListener);

			mPlayer.setoptInt("port_ctrl", controlPort);
			mPlayer.setoptInt("auth", 1);
			mPlayer.setopt("user", tokenUser);
			mPlayer.setopt("pass", tokenPass);
			mPlayer.setoptInt("live_check_timer", 3);
			mPlayer.setoptInt("rtsp_over_tcp", 1);
			mPlayer.setoptInt("control_over_tcp", 0);

			boolean isHardDecode = SystemSettingActivity.isHardDecodeEnabled(getApplicationContext());
			Logger.e(TAG, "isHardDecode=" + isHardDecode);
			mPlayer.setoptInt("decode_video_hw", isHardDecode ? 1 : 0);
			// Read before start so the imagelevel parameter matches the setting, e.g. stored 1 is
			// sent as "2".
			qualityLevel = getImageQualityIndex();

			reconnectPending = true;
			boolean allowRemoteInput = SystemSettingActivity.isSoftInputEnabled(getApplicationContext());
			Logger.e(TAG, "allowRemoteInput=" + allowRemoteInput);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("imagelevel", String.valueOf(qualityLevel));
			params.put("platform", allowRemoteInput ? "1" : "0");
			mPlayer.start(rtspUrl, params);
			handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT,
					CONNECT_TIMEOUT_MS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the camera and microphone uplink. It returns early if the setting is off, if any
	 * camera endpoint value is missing or non-positive, or if both permissions are missing. When
	 * only one permission is granted setup continues, and each open callback checks its own
	 * permission.
	 */
	private void initCameraRtc() {
		try {
			if (!SystemSettingActivity.isCameraEnabled(getApplicationContext())) {
				Logger.e(TAG, "设置中禁止使用摄像头");
				return;
			}
			if (TextUtils.isEmpty(cameraIp) || cameraTcpPort <= 0 || cameraUdpPort <= 0) {
				Logger.e(TAG, "camera 信息不全");
				return;
			}
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					&& PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)) {
				Logger.e(TAG, "无相机录音权限，故而不初始化");
				return;
			}
			Logger.e(TAG, "init camera rtc");
			Logger.e(TAG, "init camera rtc result=" + RtcLib.init());
			grantFlag = false;

			RtcLib.setRtcLister(new RtcLib.RtcListener() {
				@Override
				public boolean onOpenAudio() {
					Logger.e(TAG, "onOpenAudio");
					// 检查权限
					if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(PlayerActivity.this, Manifest.permission.RECORD_AUDIO)) {
						Logger.e(TAG, "无录音权限, deny open audio");
						grantFlag = false;
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.audio_permission_deny,
										Toast.LENGTH_SHORT).show();
							}
						});
						return false;
					}
					// With the camera already open, audio is granted without a dialog.
					if (downloadTryPlayGame) {
						Logger.e(TAG, "摄像头已开启，默认开启语音");
						runOnUiThread(new Runnable() {
							public void run() {
								enableAudio();
							}
						});
						RtcLib.openAudioDevice();
						MobclickAgent.onEvent(getApplicationContext(), "use_audio");
						return true;
					}
					boolean isNeedAsk = PrefUtils.getBoolean(getApplicationContext(),
							KEY_NEED_SHOW_ASK_CAMERA_DIALOG, true);
					if (isNeedAsk) {
						askingCamera = true;
						// 弹出询问对话框
						PlayerActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								showAskOpenCameraDialog(PlayerActivity.this, false, true);
							}
						});
					} else {
						// 不需弹出询问对话框
						askingCamera = false;
						grantFlag = true;
						runOnUiThread(new Runnable() {
							public void run() {
								enableAudio();
							}
						});
					}
					// 等待用户选择
					while (askingCamera) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The answer is read and then reset, so the next request starts out denied.
					boolean isOpen = grantFlag;
					grantFlag = false; // 重置权限
					Logger.e(TAG, "audio canOpen:" + isOpen);
					if (isOpen) {
						RtcLib.openAudioDevice();
						MobclickAgent.onEvent(getApplicationContext(), "use_audio");
					}
					return isOpen;
				}

				@Override
				public boolean onOpenCam() {
					Logger.e(TAG, "onOpenCam");
					if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(PlayerActivity.this, Manifest.permission.CAMERA)) {
						Logger.e(TAG, "无相机权限, deny open camera");
						grantFlag = false;
						downloadTryPlayGame = false;
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.camera_permission_deny, Toast.LENGTH_SHORT)
										.show();
							}
						});
						return false;
					}
					boolean isNeedAsk = PrefUtils.getBoolean(getApplicationContext(),
							KEY_NEED_SHOW_ASK_CAMERA_DIALOG, true);
					if (isNeedAsk) {
						askingCamera = true;
						// 弹出询问对话框
						PlayerActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								showAskOpenCameraDialog(PlayerActivity.this, true, false);
							}
						});
					} else {
						// 不需弹出询问对话框
						askingCamera = false;
						grantFlag = true;
						runOnUiThread(new Runnable() {
							public void run() {
								enableCamera();
							}
						});
					}
					// 等待用户选择
					while (askingCamera) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					boolean isOpen = grantFlag;
					grantFlag = false; // 重置权限
					downloadTryPlayGame = isOpen;
					Logger.e(TAG, "camera canOpen:" + isOpen);
					if (isOpen) {
						RtcLib.openCameraDevice();
						MobclickAgent.onEvent(getApplicationContext(), "use_camera");
					}
					return isOpen;
				}

				@Override
				public void onStopAudio() {
					Logger.e(TAG, "onStopAudio");
					toggleControlPanel = false;
					RtcLib.closeAudioDevice();
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissAskCameraDialog();
								if (!downloadTryPlayGame) {
									startNoTouchTimer(3000);
									handler.removeMessages(MSG_BLINK_DELAY);
								}
								if (null != playerControls) {
									playerControls.showIdleBall();
								}
								if (null != audioView) {
									audioView.setVisibility(View.GONE);
									audioView.setSelected(false);
								}
							}
						});
					}
				}

				@Override
				public void onStopCam() {
					Logger.e(TAG, "onStopCam");
					downloadTryPlayGame = false;
					RtcLib.closeCameraDevice();
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissAskCameraDialog();
								startNoTouchTimer(3000);
								if (null != playerControls) {
									playerControls.resetBallState();
								}
								if (null != switchCameraView) {
									switchCameraView.setVisibility(View.GONE);
									switchCameraView.setSelected(false);
								}
								handler.removeMessages(MSG_BLINK_DELAY);
							}
						});
					}
				}
			});
			boolean ret = RtcLib.startCam(this, cameraIp, cameraTcpPort, cameraUdpPort);
			Logger.e(TAG, "rtc startResult=" + ret);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the layout views and puts the video container built by initPlayer into video_content,
	 * so initPlayer must run first. It attaches the toolbar and wires the "more" menu items to
	 * onClick. Backup is hidden when the device info says it is unsupported.
	 */
	private void bindViews() {
		try {
			rootLayout = (ViewGroup) findViewById(R.id.rootLay);
			// 包含视频的布局
			rightFrameLayout = (FrameLayout) findViewById(R.id.video_content);
			// 控制条布局
			functionContentLayout = (FrameLayout) findViewById(R.id.functionContentLay);
			connectView = (RelativeLayout) findViewById(R.id.connectView);
			aTimeShowView = (TextView) findViewById(R.id.aTimeShowView);
			rightFrameLayout.addView(videoContainer, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			resetFunctionLayout();

			moreFunctionLayout = findViewById(R.id.moreFunctionContentLay);
			moreFunctionLayout1 = findViewById(R.id.moreFunctionContentLay1);
			moreFunctionLayout2 = findViewById(R.id.moreFunctionContentLay2);
			clipBoardView = findViewById(R.id.clipBoardView);
			uploadView = findViewById(R.id.uploadView);
			rebootView = findViewById(R.id.rebootView);
			deviceAttributeView = findViewById(R.id.deviceAttributeView);
			backupView = findViewById(R.id.backupView);
			if (mDeviceInfo != null && !mDeviceInfo.isBackupSupport()) {
				backupView.setVisibility(View.GONE);
			}

			moreFunctionLayout.setOnClickListener(this);
			moreFunctionLayout1.setOnClickListener(this);
			moreFunctionLayout2.setOnClickListener(this);

			clipBoardView.setOnClickListener(this);
			uploadView.setOnClickListener(this);
			rebootView.setOnClickListener(this);
			backupView.setOnClickListener(this);
			deviceAttributeView.setOnClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guesses whether the soft keyboard is open from how far the visible frame's bottom sits above
	 * the content bottom. The threshold is 100 dp. For example, at density 3 the threshold is 300
	 * px, so an 800 px gap counts as open and a 144 px gap does not. One specific input method ID
	 * counts any positive gap.
	 */
	private static boolean isSoftInputShown(View contentView, Context context) {
		String currentInputMethod = getCurrentInputMethod(context);
		Logger.e(TAG, "getCurInputMethodClassName=" + currentInputMethod);

		Rect r = new Rect();
		contentView.getWindowVisibleDisplayFrame(r);
		DisplayMetrics dm = contentView.getResources().getDisplayMetrics();
		int heightDiff = contentView.getBottom() - (r.bottom);
		Logger.e(TAG, "left=" + r.left + ",right=" + r.right + ",top=" + r.top + ",bottom=" + r.bottom);
		Logger.e(TAG, "softInput heightDiff=" + heightDiff);

		// 如果是不用关注屏幕高度的输入法, 直接判断是否出现高度变化
		if ("com.tencent.qqpinyin/.QQPYInputMethodService".equals(currentInputMethod)) {
			return heightDiff > 0;
		}

		float threshold = dm.density * 100;
		return (heightDiff > threshold);
	}

	/**
	 * True unless the float-window button is selected, and also true before any toolbar is
	 * attached.
	 */
	private boolean isMouseMode() {
		return controlModeView2 == null || !controlModeView2.isSelected();
	}

	private AlertDialog askCameraDialog;
	private AlertDialog exitDialog = null;
	private FrameLayout mDownload;
	private PopupWindow downloadHelpWindow;
	private FloatWindow playerControls;
	private FloatWindow.FloatWindowListener controlActionListener;

	final boolean isTryPlay() {
		return false;
	}

	/**
	 * Restarts through the device's command URL. Only a no-content HTTP status counts as success.
	 * Any other status or exception sends MSG_RESTART_FAIL with no text, so the generic failure
	 * toast shows. Callers must ensure mDeviceInfo is non-null, as reboot does.
	 */
	private void restartDevice() {
		loadingDialog = DialogUtils.showLoading(PlayerActivity.this, R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					if (HttpHelper.isStatusNoContent(mDeviceInfo.getCommandUrl() + "restart")) {
						handler.sendEmptyMessage(MSG_RESTART_SUCC);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				msg.what = MSG_RESTART_FAIL;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Attaches the landscape or portrait toolbar according to the requested orientation, not the
	 * current one. Margins are refreshed on every call; if the right layout is already attached it
	 * stops there. Otherwise it points every toolbar field at the new layout's children and resets
	 * the mode buttons to mouse mode, so these fields always refer to the attached layout.
	 */
	private void resetFunctionLayout() {
		try {
			Logger.e(TAG, "resetFunctionLayout");
			View layout;
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				if (functionDes == null) {
					functionDes = getLayoutInflater().inflate(
							R.layout.player_professionally_function_l_layout,
							functionContentLayout, false);
				}
				layout = functionDes;
			} else {
				if (functionDesPortrait == null) {
					functionDesPortrait = getLayoutInflater().inflate(
							R.layout.player_professionally_function_p_layout,
							functionContentLayout, false);
				}
				layout = functionDesPortrait;
			}
			updateFunctionMargins();
			if (layout == functionLayout) {
				Logger.e(TAG, "已被附加");
				return;
			}
			if (functionLayout != null) {
				Logger.e(TAG, "resetFunctionLayout remove ");
				functionContentLayout.removeView(functionLayout);
			}

			deviceNameText = (TextView) layout
					.findViewById(R.id.deviceNameView);
			// 画质布局
			qualityLay = layout.findViewById(R.id.qualityLay);
			qualityArrow = (ImageView) layout.findViewById(R.id.qualityArrow);
			qualityText = (TextView) layout.findViewById(R.id.qualityText);

			controlModeView1 = layout.findViewById(R.id.controlModeView1);
			controlModeView2 = layout.findViewById(R.id.controlModeView2);
			controlModeView1.setSelected(true);
			controlModeView2.setSelected(false);

			updateQualityText();

			deviceNameText.setText(deviceName);
			qualityLay.setOnClickListener(this);
			controlModeView1.setOnClickListener(this);
			controlModeView2.setOnClickListener(this);

			voiceAddView = layout.findViewById(R.id.voiceAddView);
			voiceMinusView = layout.findViewById(R.id.voiceMinusView);
			switchCameraView = layout.findViewById(R.id.switchCamera);
			audioView = layout.findViewById(R.id.audioView);
			moreView = layout.findViewById(R.id.moreView);
			mDownload = (FrameLayout) layout.findViewById(R.id.download);
			exitView = layout.findViewById(R.id.exitView);
			voiceAddView.setOnClickListener(this);
			voiceMinusView.setOnClickListener(this);
			moreView.setVisibility(View.GONE);
			switchCameraView.setOnClickListener(this);
			mDownload.setOnClickListener(this);
			exitView.setOnClickListener(this);

			phone_back = layout.findViewById(R.id.phone_back);
			phone_home = layout.findViewById(R.id.phone_home);
			phone_menu = layout.findViewById(R.id.phone_menu);
			phone_back.setOnClickListener(this);
			phone_home.setOnClickListener(this);
			phone_menu.setOnClickListener(this);
			functionLayout = layout;
			// Clears the container first, so only one toolbar is ever attached.
			functionContentLayout.removeAllViews();
			functionContentLayout.addView(layout);

			if (sGameInfo != null && !TextUtils.isEmpty(gameId)) {
				mDownload.setVisibility(View.VISIBLE);
			} else {
				mDownload.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by restartDevice and rebootDevice and dismissed by the MSG_RESTART_ and
	 * MSG_LOGIN_INVALID branches of handleMessage.
	 */
	private AlertDialog loadingDialog;

	private View qualityLay, voiceAddView, voiceMinusView, switchCameraView,
			audioView, moreView, exitView;

	// 返回，主页，菜单
	private View phone_back, phone_home, phone_menu;

	DeviceInfo mDeviceInfo;

	/**
	 * Sends the first item of the local clipboard to the device once the stream is ready. A
	 * non-text item makes getText() return null, and the resulting exception is caught and logged.
	 */
	private void sendClipToServer() {
		try {
			Logger.e(TAG, "sendClipDataToServer");
			if (null != mPlayer) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData data = cmb.getPrimaryClip();
				if (null != data && data.getItemCount() > 0) {
					String text = data.getItemAt(0).getText().toString();
					Logger.e(TAG, "get clipboard text=" + text);
					sendClipText(text);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ClipboardDialog clipboardDialog;
	private ClipboardDialog.ClipboardListener clipboardListener = null;

	/**
	 * Empty text and a missing player are skipped silently.
	 */
	private void sendClipText(final String text) {
		try {
			Logger.e(TAG, "sendClipDataToServer data=" + text);
			if (null != mPlayer && !TextUtils.isEmpty(text)) {
				int ret = mPlayer.clipText(text);
				Logger.e(TAG, "clipData send result=" + ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 状态不做上报
	private void reportStatus(String mAction) {
	}

	private void showRemainTime(String time) {
		if (aTimeShowView != null) {
			String text = getString(R.string.device_remain_time) + time;
			aTimeShowView.setText(text);
		}
	}

	/**
	 * With increase set during a busy-network reconnect, it steps one level worse, capped at 4 (3
	 * becomes 4, 4 stays 4). Otherwise it uses the stored setting. The result is saved in
	 * qualityLevel and sent to the player.
	 */
	private void applyImageQuality(boolean increase) {
		if (mPlayer != null) {
			int quality;
			if (increase && netBusyReconnecting) {
				quality = qualityLevel + 1;
				if (quality > 4) {
					quality = 4;
				}
			} else {
				quality = getImageQualityIndex();
			}
			qualityLevel = quality;
			Logger.e(TAG, "设置画质: realQuality=" + qualityLevel);
			mPlayer.setImageClarity(qualityLevel);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (controlActionListener == null) {
				initControlCallbacks();
			}
			resetControlIdleTime();
			switch (v.getId()) {
			case R.id.moreFunctionContentLay:
				moreFunctionLayout.setVisibility(View.INVISIBLE);
				return;
			case R.id.clipBoardView:
				// The dialog and its listener are made once and reused, and a chosen entry is sent
				// as clipboard text.
				if (clipboardDialog == null) {
					clipboardListener = new ClipboardDialog.ClipboardListener() {

						@Override
						public void onSelected(String clipText) {
							sendClipText(clipText);
						}
					};
					clipboardDialog = new ClipboardDialog(getApplicationContext(), clipboardListener);
				}
				clipboardDialog.show(this);
				moreFunctionLayout.setVisibility(View.INVISIBLE);
				return;
			case R.id.rebootView:
				controlActionListener.reboot();
				return;
			case R.id.phone_back:
				if (isTryPlay()) {
					return;
				}
				controlActionListener.goBack();
				return;
			case R.id.phone_home:
				if (isTryPlay()) {
					return;
				}
				controlActionListener.goHome();
				return;
			case R.id.phone_menu:
				if (isTryPlay()) {
					return;
				}
				controlActionListener.clearTasks();
				return;
			case R.id.controlModeView1:
				if (isTryPlay()) {
					Toast.makeText(getApplicationContext(), R.string.tryplay_no_open, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				return;
			// Switches to float-window mode: hides the toolbar, lets the video fill the screen and
			// moves the time label to the corner. The first switch creates the float window and
			// shows the icons for a camera or audio already open; later switches just toggle its
			// ball.
			case R.id.controlModeView2:
				if (isTryPlay()) {
					Toast.makeText(getApplicationContext(), R.string.tryplay_no_open, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				functionContentLayout.setVisibility(View.GONE);
				controlModeView1.setSelected(false);
				controlModeView2.setSelected(true);
				// 调整画面
				final FrameLayout.LayoutParams childLp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				videoContainer.setLayoutParams(childLp);
				if (null != aTimeShowView && aTimeShowView.getVisibility() == View.VISIBLE) {
					FrameLayout.LayoutParams aTimeLp = (FrameLayout.LayoutParams) aTimeShowView.getLayoutParams();
					aTimeLp.topMargin = 0;
					aTimeLp.rightMargin = 20;
				}

				if (playerControls != null) {
					playerControls.toggleBall();
				} else {
					initPlayerControls();
					if (downloadTryPlayGame) {
						playerControls.showCameraIcon();
					}

					if (toggleControlPanel) {
						playerControls.showAudioIcon();
					}
				}
				return;

			case R.id.download:
				hideDownloadPopups();
				startTryPlayDownload();
				return;
			case R.id.exitView:
				controlActionListener.quit();
				return;
			case R.id.voiceAddView:
				sendCommandToServer(OPT_VOLUME_UP);
				return;
			case R.id.voiceMinusView:
				sendCommandToServer(OPT_VOLUME_DOWN);
				return;
			case R.id.moreView:
				if (isTryPlay()) {
					Toast.makeText(getApplicationContext(), R.string.tryplay_no_open, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				moreFunctionLayout.setVisibility(View.VISIBLE);
				return;
			case R.id.qualityLay:
				qualityArrow.setImageResource(R.drawable.player_professionally_mode_quality_arrow_opened);
				showQualityPopup();
				return;
			case R.id.switchCamera:
				// Debounces camera switching through the view tag, which holds the last accepted
				// click in ms. For example, with the last click at 10 000 and now at 10 600 the
				// 600 ms gap is under 1000, so a wait toast is shown. lastTime > 0 lets the first
				// click through.
				try {
					if (!downloadTryPlayGame) {
						Logger.e(TAG, "camera not open, click not do");
						return;
					}
					long lastTime = 0;
					if (v.getTag() != null) {
						lastTime = Long.parseLong(v.getTag().toString());
					}
					long c = System.currentTimeMillis();
					if ((c - lastTime) < 1000 && lastTime > 0) {
						Toast.makeText(getApplicationContext(), R.string.click_wait, Toast.LENGTH_SHORT).show();
						return;
					}
					switchCameraView.setTag(c);
					// 切换摄像头
					if (controlActionListener != null) {
						controlActionListener.switchCamera();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			if (isMouseMode()) {
				resetFunctionLayout();
			}

			DisplayMetrics dm = getResources().getDisplayMetrics();
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
			Logger.e(TAG, "onConfigurationChanged screenWidth=" + mScreenWidth + ",screenHeight=" + mScreenHeight);

			if (mControlView != null) {
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					Logger.e(TAG, "处于竖屏");
					mControlView.setLandscape(false);
				} else {
					Logger.e(TAG, "处于横屏");
					mControlView.setLandscape(true);
				}
				mControlView.setViewDimension(mScreenWidth, mScreenHeight);
			}

			if (null != playerControls) {
				playerControls.onScreenSizeChanged();
			}
			if (null != clipboardDialog) {
				clipboardDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_player);
		readIntentExtras();
		initPlayer();
		bindViews();
	}

	@Override
	protected void onDestroy() {
		try {
			sGameInfo = null;

			System.gc();
			super.onDestroy();
			if (null != handler) {
				handler.removeCallbacksAndMessages(null);
			}
			if (null != mControlView) {
				// Stops the cursor timer, which would otherwise outlive the screen.
				mControlView.release();
			}
			removeLayoutListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int command;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Logger.e(TAG, "volume up key down");
			command = OPT_VOLUME_UP;
		} else {
			if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
				return super.onKeyDown(keyCode, event);
			}
			Logger.e(TAG, "volume dwon key down");
			command = OPT_VOLUME_DOWN;
		}
		sendCommandToServer(command);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.e(TAG, "onPause");
		finishPlayer();
		MobclickAgent.onPause(this);
		if (isFinishing() && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onBackPressed() {
		Logger.e(TAG, "onBackPressed");
		resetControlIdleTime();
		if (!isTryPlay()) {
			if (isMouseMode()) {
				if (!playSucc) {
					optHelpView = false;
				} else if (PrefUtils.getBoolean(getApplicationContext(), KEY_NEED_SHOW_EXIT_DIALOG, true)) {
					showExitDialog();
					return;
				}
			} else if (!playSucc) {
				optHelpView = false;
			} else if (playerControls == null) {
				optHelpView = false;
			} else {
				if (!playerControls.isControlShowing()) {
					playerControls.toggleBall();
					return;
				}
				if (PrefUtils.getBoolean(getApplicationContext(), KEY_NEED_SHOW_EXIT_DIALOG, true)) {
					showExitDialog();
					return;
				}
			}
		} else {
			if (playSucc) {
				DialogUtils.showMessageConfirm(this, R.string.exit_tryplay, new DialogUtils.DialogCallback() {

					@Override
					public void onCancel(View v, AlertDialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}

					@Override
					public void onConfirm(View v, AlertDialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						finishPlayer();
					}
				});
				return;
			}
			optHelpView = false;
		}
		finishPlayer();
	}

	/**
	 * Runs the teardown at most once. Timers and play checks stop first. The result is set before
	 * finish(), since only a result set before finishing reaches the caller. Then the player is
	 * stopped and released and the float window destroyed.
	 */
	public void finishPlayer() {
		try {
			if (finished || ActivityUtils.isFinished(this)) {
				Logger.e(TAG, "gofinish return ,避免多次finish");
				return;
			}
			stopNoTouchTimer();
			enablePlayCheck = false;
			handler.removeMessages(MSG_ALIVE);
			reportStatus(STAT_OVER);
			Logger.e(TAG, "gofinish");
			if (playSucc) {
				setResult(playStop ? RESULT_PLAY_STOP : RESULT_PLAY_EXIT, getIntent());
			}
			stopTryPlayTimer();
			stopPlayback(true);
			finished = true;
			if (playerControls != null) {
				playerControls.destroy();
			}
			playerControls = null;
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toggleFloatControl() {
		try {
			// 如果退出对话框没有消失，则不能处理
			if (exitDialog != null && exitDialog.isShowing()) {
				return;
			}
			if (playerControls != null) {
				if (playerControls.isControlShowing()) {
					playerControls.hideControlView(true);
				} else {
					playerControls.toggleBall();
				}
			}
			resetControlIdleTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reboots through the container API using the frpOpt values from the intent. A success code
	 * sends MSG_RESTART_SUCC, and any other code passes the server's message in msg.obj. A null
	 * response, or a JSON error such as a missing key, ends in the catch and sends a plain
	 * failure.
	 */
	private void rebootDevice() {
		loadingDialog = DialogUtils.showLoading(PlayerActivity.this, R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String data = ContainerApi.sendContainerCommand(frpOptUrl, "cmd", frpOptParams);
					Logger.e(TAG, "reboot data=" + data);
					if (data != null) {
						JSONObject jsonObject = new JSONObject(data);
						if (ContainerApi.isSuccessString(jsonObject.getString("code"))) {
							handler.sendEmptyMessage(MSG_RESTART_SUCC);
						} else {
							String message = jsonObject.getString("message");
							Message msg = handler.obtainMessage();
							msg.what = MSG_RESTART_FAIL;
							msg.obj = message;
							handler.sendMessage(msg);
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_RESTART_FAIL);
			}
		});
	}

	/**
	 * Also drops the reference, so later calls do nothing until a new dialog is made.
	 */
	private void dismissAskCameraDialog() {
		if (askCameraDialog != null) {
			askCameraDialog.dismiss();
			askCameraDialog = null;
		}
	}

	private void hideDownloadPopups() {
		if (mDownload != null) {
			mDownload.dispatchSetSelected(false);
		}
		if (downloadHelpWindow != null) {
			downloadHelpWindow.dismiss();
			downloadHelpWindow = null;
		}
	}

	/**
	 * Asks the user about starting the camera or microphone. The dialog cannot be cancelled by
	 * back or an outside touch, so one of the two buttons always ends the RTC callback's wait.
	 * Ticking the box stores false, and later requests are granted without asking.
	 */
	private void showAskOpenCameraDialog(Activity activity, final boolean openCamera, final boolean openAudio) {
		if (askCameraDialog != null) {
			askCameraDialog.dismiss();
		}
		try {
			askCameraDialog = new AlertDialog.Builder(activity).create();
			LinearLayout layout = (LinearLayout) LayoutInflater.from(activity)
					.inflate(R.layout.dlg_ask_open_camera_layout, null);
			TextView titleView = (TextView) layout.findViewById(R.id.dlg_title);
			TextView msgView = (TextView) layout.findViewById(R.id.dlg_msg);
			LinearLayout remindLayout = (LinearLayout) layout.findViewById(R.id.remind_again);
			final ImageView radioView = (ImageView) layout.findViewById(R.id.image_radio);
			TextView confirmView = (TextView) layout.findViewById(R.id.dlg_confirm);
			TextView cancelView = (TextView) layout.findViewById(R.id.dlg_cancel);
			titleView.setText(R.string.notice);
			msgView.setText(R.string.whether_to_open_camera_or_audio);
			radioView.setSelected(false);
			remindLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radioView.setSelected(!radioView.isSelected());
				}
			});
			confirmView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAskCameraDialog();
					boolean needShow = !radioView.isSelected();
					if (!needShow) {
						Logger.e(TAG, "不再提示开启摄像头对话框");
						PrefUtils.putBoolean(getApplicationContext(), KEY_NEED_SHOW_ASK_CAMERA_DIALOG, needShow);
					}
					// grantFlag is written before askingCamera is cleared, so the waiting thread
					// reads the granted value as soon as its loop exits.
					grantFlag = true;
					askingCamera = false;
					if (openCamera) {
						enableCamera();
					}
					if (openAudio) {
						enableAudio();
					}
				}
			});
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAskCameraDialog();
					grantFlag = false;
					askingCamera = false;
				}
			});
			// The custom layout is put into the window after show(), replacing the content the
			// dialog installs when it is first shown.
			askCameraDialog.show();
			Window window = askCameraDialog.getWindow();
			window.setGravity(Gravity.NO_GRAVITY);
			window.setContentView(layout);
			askCameraDialog.setCancelable(false);
			askCameraDialog.setCanceledOnTouchOutside(false);
		} catch (Exception e) {
			askCameraDialog = null;
			e.printStackTrace();
		}
	}

	/**
	 * Pops a help bubble next to the download button and marks the button selected until it
	 * closes. In portrait it sits 253 dp to the left and is centred vertically against a 220 dp
	 * height. For example, at density 2 with the button at (1000, 400) and 80 px high, it shows at
	 * x 494, y 220. In landscape it drops 13 dp below, centred against a 240 dp width.
	 */
	private void showDownloadHelpWindow() {
		try {
			Logger.e(TAG, "showDownloadHelpWindow");
			LinearLayout layout = (LinearLayout) LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.popupwindow_player_download_help_layout, null);
			PopupWindow window = new PopupWindow(layout, FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setFocusable(false);
			window.setOutsideTouchable(false);
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (mDownload != null) {
						mDownload.dispatchSetSelected(false);
					}
					downloadHelpWindow = null;
				}
			});
			downloadHelpWindow = window;
			((TextView) layout.findViewById(R.id.msg))
					.setText(Html.fromHtml(getString(R.string.player_download_help_des)));
			layout.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDownload != null) {
						mDownload.dispatchSetSelected(false);
					}
					downloadHelpWindow.dismiss();
					downloadHelpWindow = null;
				}
			});
			mDownload.dispatchSetSelected(true);
			if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				int[] location = new int[2];
				mDownload.getLocationOnScreen(location);
				int x = location[0] - DensityUtils.dip2px(getApplicationContext(), 253);
				int y = location[1] - (DensityUtils.dip2px(getApplicationContext(), 220) - mDownload.getHeight()) / 2;
				window.showAtLocation(mDownload, Gravity.NO_GRAVITY, x, y);
			} else {
				int[] location = new int[2];
				mDownload.getLocationOnScreen(location);
				int offset = (DensityUtils.dip2px(getApplicationContext(), 240) - mDownload.getWidth()) / 2;
				window.showAsDropDown(mDownload, -offset, DensityUtils.dip2px(getApplicationContext(), 13));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirm closes the session and, with the box ticked, turns off future exit prompts. Cancel
	 * just closes the dialog.
	 */
	private void showExitDialog() {
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		try {
			exitDialog = new AlertDialog.Builder(this).create();
			View layout = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.dlg_common_two_button_layout_with_radiobutton, null);
			TextView titleView = (TextView) layout.findViewById(R.id.dlg_title);
			TextView msgView = (TextView) layout.findViewById(R.id.dlg_msg);
			LinearLayout remindLayout = (LinearLayout) layout.findViewById(R.id.remind_again);
			final ImageView radioView = (ImageView) layout.findViewById(R.id.image_radio);
			TextView radioText = (TextView) layout.findViewById(R.id.radioText);
			TextView confirmView = (TextView) layout.findViewById(R.id.dlg_confirm);
			TextView cancelView = (TextView) layout.findViewById(R.id.dlg_cancel);
			titleView.setText(R.string.notice);
			msgView.setText(R.string.exit_control);
			radioText.setText(R.string.no_remind_again);
			radioView.setSelected(false);
			remindLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radioView.setSelected(!radioView.isSelected());
				}
			});
			confirmView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (exitDialog != null) {
						exitDialog.dismiss();
						exitDialog = null;
					}
					if (radioView.isSelected()) {
						Logger.e(TAG, "不在提示Dialog");
						PrefUtils.putBoolean(getApplicationContext(), KEY_NEED_SHOW_EXIT_DIALOG, false);
					}
					finishPlayer();
				}
			});
			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (exitDialog != null) {
						exitDialog.dismiss();
						exitDialog = null;
					}
				}
			});
			exitDialog.show();
			Window window = exitDialog.getWindow();
			window.setGravity(Gravity.NO_GRAVITY);
			window.setContentView(layout);
		} catch (Exception e) {
			exitDialog = null;
			e.printStackTrace();
		}
	}

	/**
	 * Creates the float window once and wires it to the shared control callbacks.
	 */
	private void initPlayerControls() {
		if (playerControls == null) {
			playerControls = new FloatWindow(this);
			playerControls.setListener(controlActionListener);
			playerControls.showFloatWindow();
		}
	}

	/**
	 * Asks first, then sends OPT_KEYCODE_MENU to the device.
	 */
	private void showKillAppDialog() {
		exitDialog = DialogUtils.showConfirm(this, R.string.notice, R.string.kill_application,
				new DialogUtils.DialogCallback() {

					@Override
					public void onCancel(View v, AlertDialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}

					@Override
					public void onConfirm(View v, AlertDialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						sendCommandToServer(OPT_KEYCODE_MENU);
					}
				});
	}

	/**
	 * Ends input after a long idle while keeping the screen open for the notice. longTimeNoControl
	 * is set before stopPlayback(false), so the onPlayStop that follows returns early instead of
	 * closing. Only the notice's confirm closes the screen.
	 */
	final void showLongTimeNoTouchDialog() {
		Logger.e(TAG, "showLongTimeNoTouchDialog");
		dismissAskCameraDialog();
		AlertDialog noTouchDialog = DialogUtils.showNotice(this, R.string.notice, R.string.long_time_no_touch_tips,
				new DialogUtils.NoticeCallback() {

					@Override
					public void onConfirm(View v, AlertDialog dialog) {
						if (dialog != null) {
							dialog.dismiss();
						}
						finishPlayer();
					}
				});
		if (noTouchDialog != null) {
			noTouchDialog.setCancelable(false);
			noTouchDialog.setCanceledOnTouchOutside(false);
			stopNoTouchTimer();
			enablePlayCheck = false;
			handler.removeMessages(MSG_ALIVE);
			reportStatus(STAT_OVER);
			longTimeNoControl = true;
			stopPlayback(false);
		}
	}

	/**
	 * Lists four quality choices tagged 0..3, matching the stored setting. Picking one saves it
	 * and calls qualityChanged, which reconnects at the new level. The popup is 2 px wider than
	 * the toolbar's width in portrait, or its height in landscape.
	 */
	private void showQualityPopup() {
		try {
			LinearLayout popView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_select_player_quality_layout, null);
			final int width = (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					? qualityLay.getWidth() : qualityLay.getHeight()) + 2;
			// 创建PopupWindow实例
			final PopupWindow popupWindow = new PopupWindow(popView, width, FrameLayout.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// 点击其他地方消失
			popupWindow.setOutsideTouchable(true);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (qualityArrow != null) {
						qualityArrow
								.setImageResource(R.drawable.player_professionally_mode_quality_arrow_closed);
					}
				}
			});

			LinearLayout menuLay = (LinearLayout) popView.findViewById(R.id.popupwindow_content);

			final int childCount = 4; // 子选项数
			TextView[] childs = new TextView[childCount];
			Logger.e(TAG, "child count=" + childCount);
			childs[0] = (TextView) popView.findViewById(R.id.quality_child1);
			childs[1] = (TextView) popView.findViewById(R.id.quality_child2);
			childs[2] = (TextView) popView.findViewById(R.id.quality_child3);
			childs[3] = (TextView) popView.findViewById(R.id.quality_child4);

			for (int r = 0; r < childCount; r++) {
				View child = childs[r];
				child.setTag(Integer.valueOf(r));
				child.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							String tag = v.getTag().toString();
							int qualityIndex = Integer.parseInt(tag);
							SettingsPrefs.setVideoQuality(
									getApplicationContext(), qualityIndex);
							if (controlActionListener != null) {
								controlActionListener.qualityChanged();
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						popupWindow.dismiss();
					}
				});
			}
			if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				popupWindow.showAsDropDown(qualityLay, 0, 1);
			} else {
				int[] location = new int[2];
				qualityLay.getLocationOnScreen(location);
				popupWindow.showAtLocation(qualityLay, Gravity.NO_GRAVITY, qualityLay.getWidth() + 1, location[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * In try-play mode it counts down to deviceAbtime and shows the remaining time each second. At
	 * zero it offers download or exit. Outside try-play the label is hidden.
	 */
	private void startTryPlayTimer() {
		if (isTryPlay()) {
			aTimeShowView.setVisibility(View.VISIBLE);
			stopTryPlayTimer();
			final long remain = deviceAbtime - System.currentTimeMillis();
			if (remain > 0) {
				showRemainTime(TimeUtils.formatTime(remain));
				tryPlayTimer = new CountDownTimer(remain, 1000) {
					@Override
					public void onFinish() {
						showRemainTime("00:00");
						AlertDialog timeoutDialog = DialogUtils.showConfirmWithButtons(PlayerActivity.this,
								R.string.tryplay_timeout, R.string.cancel, R.string.download,
								new DialogUtils.DialogCallback() {

									@Override
									public void onCancel(View v, AlertDialog dialog) {
										dialog.dismiss();
										finishPlayer();
									}

									@Override
									public void onConfirm(View v, AlertDialog dialog) {
										if (dialog != null) {
											dialog.dismiss();
										}
										startTryPlayDownload();
									}
								});
						if (timeoutDialog != null) {
							timeoutDialog.setCanceledOnTouchOutside(false);
						}
					}

					@Override
					public void onTick(long millisUntilFinished) {
						showRemainTime(TimeUtils.formatTime(millisUntilFinished));
						// 试玩60秒后提示下载
						if (60L == (remain - millisUntilFinished) / 1000L) {
							showDownloadHelpWindow();
						}
					}
				}.start();
			} else {
				showRemainTime("00:00");
			}
		} else {
			aTimeShowView.setVisibility(View.INVISIBLE);
		}
	}

	// 无操作计时已停用，仅记录日志
	private void startNoTouchTimer(int timeout) {
		try {
			Logger.e(TAG, "cancel startNoTouchTimer:false");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopTryPlayTimer() {
		if (tryPlayTimer != null) {
			tryPlayTimer.cancel();
		}
		tryPlayTimer = null;
	}

	private void stopNoTouchTimer() {
		Logger.e(TAG, "stopNoTouchTimer");
		if (noTouchTimer != null) {
			Logger.e(TAG, "stopNoTouchTimer 2");
			noTouchTimer.cancel();
			noTouchTimer = null;
		}
	}

	/**
	 * Stamps the current time as the ControlView's last touch, which restarts its idle measure.
	 */
	private void resetControlIdleTime() {
		if (mControlView != null) {
			mControlView.setLastTouchTime(System.currentTimeMillis());
		}
	}

	/**
	 * Marks audio as on and shows its icon. The blink starts only when the camera is closed,
	 * because an open camera already runs the blink that flips both icons.
	 */
	private void enableAudio() {
		try {
			stopNoTouchTimer();
			toggleControlPanel = true;
			if (playerControls != null) {
				playerControls.showAudioIcon();
			}
			if (!downloadTryPlayGame) {
				if (audioView != null) {
					audioView.setVisibility(View.VISIBLE);
				}
				handler.removeMessages(MSG_BLINK_DELAY);
				handler.sendEmptyMessageDelayed(MSG_BLINK_DELAY, BLINK_DELAY_MS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * removeMessages before sending keeps a single blink chain running however often the camera is
	 * enabled.
	 */
	private void enableCamera() {
		try {
			Toast.makeText(getApplicationContext(), R.string.camera_opened, Toast.LENGTH_SHORT).show();
			stopNoTouchTimer();
			if (playerControls != null) {
				playerControls.showCameraIcon();
			}
			if (switchCameraView != null) {
				switchCameraView.setVisibility(View.VISIBLE);
			}
			handler.removeMessages(MSG_BLINK_DELAY);
			handler.sendEmptyMessageDelayed(MSG_BLINK_DELAY, BLINK_DELAY_MS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the stored setting in reverse order: stored 0 shows video_quality4 and stored 3 shows
	 * video_quality1. Anything else shows the generic label.
	 */
	private void updateQualityText() {
		try {
			if (qualityText == null) {
				return;
			}
			int quality = SettingsPrefs.getVideoQuality(getApplicationContext());
			switch (quality) {
			case 0:
				qualityText.setText(R.string.video_quality4);
				break;
			case 1:
				qualityText.setText(R.string.video_quality3);
				break;
			case 2:
				qualityText.setText(R.string.video_quality2);
				break;
			case 3:
				qualityText.setText(R.string.video_quality1);
				break;
			default:
				qualityText.setText(R.string.set_video_quality);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets video container margins so the video clears the toolbar bars for the requested
	 * orientation. In landscape the top margin comes from the right-width dimension and the left
	 * from the top-height dimension, each plus 1 px. The remaining-time label follows the top and
	 * right margins, plus 5 px on the right.
	 */
	private void updateFunctionMargins() {
		try {
			// 调整画面
			FrameLayout.LayoutParams childLp;
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				childLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				Resources resources = getResources();
				int marginTop = resources.getDimensionPixelOffset(
						R.dimen.player_professionally_right_funtion_lay_width);
				childLp.topMargin = marginTop + 1;
				int marginLeft = resources.getDimensionPixelOffset(
						R.dimen.player_professionally_top_funtion_lay_height);
				childLp.leftMargin = marginLeft + 1;

				int marginRight = resources
						.getDimensionPixelOffset(
								R.dimen.player_professionally_bottom_funtion_lay_height);
				childLp.rightMargin = marginRight;
				childLp.bottomMargin = 0;
				Logger.e(TAG, "resetFunctionLayout l");
				videoContainer.setLayoutParams(childLp);
			} else {
				childLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				Resources resources = getResources();
				int marginTop = resources.getDimensionPixelOffset(
						R.dimen.player_professionally_top_funtion_lay_height);
				childLp.topMargin = marginTop + 1;
				childLp.leftMargin = 0;
				int marginRight = resources
						.getDimensionPixelOffset(
								R.dimen.player_professionally_right_funtion_lay_width);
				childLp.rightMargin = marginRight + 1;

				int marginBottom = resources
						.getDimensionPixelOffset(
								R.dimen.player_professionally_bottom_funtion_lay_height);
				childLp.bottomMargin = marginBottom;
				videoContainer.setLayoutParams(childLp);
				Logger.e(TAG, "resetFunctionLayout p" + childLp.topMargin + "," + childLp.rightMargin);
			}
			if (null != aTimeShowView && aTimeShowView.getVisibility() == View.VISIBLE) {
				FrameLayout.LayoutParams aTimeLp = (FrameLayout.LayoutParams) aTimeShowView.getLayoutParams();
				aTimeLp.topMargin = childLp.topMargin;
				aTimeLp.rightMargin = childLp.rightMargin + 5;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds at most one global layout listener to the content view. Every layout pass that finds no
	 * keyboard sends OPT_KEYCODE_BACK, so closing the local keyboard also closes the device's.
	 */
	private void addSoftInputListener() {
		try {
			final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
			if (null == layoutListener) {
				layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						boolean isSoftInputShow = isSoftInputShown(contentView, getApplicationContext());
						Logger.e(TAG, "softInput show=" + isSoftInputShow);
						if (!isSoftInputShow) {
							Logger.e(TAG, "软键盘隐藏");
							sendCommandToServer(OPT_KEYCODE_BACK);
						} else {
							Logger.e(TAG, "软键盘显示中");
						}
					}

				};
				contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

	/**
	 * Always nulls the field, so a later addSoftInputListener makes a fresh listener.
	 */
	private void removeLayoutListener() {
		try {
			if (null != layoutListener) {
				getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
			layoutListener = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lazily builds the one callback object shared by toolbar clicks and the float window. The
	 * lock keeps a second caller from creating another one.
	 */
	private void initControlCallbacks() {
		synchronized (this) {
			if (controlActionListener == null) {
				controlActionListener = new FloatWindow.FloatWindowListener() {

					@Override
					public void goBack() {
						resetControlIdleTime();
						sendCommandToServer(OPT_KEYCODE_BACK);
					}

					@Override
					public void switchMode() {
						Logger.e(TAG, "switchMode to professionally");
						resetControlIdleTime();
						functionContentLayout.setVisibility(View.VISIBLE);
						controlModeView1.setSelected(true);
						controlModeView2.setSelected(false);

						// 普通视图下调整画面
						updateFunctionMargins();
					}

					@Override
					public void quit() {
						resetControlIdleTime();
						finishPlayer();
					}

					@Override
					public boolean isPlaying() {
						return toggleControlPanel;
					}

					@Override
					public boolean isCameraOpen() {
						return downloadTryPlayGame;
					}

					@Override
					public void reboot() {
						resetControlIdleTime();
						// 重启设备
						exitDialog = DialogUtils.showConfirm(PlayerActivity.this,
								R.string.device_detail_reboot_title,
								R.string.device_detail_reboot_msg, new DialogUtils.DialogCallback() {

									@Override
									public void onCancel(View v, AlertDialog dialog) {
										if (dialog != null) {
											dialog.dismiss();
										}
									}

									@Override
									public void onConfirm(View v, AlertDialog dialog) {
										if (dialog != null) {
											dialog.dismiss();
										}
										if (null != mDeviceInfo) {
											restartDevice();
										} else {
											rebootDevice();
										}
									}
								});
					}

					@Override
					public void goHome() {
						resetControlIdleTime();
						sendCommandToServer(OPT_KEYCODE_HOME);
					}

					@Override
					public void clearTasks() {
						resetControlIdleTime();
						sendCommandToServer(OPT_KEYCODE_MENU);
					}

					@Override
					public void qualityChanged() {
						resetControlIdleTime();
						qualityChanging = false;
						// 画质设置
						if (mPlayer != null) {
							qualityLevel = getImageQualityIndex();
							Logger.e(TAG, "设置画质: realQuality=" + qualityLevel);
							qualityChanging = true;
							int result = mPlayer.setReconnect(qualityLevel);
							Logger.e(TAG, "reconnectResult reconnectResult=" + result);
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.set_play_quality_fail,
									Toast.LENGTH_SHORT).show();
						}
						if (isMouseMode()) {
							updateQualityText();

							if (playerControls != null) {
								// 刷新画质
								playerControls.refreshQuality();
							}
						} else {
							updateQualityText();
						}
					}

					@Override
					public void switchCamera() {
						resetControlIdleTime();
						RtcLib.switchCam();
					}
				};
			}
		}
	}
}
