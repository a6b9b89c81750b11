/*
 * Requests a trial device for a game and opens the player on success. loadEquipTerm shows a
 * progress dialog and posts a signed get_term request on a background task. It maps the outcome to
 * one of four message codes and sends that to a WeakHandler created in the constructor. For each
 * known code, handleMessage dismisses the dialog and then starts the player, shows a toast, or
 * opens the game's detail page. loadEquipTerm stores gameId and selectedGame, which handleMessage
 * reads later. Static helpers track the first-trial flag in preferences and fetch a game's
 * download URL.
 */
package com.pelvevik.autorun.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.game.TryPlayGameDetailActivity;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.download.AppInfo;

public class TryPlayHelper implements MessageListener {

	private static final String TAG = "j";
	/**
	 * Codes the background request uses to report its outcome to handleMessage.
	 */
	private static final int MSG_EQUIP_SUCCESS = 1001;
	private static final int MSG_EQUIP_FAIL = 1002;
	private static final int MSG_NEED_LOGIN = 1003;
	private static final int MSG_SERVER_FAIL = 1004;
	private static final String FIRST_TRYPLAY_KEY = "is_first_tryplay";

	private Activity activity;
	private String gameId;
	private Handler handler;
	private AlertDialog progressDialog = null;
	private AppInfo selectedGame;

	private TryPlayCallback listener;

	public TryPlayHelper(Activity activity) {
		this.activity = activity;
		handler = new WeakHandler(this);
	}

	/**
	 * Defaults to true until markTryPlayed stores false.
	 */
	public static boolean isFirstTryPlay(Context context) {
		return PrefUtils.getBoolean(context, FIRST_TRYPLAY_KEY, true);
	}

	public static void markTryPlayed(Context context) {
		PrefUtils.putBoolean(context, FIRST_TRYPLAY_KEY, false);
	}

	/**
	 * On code "200" it writes data.url into app, sets packageSize to "-1" and returns the same
	 * object. A null response, another code or any exception returns null.
	 */
	public static AppInfo fetchDownloadUrl(AppInfo app) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("act", "get_downurl");
			params.put("token", AppConstants.getToken());
			params.put("gameid", app.id);
			params.put("_ts", String.valueOf(System.currentTimeMillis()));
			params.put("uid", AppConstants.getUid());
			// The _sign put here is part of the map that HttpHelper.post signs again. Its value
			// enters that digest string, and the JSON's _sign field is then overwritten with the
			// new digest.
			String signParams = NetworkUtils.getSign(params,
					AppConstants.SIGN_KEY, "#");
			params.put("_sign", signParams);

			String url = AppConstants.getBaseUrl()
					+ AppConstants.TRY_PLAY_API;
			String downUrlData = HttpHelper.post(url, params);
			Logger.e(TAG, "try play game data=" + downUrlData);
			if (downUrlData != null) {
				JSONObject data = new JSONObject(downUrlData);
				if ("200".equals(JsonUtils.getString("code", data))) {
					app.downloadUrl = JsonUtils.getString("url", data.getJSONObject("data"));
					app.packageSize = "-1";
					return app;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void setListener(TryPlayCallback listener) {
		this.listener = listener;
	}

	public void loadEquipTerm(AppInfo selectedGame) {
		// Both fields are stored before the network check, so they change even when no request is
		// sent; selectedGame must not be null.
		this.gameId = selectedGame.id;
		this.selectedGame = selectedGame;
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);

		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("act", "get_term");
					params.put("token", AppConstants.getToken());
					params.put("gameid", gameId);
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("uid", AppConstants.getUid());
					String signParams = NetworkUtils.getSign(params,
							AppConstants.SIGN_KEY, "#");
					params.put("_sign", signParams);

					String url = AppConstants.getBaseUrl()
							+ AppConstants.TRY_PLAY_API;
					String tryPlayData = HttpHelper.post(url, params);
					Logger.e(TAG, "try play equip data=" + tryPlayData);

					// A message is taken now but only sent when the response parses. A null
					// response or an exception falls through to the fixed failure message below.
					Message msg = handler.obtainMessage();

					if (tryPlayData != null) {
						JSONObject data = new JSONObject(tryPlayData);
						String code = JsonUtils.getString("code", data);
						if ("200".equals(code)) {
							JSONObject dataObj = data.getJSONObject("data");
							JSONObject termcfg = JsonUtils.getJSONObject("termcfg", dataObj);

							// timelen sits beside termcfg inside data, so it is copied onto the
							// parsed device separately.
							DeviceInfo deviceInfo = DeviceInfo.parse(new DeviceInfo(), termcfg);

							int timeLen = JsonUtils.getInt("timelen", dataObj);
							deviceInfo.timeLen = timeLen;
							msg.what = MSG_EQUIP_SUCCESS;
							msg.obj = deviceInfo;
							handler.sendMessage(msg);
							return;
						} else if (UserInfo.isForceLoginCode(code)) {
							msg.what = MSG_NEED_LOGIN;
							String msgStr = JsonUtils.getString(
									"msg", data);

							msg.obj = msgStr;
							handler.sendMessage(msg);
							return;
						} else {
							msg.what = MSG_SERVER_FAIL;
							String msgStr = JsonUtils.getString(
									"msg", data);
							msg.obj = msgStr;
							handler.sendMessage(msg);
							// The failure message is sent first, then the code is also handed to
							// UserInfo.redirectOnLoginCodeAlt.
							UserInfo.redirectOnLoginCodeAlt(activity, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = MSG_EQUIP_FAIL;
				msg.obj = "请求试玩设备失败,请重试";
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Results that arrive after the activity has finished are dropped, so no toast or
			// activity start targets a finished screen.
			if (NetworkUtils.isActivityFinished(activity)) {
				Logger.e(TAG, "TryPlayGameFragment activity finished");
				return;
			}

			switch (msg.what) {
			case MSG_EQUIP_SUCCESS:
				Logger.e(TAG, "GET_TRY_PLAY_EQUIP_SUCC");
				DialogUtils.dismissDialog(progressDialog);
				final DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
				// The picked game is published through a static field on PlayerActivity before the
				// player is started.
				PlayerActivity.sGameInfo = selectedGame;
				DeviceDetailActivity.startPlayerForGame(activity,
						deviceInfo, true, gameId);
				break;
			case MSG_EQUIP_FAIL:
				Logger.e(TAG, "GET_TRY_PLAY_EQUIP_FAIL");
				DialogUtils.dismissDialog(progressDialog);
				String failReason = msg.obj.toString();
				Toast.makeText(activity, failReason, Toast.LENGTH_SHORT).show();
				break;
			case MSG_NEED_LOGIN:
				Logger.e(TAG, "GET_TRY_PLAY_EQUIP_FAIL_NEED_LOGIN");
				DialogUtils.dismissDialog(progressDialog);
				String needLogin = msg.obj.toString();
				Toast.makeText(activity, needLogin, Toast.LENGTH_SHORT).show();
				break;
			case MSG_SERVER_FAIL:
				Logger.e(TAG, "GET_TRY_PLAY_EQUIP_FAIL_FROM_SERVER");
				DialogUtils.dismissDialog(progressDialog);
				// The server's msg is ignored here; a fixed string is shown and the game's trial
				// detail page opens.
				Toast.makeText(activity, R.string.tryplay_no_device,
						Toast.LENGTH_SHORT).show();
				TryPlayGameDetailActivity.launchFromInfo(activity, selectedGame);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callback shape for the three outcomes of a trial-device request.
	 */
	public interface TryPlayCallback {
		void onEquipReady(DeviceInfo device);

		void onError(String msg);

		void onLoginRequired();
	}
}
