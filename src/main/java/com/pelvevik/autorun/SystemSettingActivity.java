/*
 * Runs a settings screen where each switch mirrors one preference in the setting_save_file store,
 * plus a message-push switch that is saved on the server. Each local toggle flips its cached
 * boolean and writes it, then a refresh reads the stored value back into the field and the
 * switch's selected state, so the view shows what is stored. The public static getters let other
 * code read the same settings, with their defaults, without opening this screen. The push switch
 * sends a signed HTTP request on a worker thread, which reports back through the handler to
 * handleMessage on the main thread.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.update.AppUpdater;
import com.pelvevik.update.UpdateManager;
import com.umeng.analytics.MobclickAgent;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SystemSettingActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageListener {

    /**
     * Preference keys inside PREFS_FILE_NAME; the static getters below supply each default when a
     * key is absent.
     */
    public static final String SHOT_SWITCH_KEY = "setting_shot_switch";
    public static final String DECODE_SWITCH_KEY = "setting_decode_switch";
    public static final String SOFTINPUT_SWITCH_KEY = "setting_softinput_switch";
    public static final String SHOW_CONNECT_DIALOG_KEY = "setting_show_connect_dialog";
    public static final String CAMERA_SWITCH_KEY = "setting_camera_switch";
    private static final String PREFS_FILE_NAME = "setting_save_file";
    private static final String TAG = SystemSettingActivity.class.getSimpleName();
    private static final int MSG_SUCCESS = 0x01;
    private static final int MSG_FAILURE = 0x02;
    private ImageView msgPushSwitch;
    private ImageView shotSwitch;
    private ImageView decodeSwitch;
    private ImageView softInputSwitch;
    private ImageView connectSwitch;
    private ImageView cameraSwitch;
    /**
     * Takes this activity as its MessageListener; the worker thread in saveMsgPush posts
     * MSG_SUCCESS and MSG_FAILURE here for handleMessage.
     */
    private Handler handler = new WeakHandler(this);
    /**
     * Loading dialog opened by saveMsgPush; handleMessage dismisses it on either outcome.
     */
    private AlertDialog dialog = null;
    private TextView headTitleView;
    private View headBackView;
    private TextView headButton;
    private TextView decodeTypeView;
    private View cancelAccountView;
    /**
     * Cached copies of the switch states, reloaded by the refresh methods; each toggle flips its
     * copy before saving it.
     */
    private boolean msgPushEnabled;
    private boolean shotOnlyInWifi;
    private boolean hardDecode;
    private boolean allowRemoteSoftInput;
    private boolean showConnectDialog;
    private boolean cameraEnabled;
    /**
     * Tap counter and window start for the hidden channel-id display on the header button.
     */
    private int clickCount;
    private long lastClickTime = 0L;

    private void initViews() {
        try {
            headTitleView = (TextView) findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            headButton = (TextView) findViewById(R.id.head_button);

            msgPushSwitch = (ImageView) findViewById(R.id.msgPushSwitchView);
            shotSwitch = (ImageView) findViewById(R.id.shotSwitchView);
            decodeSwitch = (ImageView) findViewById(R.id.decodeSwitchView);
            decodeTypeView = (TextView) findViewById(R.id.decodeType);
            softInputSwitch = (ImageView) findViewById(R.id.softInputSwitchView);
            connectSwitch = (ImageView) findViewById(R.id.connectSwitchView);
            cameraSwitch = (ImageView) findViewById(R.id.cameraSwitchView);
            cancelAccountView = findViewById(R.id.cancelAccount);

            headTitleView.setText(R.string.center_setting);
            headBackView.setOnClickListener(this);
            headButton.setOnClickListener(this);
            msgPushSwitch.setOnClickListener(this);
            cancelAccountView.setOnClickListener(this);
            shotSwitch.setOnClickListener(this);
            decodeSwitch.setOnClickListener(this);
            softInputSwitch.setOnClickListener(this);
            connectSwitch.setOnClickListener(this);
            cameraSwitch.setOnClickListener(this);

            // Runs after all listeners are set and loads each switch from storage or from the
            // current user.
            refreshAllSwitches();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean isSoftInputEnabled(Context context) {
        // Defaults to false when never stored; hasSoftInputSetting tells that case apart from an
        // explicit false.
        return (boolean) PrefUtils.getValue(context, PREFS_FILE_NAME, SOFTINPUT_SWITCH_KEY, false);
    }

    public static boolean isHardDecodeEnabled(Context context) {
        // Hard decoding stays on until the user turns it off.
        return (boolean) PrefUtils.getValue(context, PREFS_FILE_NAME, DECODE_SWITCH_KEY, true);
    }

    public static boolean isShotOnlyInWifi(Context context) {
        // Defaults to false, so shots are not limited to Wi-Fi until switched on.
        return (boolean) PrefUtils.getValue(context, PREFS_FILE_NAME, SHOT_SWITCH_KEY, false);
    }

    private void toggleCamera() {
        try {
            Logger.e(TAG, "saveCameraSwitchState before canUseCamera=" + cameraEnabled);
            // The pattern is flip, persist, then refresh; the refresh re-reads storage, so the
            // field and the switch end up matching what was written.
            cameraEnabled = !cameraEnabled;
            Logger.e(TAG, "saveCameraSwitchState canUseCamera=" + cameraEnabled);
            PrefUtils.putValue(getApplicationContext(), PREFS_FILE_NAME, CAMERA_SWITCH_KEY, cameraEnabled);
            refreshCameraSwitch();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void toggleDecode() {
        try {
            Logger.e(TAG, "saveDecodeSwitchState before isHardDecode=" + hardDecode);
            hardDecode = !hardDecode;
            Logger.e(TAG, "saveDecodeSwitchState isHardDecode=" + hardDecode);
            PrefUtils.putValue(getApplicationContext(), PREFS_FILE_NAME, DECODE_SWITCH_KEY, hardDecode);
            refreshDecodeSwitch();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void toggleShotInWifi() {
        try {
            Logger.e(TAG, "saveShotInWifiState before shotOnlyInWifi=" + shotOnlyInWifi);
            shotOnlyInWifi = !shotOnlyInWifi;
            Logger.e(TAG, "saveShotInWifiState shotOnlyInWifi=" + shotOnlyInWifi);
            PrefUtils.putValue(getApplicationContext(), PREFS_FILE_NAME, SHOT_SWITCH_KEY, shotOnlyInWifi);
            refreshShotSwitch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toggleConnectDialog() {
        try {
            Logger.e(TAG,
                    "saveShowConnectDialogNoInWifiState before canShowConnectDialogNoInWifi=" + showConnectDialog);
            // This setting defaults to true, and refreshConnectSwitch shows it inverted.
            showConnectDialog = !showConnectDialog;
            Logger.e(TAG, "saveShowConnectDialogNoInWifiState canShowConnectDialogNoInWifi=" + showConnectDialog);
            PrefUtils.putValue(getApplicationContext(), PREFS_FILE_NAME, SHOW_CONNECT_DIALOG_KEY, showConnectDialog);
            refreshConnectSwitch();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static boolean setSoftInputEnabled(Context context, boolean allow) {
        Logger.e(TAG, "saveSoftInputSetting allowRemoteSoftInput=" + allow);
        // Returns whatever PrefUtils.putValue reports, and it works from outside this screen with
        // any Context.
        return PrefUtils.putValue(context, PREFS_FILE_NAME, SOFTINPUT_SWITCH_KEY, allow);
    }

    private void toggleSoftInput() {
        try {
            Logger.e(TAG, "saveSoftInputState before allowRemoteSoftInput=" + allowRemoteSoftInput);
            allowRemoteSoftInput = !allowRemoteSoftInput;
            Logger.e(TAG, "saveSoftInputState allowRemoteSoftInput=" + allowRemoteSoftInput);
            SystemSettingActivity.setSoftInputEnabled(getApplicationContext(), allowRemoteSoftInput);
            refreshSoftInputSwitch();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void saveMsgPush(final boolean state) {
        // Without a network nothing is sent, no dialog appears and the switch keeps its state.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        dialog = DialogUtils.showLoadingDialog(SystemSettingActivity.this, R.string.saving);
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // The caller passes the current state, so the request asks for the opposite:
                    // on now sends state 2 (off), and off now sends state 1 (on).
                    boolean msgPush = !state;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", AppConstants.getToken());
                    params.put("uid", AppConstants.getUid());
                    // A millisecond timestamp is one of the signed parameters.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    if (msgPush) {
                        params.put("state", "1");
                    } else {
                        params.put("state", "2");
                    }
                    String paramsStr = NetworkUtils.buildQueryString(params, null);
                    // _sign is computed over the same params map with AppConstants.SIGN_SALT and a
                    // '#' separator, then appended after the query string.
                    String url = AppConstants.getBaseUrl() + AppConstants.CHANGE_PUSH_STATE_API + paramsStr + "&_sign=" + NetworkUtils
                            .buildSign(params, AppConstants.SIGN_SALT, "#");
                    // Logs only the endpoint, not the query that holds the token and uid.
                    Logger.e(TAG, "save msg push url=" + AppConstants.getBaseUrl() + AppConstants.CHANGE_PUSH_STATE_API);
                    String str = NetworkUtils.httpGet(url);
                    String data = NetworkUtils.parseResponse(str);
                    Logger.e(TAG, "save msg push data=" + data);
                    // Only code 200 and the force-login codes return early; null data, any other
                    // code or an exception reaches the generic MSG_FAILURE at the end.
                    if (null != data) {
                        JSONObject json = new JSONObject(data);
                        String resultCode = json.getString("code");
                        if ("200".equals(resultCode)) {
                            // currentUser is updated here on the worker thread before the success
                            // message, so handleMessage reads the new value.
                            if (msgPush) {
                                AppConstants.currentUser.pushMsg = "1";
                            } else {
                                AppConstants.currentUser.pushMsg = "2";
                            }
                            handler.sendEmptyMessage(MSG_SUCCESS);
                            return;
                        } else if (UserInfo.isForceLoginCode(resultCode)) {
                            // This failure carries the login-invalid text in obj, which
                            // handleMessage shows instead of the generic text, and then UserInfo
                            // handles the redirect.
                            Message message = new Message();
                            message.what = MSG_FAILURE;
                            message.obj = getString(R.string.login_invalid);
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(SystemSettingActivity.this, resultCode);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_FAILURE);
            }
        }).start();
    }

    public static void start(Activity activity) {
        // Any exception while building or starting the Intent is printed and swallowed.
        try {
            Intent intent = new Intent(activity, SystemSettingActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshCameraSwitch() {
        try {
            cameraEnabled = isCameraEnabled(getApplicationContext());
            cameraSwitch.setSelected(cameraEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshConnectSwitch() {
        try {

            showConnectDialog = isConnectDialogEnabled(getApplicationContext());
            // Inverted: this switch is selected when the connect dialog is off, unlike the others,
            // which are selected when their setting is on.
            connectSwitch.setSelected(!showConnectDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDecodeSwitch() {
        try {
            hardDecode = isHardDecodeEnabled(getApplicationContext());
            // The label beside the switch names the decode mode now in use.
            decodeSwitch.setSelected(hardDecode);
            if (hardDecode) {
                decodeTypeView.setText(R.string.hard_decode);
            } else
                decodeTypeView.setText(R.string.soft_decode);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshMsgPushSwitch() {
        try {
            // Push state comes from the logged-in user object, not from preferences.
            msgPushEnabled = UserInfo.isPushEnabled(AppConstants.currentUser);
            msgPushSwitch.setSelected(msgPushEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshShotSwitch() {
        try {
            shotOnlyInWifi = isShotOnlyInWifi(getApplicationContext());
            shotSwitch.setSelected(shotOnlyInWifi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSoftInputSwitch() {
        try {
            allowRemoteSoftInput = isSoftInputEnabled(getApplicationContext());
            softInputSwitch.setSelected(allowRemoteSoftInput);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshAllSwitches() {
        try {
            refreshMsgPushSwitch();
            refreshShotSwitch();
            refreshDecodeSwitch();
            refreshSoftInputSwitch();
            refreshConnectSwitch();
            refreshCameraSwitch();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean isConnectDialogEnabled(Context context) {
        // Defaults to true, so the prompt shows until the user switches it off.
        return (boolean) PrefUtils.getValue(context, PREFS_FILE_NAME, SHOW_CONNECT_DIALOG_KEY, true);
    }

    /**
     * The not-on-Wi-Fi prompt before connecting is the connect-dialog setting.
     */
    public static boolean isNotWifiTipEnabled(Context context) {
        return isConnectDialogEnabled(context);
    }

    public static boolean isCameraEnabled(Context context) {
        // The camera is enabled by default.
        return (boolean) PrefUtils.getValue(context, PREFS_FILE_NAME, CAMERA_SWITCH_KEY, true);
    }

    private void checkUpdate() {
        try {
            // Always takes the UpdateManager path, because checkUpdate is true.
            doUpdate(true, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doUpdate(boolean checkUpdate, String newVersionName) {
        try {
            if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            // download_url is read through PrefUtils.getString without a file name, unlike the
            // settings above.
            String firmwareUrl = PrefUtils.getString(getApplicationContext(), "download_url", "");
            // AppUpdater is used only for a non-check call with a stored URL, and the file is
            // named from the package name, an underscore, newVersionName and .apk; every other
            // case asks UpdateManager to check.
            if (!checkUpdate && !TextUtils.isEmpty(firmwareUrl)) {
                String downloadName = getPackageName() + "_" + newVersionName + ".apk";
                new AppUpdater(this, firmwareUrl, downloadName).checkAndUpdate();
            } else {
                UpdateManager updateManager = new UpdateManager(this, null);
                updateManager.checkUpdate(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean hasSoftInputSetting(Context context) {
        // Tells whether the soft-input choice was ever stored, which the getter's default of false
        // cannot show.
        return PrefUtils.contains(context, PREFS_FILE_NAME, SOFTINPUT_SWITCH_KEY);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_SUCCESS:
                    DialogUtils.dismissDialog(dialog);
                    // Reads the currentUser that the worker thread already updated, then resyncs
                    // the switch and its cached field.
                    if (UserInfo.isPushEnabled(AppConstants.currentUser)) {
                        Toast.makeText(getApplicationContext(), R.string.open_msg_push, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getApplicationContext(), R.string.close_msg_push, Toast.LENGTH_SHORT).show();
                    refreshMsgPushSwitch();
                    break;
                case MSG_FAILURE:
                    // A non-null obj means the login-invalid path; otherwise the generic
                    // save-failed text is shown.
                    DialogUtils.dismissDialog(dialog);
                    (msg.obj == null
                            ? Toast.makeText(getApplicationContext(), R.string.save_msg_push_fail, Toast.LENGTH_SHORT)
                            : Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)).show();
                    break;
                default:

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);
        setImmersionBar(false);
        // initViews needs the content view set first, since it looks up every switch.
        initViews();
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.msgPushSwitchView:
                    // Push can change only for a logged-in user, and the cached msgPushEnabled
                    // from the last refresh is the value that gets flipped.
                    if (!AppConstants.isLoggedIn()) {
                        Toast.makeText(getApplicationContext(), R.string.no_logined, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    saveMsgPush(msgPushEnabled);
                    break;
                case R.id.shotSwitchView:
                    toggleShotInWifi();
                    break;
                case R.id.decodeSwitchView:
                    toggleDecode();
                    break;
                case R.id.connectSwitchView:
                    toggleConnectDialog();
                    break;
                case R.id.softInputSwitchView:
                    toggleSoftInput();
                    break;
                case R.id.head_button: {
                    // Without a channel id the header button does nothing.
                    if (TextUtils.isEmpty(AppConstants.getChannelId(getApplicationContext()))) {
                        break;
                    }
                    // Several quick taps within two seconds of the first one show the channel id
                    final long cuTime = System.currentTimeMillis();
                    // lastClickTime moves only when a tap falls outside the window, so counted
                    // taps do not extend it. Trace: tap 1 opens the window, taps 2 to 6 raise
                    // clickCount to 5, and tap 7 shows the toast and resets the count. A gap of
                    // 2000 ms or more starts over.
                    if (cuTime - lastClickTime < 2000) {
                        if (clickCount < 5) {
                            clickCount++;
                            break;
                        } else {
                            Toast.makeText(getApplicationContext(), AppConstants.getChannelId(getApplicationContext()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        lastClickTime = cuTime;
                    }
                    // Reached after the toast or when a new window starts.
                    clickCount = 0;
                }
                break;
                case R.id.cameraSwitchView:
                    toggleCamera();
                    break;
                case R.id.cancelAccount:
                    boolean isLogin = AppConstants.isLoggedIn();
                    // Logged-out users get no feedback from this tap.
                    if(isLogin){
                        CancelAccountActivity.start(this);
                    }
                    break;
                default:

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 with the first permission granted sets up storage paths; a denial or an
        // empty result leaves them as they are.
        if (1 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyApplication.initStoragePaths(getApplicationContext());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below to track this screen's analytics session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
