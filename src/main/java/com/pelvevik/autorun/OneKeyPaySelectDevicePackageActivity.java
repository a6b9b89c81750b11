/*
 * Lets the user choose one renewal package for a whole batch of devices, apply a voucher, and go
 * on to OneKeyPaymentActivity. readIntent takes the device list, type and type id from the intent,
 * and DevicePackageFragment shows the packages for that type. onSelectionChanged prices the chosen
 * package as price times device count and picks a voucher with PriceRule.findMatch from the
 * vouchers list. The voucher list is filled by getVoucherListFromNet and reloaded when an
 * EventSource arrives. Request codes 105 and 106 route the replies from the payment and voucher
 * picker screens.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.ProductInfo;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.fragment.DevicePackageFragment;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.umeng.analytics.MobclickAgent;
import com.velmetia.eventinfo.bean.EventSource;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量续费的套餐选择
 * 处理批量续费的时候需要选择对应类型的所有设备
 *
 */
public class OneKeyPaySelectDevicePackageActivity extends BaseSwipeBackActivity implements View.OnClickListener,DevicePackageFragment.PackageSelectListener{
	private static final String logTag = OneKeyPaySelectDevicePackageActivity.class.getSimpleName();

	/**
	 * Key for the serialized ArrayList<DeviceInfo>; OneKeyPaymentActivity reads the same key
	 * because this activity's intent is forwarded to it.
	 */
	public static final String EXTRA_DEVICE_LIST = "device_list";
	
	private View headBackView; // 返回按钮
	private TextView headTitleView; // 标题
	private TextView payNowView; // 马上支付按钮
	private View selectVoucherView; // 选择优惠券的控件
	private View selectBuyNumView; // 选择购买数量
	private TextView minusValueView; // 显示抵用金额
	private TextView realPayView; // 显示实付
	
	private Handler messageHandler;
	
	private FragmentManager fragmentManager;
	
	public String deviceType;
	public String devTypeId;
	private AlertDialog alertDialog = null;
	
	private DevicePackageFragment packageFragment = null;
	/**所有可使用的优惠券*/
	private volatile List<PriceRule> vouchers;
	/**选择的优惠券对象*/
	private PriceRule selectedVoucher = null;
	public ArrayList<DeviceInfo> selectedDevices;
	
	/**
	 * Puts the device list into the intent, lets BasePaymentActivity.buildOnekeyIntent extend it,
	 * and starts for result with request 105.
	 */
	public static void start(Activity activity,ArrayList<DeviceInfo> listDevices, String deviceType, String devtypeId) {
		try {
			Intent intent = new Intent(activity, OneKeyPaySelectDevicePackageActivity.class);
			intent.putExtra(EXTRA_DEVICE_LIST, listDevices);
			intent = BasePaymentActivity.buildOnekeyIntent(intent, listDevices, deviceType, devtypeId);
			activity.startActivityForResult(intent, 105);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set when the voucher picker returns (request 106, result 100). The onResume that follows
	 * then skips onSelectionChanged, which would otherwise reset selectedVoucher and replace the
	 * user's pick with findMatch's. Every onResume clears it again.
	 */
	private boolean skipNextResume = false;
	
	/**
	 * 更新实际付款和抵用券中的金额
	 *
	 */
	private void updateAmountViews(ProductInfo product,PriceRule priceRule) {
		try {
			String minusTemplet = getString(R.string.minus_voucher_value);
			String payTemplet = getString(R.string.real_pay_value);
			if (product != null) {
				float totalValue = calculateTotal(product);
				if(priceRule==null){
					minusValueView.setText(String.format(minusTemplet, 0));
					realPayView.setText(String.format(payTemplet, PackageListAdapter.formatPrice(totalValue, false)));
				}else{
					if(priceRule.isChanged()){
						// 改价的情况下
						minusValueView.setText(String.format(minusTemplet, "?"));
						realPayView.setText(String.format(payTemplet, PackageListAdapter.formatPrice(totalValue, false) + " - ?"));
					}else{
						minusValueView.setText(String.format(minusTemplet, priceRule.content));
						BigDecimal bigPrice = new BigDecimal(priceRule.content);
						BigDecimal realPay = new BigDecimal(totalValue);
						// Clamped at zero. A total of 90 with voucher "100" shows 0, and with "20"
						// shows 70. The result is shown rounded to cents, so 89.7f minus "20" shows 69.7.
						if (realPay.subtract(bigPrice).floatValue() > 0) {
							realPayView.setText(String.format(payTemplet, PackageListAdapter.formatPrice(realPay.subtract(bigPrice).floatValue(), false)));
						} else {
							realPayView.setText(String.format(payTemplet, "0"));
						}
					}
				}
			}else{
				minusValueView.setText(String.format(minusTemplet,0));
				realPayView.setText(String.format(payTemplet, 0));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取设备的个数
	 * @return
	 */
	private int getDeviceCount(){
		if(selectedDevices != null){
			return selectedDevices.size();
		}
		return 0;
	}
	
	/**
	 * 获取总的价格
	 *
	 */
	private float calculateTotal(ProductInfo product) {
		// A package price of 30 with 3 selected devices gives 90; a missing device list gives 0.
		int count = getDeviceCount();
		return  product.getPrice() * count;
	}
	
	private void initHandler() {
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (NetworkUtils.isActivityDestroyed(OneKeyPaySelectDevicePackageActivity.this)) {
						return;
					}
					
					switch (msg.what) {

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * 读取Intent中的数据
	 */
	private void readIntent() {
		// Each field is reset to null first, so a missing extra yields null rather than a stale
		// value. onCreate runs this before initViews because the fragment arguments use deviceType
		// and devTypeId.
		try {
			Intent intent = getIntent();
			deviceType = null;
			if(intent.hasExtra("device_type")){
				// 设备类型
				deviceType = intent.getStringExtra("device_type");
				Logger.e(logTag, "initData  deviceType="+deviceType);
			}
			
			devTypeId = null;
			if(intent.hasExtra("dev_type_id")){
				// 设备类型id
				devTypeId = intent.getStringExtra("dev_type_id");
				Logger.e(logTag, "initData devTypeId="+devTypeId);
			}
			selectedDevices = null;
			if(intent.hasExtra(EXTRA_DEVICE_LIST)){
				selectedDevices = (ArrayList<DeviceInfo>) intent.getSerializableExtra(EXTRA_DEVICE_LIST);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	private void initViews() {
		try {
			headTitleView = (TextView) findViewById(R.id.head_title);
			headBackView = (LinearLayout) findViewById(R.id.head_back);
			selectVoucherView = findViewById(R.id.selectVoucher);
			selectBuyNumView = findViewById(R.id.selectBuyNumLay);
			minusValueView = (TextView) findViewById(R.id.minusVaule);
			realPayView = (TextView) findViewById(R.id.realPayView);
			payNowView = (TextView) findViewById(R.id.pay_now);
			
			headTitleView.setText(R.string.payment_title);
			headBackView.setOnClickListener(this);
			selectVoucherView.setOnClickListener(this);
			// The quantity selector is hidden; quantity here is always the number of selected
			// devices.
			selectBuyNumView.setVisibility(View.GONE);
			payNowView.setText(R.string.create_order);
			payNowView.setOnClickListener(this);
			
			packageFragment = new DevicePackageFragment();
			// The fragment lists packages for the deviceType and devTypeId read by readIntent.
			Bundle extraData = DevicePackageFragment.buildArguments(false, deviceType,devTypeId, true);
			packageFragment.setArguments(extraData);

			fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// Replace whatever is in the fragment_container view with this fragment
			ft.replace(R.id.fragmentContainer, packageFragment);
			ft.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_payment);
		
		// The isRegistered check prevents double registration; registration is what lets
		// onOrderCreated receive EventSource posts.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		
		// The order matters: readIntent must fill the type fields before initViews builds the
		// fragment from them.
		initHandler();
		readIntent();
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		
		// Closes the dialog, if any, so it does not outlive the activity.
		DialogUtils.dismiss(alertDialog);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Except right after the voucher picker, every resume recomputes the suggested voucher
		// from the current package selection.
		if (!skipNextResume) {
			onSelectionChanged();
		} 
		skipNextResume = false;
	}
	
	private volatile boolean loadingVouchers = false;
	
	private void reloadVouchers() {
		Logger.e(logTag, "reloadVoucherList");
		// Skips a reload while getVoucherListFromNet is still running. The flag is set here
		// before the thread starts and cleared when getVoucherListFromNet finishes.
		if (loadingVouchers) {
			return;
		}
		loadingVouchers = true;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Cleared before the reload so that a voucher just spent on an order is not kept
				// as the selection.
				selectedVoucher = null;
				getVoucherListFromNet(true);
			}
		}).start();
	}
	
	/**
	 * 这里订单创建使用了优惠券，需要重新获取优惠券列表
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onOrderCreated(EventSource event) {
		if (event != null) {
			Logger.e(logTag, "批量续费创建订单成功，且使用了优惠券，需要更新优惠券列表");
			reloadVouchers();
		}
	}

	@Override
	public void getVoucherListFromNet(boolean isReload) {
		// 从服务器获取优惠券数据
		Logger.e(logTag, "getVoucherListFromNet isReload=" + isReload);
		
		// A reload makes exactly one attempt (count 0); otherwise up to five are made, counting 4
		// down to 0. "200" and "5002" end the loop early, while other codes, empty replies and
		// exceptions each use up one attempt.
		int count = isReload ? 0 : 4;
		// Also set here for callers that reach this method without going through reloadVouchers.
		loadingVouchers = true;
		try {
			while (count >= 0) {
				try {
					String result = ServerApi.getVoucher();
					Logger.e(logTag, "get voucher data=" + result);
					// Replaced by an empty list at the start of each attempt, so after "5002" or
					// exhausted attempts the list is empty rather than stale.
					vouchers = new ArrayList<PriceRule>();
					
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonObject = new JSONObject(result);
						String errCode = jsonObject.getString("code");
						if ("200".equals(errCode)) {
							JSONObject retJson = JsonUtils.getJSONObject("ret", jsonObject);
							JSONArray goodsList = JsonUtils.getJSONArray("goods_list", retJson);
							
							if (goodsList != null && goodsList.length() > 0) {
								List<PriceRule> loaded = new ArrayList<PriceRule>();
								// 将PriceRule过滤一下，过滤掉无效无法使用的优惠券
								for (int i = 0 ; i < goodsList.length(); i++) {
									JSONObject rule = (JSONObject) goodsList.opt(i);
									PriceRule priceRule = PriceRule.parse(logTag, rule);
									if (priceRule != null) {
										loaded.add(priceRule);
									}
								}
								// Sorted with PriceRule.sortRules before being published, so
								// findMatch in onSelectionChanged always sees the sorted list.
								PriceRule.sortRules(loaded);
								// The finished list replaces the field in one write rather than
								// being filled in place, so a main-thread reader of the volatile
								// field gets either the empty list or the complete one.
								vouchers = loaded;
							}
							break;
						} else if ("5002".equals(errCode)) {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				--count;
			} // end of while
		} finally {
			// In finally, so reloadVouchers can start again even when an exception escapes the
			// loop.
			loadingVouchers = false;
		}
	}

	@Override
	public void onSelectionChanged() {
		try {
			// 设置前要将数据清空
			selectedVoucher = null;
			ProductInfo selectedItem = packageFragment.getSelectedItem();
			if(selectedItem != null){
				// 找到适合的优惠券
				float totalPay = calculateTotal(selectedItem);
				// findMatch is given the whole batch total (for example 30 × 3 = 90), not the
				// single package price.
				selectedVoucher = PriceRule.findMatch(vouchers, totalPay);
			}
			updateAmountViews(selectedItem,selectedVoucher);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.e(logTag, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
		// Result 1, for any request code, is passed up as 103 and closes this screen too.
		if (resultCode == 1) {
			setResult(103, data);
			finish();
		} else if (requestCode == 106 && resultCode == 100) {
			// 设置标志
			skipNextResume = true;
			// If the picker returns without select_voucher, selectedVoucher keeps its previous
			// value.
			if (data.hasExtra("select_voucher")) {
				selectedVoucher = (PriceRule) data.getSerializableExtra("select_voucher");
			} 
			ProductInfo selectedDevicePackage = null;
			if (packageFragment != null) {
				selectedDevicePackage = packageFragment.getSelectedItem();
			}
			updateAmountViews(selectedDevicePackage,selectedVoucher);
		} else if (requestCode == 105 && resultCode == 103) {
			setResult(103, data);
			Logger.e(logTag, "支付成功，关闭批量充值套餐选择界面");
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back: 
			{
				finish();
			}break;
			
			case R.id.pay_now: { // 马上支付
				ProductInfo selectedDevicePackage = packageFragment.getSelectedItem();
				if(selectedDevicePackage == null){
					Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return ;
				}
				
				// Hands over this activity's own intent, which start retargets; the device list
				// and type extras travel with it alongside the package and voucher.
				OneKeyPaymentActivity.start(this, getIntent(), selectedDevicePackage ,selectedVoucher);
			}
			break;
			
			case R.id.selectVoucher: { // 选择优惠券
				ProductInfo product = packageFragment.getSelectedItem();
				if (product == null) {
					Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return;
				}
				// Opens the voucher picker with request 106; its reply is handled in
				// onActivityResult.
				SelectVoucherActivity.start(this,product,selectedDevices,106);
			}
			break;
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
