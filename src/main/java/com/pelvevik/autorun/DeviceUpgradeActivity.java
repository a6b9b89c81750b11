/*
 * Shows the device types that one device can be upgraded to, lets the user swipe between them and
 * starts payment for the chosen one. onCreate reads the device id, binds the views and starts a
 * background thread that fetches the upgrade list. That thread posts a WHAT_ code to uiHandler,
 * which forwards it to handleMessage on the main thread; on success the list is copied into the
 * pager's list, dots are built and page 0 is selected. Selecting a page fills in the upgrade
 * description and the price summary, and the pay button passes the option key and the device id to
 * payUpgrade. The voucher used in the price comes from PriceRule.findMatch over the voucher list
 * in refreshPriceInfo, or from the picker result in onActivityResult, which makes the next
 * onResume skip the automatic match once.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventData;
import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.FeatureConfig;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备类型升级页面
 */
public class DeviceUpgradeActivity extends BasePaymentActivity implements View.OnClickListener {
    /**
     * 设备类型升级请求码
     */
    public static final int REQUEST_UPGRADE = 301;

    /**
     * Tag passed to every Logger call in this activity.
     */
    private final String logTag = DeviceUpgradeActivity.class.getSimpleName();

    /**
     * Message codes that the loader thread posts to uiHandler; handleMessage switches on them.
     */
    private final int WHAT_SUCCESS = 1, WHAT_LOAD_FAIL = 2, WHAT_NO_UPGRADE = 3;

    private TextView headTitleView;
    private View headBackView;
    private TextView upgradeToView;//设备升级为描述
    private LinearLayout featureContainer;//套餐描述容器

    private View selectVoucherView;//选择优惠券容器
    private TextView minusValueView;//已减去金额描述
    private TextView realPayView;//实际支付描述

    private View upgradeDesTitleView;
    private View upgradeRuleView;//套餐升级规则
    private View payNowView;//立即支付容器

    private CommonLoadAnimView loadAnimView;

    private ViewPager viewPager;
    private LinearLayout dotsLayout;//显示分页圆点容器

    /**
     * Read from the launch intent, sent as the tid request parameter and passed to payUpgrade; the
     * activity finishes when it is empty.
     */
    private String deviceId2;//设备ID
    private final static String EXTRA_DEVICE_ID = "device_id";//设备ID

    /**
     * Created once, on the first successful load, over the deviceTypes list, so clearing and
     * refilling that list is what changes the pages.
     */
    private NewBuyPaymentActivity.DeviceTypePagerAdapter deviceTypeAdapter;
    private List<FeatureConfig> deviceTypes = new ArrayList<FeatureConfig>();

    /**
     * Filled by the loader thread and copied into deviceTypes only on the main thread in
     * handleMessage, so the worker never writes the adapter's list.
     */
    private List<FeatureConfig> fetchedDeviceTypes = new ArrayList<FeatureConfig>();
    /**
     * One dot per page, built by createPageDots; selectPage indexes it up to the adapter count, so
     * its length must match the size of deviceTypes.
     */
    private ImageView[] dotViews;//分页圆点

    /**
     * Stays -1 until the first successful load; onPageSelected compares against it so that
     * selecting the current page again does not reset the voucher.
     */
    private int selectedIndex = -1;//当前选中设备类型

    private FeatureConfig selectedDeviceType = null;
    /**
     * Volatile because the voucher thread assigns it and refreshPriceInfo reads it on the main
     * thread.
     */
    private volatile List<PriceRule> vouchers;//优惠券列表
    private PriceRule selectedVoucher = null;//选中优惠券

    /**
     * Set by onActivityResult, which runs before onResume, so that resume does not replace the
     * voucher the user just picked with the automatic match.
     */
    private boolean returnedFromVoucher = false;//是否从选择优惠券界面返回

    /**
     * Lets only one voucher thread start at a time; the finally block in loadVouchersFromNet
     * clears it.
     */
    private volatile boolean voucherLoading = false;

    private AlertDialog alertDialog = null;
    private final boolean autoRefresh = false;
    /**
     * Built in the constructor, so it is bound to the looper of the thread that creates the
     * activity (the main thread) and worker threads can post UI work to it.
     */
    private final UpgradeHandler uiHandler;

    /**
     * Holds the activity only weakly, so a pending message does not keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    private static class UpgradeHandler extends
            Handler {
        private final WeakReference<DeviceUpgradeActivity> activityRef;

        public UpgradeHandler(DeviceUpgradeActivity pActivity) {
            super();
            this.activityRef = new WeakReference<DeviceUpgradeActivity>(pActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceUpgradeActivity fragment = activityRef.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }
    }

    public DeviceUpgradeActivity() {
        uiHandler = new UpgradeHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_upgrade);

        // The isRegistered check keeps the activity from being registered twice, and the matching
        // check in onDestroy keeps it from being unregistered when it was never registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Order matters: the device id must be read before the request that uses it, and the views
        // must exist before loadDeviceTypes shows the loading animation.
        readIntentExtras();
        initViews();
        loadDeviceTypes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread for posted EventData; a null event is ignored, and otherwise it
     * only logs.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onOrderCancelled(EventData data) {
        if (data == null) {
            return;
        }
        Logger.e(logTag, "有订单被取消，需要刷新优惠券");
    }

    /**
     * 加载优惠券列表
     */
    private void reloadVouchers(final boolean refresh) {
        Logger.e(logTag, "reloadVoucherList");
        // The flag is set on the calling thread before the worker starts, so a second call made
        // before the load finishes returns at once.
        if (voucherLoading) {
            return;
        }
        voucherLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Always passes true, so the fetch makes a single attempt. When refresh is set,
                // the price update runs on the UI thread after the load because it touches views.
                loadVouchersFromNet(true);
                if (refresh) {
                    DeviceUpgradeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPriceInfo();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Skips the automatic voucher match once after returning from the voucher picker;
        // resetting the flag makes every later resume recompute.
        if (!returnedFromVoucher) {
            refreshPriceInfo();
        }
        returnedFromVoucher = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e(logTag, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
        // Request code 106 with result code 100 marks a return from the voucher picker; if the
        // extra is absent, the previous selectedVoucher is kept.
        if (requestCode == 106 && resultCode == 100) {
            returnedFromVoucher = true;
            if (data.hasExtra("select_voucher")) {
                selectedVoucher = (PriceRule) data.getSerializableExtra("select_voucher");
            }
            updatePayInfo(selectedDeviceType, selectedVoucher);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 优惠券列表加载完成，刷新当前界面费用明细信息
     */
    private void refreshPriceInfo() {
        // Clears the voucher and then, only when a type is selected, picks the matching voucher
        // for its price; with no type, updatePayInfo shows zeros. Any exception, such as a
        // non-numeric price, is only printed.
        try {
            selectedVoucher = null;
            if (selectedDeviceType != null) {
                float price = getSelectedPrice();
                selectedVoucher = PriceRule.findMatch(vouchers, price);
            }

            updatePayInfo(selectedDeviceType, selectedVoucher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前选中套餐原价
     *
     * @return
     */
    private float getSelectedPrice() {
        if (selectedDeviceType != null) {
            // The price is the option key, which loadDeviceTypes fills from gap_money; for example
            // "30.5" gives 30.5f. A non-numeric key throws to the caller.
            return Float.parseFloat(selectedDeviceType.option.key);
        }
        return 0F;
    }

    /**
     * 从互联网加载优惠券列表
     */
    private void loadVouchersFromNet(boolean isReload) {
        Logger.e(logTag, "getVoucherListFromNet isReload=" + isReload);
        // n counts the attempts left. isReload true gives n = 0, so one attempt; false gives n =
        // 4, so up to five attempts as n falls from 4 to 0.
        int n = isReload ? 0 : 4;
        // Set here as well because this method can be called without going through reloadVouchers.
        voucherLoading = true;
        try {
            while (n >= 0) {
                try {
                    final String data = ServerApi.getVoucher();
                    Logger.e(logTag, "get voucher data=" + data);

                    // The list is replaced by an empty one before each attempt, so a failed final
                    // attempt leaves it empty rather than holding the previous result.
                    vouchers = new ArrayList<>();
                    // An empty response uses up one attempt.
                    if (TextUtils.isEmpty(data)) {
                        n--;
                        continue;
                    }

                    final JSONObject root = new JSONObject(data);
                    String code = root.getString("code");
                    // For code "200", each goods_list entry is parsed; entries that parse to null
                    // are skipped, and the rest are sorted before being published in one
                    // assignment. The loop stops even when goods_list is missing or empty, which
                    // leaves the empty list.
                    if ("200".equals(code)) {
                        JSONObject retVaule = JsonUtils.getJSONObject("ret", root);
                        JSONArray goodList = JsonUtils.getJSONArray("goods_list", retVaule);
                        if (goodList != null && goodList.length() > 0) {
                            List<PriceRule> loaded = new ArrayList<>();
                            for (int i = 0; i < goodList.length(); i++) {
                                JSONObject temp = (JSONObject) goodList.opt(i);
                                PriceRule rule = PriceRule.parse(logTag, temp);
                                if (rule != null) {
                                    loaded.add(rule);
                                }
                            }
                            PriceRule.sortRules(loaded);
                            vouchers = loaded;
                        }
                        break;
                    } else {
                        // Code "5002" stops retrying at once; any other code uses up one attempt.
                        if ("5002".equals(code)) {
                            break;
                        } else {
                            n--;
                        }
                    }
                } catch (Exception e) {
                    // A network or JSON error also uses up one attempt.
                    e.printStackTrace();
                    n--;
                }
            }
        } finally {
            // The finally block clears the flag on every exit, including unchecked errors.
            voucherLoading = false;
        }
    }

    /**
     * 加载设备类型列表
     */
    private void loadDeviceTypes() {
        // Without a network, a toast appears and WHAT_LOAD_FAIL is posted, which shows the failure
        // view with its retry button.
        if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            uiHandler.sendEmptyMessage(WHAT_LOAD_FAIL);
            return;
        }

        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    // The sign is computed over this same map with SIGN_SALT and "#", then
                    // appended as _sign, so it is not among the signed parameters.
                    params.put("token", AppConstants.getCurrentUserName());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("ver", AppConstants.APP_VERSION);
                    params.put("spid", AppConstants.getChannelId(DeviceUpgradeActivity.this.getApplicationContext()));
                    params.put("tid", deviceId2);

                    String httpUrl = AppConstants.getBaseUrl() + AppConstants.USER_TERM_UPGRADE_API + NetworkUtils.buildQueryString(params, null) + "&_sign=" + NetworkUtils.buildSign(params, AppConstants.SIGN_SALT, "#");
                    // Logs only the base URL and path, without the query that carries the token
                    // and the sign.
                    Logger.e(logTag, "get upgrade device type list url=" + AppConstants.getBaseUrl() + AppConstants.USER_TERM_UPGRADE_API);

                    // A null result skips the parsing block and reaches the WHAT_LOAD_FAIL post at
                    // the end of run.
                    String data = NetworkUtils.decodeResponse(NetworkUtils.httpGet(httpUrl));
                    Logger.e(logTag, "get upgrade device type list data=" + data);

                    if (data != null) {
                        JSONObject joData = new JSONObject(data);
                        String code = joData.getString("code");

                        if ("200".equals(code)) {
                            JSONArray jaDataList = JsonUtils.getJSONArray("data", joData);
                            if (jaDataList != null) {
                                // The list is emptied before it is refilled, so a reload replaces
                                // the earlier results instead of adding to them.
                                if (fetchedDeviceTypes == null) {
                                    fetchedDeviceTypes = new ArrayList<>();
                                } else {
                                    fetchedDeviceTypes.clear();
                                }

                                for (int i = 0; i < jaDataList.length(); i++) {
                                    JSONObject item = jaDataList.optJSONObject(i);
                                    JSONObject devInfo = JsonUtils.getJSONObject("dev_info", item);
                                    // Entries whose dev_info yields no FeatureConfig are skipped.
                                    // For the others, gap_money becomes the option key (the price)
                                    // and each upgrade_des string becomes a feature row.
                                    FeatureConfig deviceType = FeatureConfig.fromJson(devInfo);
                                    if (deviceType != null) {
                                        String gapMoney = JsonUtils.getString("gap_money", item);
                                        FeatureConfig.SelectionItem selectionItem = new FeatureConfig.SelectionItem(gapMoney);
                                        JSONArray upgradeDes = JsonUtils.getJSONArray("upgrade_des", devInfo);
                                        // The null check sits in the loop condition, so a missing
                                        // upgrade_des array adds no rows.
                                        for (int k = 0; upgradeDes != null && k < upgradeDes.length(); k++) {
                                            selectionItem.addSelectedValue(upgradeDes.optString(k));
                                        }
                                        deviceType.option = selectionItem;
                                        fetchedDeviceTypes.add(deviceType);
                                    }
                                }
                            }
                            uiHandler.sendEmptyMessage(WHAT_SUCCESS);
                        } else if ("5035".equals(code) || "5036".equals(code)) {
                            //没有可升级的设备类型
                            uiHandler.sendEmptyMessage(WHAT_NO_UPGRADE);
                        } else {
                            // For any other code, the server's msg text travels in msg.obj for the
                            // toast, and the code is also handed to
                            // UserInfo.redirectOnLoginCodeAlt.
                            Message msg = uiHandler.obtainMessage();
                            msg.what = WHAT_LOAD_FAIL;
                            msg.obj = JsonUtils.getString("msg", joData);
                            uiHandler.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(DeviceUpgradeActivity.this, code);
                        }
                        // Returns after any parsed response, so the trailing failure post runs
                        // only for a null response or an exception.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uiHandler.sendEmptyMessage(WHAT_LOAD_FAIL);
            }
        }).start();
    }

    /**
     * 动态创建分页圆点
     *
     * @param count
     */
    private void createPageDots(int count) {
        // Does nothing for zero pages or a missing container; otherwise it replaces any existing
        // dots.
        if (dotsLayout == null || count <= 0) {
            return;
        }
        dotsLayout.removeAllViews();
        // The dot size is 5dp converted to pixels, while the 6 used in the margins is raw pixels.
        int dotSize = DensityUtils.dip2px(getApplicationContext(), 5);
        dotViews = new ImageView[count];
        for (int i = 0; i < count; i++) {
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.width = dotSize;
            params.height = dotSize;
            params.setMargins(6, 0, 6, 0);
            iv.setLayoutParams(params);
            iv.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            iv.setImageResource(R.drawable.select_device_type_dot_bg2_selector);
            dotsLayout.addView(iv);
            dotViews[i] = iv;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Several views use this listener, but only the pay button is handled here. Payment
            // needs a selected type that is also enabled.
            if (v.getId() == R.id.pay_now) {
                if (selectedDeviceType == null) {
                    Toast.makeText(this.getApplicationContext(), R.string.please_choice_device_type, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A disabled type shows the server's description when there is one, otherwise the
                // generic buy_disable text.
                if (!selectedDeviceType.isEnabled()) {
                    if (TextUtils.isEmpty(selectedDeviceType.description)) {
                        Toast.makeText(this.getApplicationContext(), R.string.buy_disable, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this.getApplicationContext(), selectedDeviceType.description, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                //立即支付
                payUpgrade(selectedVoucher, selectedDeviceType.option.key, deviceId2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLoadingState(boolean isStartLoading) {
        // When the base class reports that loading has started, the voucher is cleared; a false
        // value changes nothing.
        if (isStartLoading) {
            selectedVoucher = null;

        }
    }

    /**
     * The payment result callbacks take no action in this activity.
     */
    @Override
    public void onPaySucceeded() {

    }

    @Override
    public void onPayFailed2() {

    }

    @Override
    public void onPayCancelled() {

    }

    /**
     * 发起设备升级
     *
     * @param activity
     * @param deviceId
     */
    public static void launch(Activity activity, String deviceId, String pid) {
        // A null activity is ignored. The request code REQUEST_UPGRADE lets the caller pick out
        // this result in its own onActivityResult.
        if (activity != null) {
            Intent intent = BasePaymentActivity.buildPayIntent(new Intent(activity, DeviceUpgradeActivity.class), pid, "0");
            intent.putExtra(EXTRA_DEVICE_ID, deviceId);
            activity.startActivityForResult(intent, REQUEST_UPGRADE);
        }
    }

    /**
     * 从Intent中取数据
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra(EXTRA_DEVICE_ID)) {
                    deviceId2 = intent.getStringExtra(EXTRA_DEVICE_ID);
                }
            }

            // Without a device id the upgrade request cannot be built, so the user is told and the
            // activity finishes.
            if (TextUtils.isEmpty(deviceId2)) {
                Toast.makeText(getApplicationContext(), R.string.upgrade_fail, Toast.LENGTH_SHORT).show();
                this.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    /**
     * 初始化头部视图
     */
    private void initHeadViews() {
        try {
            headTitleView = (TextView) this.findViewById(R.id.head_title);
            headBackView = this.findViewById(R.id.head_back);

            headTitleView.setText(R.string.upgrade_device_type);
            headBackView.setOnClickListener(this);

            // Replaces the activity listener set just above, so the back view only finishes the
            // activity.
            headBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceUpgradeActivity.this.finish();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分页滑动回调接口
     */
    private class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // The guard avoids a second selectPage, for example when setCurrentItem(0) in
            // handleMessage reports page 0, which is already selected.
            if (position != selectedIndex) {
                selectPage(position);
            }
        }
    }

    /**
     * 选中指定页
     *
     * @param position
     */
    private void selectPage(int position) {
        try {
            // Updates the dot states, stores the type and its id in the inherited devTypeId, and
            // clears the voucher, so the full price is shown until a voucher is matched again.
            selectedIndex = position;

            int count = deviceTypeAdapter.getCount();

            for (int i = 0; i < count; i++) {
                if (i == position) {
                    dotViews[i].setSelected(true);
                } else {
                    dotViews[i].setSelected(false);
                }
            }

            selectedDeviceType = deviceTypes.get(position);
            devTypeId = selectedDeviceType.id;
            selectedVoucher = null;

            showDeviceTypeDetail(selectedDeviceType);
            updatePayInfo(selectedDeviceType, selectedVoucher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示设备类型详情
     *
     * @param deviceType
     */
    private void showDeviceTypeDetail(FeatureConfig deviceType) {
        if (deviceType == null) {
            return;
        }
        Logger.e(logTag, "name=" + deviceType.name);

        upgradeToView.setText(String.format(getString(R.string.device_upgrade_to), deviceType.name));
        featureContainer.removeAllViews();

        FeatureConfig.SelectionItem selectionItem = deviceType.option;

        List<String> hasSelectedValues = selectionItem.selectedValues;

        // Each description string gets one inflated row; with no strings, the title and the
        // container are hidden.
        if (hasSelectedValues != null && hasSelectedValues.size() > 0) {
            upgradeDesTitleView.setVisibility(View.VISIBLE);
            featureContainer.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            for (int j = 0; j < selectionItem.selectedValues.size(); j++) {
                // Inflating with the container as parent but not attaching gives the row
                // LinearLayout.LayoutParams, which the cast below relies on.
                View view = inflater.inflate(R.layout.device_upgrade_feature_item, featureContainer, false);
                ((TextView) view.findViewById(R.id.textView)).setText(selectionItem.selectedValues.get(j));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.setMargins(0, DensityUtils.dip2px(getApplicationContext(), 6), 0, 0);
                view.setLayoutParams(lp);
                featureContainer.addView(view);
            }

        } else {
            upgradeDesTitleView.setVisibility(View.GONE);
            featureContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 更新支付信息
     */
    private void updatePayInfo(FeatureConfig deviceType, PriceRule voucher) {
        try {
            final String subStr2 = getString(R.string.minus_voucher_value);
            final String priceDesStr = getString(R.string.device_upgrade_gap_money);
            if (deviceType != null) {
                float price = getSelectedPrice();

                // Worked example: price 30 and no voucher shows a minus of 0 and a payment of 30.
                // With voucher content "10" it shows 20; with "50" the result is negative, so 0 is
                // shown. A changed voucher shows "?" for both values.
                if (voucher == null) {//没有可用的优惠券
                    minusValueView.setText(String.format(subStr2, "0"));
                    realPayView.setText(String.format(priceDesStr, PackageListAdapter.formatPrice(price, false)));
                } else {
                    if (voucher.isChanged()) {
                        minusValueView.setText(String.format(subStr2, "?"));
                        realPayView.setText(String.format(priceDesStr, PackageListAdapter.formatPrice(price, false) + " - ?"));
                    } else {
                        minusValueView.setText(String.format(subStr2, voucher.content));

                        // The voucher content must parse as a decimal number; otherwise an
                        // exception is thrown and caught below, leaving only the minus text
                        // updated.
                        BigDecimal minusValue = new BigDecimal(voucher.content);
                        BigDecimal prize = new BigDecimal(price);
                        float realPayPirze = prize.subtract(minusValue).floatValue();
                        if (realPayPirze > 0) {
                            realPayView.setText(String.format(priceDesStr, PackageListAdapter.formatPrice(realPayPirze, false)));
                        } else {
                            realPayView.setText(String.format(priceDesStr, "0"));
                        }
                    }
                }
            } else {
                // With no type selected, both the discount and the payment show 0.
                minusValueView.setText(String.format(subStr2, "0"));
                realPayView.setText(String.format(priceDesStr, "0"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化视图页面
     */
    private void initViewPager() {
        try {
            viewPager = (ViewPager) this.findViewById(R.id.viewPager);
            dotsLayout = (LinearLayout) this.findViewById(R.id.viewPager_dot);

            // The page transformer and the adapter class are shared with NewBuyPaymentActivity.
            viewPager.setPageTransformer(true, new NewBuyPaymentActivity.ZoomPageTransformer());
            ViewPager.OnPageChangeListener listener = new ViewPagerOnPageChangeListener();
            viewPager.setOnPageChangeListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        try {
            initHeadViews();//初始化头部
            upgradeToView = (TextView) this.findViewById(R.id.deviceUpgradeTo);
            upgradeDesTitleView = this.findViewById(R.id.upgradeDesTitle);
            featureContainer = (LinearLayout) this.findViewById(R.id.contentLay);

            upgradeRuleView = this.findViewById(R.id.ll_goUpGradeRule);
            upgradeRuleView.setOnClickListener(this);

            selectVoucherView = this.findViewById(R.id.selectVoucher);
            // The voucher selector and the quantity row are hidden; the voucher comes from
            // automatic matching or from the picker result.
            selectVoucherView.setVisibility(View.GONE);

            View selectBuyNumLayView = this.findViewById(R.id.selectBuyNumLay);
            selectBuyNumLayView.setVisibility(View.GONE);

            minusValueView = (TextView) this.findViewById(R.id.minusVaule);
            realPayView = (TextView) this.findViewById(R.id.realPayView);

            payNowView = this.findViewById(R.id.pay_now);

            selectVoucherView.setOnClickListener(this);
            payNowView.setOnClickListener(this);

            initViewPager();

            loadAnimView = (CommonLoadAnimView) this.findViewById(R.id.loadAnimView);
            // Retry hides the failure view and runs the whole load again.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadDeviceTypes();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMessage(Message msg) {
        try {
            // Messages that arrive after the activity is destroyed are ignored.
            if (NetworkUtils.isActivityDestroyed(this)) {
                return;
            }

            switch (msg.what) {
                // With nothing to upgrade to, the user is told and the activity closes.
                case WHAT_NO_UPGRADE:
                    Toast.makeText(getApplicationContext(), R.string.no_available_upgrade_device_type, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case WHAT_SUCCESS:
                    hideLoading();
                    // Dots are built before selectPage because that method indexes dotViews;
                    // selectedIndex is set to 0 first, so the pager callback for page 0 does not
                    // select it a second time.
                    if (fetchedDeviceTypes != null && fetchedDeviceTypes.size() > 0) {
                        if (deviceTypes != null) {
                            deviceTypes.clear();
                        } else {
                            deviceTypes = new ArrayList<>();
                        }
                        deviceTypes.addAll(fetchedDeviceTypes);

                        if (deviceTypeAdapter == null) {
                            deviceTypeAdapter = new NewBuyPaymentActivity.DeviceTypePagerAdapter(getApplicationContext(), deviceTypes);
                        }
                        createPageDots(deviceTypes.size());
                        viewPager.setAdapter(deviceTypeAdapter);
                        deviceTypeAdapter.notifyDataSetChanged();
                        selectedIndex = 0;
                        viewPager.setCurrentItem(0);
                        selectPage(selectedIndex);
                    } else {
                        // An empty result shows the empty state instead of the pager.
                        if (deviceTypeAdapter != null) {
                            deviceTypeAdapter.notifyDataSetChanged();
                        }
                        loadAnimView.showEmpty();
                    }
                    break;
                case WHAT_LOAD_FAIL:
                    // Shows the failure view with the server's message when one was carried,
                    // otherwise the generic load failure text.
                    loadAnimView.showFailView();
                    if (msg.obj != null) {
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
