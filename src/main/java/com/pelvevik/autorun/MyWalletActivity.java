/*
 * Shows the user's vouchers, fetched from the server every time the screen resumes. A worker
 * thread calls ServerApi.getVoucher and parses goods_list into PriceRule objects. It reports the
 * outcome through messageHandler as MSG_SUCCESS, MSG_EMPTY or MSG_FAILED. handleMessage then fills
 * the list, or shows the share entry for an empty wallet, or shows the fail view. Tapping any
 * voucher opens the payment page, and the header buttons lead back or to the score detail screen.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.VoucherAdapter;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.fragment.MyDevicesFragmentGallery;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import app.callbacks.WeakHandler;
import app.callbacks.MessageListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的钱包
 *
 */
public class MyWalletActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, MessageListener {
	private final String logTag = MyWalletActivity.class.getSimpleName();
	
	/**
	 * Built with this activity as its MessageListener, so handleMessage receives what the loader
	 * thread posts, and the view updates stay out of the worker thread.
	 */
	private Handler messageHandler = new WeakHandler(this);
	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView; // 方向右侧的按钮
	private View shareView;
	
	private ListView listView; // 展示卡券列表
	private VoucherAdapter voucherAdapter; // 卡券列表Adapter
	private List<PriceRule> vouchers; // 优惠券列表
	private CommonLoadAnimView loadAnimView; // 用来显示数据加载和异常过程
	
	/**
	 * Values for msg.what passed from the loader to handleMessage; only MSG_SUCCESS (the list) and
	 * MSG_FAILED (an optional server message) carry an obj.
	 */
	private final int MSG_SUCCESS = 1;
	private final int MSG_EMPTY = 2;
	private final int MSG_FAILED = 3;

	/**
	 * Must run after setContentView, because every lookup needs the layout. An exception here is
	 * only printed and leaves later fields null, which is why showLoading and hideLoading check
	 * loadAnimView. Retry on the load view simply reruns loadVoucherData.
	 */
	private void initViews() {
		try {
			headBackView = findViewById(R.id.head_back);
			headTitleView = (TextView) findViewById(R.id.head_title);
			headButtonView = (TextView) findViewById(R.id.head_button);
			listView = (ListView) findViewById(R.id.listview);
			loadAnimView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loadVoucherData();
				}
			});
			shareView = findViewById(R.id.goShare);
			
			headTitleView.setText(R.string.my_wallet);
			headButtonView.setText(R.string.center_score_detail);
			
			headBackView.setOnClickListener(this);
			headButtonView.setOnClickListener(this);
			shareView.setOnClickListener(this);
			
			// Every row, whatever its position, opens the same payment page; the voucher itself is
			// not passed on.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 打开续费页面啊
					MyDevicesFragmentGallery.openPaymentPage(MyWalletActivity.this);
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void launch(Activity activity) {
		try {
			Intent intent = new Intent(activity, MyWalletActivity.class);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the wallet from the given activity; a failure to start is only printed.
	 */
	public static void start(Activity activity) {
		try {
			Intent intent = new Intent(activity, MyWalletActivity.class);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLoading()
	{
		if (loadAnimView != null) {
			loadAnimView.startLoading();
		}
	}
	
	private void hideLoading()
	{
		if (loadAnimView != null) {
			loadAnimView.stopLoading();
		}
	} 
	

	/**
	 * 从服务器获取优惠券列表
	 */
	private void loadVoucherData() {
		
		// With no network no thread is started. MSG_FAILED has a null obj, so handleMessage shows
		// the fail view and a second toast with load_data_fail after the no_network one.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			messageHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}
		
		showLoading();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Blocking server call, which is why this runs on its own thread rather than
					// the main thread.
					String result = ServerApi.getVoucher();
					Logger.e(logTag, "get voucher data=" + result);
					if (!TextUtils.isEmpty(result)) {
						JSONObject jsonObject = new JSONObject(result);
						String errCode = jsonObject.getString("code");
						// On "200", entries for which PriceRule.parse returns null are dropped;
						// the remaining list, which may be empty, goes out as MSG_SUCCESS.
						if ("200".equals(errCode)) {
							JSONObject retJson = JsonUtils.getJSONObject("ret", jsonObject);
							final List<PriceRule> loaded = new ArrayList<PriceRule>();
							JSONArray goodsList = JsonUtils.getJSONArray("goods_list", retJson);
							if (goodsList != null && goodsList.length() > 0) {
								// 将PriceRule过滤一下，过滤掉无效无法使用的优惠券
								for (int i = 0 ; i < goodsList.length(); i++) {
									JSONObject rule = (JSONObject) goodsList.opt(i);
									PriceRule priceRule = PriceRule.parse(logTag, rule);
									if (priceRule != null) {
										loaded.add(priceRule);
									}
								}
							}
							messageHandler.sendMessage(messageHandler.obtainMessage(MSG_SUCCESS, loaded));
							return;
						} else if ("5002".equals(errCode)) {
							messageHandler.sendEmptyMessage(MSG_EMPTY);
							return;
						} else {
							// Any other code puts the server's "msg" into obj for the toast, and
							// the code is also passed to UserInfo.handleErrorCode.
							Message msg = messageHandler.obtainMessage();
							msg.what = MSG_FAILED;
							msg.obj = JsonUtils.getString("msg", jsonObject);
							messageHandler.sendMessage(msg);
							UserInfo.handleErrorCode(MyWalletActivity.this, errCode);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Reached only when the result is empty or parsing threw, for example on a missing
				// "code", since each handled code returns earlier.
				if (messageHandler != null) {
					messageHandler.sendEmptyMessage(MSG_FAILED);
				} 
			}
		}).start();
	}
	
	/**
	 * Returns at once if the activity is already destroyed, so a late reply never touches dead
	 * views. The loading animation is stopped before every case.
	 */
	@Override
	public void handleMessage(Message msg) {
		try {
			if (NetworkUtils.isActivityDestroyed(MyWalletActivity.this)) {
				return;
			}
			hideLoading();
			switch (msg.what) {
			case MSG_SUCCESS: {
				// The cast holds because MSG_SUCCESS is only sent with the List<PriceRule> built
				// by the loader.
				vouchers = (List<PriceRule>) msg.obj;
				if (hasVouchers()) {
					shareView.setVisibility(View.INVISIBLE);
					voucherAdapter = new VoucherAdapter(getApplicationContext(), vouchers);
					listView.setAdapter(voucherAdapter);
				} else {
					// An empty "200" list is rerouted to MSG_EMPTY, so it looks the same as
					// "5002": list cleared, load view hidden, share entry shown.
					messageHandler.sendEmptyMessage(MSG_EMPTY);
				}
			}
			break;
				
			case MSG_EMPTY: {
				listView.setAdapter(null);
				loadAnimView.setVisibility(View.INVISIBLE);
				shareView.setVisibility(View.VISIBLE);
			}
			break;
			
			case MSG_FAILED: {
				loadAnimView.showFailView();
				shareView.setVisibility(View.INVISIBLE);
				// obj is the server's "msg" text when present; a null obj (no network, empty
				// reply, parse failure) falls back to load_data_fail.
				Toast toast = msg.obj != null ? Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT) 
							: Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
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
			case R.id.goShare: {
				MyInviteActivity.start(this);
			}
			break;
			case R.id.head_button: {
				MyScoreDetailActivity.start(this);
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
		setContentView(R.layout.activity_my_wallet);
		initViews();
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
		// Loading here rather than in onCreate refreshes the list each time the user comes back
		// from payment, invite or score screens.
		loadVoucherData(); // 重新从服务器获取
	}
	
	/**
	 * True only after a MSG_SUCCESS delivered a non-empty list; null before the first load.
	 */
	public boolean hasVouchers() {
		return vouchers  != null && vouchers.size() > 0;
	}
}
