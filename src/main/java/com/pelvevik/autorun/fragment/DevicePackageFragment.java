/*
 * Loads the packages that can be bought for a device type from the server, shows them in a main
 * list and, when renewing, an optional list, and lets the user pick one on-sale item across both
 * lists. onAttach keeps the host activity and, if it implements PackageSelectionListener, uses it
 * as the listener. onCreateView then reads the arguments, builds the views and starts the first
 * load. loadPackages does a signed GET on a background thread, parses the "com" and "ctr" arrays
 * into packages and optPackages, and posts a result code (201 failure, 202 data, 203 empty) to
 * handler. handleMessage copies the parsed data into the lists bound to the adapters and sizes the
 * lists; selectedItem is shared by both lists, and the host reads it through getSelectedItem.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.ProductInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.PullToRefreshView;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicePackageFragment extends Fragment implements MessageListener {

    /**
     * Used as the log tag and also passed to ProductInfo.fromJson for each parsed item.
     */
    private static final String TAG = DevicePackageFragment.class.getSimpleName();

    /**
     * true means a new purchase, sent as tyrecharge_type "pay", and no optional list is built;
     * false means a renewal, sent as "repay", with the optional list enabled.
     */
    public static final String NEW_BUY_KEY = "is_newbuy"; //新购或者续期

    private View contentView;
    private View rootLayout;
    private PullToRefreshView refreshView;

    private View packageLayout;           //套餐
    private ListView packageListView;
    private PackageListAdapter packageAdapter;
    /**
     * At most one item across both lists; its selected flag is true and the previous one is reset
     * on each click. Reset to null at the start of every load and reload.
     */
    private ProductInfo selectedItem;     //选中的套餐项

    /**
     * Shown only in renewal mode, and then only when the server returned at least one "ctr" item.
     */
    private View optPackageLayout;        //可选项，新购时不显示
    private ListView optListView;
    private PackageListAdapter optAdapter;

    /**
     * Filled on the background thread inside loadPackages; the UI only sees them when the 202
     * message copies them into packageItems and optItems.
     */
    private List<ProductInfo> packages;        //服务器返回的套餐数据
    private List<ProductInfo> optPackages;

    private boolean loading = false;
    private Activity activity;
    private CommonLoadAnimView loadView;

    private String devTypeId;
    private String deviceType;
    private AlertDialog progressDialog = null;
    /**
     * Wraps this fragment as its MessageListener; loadPackages posts codes 201, 202 and 203 to it,
     * and handleMessage interprets them.
     */
    private Handler handler = new WeakHandler(this);

    /**
     * The list instances stay bound to their adapters for the fragment's life, so handleMessage
     * clears and refills them instead of replacing them.
     */
    private List<ProductInfo> packageItems;    //与UI关联的数据
    private List<ProductInfo> optItems;

    private boolean isNewBuy = false; //是否是新订购
    private PackageSelectionListener listener = null;

    /**
     * 构造fragment的参数
     */
    public static Bundle newArguments(boolean isNewBuy, String device, String devTypeId, boolean isMC) {
        // Builds the bundle that readArguments reads back, so the keys "device_type",
        // "dev_type_id" and NEW_BUY_KEY must match on both sides.
        Logger.e(TAG, "充值类型 isNewBuy=" + isNewBuy);
        Bundle bd = new Bundle();
        bd.putBoolean(DevicePackageFragment.NEW_BUY_KEY, isNewBuy);
        bd.putString("device_type", device);
        bd.putString("dev_type_id", devTypeId);
        return bd;
    }

    // newArguments under the name the buy screens call it by
    public static Bundle buildArguments(boolean isNewBuy, String device, String devTypeId, boolean isMC) {
        return newArguments(isNewBuy, device, devTypeId, isMC);
    }

    /**
     * Requires onAttach to have set activity. Network and parsing run on a background thread, and
     * every outcome ends in exactly one handler message, which also closes the progress dialog.
     */
    private void loadPackages() {
        // Clearing the selection first makes getSelectedItem return null while a reload is in
        // flight.
        selectedItem = null;

        //请求数据
        if (!NetworkUtils.isNetworkAvailable(this.activity.getApplicationContext())) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            // A 201 with no obj makes handleMessage show the generic load failure text.
            this.handler.sendEmptyMessage(201);
            return;
        }

        //显示等待框
        this.progressDialog = DialogUtils.showProgressDialog(this.activity, R.string.please_wait);

        //后台访问服务器
        HttpHelper.runInBackground(new Runnable() {

            @Override
            public void run() {
                // Runs on the background thread with false before the package request, so the
                // host's voucher fetch starts on every load, including pull-to-refresh and retry.
                if (listener != null) listener.getVoucherListFromNet(false);

                try {
                    // All parameters must be in the map before the URL is built, because the same
                    // map supplies both the query string and the _sign value.
                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("token", AppConstants.getCurrentUserName());
                    paramsMap.put("type", deviceType);
                    paramsMap.put("_ts", String.valueOf(System.currentTimeMillis()));
                    paramsMap.put("tyrecharge_type", (isNewBuy ? "pay" : "repay"));
                    paramsMap.put("ver", AppConstants.APP_VERSION);
                    paramsMap.put("spid", AppConstants.getChannelId(activity.getApplicationContext()));
                    paramsMap.put("devtype", devTypeId);
                    // The URL is the base, the API path, the encoded query, then _sign computed
                    // from the same parameters with AppConstants.SIGN_SALT and "#".
                    String url = AppConstants.getBaseUrl() + AppConstants.GET_ALL_PACKAGE_API
                            + NetworkUtils.buildQuery(paramsMap, null)
                            + "&_sign=" + NetworkUtils.sign(paramsMap, AppConstants.SIGN_SALT, "#");

                    Logger.e(TAG, "get package url=" + AppConstants.getBaseUrl() + AppConstants.GET_ALL_PACKAGE_API);
                    String jsonString = NetworkUtils.httpGet(url);
                    jsonString = NetworkUtils.decodeResponse(jsonString);
                    Logger.e(TAG, "get package data=" + jsonString);

                    // A null body skips this block and falls through to the 201 at the end.
                    if (jsonString != null) {
                        Message msg = null;
                        JSONObject json = new JSONObject(jsonString);
                        String ret = json.getString("code");
                        // Only code "200" counts as success; any other code posts 201 with the
                        // server's "msg" text, then lets UserInfo react to the code, for example
                        // to send the user to login.
                        if ("200".equals(ret)) {
                            //正常获取了数据
                            json = json.getJSONObject("data");
                            if (json != null) {
                                //获取套餐数据
                                selectedItem = null;
                                // The existing list instance is reused and cleared so stale items
                                // from a previous device type never mix with new ones.
                                if (packages == null) {
                                    packages = new ArrayList<ProductInfo>();
                                } else {
                                    packages.clear();
                                }
                                // JSONObject.getJSONArray throws when "com" is absent; the catch
                                // below then turns that into a 201 failure.
                                JSONArray jsonArray = json.getJSONArray("com");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // opt returns null past the end or for a missing value; a
                                        // non-object entry would fail the cast and end in the
                                        // catch as a 201.
                                        JSONObject item = (JSONObject) jsonArray.opt(i);
                                        // Entries that fromJson rejects with null are skipped, so
                                        // the list can be shorter than the JSON array.
                                        ProductInfo pkg = ProductInfo.fromJson(TAG, item);
                                        if (pkg != null) {
                                            packages.add(pkg);
                                        }
                                    }//end for
                                }//end if

                                //可选项
                                if (optPackages == null) {
                                    optPackages = new ArrayList<ProductInfo>();
                                } else {
                                    optPackages.clear();
                                }
                                // "ctr" is read through JsonUtils and null-checked, so the
                                // optional array is handled separately from the mandatory "com".
                                jsonArray = JsonUtils.getJSONArray("ctr", json);
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject item = (JSONObject) jsonArray.opt(i);
                                        ProductInfo pkg = ProductInfo.fromJson(TAG, item);
                                        if (pkg != null) {
                                            optPackages.add(pkg);
                                        }
                                    }//end for
                                }//end if
                            }//end if

                            // Either list having items counts as data: for example "com" empty and
                            // "ctr" with two items still posts 202, not the empty 203.
                            if ((packages != null && packages.size() > 0)
                                    || (optPackages != null && optPackages.size() > 0)) {
                                msg = handler.obtainMessage();
                                msg.what = 202;
                                handler.sendMessage(msg);

                            } else {
                                //无数据项
                                msg = handler.obtainMessage();
                                msg.what = 203;
                                handler.sendMessage(msg);
                            }

                        } else {
                            msg = handler.obtainMessage();
                            msg.what = 201;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            UserInfo.redirectOnLoginCodeAlt(activity, ret);
                        }
                        // Returning here keeps both the success path and the server-error path
                        // from also sending the trailing 201.
                        return;
                    }//end if
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //操作失败时，到达此处
                handler.sendEmptyMessage(201);
            }
        });
    }//end method

    /**
     * 从arguments读出参数值
     */
    private void readArguments() {
        // If no arguments bundle was set, the first containsKey throws and is caught, leaving
        // deviceType null so onCreateView skips the first load.
        try {
            Bundle args = getArguments();
            deviceType = null;
            if (args.containsKey("device_type")) {
                deviceType = args.getString("device_type");
                Logger.e(TAG, "initData  deviceType=" + deviceType);
            }
            devTypeId = null;
            if (args.containsKey("dev_type_id")) {
                devTypeId = args.getString("dev_type_id");
                Logger.e(TAG, "initData devTypeId=" + devTypeId);
            }
            isNewBuy = false;
            if (args.containsKey(NEW_BUY_KEY)) {
                isNewBuy = args.getBoolean(NEW_BUY_KEY, true);
                Logger.e(TAG, "initData isNewBuy=" + isNewBuy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//end method

    private void initViews() {
        try {
            // The root takes focus so no child view holds it when the screen opens.
            this.rootLayout = this.contentView.findViewById(R.id.rootLay);
            this.rootLayout.setFocusable(true);
            this.rootLayout.setFocusableInTouchMode(true);
            this.rootLayout.requestFocus();

            this.refreshView = (PullToRefreshView) this.contentView.findViewById(R.id.pull_refresh_view);
            this.packageLayout = this.contentView.findViewById(R.id.devPackageLay);
            this.packageListView = (ListView) this.contentView.findViewById(R.id.listView);

            optPackageLayout = contentView.findViewById(R.id.optPackageLay);
            optListView = (ListView) contentView.findViewById(R.id.optListView);

            //数据加载失败时，点击重试
            this.loadView = (CommonLoadAnimView) this.contentView.findViewById(R.id.common_loadview);
            // Retry hides the failure view first so the next result, success or failure, decides
            // what is shown.
            this.loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadView.hideFailView();
                    loadPackages();
                }
            });
            // Hidden until handleMessage shows the failure or empty state.
            this.loadView.setVisibility(View.INVISIBLE);

            this.packageItems = new ArrayList<ProductInfo>();
            // The adapter reads packageItems directly, so changes to that list show up only after
            // notifyDataSetChanged.
            this.packageAdapter = new PackageListAdapter(this.activity.getApplicationContext(), this.packageItems);
            this.packageListView.setAdapter(this.packageAdapter);
            this.packageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    try {
                        // position indexes packageItems, which mirrors the adapter's data.
                        ProductInfo item = packageItems.get(position);

                        // Only items on sale can be chosen; clicks on the rest are ignored.
                        if (item.isOnSale()) {
                            //原来已选择的项，先清除状态
                            if (selectedItem != null) {
                                selectedItem.selected = false;
                            }

                            selectedItem = item;
                            //设置选中状态的项
                            selectedItem.selected = true;
                            if (packageAdapter != null) {
                                packageAdapter.notifyDataSetChanged();
                            }
                            if (optAdapter != null) {
                                optAdapter.notifyDataSetChanged();
                            }

                            if (listener != null) {
                                // Called on the main thread after the new item is stored, so the
                                // host can read it with getSelectedItem.
                                listener.onSelectionChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            //可选项只有续期时才会有
            if (!isNewBuy) {
                optItems = new ArrayList<ProductInfo>();
                optAdapter = new PackageListAdapter(this.activity.getApplicationContext(), optItems);
                optListView.setAdapter(optAdapter);
                optListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        try {
                            // Same selection rule as the main list: selectedItem is shared between
                            // both lists.
                            ProductInfo item = optItems.get(position);

                            if (item.isOnSale()) {
                                //原来已选择的项，先清除状态
                                if (selectedItem != null) {
                                    selectedItem.selected = false;
                                }

                                selectedItem = item;
                                //设置选中状态的项
                                selectedItem.selected = true;
                                if (packageAdapter != null) {
                                    packageAdapter.notifyDataSetChanged();
                                }
                                if (optAdapter != null) {
                                    optAdapter.notifyDataSetChanged();
                                }

                                if (listener != null) {
                                    listener.onSelectionChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Only pull-down refresh is used; there is no paging.
            this.refreshView.setLoadMoreEnabled(false);
            this.refreshView.setRefreshEnabled(true);
            this.refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

                @Override
                public void onRefresh(PullToRefreshView view) {
                    try {
                        loadView.hideFailView();
                        // A pull-down refresh starts a full reload, which also clears the current
                        // selection.
                        loadPackages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }//end method

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for contexts, toasts, the progress dialog and the finished check in handleMessage.
        this.activity = activity;
        // The listener is optional; an activity that does not implement PackageSelectionListener
        // gets no voucher-list or selection callbacks.
        if (activity instanceof PackageSelectionListener) {
            listener = (PackageSelectionListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.fragment_devicepackage_layout, container, false);
        readArguments();
        initViews();

        // The first load needs both type values. Without them the lists stay empty until
        // reloadByDevType or reloadByDeviceType is called.
        if (!TextUtils.isEmpty(this.deviceType) && !TextUtils.isEmpty(this.devTypeId)) {
            loadPackages();
        }
        return this.contentView;
    }//end method

    /**
     * Returns the selected item
     */
    public ProductInfo getSelectedItem() {
        // Null until the user taps an on-sale item, and again after every load or reload.
        return this.selectedItem;
    }

    /**
     * Keeps the current deviceType and changes only the id sent as "devtype".
     */
    public void reloadByDevType(String devTypeId) {
        this.devTypeId = devTypeId;
        this.selectedItem = null;

        loadPackages();
    }

    /**
     * 重新加载套餐
     */
    public void reloadByDeviceType(String deviceType, String devTypeId) {
        // Replaces both values sent as "type" and "devtype" before reloading.
        this.deviceType = deviceType;
        this.devTypeId = devTypeId;
        this.selectedItem = null;

        loadPackages();
    }

    /**
     * 根据listview中的item个数，得到其总的高度，然后设置listview的高度
     */
    public void fitListViewHeight(ListView listView) {
        // Sets the ListView's height so that all rows show at once instead of the list scrolling
        // on its own.
        try {
            // 获取listview的adapter
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }

            // 获取listview的item的个数
            int count = listAdapter.getCount();
            Logger.e(TAG, "listAdapter.getCount(): " + count);

            // 测量第一个item的高度，作为每个item的高度
            int totalHeight = 0;
            // With MAX_MEASURED_ITEMS at 1 only the first row is measured, and totalHeight holds
            // that height, not a sum.
            for (int i = 0; i < count && i < MAX_MEASURED_ITEMS; ++i) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(
                        View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                                listView.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight = listItem.getMeasuredHeight();
            }

            // For example, 4 rows of 120 px and a 2 px divider give 480 + 2 × 3 = 486 px, which
            // assumes all rows have the first row's height.
            totalHeight *= count;

            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            ViewGroup.LayoutParams listviewParams = listView.getLayoutParams();
            Logger.e(TAG, "listView.getDividerHeight(): " + listView.getDividerHeight());
            listviewParams.height = totalHeight + listView.getDividerHeight() * (count - 1);
            Logger.e(TAG, "初始化时listviewParams.height="
                    + listviewParams.height);
            // 设置listview的布局参数
            listView.setLayoutParams(listviewParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of rows measured by fitListViewHeight; it is the upper bound of that method's loop.
     */
    private static final int MAX_MEASURED_ITEMS = 1;

    @Override
    public void handleMessage(Message msg) {
        try {
            // Results that arrive after the activity is finishing are dropped without touching
            // views.
            if (NetworkUtils.isActivityFinished(this.activity)) {
                return;
            }

            //关闭等待框
            DialogUtils.dismissDialog(this.progressDialog);

            String message = null;
            Toast toast = null;
            Object obj;
            switch (msg.what) {
                case 201:
                    //加载失败
                    if (this.packageItems == null || this.packageItems.size() == 0) {
                        this.loadView.showFailView();
                    }
                    this.refreshView.onRefreshComplete();
                    this.packageLayout.setVisibility(View.GONE);

                    obj = msg.obj;
                    // obj is the server's "msg" for a non-200 code; a missing or empty text falls
                    // back to the generic failure string.
                    if (obj != null && (obj instanceof String)) {
                        message = (String) obj;
                        if (TextUtils.isEmpty(message)) {
                            toast = Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
                        }
                    } else {
                        toast = Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                    }

                    toast.show();
                    break;

                case 202: {
                    this.refreshView.onRefreshComplete();
                    this.packageLayout.setVisibility(View.VISIBLE);

                    //加载套餐
                    this.packageItems.clear();

                    this.loadView.hideLoading();
                    if (this.packages != null) {
                        this.packageItems.addAll(this.packages);
                    }

                    //动态调整listview高度
                    this.fitListViewHeight(this.packageListView);

                    if (this.packageAdapter != null) {
                        this.packageAdapter.notifyDataSetChanged();
                    }

                    //可选项，加载可选项数据
                    if (optItems != null) {
                        optItems.clear();
                        if (this.optPackages != null) {
                            optItems.addAll(this.optPackages);
                        }

                        //动态调整listview高度
                        this.fitListViewHeight(optListView);

                        if (this.optAdapter != null) {
                            this.optAdapter.notifyDataSetChanged();
                        }

                        //可选项
                        if (optItems.size() > 0) {
                            optPackageLayout.setVisibility(View.VISIBLE);
                        } else {
                            optPackageLayout.setVisibility(View.GONE);
                        }
                    }

                    break;
                }
                //无数据项
                case 203:
                    // No items at all: both sections are hidden and the load view shows its empty
                    // state instead of the failure view.
                    this.refreshView.onRefreshComplete();
                    this.packageLayout.setVisibility(View.GONE);
                    this.optPackageLayout.setVisibility(View.GONE);
                    //显示“无数据”框
                    this.loadView.showEmpty();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity to fetch the voucher list and follow selection changes.
     */
    public interface PackageSelectionListener {
        /**
         * Called from loadPackages on the background thread, with false, at the start of every
         * package load.
         */
        void getVoucherListFromNet(boolean isReload);

        /**
         * Called on the main thread after a tap selects an on-sale item in either list.
         */
        void onSelectionChanged();
    }

    // PackageSelectionListener under the name the buy screens implement
    public interface PackageSelectListener extends PackageSelectionListener {
    }
}
