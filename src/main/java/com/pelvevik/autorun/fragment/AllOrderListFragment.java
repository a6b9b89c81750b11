/*
 * Shows one filtered tab of orders: onCreateView reads the state filter, wires the list and starts
 * loadOrders, which fetches orders in a background runnable and posts the outcome as a message
 * code through handler. handleMessage applies the results to the views, copying the worker's
 * loadedOrders into the adapter's orders list, and ignores messages once the fragment is detached
 * or its activity destroyed. Cancelling an order takes the same worker-then-message path and, on
 * success, tells the host through OrderListCallback before reloading. The loading flag keeps list
 * requests from overlapping, and the adapter's timers are stopped whenever the rows are replaced
 * or the view is destroyed.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.MyOrderDetailInfoActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.OrderAdapter;
import com.pelvevik.autorun.bean.OrderBean;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单列表（订单记录的一个标签页）。The argument "order_state_type" filters the orders: -1 all, 0 waiting
 * for payment, 1 paid, 2 not paid. A row opens the order detail, where a waiting order can be paid.
 */
public class AllOrderListFragment extends Fragment implements MessageListener, OrderAdapter.OrderActionListener {

    private static final String TAG = AllOrderListFragment.class.getSimpleName();

    public static final String ARG_ORDER_STATE_TYPE = "order_state_type";

    // 订单列表接口
    private static final String ORDER_LIST_API = "pay/order_list.php?";

    /**
     * Codes sent by the worker runnables and handled in handleMessage; the FAIL codes may carry a
     * server message in obj.
     */
    private static final int MSG_LOAD_SUCCESS = 1, MSG_LOAD_FAIL = 2;
    private static final int MSG_CANCEL_SUCCEEDED = 3, MSG_CANCEL_FAILED = 4;

    /**
     * Implemented by the host activity: the lists of the other tabs follow changes made here.
     */
    public interface OrderListCallback {
        void onOrderListRefresh();

        void onOrderCancelled();
    }

    private Activity activity;
    /**
     * Null when the host activity does not implement OrderListCallback; every use checks for that.
     */
    private OrderListCallback callback;
    /**
     * Stays -1 when no arguments are set and is sent as the state parameter of the list request.
     */
    private int stateType = -1;

    private ListView listView;
    private CommonLoadAnimView loadView;
    private OrderAdapter adapter;
    /**
     * Shared with the adapter; it is changed only in handleMessage, each time followed by
     * notifyDataSetChanged.
     */
    private final List<OrderBean> orders = new ArrayList<OrderBean>();
    /**
     * Hand-off slot: the worker stores the parsed list here just before sending MSG_LOAD_SUCCESS,
     * and handleMessage copies it into orders.
     */
    private List<OrderBean> loadedOrders;
    /**
     * Set before a request starts and cleared in the worker's finally block, so reload calls made
     * during a fetch are ignored.
     */
    private boolean loading = false;
    /**
     * Holds the dialog of the latest cancel request; it is dismissed on either cancel outcome and
     * in onDestroyView.
     */
    private AlertDialog progressDialog = null;
    private Handler handler = new WeakHandler(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof OrderListCallback) {
            callback = (OrderListCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_order_list_layout, container, false);
        Bundle args = getArguments();
        if (args != null) {
            stateType = args.getInt(ARG_ORDER_STATE_TYPE, -1);
        }
        listView = (ListView) rootView.findViewById(R.id.listView);
        loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
        // The retry button on the fail view reruns the same load.
        loadView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrders();
            }
        });
        adapter = new OrderAdapter(activity, orders);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a click position beyond the current list; the position goes to the
                // detail screen together with the order.
                if (position < orders.size()) {
                    MyOrderDetailInfoActivity.start(activity, orders.get(position), position);
                }
            }
        });
        loadOrders();
        return rootView;
    }

    // 重新加载列表
    public void reload() {
        loadOrders();
    }

    private void loadOrders() {
        // Dropped while a load is running or before onAttach has supplied the activity.
        if (loading || activity == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            // With no network the fail view is shown as well; the message has no obj, so the
            // load_data_fail toast follows the no_network one.
            handler.sendEmptyMessage(MSG_LOAD_FAIL);
            return;
        }
        loading = true;
        loadView.showLoading();
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", AppConstants.getCurrentUserName());
                    params.put("state", String.valueOf(stateType));
                    // Current time in milliseconds, sent along with the token and the state
                    // filter.
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    String data = ServerApi.requestGetSigned(AppConstants.getBaseUrl() + ORDER_LIST_API, params);
                    Logger.e(TAG, "get order list data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);
                        // Only code "200" counts as success; a missing data array gives an empty
                        // list, and rows that OrderBean.parse rejects are skipped.
                        if ("200".equals(code)) {
                            List<OrderBean> list = new ArrayList<OrderBean>();
                            JSONArray array = JsonUtils.getJSONArray("data", json);
                            for (int i = 0; array != null && i < array.length(); i++) {
                                OrderBean order = OrderBean.parse(TAG, array.optJSONObject(i), false);
                                if (order != null) {
                                    list.add(order);
                                }
                            }
                            loadedOrders = list;
                            handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_LOAD_FAIL;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            // After the failure message is queued, the response code is also
                            // passed to UserInfo.redirectOnLoginCode.
                            UserInfo.redirectOnLoginCode(activity, code);
                        }
                        // Returns after a server reply of either kind; a null response or an
                        // exception falls through to the generic MSG_LOAD_FAIL below.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit, the early return included, so the flag never stays set
                    // after a request ends.
                    loading = false;
                }
                handler.sendEmptyMessage(MSG_LOAD_FAIL);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Results can arrive after the user has left; views of a detached fragment or a
            // destroyed activity are not touched.
            if (activity == null || NetworkUtils.isActivityDestroyed(activity) || !isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_LOAD_SUCCESS:
                    loadView.hideLoading();
                    // The timers belong to the rows being replaced, so they are stopped before the
                    // list is cleared.
                    adapter.cancelAllTimers();
                    orders.clear();
                    if (loadedOrders != null) {
                        orders.addAll(loadedOrders);
                    }
                    adapter.notifyDataSetChanged();
                    // An empty result shows the empty view instead of a blank list.
                    if (orders.isEmpty()) {
                        loadView.showEmpty();
                    }
                    break;
                case MSG_LOAD_FAIL:
                    loadView.hideLoading();
                    loadView.showFailView();
                    // obj holds the server's msg on a non-200 reply and is null otherwise, in
                    // which case the default string is shown.
                    showToast((String) msg.obj, R.string.load_data_fail);
                    break;
                case MSG_CANCEL_SUCCEEDED:
                    DialogUtils.dismissDialog(progressDialog);
                    if (callback != null) {
                        callback.onOrderCancelled();
                    }
                    // Reloads this tab after the host has been told, so the cancelled order's new
                    // state shows here too.
                    loadOrders();
                    break;
                case MSG_CANCEL_FAILED:
                    DialogUtils.dismissDialog(progressDialog);
                    showToast((String) msg.obj, R.string.cancel_order_fail);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String text, int defaultRes) {
        // Uses the server text when present, else the given string resource.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(activity.getApplicationContext(), defaultRes, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    // 取消订单
    @Override
    public void onCancel(final OrderBean order) {
        if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog stays up until MSG_CANCEL_SUCCEEDED or MSG_CANCEL_FAILED dismisses it.
        progressDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // cancelOrder receives only the order id.
                    String data = ServerApi.cancelOrder(order.orderId);
                    Logger.e(TAG, "cancel order data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = JsonUtils.getString("code", json);
                        if ("200".equals(code)) {
                            handler.sendEmptyMessage(MSG_CANCEL_SUCCEEDED);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_CANCEL_FAILED;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            UserInfo.redirectOnLoginCode(activity, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a null response or an exception; there is no obj, so the
                // cancel_order_fail default is shown.
                handler.sendEmptyMessage(MSG_CANCEL_FAILED);
            }
        });
    }

    // 继续支付：在订单详情页支付
    @Override
    public void onPay(OrderBean order) {
        // indexOf gives -1 when this order object is no longer in orders, for example after a
        // reload has replaced the rows.
        MyOrderDetailInfoActivity.start(activity, order, orders.indexOf(order));
    }

    // 支付超时，订单状态已变，刷新列表
    @Override
    public void onTimeout(OrderBean order) {
        // The host handles the refresh when present; otherwise this tab reloads itself.
        if (callback != null) {
            callback.onOrderListRefresh();
        } else {
            loadOrders();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // The adapter's timers stop together with the view, and any open cancel dialog is
            // closed.
            adapter.cancelAllTimers();
        }
        DialogUtils.dismissDialog(progressDialog);
    }
}
