/*
 * Shows the user's devices as swipeable tabs: one leading tab holds every device, followed by one
 * tab per device group fetched from the server. loadDevicesFromNet parses the response on a
 * background thread and hands the result back through handler as message 202 on success or 201 on
 * failure. handleMessage then rebuilds groupList and calls setupTabs, which creates one child
 * fragment per group and a fresh pager adapter. The same handler runs a repeating screenshot of
 * the visible child every ten seconds; it is started from onCreateView, onResume and
 * onHiddenChanged and stopped on pause, hide and view destruction. Top-bar popups let the user
 * jump to a group or pick 2, 3 or 4 columns, which is saved and posted over EventBus.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventBase;
import com.velmetia.eventinfo.bean.ModeEvent;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceGroup;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.DeviceOuterNetMappingSaveTool;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import android.support.annotation.NonNull;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的设备列表
 */
public class MyDevicesFragment extends Fragment implements OnPageChangeListener, MessageListener,
        View.OnClickListener {
    /**
     * Used both as the log tag and as the page name passed to MobclickAgent in onResume and
     * onPause.
     */
    private final String logTag = MyDevicesFragment.class.getSimpleName();
    /**
     * Set in onAttach and used as the context for toasts, preferences and network checks. It is
     * also the context that handleMessage tests before doing any work.
     */
    private Activity activity;

    private View rootView;
    private ViewPager viewPager;
    private LinearLayout menu1Layout;
    private LinearLayout menu2Layout;
    private TextView menu1Text;
    private View refreshView;
    private CommonLoadAnimView loadAnimView;

    /**
     * Child fragments in tab order, so index i matches groupList index i. initTabFragments
     * rebuilds the list on every successful load, and autoScreenShoot and onHiddenChanged read it.
     */
    private ArrayList<Fragment> fragmentList;
    private MyFragmentPagerAdapter pagerAdapter;
    /**
     * Flattened list of every device across all groups. Each 202 message clears and refills it,
     * and it is handed to the first tab.
     */
    private ArrayList<DeviceInfo> allDevices;
    /**
     * Groups shown as tabs, touched only on the main thread. After a successful load, index 0 is
     * the placeholder group added in handleMessage, followed by the groups parsed from the server.
     */
    private List<DeviceGroup> groupList;
    private volatile List<DeviceGroup> netGroupList;
    /**
     * Held so that both a group row and the popup's root view can close the popup through
     * dismissGroupPopup.
     */
    private PopupWindow groupPopup;

    /**
     * Preference key for the column count chosen in the column popups and read back by
     * loadColumnNum.
     */
    private static final String COLUMN_NUM_KEY = "column_device_show_num";
    /**
     * Ten seconds between screenshots of the visible child fragment.
     */
    private static final int AUTO_SHOOT_DELAY = 10 * 1000;
    /**
     * Message code for the screenshot loop, kept apart from the load result codes 201 and 202 that
     * share the same handler.
     */
    private final int autoShootMsg = 105;

    /**
     * Column count, set to 2, 3 or 4 by the popups; initData replaces this default with the saved
     * value.
     */
    private int columnNum = 2; // 默认2列
    /**
     * Set true by initData for each new view and cleared at the end of the next onResume. Only
     * that first resume therefore loads with the loading animation and failure toasts; later
     * reloads pass false.
     */
    private boolean needReload = false;
    /**
     * Set on the main thread when a load starts and cleared on the background thread, and read
     * here to skip starting a second load.
     */
    private volatile boolean isLoading = false;

    private int pageIndex = 0;
    private int groupIndex = 0;

    /**
     * Carries both the load results posted from the background thread and the screenshot loop;
     * handleMessage switches on their codes.
     */
    private Handler handler = new WeakHandler(this);
    private int tabCount = 0;

    public MyDevicesFragment() {
    }

    /**
     * Selected tab index, kept across tab rebuilds and clamped in initViewPager when a reload
     * yields fewer groups.
     */
    private int currentPage = 0;
    /**
     * Last value passed to onHiddenChanged; onResume does not start the screenshot loop while it
     * is true.
     */
    private boolean isHiddenFlag = false;
    /**
     * Group of the selected tab, set only by selectTab.
     */
    private DeviceGroup currentGroup = null;

    /**
     * Given to each child fragment. It reads groupList at call time, so it reflects the list as
     * rebuilt by the latest load, not the one present when the child was created.
     */
    private GroupProvider groupProvider = new GroupProvider() {

        @Override
        public DeviceGroup getGroup(int index) {
            return groupList.get(index);
        }
    };

    /**
     * Starts a server load unless there is no network (a toast is shown and the method returns) or
     * a load is already running. isRefresh marks a user-visible load: it shows the loading
     * animation, makes handleMessage toast any failure and, for a forced-login code, triggers
     * UserInfo.redirectOnLoginCodeAlt.
     */
    private void loadDevicesFromNet(boolean isRefresh) {
        Logger.e(logTag, "getMyDeviceListFromNet");
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The animation starts before the isLoading check, so a refresh during a running load
        // still shows it; the running load's 201 or 202 message is what later stops it.
        if (isRefresh) {
            showLoadAnim();
        }
        if (isLoading) {
            Logger.e(logTag, "has a running Thread loading");
            return;
        }
        // The application context is captured here for the DeviceOuterNetMappingSaveTool calls
        // made off the main thread.
        final Context context = activity.getApplicationContext();
        // Set before the task is queued, so a second call made before the thread starts is still
        // refused.
        isLoading = true;
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = HttpHelper.getUserInfo();
                    Logger.e(logTag, "devices data=" + data);
                    if (data != null) {
                        JSONObject root = new JSONObject(data);
                        String retCode = root.getString("code");
                        // Only the exact code "200" counts as success. Any other code that
                        // isForceLoginCode rejects falls through to the generic 201 failure below.
                        if ("200".equals(retCode)) {
                            List<DeviceInfo> items = new ArrayList<>();
                            // Built on the background thread and stored in netGroupList just
                            // before the 202 message. handleMessage copies it into groupList only
                            // after that message arrives.
                            List<DeviceGroup> groups = new ArrayList<>();
                            // getString returns the value as JSON text, so only the exact
                            // empty-array text [] skips parsing. Anything else is parsed as an
                            // object whose keys are group names.
                            String groupData = root.getString("data");
                            if (!"[]".equals(groupData)) {
                                JSONObject object = root.getJSONObject("data");
                                Iterator<String> iterator = object.keys();
                                while (iterator.hasNext()) {
                                    String groupName = iterator.next();
                                    Logger.e(logTag, "device groupName=" + groupName);
                                    JSONObject itemJsonObject = object.optJSONObject(groupName);
                                    DeviceGroup deviceGroup = DeviceGroup.fromJson(logTag, groupName,
                                            itemJsonObject);
                                    // Groups that fail to parse or have no devices get no tab and
                                    // add no devices to the all-devices list.
                                    if (deviceGroup == null || !deviceGroup.hasItems()) {
                                        continue;
                                    }
                                    groups.add(deviceGroup);
                                    if (deviceGroup.items != null) {
                                        items.addAll(deviceGroup.items);
                                    }
                                }

                                Logger.e(logTag, "tmpGroupList size=" + groups.size());
                            }

                            // Attaches each device's stored outer-network info by its device key
                            // and collects the keys that have such info. Those keys are then
                            // passed to clearUnusedInfo.
                            List<String> keys = new ArrayList<>();
                            for (DeviceInfo itemAppInfo : items) {
                                itemAppInfo.outerNetInfo = DeviceOuterNetMappingSaveTool
                                        .getInfoByKey(context, itemAppInfo.getDeviceKey());
                                if (itemAppInfo.outerNetInfo != null) {
                                    keys.add(itemAppInfo.getDeviceKey());
                                }
                            }
                            DeviceOuterNetMappingSaveTool.clearUnusedInfo(context, keys);

                            // The sort mode comes from settings, and only the combined device list
                            // sent as msg.obj is passed to sortDevices.
                            int sorBy = SettingsPrefs.getDeviceSortMode(activity);
                            DeviceInfo.sortDevices(items, sorBy);

                            netGroupList = groups;
                            Message msg = handler.obtainMessage();
                            msg.what = 202;
                            msg.obj = items;
                            handler.sendMessage(msg);
                            return;
                        } else if (UserInfo.isForceLoginCode(retCode)) {
                            Message msg = handler.obtainMessage();
                            msg.what = 201;
                            msg.obj = getString(R.string.login_invalid);
                            if (isRefresh) {
                                msg.arg1 = 1;
                                UserInfo.redirectOnLoginCodeAlt(activity, retCode);
                            }
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Parse and network exceptions end up here and fall through to the generic
                    // failure below with no msg.obj, which handleMessage shows as load_data_fail.
                    e.printStackTrace();
                } finally {
                    isLoading = false;
                }
                // Reached when data is null, when the code is neither success nor a forced-login
                // code, or when parsing threw.
                Message msg = handler.obtainMessage();
                msg.what = 201;
                if (isRefresh) {
                    msg.arg1 = 1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Dismisses the group popup and forgets it; does nothing when no popup is held.
     */
    private void dismissGroupPopup() {
        if (groupPopup != null) {
            groupPopup.dismiss();
            groupPopup = null;
        }
    }

    /**
     * Resets state for a freshly created view: marks needReload, starts with empty device and
     * group lists, and reloads the saved column count.
     */
    private void initData() {
        try {
            needReload = true;
            allDevices = new ArrayList<>();
            groupList = new ArrayList<>();
            columnNum = loadColumnNum(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重新加载tab
     */
    private synchronized void setupTabs() {
        // The children must exist before initViewPager builds its adapter from fragmentList.
        try {
            initTabFragments();
            initViewPager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化各tab对应的Fragment
     */
    private void initTabFragments() {
        // The first tab gets allDevices and each other tab gets its own group's items. Example:
        // groupList ["", A, B] gives three children holding all devices, A's devices and B's
        // devices.
        try {
            Logger.e(logTag, "initTabItemView");
            tabCount = groupList.size();
            fragmentList = new ArrayList<>();
            for (int index = 0; index < tabCount; index++) {
                DeviceGroup deviceGroup = groupList.get(index);
                MyDevicesChildFragment newFragment = new MyDevicesChildFragment();
                Bundle args = new Bundle();
                args.putSerializable("list",
                        isAllTab(index) ? allDevices : deviceGroup.items);

                newFragment.setArguments(args);
                newFragment.setListener(groupProvider);
                fragmentList.add(newFragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the two menu buttons and the refresh button and routes their clicks to onClick.
     */
    private void initMenuViews() {
        try {
            menu1Layout = (LinearLayout) rootView.findViewById(R.id.menu1);
            menu1Text = (TextView) rootView.findViewById(R.id.menu1Text);
            menu2Layout = (LinearLayout) rootView.findViewById(R.id.menu2);
            refreshView = rootView.findViewById(R.id.refresh);

            menu1Layout.setOnClickListener(this);
            menu2Layout.setOnClickListener(this);
            refreshView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry on the fail view hides that view and starts a user-visible load.
     */
    private void initViews() {
        try {
            initMenuViews();
            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
            loadAnimView.setRetryListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadDevicesFromNet(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter over the current fragmentList each time the tabs are rebuilt, restores
     * the selected tab and updates the menu title.
     */
    private void initViewPager() {
        try {
            pagerAdapter = null;
            pagerAdapter = new MyFragmentPagerAdapter(
                    getChildFragmentManager(), fragmentList);
            viewPager.setAdapter(pagerAdapter);

            // Example: if currentPage is 3 and a reload returns two groups, groupList has size 3
            // (the placeholder plus two groups), so currentPage becomes 2.
            if (currentPage >= groupList.size()) {
                currentPage = groupList.size() - 1;
            }
            viewPager.setCurrentItem(currentPage);

            // The page listener is added only afterwards, so selectTab is called directly to set
            // the title for the restored page.
            selectTab(currentPage);
            viewPager.addOnPageChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 is the placeholder group that handleMessage inserts, shown as all devices.
     */
    private static boolean isAllTab(int index) {
        return index == 0;
    }

    /**
     * Shows the fail view with its retry button; handleMessage calls this when a load fails and no
     * groups are loaded yet.
     */
    private void hideLoadAnim() {
        if (loadAnimView != null) {
            loadAnimView.showFailView();
        }
    }

    /**
     * Recycles the bitmap only if it exists and has not already been recycled.
     */
    private void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Shows the column choice as a drop-down under menu2, with each row tagged by its index. Rows
     * 0, 1 and 2 set 2, 3 and 4 columns, save the choice under COLUMN_NUM_KEY and post
     * ModeEvent(1, columnNum) over EventBus. Any row click closes the popup.
     */
    private void showColumnNumPopup() {
        try {
            LayoutInflater layoutInflater = getLayoutInflater();
            View popView = layoutInflater.inflate(
                    R.layout.popup_window_device_show_num_layout, null);
            final PopupWindow popup = new PopupWindow(popView,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    true);
            // A transparent background together with outside-touchable lets a touch outside the
            // popup close it.
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            LinearLayout content = (LinearLayout) popView
                    .findViewById(R.id.content);
            int childCount = content.getChildCount();
            Logger.e(logTag, "initPopupWindow: child count=" + childCount);
            for (int i = 0; i < childCount; i++) {
                View view = content.getChildAt(i);
                view.setTag(i);

                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            int position = Integer
                                    .parseInt(view.getTag().toString());
                            switch (position) {
                                case 0:
                                    columnNum = 2;
                                    PrefUtils.putInt(activity, COLUMN_NUM_KEY,
                                            columnNum);
                                    EventBus.getDefault().post(
                                            new ModeEvent(1, columnNum));
                                    break;

                                case 1:
                                    columnNum = 3;
                                    PrefUtils.putInt(activity, COLUMN_NUM_KEY,
                                            columnNum);
                                    EventBus.getDefault().post(
                                            new ModeEvent(1, columnNum));
                                    break;

                                case 2:
                                    columnNum = 4;
                                    PrefUtils.putInt(activity, COLUMN_NUM_KEY,
                                            columnNum);
                                    EventBus.getDefault().post(
                                            new ModeEvent(1, columnNum));
                                    break;
                            }

                            popup.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            int[] location = new int[2];
            menu2Layout.getLocationOnScreen(location);
            // Example: at density 2 the popup width w is 220 px; with menu2 120 px wide, xoff =
            // -(220 - 120) / 2 = -50, which centres the popup under menu2.
            int w = DensityUtils.dp2px(menu2Layout.getContext(), 110);
            int xoff = -(w - menu2Layout.getWidth()) / 2;
            int shadowWidth = (int) getResources().getDimension(
                    R.dimen.common_shadow_width);

            // Moves the popup up by the shadow dimension plus 15 px so it sits against the menu2
            // button.
            popup.showAsDropDown(menu2Layout, xoff, -shadowWidth - 15);
            // Marks menu2 and its children as selected while the popup is shown.
            menu2Layout.dispatchSetSelected(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the same column choice as showColumnNumPopup, but full width at the bottom of
     * rootView and with a close button.
     */
    private void showColumnNumWindow() {
        try {
            LayoutInflater layoutInflater = getLayoutInflater();
            View popView = layoutInflater.inflate(
                    R.layout.popup_window_nps_window_show_num_layout, null);
            final PopupWindow popup = new PopupWindow(popView,
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    true);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            View closeView = popView.findViewById(R.id.closeView);
            closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup != null) {
                        popup.dismiss();
                    }
                }
            });
            LinearLayout content = (LinearLayout) popView
                    .findViewById(R.id.content);
            int childCount = content.getChildCount();
            Logger.e(logTag, "initPopupWindow: child count=" + childCount);
            for (int i = 0; i < childCount; i++) {
                View view = content.getChildAt(i);
                view.setTag(i);

                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            int position = Integer
                                    .parseInt(view.getTag().toString());
                            switch (position) {
                                case 0:
                                    columnNum = 2;
                                    PrefUtils.putInt(activity, COLUMN_NUM_KEY,
                                            columnNum);
                                    EventBus.getDefault().post(
                                            new ModeEvent(1, columnNum));
                                    break;

                                case 1:
                                    columnNum = 3;
                                    PrefUtils.putInt(activity, COLUMN_NUM_KEY,
                                            columnNum);
                                    EventBus.getDefault().post(
                                            new ModeEvent(1, columnNum));
                                    break;

                                case 2:
                                    columnNum = 4;
                                    PrefUtils.putInt(activity, COLUMN_NUM_KEY,
                                            columnNum);
                                    EventBus.getDefault().post(
                                            new ModeEvent(1, columnNum));
                                    break;
                            }

                            popup.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            popup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any pending screenshot message first, so repeated calls keep a single loop. Passing
     * delay as false takes a screenshot at once.
     */
    private void scheduleAutoShoot(boolean delay) {
        cancelAutoShoot();
        if (handler != null) {
            if (delay) {
                handler.sendEmptyMessageDelayed(autoShootMsg, AUTO_SHOOT_DELAY);
            } else {
                handler.sendEmptyMessage(autoShootMsg);
            }
        }
    }

    /**
     * Removes only pending screenshot messages; load results still queued on the handler are kept.
     */
    private void cancelAutoShoot() {
        if (handler != null) {
            handler.removeMessages(autoShootMsg);
        }
    }

    /**
     * 当翻到当前页时调用
     */
    private void selectTab(int index) {
        // Updates the page and group, then sets the menu title to all devices for tab 0 or to the
        // group name otherwise. index must lie within groupList.
        currentPage = index;
        currentGroup = groupList.get(currentPage);
        if (isAllTab(currentPage)) {
            menu1Text.setText(R.string.all_device);
        } else {
            menu1Text.setText(currentGroup.groupName);
        }
    }

    /**
     * Screenshots only the child at currentPage, and only when that index is within fragmentList.
     * The cast relies on every entry being a MyDevicesChildFragment, as initTabFragments builds
     * them.
     */
    private void autoScreenShoot() {
        Logger.e(logTag, "autoScreenShoot");
        try {
            if (fragmentList != null && fragmentList.size() > 0) {
                if (currentPage < fragmentList.size()) {
                    MyDevicesChildFragment deviceChildFragment = (MyDevicesChildFragment) fragmentList
                            .get(currentPage);
                    if (deviceChildFragment != null) {
                        deviceChildFragment.screenShot();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved column count, or 2 when nothing is saved.
     */
    protected static int loadColumnNum(Context context) {
        return PrefUtils.getInt(context, COLUMN_NUM_KEY, 2);
    }

    /**
     * Any non-null EventBase posted on EventBus triggers a load on the main thread. After the
     * first resume needReload is false, so the load runs without the animation or failure toasts.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onDeviceListRefresh(EventBase eventBase) {
        if (eventBase != null) {
            try {
                Logger.e(logTag, "refreshDeviceList");
                loadDevicesFromNet(needReload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the groups in a full-width drop-down under menu1. Tapping a row pages to that tab;
     * tapping the popup's root view closes it.
     */
    public void showGroupSelectPopup() {
        try {
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(
                    R.layout.popup_window_device_group_select_layout, null);
            groupPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, true);
            ListView listView = (ListView) view.findViewById(R.id.listView);
            // dismiss group select popup
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGroupPopup();
                }
            });

            listView.setAdapter(new GroupSelectAdapter());

            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            groupPopup.setBackgroundDrawable(dw);
            groupPopup.setOutsideTouchable(true);
            // Sets the activity window back to full opacity when the popup closes.
            groupPopup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.alpha = 1f;
                    window.setAttributes(lp);
                }
            });
            groupPopup.showAsDropDown(menu1Layout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a drop-down under menu2 whose rows close it when clicked; rows 0 and 1 take no other
     * action.
     */
    public void showTopMenu() {
        try {
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(
                    R.layout.popup_window_my_devices_top_menu_layout, null);
            final PopupWindow popup = new PopupWindow(view,
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    true);
            LinearLayout content = (LinearLayout) view
                    .findViewById(R.id.content);
            int childCount = content.getChildCount();
            Logger.e(logTag, "initPopupWindow: child count=" + childCount);
            for (int i = 0; i < childCount; i++) {
                View v = content.getChildAt(i);
                v.setTag(i);

                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            int position = Integer
                                    .parseInt(v.getTag().toString());
                            switch (position) {
                                case 0:
                                    break;

                                case 1:
                                    break;

                            }

                            popup.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (popup != null) {
                        popup.dismiss();
                    }
                }
            });
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            popup.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                }
            });
            popup.showAsDropDown(menu2Layout, 0, -15);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the visible and hidden state, then shows the loading animation if the view exists.
     */
    public void showLoadAnim() {
        Logger.e(logTag, isVisible() + "," + isHidden());
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    public void stopLoadingAnim() {
        Logger.e(logTag, "stopLoadingAnim");
        if (loadAnimView != null) {
            Logger.e(logTag, "stopLoadingAnim do");
            loadAnimView.hideLoading();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Every message is dropped while NetworkUtils.isContextInvalid returns true for
            // activity. This includes the screenshot message, which is then not reposted, so the
            // loop ends.
            if (NetworkUtils.isContextInvalid(activity)) {
                return;
            }
            switch (msg.what) {
                // Takes a screenshot and reposts itself, looping every AUTO_SHOOT_DELAY until
                // cancelAutoShoot or removeCallbacksAndMessages removes the pending message.
                case autoShootMsg:
                    autoScreenShoot();
                    handler.sendEmptyMessageDelayed(autoShootMsg,
                            AUTO_SHOOT_DELAY);
                    break;
                case 201:
                    stopLoadingAnim();
                    // Only user-visible loads show a toast. msg.obj holds the login_invalid text
                    // for a forced-login code; otherwise it is null and the generic load_data_fail
                    // text is shown.
                    if (msg.arg1 == 1) {
                        Object obj = msg.obj;
                        Toast toast;
                        if (obj == null) {
                            toast = Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT);
                        } else {
                            String hintStr = (String) obj;
                            toast = Toast.makeText(activity, hintStr, Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    }

                    Logger.e(logTag, "获取失败");
                    // If groups are already loaded, a failed reload keeps the current tabs. Only
                    // when none are loaded is the fail view with retry shown.
                    if (groupList == null || groupList.isEmpty()) {
                        hideLoadAnim();
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 202:
                    stopLoadingAnim();
                    List<DeviceInfo> devices = (List<DeviceInfo>) msg.obj;
                    allDevices.clear();
                    if (devices != null && devices.size() > 0) {
                        allDevices.addAll(devices);
                    }

                    // Example: server groups A and B give groupList ["", A, B], so tab 0 shows all
                    // devices and tabs 1 and 2 show A and B.
                    groupList.clear();
                    if (netGroupList != null) {
                        groupList.addAll(netGroupList);
                    }
                    groupList.add(0, new DeviceGroup(""));
                    loadAnimView.hideFailView();
                    // Rebuilds every child fragment and a new adapter from the lists just filled.
                    setupTabs();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.e(logTag, "MyDeviceFragment onActivityResult: requestCode=" + requestCode + " ,resultCode=" + resultCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for use as the context for loads, popups and toasts.
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.menu1:
                    // The menus open only after a load has filled groupList; refresh always starts
                    // a user-visible load.
                    if (groupList != null && groupList.size() > 0) {
                        showGroupSelectPopup();
                    }
                    break;
                case R.id.menu2:
                    if (groupList != null && groupList.size() > 0) {
                        showColumnNumPopup();
                    }
                    break;
                case R.id.refresh:
                    loadDevicesFromNet(true);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers for EventBase refresh events; the isRegistered check keeps a repeated onCreate
        // from registering again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_devices_layout,
                container, false);
        // initData must run before any load result arrives so that allDevices and groupList exist
        // for the 202 handler; the screenshot loop starts at once.
        initData();
        initViews();
        scheduleAutoShoot(false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters so that EventBus events no longer reach this fragment, and clears all queued
        // messages, including any load result.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes queued load results and the screenshot loop so that none of them run against the
        // destroyed view.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(logTag, "onHiddenChanged:" + hidden);
        try {
            // The hidden state is forwarded to every child, so each one learns the parent's
            // visibility.
            isHiddenFlag = hidden;
            if (fragmentList != null) {
                Logger.e(logTag, "fragmentList.size=" + fragmentList.size());
                for (Fragment fragment : fragmentList) {
                    fragment.onHiddenChanged(hidden);
                }
            }
            // Hiding stops the screenshot loop. Showing restarts it and reloads only if
            // AppConstants.isDownloadRunning is set; the flag is cleared first, so that reload
            // happens once.
            if (hidden) {
                cancelAutoShoot();
            } else {
                scheduleAutoShoot(false);
                if (AppConstants.isDownloadRunning) {
                    AppConstants.isDownloadRunning = false;
                    Logger.e(logTag, "refresh deviceList, onHiddenChanged hidden=" + hidden);
                    loadDevicesFromNet(needReload);
                } else {
                    Logger.e(logTag, "not need refresh deviceList, onHiddenChanged hidden=" + hidden);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        Logger.e(logTag, "page:" + arg0);
        // Keeps currentPage, currentGroup and the menu title in step with swipes and with jumps
        // made from the group popup.
        selectTab(arg0);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.e(logTag, "onPause");
        MobclickAgent.onPageEnd(logTag);
        // Stops screenshots while paused. onResume, or showing the fragment again through
        // onHiddenChanged, restarts them.
        cancelAutoShoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e(logTag, "onResume");
        MobclickAgent.onPageStart(logTag);
        // The loop starts here only while the fragment is shown; a hidden fragment restarts it
        // from onHiddenChanged.
        if (!isHiddenFlag) {
            scheduleAutoShoot(false);
        }
        // The first resume after a new view always loads, with the animation. Later resumes load
        // quietly and only while visible; either kind loads only when logged in.
        if (needReload || isVisible()) {
            Logger.e(logTag, "MyDeviceFragment Visible true");
            if (AppConstants.isLoggedIn()) {
                loadDevicesFromNet(needReload);
            } else {
                Logger.e(logTag, "MyDeviceFragment no login");
            }
        } else {
            Logger.e(logTag, "MyDeviceFragment Visible false");
        }
        needReload = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.e(logTag, "setUserVisibleHint:" + isVisibleToUser);
    }

    /**
     * Pages over its own copy of the list passed in, so later changes to fragmentList do not reach
     * it until a new adapter is built.
     */
    public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<>();
        private FragmentManager fragmentManager;

        public MyFragmentPagerAdapter(FragmentManager fm,
                                      ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments.addAll(fragments);
            this.fragmentManager = fm;
        }

        /**
         * Removes every current fragment in one transaction and runs it at once, so the removals
         * finish before the list is swapped and the pager is told to refresh. Null input changes
         * nothing.
         */
        public void replaceFragments(List<Fragment> fragmentList) {
            if (fragmentList != null) {
                try {
                    FragmentTransaction trans = fragmentManager
                            .beginTransaction();
                    for (int i = 0; i < fragments.size(); i++) {
                        trans.remove(fragments.get(i));
                    }
                    trans.commit();
                    fragmentManager.executePendingTransactions();

                    fragments.clear();
                    fragments.addAll(fragmentList);
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            Logger.e(logTag, "destroy fragment");
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

    }

    /**
     * 设备分组接口
     */
    public interface GroupProvider {
        /**
         * Returns the group for a tab index. The implementation here reads groupList, where index
         * 0 is the all-devices placeholder.
         */
        DeviceGroup getGroup(int index);
    }

    /**
     * Rows for the group popup, built from a snapshot of groupList taken when the popup opens; row
     * i corresponds to tab i.
     */
    class GroupSelectAdapter extends BaseAdapter {
        private List<DeviceGroup> groups = new ArrayList<>();

        public GroupSelectAdapter() {
            if (groupList != null) {
                groups.addAll(groupList);
            }
        }

        @Override
        public int getCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int arg0) {
            return groups == null ? null : groups.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            try {
                // Inflates a new row when there is no reusable view or the view has no holder tag;
                // otherwise the tagged holder is reused.
                if (convertView == null || convertView.getTag() == null) {
                    holder = new GroupViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.list_item_popup_window_devices_group_name,
                            parent, false);
                    holder.nameView = (TextView) convertView.findViewById(R.id.textView);
                    holder.countView = (TextView) convertView.findViewById(R.id.numView);
                    convertView.setTag(holder);
                } else {
                    holder = (GroupViewHolder) convertView.getTag();
                }
                if (holder != null) {
                    DeviceGroup group = groups.get(position);

                    // Row 0 shows all devices with no count; the other rows show the group name
                    // and its device count from getItemCount.
                    if (isAllTab(position)) {
                        holder.nameView.setText(R.string.all_device);
                        holder.countView.setText("");
                    } else {
                        holder.nameView.setText(group.groupName);
                        holder.countView.setText(getString(R.string.device_num, group.getItemCount()));
                    }

                    // select group item click event
                    convertView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The row position equals the tab index because both come from
                            // groupList in the same order. Paging to it selects that group, and
                            // onPageSelected updates the title.
                            dismissGroupPopup();
                            viewPager.setCurrentItem(position, true);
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
            TextView countView;
        }
    }
}
