/*
 * Shows a payment screen: a package list fragment, an optional purchase quantity, a voucher and
 * the amounts that follow from them. It then hands the chosen product and voucher to the base
 * class's payWithPackage or payBatch. The price is the product's price times a device count, which
 * is 1 when device IDs exist and otherwise buyNum. onSelectionChanged matches a voucher to that
 * price with PriceRule.findMatch, and updateAmounts shows the discount and the amount to pay.
 * Vouchers come from ServerApi.getVoucher, with retries, on a background thread; the
 * loadingVouchers flag stops overlapping loads. A cancelled-order event on EventBus and the start
 * of loading both cause a reload.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventData;
import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.ProductInfo;
import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.fragment.DevicePackageFragment;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentActivity extends BasePaymentActivity implements View.OnClickListener, DevicePackageFragment.PackageSelectionListener{
	
	private final String TAG = PaymentActivity.class.getSimpleName();
	private Handler handler3;
	private FragmentManager fragmentManager;
	
	private TextView titleView;
	private View backView;
	
	/** 优惠券点击区域 */
	private View voucherView;
	/** 购买数量行的视图 */
	private View buyNumLayout;
	private View addNumButton;
	private View minusNumButton;
	private EditText buyNumEdit;
	private TextView buyNumDesc;
	private TextView minusValueView;
	private TextView realPayView;
	private View payNowButton;

	/** 套餐列表 */
	private DevicePackageFragment packageFragment = null;
	/** 优惠券列表 */
	private volatile List<PriceRule> vouchers;
	
	/** 当前选择的优惠券 */
	private PriceRule selectedVoucher = null;
	
	/** 购买数量 */
	private int buyNum = 0;
	/** 购买数量的最大值 */
	private final int maxBuyNum = AppConfig.getMaxRetryCount();
	/** 标识是否是从选择优惠券返回的，如果是，则不需要查一遍优惠券。*/
	private boolean voucherReturned = false;
	/** 标识是否正在加载优惠券列表。只有加载结束之后，才能使用优惠券列表。*/
	private volatile boolean loadingVouchers = false;

	/**
	 * 获取设备数量
	 * @return
	 */
	private int getDeviceIdCount(){
		//如果已存在设备ID
		if(hasDeviceIds()){
			// When device IDs are present the price is for one unit, whatever buyNum holds.
			return 1;
		}
		//否则，按照购买数量计算
		return buyNum;
	}
	
	/**
	 * 读取Intent参数
	 */
	private void readIntentExtras(){
		try {
			getIntent();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 根据包月价格，计算最终价格
	 * @param product
	 * @return
	 */
	private float calculatePrice(ProductInfo product){
		// Float product of unit price and count; for example, 9.9 with buyNum 3 gives about 29.7.
		float price = product.getPrice() * getDeviceIdCount();
		return price;
	}
	
	private void initHandler(){
    	handler3 = new Handler(){
			@Override
			public void handleMessage(Message message) {
				try {
					if(NetworkUtils.isActivityFinished(PaymentActivity.this)){
						return;
					}
					int what = message.what;
				} catch (Exception e) {e.printStackTrace();}
			}
		};
    }
	
	/**
	 * 初始化视图
	 */
	private void initViews(){
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backView = (LinearLayout) findViewById(R.id.head_back);
			voucherView = (View) findViewById(R.id.selectVoucher);
			buyNumLayout = (View) findViewById(R.id.selectBuyNumLay);
			addNumButton = (View) findViewById(R.id.addNumView);
			minusNumButton = (View) findViewById(R.id.minusNumView);
			buyNumEdit = (EditText) findViewById(R.id.buyNumView);
			minusValueView = (TextView) findViewById(R.id.minusVaule);
			buyNumDesc = (TextView) findViewById(R.id.buyNumDes);
			realPayView = (TextView) findViewById(R.id.realPayView);
			payNowButton = (View) findViewById(R.id.pay_now);
			
			titleView.setText(R.string.payment_title);
			backView.setOnClickListener(this);
			voucherView.setOnClickListener(this);
			addNumButton.setOnClickListener(this);
			minusNumButton.setOnClickListener(this);
			payNowButton.setOnClickListener(this);

			// The quantity row shows only when there are no device IDs; otherwise buyNum is 0 and
			// getDeviceIdCount returns 1 anyway.
			boolean showBuyNumLay = !hasDeviceIds();
			if(showBuyNumLay){
				buyNumLayout.setVisibility(View.VISIBLE);
				// 生成提示文字
				String desc = String.format(getString(R.string.buy_device_max_num), maxBuyNum);
				buyNumDesc.setText(desc);
				// Starts at 1 and goes through clampBuyNum so the edit text shows the value.
				buyNum = 1;
				clampBuyNum();
			}else {
				buyNum = 0;
				buyNumLayout.setVisibility(View.GONE);
			}

			//添加套餐列表
			packageFragment = new DevicePackageFragment();
			// The fragment is told whether quantities are shown, plus the device type fields held
			// by the base class.
			Bundle bundle = DevicePackageFragment.buildArguments(showBuyNumLay, deviceType, devTypeId, false);
			packageFragment.setArguments(bundle);

			fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fragmentContainer, packageFragment);
			transaction.commit();

		} catch (Exception e) {e.printStackTrace();} 
	}
	
	/**
	 * 重新加载优惠券列表
	 * @param refreshSelection
	 */
	private void reloadVouchers(final boolean refreshSelection){
		Logger.e(TAG, "reloadVoucherList");
		// Only one load runs at a time; the flag is set here, before the thread starts, so a
		// second call made right after is also turned away.
		if(loadingVouchers){return;}
		loadingVouchers = true;

		new Thread(new Runnable() {
			public void run() {
				
				//从网络加载优惠券列表
				getVoucherListFromNet(true);

				// When refreshSelection is set, the voucher is matched again on the UI thread once
				// loading is done, because onSelectionChanged touches views.
				if (refreshSelection) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//刷新显示
							onSelectionChanged();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 限制购买数量
	 */
	private synchronized void clampBuyNum(){
		// Keeps buyNum between 1 and maxBuyNum and writes it to the edit text; for example,
		// pressing minus at 1 gives 0, which is raised back to 1.
		if (buyNumEdit != null) {
			if (buyNum <= 0) {
				// 至少为1
				buyNum = 1;
			}
			if (buyNum > maxBuyNum) {
				// 不能超过最大值
				buyNum = maxBuyNum;
			}
			buyNumEdit.setText(String.valueOf(buyNum));
		}
	}
	
	/**
	 * 创建本Activity, 带回传数据intent的
	 * 
	 * @param activity
	 * @param deviceType
	 * @param packageType
	 * @param intent
	 */
	public static void startWithIntent(Activity activity, String deviceType, 
			String packageType, Intent intent) {
		try {
			// A caller's intent is reused so its extras travel with it; only its target class is
			// changed.
			if(intent == null){
				intent = new Intent(activity, PaymentActivity.class);
			}else {
				intent.setClass(activity, PaymentActivity.class);
			}
			// Request code 105 sends this activity's result back to the caller's onActivityResult.
			intent = BasePaymentActivity.buildPayIntent(intent, deviceType, packageType);
			//启动Activity, 有回传数据
			activity.startActivityForResult(intent, 105);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 创建本Activity - 单个设备使用。注意，启用带回传数据的启动方式
	 * 
	 * @param activity
	 * @param deviceType
	 * @param packageType
	 * @param deviceId
	 */
	public static void start15(Activity activity, String deviceType, 
			String packageType, String deviceId) {
		try {
			Intent intent = new Intent(activity, PaymentActivity.class);
			// Single-device form: the device ID goes into the intent, so hasDeviceIds makes the
			// price for one unit.
			intent = BasePaymentActivity.buildSingleDeviceIntent(intent, deviceId, deviceType, packageType);
			activity.startActivityForResult(intent, 105);//启动Activity, 有回传数据
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新最终的显示金额
	 * @param product
	 * @param voucher
	 */
	private void updateAmounts(
			ProductInfo product, PriceRule voucher){
		try {
			String minusValue = getString(R.string.minus_voucher_value);
			String realPay = getString(R.string.real_pay_value);
			// With no product selected, both amounts are shown as 0.
			if(product != null){
				float price = calculatePrice(product);
				if(voucher == null){
					// With no voucher, the discount is 0 and the full price is due.
					String content = String.format(minusValue, 0);
					minusValueView.setText(content);
					
					content = String.format(realPay, PackageListAdapter.formatPrice(price, false));
					realPayView.setText(content);
					
				}else {
					//显示内容
					if(voucher.isChanged()){
						// A voucher marked as changed shows "?" for the discount and "price - ?"
						// for the total.
						String content = String.format(minusValue, "?");
						minusValueView.setText(content);
						
						content = String.format(realPay, PackageListAdapter.formatPrice(price, false) + " - ?");
						realPayView.setText(content);
					}else {
						String content = String.format(minusValue, voucher.content);
						minusValueView.setText(content);
						
						// The voucher content is parsed as a decimal amount and subtracted from
						// the price.
						BigDecimal minus = new BigDecimal(voucher.content);
						BigDecimal priceBig = new BigDecimal(price);
						BigDecimal realAmount = priceBig.subtract(minus);
						// A discount at or above the price shows 0; for example, price 30 and
						// content "50" give -20, shown as "0".
						if(realAmount.floatValue() > 0){
							content = String.format(realPay, PackageListAdapter.formatPrice(realAmount.floatValue(), false));
						}else {
							content = String.format(realPay, "0");
						}
						realPayView.setText(content);
					}
				}
			}else {
				String content = String.format(minusValue, 0);
				minusValueView.setText(content);
				
				content = String.format(realPay, 0);
				realPayView.setText(content);
			}

		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	public void setLoadingState(boolean isLoading){
		// When loading starts, a voucher already picked is dropped, and if there was one the list
		// is loaded again without re-matching.
		if(isLoading){
			//在加载之前，如果已经选择了优惠券，则取消
			if (this.selectedVoucher != null) {
				//重新加载
				reloadVouchers(false);
			} 
			this.selectedVoucher = null;
		}
	}

	@Override
	public void onPayCancelled() {}
	@Override
	public void onPayFailed2() {}
	@Override
	public void onPaySucceeded() {}
	
	/**
	 *  从网络获取代金券列表
	 */
	@Override
	public void getVoucherListFromNet(boolean isReload) {
		Logger.e(TAG, "getVoucherListFromNet isReload=" + isReload);
		// A reload tries once (retryCount 0); any other call tries up to five times, since the
		// loop runs while retryCount is 0 or more.
		int maxCount = isReload? 0 : 4;
		int retryCount = maxCount;

		//标记正在读取优惠券列表
		this.loadingVouchers = true;
		try {
			while (retryCount >= 0) {
				try {
					//获取数据
					String jsonArray = ServerApi.getVoucher();
					Logger.e(TAG, "get voucher data=" + jsonArray);
					
					// The list is replaced by an empty one at the start of every attempt, so a
					// failed last attempt leaves it empty, not stale.
					this.vouchers = new ArrayList<PriceRule>();

					// An empty response counts as a failed try.
					if (TextUtils.isEmpty(jsonArray)) {
						retryCount--;
						//重试
						continue;
					}
					
					JSONObject object = new JSONObject(jsonArray);
					String code = object.getString("code");
					// With code 200 the loop stops even if goods_list is missing or empty; the
					// list is then left empty.
					if ("200".equals(code)) {
						JSONArray array = JsonUtils.getJSONArray(
								"goods_list", JsonUtils.getJSONObject("ret", object));
						if (array != null && array.length() > 0) {
							List<PriceRule> loaded = new ArrayList<PriceRule>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject info = (JSONObject) array.opt(i);
								PriceRule voucher = PriceRule.parse(TAG, info);
								if(voucher != null){
									//添加到列表中
									loaded.add(voucher);
								}
							}
							//对列表排序
							PriceRule.sortRules(loaded);
							// The parsed vouchers, sorted by PriceRule.sortRules, take the place
							// of the empty list only when at least one entry was present.
							this.vouchers = loaded;
						}
						break;
					} else {
						// Code 5002 ends the loop without a retry; any other code uses up a try.
						if ("5002".equals(code) == false) {
							retryCount--;
							//重试
							continue;
						}else {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse or network exception uses up a try, just like an empty response.
					retryCount--;
					//重试
					continue;
				}
			}
		}finally{
			//标记优惠券列表已经读取完成
			this.loadingVouchers = false;
		}
	}
	
	// 订单通知事件
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onOrderCanceled(EventData eventData) {
		// Any non-null event causes a reload, without re-matching the voucher.
		if (eventData != null) {
			//有订单被取消，需要刷新优惠券
			Logger.e(TAG, "有订单被取消，需要刷新优惠券");
			reloadVouchers(false);
		}
	}

	@Override
	public void onSelectionChanged() {
		try {
			//重置优惠券
			this.selectedVoucher = null;
			//获取选择的产品
			ProductInfo product = packageFragment.getSelectedItem();
			// The voucher is reset first, so a change of product or quantity never keeps a voucher
			// matched to the old price.
			if(product != null){
				//计算符合条件的优惠券
				float price = calculatePrice(product);
				this.selectedVoucher = PriceRule.findMatch(this.vouchers, price);
			}

			this.updateAmounts(product, this.selectedVoucher);
			
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.e(TAG, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
		// Result 1 from any request ends this screen with result 103. Request 106 with result 100
		// comes back from voucher selection: the flag set there makes onResume skip
		// onSelectionChanged, which would replace the picked voucher with a matched one.
		if(resultCode == 1){
			setResult(103, data);//回传数据
			finish();
		}else if(requestCode == 106 && resultCode == 100){
			// 表示从SelectVoucher回来了
			this.voucherReturned = true;
			if(data.hasExtra("select_voucher")){
				this.selectedVoucher = (PriceRule) data
						.getSerializableExtra("select_voucher");
			}
			// Amounts are shown for the voucher the user picked, not one from findMatch.
			this.updateAmounts(
					(packageFragment != null? packageFragment.getSelectedItem(): null), 
					this.selectedVoucher);
		}
		// The base class still gets every result after the cases above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back: {
				finish();
				break;
			}
			case R.id.pay_now: {
				// Paying needs a selected package; with device IDs or a quantity of 1 it pays
				// once, and with more than 1 it pays as a batch for buyNum units.
				final ProductInfo product = packageFragment.getSelectedItem();
				if(product == null){
					Toast.makeText(getApplicationContext(), 
							R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return;
				}
				//如果数量为1，则调用支付逻辑
				if (hasDeviceIds() == true || 1 == buyNum) {
					payWithPackage(product, this.selectedVoucher);
					
				} else if(buyNum > 1){
					payBatch(product, this.selectedVoucher, buyNum);
				}
				break;
			}
			case R.id.addNumView:{
				// Each press changes buyNum by one, clamps it, and then matches the voucher again
				// for the new price.
				synchronized (buyNumEdit) {
					//增加数量
					buyNum ++;
					//校验数量
					clampBuyNum();
					// 条件改变
					onSelectionChanged();
				}
				break;
			}
			case R.id.minusNumView:{
				synchronized (buyNumEdit) {
					//减少数量
					buyNum --;
					//校验数量
					clampBuyNum();
					// 条件改变
					onSelectionChanged();

				}
				break;
			}
			case R.id.selectVoucher:{
				// Voucher selection also needs a package; it opens with request code 106, which
				// onActivityResult checks for.
				final ProductInfo product = packageFragment.getSelectedItem();
				if(product == null){
					Toast.makeText(getApplicationContext(), 
							R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return;
				}
				//进入选择优惠券界面
				SelectVoucherActivity.start18(PaymentActivity.this, product, this.deviceIdList, 106, this.buyNum);
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {e.printStackTrace();}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// EventBus registration is checked first, so onOrderCanceled is never registered twice;
		// onDestroy undoes it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_payment);
		//注册
	    if(!EventBus.getDefault().isRegistered(this)) {
	    	EventBus.getDefault().register(this);
	    }
	    initHandler();
		
		//获取Intent对象
		readIntentExtras();
		//初始化视图
		initViews();

	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		//反注册
	    if(EventBus.getDefault().isRegistered(this)){
	    	EventBus.getDefault().unregister(this);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume matches the voucher again, except right after a return from voucher
		// selection.
		MobclickAgent.onResume(this);
		//不是从选择优惠券返回时，才刷新显示
		if (!this.voucherReturned) {
			//刷新显示
			onSelectionChanged();
		}
		// The flag lasts for a single resume, so later resumes match the voucher again.
		this.voucherReturned = false;
	}

}
