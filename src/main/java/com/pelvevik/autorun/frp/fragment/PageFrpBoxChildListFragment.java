/*
 * Shows the devices behind one box address as a paged grid and lets the user play, authorize or
 * control each one. loadWindowList fetches a port map and then a container list on a background
 * thread and merges them into RentDevice items. Each worker reports through the WeakHandler as a
 * Message, and handleMessage, on the handler's thread, builds the adapter, shows toasts and swaps
 * the load view's states. Loading is lazy: it waits until the view exists and the page is visible,
 * both tracked by flags. EventBus events edit single items or rebuild the grid with a new column
 * count.
 */
package com.pelvevik.autorun.frp.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.DeviceEvent;
import com.velmetia.eventinfo.bean.ModeEvent;
import com.pelvevik.app.PlayerActivity;
import com.pelvevik.app.PlayerPermissionActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.frp.adapter.DeviceChildAdapter;
import com.pelvevik.autorun.nps.fragment.NpsWindowGroupParentFragment;
import com.pelvevik.autorun.recyclerview.decoration.RecyclerItemDecoration;
import com.pelvevik.autorun.recyclerview.pagerlayoutmanager.PagerGridLayoutManager;
import com.pelvevik.autorun.recyclerview.pagerlayoutmanager.PagerLayoutConfig;
import com.pelvevik.autorun.recyclerview.pagerlayoutmanager.PagerSnapHelper;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import android.support.annotation.NonNull;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.device.FrpBoxMenuItem;
import app.device.RentDevice;
import net.lorvalor.ContainerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 翻页页面
 *
 */
public class PageFrpBoxChildListFragment extends Fragment implements View.OnClickListener, MessageListener {

    /**
     * Serves as the log tag, as the tag handed to RentDevice.fromJson while parsing, and as the
     * page name reported in onPause.
     */
    private static final String TAG = PageFrpBoxChildListFragment.class.getSimpleName();

    /**
     * Argument keys read in readArguments and reused in the bundles given to the dialog fragments
     * from the popup menu; KEY_NUMBER is also the JSON field that links a port-list entry to a
     * device.
     */
    protected static final String KEY_NAME = "name";
    protected static final String KEY_HOST = "host";
    protected static final String KEY_PORT = "port";
    protected static final String KEY_NUMBER = "number";
    /**
     * Passed only to the control-list dialog, carrying the adapter position of the chosen device.
     */
    protected static final String KEY_POSITION = "poition";

    //加载成功，页面正常展示
    private final int MSG_LOAD_SUCCESS = 100;
    //加载失败
    private final int MSG_LOAD_FAILED = 101;
    //删除成功
    private final int MSG_DELETE_SUCCESS = 102;
    //删除失败
    private final int MSG_DELETE_FAILED = 103;
    //更新某一项
    private final int MSG_UPDATE_ITEM = 104;
    //保存失败
    private final int MSG_SAVE_FAILED = 105;

    //操作失败
    private static final int MSG_OPERATE_FAILED = 106;
    //重新加载列表
    private static final int MSG_RELOAD = 107;
    //命令失败
    private static final int MSG_COMMAND_FAILED = 108;
    //命令成功
    private static final int MSG_COMMAND_SUCCESS = 109;
    //请求失败
    private static final int MSG_REQUEST_FAILED = 110;

    /**
     * Inflated in onCreateView; setupRecyclerView and initLoadView look up their children in it,
     * so they can only run after inflation.
     */
    private View rootView;

    /**
     * viewCreated is true from the end of onCreateView until onDestroyView, and userVisible
     * follows setUserVisibleHint; lazyLoad needs both before it fetches anything.
     */
    private boolean viewCreated;
    private boolean userVisible;
    /**
     * True while a list worker runs, from its first step until its finally block, so
     * loadWindowList returns early instead of starting a second fetch.
     */
    private boolean loading;

    /**
     * Set in onAttach and used for toasts, dialogs and starting the player; handleMessage checks
     * it before touching any view.
     */
    private Activity activity;

    private String baseUrl;
    private String groupName;
    /**
     * Copied onto every loaded device as its host and forwarded, with port, to both dialogs.
     */
    private String host;
    private String port;
    /**
     * "1" makes an item tap start the player directly while any other value asks the box to
     * authorize first; "2" also blanks rentUser on every loaded device.
     */
    private String boxType;//frp管理设备版本

    private RecyclerView recyclerView;
    private CommonLoadAnimView loadAnimView;
    /**
     * Stays null until the first successful load, which is what hasList reports; its mData is
     * indexed by adapter position minus one.
     */
    private DeviceChildAdapter adapter;
    private PagerGridLayoutManager layoutManager;
    /**
     * The grid is built with columnCount - 1 as its rows argument, so a count of 4 gives 3; read
     * at view creation and replaced by ModeEvent.
     */
    private int columnCount;
    private FrpBoxListFragment.FrpBoxListListener listener;

    /**
     * Taken from the container-list response and defaults to 0 when missing, so a reply without
     * the field counts as an old version in isOldVersion.
     */
    private int apiVersion;

    /**
     * Holds the most recent loading dialog; each request overwrites it and handleMessage dismisses
     * it whichever message arrives.
     */
    private AlertDialog dialog = null;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup comes from the arguments bundle instead.
     */
    public PageFrpBoxChildListFragment() {

    }

    /**
     * Shows a loading dialog, then posts the device id to the auth endpoint on a background
     * thread. On a success code the player starts; a failure code sends MSG_REQUEST_FAILED with
     * the server's message, while a null reply or an exception sends it with no text, which
     * handleMessage turns into the default request_fail toast.
     */
    private void authDevice(final RentDevice device) {
        dialog = DialogUtils.showLoading(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("id", device.id);
                    String data = ContainerApi.postForm(getBaseUrl() + "/api/v1/connect/auth", params.toString());

                    Logger.debug(TAG, "data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            // startPlay shows toasts and starts an activity, so it is posted to
                            // the handler rather than called from the worker; the dialog is
                            // dismissed here because no Message goes through handleMessage on this
                            // path.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissDialog(dialog);
                                    startPlay(activity, device);
                                }
                            });

                        } else {
                            String message = json.getString("message");
                            Message m = handler.obtainMessage();
                            m.what = MSG_REQUEST_FAILED;
                            m.obj = message;
                            handler.sendMessage(m);

                            // The failure message is queued first, and the response code is then
                            // also handed to UserInfo.redirectOnLoginCodeAlt.
                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        // Returning here keeps the generic failure below from being sent as well,
                        // so each request yields exactly one outcome.
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only on a null response or a thrown exception; the empty message makes
                // handleMessage fall back to its default text.
                handler.sendEmptyMessage(MSG_REQUEST_FAILED);
            }
        });
    }

    /**
     * Sends the "remove" command with deviceId and id through sendContainerJson. On success arg1
     * carries the adapter position, and handleMessage removes mData[position - 1] and notifies
     * that position; failures follow the same text-or-default pattern as authDevice.
     */
    private void removeDevice(final RentDevice device, final int position) {
        dialog = DialogUtils.showLoading(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("deviceId", device.deviceId);
                    params.put("id", device.id);
                    params.put("command", "remove");
                    String data = ContainerApi.sendContainerJson(getBaseUrl(), "", params);

                    Logger.debug(TAG, "data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            Message m = handler.obtainMessage();
                            m.what = MSG_DELETE_SUCCESS;
                            m.arg1 = position;
                            handler.sendMessage(m);

                        } else {
                            String message = json.getString("message");
                            Message m = handler.obtainMessage();
                            m.what = MSG_DELETE_FAILED;
                            m.obj = message;
                            handler.sendMessage(m);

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

    private String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 获取列表数据
     */
    private void loadWindowList(final boolean showFailToast) {
        // With no network the method toasts and returns before any spinner or Message, so the load
        // view stays as it was.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // showFailToast marks a load the user asked for: it shows the spinner now, and on failure
        // sets arg1 to 1 when the server gave a reply, the only case handleMessage toasts; arg1 2
        // only shows the fail view.
        if (showFailToast) {
            showLoading();
        }
        //检测是否有正在请求的线程，避免重复加载
        if (loading) {
            Logger.debug(TAG, "has a running Thread loading");
            return;
        }

        // Two requests run in order on one worker: the port list first, then the container list,
        // whose devices get their ports from the first result.
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set inside the worker and cleared in finally, so every exit path, early
                    // returns included, releases it.
                    loading = true;
                    String message = null;
                    //先获取映射端口列表
                    String portRes = ContainerApi.getRemoteLink(getBaseUrl());
                    Logger.debug(TAG, "port data=" + portRes);

                    // Remains null when the port reply is null, which then fails with arg1 2 and
                    // no toast.
                    Map<String, Integer> portMap = null;
                    if (portRes != null) {
                        JSONObject jsonObject = new JSONObject(portRes);
                        String code = jsonObject.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray links = data.getJSONArray("list");

                            int port = 0;
                            portMap = new HashMap<>();
                            // Builds a map from number string to port; an entry
                            // {"number":"3","port":7003} maps "3" to 7003, a later duplicate
                            // number overwrites the earlier one, and optInt yields 0 when port is
                            // missing.
                            for (int i = 0; i < links.length(); i++) {
                                JSONObject u = (JSONObject) links.opt(i);
                                port = u.optInt("port");
                                portMap.put(u.optString(KEY_NUMBER), port);
                            }
                        } else {
                            message = JsonUtils.getString("message", jsonObject);

                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LOAD_FAILED;
                            msg.obj = message;
                            if (showFailToast) {
                                msg.arg1 = 1;
                            }
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                    // A null port reply means no port data at all, so the container list is not
                    // requested.
                    if (portMap == null) {
                        Logger.debug(TAG, "port map is null, load fail");
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_LOAD_FAILED;
                        if (showFailToast) {
                            msg.arg1 = 2;
                        }
                        handler.sendMessage(msg);
                        return;
                    }

                    String data = ContainerApi.listContainers(getBaseUrl(), true, null);

                    Logger.debug(TAG, "data=" + data);
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = jsonObject.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            JSONObject json = jsonObject.getJSONObject("data");
                            // Stored before the list is parsed so isOldVersion reflects the latest
                            // successful reply.
                            apiVersion = JsonUtils.getInt("apiVersion", json, 0);
                            JSONArray links = json.getJSONArray("list");

                            RentDevice device = null;
                            List<RentDevice> groups = new ArrayList<RentDevice>();
                            for (int i = 0; i < links.length(); i++) {
                                JSONObject u = (JSONObject) links.opt(i);

                                // Entries that fromJson cannot turn into a device return null and
                                // are skipped, so the list can be shorter than the JSON array.
                                device = RentDevice.fromJson(TAG, u);
                                if (device != null) {
                                    device.host = host;
                                    // The number is turned into a string to match the map keys;
                                    // devices without a mapped entry keep the port they were
                                    // parsed with.
                                    Integer mappedPort = portMap.get("" + device.number);
                                    if (mappedPort != null) device.port = mappedPort;
                                    //类型为2时清空租用用户
                                    if ("2".equals(boxType)) {
                                        device.rentUser = "";
                                    }
                                    groups.add(device);
                                }
                            }

                            // The new list travels as msg.obj, and handleMessage builds a fresh
                            // adapter from it on the handler's thread.
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LOAD_SUCCESS;
                            msg.obj = groups;
                            handler.sendMessage(msg);
                        } else {
                            message = JsonUtils.getString("message", jsonObject);

                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LOAD_FAILED;
                            msg.obj = message;
                            if (showFailToast) {
                                msg.arg1 = 1;
                            }
                            handler.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    // After the stack trace, finally clears loading, and control falls through to
                    // the generic failure below.
                    e.printStackTrace();
                } finally {
                    loading = false;
                }
                // Reached on a null container reply or an exception; arg1 2 makes handleMessage
                // show the fail view without a toast.
                Message msg = handler.obtainMessage();
                msg.what = MSG_LOAD_FAILED;
                if (showFailToast) {
                    msg.arg1 = 2;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * A non-null adapter means a list was loaded at least once, which lets lazyLoad rebind the old
     * data instead of fetching again.
     */
    private boolean hasList() {
        return adapter != null;
    }

    /**
     * 页面参数解析
     */
    private void readArguments() {
        // A missing arguments bundle throws on the first getString and is caught, leaving every
        // field, baseUrl included, at null.
        try {
            Bundle bundle = getArguments();
            this.groupName = bundle.getString(KEY_NAME);
            this.host = bundle.getString(KEY_HOST);
            this.port = bundle.getString(KEY_PORT);
            this.baseUrl = "http://" + host + ":" + port;
            // Read with a literal key; the same "box_type" literal is written into both dialog
            // bundles in showPopupMenu.
            this.boxType = bundle.getString("box_type");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs in onCreateView after onAttach has set activity, since the count is read through it; on
     * failure the previous value is kept.
     */
    private void readColumnCount() {
        try {
            this.columnCount = NpsWindowGroupParentFragment.getColumnShowNum(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置recyclerview
     */
    private void setupRecyclerView() {
        // Adds a 16dp white divider without edge lines. It runs once per view creation, and
        // setupAdapter does not call it, so rebuilding the grid does not stack decorations.
        try {
            this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

            final Context context = this.recyclerView.getContext();
            RecyclerItemDecoration mItemDecoration = new RecyclerItemDecoration.DecorationBuilder(context).setDividerHeight(DensityUtils.dp2px(context, 16)).setDividerMargin(DensityUtils.dp2px(context, 0)).setDividerColor(R.color.white).setDrawEdges(false).build();
            this.recyclerView.addItemDecoration(mItemDecoration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自动截图，用于显示缩略
     */
    public void autoScreenShot() {
        // Acts only when scrolling has stopped and both adapter and layout manager exist; it then
        // asks the adapter to load a screen image for every position from the first to the last
        // visible one inclusive, so positions 0 to 5 make six calls.
        Logger.debug(TAG, "autoScreenShoot");
        try {
            if (recyclerView != null) {
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && this.recyclerView.getAdapter() != null && this.layoutManager != null) {

                    int index1 = this.layoutManager.findFirstVisibleItemPosition();
                    int index2 = this.layoutManager.findLastVisibleItemPosition();
                    Logger.debug(TAG, "shoot:" + index1 + "," + index2 + "," + this.layoutManager.getChildCount());
                    for (int i = index1; i <= index2; i++) {
                        if (this.adapter != null) {
                            this.adapter.loadScreenImage(this.recyclerView, i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化列表和加载视图
     */
    private void initLoadView() {
        // The load view starts invisible; its retry button runs a user-initiated reload, so
        // failures there toast and show the spinner.
        try {
            setupRecyclerView();

            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadAnimView.setVisibility(View.INVISIBLE);
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadWindowList(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three cases. If the view is missing, or the page is hidden and nothing is loaded, it shows
     * the spinner and waits for the next call. If a list exists but the RecyclerView has no
     * adapter, as after the view is recreated, it posts MSG_LOAD_SUCCESS with the old mData so
     * handleMessage rebinds it. Otherwise it fetches. For example, setUserVisibleHint(true) before
     * onCreateView does nothing, and onCreateView's own call then starts the fetch.
     */
    private void lazyLoad() {
        try {
            Logger.debug(TAG, "lazyLoad:" + this.groupName);
            //懒加载
            if (!viewCreated || (!userVisible && !hasList())) {
                showLoading();
                return;
            }
            if (hasList()) {
                Logger.debug(TAG, this.groupName + "has list, cancel load");
                Logger.debug(TAG, "lazyLoad bind");

                if (this.recyclerView.getAdapter() == null) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_LOAD_SUCCESS;
                    msg.obj = this.adapter.mData;
                    handler.sendMessage(msg);
                }
            } else {
                Logger.debug(TAG, this.groupName + "start load");
                loadWindowList(true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*发送命令*/
    private void sendCommand(final RentDevice device, final int position, final String command) {
        // Same request shape as removeDevice, with the given command. Success sends no text, so
        // handleMessage shows the default operate_succ toast; a failure uses the server's message
        // when there is one.
        dialog = DialogUtils.showLoading(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("deviceId", device.deviceId);
                    params.put("id", device.id);
                    params.put("command", command);
                    String data = ContainerApi.sendContainerJson(getBaseUrl(), "", params);

                    Logger.debug(TAG, "data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            Message m = handler.obtainMessage();
                            m.what = MSG_COMMAND_SUCCESS;
                            m.arg1 = position;
                            handler.sendMessage(m);

                        } else {
                            String message = json.getString("message");
                            Message m = handler.obtainMessage();
                            m.what = MSG_COMMAND_FAILED;
                            m.obj = message;
                            handler.sendMessage(m);

                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_COMMAND_FAILED);
            }
        });
    }

    /**
     * Builds a popup for one device and places it under the anchor or, if it would not fit above
     * the bottom menu area, above it. Item 15 always comes first, 13 only when the device id is
     * not empty, and 14 last, so a device with an id gets [15, 13, 14] and one without gets [15,
     * 14].
     */
    private void showPopupMenu(View anchorView, final int position) {
        try {
            // The application context is used both for the menu adapter and for the dp-to-pixel
            // conversions below.
            Context context = activity.getApplicationContext();
            //获取屏幕尺寸
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Screen height in pixels, compared later with the menu's lowest point to choose
            // between showing below or above.
            int totalHeight = metrics.heightPixels;

            View contentView = getLayoutInflater().inflate(R.layout.popup_window_frp_box_child_opt_menu_layout, null);
            final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View arrow1View = contentView.findViewById(R.id.arrow1);
            View arrow2View = contentView.findViewById(R.id.arrow2);
            ListView listView = (ListView) contentView.findViewById(R.id.listView);

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Adapter positions run one ahead of mData indexes, so position 3 reads mData[2].
            final RentDevice d = this.adapter.mData.get(position - 1);

            //13: 重启，14: 控制列表，15: 创建设备
            final List<FrpBoxMenuItem> menuList = new ArrayList<>();
            menuList.add(new FrpBoxMenuItem(15, R.string.frp_window_opt_menu5_name));
            if (d.isIdEmpty()) {
            } else {
                menuList.add(new FrpBoxMenuItem(13, R.string.frp_window_opt_menu3_name));
            }
            menuList.add(new FrpBoxMenuItem(14, R.string.frp_window_opt_menu4_name));

            FrpBoxListFragment.TopMenuAdapter menuAdapter = new FrpBoxListFragment.TopMenuAdapter(context, menuList);

            listView.setAdapter(menuAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    try {
                        popupWindow.dismiss();
                        BaseDialogFragment dialogFragment = null;

                        // The switch uses the item's type, not its list index, because the list's
                        // order and length depend on the device.
                        switch (menuList.get(which).type) {
                            case 13:
                                sendCommand(d, position, "restart");
                                return;
                            case 14:
                                // The control list and device creation both need an apiVersion of
                                // at least 1118; restart has no such check.
                                if (isOldVersion()) {
                                    DialogUtils.showMessageDialog(activity, getString(R.string.frp_box_info_system_manager_version_is_old), null);
                                    return;
                                }
                                dialogFragment = new FrpBoxChildControlListDialogFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString(KEY_HOST, host);
                                bundle.putString(KEY_PORT, port);
                                bundle.putString("box_type", boxType);
                                bundle.putString(KEY_NUMBER, d.number);
                                bundle.putInt(KEY_POSITION, position);
                                dialogFragment.setArguments(bundle);
                                dialogFragment.show(getFragmentManager(), FrpBoxChildControlListDialogFragment.class.getSimpleName());
                                return;
                            case 15:
                                if (isOldVersion()) {
                                    DialogUtils.showMessageDialog(activity, getString(R.string.frp_box_info_system_manager_version_is_old), null);
                                    return;
                                }
                                dialogFragment = new FrpBoxCreateDeviceDialogFragment();
                                bundle = new Bundle();
                                bundle.putString(KEY_HOST, host);
                                bundle.putString(KEY_PORT, port);
                                bundle.putString("box_type", boxType);
                                bundle.putString(KEY_NUMBER, d.number);
                                dialogFragment.setArguments(bundle);
                                dialogFragment.show(getFragmentManager(), FrpBoxCreateDeviceDialogFragment.class.getSimpleName());
                                return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //点击外部区域可关闭PopupWindow
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true); //设置外部可点击

            int count = menuList.size();
            Logger.debug(TAG, "initPopupWindow: child count=" + count);

            int[] location = new int[2];
            //在屏幕中的坐标
            anchorView.getLocationOnScreen(location);
            //view高度
            int viewHeight = anchorView.getHeight();
            //菜单高度
            int menuHeight = DensityUtils.dp2px(context, count * 30 + 20 + 5);

            //菜单宽度计算
            int menuWidth = DensityUtils.dp2px(context, 104);
            // Shifting left by menuWidth minus half the anchor width puts the menu's right edge on
            // the anchor's center when the content is 104dp wide; at 2x density with a 40px anchor
            // the shift is 208 - 20 = 188px.
            int offsetX = menuWidth - anchorView.getWidth() / 2;

            // Lowest point the menu would reach below the anchor, plus the bottom menu's height
            // reserved from the dimension resource. With a 1920px screen, anchor top 1600, height
            // 80, menu 230 and reserve 150 the sum is 2060, so the menu opens above.
            float offsetY = location[1] + viewHeight + menuHeight + getResources().getDimension(R.dimen.main_page_bottom_menu_max_height);
            if (offsetY > totalHeight) {
                arrow1View.setVisibility(View.GONE);
                arrow2View.setVisibility(View.VISIBLE);
                // The y offset moves the popup up by its own height plus the anchor's height, so
                // it sits right above the anchor, and the lower arrow view is shown instead.
                popupWindow.showAsDropDown(anchorView, -offsetX, -menuHeight - anchorView.getHeight());
            } else {
                arrow1View.setVisibility(View.VISIBLE);
                arrow2View.setVisibility(View.GONE);
                popupWindow.showAsDropDown(anchorView, -offsetX, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void setLoadingVisible(boolean visible) {
        if (loadAnimView != null) {
            loadAnimView.showLoadingTransparent(visible);
        }
    }

    /**
     * Created as a field initializer, so it exists before any request can run; workers post to it
     * and handleMessage receives the Messages. Queued items are cleared in onDestroyView and
     * onDestroy.
     */
    private Handler handler = new WeakHandler(this);

    /**
     * 播放操作
     */
    private void startPlay(Activity activity, RentDevice d) {
        // Requires a token of the form "user#pass" and a host. "u#p" splits to ["u", "p"] and
        // passes, while "a#b#c" gives three parts and "u#" gives only ["u"], since split drops
        // trailing empty strings; both fail the length check after the intent is built and only
        // toast.
        try {
            Logger.debug(TAG, "startPlay");
            if (TextUtils.isEmpty(d.token) || !d.token.contains("#") || TextUtils.isEmpty(d.host)) {
                //弹出toast提示
                Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent i = null;
            //如果设备是无效点或者未开启摄像头，则直接使用PlayerActivity
            if (!RentDevice.isInvalid(d) && SystemSettingActivity.isCameraEnabled(activity)) {
                //判断是否有摄像头和录音权限，否则启用PlayerPermissionActivity先申请权限
                int isCamera = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                int isSound = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
                if (isCamera == PackageManager.PERMISSION_GRANTED
                        && isSound == PackageManager.PERMISSION_GRANTED) {
                    i = new Intent(activity, PlayerActivity.class);
                    Logger.debug(TAG, "摄像头录音权限也拥有");
                } else {
                    Logger.debug(TAG, "需要去申请摄像头或者录音权限");
                    i = new Intent(activity, PlayerPermissionActivity.class);
                }
                i.putExtra("device_camera_ip", d.host);
                i.putExtra("device_camera_tcp", d.getPort());
                i.putExtra("device_camera_udp", d.getPortNumber());
            } else {
                Logger.debug(TAG, "摄像头信息不存在或者已设置不开启摄像头");
                i = new Intent(activity, PlayerActivity.class);
            }

            i.putExtra("name", d.name);
            i.putExtra("rtsp_url", d.buildRtspUrl());
            String[] arrays = d.token.split("#");
            if (arrays == null || arrays.length != 2) {
                Logger.debug(TAG, "device token is valid");
                //弹出toast提示
                Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            i.putExtra("tokent_user", arrays[0]);
            i.putExtra("tokent_pass", arrays[1]);
            //该设备的控制通道的端口号
            i.putExtra("control_port", d.getPortId());


            // The same restart body sendCommand would build is handed to the player along with the
            // base URL as extras.
            JSONObject params = new JSONObject();
            params.put("deviceId", d.deviceId);
            params.put("id", d.id);
            params.put("command", "restart");

            i.putExtra("frp_opt_url", getBaseUrl());
            i.putExtra("frp_opt_params", params.toString());

            // Started through the activity, so the result for request code 1 goes to the
            // activity's onActivityResult.
            activity.startActivityForResult(i, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    /**
     * True for any apiVersion below 1118, including the default 0 when the list reply had no
     * apiVersion field.
     */
    private boolean isOldVersion() {
        return apiVersion < 1118;
    }

    /**
     * Turns looping off in the global pager config before building the layout manager. Each call
     * makes a new manager and attaches a new snap helper, so the grid can be rebuilt with another
     * row count.
     */
    private void setupPager(int rows) {
        try {
            //设置是否无限轮播
            PagerLayoutConfig.setLoopEnabled(false);
            //构建布局管理器
            layoutManager = new PagerGridLayoutManager(3, rows, 0);
            recyclerView.setLayoutManager(layoutManager);  //设置布局管理器
            //Item居中分页滚动支持
            PagerSnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置adapter
     */
    private void setupAdapter(List<RentDevice> list) {
        // Used both after a fetch and after a column change with the existing mData. It replaces
        // the layout manager and the adapter each time, so any state held by the old adapter is
        // lost.
        try {
            int newShowColumn = columnCount - 1;
            //设置分页布局
            setupPager(newShowColumn);

            this.adapter = new DeviceChildAdapter(recyclerView.getContext(), list, newShowColumn, recyclerView);
            this.adapter.setKeyword(getBaseUrl());

            this.adapter.setOnItemClickListener(new SuperBaseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Logger.debug(TAG, "click " + position);

                    // Checks run in order: a null item or empty id is ignored, a rented device
                    // only toasts, then boxType "1" plays directly and any other value runs
                    // authDevice first.
                    final RentDevice d = PageFrpBoxChildListFragment.this.adapter.mData.get(position - 1);
                    if (d == null) {
                        return;
                    }
                    if (d.isIdEmpty()) {
                        return;
                    }
                    if (d.hasRentUser()) {
                        Toast.makeText(activity, R.string.share_state_yet_cant_opt, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if ("1".equals(boxType)) {
                        startPlay(activity, d);
                    } else {
                        authDevice(d);
                    }
                }
            });
            this.adapter.setOnItemChildClickListener(new SuperBaseAdapter.OnRecyclerViewItemChildClickListener() {
                @Override
                public void onItemChildClick(SuperBaseAdapter adapter, View view, int position) {
                    try {
                        // Rented devices ignore child taps entirely; only the moreLay view opens
                        // the menu, anchored on its "more" child so the arrow points at that icon.
                        final RentDevice d = PageFrpBoxChildListFragment.this.adapter.mData.get(position - 1);
                        if (d == null) {
                            return;
                        }
                        //被共享无法设置
                        if (d.hasRentUser()) {
                            return;
                        }
                        if (view.getId() == R.id.moreLay) {
                            Logger.debug(TAG, "click " + position);
                            showPopupMenu(view.findViewById(R.id.more), position);
                        } else {
                            view.getId();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every page receives these events, so only those whose message equals this page's base URL
     * are used. code is an adapter position, so 2 edits mData[1] and refreshes position 2; codes
     * of 0 or less and event kinds not listed change nothing.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)//在ui线程执行
    public void onDeviceCreated(DeviceEvent event) {
        if (event == null) return;
        //收到事件时先判断是不是自己host的事件
        if (!(baseUrl.equals(event.message))) {
            return;
        }
        if (this.adapter == null) {
            return;
        }
        Logger.debug(TAG, "createDeviceSucc， des=" + event.type.label + "," + event.message);

        if (event.code > 0) {
            if (event.isModify()) {
                //修改
                RentDevice d = adapter.mData.get(event.code - 1);
                d.name = event.detail.name;
            } else if (event.isDelete() || event.isOtherControl()) {
                //删除或其他控制
                RentDevice d = adapter.mData.get(event.code - 1);
                d.clearCredentials();
            } else if (event.isStart()) {
                //启动
                RentDevice d = adapter.mData.get(event.code - 1);
                d.updateFrom(event.detail);
            } else {
                return;
            }

            adapter.notifyItemChanged(event.code);
        }
    }

    /**
     * 刷新窗口展示列数
     */
    @Subscribe(threadMode = ThreadMode.MainThread)//在ui线程执行
    public void onWindowColumnEvent(ModeEvent event) {
        try {
            if (event == null) {
                return;
            }
            if (event.isStateTwoOrThree()) {
                Logger.debug(TAG, "refreshWindowShowColumn");

                this.columnCount = event.getLevel();

                if (this.adapter != null) {
                    this.setupAdapter(this.adapter.mData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(FrpBoxListFragment.FrpBoxListListener listener) {
        this.listener = listener;
    }

    /**
     * The new name is kept only while the view exists; otherwise the call is ignored and the next
     * onCreateView reads the name from the arguments again.
     */
    protected void updateGroupName(String newName) {
        Logger.debug(TAG, "updateGroupName, new =" + newName);

        if (viewCreated) {
            this.groupName = newName;
        }
    }

    /**
     * Returns at once when the activity is no longer usable. Otherwise every message first hides
     * the spinner and dismisses the last loading dialog, then the switch acts on its what. Failure
     * cases show the server text when it is non-empty and a default string otherwise.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityInvalid(activity)) {
                return;
            }
            hideLoading();
            //关闭进度条弹窗
            DialogUtils.dismissDialog(dialog);
            Toast toast = null;
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    // The cast holds because only loadWindowList and lazyLoad send this what, both
                    // with a List<RentDevice>; an empty list still gets an adapter before the
                    // empty view is shown.
                    List<RentDevice> list = (List<RentDevice>) msg.obj;
                    setupAdapter(list);
                    if (list.size() <= 0) {
                        loadAnimView.showDataEmpty();
                    }
                    break;
                case MSG_LOAD_FAILED:
                    // Only arg1 1 toasts; 0 and 2 show the fail view silently.
                    if (msg.arg1 == 1) {
                        if (msg.obj == null) {
                            toast = Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    }
                    Logger.debug(TAG, "load window list fail");
                    loadAnimView.showFailView();
                    if (this.adapter != null) {
                        // The adapter's data is cleared so a failed reload does not leave stale
                        // devices on screen.
                        this.adapter.setData(null);
                        this.adapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_DELETE_FAILED:
                    if (msg.obj == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    } else {
                        String message = (String) msg.obj;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                case MSG_DELETE_SUCCESS:
                    int position = msg.arg1;
                    // arg1 holds an adapter position, so 3 removes mData[2] and animates position
                    // 3 away.
                    this.adapter.mData.remove(position - 1);
                    this.adapter.notifyItemRemoved(position);
                    if (this.adapter.mData.size() <= 0) {
                        loadAnimView.showDataEmpty();
                    }
                    break;
                case MSG_UPDATE_ITEM:
                    position = msg.arg1;
                    this.adapter.notifyItemChanged(position);
                    toast = null;
                    break;
                case MSG_SAVE_FAILED:
                    if (msg.obj == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    } else {
                        String message = (String) msg.obj;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                // The dialog is dismissed again here before a user-initiated reload, which toasts
                // if it fails.
                case MSG_RELOAD:
                    DialogUtils.dismissDialog(dialog);
                    loadWindowList(true);
                    break;
                case MSG_OPERATE_FAILED:
                    DialogUtils.dismissDialog(dialog);
                    if (msg.obj == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    } else {
                        String message = (String) msg.obj;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                case MSG_COMMAND_FAILED:
                    if (msg.obj == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    } else {
                        String message = (String) msg.obj;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                case MSG_COMMAND_SUCCESS:
                    if (msg.obj == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_succ, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    } else {
                        String message = (String) msg.obj;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_succ, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                case MSG_REQUEST_FAILED:
                    DialogUtils.dismissDialog(dialog);
                    if (msg.obj == null) {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    } else {
                        String message = (String) msg.obj;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; any request code reaching this fragment is not acted on.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult: requestCode=" + requestCode + " ,resultCode=" + resultCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for later use from callbacks and worker results, which all read this field.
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

    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isRegistered check keeps register from running twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: arguments come first so baseUrl exists, then inflation, then the views,
        // then viewCreated is set so that the lazyLoad call can actually fetch.
        try {
            //获取传参
            readArguments();
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_page_frp_box_child_list_layout, container, false);

            readColumnCount();
            initLoadView();

            this.viewCreated = true;

            Logger.debug(TAG, "onCreateView 加载:" + this.groupName);
            lazyLoad();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering stops device and column events, and clearing the handler drops results
            // still queued for handleMessage.
            if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);

            if (handler != null)
                handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Queued results are dropped because they would update views that no longer exist.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        // With this false, the next lazyLoad only shows the spinner until a new view is created.
        this.viewCreated = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "onHiddenChanged:" + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        // Closes the page view in the analytics library under TAG.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            // Visibility is recorded whichever way it changes, but only becoming visible calls
            // lazyLoad, which still waits for the view.
            if (getUserVisibleHint()) {
                userVisible = true;
                Logger.info(TAG, "setUserVisibleHint 懒加载:" + this.groupName);
                lazyLoad();
            } else {
                userVisible = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
