/*
 * Shows the user's orders in four tabs, each an AllOrderListFragment told which orders to list by
 * an "order_state_type" argument. initMenu binds the tab headers, and initFragments builds one
 * fragment per header. A tap on a header calls selectTab to highlight it and switchFragment to
 * hide the visible fragment and add or show the chosen one, so each list keeps its state between
 * tab changes. Order events from EventBus and callbacks from the fragments go through
 * refreshLists, which reloads only the lists that are attached. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmetia.eventinfo.bean.EventData;
import com.velmetia.eventinfo.bean.EventNode;
import com.velmetia.eventinfo.bean.EventTag;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.fragment.AllOrderListFragment;
import com.pelvevik.autorun.tools.Logger;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**
 * Implements OrderListCallback so the hosted list fragments can ask the activity to refresh its
 * sibling lists after a change.
 */
public class MyOrderRecordActivity extends BaseSwipeBackActivity implements View.OnClickListener, AllOrderListFragment.OrderListCallback {
    private static final String TAG = MyOrderRecordActivity.class.getSimpleName();
    private TextView titleView;
    private View backButton; // 返回键
    private TextView rightButton;

    private LinearLayout menuLayout;
    private View[] menuItems;
    private TextView[] menuTexts;
    private View[] menuLines;

    private FragmentManager fragmentManager;
    /**
     * These four references point at the same instances stored in tabFragments, so refreshLists
     * can reach a particular tab without indexing the array.
     */
    private AllOrderListFragment allOrderFragment, unpaidFragment, payingFragment, completedFragment;
    private Fragment[] tabFragments;
    private Fragment currentFragment;
    /**
     * Tab 0 is the one highlighted and attached in onCreate.
     */
    private final int defaultTab = 0;
    private int currentTab = 0;

    /**
     * Marks exactly one header as selected: the text at the index gets the selected state and its
     * underline shows, and every other header is cleared. An index outside 0..length-1 clears all
     * of them.
     */
    private void selectTab(int index) {
        for (int i = 0; i < menuItems.length; i++) {
            if (i == index) {
                menuTexts[i].setSelected(true);
                menuLines[i].setVisibility(View.VISIBLE);
            } else {
                menuTexts[i].setSelected(false);
                // INVISIBLE rather than GONE keeps the underline's space, so the header row does
                // not change size when the selection moves.
                menuLines[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MyOrderRecordActivity.class));
    }

    private void switchFragment(Fragment fragment, int tabIndex) {
        try {
            // Tapping the tab that is already shown does nothing, so no transaction is committed.
            if (currentFragment != fragment) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // A fragment is added to the container only on its first visit; later visits show
                // the instance that was hidden before.
                if (!fragment.isAdded()) {
                    transaction.hide(currentFragment).add(R.id.fragmentContent, fragment).commit();
                } else {
                    transaction.hide(currentFragment).show(fragment).commit();
                }
                // The current fragment and tab are updated only after the commit call returns, so
                // if the transaction throws they still name the fragment that is on screen.
                currentFragment = fragment;
                currentTab = tabIndex;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the all-orders and paying lists whenever they are attached, and the unpaid list only
     * when refreshUnpaid is true; the completed list is not reloaded here. For example, a cancel
     * passes false and reloads tabs 0 and 2, while a payment passes true and also reloads tab 1.
     */
    private void refreshLists(boolean refreshUnpaid) {
        try {
            // isAdded is false for a tab the user has not opened yet, because switchFragment adds
            // it only on first visit, so reload is not called on a detached fragment.
            if (allOrderFragment != null && allOrderFragment.isAdded()) {
                Logger.debug(TAG, "刷新全部订单列表");
                allOrderFragment.reload();
            }
            if (refreshUnpaid && unpaidFragment != null && unpaidFragment.isAdded()) {
                unpaidFragment.reload();
            }
            if (payingFragment != null && payingFragment.isAdded()) {
                Logger.debug(TAG, "刷新正在支付订单列表");
                payingFragment.reload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化Fragment
    private void initFragments() {
        try {
            // The fragment count comes from menuItems, so initMenu must run before this method, as
            // initViews arranges.
            final int count = menuItems.length;
            tabFragments = new Fragment[count];
            AllOrderListFragment fragment = null;
            for (int i = 0; i < count; i++) {
                fragment = new AllOrderListFragment();
                tabFragments[i] = fragment;
                Bundle bundle = new Bundle();
                int type;
                // Tab index maps to state type: 0 gives -1, 1 gives 2, 2 gives 0, 3 gives 1, and
                // any further index falls back to -1 like the all-orders tab.
                if (i == 0) {
                    type = -1;
                    allOrderFragment = fragment;
                } else if (i == 1) {
                    type = 2;
                    unpaidFragment = fragment;
                } else if (i == 2) {
                    type = 0;
                    payingFragment = fragment;
                } else if (i == 3) {
                    type = 1;
                    completedFragment = fragment;
                } else {
                    type = -1;
                }
                // The fragment reads this value from its arguments under the key
                // "order_state_type", so the key must match on both sides.
                bundle.putInt("order_state_type", type);
                tabFragments[i].setArguments(bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeader() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backButton = (View) findViewById(R.id.head_back); // 返回键
            rightButton = (TextView) findViewById(R.id.head_button);

            titleView.setText(R.string.center_order);
            rightButton.setVisibility(View.INVISIBLE);

            backButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMenu() {
        try {
            menuLayout = (LinearLayout) findViewById(R.id.menuLay);
            // Each array is sized by the number of children in the menu layout, while four entries
            // are filled from fixed view ids below.
            final int size = menuLayout.getChildCount();
            menuItems = new View[size];
            menuTexts = new TextView[size];
            menuLines = new View[size];
            menuItems[0] = findViewById(R.id.menu1); // 全部
            menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
            menuLines[0] = findViewById(R.id.menu1Line);
            menuItems[1] = findViewById(R.id.menu2);
            menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
            menuLines[1] = findViewById(R.id.menu2Line);
            menuItems[2] = findViewById(R.id.menu3);
            menuTexts[2] = (TextView) findViewById(R.id.menu3Text);
            menuLines[2] = findViewById(R.id.menu3Line);
            menuItems[3] = findViewById(R.id.menu4);
            menuTexts[3] = (TextView) findViewById(R.id.menu4Text);
            menuLines[3] = findViewById(R.id.menu4Line);
            for (int i = 0; i < menuItems.length; i++) {
                // The index stored as the tag lets one listener design serve every header; the
                // click handler reads it back to choose both the highlight and the fragment.
                menuItems[i].setTag(i);
                menuItems[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Integer tag = (Integer) v.getTag();
                            selectTab(tag);
                            Fragment fragment = tabFragments[tag];
                            // fragmentManager is set in onCreate after initViews returns, so this
                            // call works only for clicks that come after creation.
                            switchFragment(fragment, tag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        initHeader();
        initMenu();
        initFragments();
    }

    /**
     * Runs on the main thread when an EventNode is posted. It reloads the lists without the unpaid
     * tab, then posts an EventData so other subscribers learn of the change.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCancelOrder(EventNode node) {
        if (node != null) {
            Logger.debug(TAG, "订单详情页取消订单，需刷新订单列表");
            refreshLists(false);
            EventBus.getDefault().post(new EventData());
        }
    }

    /**
     * Runs on the main thread when an EventTag is posted after a successful payment. It reloads
     * every attached list that refreshLists covers, the unpaid tab included.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onPaySuccess(EventTag tag) {
        if (tag != null) {
            Logger.debug(TAG, "订单详情页支付成功，需刷新订单列表");
            refreshLists(true);
        }
    }

    @Override
    public void onOrderListRefresh() {
        refreshLists(true);
    }

    /**
     * Matches onCancelOrder: it reloads the same lists and broadcasts the same EventData, so a
     * cancel made inside a list acts like one reported by the detail screen.
     */
    @Override
    public void onOrderCancelled() {
        refreshLists(false);
        EventBus.getDefault().post(new EventData());
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.head_back) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_record);
        // The isRegistered check prevents a second registration, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // initViews must run before the transaction below, because tabFragments is only filled
        // there.
        initViews();
        try {
            selectTab(defaultTab);
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentFragment = tabFragments[defaultTab];
            // replace puts the default tab in the empty container; later tabs are added with add
            // in switchFragment.
            transaction.replace(R.id.fragmentContent, currentFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so the analytics library can count time spent on this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        boolean downloading = AppConstants.isDownloadRunning;
    }
}
