/*
 * Order detail and payment screen for a batch renewal. readIntentExtras takes the device list, the
 * chosen package and an optional voucher from the intent forwarded by the package selection
 * screen. The devices are listed with that package, and updateTotals shows the total less the
 * voucher. Pay hands the package and voucher to payWithPackage. When loading starts with a voucher
 * set, setLoadingState posts an EventSource so the selection screen reloads its vouchers, then
 * drops the voucher and recomputes the totals.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DeviceInfoAdapter;
import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.ProductInfo;
import com.umeng.analytics.MobclickAgent;
import com.velmetia.eventinfo.bean.EventSource;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量续费的支付页面
 *
 */
public class OneKeyPaymentActivity extends BasePaymentActivity implements View.OnClickListener {
	private final String logTag = OneKeyPaymentActivity.class.getSimpleName();
	/**
	 * EXTRA_SELECT_VOUCHER is the same "select_voucher" text the selection screen reads from its
	 * picker reply.
	 */
	private static final String EXTRA_SELECT_PACKAGE = "select_devicepackage";
	private static final String EXTRA_SELECT_VOUCHER = "select_voucher";

	
	private ListView listView;
	private TextView totalView;
	private TextView minusView;
	private View payView;
	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView;
	
	
	private ProductInfo selectedPackage;
	private List<DeviceInfo> devices = null;
	/**选择的优惠券*/
	private PriceRule selectedVoucher;
	
	/**
	 * Reuses the caller's intent, so setClass retargets it. removeExtra drops a voucher left from
	 * an earlier call, so passing null really means no voucher. Starts with request 105.
	 */
	public static void start(Activity activity, Intent intent,ProductInfo devicePackage
					,PriceRule selectedVoucher ) {
		if (activity != null && intent != null) {
			intent.setClass(activity, OneKeyPaymentActivity.class);
			intent.putExtra(EXTRA_SELECT_PACKAGE, devicePackage);
			intent.removeExtra(EXTRA_SELECT_VOUCHER);
			if (selectedVoucher != null) {
				intent.putExtra(EXTRA_SELECT_VOUCHER, selectedVoucher);
			}
			activity.startActivityForResult(intent, 105);
		}
	}
	
	/**
	 * 获取设备个数
	 *
	 */
	private int getDeviceIdCount() {
		return devices != null ? devices.size() : 0;
	}
	
	/**
	 * Each field is reset to null before reading. The device list uses the selection screen's key
	 * because the intent arrives from there unchanged.
	 */
	private void readIntentExtras() {
		try {
			Intent intent = getIntent();

			devices = null;
			if (intent.hasExtra(OneKeyPaySelectDevicePackageActivity.EXTRA_DEVICE_LIST)) {
				devices = (ArrayList<DeviceInfo>) intent.getSerializableExtra(OneKeyPaySelectDevicePackageActivity.EXTRA_DEVICE_LIST);
			}

			selectedPackage = null;
			if (intent.hasExtra(EXTRA_SELECT_PACKAGE)) {
				selectedPackage = (ProductInfo) intent.getSerializableExtra(EXTRA_SELECT_PACKAGE);
			}
			
			selectedVoucher = null;
			if (intent.hasExtra(EXTRA_SELECT_VOUCHER)) {
				selectedVoucher = (PriceRule) intent.getSerializableExtra(EXTRA_SELECT_VOUCHER);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 计算价格，根据设备id计算
	 * @param product
	 * @return
	 */
	private float calculatePrice(ProductInfo product, int deviceIdCount) {
		// A price of 30 for 3 devices gives 90; with no devices the result is 0.
		return product.getPrice() * deviceIdCount;
	}
	
	private void initHeader() {
		try {
			headTitleView = (TextView) findViewById(R.id.head_title);
			headBackView = (View) findViewById(R.id.head_back);
			headButtonView = (TextView) findViewById(R.id.head_button);
			
			headTitleView.setText(R.string.order_detail);
			headButtonView.setVisibility(View.INVISIBLE);
			
			headBackView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews() {
		try {
			initHeader();
			listView = (ListView) findViewById(R.id.listView);
			totalView = (TextView) findViewById(R.id.totalView);
			minusView = (TextView) findViewById(R.id.minusView);
			payView = (View) findViewById(R.id.payView);
			
			// Needs readIntentExtras to have run first, which onCreate ensures; the adapter gets
			// the same device list and package that updateTotals prices.
			DeviceInfoAdapter adapter = new DeviceInfoAdapter(getApplicationContext(), this.devices, selectedPackage);
			listView.setAdapter(adapter);
			// Totals are computed once here and again only in setLoadingState.
			updateTotals();
			payView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onekeypayment);
		readIntentExtras();
		initViews();
	}
	
	/**
	 * Acts only when loading starts with a voucher set. It posts the event, clears the voucher and
	 * recomputes, so later totals show the full price and a second call does nothing. isLoading
	 * false is ignored.
	 */
	@Override
	public void setLoadingState(boolean isLoading) {
		if (isLoading && selectedVoucher != null) {
			// 使用了优惠券
			EventBus.getDefault().post(new EventSource());
			selectedVoucher = null;
			updateTotals();
		}
	}

	@Override
	public void onPayCancelled() {
		// 忽略
	}

	@Override
	public void onPaySucceeded() {
		// 忽略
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
	}
	
	@Override
	public void onPayFailed2() {
		// 忽略
	}

	/**
	 * Follows the same rules as the selection screen's updateAmountViews, but on totalView and
	 * minusView. With no package both show 0, and a changed voucher shows "?". Otherwise content
	 * is subtracted and clamped at zero, for example 90 minus "20" shows 70.
	 */
	public void updateTotals() {
		try {
			String totalTemplet = getString(R.string.total_pay);
			String minusTemplet = getString(R.string.minus_pay);
			if (selectedPackage != null) {
				int count = getDeviceIdCount();
				float totalValue = calculatePrice(selectedPackage, count); 
				if (selectedVoucher != null) {
					
					if (selectedVoucher.isChanged()) {
						// 改价的情况下
						minusView.setText(String.format(minusTemplet, "?"));
						totalView.setText(String.format(totalTemplet, PackageListAdapter.formatPrice(totalValue, false) + " - ?"));
					}else{
						minusView.setText(String.format(minusTemplet, selectedVoucher.content));
						BigDecimal bigPrice = new BigDecimal(selectedVoucher.content);
						BigDecimal realPay = new BigDecimal(totalValue);
						if (realPay.subtract(bigPrice).floatValue() > 0) {
							totalView.setText(String.format(totalTemplet, PackageListAdapter.formatPrice(realPay.subtract(bigPrice).floatValue(), false)));
						} else {
							totalView.setText(String.format(totalTemplet, "0"));
						}
					}
				} else {
					totalView.setText(String.format(totalTemplet, PackageListAdapter.formatPrice(totalValue, false)));
					minusView.setText(String.format(minusTemplet, 0));
				}
			} else {
				totalView.setText(String.format(totalTemplet, 0));
				minusView.setText(String.format(minusTemplet, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back: {
				finish();
			}
			break;
			
			case R.id.payView: { // 开始支付
				ProductInfo selectedDevicePackage = selectedPackage;
				if(selectedDevicePackage == null){
					Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
					return ;
				}
				// The voucher passed here is null once setLoadingState has cleared it.
				payWithPackage(selectedDevicePackage, selectedVoucher);
			}
			break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
