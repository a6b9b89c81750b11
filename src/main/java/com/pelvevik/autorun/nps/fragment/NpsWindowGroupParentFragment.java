/*
 * Hosts a pager of device-group pages. loadData fetches the group list from the server, and
 * handleMessage puts a synthetic "all devices" group with id "0" in front of it and builds one
 * NpsWindowGroupListFragment per group. Swiping the pager or picking a row in the group popup
 * moves the pager, and selectGroup then updates the header, currentGroup and currentFragment. The
 * add, rename, delete and add-window actions each post a JSON request from a Runnable passed to
 * HttpHelper.runInBackground; they report back by sending a message code to handler, which
 * handleMessage turns into toasts, dialog dismissal, a reload or a page change. A self-reposting
 * MSG_AUTO_SHOT message asks the current page for a screenshot every ten seconds while the
 * fragment is resumed and not hidden.
 */
package com.pelvevik.autorun.nps.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.cloud.ConnectInfo;
import app.cloud.DeviceGroup;
import app.cloud.TopMenuItem;

import com.velmetia.eventinfo.bean.ControlEvent;
import com.velmetia.eventinfo.bean.ModeEvent;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.nps.NpsRequest;
import com.pelvevik.autorun.nps.NpsWindowGroupEditActivity;
import com.pelvevik.autorun.nps.adapter.DeviceNameAdapter;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NpsWindowGroupParentFragment extends Fragment implements ViewPager.OnPageChangeListener, MessageListener, View.OnClickListener {
    /**
     * main loop auto screen shoot delay time
     */
    private static final int AUTO_SHOT_DELAY_MS = 10000;
    /**
     * the key of the column_show_num
     */
    public static final String COLUMN_SHOW_NUM_KEY = "column_show_num";
    private final String TAG = NpsWindowGroupParentFragment.class.getName();
    /**
     * Message codes sent to handler and dispatched in handleMessage. LOAD codes come from
     * loadData, OPERATE and UPDATE codes from the add, delete and rename tasks, and
     * SELECT_FIRST_PAGE from addWindow.
     */
    private static final int MSG_LOAD_OK = 1;
    private static final int MSG_LOAD_FAILED = 2;
    private static final int MSG_OPERATE_OK = 3;
    private static final int MSG_OPERATE_FAILED = 4;
    private static final int MSG_SELECT_FIRST_PAGE = 5;
    private static final int MSG_UPDATE_OK = 6;
    /**
     * Kept distinct from the other codes so that cancelAutoShot can remove only pending screenshot
     * messages through removeMessages.
     */
    private final int MSG_AUTO_SHOT = 105;
    private Activity activity;
    /**
     * One page fragment per entry of groups, in the same order; createFragments rebuilds it after
     * every successful load.
     */
    private ArrayList<Fragment> fragmentList;
    /**
     * Page currently shown, set by selectGroup; it receives autoScreenShot and updateGroupName
     * calls.
     */
    private NpsWindowGroupListFragment currentFragment;
    /**
     * Groups behind the pager, the header and both popups. After a load, entry 0 is the synthetic
     * "all devices" group with id "0", followed by the server's groups in reply order.
     */
    private List<DeviceGroup> groups;
    /**
     * List built inside the loadData task and handed to the UI as the MSG_LOAD_OK message object;
     * handleMessage copies its contents into groups.
     */
    private List<DeviceGroup> loadedGroups;
    private ViewPager viewPager;
    private MyFragmentPagerAdapter pagerAdapter;
    private PopupWindow groupSelectPopup;
    private PopupWindow topMenuPopup;
    private AlertDialog loadingDialog;
    private LinearLayout menu1Layout;
    private LinearLayout menu3Layout;
    private TextView menu1Text;
    private TextView menu3Text;
    private LinearLayout fragmentLayout;
    private CommonLoadAnimView loadAnimView;
    /**
     * Every result message from the request tasks and the screenshot loop goes through this
     * handler; handleMessage is this fragment's MessageListener callback.
     */
    private Handler handler = new WeakHandler(this);
    /**
     * Set to groups.size() each time the page fragments are created.
     */
    private int groupCount = 0;
    /**
     * current show child item index
     */
    private int currentIndex = 0;
    /**
     * Parent Fragment hidden
     */
    private boolean hidden = false;
    /**
     * Group of the page at currentIndex, set by selectGroup; its name is what menu1Text shows.
     */
    private DeviceGroup currentGroup = null;
    private int retryCount = 0;
    private int pageCount = 0;
    /**
     * current load data
     */
    private volatile boolean loading = false;
    private View rootView;
    /**
     * Given to every page fragment so that it reads its group by index from the live groups list.
     */
    private GroupProvider groupProvider = new GroupProvider() {
        @Override
        public DeviceGroup getGroup(int index) {
            return groups.get(index);
        }
    };

    /**
     * add a group
     *
     * @param name group name
     */
    private void addGroup(final String name) {
        // The wait dialog is kept in loadingDialog so that the OPERATE result branches of
        // handleMessage can dismiss it.
        loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String data;
                    JSONObject json = new JSONObject();
                    json.put("name", name);
                    // The reply is JSON with a code, plus a msg on error. Code "200" sends
                    // MSG_OPERATE_OK, which reloads all groups so the new group gets its own page.
                    data = NpsRequest.postWindowGroup("add", json);
                    Logger.log(TAG, "data=" + data);
                    if (data != null) {
                        json = new JSONObject(data);
                        String codeStr = json.getString("code");
                        if ("200".equals(codeStr)) {
                            Message message = handler.obtainMessage();
                            message.what = MSG_OPERATE_OK;
                            handler.sendMessage(message);
                        } else {
                            String msgStr = json.getString("msg");
                            Message message = handler.obtainMessage();
                            message.what = MSG_OPERATE_FAILED;
                            message.obj = msgStr;
                            handler.sendMessage(message);
                            // The server's error text is queued for a toast first; the raw code is
                            // then handed to redirectOnLoginCodeAlt.
                            UserInfo.redirectOnLoginCodeAlt(activity, codeStr);
                        }
                        // Returning here skips the generic failure below. That branch is reached
                        // only when the reply is null or parsing throws, and it sends
                        // MSG_OPERATE_FAILED with no object, which shows the operate_fail toast.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_OPERATE_FAILED);
            }
        });
    }

    /**
     * Creates a window with an empty type and the given name. On success the group list is not
     * reloaded: the pager only returns to page 0, and ControlEvent(1) is posted on the default
     * EventBus.
     */
    private void addWindow(final String name) {
        loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String data;
                    JSONObject json = new JSONObject();
                    json.put("type", "");
                    json.put("name", name);
                    data = NpsRequest.postWindow("add", json);
                    Logger.log(TAG, "data=" + data);
                    if (data != null) {
                        json = new JSONObject(data);
                        String codeStr = json.getString("code");
                        if ("200".equals(codeStr)) {
                            Message message = handler.obtainMessage();
                            message.what = MSG_SELECT_FIRST_PAGE;
                            handler.sendMessage(message);
                            EventBus.getDefault().post(new ControlEvent(1));
                        } else {
                            String msgStr = json.getString("msg");
                            Message message = handler.obtainMessage();
                            message.what = MSG_OPERATE_FAILED;
                            message.obj = msgStr;
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(activity, codeStr);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_OPERATE_FAILED);
            }
        });
    }

    /**
     * Run by each MSG_AUTO_SHOT message; it does nothing until selectGroup has set a current page.
     */
    private void autoScreenShot() {
        Logger.log(TAG, "autoScreenShoot");
        if (currentFragment != null) currentFragment.autoScreenShot();
    }

    /**
     * 加载数据
     *
     * @param showLoadingAnim 是否显示加载动画
     */
    private void loadData(final boolean showLoadingAnim) {
        // With no network, only a toast is shown: no animation starts, no request is made, and the
        // failure and empty views keep their state.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The animation starts before the busy check, so a retry tap during a running load still
        // shows the loading view; the running load's result then hides it.
        if (showLoadingAnim) {
            showLoadingAnim();
        }
        if (loading) {
            Logger.log(TAG, "has a running Thread loading");
            return;
        }
        // Set on the calling thread before the task is queued, so a second call made before the
        // task starts is already rejected.
        loading = true;
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    loading = true;
                    String data = NpsRequest.postWindowGroup("get", null);
                    Logger.log(TAG, "data=" + data);
                    if (data != null) {
                        // On code "200" the reply carries a data array of group objects. Entries
                        // for which DeviceGroup.fromJson returns null are dropped, so five array
                        // items with one bad entry give four groups.
                        JSONObject root = new JSONObject(data);
                        String code = root.getString("code");
                        if ("200".equals(code)) {
                            JSONArray array = root.getJSONArray("data");
                            // A fresh list for every load, so the list handed over in msg.obj is
                            // not refilled by a later load.
                            loadedGroups = new ArrayList<>();
                            JSONObject obj;
                            DeviceGroup group;
                            for (int i = 0; i < array.length(); i++) {
                                obj = (JSONObject) array.opt(i);
                                group = DeviceGroup.fromJson(TAG, obj);
                                if (group != null) {
                                    loadedGroups.add(group);
                                }
                            }
                            Logger.log(TAG, "size=" + loadedGroups.size());
                            Message message = handler.obtainMessage();
                            message.what = MSG_LOAD_OK;
                            message.obj = loadedGroups;
                            handler.sendMessage(message);
                            return;
                        }
                        // A forced-login code sends the login_invalid text as the object. Only a
                        // load started with the animation sets arg1, which makes handleMessage
                        // toast it, and only then is the login redirect invoked.
                        if (UserInfo.isForceLoginCode(code)) {
                            Message message = handler.obtainMessage();
                            message.what = MSG_LOAD_FAILED;
                            message.obj = getString(R.string.login_invalid);
                            if (showLoadingAnim) {
                                message.arg1 = 1;
                                UserInfo.redirectOnLoginCodeAlt(activity, code);
                            }
                            handler.sendMessage(message);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared on every exit from the try block, including the success and
                    // forced-login returns.
                    loading = false;
                }
                // Reached for a null reply, a code that is neither "200" nor a forced-login code,
                // or any exception. obj stays null, so handleMessage shows load_data_fail, and
                // only when arg1 is 1.
                Message message = handler.obtainMessage();
                message.what = MSG_LOAD_FAILED;
                if (showLoadingAnim) {
                    message.arg1 = 1;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * The field is nulled after dismissing, so later calls do nothing until showGroupSelect
     * creates a new popup.
     */
    private void dismissGroupSelectPopup() {
        if (groupSelectPopup != null) {
            groupSelectPopup.dismiss();
            groupSelectPopup = null;
        }
    }

    /**
     * Called from onCreateView, so each new view starts with empty lists until the first
     * MSG_LOAD_OK arrives.
     */
    private void initGroupLists() {
        try {
            groups = new ArrayList<>();
            loadedGroups = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one page per group and then attaches a new adapter. It runs synchronized on the
     * fragment, and exceptions are logged, not rethrown.
     */
    private synchronized void initFragments() {
        try {
            Logger.log(TAG, "initFragment");
            createFragments();
            setupViewPager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each page gets the group's id and name as arguments, plus groupProvider. Index i of
     * fragmentList matches index i of groups, and selectGroup relies on that.
     */
    private void createFragments() {
        try {
            groupCount = groups.size();
            fragmentList = new ArrayList<>();
            for (int i = 0; i < groupCount; i++) {
                DeviceGroup group = groups.get(i);
                Fragment fragment = new NpsWindowGroupListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", group.id);
                bundle.putString("name", group.name);
                fragment.setArguments(bundle);
                ((NpsWindowGroupListFragment) fragment).setGroupListener(groupProvider);
                fragmentList.add(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get the column show number
     *
     * @param context
     * @return the number of column
     */
    public static int getColumnShowNum(Context context) {
        // Returns 2 columns when the preference has never been set. It is static, so callers need
        // only a Context.
        return PrefUtils.getInt(context, COLUMN_SHOW_NUM_KEY, 2);
    }

    /**
     * menu1 opens the group selector and menu3 the action menu; both clicks go to this fragment's
     * onClick.
     */
    private void initMenus() {
        try {
            menu1Layout = (LinearLayout) rootView.findViewById(R.id.menu1);
            menu1Text = (TextView) rootView.findViewById(R.id.menu1Text);
            menu3Layout = (LinearLayout) rootView.findViewById(R.id.menu3);
            menu3Text = (TextView) rootView.findViewById(R.id.menu3Text);
            menu1Layout.setOnClickListener(this);
            menu3Layout.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            initMenus();
            fragmentLayout = (LinearLayout) rootView.findViewById(R.id.fragment_lay);
            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
            // Retry hides the failure view first and then reloads with the animation.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadData(true);
                }
            });
            // Tapping the empty state reloads with the animation, without hiding the failure view
            // first.
            loadAnimView.setEmptyClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every load. It replaces the adapter, moves to page 0 and calls selectGroup(0)
     * directly, so the header and currentFragment are set without waiting for a page-change
     * callback.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = null;
            pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentList);
            // The offscreen limit equals the page count, so every page stays created; with 4
            // groups the pager keeps up to 4 pages on each side of the current one.
            viewPager.setOffscreenPageLimit(fragmentList.size());
            viewPager.setAdapter(pagerAdapter);
            currentIndex = 0;
            viewPager.setCurrentItem(currentIndex);
            selectGroup(currentIndex);
            viewPager.addOnPageChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the pager area INVISIBLE, which keeps its layout space, and shows the failure view,
     * whose retry and empty buttons call loadData(true).
     */
    private void showEmptyState() {
        if (loadAnimView != null) {
            fragmentLayout.setVisibility(View.INVISIBLE);
            loadAnimView.showFailView();
        }
    }

    /**
     * rename a group
     *
     * @param name  new name
     * @param group the group need to rename
     */
    private void renameGroup(final String name, final DeviceGroup group) {
        // Sends the group id together with the new name through the "update" action; the reply
        // follows the same code and msg rules as addGroup.
        loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String data;
                    JSONObject json = new JSONObject();
                    json.put("name", name);
                    json.put("id", group.id);
                    data = NpsRequest.postWindowGroup("update", json);
                    Logger.log(TAG, "data=" + data);
                    if (data != null) {
                        json = new JSONObject(data);
                        String codeStr = json.getString("code");
                        if ("200".equals(codeStr)) {
                            Message message = handler.obtainMessage();
                            message.what = MSG_UPDATE_OK;
                            // The name is written into the shared DeviceGroup object only after
                            // the server accepts it; MSG_UPDATE_OK then reads it back through
                            // selectGroup.
                            group.name = name;
                            message.obj = group;
                            handler.sendMessage(message);
                        } else {
                            String msgStr = json.getString("msg");
                            Message message = handler.obtainMessage();
                            message.what = MSG_OPERATE_FAILED;
                            message.obj = msgStr;
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(activity, codeStr);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_OPERATE_FAILED);
            }
        });
    }

    /**
     * The dialog is prefilled with the group's current name. Empty input keeps it open with a
     * toast, so only non-empty confirmed text reaches renameGroup.
     */
    private void showRenameDialog(final int pos) {
        final DeviceGroup group = groups.get(pos);
        DialogUtils.showInputDialogWithText(activity, getString(R.string.input_group_name), group.name,
                getString(R.string.input_group_name_tips), new DialogUtils.DialogInputCallback() {
                    @Override
                    public void onCancel(View v, AlertDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(View v, AlertDialog dialog, String input) {
                        if (TextUtils.isEmpty(input)) {
                            Toast.makeText(activity, R.string.input_group_name, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        renameGroup(input, group);
                    }
                });
    }

    /**
     * Each child of the content layout is tagged with its index, and the tag picks the column
     * count: 0 gives 2, 1 gives 3 and 2 gives 4.
     */
    private void showColumnNumPopup() {
        try {
            View view = getLayoutInflater().inflate(R.layout.popup_window_nps_window_show_num_layout, null);
            final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            view.findViewById(R.id.closeView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.content);
            int childCount = linearLayout.getChildCount();
            Logger.log(TAG, "initPopupWindow: child count=" + childCount);
            for (int i = 0; i < childCount; i++) {
                View child = linearLayout.getChildAt(i);
                child.setTag(i);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Saves the choice and posts ModeEvent with 2 and the column count, so
                            // tapping the third child saves 4 and posts ModeEvent(2, 4). Any index
                            // above 2 only dismisses the popup.
                            int tag = Integer.parseInt(v.getTag().toString());
                            switch (tag) {
                                case 0:
                                    PrefUtils.putInt(activity, COLUMN_SHOW_NUM_KEY, 2);
                                    EventBus.getDefault().post(new ModeEvent(2, 2));
                                    break;
                                case 1:
                                    PrefUtils.putInt(activity, COLUMN_SHOW_NUM_KEY, 3);
                                    EventBus.getDefault().post(new ModeEvent(2, 3));
                                    break;
                                case 2:
                                    PrefUtils.putInt(activity, COLUMN_SHOW_NUM_KEY, 4);
                                    EventBus.getDefault().post(new ModeEvent(2, 4));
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
            // Shown at the bottom of the root view, across its full width.
            popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBottomDialog() {
        SuperBaseAdapter<ConnectInfo> adapter = new DeviceNameAdapter(activity.getApplicationContext());
        final BottomDialog bottomDialog = new BottomDialog().setAdapter(adapter).setMaxCount(8).setTitle("");
        final List<ConnectInfo> connectList = new ArrayList<>();
        ConnectInfo test = new ConnectInfo();
        test.devId = "test1";
        connectList.add(test);
        connectList.add(test);
        adapter.setData(connectList);
        adapter.setOnItemClickListener(new SuperBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ConnectInfo connectInfo = null;
                if (connectList != null && connectList.size() > 0) {
                    connectInfo = connectList.get(position);
                }
                if (bottomDialog != null) {
                    if (!bottomDialog.isHidden()) {
                        bottomDialog.dismiss();
                    }
                }
            }
        });
        bottomDialog.setBottomClickListener(new BottomDialog.BottomClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        bottomDialog.setMaxCount(8);
        bottomDialog.show(getChildFragmentManager(), "bind");
    }

    /**
     * start autoscreenshot
     *
     * @param delay true: auto screen shot delay 10s
     */
    private void startAutoShot(boolean delay) {
        cancelAutoShot();//防止多次启动
        if (handler != null) {
            // With delay false the first screenshot fires at once, which is used when the fragment
            // is shown again; handleMessage then repeats it every AUTO_SHOT_DELAY_MS.
            if (delay) {
                handler.sendEmptyMessageDelayed(MSG_AUTO_SHOT, AUTO_SHOT_DELAY_MS);
            } else {
                handler.sendEmptyMessage(MSG_AUTO_SHOT);
            }
        }
    }

    /**
     * Logs the visible and hidden state; loadAnimView only exists once onCreateView has run.
     */
    private void showLoadingAnim() {
        Logger.log(TAG, isVisible() + "," + isHidden());
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    /**
     * Removes only pending MSG_AUTO_SHOT messages. This ends the loop, because each screenshot
     * message is what schedules the next one.
     */
    private void cancelAutoShot() {
        if (handler != null) {
            handler.removeMessages(MSG_AUTO_SHOT);
        }
    }

    private void stopLoadingAnim() {
        Logger.log(TAG, "stopLoadingAnim");
        if (loadAnimView != null) {
            Logger.log(TAG, "stopLoadingAnim do");
            loadAnimView.hideLoading();
        }
    }

    /**
     * Keeps the header text and currentFragment in step with the pager page. It reads groups and
     * fragmentList at the same index, and an out-of-range position is caught and logged.
     */
    private void selectGroup(int position) {
        try {
            currentIndex = position;
            currentGroup = groups.get(currentIndex);
            currentFragment = (NpsWindowGroupListFragment) fragmentList.get(position);
            menu1Text.setText(currentGroup.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the action list for the current page. The all-devices page, index 0, offers only the
     * column option; every other page also gets delete, edit and rename.
     */
    public void showTopMenu() {
        try {
            View view = getLayoutInflater().inflate(R.layout.popup_window_nps_device_top_menu_list_layout, null);
            // 通过布局文件，创建出PopupWindow实例
            topMenuPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 使其聚集
            topMenuPopup.setFocusable(true);
            ListView listView = (ListView) view.findViewById(R.id.listView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGroupSelectPopup();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });
            final List<TopMenuItem> items = new ArrayList<>();
            // Index 0 is always the synthetic group with id "0", so delete, edit and rename are
            // never offered for it.
            if (currentIndex != 0) {
                items.add(new TopMenuItem(1, R.string.nps_group_menu1_name));
                items.add(new TopMenuItem(2, R.string.nps_group_menu2_name));
                items.add(new TopMenuItem(4, R.string.nps_group_menu3_name));
            }
            items.add(new TopMenuItem(3, R.string.nps_group_menu4_name));
            listView.setAdapter(new TopMenuAdapter(activity.getApplicationContext(), items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    topMenuPopup.dismiss();
                    TopMenuItem item = items.get(position);
                    // Dispatch goes by item id, not list position, because the list order is 1, 2,
                    // 4, 3, and on page 0 it holds only id 3.
                    switch (item.id) {
                        case 1:
                            deleteGroup(currentIndex);
                            break;
                        case 2:
                            DeviceGroup group = groups.get(currentIndex);
                            // Opens the edit activity for the group of the page shown.
                            NpsWindowGroupEditActivity.start(activity, group);
                            break;
                        case 3:
                            showColumnNumPopup();
                            break;
                        case 4:
                            showRenameDialog(currentIndex);
                            break;
                    }
                }
            });
            // A background drawable is set together with outside-touchable, so a touch outside the
            // popup dismisses it.
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            // 设置弹出窗体的背景
            topMenuPopup.setBackgroundDrawable(dw);
            topMenuPopup.setOutsideTouchable(true);

            topMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
            // Set popupwindow display position (relative to a view of the lower left)
            topMenuPopup.showAsDropDown(menu3Layout, 0, -15);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 删除分组
     *
     * @param pos
     */
    private void deleteGroup(final int pos) {
        loadingDialog = DialogUtils.showLoadingDialog(activity, R.string.please_wait);
        // The group is read on the calling thread before the task is queued, so the id sent is the
        // one chosen in the menu even if groups is reloaded meanwhile.
        final DeviceGroup group = groups.get(pos);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String data;
                    JSONObject json = new JSONObject();
                    json.put("id", group.id);
                    data = NpsRequest.postWindowGroup("del", json);
                    Logger.log(TAG, "data=" + data);
                    if (data != null) {
                        json = new JSONObject(data);
                        String codeStr = json.getString("code");
                        if ("200".equals(codeStr)) {
                            Message message = handler.obtainMessage();
                            // On success all groups are reloaded, which rebuilds the pages and
                            // returns the pager to page 0.
                            message.what = MSG_OPERATE_OK;
                            handler.sendMessage(message);
                        } else {
                            String msgStr = json.getString("msg");
                            Message message = handler.obtainMessage();
                            message.what = MSG_OPERATE_FAILED;
                            message.obj = msgStr;
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(activity, codeStr);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_OPERATE_FAILED);
            }
        });
    }

    /**
     * 弹窗显示指定分组
     */
    public void showGroupSelect() {
        try {
            View view = getLayoutInflater().inflate(R.layout.popup_window_nps_window_group_select_layout, null);
            groupSelectPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 使其聚集
            groupSelectPopup.setFocusable(true);

            ListView listView = (ListView) view.findViewById(R.id.listView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGroupSelectPopup();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });
            // The adapter copies groups and appends the add-group and add-window rows, so n groups
            // give n + 2 rows.
            listView.setAdapter(new GroupSelectAdapter());
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
            // 设置弹出窗体的背景
            groupSelectPopup.setBackgroundDrawable(dw);
            groupSelectPopup.setOutsideTouchable(true);

            // Restores full window opacity whichever way the popup closes, undoing the dimming
            // below.
            groupSelectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Window dialogWindow = activity.getWindow();
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.alpha = 1f;
                    dialogWindow.setAttributes(lp);
                }
            });
            //set window alpha value
            Window dialogWindow = activity.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Dims the whole activity window to 60% opacity while the selector is open.
            lp.alpha = 0.6f;
            dialogWindow.setAttributes(lp);
            // Set popupwindow display position (relative to a view of the lower left)
            groupSelectPopup.showAsDropDown(menu1Layout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // ignore messages once the activity is destroyed
            if (NetworkUtils.isActivityDestroyed(activity)) {
                return;
            }
            // Each case runs on the handler's thread. Any exception is logged, so a failing branch
            // leaves the current screen as it was.
            switch (msg.what) {
                case MSG_LOAD_OK:
                    stopLoadingAnim();
                    // groups is refilled in place, and the all-devices group with id "0" is then
                    // inserted at index 0, so 3 server groups produce 4 pages.
                    groups.clear();
                    groups.addAll((List<DeviceGroup>) msg.obj);
                    DeviceGroup group = new DeviceGroup();
                    group.id = "0";
                    group.name = getString(R.string.all_device);
                    groups.add(0, group);
                    loadAnimView.hideFailView();
                    fragmentLayout.setVisibility(View.VISIBLE);
                    initFragments();
                    break;
                case MSG_LOAD_FAILED:
                    stopLoadingAnim();
                    // arg1 is 1 only for loads started with the animation; other failed loads show
                    // no toast.
                    if (msg.arg1 == 1) {
                        if (msg.obj == null) {
                            Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            String msgStr = (String) msg.obj;
                            Toast.makeText(activity, msgStr, Toast.LENGTH_SHORT).show();
                        }
                    }
                    Logger.log(TAG, "");
                    // When a reload fails, the existing pages stay; the failure view appears only
                    // when there are no groups at all.
                    if (groups == null || groups.isEmpty()) {
                        showEmptyState();
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case MSG_OPERATE_OK:
                    // Reached after a group is added or deleted; the reload with the animation
                    // rebuilds every page.
                    DialogUtils.dismissDialog(loadingDialog);
                    loadData(true);
                    break;
                case MSG_OPERATE_FAILED:
                    DialogUtils.dismissDialog(loadingDialog);
                    if (msg.obj == null) {
                        Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        String msgStr = (String) msg.obj;
                        if (TextUtils.isEmpty(msgStr)) {
                            Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), msgStr, Toast.LENGTH_SHORT).show();
                        }

                    }
                    break;
                case MSG_UPDATE_OK:
                    DialogUtils.dismissDialog(loadingDialog);
                    // Selecting the same index again refreshes menu1Text from currentGroup, which
                    // is the renamed object itself, and the new name is then passed to the page.
                    selectGroup(currentIndex);
                    currentFragment.updateGroupName(currentGroup.name);
                    break;
                case MSG_SELECT_FIRST_PAGE:
                    // After a window is added, the pager goes back to the all-devices page before
                    // the wait dialog closes.
                    viewPager.setCurrentItem(0);
                    DialogUtils.dismissDialog(loadingDialog);
                    break;
                case MSG_AUTO_SHOT:
                    autoScreenShot();
                    // Scheduling the next run from inside the handler keeps the loop going until
                    // cancelAutoShot removes the pending message.
                    handler.sendEmptyMessageDelayed(MSG_AUTO_SHOT, AUTO_SHOT_DELAY_MS);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the Context for dialogs, toasts, preferences and window alpha; handleMessage
        // ignores messages once this activity is destroyed.
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.menu1:
                    // The selector is opened only when there is at least one group, so before the
                    // first successful load the tap does nothing.
                    if (groups.size() > 0) {
                        showGroupSelect();
                    }
                    break;
                case R.id.menu3:
                    showTopMenu();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the lists and views must exist before loadData runs, because its result
        // fills them.
        this.rootView = inflater.inflate(R.layout.fragment_nps_window_group_parent_layout, container, false);
        initGroupLists();
        initViews();
        loadData(true);
        // The first screenshot waits ten seconds. The later onResume call to startAutoShot(true)
        // cancels and re-posts it, so only one loop runs.
        startAutoShot(true);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.log(TAG, "onHiddenChanged:" + hidden);
        try {
            // Recorded for onResume, which restarts screenshots only when the fragment is not
            // hidden.
            this.hidden = hidden;
            if (fragmentList != null) {
                Logger.log(TAG, "fragmentList.size=" + fragmentList.size());
                // Passes the same hidden flag to every page fragment so that the pages match their
                // parent.
                for (Fragment fragment : fragmentList) {
                    fragment.onHiddenChanged(hidden);
                }
            }
            if (hidden) {
                cancelAutoShot();
            } else {
                // Being shown again takes a screenshot at once and restarts the ten-second loop.
                startAutoShot(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {// arg0:当前页面，arg1:位移百分比，arg2：位移像素
        // 当前选中页面是arg0，向左滑动时为arg0+1，向右滑动时为arg0-1，arg1:位移百分比，arg2：位移像素
    }

    @Override
    public void onPageSelected(int position) {
        Logger.log(TAG, "page:" + position);
        // Keeps the header and the current page in step with swipes and with setCurrentItem calls
        // from the popup and the handler.
        selectGroup(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the screenshot loop while the fragment is paused.
        cancelAutoShot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause cancels the auto screenshots; a shown fragment starts them again.
        if (!hidden) {
            startAutoShot(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs; visibility is tracked through onHiddenChanged and the hidden field.
        Logger.log(TAG, "setUserVisibleHint:" + isVisibleToUser);
    }

    /**
     * 分组列表
     */
    class GroupSelectAdapter extends BaseAdapter {
        /**
         * Snapshot of the parent's groups taken when the popup is built, followed by two action
         * rows with ids "-1" and "-2".
         */
        private List<DeviceGroup> groups = new ArrayList<>();

        public GroupSelectAdapter() {
            if (NpsWindowGroupParentFragment.this.groups != null) {
                groups.addAll(NpsWindowGroupParentFragment.this.groups);
            }
            DeviceGroup group1 = new DeviceGroup();
            group1.id = "-1";
            group1.name = getString(R.string.nps_group_left_menu1_name);
            groups.add(group1);
            DeviceGroup group2 = new DeviceGroup();
            group2.id = "-2";
            group2.name = getString(R.string.nps_group_left_menu2_name);
            groups.add(group2);
        }

        @Override
        public int getCount() {
            // With groups [all, A, B] this gives 5 rows: all, A, B, add group, add window.
            return groups == null ? 0 : groups.size();
        }

        @Override
        public Object getItem(int position) {
            if (groups != null) {
                return groups.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A recycled row is reused only if it carries a ViewHolder tag; otherwise a new
                // row is inflated and tagged.
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    convertView = getLayoutInflater().inflate(R.layout.list_item_popup_window_nps_window_group_name, parent, false);
                    holder.nameText = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                if (holder != null) {
                    final DeviceGroup item = groups.get(position);
                    holder.nameText.setText(item.name);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissGroupSelectPopup();
                            // Row "-1" asks for a group name and calls addGroup, and row "-2" asks
                            // for a window name and calls addWindow. Any other row is a real
                            // group, and because the snapshot keeps the order of groups, its
                            // position is also its pager page: tapping B at position 2 shows page
                            // 2.
                            if (item.id.equals("-1")) {
                                DialogUtils.showInputDialogWithText(activity, getString(R.string.input_group_name), null,
                                        getString(R.string.input_group_name_tips), new DialogUtils.DialogInputCallback() {
                                            @Override
                                            public void onCancel(View v, AlertDialog dialog) {
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onConfirm(View v, AlertDialog dialog, String input) {
                                                if (TextUtils.isEmpty(input)) {
                                                    Toast.makeText(activity, R.string.input_group_name, Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                dialog.dismiss();
                                                addGroup(input);
                                            }
                                        });
                            } else if (item.id.equals("-2")) {
                                DialogUtils.showInputDialog(activity, getString(R.string.input_window_name), "", new DialogUtils.DialogInputCallback() {
                                    @Override
                                    public void onCancel(View v, AlertDialog dialog) {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onConfirm(View v, AlertDialog dialog, String input) {
                                        if (TextUtils.isEmpty(input)) {
                                            Toast.makeText(activity, R.string.input_window_name, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        dialog.dismiss();
                                        addWindow(input);
                                    }
                                });
                            } else {
                                viewPager.setCurrentItem(position);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameText;

        }
    }

    /**
     * 分组信息提供者
     */
    public interface GroupProvider {
        /**
         * Implemented by groupProvider, which reads the parent's groups list at the given index.
         */
        DeviceGroup getGroup(int pos);
    }

    public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The adapter's own copy of the page list; getItem returns these prebuilt instances and
         * creates no new pages.
         */
        private ArrayList<Fragment> fragments = new ArrayList<>();
        private FragmentManager fragmentManager;

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments.addAll(fragments);
            fragmentManager = fm;
        }

        /**
         * 仅显示新的fragments
         *
         * @param newFragments
         */
        public void replaceFragments(List<Fragment> newFragments) {
            if (newFragments != null) {
                try {
                    // All old pages are removed in one transaction that runs at once, so they are
                    // gone before the new list is installed and the pager is told to refresh.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    for (int i = 0; i < fragments.size(); i++) {
                        fragmentTransaction.remove(fragments.get(i));
                    }
                    fragmentTransaction.commit();
                    fragmentManager.executePendingTransactions();
                    fragments.clear();
                    fragments.addAll(newFragments);
                    this.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Logs after the default removal of the page's state and view.
            super.destroyItem(container, position, object);
            Logger.log(TAG, "destroyItem");
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it copies the menu items and inflates rows
     * from the context it is given.
     */
    static class TopMenuAdapter extends BaseAdapter {
        private List<TopMenuItem> items = new ArrayList<>();
        private LayoutInflater inflater = null;
        private Context context;

        public TopMenuAdapter(Context context, List<TopMenuItem> items) {
            this.context = context;
            this.items.addAll(items);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null) {
                return items.get(position);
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
                ViewHolder holder;
                // A recycled row is reused only if it carries a ViewHolder tag; each row shows the
                // title of the matching TopMenuItem.
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.list_item_nps_device_top_menu_layout, parent, false);
                    holder.nameText = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                if (holder != null) {
                    TopMenuItem item = items.get(position);
                    holder.nameText.setText(item.title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            TextView nameText;
        }
    }
}
