/*
 * Shows a device's system information in a dialog and lets the user rename the device over HTTP.
 * onCreate builds the base URL from the "host" and "port" arguments, then initViews binds the text
 * views and loadSystemInfo fetches "/api/v1/systemInfo" on a background thread. The worker threads
 * never touch views; they send message codes to the handler instead: 202 and 201 for load success
 * and failure, 1 and 2 for rename success and failure. handleMessage then updates the UI. The
 * systemInfo field is shared across these threads: the load fills it, a successful rename changes
 * its deviceName, and onClick and the 201 case read it.
 */
package com.pelvevik.autorun.frp.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventText;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;

import de.greenrobot.event.EventBus;

import android.support.annotation.NonNull;

import net.lorvalor.ContainerApi;

import app.device.ServerConfig;

import org.json.JSONObject;

public class FrpBoxDetailInfoDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private AlertDialog loadingDialog;
    private String baseUrl;
    /**
     * Message code sent after a successful rename; handleMessage matches it as the literal case 1,
     * so the two values must stay equal.
     */
    private final int noticeCode = 1;
    /**
     * Message code sent when a rename fails; handleMessage matches it as the literal case 2.
     */
    private final int errorCode = 2;
    private TextView deviceIdText;
    private TextView deviceIpText;
    private TextView platformText;
    private TextView firewareVisionText;
    private TextView cpuRateText;
    private TextView cpuTempText;
    private TextView memoryTotalText;
    private TextView memoryRemainText;
    private TextView diskTotalText;
    private TextView diskRemainText;
    private View modifyNameView;
    private TextView systemManagerVersionText;
    private TextView nameText;
    private View contentLayout;
    /**
     * Set by the worker while a system-info request runs, so a second loadSystemInfo call, such as
     * a retry tap, returns early instead of starting a parallel request. It is cleared in finally,
     * so a failed request cannot leave it set.
     */
    private boolean isLoading = false;
    /**
     * Null until the first successful load. onClick ignores rename taps while it is null, and the
     * 201 case uses a non-null value to keep showing data that was already loaded.
     */
    private ServerConfig.SystemInfo systemInfo;
    private static final String TAG5 = FrpBoxDetailInfoDialogFragment.class.getSimpleName();

    public FrpBoxDetailInfoDialogFragment() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_frpbox_detail_info_layout;
    }

    @Override
    protected void initViews(View rootView) {
        initViews();
        // Passing true shows the loading view and marks any failure message with arg1 = 1, so
        // handleMessage toasts the error.
        loadSystemInfo(true);
    }

    /**
     * bShowLoading drives two things: whether the loading view is shown, and whether failure
     * messages carry arg1 = 1. In handleMessage, arg1 = 1 is the only case that shows a failure
     * toast.
     */
    private void loadSystemInfo(final boolean bShowLoading) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading view is shown before the isLoading check, so a repeated call still shows it
        // while the request already running finishes and reports through handleMessage.
        if (bShowLoading) {
            showLoading();
        }
        if (isLoading) {
            Logger.log(TAG5, "has a running Thread loading");
            return;
        }
        HttpHelper.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    isLoading = true;
                    String api = baseUrl + "/api/v1/systemInfo";
                    String data = ContainerApi.getContainerInfo(api, "");
                    Logger.log(TAG5, "data=" + data);
                    // A null response counts as a load failure (201) with no obj, so handleMessage
                    // falls back to the generic load_data_fail text.
                    if(data == null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 201;
                        if (bShowLoading) {
                            msg.arg1 = 1;
                        }
                        handler.sendMessage(msg);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(data);
                    // getString throws if "code" is missing; the reply then lands in the catch and
                    // is reported as a failure.
                    String comment = jsonObject.getString("code");
                    if (ContainerApi.isSuccessString(comment)) {
                        // systemInfo is assigned on the worker thread before 202 is sent, so the
                        // handler renders the fresh value.
                        systemInfo = ServerConfig.SystemInfo.fromJson(TAG5, jsonObject.getJSONObject("data"));
                        Message msg = handler.obtainMessage();
                        msg.what = 202;
                        handler.sendMessage(msg);
                    } else {
                        // The server's "msg" travels in obj so the toast can show the server's own
                        // text. The code is then passed to redirectOnLoginCodeAlt.
                        Object msg = JsonUtils.getJsonValue("msg", jsonObject);
                        Message messageEntity = handler.obtainMessage();
                        messageEntity.what = 201;
                        messageEntity.obj = msg;
                        if (bShowLoading) {
                            messageEntity.arg1 = 1;
                        }
                        handler.sendMessage(messageEntity);
                        UserInfo.redirectOnLoginCodeAlt(activity, comment);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage();
                    msg.what = 201;
                    if (bShowLoading) {
                        msg.arg1 = 1;
                    }
                    handler.sendMessage(msg);
                } finally {
                    isLoading = false;
                }
            }
        });
    }

    /**
     * Binds views from contentView and wires listeners. An exception only prints a stack trace,
     * which leaves the later fields null.
     */
    private void initViews() {
        try {
            contentLayout = contentView.findViewById(R.id.contentLay);
            systemManagerVersionText = contentView.findViewById(R.id.systemManagerVersion);
            nameText = contentView.findViewById(R.id.name);
            modifyNameView = contentView.findViewById(R.id.modifyName);
            deviceIdText = contentView.findViewById(R.id.deviceId);
            deviceIpText = contentView.findViewById(R.id.deviceIp);
            platformText = contentView.findViewById(R.id.platform);
            firewareVisionText = contentView.findViewById(R.id.firewareVision);
            cpuRateText = contentView.findViewById(R.id.cpuRate);
            cpuTempText = contentView.findViewById(R.id.cpuTemp);
            memoryTotalText = contentView.findViewById(R.id.memoryTotal);
            memoryRemainText = contentView.findViewById(R.id.memoryRemain);
            diskTotalText = contentView.findViewById(R.id.diskTotal);
            diskRemainText = contentView.findViewById(R.id.diskRemain);

            // Retry hides the fail view and reloads with the loading view and error toasts
            // enabled.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadSystemInfo(true);
                }
            });
            loadAnimView.setEmptyClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSystemInfo(true);
                }
            });
            // Both the name text and the modify view route to onClick, which opens the rename
            // dialog.
            nameText.setOnClickListener(this);
            modifyNameView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a blocking "please wait" dialog, then posts {"deviceName": deviceName} to
     * "/api/v1/systemInfo/deviceName" in the background. It always ends with noticeCode or
     * errorCode, and both handler cases dismiss loadingDialog.
     */
    private void updateDeviceName(final String deviceName) {
        loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);

        HttpHelper.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    try {
                        JSONObject postData = new JSONObject();
                        postData.put("deviceName", deviceName);
                        String api = baseUrl + "/api/v1/systemInfo/deviceName";
                        String data = ContainerApi.postForm(api, postData.toString());
                        Logger.log(TAG5, "data=" + data);
                        if (data == null) {
                            handler.sendEmptyMessage(errorCode);
                            return;
                        }

                        JSONObject jsonObject = new JSONObject(data);
                        String code = jsonObject.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            // The local copy changes only after the server confirms, so case 1 can
                            // show the new name without fetching again.
                            systemInfo.deviceName = deviceName;
                            Message msg = handler.obtainMessage();
                            msg.what = noticeCode;
                            handler.sendMessage(msg);
                        } else {
                            // Unlike the load path, "msg" is read with getString, so an error
                            // reply without "msg" throws into the catch and sends errorCode with
                            // no text.
                            String msg = jsonObject.getString("msg");
                            Message messageEntity = handler.obtainMessage();
                            messageEntity.what = errorCode;
                            messageEntity.obj = msg;
                            handler.sendMessage(messageEntity);
                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(errorCode);
                    }
                } catch (Throwable e) {
                    throw e;
                }
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive after the activity is destroyed are dropped, so no toast or
            // view update reaches a dead activity.
            if (NetworkUtils.isActivityDestroyed(activity)) {
                return;
            }

            int what = msg.what;
            switch (what){
                case 1:
                    DialogUtils.dismiss(loadingDialog);
                    // Shows the confirmed name and posts an EventText carrying it on the default
                    // EventBus, so subscribers elsewhere can refresh.
                    nameText.setText(systemInfo.deviceName);
                    EventBus.getDefault().post(new EventText(systemInfo.deviceName));
                    break;
                case 2: {
                    DialogUtils.dismiss(loadingDialog);
                    Object object = msg.obj;
                    Toast toast;
                    // Chooses the toast text: a null or empty obj gives save_fail, otherwise the
                    // server's message. For example, obj "" shows save_fail.
                    if (object == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                    } else {
                        String strObject = (String) object;
                        if (TextUtils.isEmpty(strObject)) {
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(), strObject, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                }
                    break;
                case 201: {
                    cancelLoading();
                    // Only loads started with bShowLoading true toast their failure; other loads
                    // fail silently apart from the log.
                    if (msg.arg1 == 1) {
                        Object object = msg.obj;
                        Toast toast;
                        if (object == null) {
                            toast = Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT);
                        } else {
                            String strObject = (String) object;
                            toast = Toast.makeText(activity, strObject, Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    }
                    Logger.log(TAG5, "获取失败");
                    // When earlier data exists, the view keeps showing it and nothing more
                    // happens. Otherwise hideLoading runs, followed by an extra no_network toast
                    // if the network is now down.
                    if (systemInfo != null) {
                        return;
                    }
                    hideLoading();
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                break;
                case 202: {
                    cancelLoading();
                    // cpuPercent gets "%" appended, and the memory and disk values get a "GB"
                    // suffix by string concatenation; for example, memTotal 4 displays as "4GB".
                    if (systemInfo != null) {
                        systemManagerVersionText.setText(systemInfo.version);
                        nameText.setText(systemInfo.deviceName);
                        deviceIdText.setText(systemInfo.deviceId);
                        deviceIpText.setText(systemInfo.ip);
                        platformText.setText(systemInfo.platform);
                        firewareVisionText.setText(systemInfo.sysVersion);
                        cpuRateText.setText(systemInfo.cpuPercent);
                        cpuRateText.append("%");
                        cpuTempText.setText(systemInfo.cpuTemp);
                        memoryTotalText.setText(systemInfo.memTotal + "GB");
                        memoryRemainText.setText(systemInfo.memFree + "GB");
                        diskTotalText.setText(systemInfo.diskTotal + "GB");
                        diskRemainText.setText(systemInfo.diskFree + "GB");
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.modifyName || id == R.id.name) {
            if (systemInfo == null) {
                return;
            }
            // The input dialog is prefilled with the current name. Empty input keeps the dialog
            // open and shows a hint toast; non-empty input dismisses it and starts
            // updateDeviceName.
            DialogUtils.showInputDialog(activity, getString(R.string.please_input_device_name), systemInfo.deviceName, new DialogUtils.ZDialogInputCallback() {

                @Override
                public void onConfirm(View confirmView, AlertDialog alertDialog, String inputText) {
                    if (TextUtils.isEmpty(inputText)) {
                        Toast.makeText(activity, R.string.please_input_device_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    alertDialog.dismiss();
                    updateDeviceName(inputText);
                }

                @Override
                public void onCancel(View cancelView, AlertDialog alertDialog) {
                    alertDialog.dismiss();
                }
            });
        }

    }

    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);

        Bundle args = getArguments();
        baseUrl = "http://" + args.getString("host") + ":" + args.getString("port");
    }
}
