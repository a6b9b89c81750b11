/*
 * Shows one pager page per server group of a given box type, loading the group list from the
 * "user_term" endpoint on a background thread and passing the parsed result back through the
 * handler to handleMessage. A successful load builds one FrpBoxChildListFragment per group and
 * restores the last selected group from preferences. It then keeps currentIndex, currentGroup and
 * currentChildFragment in step with the pager. The same handler drives a five-second loop that
 * asks the selected child to take a screenshot; onResume and showing restart the loop, and onPause
 * and hiding cancel it. Two header buttons open popups for switching group and for extra actions,
 * and an EventBus subscription renames the current group.
 */
package com.pelvevik.autorun.frp.fragment;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventText;
import com.velmetia.eventinfo.bean.ModeEvent;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.fragment.NpsDeviceFragment2;
import com.pelvevik.autorun.frp.FragmentHostActivity;
import com.pelvevik.autorun.nps.fragment.NpsWindowGroupParentFragment;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshView;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.device.FrpBoxMenuItem;
import app.device.ServerConfig;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnPageChangeListener so page changes update the selected group, MessageListener
 * because the handler field is built from this instance and its load and refresh codes are handled
 * in handleMessage, and OnClickListener for the two header buttons.
 */
public class FrpBoxListFragment extends Fragment implements ViewPager.OnPageChangeListener, MessageListener, View.OnClickListener {
    private View rootView;
    private String boxType;
    public static final String BOX_TYPE_KEY = "box_type";
    private final String logTag = FrpBoxListFragment.class.getName();
    private LinearLayout menu1Layout, menu3Layout;
    private TextView menu1Text, menu3Text;
    /**
     * groups is the list the pager, the provider and the menus read. loadedGroups is replaced by a
     * new list on each successful parse and is then copied into groups on the main-thread side.
     */
    private List<ServerConfig> groups, loadedGroups;
    private PopupWindow groupSelectPopup, topMenuPopup;
    private ViewPager viewPager;
    private MyFragmentPagerAdapter pagerAdapter;
    private Activity activity;
    /**
     * Message code for the periodic refresh. It differs from MSG_LOAD_SUCCESS and MSG_LOAD_FAIL,
     * so one handler can carry all three and removeMessages(refreshMsgWhat) cancels only the
     * refresh loop.
     */
    private final int refreshMsgWhat = 105;
    private Handler handler = new WeakHandler(this);
    private int pageCount = 0;
    private ArrayList<Fragment> childFragments;
    private CommonLoadAnimView loadAnimView;
    private static final int MSG_LOAD_SUCCESS = 1;
    private static final int MSG_LOAD_FAIL = 2;
    private static final int REFRESH_INTERVAL_MS = 5000; //5s
    /**
     * Index of the selected page. It is set while parsing when a group matches the saved id, and
     * by selectGroup; it keeps its previous value when no loaded group matches.
     */
    private int currentIndex = 0;
    /**
     * Last value passed to onHiddenChanged; onResume checks it so a hidden fragment does not
     * restart the refresh loop.
     */
    private boolean hidden = false;
    private ServerConfig currentGroup = null;
    private FrpBoxChildListFragment currentChildFragment;
    private AlertDialog dialog;
    private int unusedCounterS = 0;
    private int unusedCounterT = 0;
    /**
     * Set by the main thread before the background job is queued and cleared by the worker in its
     * finally block; volatile so the check in loadGroups sees the worker's reset.
     */
    private volatile boolean loading = false;
    /**
     * Preference key holding the optCode of the last selected group. selectGroup writes it and
     * each load reads it.
     */
    private final String prefCurGroupIdKey = "cur_frp_group_id";

    /**
     * Handed to every child page so the page can look up its group by position; it redeclares the
     * method it inherits from FrpBoxListListener.
     */
    public interface GroupProvider extends FrpBoxListListener {
        public ServerConfig getGroup(int position);
    }

    /** What a box page asks of this list: the box (group) at a page position. */
    public interface FrpBoxListListener {
        ServerConfig getGroup(int position);
    }

    /**
     * Reads the live groups list, so a child gets whatever group sits at that position after the
     * latest load; a position outside the list throws IndexOutOfBoundsException.
     */
    private GroupProvider groupProvider = new GroupProvider() {
        @Override
        public ServerConfig getGroup(int position) {
            return groups.get(position);
        }
    };

    /**
     * Called by the refresh loop and touches only the selected page. The local catch matters:
     * without it an exception would skip the rescheduling step in handleMessage and end the loop.
     */
    private void refreshCurrentChild() {
        Logger.e(logTag, "autoScreenShoot");
        try {
            if (null != currentChildFragment) {
                currentChildFragment.autoScreenShot();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues one background fetch unless there is no network or a fetch is already running. With
     * isAlertError true the loading animation is shown and failure messages carry arg1 = 1 so
     * handleMessage shows a toast; with false, failures are only logged. With no network it shows
     * a toast and returns without posting any message.
     */
    private void loadGroups(final boolean isAlertError) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The animation is shown before the running-fetch check, so a repeated call still shows it
        // while the earlier fetch finishes.
        if (isAlertError) {
            prepareLoadAnim();
        }
        if (loading) {
            Logger.e(logTag, "has a running Thread loading");
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    loading = true;
                    Map<String, String> params = new HashMap<>();
                    params.put("type", boxType);
                    // The page is sent as the string "-1", and the whole returned array is read in
                    // one pass with no further paging.
                    params.put("page", -1 + "");
                    String data = HttpHelper.postWithType("user_term", params);
                    Logger.e(logTag, "data=" + data);
                    if (null != data) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = jsonObject.getString("code");
                        // Success is the string code "200", with the groups under data.data. Any
                        // other code is a failure whose text comes from the response.
                        if ("200".equals(code)) {
                            // A fresh list for each load, so the list handed over in message.obj
                            // is not written again by this job.
                            loadedGroups = new ArrayList<>();
                            jsonObject = jsonObject.getJSONObject("data");
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = (JSONObject) jsonArray.opt(i);
                                ServerConfig group = ServerConfig.fromJson(logTag, json);
                                if (null != group) {
                                    // The saved id is read for each parsed group. On a match,
                                    // currentIndex becomes that group's index: if the match is the
                                    // third non-null group, loadedGroups.size() is 2 at that
                                    // moment and currentIndex becomes 2. Groups that fromJson
                                    // returns as null are skipped and take no index.
                                    String id = PrefUtils.getString(getContext(), prefCurGroupIdKey, "");
                                    if (group.optCode.equals(id)) {
                                        currentIndex = loadedGroups.size();
                                    }
                                    loadedGroups.add(group);
                                }
                            }
                            Logger.e(logTag, "size=" + loadedGroups.size());
                            Message message = handler.obtainMessage();
                            message.what = MSG_LOAD_SUCCESS;
                            message.obj = loadedGroups;
                            handler.sendMessage(message);
                        } else {
                            String msg = null;
                            Message message = handler.obtainMessage();
                            message.what = MSG_LOAD_FAIL;
                            // Login-expired codes get the login_invalid text. Only when errors are
                            // alerted is arg1 set and the redirect for that code started, and it
                            // is started from this background thread.
                            if (UserInfo.isForceLoginCode(code)) {
                                msg = getString(R.string.login_invalid);
                                message.obj = msg;
                                if (isAlertError) {
                                    message.arg1 = 1;
                                    UserInfo.redirectOnLoginCodeAlt(FrpBoxListFragment.this.activity, code);
                                }
                            } else {
                                msg = JsonUtils.getString("msg", jsonObject);
                                message.obj = msg;
                                if (isAlertError) {
                                    message.arg1 = 1;
                                }
                            }
                            handler.sendMessage(message);
                        }
                    } else {
                        // A null response posts a failure with no obj, so handleMessage falls back
                        // to the load_data_fail text.
                        Message message = handler.obtainMessage();
                        message.what = MSG_LOAD_FAIL;
                        if (isAlertError) message.arg1 = 1;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = handler.obtainMessage();
                    message.what = MSG_LOAD_FAIL;
                    if (isAlertError) message.arg1 = 1;
                    handler.sendMessage(message);
                } finally {
                    loading = false;
                }
            }
        };

        // Set before queuing, so a second call made before the worker thread runs is already
        // refused.
        loading = true;
        HttpHelper.runInBackground(runnable);
    }

    /**
     * Runs on the main thread. It replaces the notes of the selected group with the event text and
     * shows them in the header; before any group is selected currentGroup is null, the exception
     * is caught and the event is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onFrpBoxNameUpdated(EventText event) {
        if (null != event) {
            try {
                Logger.e(logTag, "updateFrpBoxName");
                String text = event.text;
                currentGroup.notes = text;
                menu1Text.setText(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without arguments the exception is caught and boxType stays null. That null is then put into
     * the request parameters and into every child's bundle.
     */
    private void readBoxTypeArgument() {
        try {
            Bundle bundle = getArguments();
            boxType = bundle.getString(BOX_TYPE_KEY);
            Logger.e(logTag, "boxType=" + boxType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both lists start empty, so handleMessage and the header clicks can test their size before
     * any load completes.
     */
    private void initLists() {
        try {
            groups = new ArrayList<>();
            loadedGroups = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after every successful load. The pages must be created before setupPager hands them to
     * a new adapter.
     */
    private synchronized void initFragments() {
        try {
            Logger.e(logTag, "initFragment");
            createChildFragments();
            setupPager();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one child per group in groups order, passing notes, ip and apiPort as name, host and
     * port together with the box type. Page i therefore shows groups.get(i), and pageCount equals
     * groups.size().
     */
    private void createChildFragments() {
        try {
            pageCount = groups.size();
            childFragments = new ArrayList<>();
            for (int i = 0; i < pageCount; i++) {
                ServerConfig group = groups.get(i);
                Bundle bundle = new Bundle();
                bundle.putString("name", group.notes);
                bundle.putString("host", group.ip);
                bundle.putString("port", group.apiPort);
                bundle.putString(BOX_TYPE_KEY, boxType);
                FrpBoxChildListFragment fragment = new FrpBoxChildListFragment();
                fragment.setArguments(bundle);
                fragment.setGroupProvider(groupProvider);
                childFragments.add(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindMenuViews() {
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

    /**
     * Retry hides the fail view before reloading, and a tap on the empty view reloads directly;
     * both pass true, so a failed retry shows a toast.
     */
    private void initViews() {
        try {
            bindMenuViews();
            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadGroups(true);
                }
            });
            loadAnimView.setEmptyClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadGroups(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call wraps the current childFragments in a new adapter and jumps to currentIndex.
     * selectGroup is called directly because the page listener is added only after setCurrentItem.
     */
    private void setupPager() {
        try {
            pagerAdapter = null;
            pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), childFragments);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentIndex);
            selectGroup(currentIndex);
            viewPager.addOnPageChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the fail view; handleMessage calls it only when a failed load leaves no groups.
     */
    private void hideLoadView() {
        if (null != loadAnimView)
            loadAnimView.showFailView();
    }

    /**
     * Popup of column-count rows taken from the children of the layout's content container; a
     * row's index picks the count: 0 gives 2, 1 gives 3 and 2 gives 4. The choice is saved as
     * column_show_num and posted as ModeEvent(2, n); any other index only closes the popup.
     */
    private void showColumnNumMenu() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View popupContent = inflater.inflate(R.layout.popup_window_nps_window_show_num_layout, null);
            final PopupWindow popupWindow = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            TextView titleView = (TextView) popupContent.findViewById(R.id.titleView);
            titleView.setText(R.string.nps_group_menu4_name);
            View closeButton = popupContent.findViewById(R.id.closeView);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupWindow) popupWindow.dismiss();
                }
            });
            LinearLayout itemContainer = (LinearLayout) popupContent.findViewById(R.id.content);
            int count = itemContainer.getChildCount();
            Logger.e(logTag, "initPopupWindow: child count=" + count);

            for (int i = 0; i < count; i++) {
                View addView = itemContainer.getChildAt(i);
                // The row index is stored as the tag so the shared click logic can recover which
                // row was tapped.
                addView.setTag(i);
                addView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int num = Integer.parseInt(v.getTag().toString());
                            switch (num) {
                                case 0:
                                    PrefUtils.putInt(activity, "column_show_num", 2);
                                    EventBus.getDefault().post(new ModeEvent(2, 2));
                                    break;
                                case 1:
                                    PrefUtils.putInt(activity, "column_show_num", 3);
                                    EventBus.getDefault().post(new ModeEvent(2, 3));
                                    break;
                                case 2:
                                    PrefUtils.putInt(activity, "column_show_num", 4);
                                    EventBus.getDefault().post(new ModeEvent(2, 4));
                                    break;
                            }
                            popupWindow.dismiss();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    //restore the brightness of the window
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.alpha = 1f;
                    window.setAttributes(params);
                }
            });

            //change the brightness of the window
            Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Dims the window to 60% alpha while the popup shows; the dismiss listener sets it
            // back to 1 however the popup closes.
            params.alpha = 0.60f;
            window.setAttributes(params);
            popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending refresh first, so these paths never queue a second refresh message. With
     * initial true the first screenshot waits REFRESH_INTERVAL_MS (5000 ms); with false it is
     * posted at once. Each delivered refresh queues the next, which keeps the loop running.
     */
    private void scheduleRefresh(boolean initial) {
        cancelRefresh();
        if (null == handler) return;
        if (initial) {
            handler.sendEmptyMessageDelayed(refreshMsgWhat, REFRESH_INTERVAL_MS);
        } else {
            handler.sendEmptyMessage(refreshMsgWhat);
        }
    }

    private void prepareLoadAnim() {
        Logger.e(logTag, isVisible() + "," + isHidden());
        if (loadAnimView != null) {
            loadAnimView.showLoadingTransparent(false);
        }
    }

    /**
     * Removes only refresh messages, so pending load results stay in the queue.
     */
    private void cancelRefresh() {
        if (null == handler) return;
        handler.removeMessages(refreshMsgWhat);
    }

    private void stopLoading() {
        Logger.e(logTag, "stopLoadingAnim");
        if (null != loadAnimView) {
            Logger.e(logTag, "stopLoadingAnim do");
            loadAnimView.hideLoading();
        }
    }

    /**
     * Makes the page at position current: it updates currentIndex, currentGroup and
     * currentChildFragment, shows the notes in the header and saves the optCode so the next load
     * starts on this group. currentIndex is assigned first, so an out-of-range position still
     * changes it while the later fields keep their old values.
     */
    private void selectGroup(int position) {
        try {
            currentIndex = position;
            currentGroup = groups.get(position);
            currentChildFragment = (FrpBoxChildListFragment) childFragments.get(position);
            menu1Text.setText(currentGroup.notes);
            PrefUtils.putString(getContext(), prefCurGroupIdKey, currentGroup.optCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the field after dismissal, so repeated calls do nothing.
     */
    private void dismissGroupPopup() {
        if (null != groupSelectPopup) {
            groupSelectPopup.dismiss();
            groupSelectPopup = null;
        }
    }

    /**
     * Drops a list of group names below the first header button. Choosing a name moves the pager;
     * pulling the list down closes the popup and reloads the groups with error alerts.
     */
    public void showGroupSelectPopup() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.popup_window_frp_box_group_select_layout, null);
            groupSelectPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            groupSelectPopup.setFocusable(true);
            final PullToRefreshView refreshView = (PullToRefreshView) view.findViewById(R.id.pull_refresh_view);
            refreshView.setFooterEnabled(false);
            refreshView.setHeaderEnabled(true);
            refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onHeaderRefresh(PullToRefreshView view) {
                    try {
                        refreshView.onHeaderRefreshComplete();
                        dismissGroupPopup();
                        loadGroups(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ListView listView = (ListView) view.findViewById(R.id.listView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGroupPopup();
                }
            });
            // The adapter copies groups when it is built, so the list shows the groups as they
            // were when the popup opened.
            listView.setAdapter(new GroupNameAdapter());
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            groupSelectPopup.setBackgroundDrawable(cd);
            groupSelectPopup.setOutsideTouchable(true);
            // Resets the window alpha to 1 when the popup closes.
            groupSelectPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    //restore the brightness of the window
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.alpha = 1f;
                    window.setAttributes(params);
                }
            });
            groupSelectPopup.showAsDropDown(menu1Layout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action menu below the third header button. The item id, not its position, picks the action:
     * 1 opens the column chooser, 4 shows details for the current group's host and port, 5 opens
     * the current page in a host activity, and 6 and 7 open other screens with no arguments.
     */
    public void showTopMenu() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.popup_window_frp_box_top_menu_list_layout, null);
            topMenuPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topMenuPopup.setFocusable(true);
            ListView listView = (ListView) view.findViewById(R.id.listView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGroupPopup();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            final List<FrpBoxMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new FrpBoxMenuItem(1, R.string.frp_group_menu1_name, R.drawable.popup_menu_icon2));
            menuItems.add(new FrpBoxMenuItem(4, R.string.frp_group_menu4_name, R.drawable.popup_menu_icon1));
            menuItems.add(new FrpBoxMenuItem(5, R.string.frp_group_menu5_name));
            menuItems.add(new FrpBoxMenuItem(6, R.string.frp_group_menu6_name));
            menuItems.add(new FrpBoxMenuItem(7, R.string.frp_group_menu7_name));
            listView.setAdapter(new TopMenuAdapter(activity.getApplicationContext(), menuItems));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    topMenuPopup.dismiss();
                    FrpBoxMenuItem item = menuItems.get(position);
                    switch (item.id) {
                        case 4:
                            FrpBoxDetailInfoDialogFragment dialogFragment = new FrpBoxDetailInfoDialogFragment();
                            dialogFragment.setTitle(getString(R.string.frp_group_menu4_name));
                            Bundle bundle = new Bundle();
                            bundle.putString("host", currentGroup.ip);
                            bundle.putString("port", currentGroup.apiPort);
                            dialogFragment.setArguments(bundle);
                            dialogFragment.show(getFragmentManager(), FrpBoxDetailInfoDialogFragment.class.getSimpleName());
                            break;
                        case 1:
                            showColumnNumMenu();
                            break;
                        case 5:
                            // Passes the same Bundle the page at currentIndex was built with:
                            // name, host, port and box type.
                            FragmentHostActivity.start(activity, PageFrpBoxChildListFragment.class, childFragments.get(currentIndex).getArguments());
                            break;
                        case 6:
                            FragmentHostActivity.start(activity, NpsWindowGroupParentFragment.class, null);
                            break;
                        case 7:
                            FragmentHostActivity.start(activity, NpsDeviceFragment2.class, null);
                            break;
                    }
                }
            });
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            topMenuPopup.setBackgroundDrawable(cd);
            topMenuPopup.setOutsideTouchable(true);
            topMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });

            // Moves the menu up by the shadow width plus 15 pixels; a 10 px shadow, for example,
            // gives a y offset of -25.
            int offset = (int) getResources().getDimension(R.dimen.common_shadow_width);
            topMenuPopup.showAsDropDown(menu3Layout, 0, -offset - 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the load and refresh codes. Nothing happens once the activity is finished, which
     * also ends the refresh loop because no new refresh is queued.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityFinished(activity)) return;
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    stopLoading();
                    // groups is refilled in place, so groupProvider and the menus keep reading the
                    // same list object. An empty result shows the empty view instead of building
                    // pages.
                    groups.clear();
                    groups.addAll((List<ServerConfig>) msg.obj);
                    if (groups.size() > 0) {
                        loadAnimView.hideFailView();
                        initFragments();
                    } else {
                        loadAnimView.showEmpty();
                    }
                    break;
                case MSG_LOAD_FAIL:
                    stopLoading();
                    // arg1 == 1 marks an alerted load, which shows the server message or, with no
                    // obj, load_data_fail. The fail view appears only when no groups are held, so
                    // a failed reload keeps the earlier pages on screen.
                    if (msg.arg1 == 1) {
                        Object obj = msg.obj;
                        Toast toast = null;
                        if (null == obj) {
                            toast = Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT);
                        } else {
                            String ss = (String) obj;
                            toast = Toast.makeText(activity, ss, Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    }
                    Logger.e(logTag, "获取失败");
                    if (null == groups || groups.isEmpty()) {
                        hideLoadView();
                        if (!NetworkUtils.isNetworkAvailable(activity))
                            Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Each refresh queues the next one 5000 ms later; cancelRefresh removes that
                // queued message to stop the loop.
                case refreshMsgWhat:
                    refreshCurrentChild();
                    handler.sendEmptyMessageDelayed(refreshMsgWhat, REFRESH_INTERVAL_MS);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity is kept for toasts, preferences, window dimming and starting screens; any call
     * made before attach finds it null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            switch (id) {
                case R.id.menu1:
                    if (groups != null && groups.size() > 0) {
                        showGroupSelectPopup();
                    }
                    break;
                case R.id.menu3:
                    if (groups != null && groups.size() > 0) {
                        showTopMenu();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The isRegistered check keeps this instance from registering with EventBus a second time.
     */
    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Order matters here. boxType must be read before loadGroups puts it in the request, the lists
     * must exist before a load result arrives, and the views must be bound before the animation is
     * shown. The first refresh is scheduled with a delay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readBoxTypeArgument();
        rootView = inflater.inflate(R.layout.fragment_frp_box_list_layout, container, false);
        initLists();
        initViews();
        loadGroups(true);
        scheduleRefresh(true);
        return rootView;
    }

    /**
     * Unregisters from EventBus and, with a null token, removes every message still queued, both
     * load results and refreshes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hiding cancels the refresh loop; showing restarts it with an immediate refresh.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(logTag, "onHiddenChanged:" + hidden);
        try {
            this.hidden = hidden;
            if (hidden) {
                cancelRefresh();
            } else {
                scheduleRefresh(false);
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

    /**
     * Keeps the current group, child and saved id in step with the visible page, both for swipes
     * and for setCurrentItem from the group popup.
     */
    @Override
    public void onPageSelected(int position) {
        Logger.e(logTag, "page:" + position);
        selectGroup(position);
    }

    /**
     * Pausing cancels the loop; onResume restarts it at once unless the fragment is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hidden) {
            scheduleRefresh(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.e(logTag, "setUserVisibleHint:" + isVisibleToUser);
    }

    /**
     * Static adapter over its own copy of the menu items. It inflates layoutRes when that is set,
     * otherwise the default menu row, and reuses rows through the tag holder.
     */
    static class TopMenuAdapter extends BaseAdapter {
        private List<FrpBoxMenuItem> items = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater = null;
        private int layoutRes = 0;

        public TopMenuAdapter(Context context, List<FrpBoxMenuItem> items) {
            this.context = context;
            this.items.addAll(items);
            inflater = LayoutInflater.from(context);
        }

        class TopMenuHolder {
            ImageView iconView;
            TextView labelView;
        }

        private int resolveLayoutRes() {
            if (layoutRes != 0) return layoutRes;
            return R.layout.list_item_frp_box_top_menu_layout;
        }

        public void setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null) return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                TopMenuHolder holder = null;
                if (convertView != null && convertView.getTag() != null) {
                    holder = (TopMenuHolder) convertView.getTag();
                } else {
                    holder = new TopMenuHolder();
                    convertView = inflater.inflate(resolveLayoutRes(), parent, false);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    holder.labelView = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                }
                if (null != holder) {
                    FrpBoxMenuItem item = items.get(position);
                    holder.labelView.setText(item.titleRes);
                    // An iconRes of 0 makes the icon INVISIBLE rather than GONE, so the label
                    // keeps the same indent as rows that have icons.
                    if (item.iconRes != 0) {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageResource(item.iconRes);
                    } else {
                        holder.iconView.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Inner, non-static adapter; it reaches the fragment's groups, inflater, popup and pager.
     */
    class GroupNameAdapter extends BaseAdapter {
        private List<ServerConfig> items = new ArrayList<>();

        public GroupNameAdapter() {
            if (null != groups) {
                items.addAll(groups);
            }
        }

        class GroupNameHolder {
            TextView nameText;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null) return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                GroupNameHolder holder = null;
                if (convertView != null && convertView.getTag() != null) {
                    holder = (GroupNameHolder) convertView.getTag();
                } else {
                    holder = new GroupNameHolder();
                    convertView = getLayoutInflater().inflate(R.layout.list_item_popup_window_frp_box_group_name, parent, false);
                    holder.nameText = (TextView) convertView.findViewById(R.id.textView);
                    convertView.setTag(holder);
                }
                if (null != holder) {
                    ServerConfig group = items.get(position);
                    holder.nameText.setText(group.notes);
                    // A new listener is set on each bind, so a recycled row jumps to the position
                    // it now shows. When that position differs from the current page,
                    // setCurrentItem reaches selectGroup through onPageSelected.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissGroupPopup();
                            viewPager.setCurrentItem(position);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * State pager over its own copy of the child list; getItem returns the stored instance for a
     * position instead of creating one.
     */
    public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private FragmentManager fragmentManager;

        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
            super(fm);
            fragments.addAll(fragmentList);
            fragmentManager = fm;
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Removes every old child in one transaction and runs it at once with
         * executePendingTransactions. Only then does it swap the list and call
         * notifyDataSetChanged, so the old fragments are out of the manager before the pager
         * learns of the change.
         */
        private void replaceFragments(List<Fragment> fragmentList) {
            if (null != fragmentList) {
                try {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    for (int i = 0; i < fragments.size(); i++) {
                        transaction.remove(fragments.get(i));
                    }
                    transaction.commit();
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
            Logger.e(logTag, "destroyItem");
        }
    }
}
