/*
 * Runs the device purchase screen. It fetches two catalogues of device types from the server and
 * shows each as swipeable cards under its own tab. A package fragment lists the packages for the
 * card in view, and the chosen package is priced against a voucher before the payment calls take
 * over. loadDeviceTypes fills deviceTypeList and specialTypeList on a background thread and posts
 * code 1 or 2 through handler2; handleMessage then picks a tab, and refreshPages binds the
 * matching adapter, which drives onDeviceTypeSelected. Voucher rules land in mPriceRules via
 * getVoucherListFromNet, and onSelectionChanged matches the current total against them when the
 * package, the count or the screen focus changes.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventData;
import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.FeatureConfig;
import com.pelvevik.autorun.bean.PluginInfo;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.ProductInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.fragment.CustomBuyDeviceFragment;
import com.pelvevik.autorun.fragment.DevicePackageFragment;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * Serves as the click listener for the header, voucher, count and pay controls, as the listener
 * for the package fragment's selection, and as the message listener behind handler2.
 */
public class NewBuyPaymentActivity extends BasePaymentActivity implements
        View.OnClickListener, DevicePackageFragment.PackageSelectListener,
        MessageListener,
        CustomBuyDeviceFragment.OnPackageChangeListener {

    /**
     * Opens the screen with the device type string "11" and an empty type id under request code
     * 105, so the caller's onActivityResult receives whatever this screen passes to setResult.
     */
    public static void launch(Activity activity) {
        launchWithParams(activity, String.valueOf(11), "");
    }

    /**
     * A null activity is ignored. buildPayIntent adds the device type and id to the intent, and
     * the same request code 105 is used by start.
     */
    public static void launchWithParams(
            Activity activity, String deviceType, String devTypeId) {
        if (activity == null) {
            return;
        }
        Intent intent = buildPayIntent(new Intent(activity, NewBuyPaymentActivity.class),
                deviceType, devTypeId);
        activity.startActivityForResult(intent, 105);
    }

    // Buys a device with a game pre-installed (subject device type and game id).
    public static void start(Activity activity, String subjectDevType, String gameId) {
        if (activity == null) {
            return;
        }
        // The subject type and game id extras are put on the intent first, then the intent
        // returned by buildPayIntent is launched, so both sets of extras travel together.
        Intent intent = new Intent(activity, NewBuyPaymentActivity.class);
        intent.putExtra(EXTRA_SUBJECT_DEV_TYPE, subjectDevType);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        intent = buildPayIntent(intent, String.valueOf(11), "");
        activity.startActivityForResult(intent, 105);
    }

    private final String logTag = NewBuyPaymentActivity.class.getSimpleName();

    /**
     * Sizes the three menu arrays built in initMenu; index 0 is the regular tab and index 1 the
     * special tab.
     */
    private final int maxTabCount = 2;

    private View addNumView;
    private TextView buyNumDesView;

    private CustomBuyDeviceFragment customBuyFragment;

    private FragmentManager fragmentManager;

    private View headBackView;
    private TextView headButtonView;

    private TextView headTitleView;
    private CommonLoadAnimView loadAnimView;
    private View menuLayout;
    private View[] menuLines;
    private TextView[] menuTexts;
    private View[] menuViews;
    private View minusNumView;
    private TextView minusValueView;
    private EditText buyNumEdit;
    /**
     * Built over this activity. loadDeviceTypes posts what 1 after a successful load and what 2
     * after any failure, and handleMessage reacts to those two codes.
     */
    private Handler handler2 = new WeakHandler(this);

    // 套餐选择
    private DevicePackageFragment packageFragment = null;

    private View page1Layout;

    private View page2Layout;

    private View payNowView;

    private View selectVoucherView;

    /**
     * Only a true isBusy has an effect. In that case a chosen voucher triggers a background
     * voucher reload that leaves the selection alone, and the choice is then dropped. With no
     * voucher chosen, only the null assignment runs.
     */
    @Override
    public void setLoadingState(boolean isBusy) {
        if (isBusy) {
            if (selectedVoucher != null) {
                reloadVouchers(false);
            }
            selectedVoucher = null;
        }
    }

    /**
     * Rebuilds one indicator dot per card. When count is 0 or dotLayout is missing, the existing
     * dots and mDotViews are kept. mDotViews must hold as many entries as the bound adapter has
     * pages, because onDeviceTypeSelected indexes it by page position.
     */
    private void buildDots(int count) {
        if (dotLayout != null && count > 0) {
            dotLayout.removeAllViews();

            int dotSize = DensityUtils.dpToPx(getApplicationContext(), 5);

            mDotViews = new ImageView[count];

            for (int i = 0; i < count; i++) {// 初始化引导图标
                ImageView imgView = new ImageView(this);

                // The FILL_PARENT sizes are replaced just below by the 5 dp dot size converted to
                // pixels, for example 10 px at a density of 2.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT);

                params.width = dotSize;
                params.height = dotSize;

                // setMargins takes pixels, so the 6 px gap on each side does not scale with screen
                // density, unlike the dot size.
                params.setMargins(6, 0, 6, 0);

                imgView.setLayoutParams(params);

                imgView.setScaleType(ImageView.ScaleType.FIT_XY);

                // The selector drawable reacts to setSelected, which onDeviceTypeSelected toggles
                // to highlight the dot of the current card.
                imgView.setImageResource(
                        R.drawable.select_device_type_dot_bg2_selector);

                dotLayout.addView(imgView);

                mDotViews[i] = imgView;
            }
        }
    }

    /**
     * Number of devices to buy. initViews sets it to 1 when the count selector is shown, and to 0
     * when device ids are present and the selector is hidden.
     */
    private int buyNum;

    /**
     * Upper bound for buyNum, read once when the activity is constructed; initViews also shows it
     * in the selector tip.
     */
    private final int maxBuyNum = AppConfig.getMaxRetryCount();

    /**
     * Clamps buyNum to 1..maxBuyNum and writes it to the edit box. For example, 0 becomes 1 and
     * maxBuyNum + 1 becomes maxBuyNum. While buyNumEdit is null, no clamping happens either.
     */
    private synchronized void updateBuyNumText() {
        if (buyNumEdit != null) {
            if (buyNum <= 0) {
                buyNum = 1;
            }

            if (buyNum > maxBuyNum) {
                buyNum = maxBuyNum;
            }

            buyNumEdit.setText(String.valueOf(buyNum));

        }
    }

    private TextView realPayView;

    /**
     * Set when the voucher picker returns, so the next onResume keeps the user's pick instead of
     * recomputing it; onResume clears it again each time.
     */
    private boolean returnedFromVoucher = false;

    // 选择优惠券
    private PriceRule selectedVoucher = null;

    /**
     * Card chosen on the special tab by onDeviceTypeSelected; the pay path for that tab reads it
     * directly.
     */
    private PluginInfo selectedSpecialType = null;

    /**
     * Card chosen on the regular tab by onDeviceTypeSelected, returned by getSelectedDeviceType
     * while tab 0 is active.
     */
    private FeatureConfig selectedDeviceType = null;

    // 选择购买个数
    private View selectBuyNumLay;

    /**
     * Gives the multiplier used for pricing. It is 1 whenever device ids are present, because
     * buyNum is 0 in that case; otherwise it is buyNum. For example, with no ids and buyNum 3 it
     * returns 3.
     */
    private int getDeviceIdCount() {
        if (hasDeviceIds()) {
            return 1;
        }

        return buyNum;

    }

    /**
     * Does nothing once the activity is no longer usable. Any exception while updating views is
     * only printed.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityUnusable(this)) {
                return;
            }

            switch (msg.what) {
                case 1: {// 加载数据成功

                    hideLoading();

                    // If both lists have items, the tab menu is shown and tab 0 is active.
                    // Otherwise the menu is hidden and the one non-empty list picks the tab,
                    // checking the device list first. With neither list filled, the empty view
                    // shows and refreshPages is skipped, so no adapter is bound to empty data.
                    if (deviceTypeList != null && deviceTypeList.size() > 0 &&
                            specialTypeList != null &&
                            specialTypeList.size() > 0) {
                        menuLayout.setVisibility(View.VISIBLE);

                        selectedTab = 0;
                        updateMenuSelection(selectedTab);
                    } else {
                        menuLayout.setVisibility(View.GONE);

                        if (deviceTypeList != null && deviceTypeList.size() > 0) {
                            selectedTab = 0;
                            updateMenuSelection(selectedTab);
                        } else if (specialTypeList != null &&
                                specialTypeList.size() > 0) {
                            selectedTab = 1;
                            updateMenuSelection(selectedTab);
                        } else {
                            loadAnimView.showEmpty();
                            return;
                        }
                    }

                    refreshPages();
                }

                    break;

                case 2: {// 加载数据失败

                    loadAnimView.showFailView();

                    // msg.obj carries the server's msg text after a non-200 reply. It is null for
                    // network, null-reply and parse failures, which get the generic load failure
                    // text.
                    if (msg.obj != null) {
                        Toast.makeText(getApplicationContext(),
                                (String) msg.obj, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(
                                        getApplicationContext(),
                                        R.string.load_data_fail,
                                        Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    /**
     * The back view finishes the screen and the header button opens FreeBuyPaymentActivity, both
     * through onClick. A failed lookup is only printed and leaves the later header fields null.
     */
    private void initHeader() {
        try {
            headBackView = findViewById(R.id.head_back);
            headTitleView = (TextView) findViewById(R.id.head_title);
            headButtonView = (TextView) findViewById(R.id.head_button);

            headBackView.setOnClickListener(this);
            headButtonView.setOnClickListener(this);

            headTitleView.setText(R.string.buy_device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the adapter for selectedTab and returns to the first card. Each adapter is created
     * once over the activity's list object; later loads clear and refill that same object, so on
     * reuse notifyDataSetChanged refreshes it before it is set again.
     */
    private void refreshPages() {
        try {

            if (selectedTab == 0) {
                // 常规购买
                if (devicePagerAdapter == null) {
                    devicePagerAdapter = new DeviceTypePagerAdapter(
                            getApplicationContext(), deviceTypeList);
                } else {
                    devicePagerAdapter.notifyDataSetChanged();
                }

                buildDots(deviceTypeList.size());

                viewPager.setAdapter(devicePagerAdapter);
            } else if (1 == selectedTab) {
                // 专属购买
                if (specialPagerAdapter == null) {
                    specialPagerAdapter = new
                            SpecialDeviceTypePagerAdapter(
                            getApplicationContext(), specialTypeList);
                } else {
                    specialPagerAdapter.notifyDataSetChanged();
                }

                buildDots(specialTypeList.size());

                viewPager.setAdapter(specialPagerAdapter);
            }

            // currentPageIndex becomes 0 before setCurrentItem, so an onPageSelected(0) caused by
            // it is filtered out by the pager listener. The explicit onDeviceTypeSelected call
            // then performs the selection for the first card.
            currentPageIndex = 0;

            viewPager.setCurrentItem(currentPageIndex);

            onDeviceTypeSelected(currentPageIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tab view carries its index as a tag. The shared click handler switches tabs only when
     * the tapped index differs from selectedTab, then moves the underline and rebinds the pages.
     */
    private void initMenu() {
        try {
            menuLayout = findViewById(R.id.menuLay);

            menuViews = new View[maxTabCount];
            menuTexts = new TextView[maxTabCount];
            menuLines = new View[maxTabCount];

            // Index 0 maps to the menu1 views and index 1 to the menu2 views; these two slots fill
            // the arrays sized by maxTabCount.
            menuViews[0] = findViewById(R.id.menu1);
            menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
            menuLines[0] = findViewById(R.id.menu1Line);

            menuViews[1] = (View) findViewById(R.id.menu2);
            menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
            menuLines[1] = findViewById(R.id.menu2Line);

            menuTexts[0].setText(R.string.device_type_peizhi);
            menuTexts[1].setText(R.string.device_type_peizhi1);

            for (int i = 0; i < menuViews.length; i++) {

                menuViews[i].setTag(i);

                menuViews[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            int tag = (Integer) v.getTag();
                            if (selectedTab != tag) {
                                selectedTab = tag;

                                updateMenuSelection(selectedTab);

                                refreshPages();
                            }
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

    /**
     * Header and menu are bound first, then the count controls, the package fragment, the pager
     * and the load view. Any exception is only printed and leaves the remaining fields null.
     */
    private void initViews() {
        try {

            initHeader();

            initMenu();

            selectVoucherView = (View) findViewById(R.id.selectVoucher);

            selectBuyNumLay = (View) findViewById(R.id.selectBuyNumLay);
            addNumView = (View) findViewById(R.id.addNumView);
            minusNumView = (View) findViewById(R.id.minusNumView);
            buyNumEdit = (EditText) findViewById(R.id.buyNumView);
            minusValueView = (TextView) findViewById(R.id.minusVaule);
            buyNumDesView = (TextView) findViewById(R.id.buyNumDes);

            realPayView = (TextView) findViewById(R.id.realPayView);
            payNowView = (View) findViewById(R.id.pay_now);

            selectVoucherView.setOnClickListener(this);
            addNumView.setOnClickListener(this);
            minusNumView.setOnClickListener(this);
            payNowView.setOnClickListener(this);

            // The count can be chosen only when no device ids are preset. The tip shows maxBuyNum,
            // and buyNum starts at 1 and is clamped and displayed.
            boolean canSelectBuyNum = !hasDeviceIds();

            if (canSelectBuyNum) {
                selectBuyNumLay.setVisibility(View.VISIBLE);

                String tip = String.format(
                        getString(R.string.buy_device_max_num),
                        String.valueOf(maxBuyNum));

                buyNumDesView.setText(tip);

                buyNum = 1;

                updateBuyNumText();
            } else {
                // 0 here relies on getDeviceIdCount returning 1 for pricing, and on the pay path
                // taking the single-order branch through hasDeviceIds.
                buyNum = 0;

                selectBuyNumLay.setVisibility(View.GONE);
            }

            page1Layout = findViewById(R.id.page1Lay);

            packageFragment = new DevicePackageFragment();

            // The fragment gets whether the count is selectable and the deviceType and devTypeId
            // current at this point; onDeviceTypeSelected later reloads it for each card shown.
            Bundle bundle = DevicePackageFragment
                    .buildArguments(canSelectBuyNum, deviceType, devTypeId, false);

            packageFragment.setArguments(bundle);

            fragmentManager = getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager
                    .beginTransaction();

            transaction.replace(R.id.fragmentContainer, packageFragment);

            // commit schedules the transaction instead of running it immediately, so the fragment
            // is attached after this method continues.
            transaction.commit();

            initViewPager();

            loadAnimView = (CommonLoadAnimView) findViewById(
                    R.id.loadAnimView);

            // Retry hides the fail view and repeats the whole catalogue load, including the
            // network check.
            loadAnimView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadDeviceTypes();
                }
            });

            page2Layout = findViewById(R.id.page2Lay);

            // Highlights tab 0, the default selectedTab, before any data arrives; handleMessage
            // may switch the tab after the load.
            updateMenuSelection(selectedTab);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViewPager() {
        try {
            viewPager = (ViewPager) findViewById(R.id.viewPager);
            dotLayout = (LinearLayout) findViewById(R.id.viewPager_dot);

            // The transformer scales and fades cards by their distance from the center. The page
            // listener ignores a position equal to currentPageIndex, so the reset in refreshPages
            // is not handled twice.
            viewPager.setPageTransformer(true, new ZoomPageTransformer());

            ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (position != currentPageIndex) {
                        onDeviceTypeSelected(position);
                    } else {
                        Logger.error(logTag, "cancel page selected");
                    }
                }
            };

            viewPager.addOnPageChangeListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDeviceTypes() {
        // Without a network connection a toast shows and code 2 is posted at once, so the fail
        // view appears with the generic message.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network,
                    Toast.LENGTH_SHORT).show();

            handler2.sendEmptyMessage(2);

            return;
        }

        showLoading();

        HttpHelper.runInBackground(new Runnable() {

            @Override
            public void run() {

                try {

                    // Request parameters are the token, a millisecond timestamp, the app version,
                    // the channel id and the current deviceType.
                    Map<String, String> params = new HashMap<>();

                    params.put("token", AppConstants.getCurrentUserName());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("ver", AppConstants.APP_VERSION);
                    params.put(
                            "spid",
                            AppConstants.getChannelId(getApplicationContext()));
                    params.put("type", deviceType);

                    // The signature is computed over the parameters present at this point, using
                    // the salt and the separator "#", and is then added as _sign. A parameter put
                    // after this line would be sent outside the signature.
                    String sign = NetworkUtils.signParams(
                            params, AppConstants.SIGN_SALT, "#");

                    params.put("_sign", sign);

                    String jsonString = HttpHelper.httpGetWithParams(
                            AppConstants.getBaseUrl()
                                    + AppConstants.GET_PACKAGE_TYPE_API,
                            params);

                    Logger.error(logTag, "get device type list data=" +
                            jsonString);

                    // A null reply skips this block and reaches the failure post at the end. Both
                    // branches inside the block post their own message and return before that
                    // post.
                    if (jsonString != null) {
                        JSONObject json = new JSONObject(jsonString);

                        String code = json.getString("code");

                        // Only the code "200" counts as success. getString throws when code is
                        // missing, and that exception ends in the failure post.
                        if ("200".equals(code)) {
                            JSONObject data = JsonUtils.getJsonObject("data",
                                    json);

                            JSONArray list1 = JsonUtils.getJsonArray("list1",
                                    data);

                            // The list object is reused rather than replaced, so an adapter
                            // already holding it sees the new items. Entries that
                            // FeatureConfig.fromJson turns into null are dropped. When list1 is
                            // absent, the previous contents stay.
                            if (list1 != null) {
                                if (deviceTypeList == null) {
                                    deviceTypeList = new ArrayList<>();
                                } else {
                                    deviceTypeList.clear();
                                }

                                for (int i = 0; i < list1.length(); i++) {
                                    FeatureConfig item = FeatureConfig
                                            .fromJson(list1
                                                    .optJSONObject(i));
                                    if (item != null) {
                                        deviceTypeList.add(item);
                                    }
                                }
                            }

                            // list2 is parsed in its own try so a bad special list does not cancel
                            // the regular one. On failure specialTypeList becomes null, which
                            // handleMessage treats as having no special cards.
                            try {
                                JSONArray list2 = JsonUtils.getJsonArray("list2",
                                        data);

                                if (list2 != null) {
                                    if (specialTypeList == null) {
                                        specialTypeList = new ArrayList<>();
                                    } else {
                                        specialTypeList.clear();
                                    }

                                    for (int i = 0; i < list2.length(); i++) {
                                        PluginInfo parse = PluginInfo
                                                .parse(list2
                                                        .optJSONObject(i));
                                        if (parse != null) {
                                            specialTypeList.add(parse);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                specialTypeList = null;
                            }

                            handler2.sendEmptyMessage(1);
                        } else {
                            // The failure message carries the server's msg text, and the response
                            // code is also passed to UserInfo.redirectOnLoginCodeAlt with this
                            // activity.
                            Message msg = handler2.obtainMessage();
                            msg.what = 2;
                            msg.obj = JsonUtils.getJsonString("msg", json);

                            handler2.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(
                                    NewBuyPaymentActivity.this, code);
                        }

                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler2.sendEmptyMessage(2);
            }
        });
    }

    private final int typeDevice = 1;
    private final int typeSpecial = 2;
    /**
     * Active tab: 0 is regular purchase and 1 is special purchase. It decides which list, adapter,
     * card field and pay branch are used.
     */
    private int selectedTab = 0;
    /**
     * Refilled in place by loadDeviceTypes and shared by reference with DeviceTypePagerAdapter.
     */
    private List<FeatureConfig> deviceTypeList = new ArrayList<FeatureConfig>();

    private int selectedDevicePos = -1;

    /**
     * Refilled in place by loadDeviceTypes and shared by reference with
     * SpecialDeviceTypePagerAdapter; it is set to null if list2 fails to parse.
     */
    private List<PluginInfo> specialTypeList = new ArrayList<>();

    private int selectedSpecialPos = -1;

    private ViewPager viewPager;
    private LinearLayout dotLayout;
    private DeviceTypePagerAdapter devicePagerAdapter;

    private SpecialDeviceTypePagerAdapter specialPagerAdapter;

    @Override
    public void onPaySucceeded() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 1 from any request passes 103 back to the caller and closes the screen.
        // Request 106 with result 100 is the voucher picker's answer. Request 1 with result 103
        // forwards 103 with an empty intent. Every case still reaches super.
        Logger.error(logTag, "onActivityResult requestCode=" + requestCode
                + ",resultCode=" + resultCode);

        if (resultCode == 1) {
            this.setResult(103, data);

            finish();
        } else if (requestCode == 106
                && resultCode == 100) {

            // Must be set here because Android runs onActivityResult before onResume; without it,
            // onResume would call onSelectionChanged and replace the picked voucher.
            returnedFromVoucher = true;

            // Without the extra, the previously selected voucher stays and is the one priced.
            if (data.hasExtra("select_voucher")) {
                selectedVoucher = (PriceRule) data.getSerializableExtra(
                        "select_voucher");
            }

            updatePriceView(getSelectedPackage(), selectedVoucher);

        } else if (requestCode == 1 && resultCode == 103) {
            this.setResult(103, new Intent());

            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {

                case R.id.head_back: {
                    finish();
                }
                    break;

                case R.id.head_button: {

                    FreeBuyPaymentActivity.start(this);
                }
                    break;

                case R.id.pay_now: {

                    // Regular purchase checks, in order, that a card is selected, that it is
                    // enabled and that a package is chosen. The first failing check shows its
                    // toast and stops the tap.
                    if (selectedTab == 0) {
                        Logger.error(logTag, "常规购买");

                        FeatureConfig type = getSelectedDeviceType();

                        if (type == null) {
                            Toast.makeText(
                                            getApplicationContext(),
                                            R.string.please_choice_device_type,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        if (!type.isEnabled()) {
                            // A disabled card's tag text, when present, replaces the generic "buy
                            // disabled" message.
                            if (TextUtils.isEmpty(type.tag)) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.buy_disable,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        type.tag,
                                        Toast.LENGTH_SHORT).show();
                            }

                            return;
                        }
                        ProductInfo product = getSelectedPackage();

                        if (product == null) {
                            Toast.makeText(
                                            getApplicationContext(),
                                            R.string.please_choice_package,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        // deviceType and devTypeId are overwritten with this card's values just
                        // before paying; the regular tab always uses the type string "11".
                        deviceType = String.valueOf(
                                11);

                        devTypeId = type.id;

                        // Ids preset or buyNum of 1 takes the single-order call; buyNum above 1
                        // takes the batch call with that count, for example 3 gives payBatch with
                        // 3. Clamping keeps buyNum at least 1 while the selector is shown.
                        if (hasDeviceIds() ||
                                1 == buyNum) {
                            payWithPackage(product, selectedVoucher);

                        } else if (buyNum > 1) {
                            payBatch(
                                    product,
                                    selectedVoucher,
                                    buyNum);
                        }

                    } else if (1 == selectedTab) {
                        Logger.error(logTag, "专属购买");

                        // The special tab uses the card stored by onDeviceTypeSelected and has no
                        // enabled check. The card's type and devType become deviceType and
                        // devTypeId before paying.
                        PluginInfo type = selectedSpecialType;

                        if (type == null) {
                            Toast.makeText(
                                            getApplicationContext(),
                                            R.string.please_choice_device_type,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        ProductInfo product = getSelectedPackage();

                        if (product == null) {
                            Toast.makeText(
                                            getApplicationContext(),
                                            R.string.please_choice_package,
                                            Toast.LENGTH_SHORT).show();
                            return;
                        }

                        deviceType = type.type;

                        devTypeId = type.devType;

                        if (hasDeviceIds() ||
                                1 == buyNum) {
                            payWithPackage(product, selectedVoucher);

                        } else if (buyNum > 1) {
                            payBatch(
                                    product,
                                    selectedVoucher,
                                    buyNum);
                        }
                    }
                }

                    break;

                case R.id.selectVoucher: {
                    // The voucher picker needs a chosen package. It receives the package,
                    // deviceIdList, buyNum and request code 106, which onActivityResult answers.
                    ProductInfo product = getSelectedPackage();

                    if (product == null) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.please_choice_package,
                                Toast.LENGTH_SHORT).show();

                        return;
                    }

                    SelectVoucherActivity.startForResult(
                            this,
                            product,
                            deviceIdList,
                            106,
                            buyNum);

                }
                    break;

                case R.id.addNumView: {
                    // Increments and then clamps, so a tap at maxBuyNum leaves the value
                    // unchanged. onSelectionChanged then matches the voucher again against the new
                    // total.
                    synchronized (buyNumEdit) {
                        buyNum += 1;

                        updateBuyNumText();

                        onSelectionChanged();
                    }

                }

                    break;

                case R.id.minusNumView: {
                    synchronized (buyNumEdit) {
                        // Decrements and then clamps, so a tap at 1 goes to 0 and is brought back
                        // to 1 before the price is recomputed.
                        buyNum -= 1;

                        updateBuyNumText();

                        onSelectionChanged();
                    }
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
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up views. EventBus registration is guarded
        // against a double register. The first load runs last so the loading view already exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_device_payment);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        readIntentExtras();

        initViews();

        loadDeviceTypes();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when registered, so the bus keeps no reference to this activity after
        // it is destroyed.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread for any EventData post. It starts a background voucher reload
     * without recomputing the selection; a null event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onOrderCancelled(EventData event) {
        if (event != null) {
            Logger.error(logTag, "有订单被取消，需要刷新优惠券");

            reloadVouchers(false);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    /**
     * Recomputes the voucher and price on each return to the screen, except right after the
     * voucher picker, then clears the flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        if (!returnedFromVoucher) {
            onSelectionChanged();
        }

        returnedFromVoucher = false;
    }

    @Override
    public void onPayCancelled() {

    }

    /**
     * Clears the voucher and, when a package is chosen, stores whatever PriceRule.findMatch
     * returns for the rules and the package total. It then redraws the price lines. mPriceRules is
     * whatever the last fetch left.
     */
    @Override
    public void onSelectionChanged() {
        try {
            selectedVoucher = null;

            ProductInfo productInfo = getSelectedPackage();

            if (productInfo != null) {
                final float curPrice = calcPackagePrice(productInfo);

                selectedVoucher = PriceRule.findMatch(
                        this.mPriceRules,
                        curPrice);

            }

            updatePriceView(productInfo, selectedVoucher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplies the unit price by getDeviceIdCount. For example, 12.5 with buyNum 3 gives 37.5,
     * while with preset device ids it stays 12.5.
     */
    private float calcPackagePrice(ProductInfo productInfo) {
        return productInfo.getPrice() * getDeviceIdCount();
    }

    /**
     * Returns null before the package fragment is created; otherwise returns the fragment's
     * current selection.
     */
    private ProductInfo getSelectedPackage() {
        if (packageFragment != null) {
            return packageFragment.getSelectedItem();
        }

        return null;
    }

    /**
     * With no package, both the discount line and the payable line read 0. With no voucher, the
     * discount is 0 and the payable amount is the full total. A voucher with isChanged shows "?"
     * as the discount and "total - ?" as the payable amount. Otherwise its content is subtracted.
     */
    private void updatePriceView(ProductInfo productInfo,
                                 PriceRule selectedVoucher) {
        try {
            final String formatStr1 = getString(
                    R.string.minus_voucher_value);
            final String formatStr2 = getString(R.string.real_pay_value);

            if (productInfo != null) {
                final float curPrice = calcPackagePrice(productInfo);

                if (selectedVoucher == null) {
                    minusValueView.setText(
                            String.format(formatStr1, "0"));

                    String priceStr = PackageListAdapter.formatPrice(
                            curPrice,
                            false);

                    realPayView.setText(
                            String.format(formatStr2, priceStr));
                } else {
                    if (selectedVoucher.isChanged()) {
                        minusValueView.setText(
                                String.format(formatStr1, "?"));

                        String str = PackageListAdapter.formatPrice(
                                curPrice,
                                false) + " - ?";

                        realPayView.setText(
                                String.format(formatStr2, str));
                    } else {
                        minusValueView.setText(
                                String.format(
                                        formatStr1,
                                        selectedVoucher.content));

                        // content is parsed as a BigDecimal, so non-numeric text throws into the
                        // catch and leaves the payable line as it was. For example, 37.5 minus
                        // "10" shows 27.5, and minus "50" is not positive, so 0 is shown.
                        BigDecimal valueDecimal = new BigDecimal(
                                selectedVoucher.content);

                        // BigDecimal of a float takes the float's exact binary value, and
                        // formatPrice formats the difference after it is turned back into a float.
                        BigDecimal curDecimal = new BigDecimal(curPrice);

                        if (curDecimal.subtract(valueDecimal)
                                .floatValue() > 0) {
                            realPayView.setText(
                                    String.format(
                                            formatStr2,
                                            PackageListAdapter.formatPrice(
                                                    curDecimal.subtract(valueDecimal).floatValue(),
                                                    false)));
                        } else {
                            realPayView.setText(
                                    String.format(
                                            formatStr2,
                                            "0"));
                        }
                    }
                }

            } else {
                minusValueView.setText(String.format(formatStr1, "0"));
                realPayView.setText(String.format(formatStr2, "0"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPayFailed2() {

    }

    /**
     * Voucher rules from the last fetch. It is written on the fetching thread and read on the UI
     * thread, hence volatile.
     */
    private volatile List<PriceRule> mPriceRules;

    /**
     * Fetches voucher rules on the calling thread and keeps loadingVouchers true until it returns.
     */
    @Override
    public void getVoucherListFromNet(boolean isReload) {

        Logger.error(logTag, "getVoucherListFromNet isReload=" + isReload);

        // isReload true allows one attempt; false allows five, as tryCount runs from 4 down to 0.
        int tryCount = isReload ? 0 : 4;

        loadingVouchers = true;

        try {
            while (tryCount >= 0) {
                try {
                    String data = ServerApi.getVoucher();

                    Logger.error(logTag, "get voucher data=" + data);

                    // Reset at the start of each attempt, so a failed attempt leaves an empty list
                    // rather than the previous rules.
                    mPriceRules = new ArrayList<>();

                    // An empty reply uses up one attempt and moves on to the next.
                    if (TextUtils.isEmpty(data)) {
                        tryCount--;
                        continue;
                    }

                    JSONObject json = new JSONObject(data);

                    String code = json.getString("code");

                    // On "200", ret.goods_list is parsed, entries that parse to null are dropped,
                    // and the rest are sorted and published in one assignment. A missing or empty
                    // list leaves the empty rules. In both cases no further attempts are made.
                    if ("200".equals(code)) {
                        JSONObject retObj = JsonUtils.getJsonObject("ret",
                                json);

                        JSONArray goods_list = JsonUtils.getJsonArray(
                                "goods_list", retObj);

                        if (goods_list != null && goods_list.length() > 0) {
                            List<PriceRule> rules = new ArrayList<>();
                            for (int i = 0; i < goods_list.length(); i++) {
                                JSONObject voucher = (JSONObject) goods_list
                                        .opt(i);

                                PriceRule parse = PriceRule.parse(logTag,
                                        voucher);

                                if (parse != null) {
                                    rules.add(parse);
                                }
                            }

                            PriceRule.sortRules(rules);
                            mPriceRules = rules;
                        }

                        return;
                    } else if ("5002".equals(code)) {
                        return;
                    }

                    // Any other code, like any exception below, uses up one attempt.
                    tryCount--;
                } catch (Exception e) {
                    e.printStackTrace();

                    tryCount--;
                }
            }
        } finally {
            // Cleared on every exit, including returns and exceptions, so reloadVouchers can start
            // a new fetch.
            loadingVouchers = false;
        }
    }

    private volatile boolean loadingVouchers = false;

    /**
     * Runs a single-attempt voucher fetch on a new thread unless a fetch is already running. The
     * flag is set before the thread starts, so a second call made before the thread runs is also
     * turned away. With isResetSelect, onSelectionChanged runs on the UI thread after the fetch to
     * match the new rules.
     */
    private void reloadVouchers(final boolean isResetSelect) {
        Logger.error(logTag, "reloadVoucherList");

        if (loadingVouchers) {

            return;
        }

        loadingVouchers = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                getVoucherListFromNet(true);

                if (isResetSelect) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 刷新选择
                            onSelectionChanged();
                        }
                    });
                }
            }
        }).start();
    }

    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stays -1 until the first card is selected; the pager listener compares against it to skip
     * repeated selections.
     */
    private int currentPageIndex = -1;

    /**
     * One dot per card, rebuilt by buildDots and toggled by onDeviceTypeSelected.
     */
    private ImageView mDotViews[];

    /**
     * Tab 0 returns the card stored by onDeviceTypeSelected. Tab 1 asks customBuyFragment for its
     * matched type when that fragment exists. Any other case gives null.
     */
    private FeatureConfig getSelectedDeviceType() {

        FeatureConfig config = null;

        if (selectedTab == 0) {
            config = selectedDeviceType;
        } else if (1 == selectedTab) {
            // 自定义购买
            if (customBuyFragment != null) {
                config = customBuyFragment.getMatchedDeviceType();
            }
        }

        return config;
    }

    /**
     * Marks the text of the given index as selected and shows its underline. The others are
     * unselected and their underlines are hidden with INVISIBLE, which keeps their layout space.
     */
    private void updateMenuSelection(int selectedTab2) {
        for (int i = 0; i < menuViews.length; i++) {
            if (i == selectedTab2) {
                menuTexts[i].setSelected(true);
                menuLines[i].setVisibility(View.VISIBLE);
            } else {
                menuTexts[i].setSelected(false);
                menuLines[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Records the page and takes the card from the active tab's list. It reloads the package
     * fragment: "11" plus the card id on the regular tab, or the card's type and devType on the
     * special tab. It then updates the dots, clears the voucher and zeroes the price lines. A
     * position beyond the list throws and is only printed.
     */
    private void onDeviceTypeSelected(int position) {
        try {
            // 页面滑动了

            Logger.error(logTag, "updateUIWhenDeviceTypeChange:" + position);

            currentPageIndex = position;

            int pageCount = 0;

            if (selectedTab == 0) {
                pageCount = devicePagerAdapter.getCount();

                selectedDeviceType = deviceTypeList.get(position);

                packageFragment.reloadByDeviceType(
                        String.valueOf(
                                11),
                        selectedDeviceType.id);

            } else if (1 == selectedTab) {
                pageCount = specialPagerAdapter.getCount();

                selectedSpecialType = specialTypeList.get(position);

                packageFragment.reloadByDeviceType(
                        selectedSpecialType.type,
                        selectedSpecialType.devType);
            }

            // pageCount comes from the adapter over the same list buildDots used to size
            // mDotViews, so every index here has a dot.
            for (int i = 0; i < pageCount; i++) {
                if (i == position) {
                    mDotViews[i].setSelected(true);
                } else {
                    mDotViews[i].setSelected(false);
                }
            }

            selectedVoucher = null;

            updatePriceView(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pager adapter for regular cards; it inflates one page per FeatureConfig in the list it
     * shares with the activity.
     */
    static class DeviceTypePagerAdapter extends PagerAdapter {
        private DisplayImageOptions displayOptions;

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removes the page view that instantiateItem returned for this position.
            if (object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return deviceTypes == null ? 0 : deviceTypes.size();
        }

        private Context context;
        private List<FeatureConfig> deviceTypes;

        public DeviceTypePagerAdapter(Context context,
                                      List<FeatureConfig> deviceTypes) {

            this.context = context;
            this.deviceTypes = deviceTypes;

            // Images fall back to the default icon for an empty URI or a failed load. They are
            // cached in memory only and decoded as RGB_565, which uses fewer bytes per pixel.
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_icon)
                    .showImageOnFail(R.drawable.default_icon)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Maps a card id string to a bundled background drawable; any id not matched below,
         * including "7", keeps the default.
         */
        private int getDeviceIconRes(String type) {
            int res = R.drawable.new_select_device_type_icon_default;

            if ("7".equals(type)) {
            } else if ("5".equals(type)) {
                res = R.drawable.new_select_device_type_icon_high_resolution;
            } else if ("3".equals(type)) {
                res = R.drawable.new_select_device_type_icon_big_memory;
            } else if ("0".equals(type)) {
                res = R.drawable.new_select_device_type_icon_nor;
            }

            return res;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View rootView = LayoutInflater.from(context)
                    .inflate(
                            R.layout.viewpager_select_device_type_item,
                            container, false);

            ImageView backgroudImage = (ImageView) rootView
                    .findViewById(R.id.backgroundView);

            LinearLayout featureLay = (LinearLayout) rootView
                    .findViewById(R.id.featureLay);

            ImageView flagImage = (ImageView) rootView
                    .findViewById(R.id.flagImage);

            TextView typeName = (TextView) rootView
                    .findViewById(R.id.typeName);

            TextView resolutionView = (TextView) rootView
                    .findViewById(R.id.resolution);

            // A position beyond the list still adds an empty page, so the pager always gets a view
            // back.
            if (position < deviceTypes.size()) {
                FeatureConfig product = deviceTypes.get(position);

                String uri = "drawable://" + getDeviceIconRes(
                        product.id);
                ImageDisplayUtils.display(
                        uri,
                        backgroudImage,
                        displayOptions);

                typeName.setText(product.name);

                // An enabled card lists its features. A disabled card shows the wait flag image
                // and lists no features.
                if (product.isEnabled()) {

                    List<FeatureConfig.FeatureItem> features = product.features;

                    for (int i = 0; features != null && i < features
                            .size(); i++) {
                        FeatureConfig.FeatureItem item = features.get(i);

                        // "model" entries show nothing, "fenbianlv" entries fill the resolution
                        // line, and every other key adds a chip with the item's name.
                        if ("model".equals(item.key)) {

                        } else if ("fenbianlv".equals(item.key)) {
                            resolutionView.setText(item.value);
                        } else {
                            TextView view1 = (TextView) LayoutInflater.from(
                                    context).inflate(
                                    R.layout.new_buy_payment_device_feature_item,
                                    featureLay, false);

                            view1.setText(item.name);

                            featureLay.addView(view1);
                        }
                    }

                } else {

                    flagImage.setImageResource(
                            R.drawable.new_buy_device_payment_device_wait_img);
                    flagImage.setVisibility(View.VISIBLE);
                }
            }

            container.addView(rootView);

            // Returning the root view itself is what lets isViewFromObject compare by identity.
            return rootView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Pager adapter for special cards. It works like DeviceTypePagerAdapter, but each available
     * card shows one chip holding its intro text.
     */
    static class SpecialDeviceTypePagerAdapter extends PagerAdapter {
        private DisplayImageOptions displayOptions;

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            if (object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return specialTypes == null ? 0 : specialTypes.size();
        }

        private Context context;
        private List<PluginInfo> specialTypes;

        public SpecialDeviceTypePagerAdapter(Context context,
                                             List<PluginInfo> specialTypes) {

            this.context = context;
            this.specialTypes = specialTypes;

            displayOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_icon)
                    .showImageOnFail(R.drawable.default_icon)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Same id-to-drawable mapping as in DeviceTypePagerAdapter, applied to the PluginInfo id.
         */
        private int getDeviceIconRes(String type) {
            int res = R.drawable.new_select_device_type_icon_default;

            if ("7".equals(type)) {
            } else if ("5".equals(type)) {
                res = R.drawable.new_select_device_type_icon_high_resolution;
            } else if ("3".equals(type)) {
                res = R.drawable.new_select_device_type_icon_big_memory;
            } else if ("0".equals(type)) {
                res = R.drawable.new_select_device_type_icon_nor;
            }

            return res;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View rootView = LayoutInflater.from(context)
                    .inflate(R.layout.viewpager_select_device_type_item,
                            container, false);

            ImageView backgroudImage = (ImageView) rootView
                    .findViewById(R.id.backgroundView);

            LinearLayout featureLay = (LinearLayout) rootView
                    .findViewById(R.id.featureLay);

            ImageView flagImage = (ImageView) rootView
                    .findViewById(R.id.flagImage);

            TextView typeName = (TextView) rootView
                    .findViewById(R.id.typeName);

            TextView resolutionView = (TextView) rootView
                    .findViewById(R.id.resolution);

            if (position < specialTypes.size()) {
                PluginInfo product = specialTypes.get(position);

                String uri = "drawable://" + getDeviceIconRes(
                        product.id);
                ImageDisplayUtils.display(
                        uri,
                        backgroudImage,
                        displayOptions);

                typeName.setText(product.name);

                // An available card gets a single chip with its intro text; otherwise the wait
                // flag image is shown.
                if (product.isAvailable()) {

                    TextView view1 = (TextView) LayoutInflater.from(
                            context).inflate(
                            R.layout.new_buy_payment_device_feature_item,
                            featureLay, false);

                    view1.setText(product.intro);

                    featureLay.addView(view1);

                } else {

                    flagImage.setImageResource(
                            R.drawable.new_buy_device_payment_device_wait_img);
                    flagImage.setVisibility(View.VISIBLE);
                }
            }

            container.addView(rootView);

            return rootView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Scales and fades each card by its distance from the center. A centered card is at full size
     * and full opacity, and a card a full content width away is at MIN_SCALE 0.9 and alpha 0.5.
     */
    static class ZoomPageTransformer implements ViewPager.PageTransformer {
        private final float minAlpha;
        public static final float MIN_SCALE = 0.9f;

        ZoomPageTransformer() {
            minAlpha = 0.5f;
        }

        @Override
        public void transformPage(View view, float position) {
            // The parent is cast to ViewPager, so the transformer only works for pages hosted
            // directly in a ViewPager.
            ViewGroup viewGroup = (ViewPager) view.getParent();

            int scrollX = viewGroup.getScrollX();

            // Content width without padding, used as the unit of distance for the offset.
            int remainParent = viewGroup.getMeasuredWidth()
                    - viewGroup.getPaddingLeft() - viewGroup
                    .getPaddingRight();

            // Gives the page's left edge relative to where a centered page would start, so it is 0
            // when centered. For example, with a parent 1080 wide and a page 900 wide, a left edge
            // 90 past the scroll position gives 0.
            float leftInParent = view.getLeft() - scrollX -
                    (viewGroup.getMeasuredWidth() - view.getWidth()) / 2f;

            float offset = leftInParent / remainParent;

            if (offset < -1 || !(offset <= 1)) {// outside [-1, 1], NaN included
                view.setScaleX(MIN_SCALE);
                view.setScaleY(MIN_SCALE);
                view.setAlpha(minAlpha);
            } else {
                // Interpolates linearly: offset 0 gives scale 1.0 and alpha 1.0, offset 0.5 gives
                // 0.95 and 0.75, and offset ±1 gives 0.9 and 0.5. Those end values equal the
                // outside branch, so there is no jump at the edge.
                float scale = MIN_SCALE +
                        (1 - MIN_SCALE) * (1 - Math.abs(offset));
                view.setScaleX(scale);
                view.setScaleY(scale);
                view.setAlpha(minAlpha + (1 - minAlpha) *
                        (1 - Math.abs(offset)));
            }
        }
    }

}
