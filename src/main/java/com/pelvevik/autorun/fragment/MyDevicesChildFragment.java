/*
 * Shows one page of devices as a snapping vertical grid and opens a device's player once fresh
 * detail for it has been fetched. The device list arrives in the arguments bundle and is bound
 * lazily: lazyLoad builds the adapter only after onCreateView has set viewCreated and
 * setUserVisibleHint has set userVisible, whichever happens last. A tap goes through selectDevice
 * and requestDeviceDetail, which fetches on a background runnable and posts a message code to the
 * handler. handleMessage then dismisses the loading UI on the main thread and acts on that code. A
 * ModeEvent from EventBus changes the column count and rebuilds the adapter.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.ModeEvent;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.NewBuyPaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.adapter.DeviceAdapter;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.recyclerview.decoration.GridSpacingItemDecoration;
import com.pelvevik.autorun.recyclerview.snaphelper.ColumnSnapHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.callbacks.WeakHandler;
import app.callbacks.MessageListener;

/**
 * 设备列表子页面
 */

public class MyDevicesChildFragment extends Fragment implements MessageListener {

    private SuperRecyclerView recyclerView;
    private CommonLoadAnimView loadAnimView;
    private View rootView;
    private Activity activity;
    private static final String TAG = MyDevicesChildFragment.class.getSimpleName();
    /**
     * Message codes posted by requestDeviceDetail from the worker thread and switched on in
     * handleMessage; they must stay distinct from one another.
     */
    private final int msgOpenDetail = 101;
    private final int msgStateFail = 102;
    private final int msgNoOptTime = 103;
    private final int msgClearPlayFlag = 104;
    /**
     * Built with this fragment, which implements MessageListener; request outcomes posted here are
     * handled in handleMessage.
     */
    private Handler handler = new WeakHandler(this);
    /**
     * Set true by initDeviceList on each onCreateView and cleared again in onResume.
     */
    private boolean listLoading = false;//是否在加载数据
    private boolean initialized = false;
    private MyDevicesFragment.GroupProvider listener;
    private DeviceAdapter adapter;
    private GridLayoutManager layoutManager;
    private ArrayList<DeviceInfo> deviceList;//设备列表
    /**
     * Starts from MyDevicesFragment.loadColumnNum and is replaced by the ModeEvent level in
     * onRefreshColumn; it sets the grid span count in setupAdapter.
     */
    private int columnCount;//当前列数
    /**
     * Container height captured in onCreateView and passed to each new DeviceAdapter.
     */
    private int parentHeight;
    private int retryCount = 0;
    private int retryLimit = 0;
    /**
     * Set by selectDevice, replaced by the refreshed copy on the worker thread, then read by
     * handleMessage to start the player; msgNoOptTime clears it.
     */
    private DeviceInfo selectedDevice = null;//当前选择的设备
    private AlertDialog loadingDialog = null;//加载框

    /**
     * 当天是否需要显示弹框的key
     */
    private static final String needShowPlayDialogKey = "need_show_play_dialog_today";
    /**
     * 更新本地显示弹框标记时间key
     */
    private static final String updatePlayDialogTimeKey = "upate_need_show_play_dialog_toady";

    /**
     * Cleared by both msgNoOptTime and msgClearPlayFlag; while it is set, msgNoOptTime also shows
     * the not-enough-time toast.
     */
    private boolean optTimePending = false;
    private boolean viewCreated = false;//UI是否创建
    private boolean userVisible = false;//用户是否可见
    /**
     * Bundle key under which the caller must put a serializable ArrayList of DeviceInfo for
     * readArguments.
     */
    protected static final String listKey = "list";//设备列表参数key

    public MyDevicesChildFragment() {

    }

    /**
     * 初始化设备列表
     */
    private void initDeviceList() {
        // Runs on every onCreateView, so any list from an earlier view is dropped and lazyLoad has
        // to refill it from the arguments or from the adapter that survived.
        try {
            listLoading = true;
            Logger.e(TAG, "size=" + (deviceList == null ? 0 : deviceList.size()));
            deviceList = new ArrayList<>();
            // Column count is read here once per view creation, so a count changed by a ModeEvent
            // before this point is overwritten.
            columnCount = MyDevicesFragment.loadColumnNum(activity);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化RecycleView
     */
    private void setupRecyclerView() {
        // Pull-to-refresh and load-more are turned off, so the grid only shows the list it was
        // given.
        try {
            recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recyclerView);
            recyclerView.setRefreshEnabled(false);
            recyclerView.setLoadMoreEnabled(false);

            //添加分隔线
            final Context context = recyclerView.getContext();
            // Item spacing of 8dp and 16dp converted to pixels for this screen's density.
            GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(DensityUtils.dp2px(context, 8), DensityUtils.dp2px(context, 16), true);
            // One header slot is reserved, so the decoration does not space the first adapter
            // position as a device cell.
            decoration.setHeaderCount(1);//设置头部数量
            decoration.setFooterCount(0);//设置底部数量
            recyclerView.addItemDecoration(decoration);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initLoadView() {
        try {
            // The recycler view must be set up before the load view, since lazyLoad later calls
            // setupAdapter on it.
            setupRecyclerView();
            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // Kept invisible until onCreateView calls startLoading.
            loadAnimView.setVisibility(View.INVISIBLE);//初始化时不显示
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================================================== 子界面懒加载 begin =====================================================//

    /**
     * 懒加载列表数据
     */
    private void lazyLoad() {
        // Called from both onCreateView and setUserVisibleHint; the first call that finds both
        // flags set does the binding.
        try {
            Logger.e(TAG, "lazyLoad:" + viewCreated + "," + userVisible);
            // 如果UI没初始化或者用户不可见则直接返回
            if(!viewCreated || !userVisible){
                Logger.e(TAG,"return");
                return;
            }

            // An adapter can outlive its view. After onDestroyView and onCreateView the new
            // recyclerView has no adapter but this field still holds the old one.
            if (hasAdapter()) {
                Logger.e(TAG, "has list, cancel load");
                Logger.e(TAG, "lazyLoad bind");
                // Returns without rebuilding when recyclerView.getAdapter() is non-null.
                if (null != recyclerView.getAdapter()) {
                    return;
                }
                // initDeviceList emptied deviceList, so the items are copied back from the old
                // adapter before a new adapter is built from them.
                deviceList.clear();
                deviceList.addAll(adapter.getDeviceItems());

                stopLoading();
                setupAdapter();

                // 没有列表数据，显示无数据界面
                if (null == deviceList || deviceList.size() <= 0) {
                    loadAnimView.showEmpty();
                }
                return;
            }

            // First binding for this fragment instance; the data comes from the arguments bundle.
            readArguments();//从传入的参数获取列表数据

            stopLoading();
            setupAdapter();
            // 没有列表数据，显示无数据界面
            if (null == deviceList || deviceList.size() <= 0) {
                loadAnimView.showEmpty();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================================================== 子界面懒加载 end =====================================================//


    /**
     * 检查位图是否已回收
     *
     * @param bm
     */
    private void recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            if (bm.isRecycled()) {
                bm = null;
            } else {
                bm = null;
            }
        }

    }

    /**
     * 连接设备提示框
     *
     * @param activity
     */
    private void showNotInWifiDialog(Activity activity) {
        // Confirming the dialog goes ahead with the request anyway; cancelling only dismisses it.
        DialogUtils.showConfirmDialog(activity, getString(R.string.not_in_wifi), getString(R.string.not_in_wifi2),
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onCancel(View view, AlertDialog dialog) {
                        if (null != dialog)
                            dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(View view, AlertDialog dialog) {
                        if (null != dialog)
                            dialog.dismiss();

                        requestDeviceDetail(true, true);
                    }

                });
    }

    private void startLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void stopLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    /**
     * 保存弹框记录
     *
     * @param needShowDialog
     */
    private void savePlayDialogFlag(boolean needShowDialog) {
        // Stores the flag together with the current time in milliseconds, so both preference
        // values are written in the same call.
        try {
            PrefUtils.putBoolean(activity, needShowPlayDialogKey, needShowDialog);
            PrefUtils.putLong(activity, updatePlayDialogTimeKey, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //===================================================== 视图操作 begin =====================================================//

    /**
     * 设置适配器
     */
    private void setupAdapter() {
        // Creates a new layout manager, adapter and snap helper on every call; lazyLoad and
        // onRefreshColumn rely on this to apply a new column count.
        try {
            layoutManager = new GridLayoutManager(activity, columnCount);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            // The adapter gets its own copy, so later clear or addAll calls on deviceList do not
            // change the items it shows.
            List<DeviceInfo> data = new ArrayList<>();
            data.addAll(deviceList);
            adapter = new DeviceAdapter(recyclerView.getContext(), data, columnCount, parentHeight);
            adapter.setActionListener(new DeviceAdapter.DeviceActionListener() {
                @Override
                public void onCancel() {
                    //跳转到购买页
                    MyDevicesChildFragment.goBuyPayment(activity, null);
                }

                @Override
                public void onPay(DeviceInfo deviceInfo, List<DeviceInfo> deviceInfos) {
                    // The cast works only when the adapter hands over an ArrayList; any other List
                    // type throws here, and the catch in setupAdapter does not cover a callback
                    // run later.
                    ArrayList<DeviceInfo> deviceInfoList = (ArrayList<DeviceInfo>) deviceInfos;
                    openDeviceDetail(deviceInfo, deviceInfoList);
                }

                @Override
                public void onDetail(DeviceInfo deviceInfo) {
                    selectDevice(deviceInfo);
                }
            });
            recyclerView.setAdapter(adapter);

            // 设置一屏一页分页
            ColumnSnapHelper pagerSnapHelper = new ColumnSnapHelper();
            pagerSnapHelper.setOrientation(GridLayoutManager.VERTICAL);
            pagerSnapHelper.attachToRecyclerView(recyclerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * RecycleView Item点击事件
     *
     * @param device
     */
    private void selectDevice(DeviceInfo device) {
        // The device is stored before any network check, because requestDeviceDetail reads
        // selectedDevice and not a parameter.
        try {
            selectedDevice = device;

            if (NetworkUtils.isNetworkConnected(activity)) {

                // The Wi-Fi prompt is shown only when the setting is on and the device is not on
                // Wi-Fi; in every other connected case the request is sent directly.
                if (SystemSettingActivity.isConnectDialogEnabled(activity)) {
                    if (!NetworkUtils.isWifiConnected(activity)) {
                        showNotInWifiDialog(activity);
                    } else {
                        requestDeviceDetail(true, true);
                    }
                } else {
                    requestDeviceDetail(true, true);
                }
            } else {
                Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================================================== 设备详情 http请求相关 begin =====================================================//

    /**
     * 请求设备详情
     *
     * @param finalShowLoadingDialog 是否显示dialog
     */
    private void requestDeviceDetail(final boolean openPlayer, final boolean finalShowLoadingDialog) {
        // Each call in the shown code passes true for both flags, so a successful result opens the
        // player and a failed one shows the state-failure toast.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (finalShowLoadingDialog) {
            loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        }

        // The HTTP call runs off the main thread; the handler carries the result back to
        // handleMessage.
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads selectedDevice on the worker thread. If it is null, the
                    // NullPointerException is caught and the failure message is sent.
                    String data = HttpHelper.getDeviceDetail(selectedDevice.groupName, selectedDevice.getDeviceId());
                    Logger.e(TAG, "device detail data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);
                        // Success requires the string code "200". The device's fields then sit
                        // under data, in an object keyed by its device id.
                        if ("200".equals(code)) {
                            JSONObject dataResult = json.getJSONObject("data").optJSONObject(selectedDevice.getDeviceId());
                            // The refreshed copy replaces selectedDevice, and handleMessage passes
                            // it to the player.
                            selectedDevice = DeviceInfo.updateFromJson(selectedDevice, dataResult);

                            if (openPlayer) {
                                handler.sendEmptyMessage(msgOpenDetail);
                            } else {
                                handler.sendEmptyMessage(msgNoOptTime);
                            }
                            // Returning here skips the failure messages below, so exactly one
                            // message is sent per request.
                            return;
                        } else {
                            // A non-200 code goes to the login redirect check and then falls
                            // through to the failure message.
                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached on a null response, a non-200 code or any exception; arg1 records
                // whether a loading dialog was shown.
                if (openPlayer) {
                    handler.sendEmptyMessage(msgStateFail);
                } else {
                    Message msg = new Message();
                    msg.what = msgClearPlayFlag;
                    msg.arg1 = finalShowLoadingDialog ? 1 : 0;
                    handler.sendMessage(msg);
                }
            }
        });
    }


    /**
     * 跳转到购买页
     *
     * @param activity
     * @param container
     */
    public static void goBuyPayment(final Activity activity, ViewGroup container) {
        // Wrapped so that a failure to launch the purchase screen is caught and printed instead of
        // crashing the adapter callback.
        try {
            startBuyPayment(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startBuyPayment(final Activity activity) {
        NewBuyPaymentActivity.launch(activity);
    }

    /**
     * 进入设备详情页
     */
    private void openDeviceDetail(DeviceInfo info, ArrayList<DeviceInfo> deviceInfoList) {
        // The index comes from indexOf, which uses DeviceInfo.equals; it is -1 if the list does
        // not contain info.
        if (info != null) {

            MobclickAgent.onEvent(activity, "device_detail");
            int index = deviceInfoList.indexOf(info);
            DeviceDetailActivity.startDeviceDetail(activity, info, deviceInfoList, index);
        } else {
            Logger.e(TAG, "go device detail info is null");
        }

    }

    //===================================================== 设备详情 http请求相关 end =====================================================//


    /**
     * 是否已设置适配器
     *
     * @return
     */
    private boolean hasAdapter() {
        // A non-null adapter means this fragment has bound its list before, even if the current
        // view has none.
        return null != adapter;
    }


    /**
     * 读传入的参数
     */
    private void readArguments() {
        try {
            // With no arguments bundle, containsKey throws and the catch leaves deviceList empty,
            // so lazyLoad shows the empty view.
            Bundle bundle = getArguments();

            if (bundle.containsKey(listKey)) {
                ArrayList<DeviceInfo> data = (ArrayList<DeviceInfo>) bundle.getSerializable(listKey);
                if (null != data) {
                    deviceList.clear();
                    deviceList.addAll(data);
                }
            }

            Logger.e(TAG, "deviceList size=" + deviceList.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================================================== 视图操作 end =====================================================//


    //===================================================== eventbus消息订阅 begin =====================================================//

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onRefreshColumn(ModeEvent event) {
        // Events that fail isStateOneOrThree are ignored. Before the first binding only
        // columnCount changes, and initDeviceList resets it when the next view is created.
        try {
            if (event == null || !event.isStateOneOrThree()) return;
            Logger.e(TAG, "refreshDeviceShowColumn");
            columnCount = event.getLevel();
            if (null != adapter) {
                // The grid is rebuilt from deviceList with the new count, using the span count of
                // the new GridLayoutManager.
                setupAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //===================================================== eventbus消息订阅 end =====================================================//


    @Override
    public void handleMessage(Message msg) {
        try {
            // A finished activity drops the message, so no toast or activity start happens after
            // the screen has closed.
            if (NetworkUtils.isActivityFinished(activity)) return;

            // The loading view and dialog are cleared for every message code before the switch.
            stopLoading();
            DialogUtils.dismissDialog(loadingDialog);

            switch (msg.what) {
                case msgOpenDetail:
                    // Starts the player with the refreshed DeviceInfo set on the worker thread.
                    DeviceDetailActivity.startPlayer(activity, selectedDevice);
                    break;
                case msgStateFail:
                    Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
                    break;
                case msgNoOptTime:
                    // The toast needs both a device still selected and the pending flag; either
                    // way both are reset afterwards.
                    if (selectedDevice != null && optTimePending) {
                        Toast.makeText(activity, R.string.no_enough_opt_time, Toast.LENGTH_SHORT).show();
                    }
                    optTimePending = false;
                    selectedDevice = null;
                    break;
                case msgClearPlayFlag:
                    optTimePending = false;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setListener(MyDevicesFragment.GroupProvider listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e(TAG, "MyDeviceChildFragment onActivityResult: requestCode=" + requestCode + " ,resultCode=" + resultCode);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for dialogs, toasts, preferences and starting activities; the methods that use it
        // run after attach.
        this.activity = activity;
    }

    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.e(TAG, "onCreate");
        //EventBus监听
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            initDeviceList();

            // The layout must hold R.id.recyclerView and R.id.common_loadview, which the init
            // methods look up.
            rootView = inflater.inflate(R.layout.fragment_my_devices_child_layout, container, false);

            initLoadView();

            // Set before lazyLoad so that a fragment that is already visible binds during this
            // call.
            viewCreated = true;
            startLoading();

            // A null container throws here, so parentHeight and lazyLoad are skipped, but the
            // catch still returns the inflated rootView.
            Logger.print(TAG, "onCreateView 加载:" + container.getHeight());

            parentHeight = container.getHeight();
            // 懒加载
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
            // Unregistering stops onRefreshColumn from being called on a destroyed fragment.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }

            if (handler != null) {
                // Pending request results are dropped so that handleMessage does not run after
                // destruction.
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also cleared when only the view goes away, because handleMessage works with view-backed
        // state.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Logger.e(TAG, "onHiddenChanged:" + hidden);

    }


    @Override
    public void onPause() {
        super.onPause();
        Logger.e(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e(TAG, "onResume");

        // Logs "Visible true" whenever listLoading is set, and otherwise only when isVisible() is
        // true.
        Logger.e(TAG, listLoading || (isVisible() && !listLoading) ? "Visible true" : "Visible false");

        // Resumes reset the flag that initDeviceList set.
        listLoading = false;
    }

    //===============自动截屏===============
    public void screenShot() {
        // Asks the adapter to load the image of each visible item, but only when the grid is not
        // scrolling.
        Logger.e(TAG, "autoScreenShoot");

        // Runs only when recyclerView.getScrollState() returns 0, and only after setupAdapter has created
        // layoutManager.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            if (layoutManager != null) {
                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                int lastPosition = layoutManager.findLastVisibleItemPosition();

                // The range runs from the first to the last visible position inclusive, so a
                // screen with positions 3 to 8 gives six loadImageAt calls.
                for (int i = firstPosition; i <= lastPosition; i++) {
                    if (adapter != null) {
                        adapter.loadImageAt(recyclerView, i);
                    }
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            // getUserVisibleHint reflects the value just passed to super. Becoming visible
            // triggers lazyLoad; becoming hidden only clears the flag.
            if (getUserVisibleHint()) {
                userVisible = true;

                Logger.print(TAG, "setUserVisibleHint 懒加载");
                lazyLoad();
            } else {
                userVisible = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
