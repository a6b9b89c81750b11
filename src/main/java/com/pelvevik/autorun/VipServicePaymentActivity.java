/*
 * Shows a swipeable carousel of VIP service types fetched from the server, lets the user pick a
 * package for the chosen type in an embedded fragment, and shows the voucher discount and the
 * amount to pay before starting payment. onCreate builds the views and calls loadServiceTypes,
 * whose background thread fills loadedServiceTypes and posts a success or failure code to the
 * handler. handleMessage then copies the result into serviceTypes, binds the pager and selects the
 * first type. Each page selection goes through selectServiceType, which updates the dots, clears
 * the voucher and passes the type key to the package fragment. Package changes, voucher results
 * and onResume all end in updatePriceText, and the voucherChanged flag stops onResume from
 * overwriting a voucher that was just returned.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.Banner;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.Product;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.fragment.VipServicePackageFragment;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import com.velmetia.eventinfo.bean.EventData;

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

public class VipServicePaymentActivity extends VipBasePaymentActivity implements MessageListener, View.OnClickListener, VipServicePackageFragment.OnServicePackageListener {
    private final String tag = VipServicePaymentActivity.class.getSimpleName();
    /**
     * Built on the main thread with this activity as its listener; the successCode and failureCode
     * messages posted from the loading thread are handled in handleMessage.
     */
    private Handler handler = new WeakHandler(this);
    private ViewPager pager;
    /**
     * Shrinks and fades pager pages by their distance from the centre, so the selected service
     * type stands out from its neighbours.
     */
    static class ScalePageTransformer implements ViewPager.PageTransformer {
        public static final float MIN_SCALE = 0.9f;
        private final float minAlpha = 0.5f;


        @Override
        public void transformPage(View page, float position) {
            final float normalizedPosition;
            ViewPager pager = (ViewPager)page.getParent();

            // The position argument is not used; the distance is worked out from layout instead:
            // the page's left edge minus the scroll offset minus half the spare width, divided by
            // the content width. A page centred in the viewport gives 0, and a page one content
            // width away gives 1 or -1.
            final int currentItem = pager.getScrollX();
            final int contentWidth = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
            // Example: measured width 1000, padding 100 each side (content width 800), page width
            // 800, scrollX 0. A page at left 100 gives (100 - 0 - 100) / 800 = 0; a page at left
            // 900 gives (900 - 100) / 800 = 1.
            normalizedPosition = (page.getLeft() - currentItem - (pager.getMeasuredWidth() - page.getWidth())/2f)/contentWidth;

            // The negated test also catches NaN, which arises when contentWidth is 0 and the
            // numerator is 0. Such pages, and any page beyond one width, get the minimum scale of
            // 0.9 and alpha of 0.5.
            if (normalizedPosition < -1 || !(normalizedPosition <= 1)) {
                // 在左右两个页面，显示为缩小
                page.setScaleX(MIN_SCALE);
                page.setScaleY(MIN_SCALE);
                page.setAlpha(minAlpha);
            } else {
                // 当前页面
                float scaleFactor = MIN_SCALE + (1 - Math.abs(normalizedPosition)) * (1 - MIN_SCALE);
                // Linear ramp between the limits. A page at 0.5 gets scale 0.9 + 0.5 * 0.1 = 0.95
                // and alpha 0.5 + 0.5 * 0.5 = 0.75; at 0 both reach 1.
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);
                page.setAlpha(minAlpha +  (1 - Math.abs(normalizedPosition)) * (1 - minAlpha));

            }
        }
    }
    /**
     * Shows one banner image per service type. It holds the activity's serviceTypes list itself,
     * not a copy, so handleMessage refills that list and calls notifyDataSetChanged instead of
     * building a new adapter.
     */
    static class ServiceTypePagerAdapter extends PagerAdapter {
        private List<Banner> serviceTypes;
        private Context context;
        private DisplayImageOptions options;

        public ServiceTypePagerAdapter(Context context, List<Banner> serviceTypes) {
            this.context = context;
            this.serviceTypes = serviceTypes;
            // Images are cached on disk only and decoded as RGB_565 to save memory; a missing URI
            // or a failed load shows the default icon.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_icon)
                    .showImageOnFail(R.drawable.default_icon)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        /**
         * Removes the page view that instantiateItem added, since the returned key object is the
         * view itself.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null && object instanceof View) {
                container.removeView((View)object);
            }
        }

        @Override
        public int getCount() {
            return serviceTypes == null ? 0 : serviceTypes.size();
        }

        /**
         * Inflates a fresh page on each call and loads the banner image only when the position is
         * inside the list, so an out-of-range position yields a page without an image.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.viewpager_select_vip_service_type_item, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            if (position < serviceTypes.size()) {
                ImageDisplayUtils.displayImage(serviceTypes.get(position).bannerImage, imageView, options);
            }
            container.addView(view);
            return view;
        }

        /**
         * Identity comparison works because instantiateItem returns the inflated view as its key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
    private ServiceTypePagerAdapter pagerAdapter;
    private FragmentManager fragmentManager;
    private VipServicePackageFragment packageFragment = null;
    private TextView titleView;
    private View backView, selectVoucherView, payNowView;
    private CommonLoadAnimView loadAnimView;
    private TextView realPayView, minusValueView;
    private LinearLayout dotsLayout;
    /**
     * One indicator per service type, rebuilt by setupDots; selectServiceType marks only the dot
     * at the chosen index as selected.
     */
    private ImageView[] dots;
    private final int successCode = 1, failureCode = 2;
    private PriceRule selectedVoucher = null;
    /**
     * voucherChanged is set when a voucher comes back in onActivityResult and read once by the
     * following onResume. loadingVoucher makes reloadVoucherList return at once while it is true.
     */
    private boolean voucherChanged = false, loadingVoucher = false;
    private List<PriceRule> vouchers;
    /**
     * loadedServiceTypes is filled on the loading thread; serviceTypes is what the adapter shows
     * and is only refilled in handleMessage, so the adapter's data changes on the main thread.
     */
    private List<Banner> serviceTypes = new ArrayList<Banner>(), loadedServiceTypes = new ArrayList<Banner>();
    /**
     * -1 means nothing selected yet, so the first selection, index 0, passes the guard in
     * onPageSelected.
     */
    private int currentPosition = -1;
    private String serviceTypeId;
    private Banner selectedServiceType = null;
    private final boolean enabled = false;

    public static final int REQUEST_CODE_PAYMENT = 101;

    private int getPriceMultiplier() {
        return 1;
    }

    /**
     * Without a network it shows a toast and posts failureCode at once, which makes handleMessage
     * show the fail view. Otherwise it shows the loading animation and fetches on a new thread.
     */
    private void loadServiceTypes() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(failureCode);
            return;
        }
        showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String url;
                    Map<String, String> params = new HashMap<String, String>();
                    // The request carries the token, the current time, the app version and spid.
                    // The same map is used for the query string and for the _sign value, made with
                    // signKey and "#", so any parameter added here is also covered by the
                    // signature.
                    params.put("token", AppConstants.getToken());

                    params.put("_ts", String.valueOf(System.currentTimeMillis()));

                    params.put("ver", AppConstants.version);

                    params.put("spid", AppConstants.getSpid(getApplicationContext()));
                    url = AppConstants.getServerUrl() + AppConstants.vipServiceTypeListPath + NetworkUtils.buildQueryString(params, null) + "&_sign=" + NetworkUtils.createSign(params, AppConstants.signKey, "#");

                    Logger.e(tag, "get vip service type list url=" + url);
                    String data = NetworkUtils.decodeResponse(NetworkUtils.httpGet(url));
                    Logger.e(tag, "get vip service type list data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        // getString throws if "code" is missing; the exception is caught below and
                        // ends in a plain failureCode message.
                        String errorCode = json.getString("code");
                        if ("200".equals(errorCode)) {
                            JSONArray array = JsonUtils.getJSONArray("data", json);
                            if (array != null) {
                                // The previous results are cleared before parsing. A "200" reply
                                // without a data array leaves loadedServiceTypes as it was and
                                // still posts success.
                                if (loadedServiceTypes == null) {
                                    loadedServiceTypes = new ArrayList<Banner>();
                                } else {
                                    loadedServiceTypes.clear();
                                }
                                Banner serviceType;
                                for (int i = 0; i < array.length(); i++) {
                                    // Entries that Banner.parse returns as null are skipped, so
                                    // the list can be shorter than the JSON array.
                                    serviceType = Banner.parse(array.optJSONObject(i));
                                    if (serviceType != null) {
                                        loadedServiceTypes.add(serviceType);
                                    }
                                }
                            }
                            handler.sendEmptyMessage(successCode);
                        } else {
                            // On a non-200 code the server's msg text is posted so the failure
                            // toast can show it. The code is then passed to
                            // UserInfo.redirectOnLoginCodeAlt.
                            Message msg = handler.obtainMessage();
                            msg.what = failureCode;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);
                            UserInfo.redirectOnLoginCodeAlt(VipServicePaymentActivity.this, errorCode);
                        }
                        return;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Reached only when the response is null or an exception was thrown; no message
                // text is attached, so the generic load_data_fail toast is shown.
                handler.sendEmptyMessage(failureCode);
            }
        }).start();
    }

    /**
     * With a multiplier of 1 the result equals the product price; a 29.9 package yields 29.9.
     */
    private float calculatePrice(Product productInfo) {
        return productInfo.getPrice() * getPriceMultiplier();
    }

    /**
     * Does nothing for a size of 0 or a missing layout, and leaves the old dots in place. Dots are
     * 5 dp square.
     */
    private void setupDots(int size) {
        if (dotsLayout != null && size > 0) {
            dotsLayout.removeAllViews();
            int length = DensityUtils.dip2px(getApplicationContext(), 5);
            dots = new ImageView[size];
            for (int i = 0; i < size; i++) {
                ImageView dot = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.width = length;
                params.height = length;
                // These margins are raw pixels, not dp, unlike the dot size.
                params.setMargins(6, 0, 6, 0);
                dot.setLayoutParams(params);
                dot.setScaleType(ImageView.ScaleType.FIT_XY);
                dot.setImageResource(R.drawable.select_vip_service_type_dot_bg);
                dotsLayout.addView(dot);
                dots[i] = dot;
            }
        }
    }

    private void readIntent() {
        try {
            Intent intent = getIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHeader() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backView = findViewById(R.id.head_back);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            titleView.setText(R.string.buy_service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each view lookup happens here, so loadServiceTypes must run after this; onCreate keeps that
     * order. Any exception is printed and the remaining setup is skipped.
     */
    private void initViews() {
        try {
            // initialize header
            initHeader();

            selectVoucherView = findViewById(R.id.selectVoucher);
            minusValueView = (TextView) findViewById(R.id.minusVaule);
            realPayView = (TextView) findViewById(R.id.realPayView);
            payNowView = findViewById(R.id.pay_now);
            selectVoucherView.setVisibility(View.GONE);
            selectVoucherView.setOnClickListener(this);
            payNowView.setOnClickListener(this);

            FragmentManager manager = null;
            FragmentTransaction fragmentTransaction;
            packageFragment = new VipServicePackageFragment();
            manager = getSupportFragmentManager();
            fragmentManager = manager;
            fragmentTransaction = manager.beginTransaction();
            // replace puts the package fragment into the container; commit is asynchronous, so the
            // fragment may not be attached when this method returns.
            fragmentTransaction.replace(R.id.fragmentContainer, packageFragment);
            fragmentTransaction.commit();

            initViewPager();

            loadAnimView = (CommonLoadAnimView) findViewById(R.id.loadAnimView);
            // Retry hides the fail view and repeats the whole service type load.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAnimView.hideFailView();
                    loadServiceTypes();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViewPager() {
        try {
            pager = (ViewPager) findViewById(R.id.viewPager);
            dotsLayout = (LinearLayout) findViewById(R.id.viewPager_dot);

            // Passing true draws pages in reverse order, so pages on the right are drawn first and
            // the left pages on top of them.
            pager.setPageTransformer(true, new ScalePageTransformer());
            ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int index) {
                    // Skips the index already recorded in currentPosition, so a page already
                    // selected is not selected again.
                    if (index != currentPosition) {
                        selectServiceType(index);
                    }
                }

            };
            pager.setOnPageChangeListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once if loadingVoucher is set. Otherwise a new thread calls
     * onLoadingChanged(true) and, when reload is true, posts onPackageChanged to the UI thread so
     * the price texts are worked out again there.
     */
    private void reloadVoucherList(final boolean reload) {
        Logger.e(tag, "reloadVoucherList");
        if (loadingVoucher) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                onLoadingChanged(true);
                if (reload) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPackageChanged();
                        }
                    });
                }
            }

        }).start();
    }

    /**
     * Starts the screen with REQUEST_CODE_PAYMENT so the caller's onActivityResult can tell this
     * screen's result apart; a null activity is ignored.
     */
    public static void start(Activity activity) {
        try {
            if (activity != null) {
                Intent intent = new Intent(activity, VipServicePaymentActivity.class);
                activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starting a load drops the chosen voucher; ending one leaves it unchanged.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            selectedVoucher = null;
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
     * currentPosition is updated first so onPageSelected ignores this index later. The voucher is
     * cleared and the prices reset to 0 because the package list for the new type has not been
     * chosen yet.
     */
    private void selectServiceType(int index) {
        try {
            currentPosition = index;

            // The loop runs over the adapter count, which equals the dots array length since
            // handleMessage sizes both from serviceTypes.
            int size = pagerAdapter.getCount();
            for (int i = 0; i < size; i++) {
                if (i == index) {
                    dots[i].setSelected(true);
                } else {
                    dots[i].setSelected(false);
                }
            }
            selectedServiceType = serviceTypes.get(index);
            serviceTypeId = selectedServiceType.key;
            selectedVoucher = null;
            updatePriceText(null, null);

            packageFragment.setServiceType(serviceTypeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one of four displays: no product shows 0 for both; no voucher shows 0 off and the
     * full price; a changed voucher shows "?" placeholders; otherwise the voucher amount is
     * subtracted.
     */
    private void updatePriceText(Product productInfo, PriceRule voucher) {
        try {
            String minusFmt = getString(R.string.minus_voucher_value);
            String payFmt = getString(R.string.real_pay_value);
            if (productInfo != null) {
                float productPrice = calculatePrice(productInfo);
                String payText;
                if (voucher == null) {
                    minusValueView.setText(String.format(minusFmt, "0"));
                    realPayView.setText(String.format(payFmt, PackageListAdapter.formatPrice(productPrice, false)));
                } else if (voucher.isChanged()) {
                    minusValueView.setText(String.format(minusFmt, "?"));
                    payText = PackageListAdapter.formatPrice(productPrice, false) + " - ?";
                    payText = String.format(payFmt, payText);
                    realPayView.setText(payText);
                } else {
                    minusValueView.setText(String.format(minusFmt, voucher.content));
                    // The float price goes through String.valueOf into BigDecimal so the
                    // subtraction is exact on the printed digits. Example: 30.0 minus "5" gives
                    // 25.0, shown as "25" after stripTrailingZeros. A non-numeric voucher.content
                    // throws here after the discount text is already set.
                    BigDecimal minus = new BigDecimal(voucher.content);
                    BigDecimal product = new BigDecimal(String.valueOf(productPrice));

                    // A voucher worth as much as the price or more shows 0; price 3 with voucher 5
                    // would be -2, so "0" is shown.
                    if ((product.subtract(minus)).floatValue() > 0) {
                        realPayView.setText(String.format(payFmt, product.subtract(minus).stripTrailingZeros().toPlainString()));
                    } else {
                        realPayView.setText(String.format(payFmt, "0"));
                    }
                }
            } else {
                minusValueView.setText(String.format(minusFmt, "0"));
                realPayView.setText(String.format(payFmt, "0"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {
    }

    @Override
    public void onPaySucceeded() {
    }

    @Override
    public void onPayFailed3() {
    }

    @Override
    public void onPayCancelled() {
    }

    /**
     * Clears the voucher, then for the selected package picks a matching rule from vouchers by its
     * price and refreshes the texts. With no package selected both texts show 0.
     */
    @Override
    public void onPackageChanged() {
        try{
            selectedVoucher = null;
            Product productInfo = packageFragment.getSelectedPackage();
            if (productInfo != null) {
                float value = calculatePrice(productInfo);
                selectedVoucher = PriceRule.findMatch(vouchers, value);
            }
            updatePriceText(productInfo, selectedVoucher);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread for EventBus posts of EventData and only logs when the event is not
     * null.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onVoucherCanceled(EventData event) {
        if (event != null) {
            Logger.e(tag, "\u6709\u8ba2\u5355\u88ab\u53d6\u6d88\uff0c\u9700\u8981\u5237\u65b0\u4f18\u60e0\u5238");
        }
    }

    /**
     * Returns without touching the views once the activity is finishing, since the loading thread
     * may post after the user left.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityFinished(this)) {
                return;
            }
            switch (msg.what) {
                case successCode: //加载信息ok
                    hideLoading();
                    if (loadedServiceTypes != null && loadedServiceTypes.size() > 0) {
                        if (serviceTypes != null) {
                            serviceTypes.clear();
                        } else {
                            serviceTypes = new ArrayList<Banner>();
                        }
                        serviceTypes.addAll(loadedServiceTypes);
                        // The adapter is created once; later successful loads reuse it with the
                        // refilled serviceTypes list.
                        if (pagerAdapter == null) {
                            pagerAdapter = new ServiceTypePagerAdapter(getApplicationContext(), serviceTypes);
                        }

                        setupDots(serviceTypes.size());
                        pager.setAdapter(pagerAdapter);
                        pagerAdapter.notifyDataSetChanged();
                        // currentPosition is set before setCurrentItem so the page listener
                        // ignores index 0, and selectServiceType is then called directly so the
                        // first type is selected even when the pager does not report a page
                        // change.
                        currentPosition = 0;
                        pager.setCurrentItem(0);
                        selectServiceType(currentPosition);
                    } else {
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        // A successful reply with no service types shows the empty state instead
                        // of the pager content.
                        loadAnimView.showEmpty();
                    }
                    break;
                case failureCode:
                    loadAnimView.showFailView();
                    Toast toast = null;
                    // msg.obj holds the server's msg text only for non-200 replies; every other
                    // failure shows the generic string.
                    if (msg.obj != null) {
                        toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Only request 106 with result 100 is handled here. voucherChanged is set because onResume
     * runs after this call and would otherwise replace the returned voucher through
     * onPackageChanged. Without a select_voucher extra the previous voucher is kept.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.e(tag, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
        if (requestCode == 106 && resultCode == 100) {
            voucherChanged = true;
            if (intent.hasExtra("select_voucher")) {
                selectedVoucher = (PriceRule)intent.getSerializableExtra("select_voucher");
            }
            Product productInfo = packageFragment != null ? packageFragment.getSelectedPackage() : null;
            updatePriceText(productInfo, selectedVoucher);
        }
        // The superclass gets every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Exceptions from either branch are printed and swallowed, so a failed click leaves the screen
     * as it was.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                // select voucher listener
                case R.id.selectVoucher:
                    // The voucher selector only checks that a package is chosen and shows a toast
                    // if not.
                    Product info = packageFragment.getSelectedPackage();
                    if (info == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                // pay now listener
                case R.id.pay_now:
                    // A service type must be chosen before a package is checked, so the service
                    // type message shows first when both are missing.
                    if (selectedServiceType == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_service_type, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Product productInfo = packageFragment.getSelectedPackage();
                    if (productInfo == null) {
                        Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The voucher may be null here; startPayment is then given no discount.
                    startPayment(productInfo, selectedVoucher);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: initViews must create the pager and load view before loadServiceTypes
     * posts results that handleMessage applies to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_service_payment);
        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        readIntent();
        initViews();
        loadServiceTypes();
    }

    /**
     * Unregisters so EventBus keeps no reference to the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Pause and resume are reported to the analytics agent as a pair.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Recomputes the voucher and prices on each resume except the one right after a voucher was
     * returned, then clears the flag so the next resume recomputes again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        if (!voucherChanged) {
            onPackageChanged();
        }
        voucherChanged = false;
    }
}
