/*
 * Loads the signed-in user's device groups from the server, lets the user pick one from a popup
 * list, and then loads and lists the hosts of the picked group. Both requests run on a background
 * thread through HttpHelper and report back as messages on handler, which handleMessage applies. A
 * successful group list selects a group, selecting a group starts its host request, and each host
 * result rebuilds the recycler adapter. The groups list, selectedGroup and groupDetail are shared
 * between handleMessage, the popup and the click callbacks, while the loadingGroups flag keeps one
 * group request in flight. Loads are started from onResume and onHiddenChanged, after onCreateView
 * has built the views and the empty group list.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventBase;
import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.nps.adapter.StringDeviceAdapter;
import com.pelvevik.autorun.recyclerview.decoration.GridSpacingItemDecoration;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import android.support.annotation.NonNull;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.cloud.ConnectInfo;
import app.cloud.HostInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MessageListener so that messages sent through handler are handled in handleMessage,
 * and implements View.OnClickListener for taps on the menu1 layout.
 */
public class NpsDeviceFragment2 extends Fragment implements View.OnClickListener, MessageListener{
    private static final String TAG = "NpsDeviceFragment";

    /**
     * Message what codes for group request results. On a failure, arg1 of 1 means the request
     * showed the loading view, so handleMessage also shows a toast.
     */
    private static final int GET_GROUPS_FAIL = 201;
    private static final int GET_GROUPS_SUCCESS = 202;

    private Activity activity;
    private View rootView;
    private LinearLayout menu1Layout, menu2Layout, menu3Layout;
    private TextView menu1Text,menu2Text, menu3Text ;
    private SuperRecyclerView recyclerView;
    private StringDeviceAdapter adapter;
    private CommonLoadAnimView loadView;
    /**
     * Groups from the last successful response. It is created empty in initList and refilled in
     * place by handleMessage, so onClick and GroupAdapter always read the current list.
     */
    private List<ConnectInfo> groups;
    /**
     * Built fresh on the background thread for each successful response and passed as the message
     * object; handleMessage copies it into groups.
     */
    private List<ConnectInfo> tmpGroups;
    /**
     * Hosts of the selected group from the last applied detail result; when it is null,
     * setupRecyclerAdapter shows an empty list.
     */
    private HostInfo groupDetail;

    /**
     * Message what codes for the host request; a loaded message carries the group it was asked for
     * together with the parsed result.
     */
    private final int MSG_DETAIL_LOADED = 100;
    private final int MSG_DETAIL_ERROR = 101;

    private Handler handler = new WeakHandler(this);
    /**
     * True from initList until the end of the next onResume, so the first load after the view is
     * built shows the loading view and error toasts, and later loads run quietly.
     */
    private boolean needRefresh = false;
    /**
     * Set when a group request starts and cleared in its finally block, so a later call can start
     * a new group request.
     */
    private boolean loadingGroups = false;
    /**
     * Filled in showGroupPopup from the display metrics and only written to the log.
     */
    private int screenWidth = 0, screenHeight = 0;
    private PopupWindow popupWindow;
    private DeviceInfo selectedDevice = null;
    private AlertDialog dialog = null;
    private boolean dataLoaded = false;
    /**
     * Group whose hosts are shown; handleMessage compares detail results against it by reference.
     */
    private ConnectInfo selectedGroup = null;

    /**
     * Clearing the field after dismissing makes a repeated call do nothing.
     */
    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Runs on each view creation. It sets needRefresh so the following onResume loads with the
     * loading view, and it starts with no groups, so menu1 taps do nothing until a load succeeds.
     */
    private void initList() {
        try {
            needRefresh = true;
            groups = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRecyclerView() {
        try {
            recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recyclerView);
            // Pull refresh and load more are turned off, so the list itself offers no gesture to
            // reload.
            recyclerView.setRefreshEnabled(false);
            recyclerView.setLoadMoreEnabled(false);
            Context context = recyclerView.getContext();
            // 8 dp converted to pixels for the current screen density.
            int px = DensityUtils.dpToPx(context, 8);//间隔
            GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(px, true);
            itemDecoration.setSpanCount(2);
            itemDecoration.setHeaderCount(0);
            recyclerView.addItemDecoration(itemDecoration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMenuViews() {
        try {
            menu1Layout = (LinearLayout) rootView.findViewById(R.id.menu1);
            menu1Text = (TextView) rootView.findViewById(R.id.menu1Text);
            menu2Layout = (LinearLayout) rootView.findViewById(R.id.menu2);
            menu2Text = (TextView) rootView.findViewById(R.id.menu2Text);
            menu3Layout = (LinearLayout) rootView.findViewById(R.id.menu3);
            menu3Text = (TextView) rootView.findViewById(R.id.menu3Text);
            // Only menu1 gets a click listener; it opens the group popup.
            menu1Layout.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            initMenuViews();
            initRecyclerView();
            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadView.setVisibility(View.INVISIBLE);
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry repeats the request the screen is waiting on: the host request when a
                    // group is selected, otherwise the group request.
                    if(selectedGroup != null) {
                        loadDeviceDetail(true, selectedGroup);
                    } else {
                        loadDeviceGroups(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        if(loadView != null) {
            loadView.showLoading();
        }
    }

    private void hideLoading() {
        if(loadView != null) {
            loadView.hideLoading();
        }
    }

    /**
     * Rebuilds the layout manager and adapter from scratch on each call. Called after every detail
     * result and when the group list is empty.
     */
    private void setupRecyclerAdapter() {
        try {
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            List<String> devices = new ArrayList<String>();
            if(groupDetail != null) {
                // Copies hostList into a new list, so the adapter does not hold the HostInfo's own
                // list.
                devices.addAll(groupDetail.hostList);
            }

            adapter = new StringDeviceAdapter(recyclerView.getContext(), devices);
            adapter.setClickListener(new StringDeviceAdapter.OnStringClickListener() {
                @Override
                public void onClick(View view, int position, String item) {
                }
            });
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null group becomes the selection, its devId is shown in the menu text and its hosts
     * are requested with the loading view; a null group clears both the selection and the text.
     */
    private void selectGroup(ConnectInfo group, boolean loadDetail) {
        try {
            if(group != null) {
                selectedGroup = group;
                menu1Text.setText(group.devId);
                loadDeviceDetail(true, selectedGroup);
            } else {
                selectedGroup = null;
                menu1Text.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the devid to the devid_host endpoint on a background thread. Success sends
     * MSG_DETAIL_LOADED with the requested group and the parsed HostInfo. A null reply, a non-200
     * code or any exception ends in MSG_DETAIL_ERROR; a non-200 code is first passed to the login
     * redirect check.
     */
    private void loadDeviceDetail(final boolean showLoading, final ConnectInfo group) {
        // Without a network only a toast is shown; no message is sent, and the loading view is
        // left as it is.
        if(!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if(showLoading) {
            showLoading();
        }
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {

                    Map<String, String> params = new HashMap<>();
                    params.put("devid", group.devId);
                    String jsonData = HttpHelper.postWithType("devid_host", params);
                    Logger.e(TAG, "device detail data=" + jsonData);

                    if(jsonData != null) {
                        JSONObject json = new JSONObject(jsonData);
                        String code = JsonUtils.getString("code", json);
                        if("200".equals(code)) {
                            JSONObject data = json.getJSONObject("data");
                            // The result travels with the message and handleMessage applies it
                            // only while its group is still selected.
                            HostInfo detail = HostInfo.fromJson(TAG, data);
                            handler.sendMessage(handler.obtainMessage(MSG_DETAIL_LOADED,
                                    new Pair<ConnectInfo, HostInfo>(group, detail)));
                            return;
                        } else {
                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for every outcome except success, because success returns early.
                Message msg = new Message();
                msg.what = MSG_DETAIL_ERROR;
                msg.arg1 = showLoading ? 1 : 0;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Requests the user's groups from user_devid with no parameters. Code 200 sends
     * GET_GROUPS_SUCCESS with a list. A forced-login code sends GET_GROUPS_FAIL with the
     * login_invalid text. Any other reply, a null reply or an exception sends GET_GROUPS_FAIL with
     * no text.
     */
    private void loadDeviceGroups(final boolean showLoading) {
        if(!NetworkUtils.isNetworkAvailable(activity)){
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading view is shown before the in-flight check, so a call turned away below still
        // shows it; the running request's message then hides it.
        if(showLoading) {
            showLoading();
        }
        if(loadingGroups) {
            Logger.e(TAG, "has a running Thread loading");
            return;
        }
        // Set on the calling thread before the task starts, so a second call made before the
        // background thread runs is turned away.
        loadingGroups = true;
        activity.getApplicationContext();
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingGroups = true;

                    Map<String, String> params = new HashMap<>();

                    String jsonData = HttpHelper.postWithType("user_devid", params);
                    Logger.e(TAG, "devices data=" + jsonData);

                    if(jsonData != null) {
                        JSONObject json = new JSONObject(jsonData);
                        // getString throws when code is missing, which lands in the catch block
                        // and then sends the generic failure.
                        String code = json.getString("code");
                        if("200".equals(code)) {
                            // A new list for each response, so each success holds only its own data.
                            tmpGroups = new ArrayList<>();
                            String data = json.getString("data");
                            // The data is compared as text, so "[]" skips parsing and sends an
                            // empty list, which handleMessage shows as the empty view.
                            if(!"[]".equals(data)) {
                                JSONArray groupArray = json.getJSONArray("data");
                                for(int i=0; i<groupArray.length(); i++) {
                                    // Entries for which fromJson returns null are dropped; for
                                    // example, three entries with one null give a list of two.
                                    JSONObject groupJson = (JSONObject) groupArray.opt(i);
                                    ConnectInfo group = ConnectInfo.fromJson(TAG, groupJson);
                                    if(group != null) {
                                        tmpGroups.add(group);
                                    }
                                }
                                Logger.e(TAG,"tmpGroupList size="+tmpGroups.size());
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = GET_GROUPS_SUCCESS;
                            msg.obj = tmpGroups;
                            handler.sendMessage(msg);
                            return;
                        } else if(UserInfo.isForceLoginCode(code)) {
                            Message msg = handler.obtainMessage();
                            msg.what = GET_GROUPS_FAIL;
                            msg.obj = getString(R.string.login_invalid);
                            // The login redirect and the toast happen only for loads that showed
                            // the loading view; quiet reloads just record the failure.
                            if(showLoading) {
                                msg.arg1 = 1;
                                UserInfo.redirectOnLoginCodeAlt(activity, code);
                            }
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on the early returns and before the failure message below, so the flag
                    // is clear by the time handleMessage sees any result.
                    loadingGroups = false;
                }
                Message msg = handler.obtainMessage();
                msg.what = GET_GROUPS_FAIL;
                if(showLoading) {
                    msg.arg1 = 1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Logs an analytics event and opens DeviceDetailActivity with the whole list and the device's
     * index. The index comes from List.indexOf, which uses DeviceInfo.equals, so a device not in
     * the list gives -1.
     */
    private void openDeviceDetail(DeviceInfo device, ArrayList<DeviceInfo> devices) {
        if(device != null) {
            MobclickAgent.onEvent(activity, "device_detail");
            int position = devices.indexOf(device);
            DeviceDetailActivity.startDeviceDetail(activity, device, devices, position);
        } else {
            Logger.e(TAG, "go device detail info is null");
        }
    }

    /**
     * Registered in onCreate; receives each posted EventBase on the main thread and ignores it.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onNpsEvent(EventBase event) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e(TAG, "onActivityResult: requestCode="+requestCode+" ,resultCode="+resultCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.menu1:
                    // The popup opens only when groups exist, so taps before the first successful
                    // load do nothing.
                    if(groups.size() > 0) {
                        showGroupPopup();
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
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isRegistered check keeps a repeated onCreate from registering this subscriber twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_nps_device_layout, container, false);
            initList();
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus and drops queued messages, so no queued result is handled
        // after destruction.
        try {
            if(EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending results so handleMessage does not act on the views that were just torn
        // down.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(TAG, "onHiddenChanged:" + hidden);
        // When the fragment is shown again and the user is logged in, groups are reloaded;
        // needRefresh decides whether the loading view and error toasts appear.
        if(!hidden) {
            if(AppConstants.isLoggedIn()) {
                loadDeviceGroups(needRefresh);
            } else {
                Logger.e(TAG, "no login");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.e(TAG, "onPause");
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e(TAG, "onResume");
        MobclickAgent.onPageStart(TAG);
        // The condition reduces to needRefresh || isVisible(). A pending first load runs if the
        // user is logged in, and later resumes reload only while the fragment is visible.
        if(needRefresh || (isVisible() && !needRefresh)) {
            Logger.e(TAG, "Visible true");
            if(AppConstants.isLoggedIn()) {
                loadDeviceGroups(needRefresh);
            } else {
                Logger.e(TAG, "no login");
            }
        } else {
            Logger.e(TAG, "Visible false");
        }
        // Cleared after the first resume so later loads are quiet.
        needRefresh = false;
    }

    /**
     * Opens the group list as a full-height popup below the status bar. It dims the activity
     * window to 0.6 alpha until the popup is dismissed, which restores full opacity.
     */
    public void showGroupPopup() {
        try {
            Rect frame = new Rect();
            View root = activity.getWindow().getDecorView();
            root.buildDrawingCache();
            root.getWindowVisibleDisplayFrame(frame);
            // The top of the visible display frame is taken as the status bar height; for example,
            // a frame top of 72 px places the popup at y=72.
            int statusBarHeights = frame.top;

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
            Logger.e(TAG,"screenHeight="+screenHeight+" ,screenWidth="+screenWidth+",statusBarHeights="+statusBarHeights);
            //考虑到状态栏高度
            View contentView = getLayoutInflater().inflate(R.layout.popup_window_device_group_select_layout, null);
            popupWindow = new PopupWindow(contentView,
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);

            ListView listView = (ListView) contentView.findViewById(R.id.listView);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });
            // This listener replaces the one set just above, so taps on the popup's own content do
            // nothing. The popup closes on an outside touch, the back key or a row tap.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // The adapter copies groups when the popup opens.
            GroupAdapter adapter = new GroupAdapter();
            listView.setAdapter(adapter);

            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            // A background is set so that the popup window can be dismissed
            // by the back key and by touches outside of it
            popupWindow.setBackgroundDrawable(colorDrawable);
            popupWindow.setOutsideTouchable(true);
            // Restores full window opacity however the popup is dismissed.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.alpha = 1.0f;
                    window.setAttributes(params);
                }
            });
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 0.6f;
            window.setAttributes(params);

            popupWindow.setAnimationStyle(R.style.Main_Page_Group_Filter_PopupAnimation);
            popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, statusBarHeights);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each message first hides the loading view and any dialog and is then applied by its what
     * code; nothing happens while the activity is finishing.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if(NetworkUtils.isActivityFinishing(activity)) {
                return;
            }
            hideLoading();
            DialogUtils.dismissDialog(dialog);
            switch (msg.what) {
                case GET_GROUPS_SUCCESS:
                    // Cleared and refilled in place rather than replaced, because onClick and
                    // GroupAdapter's constructor read this same list object.
                    groups.clear();
                    groups.addAll((List<ConnectInfo>) msg.obj);
                    if(groups.size() > 0) {
                        ConnectInfo group = null;
                        // Keeps the previous selection when a group with the same devId still
                        // exists, taking the new object for it; otherwise the first group is
                        // selected. For example, with "B" selected and a new list [A, B], the new
                        // B is selected.
                        if(selectedGroup != null) {
                            for(ConnectInfo item : groups) {
                                if(item.devId.equals(selectedGroup.devId)) {
                                    group = item;
                                    break;
                                }
                            }
                        }
                        if(group != null) {
                            selectGroup(group, true);
                        } else {
                            selectGroup(groups.get(0), true);
                        }
                    } else {
                        selectedGroup = null;
                        groupDetail = null;
                        loadView.showDataEmpty();
                        // After the empty view is shown, this clears the menu text, and the
                        // rebuilt adapter below shows no hosts.
                        selectGroup(null, true);
                        setupRecyclerAdapter();
                    }
                    break;
                case GET_GROUPS_FAIL:
                    // arg1 of 1 marks a load that showed the loading view. Only those loads show a
                    // toast, using the server text when one was attached.
                    if(msg.arg1 == 1) {
                        if(msg.obj == null) {
                            Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The failure view appears only when no groups are known, so a failed quiet
                    // reload keeps the last list on screen.
                    if (groups.size() <= 0) {
                        loadView.showFailView();
                    }
                    Logger.e(TAG,"获取失败");
                    break;
                case MSG_DETAIL_LOADED:
                    Pair<ConnectInfo, HostInfo> result = (Pair<ConnectInfo, HostInfo>) msg.obj;
                    // Reference check: a result for a group that is no longer selected is dropped
                    // without a rebuild. This includes results for the old object that a group
                    // reload replaced.
                    if(result.first != selectedGroup) {
                        break;
                    }
                    groupDetail = result.second;
                // No break above: a loaded detail falls through and rebuilds the adapter, while an
                // error rebuilds it from whatever groupDetail already holds.
                case MSG_DETAIL_ERROR:
                    setupRecyclerAdapter();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Backs the popup ListView with a copy of the fragment's groups taken at construction, so the
     * popup keeps its rows even if groups is refilled while it is open.
     */
    class GroupAdapter extends BaseAdapter {

        private List<ConnectInfo> groups = new ArrayList<>();

        public GroupAdapter() {
            if(NpsDeviceFragment2.this.groups != null) {
                groups.addAll(NpsDeviceFragment2.this.groups);
            }
        }

        @Override
        public int getCount() {
            return groups == null? 1 : groups.size();
        }

        @Override
        public Object getItem(int position) {
            if(groups != null) {
                return groups.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                GroupViewHolder groupViewHolder = null;
                // A row is inflated anew when there is no recycled view or the recycled view has
                // no holder tag.
                if (convertView == null || convertView.getTag() == null) {
                    groupViewHolder = new GroupViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.list_item_popup_window_nps_window_group_name, parent, false);
                    groupViewHolder.nameView = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(groupViewHolder);
                } else {
                    groupViewHolder = (GroupViewHolder) convertView.getTag();
                }
                if(groupViewHolder != null) {
                    final ConnectInfo item = groups.get(position);
                    groupViewHolder.nameView.setText(item.devId);
                    // A row is shown as selected when its devId equals the selected group's devId.
                    if(selectedGroup ==  null) {
                        groupViewHolder.nameView.setSelected(false);
                    } else {
                        if(selectedGroup.devId.equals(item.devId)) {
                            groupViewHolder.nameView.setSelected(true);
                        } else {
                            groupViewHolder.nameView.setSelected(false);
                        }
                    }
                    // A row tap closes the popup and selects that group, which starts its host
                    // request.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissPopup();
                            selectGroup(item, true);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class GroupViewHolder {
            TextView nameView;
        }
    }

}
