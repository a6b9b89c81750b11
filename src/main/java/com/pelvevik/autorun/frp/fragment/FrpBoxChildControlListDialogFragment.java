/*
 * Shows a dialog listing the containers on one box reached through host and port, and lets the
 * user start or stop, rename, delete or send "randomDevice" and "reset" commands to each. Each
 * network action runs on a background thread through HttpHelper.runInBackground. It then posts a
 * Message whose what code names the outcome, and handleMessage applies that outcome to the list,
 * the loading views and toasts. A successful load builds a new DeviceControlAdapter, whose
 * run-button clicks call sendCommand and whose "more" clicks open a popup menu; that menu's
 * MenuItemClickListener calls back into showRenameDialog, deleteItem or sendCommand. Some changes
 * post a DeviceEvent carrying deviceKey and parentPosition on the default EventBus, as each action
 * method shows.
 */
package com.pelvevik.autorun.frp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.DeviceEvent;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.frp.adapter.DeviceControlAdapter;
import com.pelvevik.autorun.recyclerview.decoration.GridSpacingItemDecoration;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView;

import de.greenrobot.event.EventBus;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.lorvalor.ContainerApi;

import app.device.FrpBoxMenuItem;
import app.device.RentDevice;
import app.device.ServerConfig;

/**
 * Positions passed to the click handlers are one more than the index in adapter.mData, so every
 * lookup subtracts one: position 3 reads mData index 2.
 */
public class FrpBoxChildControlListDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * what codes for the generic container command: 109 carries the command string in obj and the
     * row position in arg1, and 108 may carry the server's message in obj.
     */
    private static final int MSG_OPERATE_FAIL = 108;
    private static final int MSG_OPERATE_SUCCESS = 109;
    private static final String TAG3 = FrpBoxChildControlListDialogFragment.class.getSimpleName();
    private DeviceControlAdapter adapter;
    /**
     * Box type from the arguments; only the value "1" adds the delete entry to a row's popup menu.
     */
    private String boxType;
    private View contentLayout;
    private String deviceKey;
    private String host;
    private GridLayoutManager layoutManager;
    private AlertDialog loadingDialog;
    /**
     * Value from the "number" argument, passed to ContainerApi.listContainers on every load.
     */
    private String number;
    private String port;
    /**
     * Position of this box in the parent list, read from the "poition" argument with -1 when
     * absent; it is only forwarded inside DeviceEvents.
     */
    private int parentPosition;
    private SuperRecyclerView recyclerView;
    /**
     * Codes 102 to 105 also appear as literals in the runnables and handleMessage: 102 is a delete
     * success and 104 a rename success, both with the row position in arg1; 103 and 105 are their
     * failures, which may carry a server message in obj.
     */
    private final int MSG_DELETE = 102;
    private final int MSG_DELETE_FAIL = 103;
    private final int MSG_RENAME = 104;
    private final int MSG_RENAME_FAIL = 105;
    /**
     * Set by the background list load and cleared in its finally block, so loadList calls made
     * while a load is in flight send no request.
     */
    private boolean isLoading = false;
    /**
     * Set to true after each successful container command.
     */
    private boolean dataChanged = false;
    /**
     * Id of the first running container found by hasRunningItem.
     */
    private String selectedName = null;

    /**
     * Asks the box to remove one container and reports through the handler: 102 with the row
     * position on success, 103 otherwise. The progress dialog opened here is dismissed by
     * handleMessage whichever message arrives.
     */
    final void deleteItem(final ServerConfig.CloudDevice device, final int position) {
        this.loadingDialog = DialogUtils.showProgressDialog(this.activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("deviceId", device.deviceId);
                    object.put("id", device.id);
                    object.put("command", "remove");
                    String data = ContainerApi.sendContainerJson(FrpBoxChildControlListDialogFragment.this.deviceKey, "", object);
                    Logger.e(FrpBoxChildControlListDialogFragment.TAG3, "data=" + data);
                    // A null reply falls out of the try and reaches the empty 103 below. So does
                    // any exception, including one from a reply that lacks "code" or "message".
                    if (data != null) {
                        JSONObject jsonResult = new JSONObject(data);
                        String code = jsonResult.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            Message message = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                            message.what = 102;
                            message.arg1 = position;
                            // The row itself is removed in handleMessage; only the removal of a
                            // running container is also announced on the EventBus.
                            FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message);
                            if (device.isUp()) {
                                DeviceEvent event = new DeviceEvent(DeviceEvent.DELETE, FrpBoxChildControlListDialogFragment.this.deviceKey, FrpBoxChildControlListDialogFragment.this.parentPosition);
                                EventBus.getDefault().post(event);
                                return;
                            }
                            return;
                        }
                        String errorMessage = jsonResult.getString("message");
                        Message message2 = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                        message2.what = 103;
                        message2.obj = errorMessage;
                        FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message2);
                        // The failing code is handed to UserInfo.redirectOnLoginCodeAlt only after
                        // the failure message is queued.
                        UserInfo.redirectOnLoginCodeAlt(FrpBoxChildControlListDialogFragment.this.activity, code);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty 103 makes handleMessage show the generic delete_fail text.
                FrpBoxChildControlListDialogFragment.this.handler.sendEmptyMessage(103);
            }
        });
    }

    /**
     * Fetches the container list and delivers it as message 202 with the list in obj, or as
     * failure 201. With no network it only shows a toast and returns, so no message arrives and
     * completeRefresh is not called.
     */
    private void loadList(final boolean showProgress) {
        if (!NetworkUtils.isNetworkAvailable(this.activity)) {
            Toast.makeText(this.activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading view is shown even when the isLoading check below drops this call;
        // handleMessage calls cancelLoading when the load already running reports back.
        if (showProgress) {
            showLoading();
        }
        if (this.isLoading) {
            Logger.e(TAG3, "has a running Thread loading");
            return;
        }
        HttpHelper.runInBackground(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    FrpBoxChildControlListDialogFragment.this.isLoading = true;
                    String data = ContainerApi.listContainers(FrpBoxChildControlListDialogFragment.this.deviceKey, false, FrpBoxChildControlListDialogFragment.this.number);
                    Logger.e(FrpBoxChildControlListDialogFragment.TAG3, "data=" + data);
                    if (data != null) {
                        JSONObject jsonData = new JSONObject(data);
                        String code = jsonData.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            JSONObject data2 = jsonData.getJSONObject("data");
                            List<ServerConfig.CloudDevice> items = new ArrayList<>();
                            String listStr = data2.getString("list");
                            // A JSON null "list" reads back from getString as the text "null" and
                            // leaves items empty. A missing "list" key throws, and the load ends
                            // as failure 201.
                            if (!"null".equals(listStr)) {
                                JSONArray list = data2.getJSONArray("list");
                                for (int i = 0; i < list.length(); i++) {
                                    // Entries for which parseCloudDevice gives null are skipped.
                                    // Each kept device is stamped with this box's host.
                                    JSONObject itemData = (JSONObject) list.opt(i);
                                    ServerConfig.CloudDevice device = ServerConfig.CloudDevice.parseCloudDevice(FrpBoxChildControlListDialogFragment.TAG3, itemData);
                                    if (device != null) {
                                        device.host = FrpBoxChildControlListDialogFragment.this.host;
                                        // Running containers go to the front, the latest first,
                                        // while the others keep server order. For example, down A,
                                        // up B, down C and up D become D, B, A, C.
                                        if (device.isUp()) {
                                            items.add(0, device);
                                        } else {
                                            items.add(device);
                                        }
                                    }
                                }
                            }
                            Message message = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                            message.what = 202;
                            message.obj = items;
                            FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message);
                        } else {
                            Message message2 = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                            message2.what = 201;
                            // When showProgress is set, arg1 = 1 marks a server-side error whose
                            // message handleMessage should toast.
                            message2.obj = JsonUtils.optString("message", jsonData);
                            if (showProgress) {
                                message2.arg1 = 1;
                            }
                            FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message2);
                            UserInfo.redirectOnLoginCodeAlt(FrpBoxChildControlListDialogFragment.this.activity, code);
                        }
                        // This return still runs the finally block, which clears isLoading before
                        // the thread ends.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    FrpBoxChildControlListDialogFragment.this.isLoading = false;
                }
                // Reached after a null reply or any exception. Under showProgress, arg1 = 2, which
                // handleMessage does not toast, so only the failed-load view appears.
                Message message3 = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                message3.what = 201;
                if (showProgress) {
                    message3.arg1 = 2;
                }
                FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message3);
            }
        });
    }

    /**
     * Scans the current rows for a running container and stores the first one's id in
     * selectedName. Before the first list is shown, adapter is null and the result is false.
     */
    private boolean hasRunningItem() {
        DeviceControlAdapter deviceControlAdapter = this.adapter;
        if (deviceControlAdapter == null) {
            return false;
        }
        for (ServerConfig.CloudDevice device : deviceControlAdapter.mData) {
            if (device.isUp()) {
                this.selectedName = device.id;
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up pull-to-refresh, which reloads with the progress view, turns load-more off and adds
     * 10 dp grid spacing with no start or end spacing. The layout manager and adapter are attached
     * later by showItems.
     */
    private void initRecyclerView() {
        try {
            this.recyclerView = (SuperRecyclerView) this.contentView.findViewById(R.id.recyclerView);
            this.recyclerView.setRefreshEnabled(true);
            this.recyclerView.setLoadMoreEnabled(false);
            this.recyclerView.setLoadingListener(new SuperRecyclerView.LoadingListener() {
                @Override // com.superrecycleview.superlibrary.recycleview.SuperRecyclerView.LoadingListener
                public void onRefresh() {
                    FrpBoxChildControlListDialogFragment.this.loadList(true);
                }

                @Override // com.superrecycleview.superlibrary.recycleview.SuperRecyclerView.LoadingListener
                public void onLoadMore() {
                }
            });
            this.recyclerView.setRefreshProgressStyle(22);
            this.recyclerView.setLoadingMoreProgressStyle(2);
            Context context = this.recyclerView.getContext();
            GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(DensityUtils.dp2px(context, 10), true);
            decoration.setStartSpacing(0);
            decoration.setEndSpacing(0);
            this.recyclerView.addItemDecoration(decoration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the content layout, prepares the list and makes the failed-load view's retry action
     * start a fresh load with the progress view.
     */
    private void initViews() {
        try {
            this.contentLayout = this.contentView.findViewById(R.id.contentLay);
            initRecyclerView();
            this.loadAnimView.setOnRetryListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    FrpBoxChildControlListDialogFragment.this.loadAnimView.showLoading();
                    FrpBoxChildControlListDialogFragment.this.loadList(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one command for a container and reports 109, with the command and position, or 108.
     * The callers use "start" and "stop" from the run button and "randomDevice" and "reset" from
     * the popup menu.
     */
    final void sendCommand(final ServerConfig.CloudDevice device, final int position, final String command) {
        this.loadingDialog = DialogUtils.showProgressDialog(this.activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("deviceId", device.deviceId);
                    object.put("id", device.id);
                    object.put("command", command);
                    String data = ContainerApi.sendContainerJson(FrpBoxChildControlListDialogFragment.this.deviceKey, "", object);
                    Logger.e(FrpBoxChildControlListDialogFragment.TAG3, "data=" + data);
                    if (data != null) {
                        JSONObject jsonData = new JSONObject(data);
                        String code = jsonData.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            Message message = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                            message.what = MSG_OPERATE_SUCCESS;
                            message.obj = command;
                            message.arg1 = position;
                            FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message);
                            // isUp() is read from the object the click passed in, which this
                            // method does not change. Any successful command on a running
                            // container posts OTHER_CONTROL; a "start" on a stopped one posts
                            // START with the device as detail; other commands on a stopped
                            // container post nothing.
                            DeviceEvent event = null;
                            EventBus bus = null;
                            if (device.isUp()) {
                                event = new DeviceEvent(DeviceEvent.OTHER_CONTROL, FrpBoxChildControlListDialogFragment.this.deviceKey, FrpBoxChildControlListDialogFragment.this.parentPosition);
                                bus = EventBus.getDefault();
                            } else if ("start".equals(command)) {
                                DeviceEvent event3 = new DeviceEvent(DeviceEvent.START, FrpBoxChildControlListDialogFragment.this.deviceKey, FrpBoxChildControlListDialogFragment.this.parentPosition);
                                event3.detail = device;
                                event = event3;
                                bus = EventBus.getDefault();
                            }
                            if (event != null) {
                                bus.post(event);
                                return;
                            }
                            return;
                        }
                        String errorMessage = jsonData.getString("message");
                        Message message2 = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                        message2.what = MSG_OPERATE_FAIL;
                        message2.obj = errorMessage;
                        FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message2);
                        UserInfo.redirectOnLoginCodeAlt(FrpBoxChildControlListDialogFragment.this.activity, code);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty 108 after a null reply or an exception makes handleMessage show the
                // generic operate_fail text.
                FrpBoxChildControlListDialogFragment.this.handler.sendEmptyMessage(MSG_OPERATE_FAIL);
            }
        });
    }

    /**
     * Opens a text dialog prefilled with the current name. An empty entry only shows a toast and
     * keeps the dialog open; a non-empty one closes it and calls renameDevice.
     */
    final void showRenameDialog(final ServerConfig.CloudDevice device, final int position) {
        DialogUtils.showInputDialog(this.activity, getString(R.string.input_window_name), device.name, new DialogUtils.DialogInputCallback() {
            @Override // com.pelvevik.autorun.tools.DialogUtils.DialogInputCallback
            public void onCancel(View view, AlertDialog dialog) {
                dialog.dismiss();
            }

            @Override // com.pelvevik.autorun.tools.DialogUtils.DialogInputCallback
            public void onConfirm(View v, AlertDialog dialog, String newName) {
                if (TextUtils.isEmpty(newName)) {
                    Toast.makeText(FrpBoxChildControlListDialogFragment.this.activity, R.string.input_window_name, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    FrpBoxChildControlListDialogFragment.this.renameDevice(newName, device, position);
                }
            }
        });
    }

    /**
     * Builds and shows the options popup for one row next to its tapped "more" view; position is
     * that row's adapter position.
     */
    private void showPopupMenu(View anchor, int position) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            final int windowHeight = dm.heightPixels;
            View contentView = getLayoutInflater().inflate(R.layout.popup_window_frp_box_child_opt_menu_layout, null);
            final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final View arrow1 = contentView.findViewById(R.id.arrow1);
            final View arrow2 = contentView.findViewById(R.id.arrow2);
            ListView listView = (ListView) contentView.findViewById(R.id.listView);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                }
            });
            // The index is position - 1, as for every adapter lookup in this class.
            ServerConfig.CloudDevice device = this.adapter.mData.get(position - 1);
            List<FrpBoxMenuItem> items = new ArrayList<>();
            // Ids 11, 12, 16 and 17 are matched in MenuItemClickListener.onItemClick, and the
            // order of this list is the order of the menu rows it indexes.
            items.add(new FrpBoxMenuItem(11, R.string.frp_window_opt_menu1_name));
            // Delete is offered only when boxType is "1".
            if ("1".equals(this.boxType)) {
                items.add(new FrpBoxMenuItem(12, R.string.more_operate_menu_delete));
            }
            items.add(new FrpBoxMenuItem(16, R.string.more_operate_menu_randome_device));
            items.add(new FrpBoxMenuItem(17, R.string.more_operate_menu_reset));
            FrpBoxListFragment.TopMenuAdapter adapter = new FrpBoxListFragment.TopMenuAdapter(this.activity.getApplicationContext(), items);
            adapter.setLayoutRes(R.layout.list_item_frp_box_more_menu_layout);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new MenuItemClickListener(this, popupWindow, items, device, position));
            // Being focusable with a transparent background and outside touches enabled lets a tap
            // outside the popup close it.
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            int menuCount = items.size();
            Logger.e(TAG3, "initPopupWindow: child count=" + menuCount);
            int[] localtion = new int[2];
            anchor.getLocationOnScreen(localtion);
            // Estimated menu height in dp is 16 + 34 per item + 5. Four items give 157 dp and
            // three give 123 dp; dp2px then turns this into pixels.
            int itemHeight = 16 + (menuCount * 34) + 5;
            int menuPadding = DensityUtils.dp2px(this.activity.getApplicationContext(), itemHeight);
            // The horizontal shift is 96 dp minus half the anchor width, used as a negative x
            // offset. If 96 dp is 288 px and the anchor is 48 px wide, subExtra is 264 and the
            // menu moves 264 px to the left.
            int subExtra = DensityUtils.dp2px(this.activity.getApplicationContext(), 96) - (anchor.getWidth() / 2);
            // Show the menu above the anchor when it would not fit above the bottom menu
            if (localtion[1] + anchor.getHeight() + menuPadding + getResources().getDimension(R.dimen.main_page_bottom_menu_max_height) > windowHeight) {
                arrow1.setVisibility(View.GONE);
                arrow2.setVisibility(View.VISIBLE);
                // The y offset lifts the menu by its own height, the anchor height and 10 px, so
                // it sits over the anchor with arrow2 shown.
                popupWindow.showAsDropDown(anchor, -subExtra, (-menuPadding) - anchor.getHeight() - 10);
            } else {
                arrow1.setVisibility(View.VISIBLE);
                arrow2.setVisibility(View.GONE);
                // Otherwise the menu drops below the anchor, raised 10 px, with arrow1 shown.
                popupWindow.showAsDropDown(anchor, -subExtra, -10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the layout manager with a vertical grid of the given column count; each call
     * creates a new manager.
     */
    private void setColumns(int columns) {
        try {
            this.layoutManager = new GridLayoutManager(this.activity, columns);
            this.layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            this.recyclerView.setLayoutManager(this.layoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the adapter with a new single-column one for the loaded items and wires its click
     * handlers. It runs on every successful load, so the rows shown are always those of the latest
     * adapter.
     */
    private void showItems(List<ServerConfig.CloudDevice> items) {
        try {
            setColumns(1);
            this.adapter = new DeviceControlAdapter(this.recyclerView.getContext(), items, 1);
            this.adapter.setSelectedOption(this.deviceKey);
            this.adapter.setOnItemClickListener(new SuperBaseAdapter.OnItemClickListener() {
                @Override // com.superrecycleview.superlibrary.adapter.SuperBaseAdapter.OnItemClickListener
                public void onItemClick(View v, int position) {
                    Logger.e(FrpBoxChildControlListDialogFragment.TAG3, "click " + position);
                    // A row tap only responds when the container has a rent user, showing a toast
                    // that it can't be operated; other taps just log.
                    RentDevice browserDevice = FrpBoxChildControlListDialogFragment.this.adapter.mData.get(position - 1);
                    if (browserDevice != null && browserDevice.hasRentUser()) {
                        Toast.makeText(FrpBoxChildControlListDialogFragment.this.activity, R.string.share_state_yet_cant_opt, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            this.adapter.setOnItemChildClickListener(new SuperBaseAdapter.OnRecyclerViewItemChildClickListener() {
                @Override // com.superrecycleview.superlibrary.adapter.SuperBaseAdapter.OnRecyclerViewItemChildClickListener
                public void onItemChildClick(SuperBaseAdapter adapter, View view, int position) {
                    try {
                        ServerConfig.CloudDevice device = FrpBoxChildControlListDialogFragment.this.adapter.mData.get(position - 1);
                        if (device != null) {
                            // The run button toggles state: a running container gets "stop", and a
                            // stopped one gets "start" unless another container is running, which
                            // shows a toast instead. For rows [up X, down Y], tapping Y's run
                            // finds X running and sends nothing.
                            if (view.getId() == R.id.run) {
                                Logger.e(FrpBoxChildControlListDialogFragment.TAG3, "click " + position);
                                String onOffCmd = "start";
                                if (device.isUp()) {
                                    onOffCmd = "stop";
                                } else if (FrpBoxChildControlListDialogFragment.this.hasRunningItem()) {
                                    Toast.makeText(FrpBoxChildControlListDialogFragment.this.activity, R.string.start_device_fail, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                FrpBoxChildControlListDialogFragment.this.sendCommand(device, position, onOffCmd);
                            } else if (view.getId() == R.id.more) {
                                FrpBoxChildControlListDialogFragment.this.showPopupMenu(view, position);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.recyclerView.setAdapter(this.adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a rename command with the new name nested under "config" and reports 104 with the row
     * position, or 105.
     */
    final void renameDevice(final String newName, final ServerConfig.CloudDevice device, final int position) {
        this.loadingDialog = DialogUtils.showProgressDialog(this.activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("deviceId", device.deviceId);
                    object.put("id", device.id);
                    object.put("command", "rename");
                    JSONObject config = new JSONObject();
                    config.put("name", newName);
                    object.put("config", config);
                    String data = ContainerApi.sendContainerJson(FrpBoxChildControlListDialogFragment.this.deviceKey, "", object);
                    Logger.e(FrpBoxChildControlListDialogFragment.TAG3, "data=" + data);
                    if (data != null) {
                        JSONObject jsonData = new JSONObject(data);
                        String code = jsonData.getString("code");
                        if (ContainerApi.isSuccessString(code)) {
                            // The name is set on the device object the adapter holds before 104 is
                            // posted, so notifyItemChanged rebinds the row with the new name.
                            device.name = newName;
                            Message message = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                            message.what = 104;
                            message.arg1 = position;
                            FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message);
                            if (device.isUp()) {
                                DeviceEvent event = new DeviceEvent(DeviceEvent.MODIFY_NAME, FrpBoxChildControlListDialogFragment.this.deviceKey, FrpBoxChildControlListDialogFragment.this.parentPosition);
                                event.detail = device;
                                EventBus.getDefault().post(event);
                                return;
                            }
                            return;
                        }
                        // The failure text is read from "msg" here. If that key is missing, the
                        // call throws and the rename ends as an empty 105.
                        String errorMessage = jsonData.getString("msg");
                        Message message2 = FrpBoxChildControlListDialogFragment.this.handler.obtainMessage();
                        message2.what = 105;
                        message2.obj = errorMessage;
                        FrpBoxChildControlListDialogFragment.this.handler.sendMessage(message2);
                        UserInfo.redirectOnLoginCodeAlt(FrpBoxChildControlListDialogFragment.this.activity, code);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FrpBoxChildControlListDialogFragment.this.handler.sendEmptyMessage(105);
            }
        });
    }

    /**
     * Applies each result posted by the background actions. It does nothing once the activity has
     * finished; otherwise it first clears the loading view and progress dialog for any message.
     * Failures 103, 105 and 108 toast the server text when it is non-empty and a generic string
     * otherwise.
     */
    @Override // com.pelvevik.autorun.frp.fragment.BaseDialogFragment
    public void handleMessage(Message msg) {
        Toast toast;
        try {
            if (!NetworkUtils.isActivityFinished(this.activity)) {
                cancelLoading();
                DialogUtils.dismissDialog(this.loadingDialog);
                int i = msg.what;
                if (i != MSG_OPERATE_FAIL) {
                    if (i == MSG_OPERATE_SUCCESS) {
                        Toast.makeText(this.activity.getApplicationContext(), R.string.operate_succ, Toast.LENGTH_SHORT).show();
                        String op = msg.obj.toString();
                        // Only start and stop change which container runs, so only they reload the
                        // list; randomDevice and reset just show the success toast.
                        if ("start".equals(op) || "stop".equals(op)) {
                            loadList(true);
                        }
                        this.dataChanged = true;
                        return;
                    } else if (i == 201) {
                        // Only arg1 1, a server error under showProgress, is toasted; every 201
                        // shows the failed-load view and clears the rows if a list exists.
                        if (msg.arg1 == 1) {
                            if (msg.obj == null) {
                                toast = Toast.makeText(this.activity, R.string.load_data_fail, Toast.LENGTH_SHORT);
                            } else {
                                String error = (String) msg.obj;
                                toast = Toast.makeText(this.activity, error, Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        }
                        Logger.e(TAG3, "load window list fail");
                        this.loadAnimView.showLoadFailed();
                        DeviceControlAdapter deviceControlAdapter = this.adapter;
                        if (deviceControlAdapter != null) {
                            deviceControlAdapter.setData(null);
                            this.adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else if (i == 202) {
                        // Ends the pull-to-refresh indicator and rebuilds the adapter; an empty
                        // list then switches to the no-data view.
                        this.recyclerView.completeRefresh();
                        List<ServerConfig.CloudDevice> allItems = (List) msg.obj;
                        showItems(allItems);
                        if (allItems.size() <= 0) {
                            this.loadAnimView.showNoData();
                            return;
                        }
                        return;
                    } else {
                        switch (i) {
                            case 102:
                                int position = msg.arg1;
                                // arg1 is the adapter position: the item at index position - 1 is
                                // removed and the view is told about position itself. For example,
                                // position 2 removes mData[1].
                                this.adapter.mData.remove(position - 1);
                                this.adapter.notifyItemRemoved(position);
                                if (this.adapter.mData.size() <= 0) {
                                    this.loadAnimView.showEmpty();
                                    return;
                                }
                                return;
                            case 103:
                                if (msg.obj == null) {
                                    toast = Toast.makeText(this.activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT);
                                } else {
                                    String error = (String) msg.obj;
                                    if (TextUtils.isEmpty(error)) {
                                        toast = Toast.makeText(this.activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT);
                                    } else {
                                        toast = Toast.makeText(this.activity.getApplicationContext(), error, Toast.LENGTH_SHORT);
                                    }
                                }
                                toast.show();
                                return;
                            case 104:
                                // renameDevice already changed the device name, so rebinding the
                                // row at arg1 is enough.
                                this.adapter.notifyItemChanged(msg.arg1);
                                return;
                            case 105:
                                if (msg.obj == null) {
                                    toast = Toast.makeText(this.activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                                } else {
                                    String error = (String) msg.obj;
                                    if (TextUtils.isEmpty(error)) {
                                        toast = Toast.makeText(this.activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
                                    } else {
                                        toast = Toast.makeText(this.activity.getApplicationContext(), error, Toast.LENGTH_SHORT);
                                    }
                                }
                                toast.show();
                                return;
                            default:
                                return;
                        }
                    }
                } else if (msg.obj == null) {
                    toast = Toast.makeText(this.activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
                } else {
                    String error = (String) msg.obj;
                    if (TextUtils.isEmpty(error)) {
                        toast = Toast.makeText(this.activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(this.activity.getApplicationContext(), error, Toast.LENGTH_SHORT);
                    }
                }
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // com.pelvevik.autorun.frp.fragment.BaseDialogFragment
    protected int getLayoutId() {
        return R.layout.fragment_frpbox_child_cotrol_list_layout;
    }

    /**
     * Called by the base class with the inflated view; it sets up the views and starts the first
     * load with the progress view.
     */
    @Override // com.pelvevik.autorun.frp.fragment.BaseDialogFragment
    protected void initViews(View view) {
        Logger.e(TAG3, "initView");
        initViews();
        loadList(true);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Requires an arguments bundle carrying host, port, box_type, number and poition; if
     * getArguments() returns null, the first getString call throws.
     */
    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        Bundle arg = getArguments();
        this.host = arg.getString("host");
        this.port = arg.getString("port");
        this.deviceKey = "http://" + this.host + ":" + this.port;
        this.boxType = arg.getString("box_type");
        this.number = arg.getString("number");
        this.parentPosition = arg.getInt("poition", -1);
        Logger.e(TAG3, "number=" + this.number + ",parentItemPoition" + this.parentPosition);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.e(TAG3, "onDestroyView");
    }
}
