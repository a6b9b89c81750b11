/*
 * Shows the signed-in user's devices of one type as a paged list that supports pull-to-refresh and
 * load-more. loadPage checks the page bound and calls requestPage, which fetches and decrypts one
 * page on a worker thread and then hands it to the main-thread handler. There the page is stored
 * in pageList, flattened into dataList (the list the adapter shows), and the handler's numbered
 * messages update the list footer, the load and empty views, and toasts. The handler must exist
 * before any load, so onAttach has to run before onCreateView. Tapping a row opens the payment
 * screen for that device, and startOnekeyPay renews every device sharing the first row's type.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvevik.autorun.OneKeyPaySelectDevicePackageActivity;
import com.pelvevik.autorun.PaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DeviceListAdapter;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.DeviceTimeInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllDeviceListFragment extends Fragment {
    /**
     * Used both as the log tag and as the page name reported to MobclickAgent in onResume/onPause.
     */
    private final String TAG = AllDeviceListFragment.class.getSimpleName();

    private static final int FIRST_PAGE = 1;
    public static final String DEVICE_TYPE_KEY = "device_type";

    private Activity activity;
    private View rootView;

    private PullToRefreshListView listView;
    private DeviceListAdapter adapter;

    private List<DeviceTimeInfo> dataList = new ArrayList<>();

    /**
     * 当前下拉刷新产生的分页列表
     **/
    private List<List<DeviceTimeInfo>> pageList = new ArrayList<List<DeviceTimeInfo>>();

    /**
     * 当前列表的页数
     **/
    private int currentPage = FIRST_PAGE;

    /**
     * 所有数据的总页数
     **/
    private int totalPages = 0;

    private CommonLoadAnimView loadAnimView;

    /**
     * Created in onAttach on the main thread, so every handleMessage case and every posted
     * runnable runs there.
     */
    private Handler handler;

    private int deviceType = 1; //设备类型

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The handler must exist before onCreateView starts the first load, because requestPage
        // posts its results to it.
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_all_device_list_layout, container, false);
        loadDeviceType();
        initViews();
        showLoading();
        // Resets pageList and asks for page 1; currentPage is not reset here, only by refresh and
        // onActivityResult.
        loadPage(FIRST_PAGE, true);
        return rootView;
    }

    /**
     * 从参数中读取设备类型
     */
    private void loadDeviceType() {
        try {
            // If there are no arguments, the NullPointerException is caught and deviceType stays
            // 1; if arguments exist without the key, Bundle.getInt returns 0.
            deviceType = getArguments().getInt(DEVICE_TYPE_KEY);
            Logger.e(TAG, "deviceType = " + deviceType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds dataList in place from pageList in page order, so the adapter, which holds this
     * same list, only needs notifyDataSetChanged.
     */
    private void flattenPages() {
        try {
            dataList.clear();
            if (pageList != null && pageList.size() > 0) {
                List<DeviceTimeInfo> deviceInfos = null;
                Logger.e(TAG, "pageList.size=" + pageList.size());
                int size = pageList.size();
                for (int page = 0; page < size; page++) {
                    deviceInfos = pageList.get(page);
                    dataList.addAll(deviceInfos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Drops every message once the activity is gone, since each case below touches
                    // views or shows toasts.
                    if (NetworkUtils.isActivityDestroyed(activity)) {
                        return;
                    }
                    hideLoading();
                    switch (msg.what) {
                        // Any failed request: an optional toast text in obj, then case 2 when
                        // nothing has loaded yet (still on page 1) or case 3 when earlier pages
                        // are already shown.
                        case 1:
                            listView.setNoMoreData(false);
                            // Refresh stays disabled after a failure until a first-page success
                            // (case 5) enables it again.
                            listView.setRefreshEnabled(false);

                            if (msg.obj != null) {
                                Toast.makeText(activity
                                                .getApplicationContext(),
                                        (String) msg.obj,
                                        Toast.LENGTH_SHORT).show();
                            }

                            if (currentPage == FIRST_PAGE) {
                                handler.sendEmptyMessage(2);
                            } else {
                                handler.sendEmptyMessage(3);
                            }

                            break;
                        // Page-one failure: the full-screen fail view is shown, and its retry
                        // button calls loadPage(currentPage, false).
                        case 2:
                            hideLoading();
                            if (!NetworkUtils
                                    .isNetworkAvailable(activity
                                            .getApplicationContext())) {
                                Toast.makeText(activity
                                                .getApplicationContext(),
                                        R.string.no_network,
                                        Toast.LENGTH_SHORT).show();
                            }
                            loadAnimView.showFailView();
                            break;
                        case 3:
                            hideLoading();
                            Toast.makeText(activity
                                            .getApplicationContext(),
                                    R.string.load_data_fail,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        // A later page arrived; the list is rebuilt from pageList.
                        case 4:
                            listView.setNoMoreData(false);
                            listView.setRefreshEnabled(false);
                            flattenPages();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 5://首页加载成功
                            listView.setNoMoreData(false);
                            listView.setRefreshEnabled(false);
                            hideLoading();
                            flattenPages();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            if (dataList.size() <= 0) {
                                loadAnimView.showEmpty();
                            } else {
                                // With exactly one page in total, load-more is turned off and the
                                // footer shows no more data at once. For example, allpage = 1
                                // gives case 6, while allpage = 3 keeps load-more on.
                                if (1 == totalPages) {
                                    listView.setLoadMoreEnabled(false);
                                    handler.sendEmptyMessage(6);
                                } else {
                                    listView.setLoadMoreEnabled(true);
                                }
                            }

                            listView.setVisibility(View.VISIBLE);
                            listView.setRefreshEnabled(true);
                            break;
                        case 6: //列表底部显示没有更多
                            listView.setNoMoreData(true);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void initViews() {
        try {
            // Failures while finding views or setting listeners are only printed, so a missing
            // view leaves the fragment without a working list.
            listView = (PullToRefreshListView) rootView
                    .findViewById(R.id.listView);
            loadAnimView = (CommonLoadAnimView) rootView
                    .findViewById(R.id.common_loadview);
            loadAnimView
                    .setRetryListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            showLoading();
                            loadPage(currentPage, false);
                        }
                    });

            listView.setRefreshing(false);
            listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.e(TAG, "下拉刷新");
                    // A pull resets to page 1 and clears pageList; replies for other pages that
                    // are still in flight are then dropped by the page check in requestPage.
                    currentPage = FIRST_PAGE;
                    loadPage(currentPage, true);
                }
            });
            listView.setLoadMoreEnabled(true);
            listView.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // No reset here: the page after the last stored one is appended.
                    loadPage(currentPage, false);
                }
            });
            adapter = new DeviceListAdapter(activity.getApplicationContext(),
                    dataList);
            adapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(DeviceTimeInfo deviceInfo) {
                    // Passes the row's type, devType and id to the payment screen.
                    PaymentActivity.start15(activity, deviceInfo.type, deviceInfo.devType, deviceInfo.id);
                }
            });
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 一键续费 (MyDeviceActivity's head button): the devices of this list that are of the first
     * one's type, renewed together with that type's packages.
     */
    public void startOnekeyPay() {
        // Does nothing on an empty list. Otherwise the first row sets the device type, and only
        // rows with an equal devType (TextUtils.equals, so two nulls also match) are passed on.
        if (dataList.size() > 0) {
            DeviceTimeInfo first = dataList.get(0);
            ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
            for (DeviceTimeInfo item : dataList) {
                if (TextUtils.equals(item.devType, first.devType)) {
                    devices.add(item.toDeviceInfo());
                }
            }
            OneKeyPaySelectDevicePackageActivity.start(activity, devices, first.type, first.devType);
        }
    }

    private void loadPage(int page, boolean resetListData) {
        // Stops once every page is loaded. For example, with totalPages = 3 and pages 1–3 stored,
        // currentPage is 4 and 4 − 1 ≥ 3, so only the no-more footer is shown, after 500 ms.
        if ((totalPages != 0) && ((page - 1) >= totalPages)) {
            handler.sendEmptyMessageDelayed(6, 500);
            return;
        }
        Logger.e(TAG, "获取第" + page + "页的数据");
        if (resetListData) {
            Logger.e(TAG, "刷新首页");
            // Clears only the stored pages; dataList and the adapter change when the reply is
            // flattened.
            pageList.clear();
        }
        requestPage(page);
    }

    /**
     * 请求单页数据
     */
    private void requestPage(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query carries token, uid, a millisecond timestamp, the page and the
                    // device type. _sign is computed by NetworkUtils.generateSign from these same
                    // parameters, AppConstants.SIGN_SALT and "#", and appended last.
                    Map<String, String> mapParams = new HashMap<String, String>();
                    mapParams.put("token", AppConstants.getCurrentUserName());
                    mapParams.put("uid", AppConstants.getCurrentUserAccount());
                    mapParams.put("_ts", String.valueOf(System.currentTimeMillis()));
                    mapParams.put("page", String.valueOf(page));
                    mapParams.put("stype", String.valueOf(deviceType));
                    String url = AppConstants.getBaseUrl() + AppConstants.GET_USER_TERM_LIST_API + NetworkUtils.buildQueryString(mapParams, null) + "&_sign=" + NetworkUtils.generateSign(mapParams, AppConstants.SIGN_SALT, "#");
                    // Logs only the base and path, not the query with the token and signature.
                    Logger.e(TAG, "get devicelist url=" + AppConstants.getBaseUrl() + AppConstants.GET_USER_TERM_LIST_API);
                    String encryptedData = NetworkUtils.httpGet(url);
                    // The response is decrypted before parsing; a null result skips to the generic
                    // failure at the end.
                    String result = NetworkUtils.decryptData(encryptedData);
                    Logger.e(TAG, "get devicelist data=" + result);
                    if (result != null) {
                        JSONObject dataJo = new JSONObject(result);
                        String code = dataJo.getString("code");
                        if ("200".equals(code)) {
                            JSONObject data = JsonUtils.getJsonObject("data", dataJo);
                            int PageCount = JsonUtils.getInt("allpage", data);

                            // A negative allpage is ignored, which keeps the earlier total.
                            if (PageCount >= 0) {
                                totalPages = PageCount;
                            }
                            final List<DeviceTimeInfo> listDeviceInfo = new ArrayList<>();
                            // Parsing runs on this worker thread into a fresh list that is handed
                            // to the main thread only through handler.post.
                            parseDevices(JsonUtils.getJsonArray("data", data), listDeviceInfo);
                            // The page is stored on the main thread, which also clears and reads
                            // pageList; a reply for a page the list no longer waits for (a
                            // refresh or a second request came first) is dropped.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (page != currentPage) {
                                        return;
                                    }
                                    // An empty page is not stored and does not advance
                                    // currentPage, but it still triggers case 5 or 4. So an empty
                                    // page 1 ends in the empty view.
                                    if (listDeviceInfo.size() > 0) {
                                        // Page p is inserted at index p − 1, matching the page
                                        // order that flattenPages relies on.
                                        pageList.add(page - 1, listDeviceInfo);
                                        currentPage++;
                                    }
                                    if (page == FIRST_PAGE) {
                                        handler.sendEmptyMessage(5);
                                    } else {
                                        handler.sendEmptyMessage(4);
                                    }
                                }
                            });
                            return;
                        } else if (UserInfo.isForceLoginCode(code)) {
                            Message message = handler.obtainMessage();
                            message.what = 1;
                            message.obj = getString(R.string.login_invalid);
                            handler.sendMessage(message);
                            UserInfo.redirectOnLoginCodeAlt(activity,code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a non-200 code, a null result or any exception, and sends case 1
                // without a toast text.
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Null entries from fromJson are skipped. An exception, such as a non-object entry failing the
     * cast, stops the loop but keeps the devices parsed before it.
     */
    private void parseDevices(JSONArray datalist, List<DeviceTimeInfo> listDevices) {
        if (datalist == null) {
            return;
        }
        try {
            JSONObject devicejo = null;
            DeviceTimeInfo deviceInfo = null;
            for (int i = 0; i < datalist.length(); i++) {
                devicejo = (JSONObject) datalist.opt(i);
                deviceInfo = DeviceTimeInfo.fromJson(TAG, devicejo);
                if (deviceInfo != null) {
                    listDevices.add(deviceInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-checked because the handler can run before initViews has found the view or after it
     * failed to.
     */
    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 从支付界面返回
        if (requestCode == 105 && resultCode == 103) {
            Logger.e(TAG, "onActivityResult: 支付界面回来 " + deviceType);
            currentPage = FIRST_PAGE;
            showLoading();
            loadPage(currentPage, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume under the same TAG.
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }
}
