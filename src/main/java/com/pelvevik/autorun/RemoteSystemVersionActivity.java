/*
 * Shows a device's current remote firmware version and a list of versions it can move to, and
 * sends the chosen version to the server. The list holds upgrades by default, or downgrades when
 * the activity is opened with the downgrade flag. onCreate reads the extras, builds the title bar,
 * list and header, then loadVersions fetches data on a worker thread and fills currentFirmware and
 * otherFirmwareList. The result comes back as a message to handleMessage on the UI thread, which
 * binds the data or shows the failure view. Picking a list item opens a confirm dialog whose OK
 * button runs updateFirmware, whose result also returns as a message. In upgrade mode the right
 * title button opens a second instance in downgrade mode for a result; when that instance succeeds
 * it sets RESULT_OK, finishes, and makes this one finish too.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.FirmwareListAdapter;
import com.pelvevik.autorun.bean.FirmwareInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * Implements MessageListener so that messageHandler can deliver worker-thread results to
 * handleMessage, where all view updates after a load or an update take place.
 */
public class RemoteSystemVersionActivity extends BaseSwipeBackActivity implements MessageListener {
    /** 类名 **/
    private final String TAG = RemoteSystemVersionActivity.class.getSimpleName();

    /** 设备ID **/
    private static final String DEVICE_ID_EXTRA = "device_id";
    /**
     * Extra key for the mode flag: true selects the downgrade list and texts. readIntent reads it
     * with a default of false, so a missing extra means upgrade mode.
     */
    private static final String IS_DOWN_EXTRA = "is_down";
    /**
     * Sent with every server call ("list" and "add"). It stays null if the extra is missing or
     * readIntent fails.
     */
    private String deviceId;
    /** 是否降级 **/
    private boolean isDowngrade;

    /**
     * Used only for the downgrade instance started by startForResult. onActivityResult checks it
     * to tell that child's RESULT_OK apart from other results.
     */
    private static final int REQUEST_CODE = 0x03E9;

    private TextView titleView;
    private View backButton;
    private TextView rightButton;
    private View listLayout;
    private ListView listView;
    private View headerView;
    private AlertDialog waitDialog;
    private TextView currentVersionView;
    private ImageView arrowView;
    private View versionContentView;
    private TextView featureView;
    private TextView versionView;
    private TextView dateView;
    private TextView otherVersionView;
    private CommonLoadAnimView loadView;

    /** 消息ID **/
    private final int MSG_LOAD_OK = 1;
    /**
     * A MSG_LOAD_FAIL or MSG_UPDATE_FAIL message may carry the server's "msg" string in obj.
     * handleMessage toasts it only when it is a String.
     */
    private final int MSG_LOAD_FAIL = 2;
    private final int MSG_UPDATE_OK = 3;
    private final int MSG_UPDATE_FAIL = 4;

    /** 当前版本 **/
    private FirmwareInfo currentFirmware;

    /** 其他版本 **/
    private List<FirmwareInfo> otherFirmwareList;

    /**
     * Carries worker-thread results to handleMessage. refreshListLayout also uses it as a plain
     * Handler to post layout work onto the UI thread.
     */
    private WeakHandler messageHandler = new WeakHandler(this);
    
    /**
     * With no network, it sends MSG_LOAD_FAIL with no obj, so the fail view appears with only the
     * no-network toast and no server message.
     */
    private void loadVersions() {
        if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            messageHandler.sendEmptyMessage(MSG_LOAD_FAIL);
            return;
        }

        // Shows the loading view before the thread starts. MSG_LOAD_OK hides it again, while a
        // failure replaces it with the fail view, whose retry calls this method again.
        showLoading();
        new Thread() {
            @Override
            public void run() {
                try {
                    // "list" asks for version data, so no target version is passed.
                    String data = ServerApi.getDeviceFirmware("list", deviceId,
                            null);
                    Logger.e(TAG, "get detail fireware data:" + data);
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject dataJson = new JSONObject(data);
                        String code = JsonUtils.getString("code", dataJson);
                        // Any code other than "200", including a missing code, counts as a
                        // failure. The server message is sent first, then redirectOnLoginCodeAlt
                        // gets the code so it can react to login-related codes.
                        if (!"200".equals(code)) {
                            String msg = JsonUtils.getString("msg", dataJson);
                            Message msgObj = messageHandler.obtainMessage();
                            msgObj.what = MSG_LOAD_FAIL;
                            msgObj.obj = msg;
                            messageHandler.sendMessage(msgObj);

                            UserInfo.redirectOnLoginCodeAlt(RemoteSystemVersionActivity.this, code);
                            return;
                        }

                        JSONObject datasJson = JsonUtils.getJSONObject("data", dataJson);
                        // 当前版本
                        JSONObject curJSon = JsonUtils.getJSONObject("cur", datasJson);
                        // May yield null. In that case bindData hides the whole header, including
                        // the other-versions caption.
                        currentFirmware = FirmwareInfo.parse(TAG, curJSon);

                        // A new list is made on each load, so a retry replaces the old entries
                        // instead of adding to them. These fields are written here on the worker
                        // thread and read by bindData only after MSG_LOAD_OK arrives.
                        otherFirmwareList = new ArrayList<>();

                        // 降级或升级列表
                        String upDown;
                        // The mode picks the JSON array key: "down" in downgrade mode, "up"
                        // otherwise.
                        if (isDowngrade) {
                            upDown = "down";
                        } else {
                            upDown = "up";
                        }
                        // 其他版本
                        JSONArray upJsons = JsonUtils.getJSONArray(upDown, datasJson);
                        // A missing array leaves the list empty. For example, if "up" holds three
                        // objects and the second parses to null, the list ends up with the first
                        // and third.
                        for (int i = 0; upJsons != null && i < upJsons.length(); i++) {
                            // An element that is not a JSONObject throws ClassCastException here.
                            // The catch below then ends the load with MSG_LOAD_FAIL.
                            JSONObject item = (JSONObject) upJsons.opt(i);
                            FirmwareInfo fwInfo = FirmwareInfo.parse(TAG, item);
                            if(fwInfo != null) {
                                otherFirmwareList.add(fwInfo);
                            }
                        }

                        messageHandler.sendEmptyMessage(MSG_LOAD_OK);
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on an empty response or on any exception, such as bad JSON, so the UI
                // always leaves the loading state.
                messageHandler.sendEmptyMessage(MSG_LOAD_FAIL);
            }
        }.start();
    }

    /**
     * 读取传递过来的参数
     */
    private void readIntent() {
        // Errors are only printed, so the activity keeps running with a null deviceId and upgrade
        // mode.
        try {
            Intent intent = getIntent();
            deviceId = intent.getStringExtra(DEVICE_ID_EXTRA);
            isDowngrade = intent.getBooleanExtra(IS_DOWN_EXTRA, false);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化ListView头部视图
     */
    private void initListHeader() {
        try {
            LayoutInflater headInflater = LayoutInflater.from(this.getApplicationContext());
            // Inflated against listView with attachToRoot false so it gets list layout params.
            // This needs initViews to assign listView first, which it does before calling this
            // method.
            headerView = headInflater.inflate(R.layout.remote_system_version_listview_head, this.listView, false);
            currentVersionView = headerView.findViewById(R.id.tvCurVersion);
            arrowView = headerView.findViewById(R.id.ivArrow);
            versionContentView = headerView.findViewById(R.id.llVersionContent);
            featureView = headerView.findViewById(R.id.tvVersionFeature);
            versionView = headerView.findViewById(R.id.tvVersion);
            dateView = headerView.findViewById(R.id.tvDate);
            otherVersionView = headerView.findViewById(R.id.tvOtherVersion);

            // The header is added before bindData calls setAdapter, so it shows above the firmware
            // rows.
            listView.addHeaderView(headerView);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化顶部
     */
    private void initTitleBar() {
        try {
            titleView = findViewById(R.id.head_title);
            backButton = findViewById(R.id.head_back);
            rightButton = findViewById(R.id.head_button);
            titleView.setText(R.string.remote_system_version);
            // The downgrade button exists only in upgrade mode, so downgrade screens nest at most
            // one level deep.
            if (isDowngrade) {
                rightButton.setVisibility(View.INVISIBLE);
            } else {
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.down_device_remote_system);
                rightButton.setTextColor(getResources().getColor(R.color.main_fuzhu_top_head_right_button_text_color));
            }

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a downgrade instance for a result. If that instance succeeds,
                    // onActivityResult closes this one as well.
                    RemoteSystemVersionActivity.startForResult(RemoteSystemVersionActivity.this, deviceId, true);
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // The title bar has its own try block, so a failure there does not stop the list and load
        // view from being set up.
        initTitleBar();

        try {
            listLayout = findViewById(R.id.listLay);
            listView = findViewById(R.id.listView);
            loadView = findViewById(R.id.common_loadview);
            // The retry button on the fail view runs the full load again.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadVersions();
                }
            });

            initListHeader();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新固件
     */
    private void updateFirmware(final FirmwareInfo info) {
        // Without network it returns before the wait dialog is shown, so no message is sent and
        // nothing needs dismissing.
        if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Kept in a field so that handleMessage can dismiss it on either MSG_UPDATE_OK or
        // MSG_UPDATE_FAIL.
        waitDialog = DialogUtils.showWaitDialog(this, R.string.please_wait);

        new Thread() {
            @Override
            public void run() {
                try {
                    // "add" submits the chosen target version for this device.
                    String add = ServerApi.getDeviceFirmware("add", deviceId, info.version);
                    Logger.e(TAG, "update detail fireware data:" + add);

                    if (!TextUtils.isEmpty(add)) {
                        JSONObject addJson = new JSONObject(add);
                        String addCode = JsonUtils.getString("code", addJson);
                        if ("200".equals(addCode)) {
                            messageHandler.sendEmptyMessage(MSG_UPDATE_OK);
                            return;
                        }
                        else {
                            String msg = JsonUtils.getString("msg", addJson);
                            Message msgObj = messageHandler.obtainMessage();
                            msgObj.what = MSG_UPDATE_FAIL;
                            msgObj.obj = msg;
                            messageHandler.sendMessage(msgObj);

                            UserInfo.redirectOnLoginCodeAlt(RemoteSystemVersionActivity.this, addCode);
                            return;
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                // Reached on an empty response or an exception. The message has no obj, so
                // handleMessage shows the mode-specific failure text instead of a server message.
                messageHandler.sendEmptyMessage(MSG_UPDATE_FAIL);
            }
        }.start();
    }

    /**
     * 刷新列表
     */
    private void refreshListLayout() {
        try {
            Handler handler = messageHandler;
            if (handler != null) {
                // Posted to run on the UI thread after the current click handling, so the expanded
                // or collapsed content is measured again. It does nothing if listLayout was never
                // found.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listLayout != null) {
                            listLayout.requestLayout();
                            listLayout.forceLayout();
                            listLayout.invalidate();
                        }
                    }
                });
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示确定窗口
     */
    private void showConfirmDialog(final FirmwareInfo firmware) {
        try {
            // The custom view is set on the dialog window only after show() below, because
            // AlertDialog installs its own layout while it is being shown.
            final AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());
            View view = inflater.inflate(R.layout.dlg_operate_device_fireware, null);

            TextView msgView = view.findViewById(R.id.dlg_title);
            TextView msg1View = view.findViewById(R.id.dlg_msg);
            TextView msg2View = view.findViewById(R.id.dlg_msg2);
            TextView closeBtn = view.findViewById(R.id.dlg_cancel);
            TextView okBtn = view.findViewById(R.id.dlg_confirm);
            View topCloseBtn = view.findViewById(R.id.dlg_close);

            msgView.setText(R.string.tips);
            if (isDowngrade) {
                msg1View.setText(R.string.operate_device_fireware_degrade_des);
            }
            else {
                msg1View.setText(R.string.operate_device_fireware_update_des);
            }
            msg2View.setText(R.string.operate_device_fireware_des);

            // The top close button is hidden but still gets a dismiss listener.
            topCloseBtn.setVisibility(View.INVISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                    }
                }
            });
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the update, which shows the wait dialog, and then closes the confirm
                    // dialog.
                    updateFirmware(firmware);

                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                    }
                }
            });

            topCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                    }
                }
            });

            confirmDialog.show();
            Window confirmWindow = confirmDialog.getWindow();
            confirmWindow.setGravity(Gravity.CENTER);
            confirmWindow.setContentView(view);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转
     */
    private static void startForResult(Activity activity, String deviceId, boolean isDownStep) {
        // Used only for the downgrade child, whose success result makes the caller finish. A null
        // activity is ignored.
        if (activity != null) {
            Intent intent = new Intent(activity, RemoteSystemVersionActivity.class);
            intent.putExtra(DEVICE_ID_EXTRA, deviceId);
            intent.putExtra(IS_DOWN_EXTRA, isDownStep);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * 跳转
     */
    public static void start(Activity activity, String deviceId) {
        // The public entry point always opens upgrade mode and does not wait for a result.
        launch(activity, deviceId, false);
    }

    /**
     * 跳转，不等待结果
     */
    private static void launch(Activity activity, String deviceId, boolean isDownStep) {
        if (activity != null) {
            Intent intent = new Intent(activity, RemoteSystemVersionActivity.class);
            intent.putExtra(DEVICE_ID_EXTRA, deviceId);
            intent.putExtra(IS_DOWN_EXTRA, isDownStep);
            activity.startActivity(intent);
        }
    }

    /**
     * 显示加载动画
     */
    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    /**
     * 隐藏加载动画
     */
    private void hideLoading() {
        if (loadView != null) {
            loadView.hideLoading();
        }
    }

    /**
     * 绑定数据
     */
    private void bindData() {
        // Errors are only printed, so a failed bind leaves the list as it was.
        try {
            if (currentFirmware != null) {
                headerView.setVisibility(View.VISIBLE);
                currentVersionView.setText(String.format(this.getString(R.string.system_current_version_code),
                        currentFirmware.version));
                featureView.setText(currentFirmware.feature);
                versionView.setText(String.format(this.getString(R.string.system_version_code2), currentFirmware.version));
                dateView.setText(String.format(this.getString(R.string.system_version_date), currentFirmware.date));
                // The expanded state is kept on the FirmwareInfo object, so binding again restores
                // what the user last chose.
                if (currentFirmware.expanded) {
                    versionContentView.setVisibility(View.VISIBLE);
                    arrowView.setImageResource(R.drawable.remote_system_version_up_arrow);
                }
                else {
                    versionContentView.setVisibility(View.GONE);
                    arrowView.setImageResource(R.drawable.remote_system_version_down_arrow);
                }
                arrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click flips the content visibility, the arrow and the stored flag
                        // together, so they stay in sync.
                        if (currentFirmware.expanded) {
                            versionContentView.setVisibility(View.GONE);
                            arrowView.setImageResource(R.drawable.remote_system_version_down_arrow);
                            currentFirmware.expanded = false;
                        }
                        else {
                            versionContentView.setVisibility(View.VISIBLE);
                            arrowView.setImageResource(R.drawable.remote_system_version_up_arrow);
                            currentFirmware.expanded = true;
                        }

                        // The list is told to lay out again because the header changed height.
                        refreshListLayout();
                    }
                });

            } else {
                headerView.setVisibility(View.GONE);
            }

            ListAdapter listAdapter;
            // 其他版本
            if(otherFirmwareList != null && otherFirmwareList.size() > 0) {
                if (isDowngrade) {
                    otherVersionView.setText(R.string.update_other_version2);
                }
                else {
                    otherVersionView.setText(R.string.update_other_version1);
                }

                listAdapter = new FirmwareListAdapter(this.getApplicationContext(), otherFirmwareList, isDowngrade);
                ((FirmwareListAdapter) listAdapter).setOnItemActionListener(new FirmwareListAdapter.OnItemActionListener() {
                    @Override
                    public void onItemClick(View view, FirmwareInfo info) {
                        // 展示确认窗口
                        showConfirmDialog(info);
                    }

                    @Override
                    public void onLayoutChanged() {
                        // 刷新列表
                        refreshListLayout();
                    }
                });
                this.listView.setAdapter(listAdapter);
            }
            else {
                if (isDowngrade) {
                    otherVersionView.setText(R.string.no_update_other_version2);
                }
                else {
                    otherVersionView.setText(R.string.no_update_other_version1);
                }

                // A null or empty list still gets an adapter, but with no item listener. The
                // caption shows the text for no other versions.
                listAdapter = new FirmwareListAdapter(this.getApplicationContext(), otherFirmwareList, isDowngrade);
                this.listView.setAdapter(listAdapter);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Messages that arrive after the activity is destroyed are dropped, so no views or
            // dialogs are touched.
            if (NetworkUtils.isActivityDestroyed(this)) {
                return;
            }

            switch (msg.what) {
                case MSG_LOAD_OK:
                    hideLoading();
                    bindData();
                    break;

                case MSG_LOAD_FAIL:
                    // This shows a server message only when obj holds one. No-network and
                    // exception failures show just the fail view.
                    loadView.showFailView();
                    if (msg.obj != null && (msg.obj instanceof String)) {
                        Toast.makeText(this.getApplicationContext(), (String) (msg.obj), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case MSG_UPDATE_OK:
                    DialogUtils.dismissDialog(waitDialog);
                    waitDialog = null;
                    if(isDowngrade) {
                        Toast.makeText(this.getApplicationContext(), R.string.modify_device_remote_system_version_succ2, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(this.getApplicationContext(), R.string.modify_device_remote_system_version_succ1, Toast.LENGTH_SHORT).show();
                    }

                    // Only the downgrade child reports RESULT_OK, so that its parent upgrade
                    // screen closes. Both modes finish on success.
                    if (isDowngrade) {
                        setResult(RESULT_OK);
                    }
                    finish();
                    break;

                case MSG_UPDATE_FAIL:
                    DialogUtils.dismissDialog(waitDialog);
                    waitDialog = null;
                    if (msg.obj != null && (msg.obj instanceof String)) {
                        Toast.makeText(this.getApplicationContext(), (String) (msg.obj), Toast.LENGTH_SHORT).show();
                    }
                    else if (isDowngrade) {
                        Toast.makeText(this.getApplicationContext(), R.string.modify_device_remote_system_version_fail2, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(this.getApplicationContext(), R.string.modify_device_remote_system_version_fail1, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This closes this screen when the downgrade child it started reports success.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntent must run before initViews, because the title bar depends on isDowngrade.
        // initViews must run before loadVersions, because without loadView showLoading does
        // nothing.
        setContentView(R.layout.activity_remote_system_version);

        // 读取传递过来的参数
        readIntent();

        // 初始化视图
        initViews();

        // 加载版本信息
        loadVersions();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // These analytics session calls are paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
