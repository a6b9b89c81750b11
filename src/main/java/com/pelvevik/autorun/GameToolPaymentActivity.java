/*
 * Shows one game's purchasable packages in two grids, lets the user select a single one, asks the
 * server for an order id and hands that order to the ZenviTra SDK for payment. Both server calls
 * run on plain background threads, which report back only by posting message codes to one Handler
 * that runs on the main thread. The package loader fills comPackages and ctrPackages, and message
 * 202 copies them into the lists the adapters display. selectedPackage links the grid click
 * listener, the pay button and the order thread. A paid or noticed order ends the activity with
 * the order id as its result.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.ProductInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.MyGridView;
import com.pelvevik.autorun.view.PullToRefreshView;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pay screen that loads the package list, lets the user pick one, creates an order on the server
 * and hands it to the ZenviTra SDK. The caller gets PAY_SUCCESS as the result code, with the order
 * id under EXTRA_CP_ORDER_ID.
 */
public class GameToolPaymentActivity extends BaseSwipeBackActivity implements View.OnClickListener{
	/**
	 * Also passed to ProductInfo.fromJson while parsing packages.
	 */
	private static final String TAG = GameToolPaymentActivity.class.getName();
	private static final String EXTRA_GAME_ID = "game_id";
	public static final String EXTRA_CP_ORDER_ID = "cp_oid";
	
	/**
	 * Handler message codes. The load results use the bare literals 201 and 202 in the Handler and
	 * the loader thread.
	 */
	private static final int MSG_SHOW_PROGRESS = 101;
	private static final int MSG_PAY_FAILED = 102;
	/**
	 * Serves both as a Handler message code and as the result code given to setResult.
	 */
	public static final int PAY_SUCCESS = 103;
	private static final int MSG_PAY_OTHER = 104;
	private static final int MSG_PAY_NOTICE = 105;
	/**
	 * Request code used by startForResult, which the calling activity compares in its
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_PAY = 105;
	
	private LinearLayout headBackLayout;
	private TextView titleView;
	private PullToRefreshView refreshView;
	private MyGridView packageGrid;
	private View optPackageLayout;
	private MyGridView optGrid;
	private TextView payNowButton;
	
	private PackageListAdapter packageAdapter;
	private PackageListAdapter optAdapter;
	private List<ProductInfo> packages;
	private List<ProductInfo> optPackages;
	/**
	 * Raw parse results written by the loader thread, created on the first response that reaches
	 * parsing and reused after that; message 202 copies them into packages and optPackages.
	 */
	private List<ProductInfo> comPackages;
	private List<ProductInfo> ctrPackages;
	
	private String gameId;
	private Handler handler;
	private AlertDialog progressDialog = null;

	/**
	 * Points at one item of packages or optPackages whose selected flag is true; null until a tap
	 * and again after every reload.
	 */
	private ProductInfo selectedPackage = null;
	
	/**
	 * Written by the order thread before it posts a message and read by the PAY_SUCCESS case. The
	 * 2012 path does not set it, so the result then carries whatever it held before, null on a
	 * first order.
	 */
	private String orderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_payment);
		
		// The Handler must exist and the views must be bound before loadPackages, because its
		// thread posts to the Handler and its offline path calls refreshView.
		initHandler();
		loadIntentData();
		initViews();
		loadPackages();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Any exception while starting the activity is only printed, so the caller gets no result in
	 * that case.
	 */
	public static void startForResult(Activity from, String gameId) {
		try {
			Intent intent = new Intent(from, GameToolPaymentActivity.class);
			intent.putExtra(EXTRA_GAME_ID, gameId);
			from.startActivityForResult(intent, REQUEST_CODE_PAY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHandler() {
		// A Handler built without a Looper binds to the calling thread, here the main thread in
		// onCreate, so messages from worker threads are handled where views may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Messages that arrive after NetworkUtils.isActivityFinished reports the
					// activity finished are dropped, so no toast or view update reaches a closed
					// screen.
					if(NetworkUtils.isActivityFinished(GameToolPaymentActivity.this)){
						return;
					}
					// Every message closes the progress dialog first, so MSG_SHOW_PROGRESS in
					// effect just hides the dialog after doPay was called.
					DialogUtils.dismissDialog(progressDialog);
					
					switch (msg.what) {
					case MSG_SHOW_PROGRESS:
						DialogUtils.dismissDialog(progressDialog);
						break;
					case MSG_PAY_FAILED: {
						Toast toast;
						// obj is null when the order thread falls through (no data, no order id,
						// or an exception) and empty when the server sent no "msg"; both show the
						// generic pay_fail text.
						if (msg.obj == null) {
							toast = Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
						} else {
							String msgTip = (String) msg.obj;
							if (!TextUtils.isEmpty(msgTip)) {
								toast = Toast.makeText(getApplicationContext(), msgTip, Toast.LENGTH_SHORT);
							} else {
								toast = Toast.makeText(getApplicationContext(), R.string.pay_fail, Toast.LENGTH_SHORT);
							}
						}
						toast.show();
						
						DialogUtils.dismissDialog(progressDialog);
						break;
					}
					case MSG_PAY_NOTICE: {
						// show the server's notice, then finish as a successful payment
						String msgTip = (String) msg.obj;
						Toast toast = Toast.makeText(getApplicationContext(), msgTip, Toast.LENGTH_SHORT); 
						toast.show();
						
						// Re-posting PAY_SUCCESS runs the finish as a later message, after the
						// toast has been shown.
						handler.sendEmptyMessage(PAY_SUCCESS);
						break;
					}
					// Reached from onPaySuccess or after a 2012 notice; returns orderId under
					// EXTRA_CP_ORDER_ID.
					case PAY_SUCCESS:
						Intent data = new Intent();
						data.putExtra(EXTRA_CP_ORDER_ID, orderId);
						setResult(PAY_SUCCESS, data);
						finish();
						break;
					// Load failure, posted whenever the loader thread does not return after
					// posting 202.
					case 201:
						refreshView.onRefreshComplete();
						
						Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
						break;
					case 202:
						refreshView.onRefreshComplete();
						
						// The reload replaces every ProductInfo object, so the old selection no
						// longer points into the lists.
						selectedPackage = null;
						packages.clear();
						if(comPackages != null){
							packages.addAll(comPackages);
						}
						
						// The adapter wraps this same list, so its count already includes the new
						// items when the height is computed.
						adjustGridHeight(packageGrid);

					    if(packageAdapter != null){
					    	packageAdapter.notifyDataSetChanged();
					    }
					    
					    // The optional section is hidden when "ctr" gave nothing.
					    if(optPackages != null){
					    	optPackages.clear();
					    	
					    	if(ctrPackages != null){
					    		optPackages.addAll(ctrPackages);
					    	}
					    	
					    	adjustGridHeight(optGrid);
					    	
					    	if(optAdapter != null){
					    		optAdapter.notifyDataSetChanged();
					    	}
					    	
					    	if(optPackages.size() > 0){
					    		optPackageLayout.setVisibility(View.VISIBLE);
					    	} else {
					    		optPackageLayout.setVisibility(View.GONE);
					    	}
					    }
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

    /**
     * If the extra is missing, gameId stays null and is used as is for "pid" and the SDK product
     * id.
     */
    private void loadIntentData() {
        try {
            Intent intent = getIntent();
            gameId = null;
            if (intent.hasExtra(EXTRA_GAME_ID)) {

                gameId = intent.getStringExtra(EXTRA_GAME_ID);
                Logger.e(TAG, "initData  gameId=" + gameId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	private void initViews(){
		try{
			titleView = (TextView) findViewById(R.id.head_title);
			headBackLayout = (LinearLayout) findViewById(R.id.head_back);
			refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
			packageGrid = (MyGridView) findViewById(R.id.gridview);
			optPackageLayout = findViewById(R.id.optPackageLay);
			optGrid = (MyGridView) findViewById(R.id.optGridview);
			payNowButton = (TextView) findViewById(R.id.pay_now);
			
			titleView.setText(R.string.payment_title);
			headBackLayout.setOnClickListener(this);
			payNowButton.setOnClickListener(this);
			
			packages = new ArrayList<>();
		    packageAdapter = new PackageListAdapter(getApplicationContext(), packages);
			packageGrid.setAdapter(packageAdapter);
			// One listener serves both grids; parent tells which list the position indexes.
			// Clearing the old flag first keeps at most one package selected across both grids,
			// and both adapters are refreshed because the old selection may sit in the other grid.
			packageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try{
						if(selectedPackage != null){
							selectedPackage.selected = false;
						}
						
					    selectedPackage = (parent == optGrid ? optPackages : packages).get(position);
					    selectedPackage.selected = true;
					    if(packageAdapter != null){
					    	packageAdapter.notifyDataSetChanged();
					    }
					    if(optAdapter != null){
					    	optAdapter.notifyDataSetChanged();
					    }
				    } catch (Exception e) {
			            e.printStackTrace();
			        }
				}
			});
			
			optPackages = new ArrayList<>();
			optAdapter = new PackageListAdapter(getApplicationContext(), optPackages);
			optGrid.setAdapter(optAdapter);
			optGrid.setOnItemClickListener(packageGrid.getOnItemClickListener());
			
			// Only pull-down refresh is used; it reruns loadPackages.
			refreshView.setLoadMoreEnabled(false);
			refreshView.setRefreshEnabled(true);
			refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener(){
				@Override
				public void onRefresh(PullToRefreshView view) {
					try{
						loadPackages();
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void loadPackages() {
		
		// Without a network no dialog is shown and nothing is loaded. A pull-to-refresh started
		// here is completed at once.
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			refreshView.onRefreshComplete();
			return;
		}
		
		// Closed by the Handler when the thread posts 201 or 202.
		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", AppConstants.getCurrentUserName());
					map.put("type", String.valueOf(4));
					map.put("_ts", String.valueOf(System.currentTimeMillis()));
					map.put("tyrecharge_type", "pay");
					// The signature is built by NetworkUtils.buildSign over the same map. The log
					// line below prints the URL without its query string.
					String url = AppConstants.getBaseUrl() + AppConstants.GET_ALL_PACKAGE_API + NetworkUtils.buildQueryString(map, null) 
								+ "&_sign=" + NetworkUtils.buildSign(map, AppConstants.SIGN_SALT, "#");
					Logger.e(TAG, "get package url=" + AppConstants.getBaseUrl() + AppConstants.GET_ALL_PACKAGE_API);
					
					String springApi = NetworkUtils.httpGet(url);
					String data = NetworkUtils.decodeResponse(springApi);
					Logger.e(TAG, "data="+data);
					
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = JsonUtils.getString("code", json);
						
						if ("200".equals(code)) {
							// getJSONObject throws rather than returning null when "data" is
							// absent, so that case ends in the catch and message 201.
							JSONObject dataObject = json.getJSONObject("data");
							
							if (dataObject != null) {
								//comPackages
								JSONArray comArray = null;
								if(comPackages == null){
									comPackages = new ArrayList<ProductInfo>();
								} else {
									comPackages.clear();
								}
								// "com" is read with getJSONArray, which throws when the key is
								// absent and so fails the whole load. "ctr" goes through
								// JsonUtils.getJSONArray, whose result is checked for null, so the
								// optional grid can simply stay empty.
								comArray = dataObject.getJSONArray("com");
								if(comArray != null){
									for(int i = 0; i < comArray.length(); i++){
										// A non-object element throws ClassCastException and fails
										// the load, while items that fromJson returns as null are
										// skipped.
										JSONObject packageJson = (JSONObject) comArray.opt(i);
										ProductInfo info = ProductInfo.fromJson(TAG, packageJson);
										if(info != null){
											comPackages.add(info);
										}
									}
								}
								
								//ctrPackages
								JSONArray ctrArray = null;
								if(ctrPackages == null){
									ctrPackages = new ArrayList<ProductInfo>();
								} else {
									ctrPackages.clear();
								}
								ctrArray = JsonUtils.getJSONArray("ctr", dataObject);
								if(ctrArray != null){
									for(int i = 0; i < ctrArray.length(); i++){
										JSONObject packageJson = (JSONObject) ctrArray.opt(i);
										ProductInfo info = ProductInfo.fromJson(TAG, packageJson);
										if(info != null){
											ctrPackages.add(info);
										}
									}
								}
								
								// An empty "com" list counts as a failed load and posts 201, even
								// when "ctr" had packages.
								if(comPackages != null && comPackages.size() > 0){
									Message msg = handler.obtainMessage();
									msg.what = 202;
									handler.sendMessage(msg);
									return;
								}
							}
						} else {
							// The non-200 code goes to UserInfo.redirectOnLoginCodeAlt, then
							// control falls through to message 201.
							UserInfo.redirectOnLoginCodeAlt(GameToolPaymentActivity.this, code);
						}
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached on every path that does not return after posting 202, including
				// exceptions.
				handler.sendEmptyMessage(201);
			}
		}).start();
	}
	
	/**
	 * Needs selectedPackage to be non-null; onClick checks this before calling.
	 */
	private void requestPayOrder() {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", AppConstants.getCurrentUserName());
					map.put("uid", AppConstants.getCurrentUserAccount());
					map.put("pid", gameId);
					map.put("price", String.valueOf(selectedPackage.getPrice()));
					map.put("package", selectedPackage.id);
					map.put("_ts", String.valueOf(System.currentTimeMillis()));
					String url = AppConstants.getBaseUrl() + AppConstants.GET_ORDER_API + NetworkUtils.buildQueryString(map, null) 
							+ "&_sign=" + NetworkUtils.buildSign(map, AppConstants.SIGN_SALT, "#");
					Logger.e(TAG, "get game order url=" + AppConstants.getBaseUrl() + AppConstants.GET_ORDER_API);
					String springApi = NetworkUtils.httpGet(url);
					String data = NetworkUtils.decodeResponse(springApi);
					
					Logger.e(TAG, "get order data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						// JSONObject.getString throws when "code" is missing, which leads to the
						// catch and a MSG_PAY_FAILED with no text.
						String code = json.getString("code");
						
						// Code 200 with a non-empty "data" string starts the SDK payment. An empty
						// id falls through to MSG_PAY_FAILED with no text.
						if ("200".equals(code)) {
							orderId = JsonUtils.optString("data", json, "");
							if (!TextUtils.isEmpty(orderId)) {
								ZenviTraSDKCommon hYouSdk = ZenviTraSDKCommon.getInstance();
								hYouSdk.doSet(AppConstants.getCurrentUserAccount(), "1");
								
								String product_id = gameId + "_" + selectedPackage.id;
								Logger.e(TAG, "充值id: product_id=" + product_id);

								// the SDK takes the price in cents
								ZenviTraSDKCommon hYouSdk1 = ZenviTraSDKCommon.getInstance();
								// The price goes to the SDK in cents, rounded to the nearest cent; a
								// price of 6.0 is sent as "600". The product id joins game and
								// package, so "g1" and "p2" give "g1_p2".
								hYouSdk1.doPay(GameToolPaymentActivity.this, orderId, 
										  product_id, selectedPackage.name, "", 
										  AppConstants.getCurrentUserAccount(), 
										  UserInfo.getSavedAccount(getApplicationContext()), 
										  AppConstants.getCurrentUserSession(), "lg", String.valueOf(Math.round(selectedPackage.getPrice() * 100.0F)), "lg", payResultListener);
								
								// Only hides the dialog; the activity stays open until the
								// listener reports success.
								handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
								
								return;
							}
						} else if ("2012".equals(code)) {
							Message msg = handler.obtainMessage();
							msg.what = MSG_PAY_NOTICE;

							String msgTip = JsonUtils.optString("msg", json, "");
							msg.obj = msgTip;
							handler.sendMessage(msg);
							
							return;
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_PAY_FAILED;

							String msgTip = JsonUtils.optString("msg", json, "");
							msg.obj = msgTip;
							handler.sendMessage(msg);
							
							// The failure toast is queued first, then the code is passed on for
							// any login redirect.
							UserInfo.redirectOnLoginCodeAlt(GameToolPaymentActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_PAY_FAILED);
			}
		}).start();
	}
	
	/**
	 * Sizes the grid to the rows it needs, taking the first item as the height of every row. For 5
	 * items in 2 columns, rowCount is 2 plus 1 for the remainder, so 3. With 120 px items and 10
	 * px spacing, the height is 120*3 + 10*2 = 380.
	 */
	public void adjustGridHeight(MyGridView gridView){
		try{
			ListAdapter listAdapter = gridView.getAdapter();
			if(listAdapter == null){
				Logger.e(TAG, "listAdapter is null, return");
				return;
			}
			int colCount = gridView.getNumColumns();
			Logger.e(TAG, "gridView columns="+ colCount);
			
			int totalCount = listAdapter.getCount();
			// With no items or a column count that is not positive, the height is left unchanged.
			if(colCount > 0 && totalCount > 0){
				int rowCount = (totalCount / colCount);
				if(totalCount % colCount > 0){
					rowCount++;
				}
				
				View oneItemView = listAdapter.getView(0, null, gridView);
				// measure(0, 0) passes UNSPECIFIED for both dimensions, so the item reports its
				// natural height.
				oneItemView.measure(0, 0);
				int measuredHeight = oneItemView.getMeasuredHeight();
				
				ViewGroup.LayoutParams params = gridView.getLayoutParams();
				params.height = measuredHeight * rowCount + gridView.getVerticalSpacing() * (rowCount - 1);
				
				Logger.e("gridView height", params.height+"");
				
				gridView.setLayoutParams(params);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View view) {
		try{
			int id = view.getId();
			switch(id){
			case R.id.head_back:{
				finish();
				break;
			}
			// Paying with no package chosen only shows a hint; no order is requested.
			case R.id.pay_now:{
				if(selectedPackage == null){
					Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
				} else {
					requestPayOrder();
				}
				break;
			}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Field initializers run before onCreate, hence the null check on handler. Success is posted
	 * as a message, so setResult and finish run on the Handler's thread.
	 */
	private ZenviTraSDKCommon.UserPayResultListener payResultListener = new ZenviTraSDKCommon.UserPayResultListener() {
		
		@Override
		public void onPaySuccess() {
			Logger.e(TAG, "onPaySuccess 支持成功");
			if (handler != null) {
				handler.sendEmptyMessage(PAY_SUCCESS);
			}
		}
		
		@Override
		public void onPayFailed() {
		}
		
		@Override
		public void onPayCancel() {
		}
	};
}
