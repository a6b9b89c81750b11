/*
 * Runs a purchase screen where the user picks a device type from a swipeable pager, a package from
 * an embedded fragment, an optional voucher and a purchase count, then starts payment. onCreate
 * registers for bus events, builds the views and the package fragment, and fetches the type lists
 * on a background thread; results come back as handler messages that handleMessage turns into a
 * tab choice and a filled pager. Page changes, tab clicks and count changes clear the voucher and
 * redraw the price, and onSelectionChanged matches a voucher from the shared vouchers list against
 * the computed price. Background threads replace that list whole while the UI thread reads it, and
 * loadingVouchers keeps reloads from overlapping.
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
 * Serves as its own click listener, package-selection listener, handler message listener and
 * package-change listener, so the fragments and the WeakHandler all call back into this one
 * instance.
 */
public class FreeBuyPaymentActivity
    extends BasePaymentActivity
    implements View.OnClickListener, DevicePackageFragment.PackageSelectListener, MessageListener, CustomBuyDeviceFragment.OnPackageChangeListener {

  private final String TAG = FreeBuyPaymentActivity.class.getSimpleName();
  private View headBackView;
  /**
   * Size of the menu arrays built in initMenu; the tab indexes 0 and 1 stored as view tags match
   * selectedTab.
   */
  private final int MENU_COUNT = 2;
  private TextView headTitleView;
  private View menuLayout;
  private View[] menuViews, menuLineViews;
  private TextView[] menuTextViews;

  private FragmentManager fragmentManager;
  private DevicePackageFragment packageFragment;
  private CustomBuyDeviceFragment customBuyFragment;

  private View selectVoucherView;
  private View buyNumLayout;
  private View addNumView;
  private View minusNumView;
  private EditText buyNumEdit;
  private TextView buyNumDescView;
  private TextView realPayView;
  private View payNowView;
  private View page1Layout;
  private CommonLoadAnimView loadAnimView;
  private View page2Layout;
  private ViewPager viewPager;
  private LinearLayout dotLayout;
  private DeviceTypePagerAdapter deviceTypeAdapter;
  private ImageView[] dotViews;
  /**
   * 0 shows the regular device-type pager and 1 the exclusive-type pager; refreshPager,
   * updateUIWhenDeviceTypeChange and the pay button all branch on this value.
   */
  private int selectedTab = 0;
  private final int TAB_NORMAL = 1;
  private ExclusiveTypePagerAdapter exclusiveTypeAdapter;
  private final int TAB_EXCLUSIVE_MIN = 2;
  private final int TAB_EXCLUSIVE_MAX = 3;
  private TextView minusVoucherView;
  /**
   * Built with this activity as its listener. The network loader posts result codes through it
   * rather than touching views from its worker thread.
   */
  private Handler uiHandler = new WeakHandler(this);

  /**
   * Replaced whole by the voucher loader thread and read on the UI thread; volatile makes each new
   * list reference visible to the reader.
   */
  private volatile List<PriceRule> vouchers;
  /**
   * Cleared whenever the type, count or loading state changes. It is set either by
   * onSelectionChanged's automatic match or by the voucher picker's result.
   */
  private PriceRule selectedVoucher = null;
  /**
   * Number of new devices to buy. It is 0 when the purchase targets existing device ids, and
   * otherwise updateBuyNumText clamps it to the range 1 to DEFAULT_BUY_NUM.
   */
  private int buyNum = 0;
  private final int DEFAULT_BUY_NUM = 1;

  /**
   * Set when the voucher picker returns, so that the next onResume keeps the picked voucher
   * instead of recomputing a match over it; onResume then resets it.
   */
  private boolean voucherResultReturned = false;
  private volatile boolean loadingVouchers = false;

  @Override
  public void onPayFailed2() {

  }

  /**
   * Multiplier for the price: 1 when the purchase covers existing device ids, otherwise buyNum.
   * For example, with no ids and buyNum 1 a package priced 10.0 costs 10.0.
   */
  private int getDeviceIdCount() {
    return (hasDeviceIds() ? 1 : buyNum);
  }

  @Override
  public void onPaySucceeded() {

  }

  @Override
  public void onPayCancelled() {

  }

  private void readIntentExtras() {
    try {
      Intent intent = getIntent();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadDeviceTypes() {
    // Without a network it shows a toast and posts the failure message, so the load view switches
    // to its retry state instead of spinning.
    if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
      Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
      uiHandler.sendEmptyMessage(2);
      return;
    }
    showLoading();
    HttpHelper.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {
          // The signature is computed over the four entries already in the map and is put in last,
          // so it never covers itself; changing the order or adding a key after it changes what
          // the server verifies.
          Map<String, String> params = new HashMap<String, String>();
          params.put("token", AppConstants.getCurrentUserName());
          params.put("_ts", String.valueOf(System.currentTimeMillis()));
          params.put("ver", AppConstants.APP_VERSION);
          String spid = AppConstants.getChannelId(getApplicationContext());
          params.put("spid", spid);
          params.put("_sign", NetworkUtils.signParams(params, AppConstants.SIGN_SALT, "#"));
          String url = AppConstants.getBaseUrl() + AppConstants.GET_PACKAGE_TYPE_API;
          String data = HttpHelper.httpGetWithParams(url, params);
          Logger.error(TAG, "get device type list data=" + data);
          if (data != null) {
            JSONObject json = new JSONObject(data);
            String code = json.getString("code");
            // Any code other than "200" falls to the else branch, which forwards the server's msg
            // text for the toast.
            if ("200".equals(code)) {
              JSONObject dataObj = JsonUtils.getJsonObject("data", json);
              // Finding list1 only resets deviceTypes to an empty list.
              if (JsonUtils.getJsonArray("list1", dataObj) != null) {
                if (deviceTypes == null) {
                  deviceTypes = new ArrayList<FeatureConfig>();
                } else {
                  deviceTypes.clear();
                }
              }

              // This parse has its own try, so a malformed exclusive list sets exclusiveTypes to
              // null and message 3 is still posted.
              try {
                JSONArray exArray = JsonUtils.getJsonArray("list2", dataObj);
                if (exArray != null) {
                  if (exclusiveTypes == null) {
                    exclusiveTypes = new ArrayList<PluginInfo>();
                  } else {
                    exclusiveTypes.clear();
                  }
                  for (int i = 0; i < exArray.length(); i++) {
                    JSONObject obj = exArray.optJSONObject(i);
                    PluginInfo plin = PluginInfo.parse(obj);
                    // Entries that PluginInfo.parse rejects are skipped, so the page count can be
                    // smaller than the array length.
                    if (plin == null)
                      continue;
                    exclusiveTypes.add(plin);
                  }
                }
              } catch (Exception e) {
                e.printStackTrace();
                exclusiveTypes = null;
              }
              // Message 3 makes handleMessage show the exclusive types on tab 1.
              uiHandler.sendEmptyMessage(3);
            } else {
              Message msg = uiHandler.obtainMessage();
              msg.what = 2;
              String msgStr = JsonUtils.getString("msg", json);
              msg.obj = msgStr;
              uiHandler.sendMessage(msg);
              UserInfo.redirectOnLoginCodeAlt(FreeBuyPaymentActivity.this, code);
            }
          } else {
            // A null response posts message 2 with no text, so handleMessage shows the generic
            // load_data_fail toast.
            uiHandler.sendEmptyMessage(2);
          }
        } catch (Exception e) {
          // Any parse or network exception ends up here and shows the same generic failure as a
          // null response.
          e.printStackTrace();
          uiHandler.sendEmptyMessage(2);
        }
      }
    });
  }

  /**
   * Tab 0 returns the pager's current regular type. Tab 1 asks customBuyFragment when it is set,
   * and every other case returns null.
   */
  private FeatureConfig getSelectedDeviceType() {
    final int index = selectedTab;
    if (0 == index) {
      return selectedDeviceType;
    }
    else if (1 == index) {
      if (customBuyFragment != null) {
        return customBuyFragment.getMatchedDeviceType();
      }
    }
    return null;
  }

  private ProductInfo getSelectedPackage() {
    if (packageFragment != null) {
      return packageFragment.getSelectedItem();
    }
    return null;
  }

  /**
   * Unit price times getDeviceIdCount, in float; for example 12.5 with buyNum 1 gives 12.5.
   */
  private float calculatePrice(ProductInfo ppi) {
    float price = ppi.getPrice() * getDeviceIdCount();
    return price;
  }

  private int selectedTypeIndex = -1;
  private List<FeatureConfig> deviceTypes = new ArrayList<FeatureConfig>();

  private List<PluginInfo> exclusiveTypes = new ArrayList<PluginInfo>();
  private int unusedIndex = -1;
  /**
   * Page last handled by updateUIWhenDeviceTypeChange, or -1 before the first refresh;
   * onPageSelected ignores a repeat of this index.
   */
  private int selectedPageIndex = -1;
  private FeatureConfig selectedDeviceType = null;
  private PluginInfo selectedExclusiveType = null;

  // 创建页码点
  private void createDots(int pageCount) {
    // A pageCount of 0 or less skips the rebuild and leaves the earlier dots and dotViews in
    // place. Each dot is a 5dp square with 6px side margins, and its selector drawable shows the
    // state that updateUIWhenDeviceTypeChange sets.
    if (dotLayout != null && pageCount > 0) {
      dotLayout.removeAllViews();
      int dotSize = DensityUtils.dip2px(getApplicationContext(), 5);
      dotViews = new ImageView[pageCount];
      for (int i = 0; i < pageCount; i++) {
        ImageView banner_dotView = new ImageView(this);
        LinearLayout.LayoutParams params_dotIcon = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        params_dotIcon.width = dotSize;
        params_dotIcon.height = dotSize;
        params_dotIcon.setMargins(6, 0, 6, 0);
        banner_dotView.setLayoutParams(params_dotIcon);
        banner_dotView.setScaleType(ImageView.ScaleType.FIT_XY);
        banner_dotView.setImageResource(R.drawable.select_device_type_dot_bg2_selector);
        dotLayout.addView(banner_dotView);
        dotViews[i] = banner_dotView;
      }
    }
  }

  private void initHeader() {
    try {
      headBackView = findViewById(R.id.head_back);
      headTitleView = (TextView) findViewById(R.id.head_title);
      headBackView.setOnClickListener(this);
      // The same title string is used for every launch of this screen.
      headTitleView.setText(R.string.new_user_tryplay);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initMenu() {
    try {
      menuLayout = findViewById(R.id.menuLay);
      menuViews = new View[MENU_COUNT];
      menuTextViews = new TextView[MENU_COUNT];
      menuLineViews = new View[MENU_COUNT];
      menuViews[0] = findViewById(R.id.menu1);
      menuTextViews[0] = (TextView) findViewById(R.id.menu1Text);
      menuLineViews[0] = findViewById(R.id.menu1Line);

      menuViews[1] = findViewById(R.id.menu2);
      menuTextViews[1] = (TextView) findViewById(R.id.menu2Text);
      menuLineViews[1] = findViewById(R.id.menu2Line);

      menuTextViews[0].setText(R.string.device_type_peizhi);
      menuTextViews[1].setText(R.string.device_type_peizhi1);

      for (int i = 0; i < menuViews.length; i++) {
        // The tab index travels in the view tag, so one shared listener can tell the tabs apart.
        // Clicking the tab already shown does nothing; clicking the other rebuilds the pager at
        // page 0.
        menuViews[i].setTag(i);
        menuViews[i].setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              int index = (Integer) v.getTag();
              if (selectedTab != index) {
                selectedTab = index;
                updateMenuSelection(index);
                refreshPager();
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

  private void initViews() {
    try {
      initHeader();
      initMenu();
      selectVoucherView = findViewById(R.id.selectVoucher);
      buyNumLayout = findViewById(R.id.selectBuyNumLay);
      addNumView = findViewById(R.id.addNumView);
      minusNumView = findViewById(R.id.minusNumView);
      buyNumEdit = (EditText) findViewById(R.id.buyNumView);
      minusVoucherView = (TextView) findViewById(R.id.minusVaule);
      buyNumDescView = (TextView) findViewById(R.id.buyNumDes);
      realPayView = (TextView) findViewById(R.id.realPayView);
      payNowView = findViewById(R.id.pay_now);

      selectVoucherView.setOnClickListener(this);
      addNumView.setOnClickListener(this);
      minusNumView.setOnClickListener(this);
      payNowView.setOnClickListener(this);

      // hasDeviceIds comes from the base class. When ids exist, the count controls are hidden and
      // buyNum is 0, and getDeviceIdCount then uses 1 as the multiplier.
      boolean needBuyNum = !hasDeviceIds();
      if (needBuyNum) {
        buyNumLayout.setVisibility(View.VISIBLE);
        // The maximum text is filled from DEFAULT_BUY_NUM, the same bound updateBuyNumText
        // enforces.
        String numDes = String.format(getString(R.string.buy_device_max_num), String.valueOf(DEFAULT_BUY_NUM));
        buyNumDescView.setText(numDes);
        buyNum = DEFAULT_BUY_NUM;
        updateBuyNumText();
      } else {
        buyNum = 0;
        buyNumLayout.setVisibility(View.GONE);
      }

      fragmentManager = getSupportFragmentManager();

      page1Layout = findViewById(R.id.page1Lay);
      packageFragment = new DevicePackageFragment();
      // needBuyNum and the inherited deviceType and devTypeId are fixed into the fragment's
      // arguments here. Later type changes reach it through reloadByDeviceType instead.
      Bundle data = DevicePackageFragment.buildArguments(needBuyNum, deviceType, devTypeId, false);
      packageFragment.setArguments(data);
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.fragmentContainer, packageFragment);
      transaction.commit();

      initViewPager();

      // 加载进度
      loadAnimView = (CommonLoadAnimView) findViewById(R.id.loadAnimView);
      // Retry hides the failure view and repeats the whole device-type request.
      loadAnimView.setRetryListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          loadAnimView.hideFailView();
          loadDeviceTypes();
        }
      });

      page2Layout = findViewById(R.id.page2Lay);
      // Marks the starting tab before any data arrives; handleMessage selects a tab again once the
      // load finishes.
      updateMenuSelection(selectedTab);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 按页面偏离中心的距离缩放页面并调整透明度
   */
  static class ScalePageTransformer implements ViewPager.PageTransformer {

    ScalePageTransformer() {
    }

    public static final float SIDE_SCALE = 0.9f;
    private final float sideAlpha = 0.5f;

    @Override
    public void transformPage(View page, float position) {
      // offsetX is the page's left edge minus the parent's scroll offset (held in pageWidth) minus
      // half the gap between parent and page widths, that is, how far the page sits from centered.
      // offsetRate expresses that distance in content widths. Example: parent 1000 wide with 100
      // padding per side, page 800 wide, scroll 800, page left 900: offsetX = 900 - 800 - 100 = 0,
      // so the rate is 0.
      ViewPager parent = (ViewPager) page.getParent();
      int pageWidth = parent.getScrollX();
      int width = parent.getMeasuredWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
      float offsetX = page.getLeft() - pageWidth - (parent.getMeasuredWidth() - page.getWidth()) / (float) 2;
      float offsetRate = offsetX / width;
      // Pages more than one width away, and a NaN rate (which fails the <= test), get the fixed
      // side scale and alpha.
      if (offsetRate < -1.0f || !(offsetRate <= 1.0f)) {
        page.setScaleX(SIDE_SCALE);
        page.setScaleY(SIDE_SCALE);
        page.setAlpha(sideAlpha);
        return;
      }
      if (offsetRate <= 1.0f) {
        // Both values interpolate linearly with distance from center. At rate 0 the scale is 1.0
        // and alpha 1.0; at rate 0.5 the scale is 0.1*0.5+0.9 = 0.95 and alpha 0.5+0.5*0.5 = 0.75;
        // at rate 1 they are 0.9 and 0.5.
        float scaleFactor = (1 - SIDE_SCALE) * (1 - Math.abs(offsetRate)) + SIDE_SCALE;
        page.setScaleX(scaleFactor);
        page.setScaleY(scaleFactor);
        page.setAlpha(sideAlpha + (1 - Math.abs(offsetRate)) * (1.0f - sideAlpha));
      }
    }
  }

  /**
   * Pages over the activity's own deviceTypes list reference, so when the list is cleared or
   * refilled in place, notifyDataSetChanged picks up the change.
   */
  static class DeviceTypePagerAdapter
      extends PagerAdapter {

    /**
     * Missing or failed images show the default icon, and images are cached in memory only and
     * decoded as RGB_565.
     */
    public DeviceTypePagerAdapter(Context context, List<FeatureConfig> data) {
      this.context = context;
      this.deviceTypes = data;
      int boxId = R.drawable.default_icon;
      imageOptions = new DisplayImageOptions.Builder()
          .showImageForEmptyUri(boxId)
          .showImageOnFail(boxId)
          .cacheInMemory(true)
          .cacheOnDisk(false)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .build();
    }

    private Context context;
    private List<FeatureConfig> deviceTypes;
    private DisplayImageOptions imageOptions;

    /**
     * The id string picks the background drawable; "7" and any id not listed keep the default
     * icon.
     */
    private int getDeviceTypeIcon(String id) {
      int resId = R.drawable.new_select_device_type_icon_default;
      if ("7".equals(id)) {
      } else if ("5".equals(id)) {
        resId = R.drawable.new_select_device_type_icon_high_resolution;
      } else if ("3".equals(id)) {
        resId = R.drawable.new_select_device_type_icon_big_memory;
      } else if ("0".equals(id)) {
        resId = R.drawable.new_select_device_type_icon_nor;
      }
      return resId;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
      if (object != null && object instanceof View) {
        parent.removeView((View) object);
      }
    }

    @Override
    public int getCount() {
      return (deviceTypes == null ? 0 : deviceTypes.size());
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      // instantiateItem returns the page view itself as its key, so identity comparison is enough.
      return (arg0 == arg1);
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
      View convertView = LayoutInflater.from(context).inflate(R.layout.viewpager_select_device_type_item, parent,
          false);
      View backgroundView = convertView.findViewById(R.id.backgroundView);
      LinearLayout featureLay = (LinearLayout) convertView.findViewById(R.id.featureLay);
      ImageView flagImage = (ImageView) convertView.findViewById(R.id.flagImage);
      TextView typeNameView = (TextView) convertView.findViewById(R.id.typeName);
      TextView resView = (TextView) convertView.findViewById(R.id.resolution);

      if (position < deviceTypes.size()) {
        FeatureConfig dt = deviceTypes.get(position);
        ImageDisplayUtils.displayImage("drawable://" + getDeviceTypeIcon(dt.id), (ImageView) backgroundView,
            imageOptions);

        int featureIndex = 0;
        List<FeatureConfig.FeatureItem> features = dt.features;

        typeNameView.setText(dt.name);
        // For enabled types, the "model" feature is skipped, "fenbianlv" fills the resolution
        // text, and every other feature becomes a chip. Disabled types show only the waiting flag.
        if (dt.isEnabled()) {
          while (features != null && featureIndex < features.size()) {
            FeatureConfig.FeatureItem item = features.get(featureIndex);
            if ("model".equals(item.key)) {
            } else if ("fenbianlv".equals(item.key)) {
              resView.setText(item.value);
            } else {
              TextView itemView = (TextView) LayoutInflater.from(context).inflate(
                  R.layout.new_buy_payment_device_feature_item, featureLay, false);
              itemView.setText(item.name);
              featureLay.addView(itemView);
            }
            featureIndex++;
          }
        } else {
          flagImage.setImageResource(R.drawable.new_buy_device_payment_device_wait_img);
          flagImage.setVisibility(View.VISIBLE);
        }
      }
      // The pager requires the page to be added to the parent here; destroyItem removes it again.
      parent.addView(convertView);
      return convertView;
    }
  }

  /**
   * Same page layout as the regular adapter, but each page shows a PluginInfo. An available plugin
   * gets one chip holding its intro text.
   */
  static class ExclusiveTypePagerAdapter
      extends PagerAdapter {

    public ExclusiveTypePagerAdapter(Context context, List<PluginInfo> data) {
      this.context = context;
      this.exclusiveTypes = data;
      int boxId = R.drawable.default_icon;
      imageOptions = new DisplayImageOptions.Builder()
          .showImageForEmptyUri(boxId)
          .showImageOnFail(boxId)
          .cacheInMemory(true)
          .cacheOnDisk(false)
          .bitmapConfig(Bitmap.Config.RGB_565)
          .build();
    }

    private Context context;
    private List<PluginInfo> exclusiveTypes;
    private DisplayImageOptions imageOptions;

    private int getExclusiveTypeIcon(String id) {
      int resId = R.drawable.new_select_device_type_icon_default;
      if ("7".equals(id)) {
      } else if ("5".equals(id)) {
        resId = R.drawable.new_select_device_type_icon_high_resolution;
      } else if ("3".equals(id)) {
        resId = R.drawable.new_select_device_type_icon_big_memory;
      } else if ("0".equals(id)) {
        resId = R.drawable.new_select_device_type_icon_nor;
      }
      return resId;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
      if (object != null && object instanceof View) {
        parent.removeView((View) object);
      }
    }

    @Override
    public int getCount() {
      return (exclusiveTypes == null ? 0 : exclusiveTypes.size());
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      return (arg0 == arg1);
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
      View convertView = LayoutInflater.from(context).inflate(R.layout.viewpager_select_device_type_item, parent,
          false);
      View backgroundView = convertView.findViewById(R.id.backgroundView);
      LinearLayout featureLay = (LinearLayout) convertView.findViewById(R.id.featureLay);
      ImageView flagImage = (ImageView) convertView.findViewById(R.id.flagImage);
      TextView typeNameView = (TextView) convertView.findViewById(R.id.typeName);
      TextView resView = (TextView) convertView.findViewById(R.id.resolution);

      if (position < exclusiveTypes.size()) {
        PluginInfo pi = exclusiveTypes.get(position);
        ImageDisplayUtils.displayImage("drawable://" + getExclusiveTypeIcon(pi.id), (ImageView) backgroundView,
            imageOptions);
        typeNameView.setText(pi.name);
        if (pi.isAvailable()) {
          TextView itemView = (TextView) LayoutInflater.from(context).inflate(
              R.layout.new_buy_payment_device_feature_item, featureLay, false);
          itemView.setText(pi.intro);
          featureLay.addView(itemView);
        } else {
          flagImage.setImageResource(R.drawable.new_buy_device_payment_device_wait_img);
          flagImage.setVisibility(View.VISIBLE);
        }
      }
      parent.addView(convertView);
      return convertView;
    }

  }

  private void initViewPager() {
    try {
      viewPager = (ViewPager) findViewById(R.id.viewPager);
      dotLayout = (LinearLayout) findViewById(R.id.viewPager_dot);
      ScalePageTransformer cpt = new ScalePageTransformer();
      // Passing true reverses the drawing order, so the transformer's scaled side pages draw in
      // that order.
      viewPager.setPageTransformer(true, cpt);
      ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int index) {
          // Repeated selection of the page already handled is only logged, so the package fragment
          // is not reloaded and the voucher not cleared twice.
          if (index != selectedPageIndex) {
            updateUIWhenDeviceTypeChange(index);
          } else {
            Logger.error(TAG, "cancel page selected");
          }
        }

        @Override
        public void onPageScrolled(
            int arg0,
            float arg1,
            int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
      };
      viewPager.addOnPageChangeListener(listener);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs getVoucherListFromNet(true) on a new thread, which makes a single attempt. When isReload
   * is set, it then recomputes the selection on the UI thread. The call returns at once while a
   * load is marked in progress.
   */
  private void reloadVouchers(final boolean isReload) {
    Logger.error(TAG, "reloadVoucherList");
    if (loadingVouchers) {
      return;
    }
    // The flag is set before the thread starts, so a second call made before the worker begins
    // still returns early; getVoucherListFromNet clears it in its finally block.
    loadingVouchers = true;
    new Thread(new Runnable() {
      @Override
      public void run() {
        getVoucherListFromNet(true);
        if (isReload) {
          // onSelectionChanged updates views, so it is posted to the UI thread after the load
          // returns.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              onSelectionChanged();
            }
          });
        }
      }
    }).start();
  }

  /**
   * Clamps buyNum to 1..DEFAULT_BUY_NUM before showing it. With DEFAULT_BUY_NUM at 1, a plus click
   * (2) and a minus click (0) both end at 1.
   */
  private synchronized void updateBuyNumText() {
    if (buyNumEdit != null) {
      if (buyNum <= 0) {
        buyNum = DEFAULT_BUY_NUM;
      }
      if (buyNum > DEFAULT_BUY_NUM) {
        buyNum = DEFAULT_BUY_NUM;
      }
      buyNumEdit.setText(String.valueOf(buyNum));
    }
  }

  private void updateMenuSelection(int index) {
    for (int i = 0; i < menuViews.length; i++) {
      if (i == index) {
        menuTextViews[i].setSelected(true);
        menuLineViews[i].setVisibility(View.VISIBLE);
      } else {
        menuTextViews[i].setSelected(false);
        menuLineViews[i].setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Uses startActivityForResult with REQUEST_CODE_SELECT so the caller receives this screen's
   * result. buildPayIntent from the base class adds the purchase extras.
   */
  public static void start(Activity context) {
    if (context == null)
      return;
    try {
      Intent intent = buildPayIntent(new Intent(context, FreeBuyPaymentActivity.class),
          String.valueOf(11), "");
      context.startActivityForResult(intent, REQUEST_CODE_SELECT);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected static final int REQUEST_CODE_SELECT = 1;

  private static void startWithGame(Activity context, String deviceType, String gameId) {
    if (context == null)
      return;
    try {
      Intent intent = new Intent(context, FreeBuyPaymentActivity.class);
      // The extras are put before buildPayIntent receives the intent.
      intent.putExtra("subject_dev_type", deviceType);
      intent.putExtra("game_id", gameId);
      intent = buildPayIntent(intent, String.valueOf(11), "");
      context.startActivityForResult(intent, REQUEST_CODE_SELECT);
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
   * Records the page, points the package fragment at the chosen type, marks the matching dot, then
   * clears the voucher and shows a zero price. An index outside the list throws and is caught,
   * leaving the later steps undone.
   */
  private void updateUIWhenDeviceTypeChange(int index) {
    try {
      Logger.error(TAG, "updateUIWhenDeviceTypeChange:" + index);
      int count = 0;
      selectedPageIndex = index;
      if (selectedTab == 0) {
        count = deviceTypeAdapter.getCount();
        selectedDeviceType = deviceTypes.get(index);
        // Regular types always reload with the type string "11" plus the type's id, while
        // exclusive types pass their own type and devType.
        packageFragment.reloadByDeviceType(String.valueOf(11), selectedDeviceType.id);
      } else if (1 == selectedTab) {
        count = exclusiveTypeAdapter.getCount();
        selectedExclusiveType = exclusiveTypes.get(index);
        packageFragment.reloadByDeviceType(selectedExclusiveType.type, selectedExclusiveType.devType);
      }
      for (int i = 0; i < count; i++) {
        if (i == index) {
          dotViews[i].setSelected(true);
        } else {
          dotViews[i].setSelected(false);
        }
      }

      selectedVoucher = null;
      updatePriceView(null, null);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates each adapter once over the shared list and notifies it on later calls, then sets it on
   * the pager again and rebuilds the dots for the current list size.
   */
  private void refreshPager() {
    try {
      if (selectedTab == 0) {
        if (deviceTypeAdapter == null) {
          deviceTypeAdapter = new DeviceTypePagerAdapter(getApplicationContext(), deviceTypes);
        } else {
          deviceTypeAdapter.notifyDataSetChanged();
        }
        createDots(deviceTypes.size());
        viewPager.setAdapter(deviceTypeAdapter);
      } else if (1 == selectedTab) {
        if (exclusiveTypeAdapter == null) {
          exclusiveTypeAdapter = new ExclusiveTypePagerAdapter(getApplicationContext(), exclusiveTypes);
        } else {
          exclusiveTypeAdapter.notifyDataSetChanged();
        }
        createDots(exclusiveTypes.size());
        viewPager.setAdapter(exclusiveTypeAdapter);
      }
      // Resets to page 0 and calls the update directly, so the package list and dots follow page 0
      // even if the pager sends no page-selected callback.
      selectedPageIndex = 0;
      viewPager.setCurrentItem(selectedPageIndex);
      updateUIWhenDeviceTypeChange(selectedPageIndex);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * With no product, both lines read 0. A voucher marked changed shows "?" for the discount;
   * otherwise the discount is subtracted with BigDecimal.
   */
  private void updatePriceView(ProductInfo product, PriceRule voucher) {
    try {
      String minusDes = getString(R.string.minus_voucher_value);
      String realDes = getString(R.string.real_pay_value);
      if (product != null) {
        float price = calculatePrice(product);
        if (voucher == null) {
          minusVoucherView.setText(String.format(minusDes, "0"));
          String payFormat = PackageListAdapter.formatPrice(price, false);
          realPayView.setText(String.format(realDes, payFormat));
        } else {
          if (voucher.isChanged()) {
            minusVoucherView.setText(String.format(minusDes, "?"));
            String payFormat = PackageListAdapter.formatPrice(price, false);
            realPayView.setText(String.format(realDes, payFormat + " - ?"));
          } else {
            minusVoucherView.setText(String.format(minusDes, voucher.content));
            // voucher.content must parse as a number; if it does not, the exception is caught and
            // both lines keep their previous text. Example: price 30.0 and content "10" show 20;
            // content "50" gives a negative result, so 0 is shown.
            BigDecimal vp = new BigDecimal(voucher.content);
            BigDecimal ppip = new BigDecimal(price);
            if (ppip.subtract(vp).floatValue() > 0) {
              realPayView.setText(String.format(realDes, PackageListAdapter.formatPrice(ppip.subtract(vp).floatValue(), false)));
            } else {
              // 优惠超出费用，无需支付
              realPayView.setText(String.format(realDes, "0"));
            }
          }
        }
      } else {
        minusVoucherView.setText(String.format(minusDes, "0"));
        realPayView.setText(String.format(realDes, "0"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setLoadingState(boolean isBusy) {
    // When entering a busy state with a voucher chosen, the list is reloaded in the background
    // without recomputing the match. The choice is cleared either way.
    if (isBusy) {
      if (selectedVoucher != null) {
        reloadVouchers(false);
      }
      selectedVoucher = null;
    }
  }

  @Override
  public void getVoucherListFromNet(boolean isReload) {
    Logger.error(TAG, "getVoucherListFromNet isReload=" + isReload);
    // The counter runs down to 0 inclusive, so isReload gives one attempt and otherwise up to five
    // (4, 3, 2, 1, 0).
    int count = (isReload ? 0 : 4);
    loadingVouchers = true;
    try {
      while (count >= 0) {
        try {
          String vouchersJson = ServerApi.getVoucher();
          Logger.error(TAG, "get voucher data=" + vouchersJson);
          // The list is replaced by an empty one before every attempt. Any attempt that fails or
          // returns no goods leaves it empty rather than holding the previous contents.
          vouchers = new ArrayList<PriceRule>();
          if (TextUtils.isEmpty(vouchersJson)) {
            count--;
            continue;
          }
          JSONObject json = new JSONObject(vouchersJson);
          String code = json.getString("code");
          if ("200".equals(code)) {
            JSONObject jsonData = JsonUtils.getJsonObject("ret", json);
            JSONArray jsonArray = JsonUtils.getJsonArray("goods_list", jsonData);
            // A success response with an empty or missing goods_list still ends the loop, leaving
            // vouchers empty.
            if (jsonArray != null && jsonArray.length() > 0) {
              List<PriceRule> loaded = new ArrayList<PriceRule>();
              for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = (JSONObject) jsonArray.opt(i);
                PriceRule vouchersInfo = PriceRule.parse(this.TAG, jo);
                if (vouchersInfo == null)
                  continue;
                loaded.add(vouchersInfo);
              }
              // The list is sorted before it is assigned, so a reader on the UI thread sees either
              // the old reference or a complete, sorted list.
              PriceRule.sortRules(loaded);
              vouchers = loaded;
            }
            break;
          } else if ("5002".equals(code)) {
            return;
          } else {
            count--;
            continue;
          }
        } catch (Exception e) {
          e.printStackTrace();
          count--;
        }
      }
    } finally {
      loadingVouchers = false;
    }
  }

  @Override
  public void onSelectionChanged() {
    try {
      selectedVoucher = null;
      ProductInfo product = getSelectedPackage();
      if (product != null) {
        float amount = calculatePrice(product);
        selectedVoucher = PriceRule.findMatch(vouchers, amount);
      }
      updatePriceView(product, selectedVoucher);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void handleMessage(Message msg) {
    try {
      // Messages that arrive after the activity has become invalid are dropped, so no view of a
      // dead screen is touched.
      if (NetworkUtils.isActivityInvalid(this)) {
        return;
      }
      switch (msg.what) {
      case 1:
        hideLoading();
        // Case 1 shows the tab menu only when both lists have entries. With one list it hides the
        // menu and opens that list's tab, and with neither it shows the empty state.
        if (deviceTypes != null && deviceTypes.size() > 0
            && exclusiveTypes != null && exclusiveTypes.size() > 0) {
          menuLayout.setVisibility(View.VISIBLE);
          selectedTab = 0;
          updateMenuSelection(selectedTab);
          refreshPager();
        } else {
          menuLayout.setVisibility(View.GONE);
          if (deviceTypes != null && deviceTypes.size() > 0) {
            selectedTab = 0;
            updateMenuSelection(selectedTab);
            refreshPager();
          } else if (exclusiveTypes != null && exclusiveTypes.size() > 0) {
            selectedTab = 1;
            updateMenuSelection(selectedTab);
            refreshPager();
          } else {
            loadAnimView.showEmpty();
          }
        }
        break;
      case 2:
        // Case 2 shows the failure view with retry, and the toast uses the server's text when the
        // message carries one.
        loadAnimView.showFailView();
        String msgStr = null;
        if (msg.obj != null) {
          msgStr = (String) msg.obj;
          Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
        }
        break;
      case 3:
        hideLoading();
        // Case 3 hides the tab menu and uses only the exclusive list, without setting a pager
        // adapter.
        menuLayout.setVisibility(View.GONE);
        if (exclusiveTypes != null && exclusiveTypes.size() > 0) {
          selectedTab = 1;
          updateUIWhenDeviceTypeChange(0);

          Logger.error(TAG, "updateUIWhenDeviceTypeChange:" + 0);
          // These lines set the page, the exclusive type, the fragment's type and a cleared price
          // themselves, so they hold even if the update call above stops early.
          selectedPageIndex = 0;
          selectedExclusiveType = exclusiveTypes.get(selectedPageIndex);
          packageFragment.reloadByDeviceType(selectedExclusiveType.type, selectedExclusiveType.devType);

          selectedVoucher = null;
          updatePriceView(null, null);
        } else {
          loadAnimView.showEmpty();
        }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Logger.error(TAG, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
    // A child result of 1, from any request, is passed up to this screen's caller as 103, and the
    // screen closes.
    switch (resultCode) {
    case 1:
      setResult(103, intent);
      finish();
      break;
    }

    switch (requestCode) {
    case 106:
      // A 100 result from the voucher picker (request 106) takes the picked voucher, or keeps the
      // current one if no extra came back. The flag stops the following onResume from replacing it
      // with an automatic match.
      if (resultCode == 100) {
        voucherResultReturned = true;
        if (intent.hasExtra("select_voucher")) {
          selectedVoucher = (PriceRule) intent.getSerializableExtra("select_voucher");
        }
        updatePriceView(getSelectedPackage(), selectedVoucher);
      }
      break;
    }

    // The base class still sees every result after this screen's own handling.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onClick(View v) {
    try {
      switch (v.getId()) {
      case R.id.head_back:
        finish();
        break;
      case R.id.selectVoucher:
        ProductInfo product = getSelectedPackage();
        if (product == null) {
          Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
          return;
        }
        // Request code 106 routes the picker's answer to the 106 case in onActivityResult.
        SelectVoucherActivity.start(this, product, deviceIdList, 106, buyNum);
        break;
      case R.id.addNumView:
        // Both count buttons change buyNum, clamp it and recompute the voucher match inside one
        // lock on the edit field.
        synchronized (buyNumEdit) {
          buyNum++;
          updateBuyNumText();
          onSelectionChanged();
        }
        break;
      case R.id.minusNumView:
        synchronized (buyNumEdit) {
          buyNum--;
          updateBuyNumText();
          onSelectionChanged();
        }
        break;
      case R.id.pay_now:
        final int index = selectedTab;
        if (0 == index) {
          Logger.error(TAG, "常规购买");
          FeatureConfig dt = getSelectedDeviceType();
          if (dt == null) {
            Toast.makeText(getApplicationContext(), R.string.please_choice_device_type, Toast.LENGTH_SHORT).show();
            return;
          }
          // A disabled type shows its tag text when present, and the generic buy_disable message
          // otherwise.
          if (!dt.isEnabled()) {
            if (TextUtils.isEmpty(dt.tag)) {
              Toast.makeText(getApplicationContext(), R.string.buy_disable, Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(getApplicationContext(), dt.tag, Toast.LENGTH_SHORT).show();
            }
            return;
          }

          
          product = getSelectedPackage();
          if (product == null) {
            Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
            return;
          }

          // The inherited deviceType and devTypeId are set before payment starts, so the base
          // class's pay calls use the chosen type.
          deviceType = String.valueOf(11);
          devTypeId = dt.id;
          // With existing device ids, or when buying exactly one device, payWithPackage runs. A
          // count above 1 goes to payBatch, and a count below 1 starts no payment.
          if (!hasDeviceIds() && 1 != buyNum) {
            if (buyNum > 1) {
              payBatch(product, selectedVoucher, buyNum);
            }
            return;
          }
          payWithPackage(product, selectedVoucher);
        }else if (1 == index){
          Logger.error(TAG, "专属购买");
          if (selectedExclusiveType == null) {
            Toast.makeText(getApplicationContext(), R.string.please_choice_device_type, Toast.LENGTH_SHORT).show();
            return;
          }
          product = getSelectedPackage();
          if (product == null) {
            Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
            return;
          }
          PluginInfo pi = selectedExclusiveType;
          // Exclusive purchases take the type and devType of the page shown, instead of the fixed
          // "11" used for regular types.
          deviceType = pi.type;
          devTypeId = pi.devType;
          if (!hasDeviceIds() && 1 != buyNum) {
            if (buyNum > 1) {
              payBatch(product, selectedVoucher, buyNum);
            }
            return;
          }
          payWithPackage(product, selectedVoucher);
        }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_free_buy_device_payment);
    // The check keeps the activity from being registered twice when onCreate runs on an instance
    // already subscribed.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    // The views must exist before loadDeviceTypes runs, because its failure and success messages
    // update the load view, menu and pager.
    readIntentExtras();
    initViews();
    loadDeviceTypes();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters so the bus no longer delivers order events to a destroyed activity.
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The analytics agent's pause and resume calls are paired across the two lifecycle methods.
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
    // Each return to the screen recomputes the automatic voucher, except right after the picker
    // returned a choice; the flag is consumed here either way.
    if (!voucherResultReturned) {
      onSelectionChanged();
    }
    voucherResultReturned = false;
  }

  /**
   * 当有订单被取消后需要刷新优惠券
   */
  @Subscribe(threadMode = ThreadMode.MainThread)
  public void onOrderCancelled(EventData obj) {
    // Delivered on the main thread by the annotation. The reload keeps the current selection
    // display until a later recompute, and it is skipped while another voucher load is running.
    if (obj != null) {
      Logger.error(TAG, "有订单被取消，需要刷新优惠券");
      reloadVouchers(false);
    }
  }

}
