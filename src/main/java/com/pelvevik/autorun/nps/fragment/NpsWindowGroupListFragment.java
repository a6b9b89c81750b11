/*
 * Shows one group's windows as a grid loaded from the server and lets the user rename, delete or
 * bind each window. Each network action runs on a background runnable that reports back by posting
 * a MSG_ code to the handler, and handleMessage then updates the list, dialogs and toasts. Binding
 * is a chain: the option menu loads the user's devices, then a chosen device's hosts, then a
 * chosen host's remote devices, and finally posts the bind. Fields such as bindWindow,
 * selectedDevice and bindDeviceDialog carry the chosen items between those steps. The first load
 * waits until both the view exists and the page is visible, and EventBus events from sibling pages
 * trigger reloads.
 */
package com.pelvevik.autorun.nps.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.ControlEvent;
import com.velmetia.eventinfo.bean.ModeEvent;
import com.velmetia.eventinfo.bean.TaskEvent;
import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.nps.NpsRequest;
import com.pelvevik.autorun.nps.adapter.BoundDeviceAdapter;
import com.pelvevik.autorun.nps.adapter.DeviceGalleryAdapter;
import com.pelvevik.autorun.nps.adapter.DeviceNameAdapter;
import com.pelvevik.autorun.nps.adapter.StringDeviceAdapter;
import com.pelvevik.autorun.recyclerview.decoration.GridSpacingItemDecoration;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import android.support.annotation.NonNull;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.cloud.ConnectInfo;
import app.cloud.GroupDevice;
import app.cloud.HostInfo;
import app.cloud.RemoteDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MessageListener so the handler built from this fragment delivers the background
 * results to handleMessage on the main thread; the View.OnClickListener override only reads the
 * clicked view's id and does nothing else.
 */
public class NpsWindowGroupListFragment extends Fragment implements View.OnClickListener, MessageListener {
    private static final String LOG_TAG = NpsWindowGroupListFragment.class.getSimpleName();

    /**
     * Bundle keys read by readArguments. A group id of "0" is treated specially by the EventBus
     * handlers below, which log it as the "all" page.
     */
    protected static final String ARG_ID = "id";
    protected static final String ARG_NAME = "name";

    private View rootView;
    private Activity activity;
    private String groupId;
    private String groupName;
    private NpsWindowGroupParentFragment.GroupProvider groupProvider;
    private CommonLoadAnimView loadView;
    private SuperRecyclerView recyclerView;
    private DeviceGalleryAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Total column setting, taken from the parent fragment when the view is built or from a
     * ModeEvent level. The grid span is one less than this, so a value of 4 gives 3 columns.
     */
    private int columnCount;

    /**
     * Result codes the background runnables send to the handler, mostly in success and failure
     * pairs. MSG_DEVICE_LIST is the success code of the user-device request, whose failure code is
     * MSG_DEVICE_ONE_FAILED.
     */
    private final int MSG_LIST_LOADED = 100;
    private final int MSG_LOAD_FAILED = 101;
    private final int MSG_DELETE_OK = 102;
    private final int MSG_DELETE_FAILED = 103;

    private final int MSG_UPDATE_OK = 104;
    private final int MSG_UPDATE_FAILED = 105;
    private final int MSG_DEVICE_LIST = 106;
    private final int MSG_DEVICE_ONE_FAILED = 107;
    private final int MSG_DEVICE_TWO_OK = 108;
    private final int MSG_DEVICE_TWO_FAILED = 109;
    private final int MSG_DEVICE_THREE_OK = 110;
    private final int MSG_DEVICE_THREE_FAILED = 111;
    private final int MSG_BIND_OK = 112;
    private final int MSG_BIND_FAILED = 113;

    /**
     * Built with this fragment as the listener; onDestroyView and onDestroy clear its queue so
     * results arriving after teardown are dropped.
     */
    private Handler handler = new WeakHandler(this);

    /**
     * True while a window-list request runs. It is set and cleared on the worker thread, and
     * loadWindowList returns early while it is set.
     */
    private boolean loading = false;
    /**
     * Holds only the most recently shown blocking dialog; each new request overwrites it, and
     * every handled message dismisses whatever it currently refers to.
     */
    private AlertDialog loadingDialog = null;
    /**
     * The device chosen in the first bind step. It is cleared when a new bind starts, then passed
     * to the host-list and remote-device queries and finally to bindNpsDevice.
     */
    private ConnectInfo selectedDevice;
    /**
     * The selection dialog of the bind flow; its dismiss listener nulls this field, which is why
     * later steps check it for null.
     */
    private SelectBindDeviceDialog bindDeviceDialog;
    /**
     * The window being bound, stored from the option menu before the device lookups begin and read
     * when the final remote device is picked.
     */
    private GroupDevice bindWindow;
    /**
     * Both flags must be true before lazyLoad fetches anything, because the visibility hint and
     * view creation can arrive in either order.
     */
    private boolean viewCreated = false;
    private boolean visibleToUser = false;

    /**
     * 绑定云端设备
     */
    private void bindNpsDevice(final GroupDevice window, final ConnectInfo connect, final RemoteDevice remote) {
        // Posts the binding of a window to a remote device found through the chosen connection.
        // The dialog is shown on the calling thread before the background work starts, and the
        // handler dismisses it on either result.
        loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);

        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The form carries the window id, the remote's record id, the connection id
                    // and the remote's tcp and udp addresses. The remote's ip is the target for
                    // both ports.
                    Map<String, String> postData = new HashMap<>();
                    postData.put("wid", window.id);
                    postData.put("yun", remote.recordId);
                    postData.put("nps_id", connect.connectionId);
                    postData.put("tcp_port", remote.tcpAddress);
                    postData.put("tcp_target", remote.ip);
                    postData.put("udp_port", remote.udpAddress);
                    postData.put("udp_target", remote.ip);
                    String data = HttpHelper.postWithType("bind_window_yun", postData);
                    Logger.debug(LOG_TAG, "bind data=" + data);
                    // A null response falls through to the empty MSG_BIND_FAILED, whose toast uses
                    // the generic text. An exception such as a missing "code" or "msg" key, which
                    // getString throws, does the same.
                    if (data != null) {
                        JSONObject js = new JSONObject(data);
                        String code = js.getString("code");
                        if ("200".equals(code)) {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_BIND_OK;
                            handler.sendMessage(msg);
                        } else {
                            String errorMsg = js.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_BIND_FAILED;
                            msg.obj = errorMsg;
                            handler.sendMessage(msg);

                            // Runs on the background thread after the failure message is queued,
                            // passing the server code so login-related codes can be acted on.
                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        // Returning here keeps the generic failure message below from being sent
                        // in addition to the one already queued.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_BIND_FAILED);
            }
        });
    }

    /**
     * 删除
     */
    private void deleteWindow(final GroupDevice window, final int position) {
        // Deletes a window on the server. The adapter position, which counts the header row,
        // travels in arg1 so MSG_DELETE_OK can remove the list entry at position - 1 and animate
        // the row at position.
        loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject postData = new JSONObject();
                    postData.put("wid", window.id);
                    // Unlike the bind and device lookups, window operations go through NpsRequest
                    // with a JSON body and an action name ("del", "get", "update").
                    String data = NpsRequest.postWindow("del", postData);
                    Logger.debug(LOG_TAG, "data=" + data);
                    if (data != null) {
                        JSONObject js = new JSONObject(data);
                        String code = js.getString("code");
                        if ("200".equals(code)) {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DELETE_OK;
                            msg.arg1 = position;
                            handler.sendMessage(msg);
                        } else {
                            String errorMsg = js.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DELETE_FAILED;
                            msg.obj = errorMsg;
                            handler.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_DELETE_FAILED);
            }
        });
    }

    /**
     * 获取用户所有nps one 设备
     */
    private void loadUserDevices(boolean showDialog) {
        // First bind step: fetches every device registered to the user. When offline it only shows
        // a toast, so no dialog is opened and no request is sent.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (showDialog) {
            loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        }
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> postData = new HashMap<>();
                    String data = HttpHelper.postWithType("user_devid", postData);
                    Logger.debug(LOG_TAG, "nps one data=" + data);
                    if (data != null) {
                        JSONObject js = new JSONObject(data);
                        String code = js.getString("code");
                        if ("200".equals(code)) {
                            ArrayList<ConnectInfo> connectInfos = new ArrayList<>();
                            String array = js.getString("data");
                            // A literal "[]" payload skips parsing, so an empty list is still sent
                            // as a success. The handler turns that case into the no_device toast.
                            // Entries that fromJson returns as null are dropped.
                            if (!"[]".equals(array)) {
                                JSONArray jsonArray = js.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                                    ConnectInfo connectInfo = ConnectInfo.fromJson(LOG_TAG, jsonObject);
                                    if (connectInfo != null) {
                                        connectInfos.add(connectInfo);
                                    }
                                }
                                Logger.debug(LOG_TAG, "list size=" + connectInfos.size());
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_LIST;
                            msg.obj = connectInfos;
                            handler.sendMessage(msg);
                        } else {
                            String errorMsg = js.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_ONE_FAILED;
                            msg.obj = errorMsg;
                            handler.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_DEVICE_ONE_FAILED);
            }
        });
    }

    /**
     * 获取终端列表
     */
    private void loadDeviceTerminals(boolean showDialog, final ConnectInfo connectInfo, final String terminal) {
        // Third bind step: asks for the remote devices behind the chosen device and host, sending
        // the device's devId and the host string picked in step two as deviceId.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (showDialog) {
            loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        }
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> postData = new HashMap<>();

                    postData.put("devid", connectInfo.devId);
                    postData.put("deviceId", terminal);
                    String data = HttpHelper.postWithType("devid_host_term", postData);
                    Logger.debug(LOG_TAG, "nps three data=" + data);
                    if (data != null) {
                        JSONObject js = new JSONObject(data);
                        String code = JsonUtils.getStringValue("code", js);
                        if ("200".equals(code)) {
                            // The list holds RemoteDevice entries despite its name. Entries that
                            // fromJson returns as null are skipped, and an empty result still
                            // counts as success.
                            ArrayList<RemoteDevice> connectInfos = new ArrayList<>();
                            JSONArray jsonArray = js.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                                RemoteDevice connectInfo = RemoteDevice.fromJson(LOG_TAG, jsonObject);
                                if (connectInfo != null) {
                                    connectInfos.add(connectInfo);
                                }
                            }
                            Logger.debug(LOG_TAG, "list size=" + connectInfos.size());
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_THREE_OK;
                            msg.obj = connectInfos;
                            handler.sendMessage(msg);
                        } else {
                            String errorMsg = js.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_THREE_FAILED;
                            msg.obj = errorMsg;
                            handler.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_DEVICE_THREE_FAILED);
            }
        });
    }

    /**
     * 查询终端
     */
    private void loadDeviceHost(boolean showDialog, final ConnectInfo connectInfo) {
        // Second bind step: queries the hosts of the chosen device by its devId. The "data" field
        // is parsed as a single object into a HostInfo whose hostList feeds the next picker.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (showDialog) {
            loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        }
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> postData = new HashMap<>();
                    postData.put("devid", connectInfo.devId);
                    String data = HttpHelper.postWithType("devid_host", postData);
                    Logger.debug(LOG_TAG, "nps two data=" + data);
                    if (data != null) {
                        JSONObject js = new JSONObject(data);
                        String code = JsonUtils.getStringValue("code", js);
                        if ("200".equals(code)) {
                            JSONObject jsonObject = js.getJSONObject("data");
                            HostInfo hostInfo = HostInfo.fromJson(LOG_TAG, jsonObject);
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_TWO_OK;
                            msg.obj = hostInfo;
                            handler.sendMessage(msg);
                        } else {
                            String errorMsg = js.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_DEVICE_TWO_FAILED;
                            msg.obj = errorMsg;
                            handler.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_DEVICE_TWO_FAILED);
            }
        });
    }


    /**
     * 获取设备列表
     */
    private void loadWindowList(final boolean showDialog) {
        // Loads this group's windows. It first checks the network, then shows the loading view
        // even when a load is already running, and only then checks the loading flag. As a result,
        // a refresh during a running load shows the spinner but starts no second request.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (showDialog) {
            showLoading();
        }

        if (loading) {
            Logger.debug(LOG_TAG, "has a running Thread loading");
            return;
        }
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set inside the runnable rather than before starting it, so the flag only
                    // covers the time the request is actually executing.
                    loading = true;
                    JSONObject postData = new JSONObject();
                    postData.put("gid", groupId);
                    String data = NpsRequest.postWindow("get", postData);
                    Logger.debug(LOG_TAG, "data=" + data);
                    if (data != null) {
                        JSONObject js = new JSONObject(data);
                        String code = js.getString("code");
                        // On success, windows that fromJson returns as null are dropped and the
                        // list is sent. The early return still passes through finally, so loading
                        // is cleared on every path.
                        if ("200".equals(code)) {
                            JSONArray jsonArray = js.getJSONArray("data");
                            List<GroupDevice> list = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                                GroupDevice taskDevice = GroupDevice.fromJson(LOG_TAG, jsonObject);
                                if (taskDevice != null) {
                                    list.add(taskDevice);
                                }
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LIST_LOADED;
                            msg.obj = list;
                            handler.sendMessage(msg);
                            return;
                        } else {
                            // Of the non-200 codes, only force-login codes get a message here,
                            // with the login_invalid text. The toast flag in arg1 and the redirect
                            // are applied only for user-visible loads (showDialog). Other codes
                            // fall through to the generic failure below.
                            if (UserInfo.isForceLoginCode(code)) {
                                Message msg = handler.obtainMessage();
                                msg.what = MSG_LOAD_FAILED;
                                msg.obj = getString(R.string.login_invalid);
                                if (showDialog) {
                                    msg.arg1 = 1;
                                    UserInfo.redirectOnLoginCodeAlt(activity, code);
                                }
                                handler.sendMessage(msg);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared on every exit from the try, including early returns and exceptions,
                    // so the next loadWindowList call is not blocked.
                    loading = false;
                }
                // Generic failure, sent for a null response, an exception or an unhandled error
                // code. obj stays null, so handleMessage uses load_data_fail and toasts only when
                // arg1 is 1; the fail view is shown either way.
                Message msg = handler.obtainMessage();
                msg.what = MSG_LOAD_FAILED;
                if (showDialog) {
                    msg.arg1 = 1;
                }

                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The start index comes from indexOf, which matches by equals and gives -1 when info is not in
     * datas. A null info only logs.
     */
    private void goDeviceDetail(DeviceInfo info, ArrayList<DeviceInfo> datas) {
        if (info != null) {
            /* 友盟统计-设备详情页 */
            MobclickAgent.onEvent(activity, "device_detail");
            int currentIndex = datas.indexOf(info);
            DeviceDetailActivity.startDeviceDetail(activity, info, datas, currentIndex);
        } else {
            Logger.debug(LOG_TAG, "go device detail info is null");
        }
    }

    private boolean hasAdapter() {
        return adapter != null;
    }


    /**
     * If there are no arguments, the resulting exception is caught and groupId and groupName stay
     * as they were, which is null on a first creation.
     */
    private void readArguments() {
        try {
            Bundle args = getArguments();
            groupId = args.getString(ARG_ID);
            groupName = args.getString(ARG_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readColumnCount() {
        try {
            columnCount = NpsWindowGroupParentFragment.getColumnShowNum(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh reloads the list with the loading view shown, and load-more is disabled. The
     * decoration adds 8dp spacing with one header, which matches the single header row that item
     * clicks subtract from adapter positions.
     */
    private void initRecyclerView() {
        try {
            recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recyclerView);
            recyclerView.setRefreshEnabled(true);
            recyclerView.setLoadMoreEnabled(false);
            recyclerView.setLoadingListener(new SuperRecyclerView.LoadingListener() {
                @Override
                public void onLoadMore() {

                }

                @Override
                public void onRefresh() {
                    loadWindowList(true);
                }
            });
            recyclerView.setRefreshProgressStyle(22);
            recyclerView.setLoadingMoreProgressStyle(2);
            Context context = recyclerView.getContext();
            GridSpacingItemDecoration gridSpacingItemDecoration = new GridSpacingItemDecoration(DensityUtils.dp2px(context, 8), true);
            gridSpacingItemDecoration.setHeaderCount(1);
            gridSpacingItemDecoration.setFooterCount(0);
            recyclerView.addItemDecoration(gridSpacingItemDecoration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The load view starts invisible and only appears through showLoading, showDataEmpty or
     * showFailView.
     */
    private void initView() {
        try {
            initRecyclerView();
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadView.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the list only once per adapter: after the first successful load the adapter exists
     * and later visibility changes do nothing. Further reloads come from pull-to-refresh, EventBus
     * events or actions on this page.
     */
    private void lazyLoad() {
        try {
            Logger.debug(LOG_TAG, "lazyLoad:" + groupName);
            if (!viewCreated || !visibleToUser) {
                return;
            }
            if (hasAdapter()) {
                Logger.debug(LOG_TAG, groupName + "has list, cancel load");
                Logger.debug(LOG_TAG, adapter.toString());
                Logger.debug(LOG_TAG, "lazyLoad cancel");
                return;
            } else {
                Logger.debug(LOG_TAG, groupName + "start load");
                loadWindowList(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an input prefilled with the current name. An empty entry keeps the dialog open and
     * shows a toast. A whitespace-only entry passes, because isEmpty checks only the length.
     */
    private void showRenameDialog(final GroupDevice window, final int position) {
        DialogUtils.showInputDialog(activity, getString(R.string.input_window_name), window.name, new DialogUtils.DialogInputCallback() {
            @Override
            public void onCancel(View btn, AlertDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(View btn, AlertDialog dialog, String str) {
                if (TextUtils.isEmpty(str)) {
                    Toast.makeText(activity, R.string.input_window_name, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    renameWindow(str, window, position);
                }
            }
        });
    }

    /**
     * Builds a popup menu for the window at the given adapter position. Each child of the content
     * layout is tagged with its index, and taps are dispatched on that index.
     */
    private void showOptionMenu(final View anchor, final int position) {

        try {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;

            View popupView = getLayoutInflater().inflate(R.layout.popup_window_nps_window_opt_menu_layout, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);

            View arrow1 = popupView.findViewById(R.id.arrow1);
            View arrow2 = popupView.findViewById(R.id.arrow2);
            LinearLayout content = (LinearLayout) popupView.findViewById(R.id.content);
            int childCount = content.getChildCount();
            Logger.debug(LOG_TAG, "initPopupWindow: child count=" + childCount);
            for (int i = 0; i < childCount; i++) {
                View v = content.getChildAt(i);
                v.setTag(i);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int opt = Integer.parseInt(v.getTag().toString());
                            // The position includes the header row, so the data index is one less;
                            // position 1 is the first window.
                            final GroupDevice window = adapter.mData.get(position - 1);
                            // Only indices 0, 2 and 4 trigger an action; a tap on any other child
                            // just dismisses the popup.
                            switch (opt) {
                                case 0: {
                                    showRenameDialog(window, position);
                                }
                                break;
                                case 2: {
                                    deleteWindow(window, position);
                                }
                                break;
                                case 4: {
                                    // Starts a fresh bind: the target window is remembered and any
                                    // device left over from an earlier attempt is cleared before
                                    // the user-device list is requested.
                                    bindWindow = window;
                                    selectedDevice = null;
                                    loadUserDevices(true);
                                }
                                break;
                                default:
                                    break;
                            }
                            popupWindow.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The popup height is estimated in dp from the child count. With 5 children, 5 / 2 = 2
            // in integer division, so 32 + 5 + 60 = 97dp. The horizontal offset is 104dp minus
            // half the anchor width. For a 40px anchor at density 2 that gives 208 - 20 = 188px,
            // which lines the point 208px into the popup up with the anchor's center.
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int popupViewHeight = DensityUtils.dp2px(activity.getApplicationContext(), 32 + 5 + (childCount / 2) * 30);
            int arrowWidth = DensityUtils.dp2px(activity.getApplicationContext(), 104);
            int pos = arrowWidth - anchor.getWidth() / 2;

            // If the anchor's bottom plus the popup and the bottom menu's maximum height would
            // pass the screen height, the popup opens above the anchor. For example, 1700 + 194 +
            // 120 = 2014 is greater than 1920. The negative y offset cancels both the popup height
            // and the anchor height, because showAsDropDown measures from below the anchor.
            int anchorBottom = location[1] + anchor.getHeight();
            float popupWinMenuBottom = anchorBottom + popupViewHeight + getResources().getDimension(R.dimen.main_page_bottom_menu_max_height);
            if (popupWinMenuBottom > screenHeight) {
                arrow1.setVisibility(View.GONE);
                arrow2.setVisibility(View.VISIBLE);
                popupWindow.showAsDropDown(anchor, -pos, -popupViewHeight - anchor.getHeight());
            } else {
                arrow1.setVisibility(View.VISIBLE);
                arrow2.setVisibility(View.GONE);
                popupWindow.showAsDropDown(anchor, -pos, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        if (loadView != null) {
            loadView.showLoading();
        }
    }

    private void setLoadViewVisible(boolean show) {
        if (loadView != null) {
            loadView.showLoadingTransparent(show);
        }
    }

    /**
     * Plays a bound window. It requires a relay authKey containing '#' and a non-empty ip. The
     * authKey is split into user and password, and buildRtspUrl supplies the stream address.
     */
    private void startPlay(Activity fromActivity, GroupDevice item) {
        try {
            Logger.debug(LOG_TAG, "startPlay");
            GroupDevice.RelayInfo relayInfo = item.yunInfo;
            if (TextUtils.isEmpty(relayInfo.authKey) || !relayInfo.authKey.contains("#") || TextUtils.isEmpty(relayInfo.ip)) {
                Toast.makeText(fromActivity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(fromActivity, PlayerActivity.class);
            intent.putExtra("rtsp_url", item.buildRtspUrl());
            String[] split = relayInfo.authKey.split("#");
            // Only exactly two parts are accepted. "a#b" passes and "#b" passes as ["", "b"].
            // "a#b#c" yields three parts, and "a#" yields just ["a"] because split drops trailing
            // empty strings, so both fall to the failure toast.
            if (split != null && split.length == 2) {
                intent.putExtra("tokent_user", split[0]);
                intent.putExtra("tokent_pass", split[1]);
                intent.putExtra("control_port", relayInfo.udpPort);
                // Started from the passed activity with request code 1, using the relay's udp port
                // as the control port.
                fromActivity.startActivityForResult(intent, 1);
            } else {
                Logger.debug(LOG_TAG, "device token is valid");
                Toast.makeText(fromActivity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void hideLoading() {
        if (loadView != null) {
            loadView.hideLoading();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(LOG_TAG, "onActivityResult: requestCode=" + requestCode + " ,resultCode=" + resultCode);
    }

    /**
     * The stored activity is the context for dialogs, toasts, network checks and the destroyed
     * check in handleMessage.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            v.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers with EventBus once. The isRegistered guard matters because EventBus rejects a
     * second registration of the same subscriber.
     */
    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * The steps run in this order: read the arguments, inflate the view, read the column count,
     * find the views, rebuild any kept adapter, then mark the view created. lazyLoad comes last
     * because it returns early while viewCreated is still false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            readArguments();
            rootView = inflater.inflate(R.layout.fragment_nps_window_group_list_layout, container, false);
            readColumnCount();
            initView();
            // A recreated view gets the adapter kept from the earlier view.
            if (hasAdapter()) {
                setupAdapter(adapter.mData);
            }
            viewCreated = true;
            Logger.debug(LOG_TAG, "onCreateView 加载:" + groupName);
            lazyLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Unregisters from EventBus and drops queued messages. A runnable still running can enqueue
     * later, and handleMessage then bails out once the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A new grid manager is made on each call, so changing the span means rebuilding through
     * setupAdapter.
     */
    private void setupLayoutManager(int columnCount) {
        try {
            layoutManager = new GridLayoutManager(activity, columnCount);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the grid and a new adapter over the given list. The span is columnCount - 1, so a
     * columnCount of 3 gives 2 columns. When called with adapter.mData, the same list instance is
     * reused, so rows keep their objects.
     */
    private void setupAdapter(List<GroupDevice> data) {

        try {
            int spanCount = columnCount - 1;

            setupLayoutManager(spanCount);
            adapter = new DeviceGalleryAdapter(recyclerView.getContext(), data, spanCount);
            adapter.setOnItemClickListener(new SuperBaseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Logger.debug(LOG_TAG, "click " + position);
                    GroupDevice item = adapter.mData.get(position - 1);
                    // A window without relay info is not bound yet, so instead of playing it the
                    // user is asked to bind a device.
                    if (item.yunInfo != null) {
                        startPlay(activity, item);
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.please_bind_nps_deviec, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            adapter.setOnItemChildClickListener(new SuperBaseAdapter.OnRecyclerViewItemChildClickListener() {
                @Override
                public void onItemChildClick(SuperBaseAdapter helper, View view, int position) {

                    // The "more" button opens the option menu and a tap on the name opens rename
                    // directly; both pass the header-inclusive position.
                    if (view.getId() == R.id.more) {
                        Logger.debug(LOG_TAG, "click " + position);
                        showOptionMenu(view, position);
                    } else if (view.getId() == R.id.name) {
                        final GroupDevice window = adapter.mData.get(position - 1);
                        showRenameDialog(window, position);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改
     */
    private void renameWindow(final String newName, final GroupDevice window, final int position) {
        // Sends the new name for one window. On success the row at position is refreshed, and
        // sibling pages are told through an update event.
        loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject postData = new JSONObject();
                    postData.put("wid", window.id);
                    postData.put("name", newName);
                    String data = NpsRequest.postWindow("update", postData);
                    Logger.debug(LOG_TAG, "data=" + data);
                    if (data != null) {
                        JSONObject js = new JSONObject(data);
                        String code = js.getString("code");
                        if ("200".equals(code)) {
                            // The same GroupDevice instance is held in adapter.mData, so this
                            // assignment is what the refreshed row shows. It is set only once the
                            // server accepted the change.
                            window.name = newName;
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_UPDATE_OK;
                            msg.arg1 = position;
                            handler.sendMessage(msg);
                        } else {
                            String errorMsg = js.getString("msg");
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_UPDATE_FAILED;
                            msg.obj = errorMsg;
                            handler.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_UPDATE_FAILED);
            }
        });
    }

    /**
     * Does nothing while the list is scrolling or before the layout manager and adapter exist.
     * Otherwise it asks the adapter to load the image of each visible position, with both ends
     * included.
     */
    public void autoScreenShot() {
        Logger.debug(LOG_TAG, "autoScreenShoot");
        try {
            if (recyclerView != null && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getAdapter() != null && layoutManager != null) {
                int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();

                for (int i = firstItemPosition; i <= lastItemPosition; i++) {
                    if (adapter != null) {
                        adapter.autoLoadImage(recyclerView, i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only pending messages are dropped here. The adapter field survives, so a recreated view can
     * rebuild the grid from its data without reloading.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(LOG_TAG, "onHiddenChanged:" + hidden);
    }

    /**
     * Closes the analytics page that uses LOG_TAG as its name.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(LOG_TAG, "onPause");
        MobclickAgent.onPageEnd(LOG_TAG);
    }

    /**
     * Reloads in response to list changes announced by any page, and only once this page has an
     * adapter. Codes 2, 3 and 4 are posted here after a delete, rename or bind, with the sender's
     * groupId as the name. Code 1 reloads only the "0" page.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onRefreshNpsWindowList(ControlEvent control) {
        try {
            Logger.debug(LOG_TAG, "refreshNpsWindowList：" + control.getCode());
            if (hasAdapter()) {
                switch (control.getCode()) {
                    case 1: {
                        if ("0".equals(groupId)) {
                            Logger.debug(LOG_TAG, "all page refreshNpsWindowList: add");
                        } else {
                            return;
                        }
                    }
                    break;
                    // For codes 2 to 4, a reload happens when the sender is page "0" or this page
                    // is "0". A delete on group "5" posts (2, "5"): page "0" reloads, while pages
                    // "5" and "7" return, and page "5" has already removed the row itself.
                    case 2: {
                        if ("0".equals(control.getName())) {
                            Logger.debug(LOG_TAG, "page refreshNpsWindowList: delete from " + control.getName());
                        } else if ("0".equals(groupId)) {
                            Logger.debug(LOG_TAG, "page refreshNpsWindowList: delete from " + control.getName());
                        } else {
                            return;
                        }
                    }
                    break;
                    case 3: {
                        if ("0".equals(control.getName())) {
                            Logger.debug(LOG_TAG, "page refreshNpsWindowList: update from " + control.getName());
                        } else if ("0".equals(groupId)) {
                            Logger.debug(LOG_TAG, "page refreshNpsWindowList: update from " + control.getName());
                        } else {
                            return;
                        }
                    }
                    break;
                    case 4: {
                        if ("0".equals(control.getName())) {
                            Logger.debug(LOG_TAG, "page refreshNpsWindowList: bind from " + control.getName());
                        } else if ("0".equals(groupId)) {
                            Logger.debug(LOG_TAG, "page refreshNpsWindowList: bind from " + control.getName());
                        } else {
                            return;
                        }
                    }
                    break;
                    default: {
                        return;
                    }
                }
                loadWindowList(true);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any non-null TaskEvent reloads every page except "0", provided it has already loaded once.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onGroupChanged(TaskEvent taskEvent) {
        try {
            if (hasAdapter() && taskEvent != null && !"0".equals(groupId)) {
                Logger.debug(LOG_TAG, "refreshNpsWindowList group changed");
                loadWindowList(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the event reports isStateTwoOrThree, its level becomes the new column setting and the
     * grid is rebuilt over the current data without refetching.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onShowColumnChanged(ModeEvent modeEvent) {
        try {
            if (modeEvent != null) {
                if (modeEvent.isStateTwoOrThree()) {
                    Logger.debug(LOG_TAG, "refreshNpsWindowShowColumn");
                    columnCount = modeEvent.getLevel();
                    if (adapter != null) {
                        setupAdapter(adapter.mData);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setGroupListener(NpsWindowGroupParentFragment.GroupProvider listener) {
        this.groupProvider = listener;
    }

    /**
     * Ignored before the view exists; groupName is only written into log lines in this class.
     */
    protected void updateGroupName(String newGroupName) {
        Logger.debug(LOG_TAG, "updateGroupName, new =" + newGroupName);
        if (viewCreated) {
            groupName = newGroupName;
        }
    }

    /**
     * Becoming visible sets the flag and may trigger the first load. Becoming hidden only clears
     * the flag and leaves the loaded list in place.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if (this.getUserVisibleHint()) {
                visibleToUser = true;
                Logger.info(LOG_TAG, "setUserVisibleHint 懒加载:" + groupName);
                lazyLoad();
            } else {
                visibleToUser = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. Messages are ignored once the activity is destroyed. Otherwise
     * every message first hides the load view and dismisses the latest loading dialog, even one
     * opened by a different request.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityDestroyed(activity)) {
                return;
            }
            hideLoading();
            DialogUtils.dismissDialog(loadingDialog);
            switch (msg.what) {
                // Each successful load replaces the adapter rather than updating it, then shows
                // the empty view when no windows came back.
                case MSG_LIST_LOADED: {
                    recyclerView.completeRefresh();
                    List<GroupDevice> data = (List<GroupDevice>) msg.obj;
                    setupAdapter(data);
                    if (data.size() <= 0) {
                        loadView.showDataEmpty();
                    }
                }
                break;
                // Reloads this page and posts bind code 4 so the "0" page, or every page if this
                // one is "0", refreshes too.
                case MSG_BIND_OK: {
                    Toast.makeText(activity, R.string.bind_nps_device_succ, Toast.LENGTH_SHORT).show();
                    loadWindowList(true);
                    EventBus.getDefault().post(new ControlEvent(4, groupId));
                }
                break;
                case MSG_BIND_FAILED: {
                    Object obj = msg.obj;

                    if (obj == null) {
                        Toast.makeText(activity, R.string.bind_nps_device_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg = (String) obj;
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    Logger.debug(LOG_TAG, "bind device 失败");
                }
                break;
                // arg1 equal to 1 marks a user-visible load, so only then is a toast shown, using
                // the server text if one was attached. The fail view is shown and any existing
                // adapter is emptied in every case.
                case MSG_LOAD_FAILED: {
                    if (msg.arg1 == 1) {
                        Object obj = msg.obj;

                        if (obj == null) {
                            Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            String errorMsg = (String) obj;
                            Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    Logger.debug(LOG_TAG, "load window list fail");
                    loadView.showFailView();
                    if (adapter != null) {
                        adapter.setData(null);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
                // arg1 is the header-inclusive position, so the data entry at position - 1 is
                // removed and the row at position is animated. For example, position 1 removes
                // mData[0].
                case MSG_DELETE_OK: {
                    int position = msg.arg1;
                    adapter.mData.remove(position - 1);
                    adapter.notifyItemRemoved(position);
                    EventBus.getDefault().post(new ControlEvent(2, groupId));
                    if (adapter.mData.size() <= 0) {
                        loadView.showDataEmpty();
                    }
                }
                break;
                case MSG_DELETE_FAILED: {
                    Object obj = msg.obj;

                    if (obj == null) {
                        Toast.makeText(activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg = (String) obj;
                        if (TextUtils.isEmpty(errorMsg)) {
                            Toast.makeText(activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                // The name was already written into the shared GroupDevice on the worker thread,
                // so only the row needs redrawing before other pages are notified with code 3.
                case MSG_UPDATE_OK: {
                    int position = msg.arg1;
                    adapter.notifyItemChanged(position);
                    EventBus.getDefault().post(new ControlEvent(3, groupId));
                }
                break;
                case MSG_UPDATE_FAILED: {
                    Object obj = msg.obj;

                    if (obj == null) {
                        Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg = (String) obj;
                        if (TextUtils.isEmpty(errorMsg)) {
                            Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                // Opens the selection dialog over the user's devices. Picking one stores it, shows
                // it in the dialog and starts the host query. The dismiss listener nulls the
                // dialog field, so later results skip updating a closed dialog.
                case MSG_DEVICE_LIST: {
                    List<ConnectInfo> data = (List<ConnectInfo>) msg.obj;
                    if (data != null && data.size() > 0) {
                        final DeviceNameAdapter nameAdapter = new DeviceNameAdapter(activity.getApplicationContext(), data);
                        bindDeviceDialog = new SelectBindDeviceDialog().setNameAdapter(nameAdapter);
                        nameAdapter.setOnItemClickListener(new SuperBaseAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                Logger.debug(LOG_TAG, "click:" + position);
                                selectedDevice = nameAdapter.getItemAt(position);
                                bindDeviceDialog.setSelectedDevice(selectedDevice);
                                loadDeviceHost(true, selectedDevice);
                            }
                        });
                        bindDeviceDialog.setDismissListener(new SelectBindDeviceDialog.DismissListener() {
                            @Override
                            public void onDismiss() {
                                Logger.debug(LOG_TAG, "selectBindDeviceDialog dismiss");
                                bindDeviceDialog = null;
                            }
                        });
                        bindDeviceDialog.show(getFragmentManager(), "NpsOne");
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.no_device, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case MSG_DEVICE_ONE_FAILED: {
                    Object obj = msg.obj;

                    if (obj == null) {
                        Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg = (String) obj;
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    Logger.debug(LOG_TAG, "nps device one 获取失败");
                }
                break;
                // Hands the host strings of the chosen device to the dialog. Picking one shows it
                // in the dialog and starts the remote-device query with selectedDevice. An empty
                // or null HostInfo switches the dialog to its empty state.
                case MSG_DEVICE_TWO_OK: {
                    HostInfo info = (HostInfo) msg.obj;
                    if (info != null && info.hostList.size() > 0) {
                        final StringDeviceAdapter terminalAdapter = new StringDeviceAdapter(recyclerView.getContext(), info.hostList);
                        terminalAdapter.setOnItemClickListener(new SuperBaseAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                Logger.debug(LOG_TAG, "click:" + position);
                                String terminal = terminalAdapter.getItemAt(position);
                                bindDeviceDialog.setSelectedTerminal(terminal);
                                loadDeviceTerminals(true, selectedDevice, terminal);
                            }
                        });
                        if (bindDeviceDialog != null) {
                            bindDeviceDialog.setTerminalAdapter(terminalAdapter);
                        }
                    } else {
                        if (bindDeviceDialog != null) {
                            bindDeviceDialog.showEmpty(2);
                        }
                    }
                }
                break;
                case MSG_DEVICE_TWO_FAILED: {
                    Object obj = msg.obj;

                    if (obj == null) {
                        Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg = (String) obj;
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    Logger.debug(LOG_TAG, "nps device two 获取失败");
                }
                break;
                // Hands the remote devices to the dialog. Picking one closes the dialog and binds
                // the remembered window through the selected device to that remote. An empty list
                // switches the dialog to its empty state.
                case MSG_DEVICE_THREE_OK: {
                    List<RemoteDevice> infos = (List<RemoteDevice>) msg.obj;
                    if (infos != null && infos.size() > 0) {
                        final BoundDeviceAdapter boundAdapter = new BoundDeviceAdapter(recyclerView.getContext(), infos);
                        boundAdapter.setOnItemClickListener(new SuperBaseAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                if (bindDeviceDialog != null && !bindDeviceDialog.isHidden()) {
                                    bindDeviceDialog.dismiss();
                                }
                                Logger.debug(LOG_TAG, "click:" + position);
                                RemoteDevice info = boundAdapter.getItemAt(position);
                                bindNpsDevice(bindWindow, selectedDevice, info);
                            }
                        });
                        if (bindDeviceDialog != null) {
                            bindDeviceDialog.setBoundDeviceAdapter(boundAdapter);
                        }
                    } else {
                        if (bindDeviceDialog != null) {
                            bindDeviceDialog.showEmpty(3);
                        }
                    }
                }
                break;
                case MSG_DEVICE_THREE_FAILED: {
                    Object obj = msg.obj;

                    if (obj == null) {
                        Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String errorMsg = (String) obj;
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    Logger.debug(LOG_TAG, "nps device three 获取失败");
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
