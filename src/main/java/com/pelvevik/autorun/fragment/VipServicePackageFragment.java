/*
 * Shows the VIP service packages for one service type and tracks the one the user picks. loadData
 * fetches the list on a worker thread, parses each entry into a Product and hands the result to
 * the UI thread through the weak handler. handleMessage then copies it into the adapter's list or
 * shows a failure view. A host activity that implements OnServicePackageListener is told about
 * loading and selection changes. getSelectedPackage exposes the current choice.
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
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.VipPackageAdapter;
import com.pelvevik.autorun.bean.Product;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

public class VipServicePackageFragment extends Fragment implements MessageListener{

	
	private static final String TAG = VipServicePackageFragment.class.getSimpleName();
	
	private Activity mActivity = null;
	
	private View mRootView = null;
	private CommonLoadAnimView loadAnimView;
	
	private ListView listView;
	private VipPackageAdapter mAdapter;
	private List<Product> packages;
	private List<Product> packages2;
	
	private Product selectedPackage;
	private String serviceType;
	
	//handler
	private final int MSG_LOAD_SUCCESS = 1;
	private final int MSG_LOAD_FAIL = 2;
	private AlertDialog progressDialog = null;//加载对话框
	
	
	/**
	 * handleMessage runs here when the worker thread posts a message. The WeakHandler is built
	 * around this fragment as its MessageListener.
	 */
	private Handler mHandler = new WeakHandler(this);
	
	private OnServicePackageListener callback = null;
	
	/**
	 * Only an attaching activity that implements this interface gets these calls. onLoadingChanged
	 * is called from the worker thread, not the UI thread.
	 */
	public interface OnServicePackageListener {
		
		public void onLoadingChanged(boolean loading);
		public void onPackageChanged();
		
	}
	

	
	
	private void initViews(){
		try {
			
			listView = mRootView.findViewById(R.id.listView);
			
			loadAnimView = (CommonLoadAnimView)mRootView.findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					loadAnimView.hideFailView();
					loadData();
				}
			});
			loadAnimView.setVisibility(View.INVISIBLE);
			
			// This list object is the adapter's backing list, so later loads clear and refill it
			// instead of replacing it.
			packages = new ArrayList<Product>();
			mAdapter = new VipPackageAdapter(mActivity.getApplicationContext(), packages);
			listView.setAdapter(mAdapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						
						// Only one package is flagged at a time: the old one's selected flag is
						// cleared before the new one is set. notifyDataSetChanged then redraws
						// both rows.
						final Product pro = packages.get(position);
						if(selectedPackage != null) {
							selectedPackage.selected = false;
						}
						selectedPackage = pro;
						selectedPackage.selected = true;
						if(mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						if(callback!=null) {
							callback.onPackageChanged();
						}
						
					}catch(Exception e) {
						e.printStackTrace();
					}
					
					
				}
			});
			
		
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showLoading() {
		if(loadAnimView!=null) {
			loadAnimView.showLoading();
		}
	}
	private void hideLoading() {
		if(loadAnimView!=null) {
			loadAnimView.hideLoading();
		}
	}
	
	/**
	 * Each load clears the current selection before anything else. With no network it posts
	 * MSG_LOAD_FAIL, which shows a toast and the fail view, and returns without starting a thread.
	 */
	private void loadData() {
		selectedPackage = null;
		if(!NetworkUtils.isNetworkAvailable(mActivity.getApplicationContext())) {
			Toast.makeText(mActivity.getApplicationContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessage(MSG_LOAD_FAIL);
			return;
		}
		// The wait dialog is dismissed in handleMessage, whatever the message type.
		progressDialog = DialogUtils.showWaitDialog(mActivity, R.string.please_wait);
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				if(callback!=null) {
					callback.onLoadingChanged(false);
				}
				
				try {
					
					String result = ServerApi.getVipPackage(serviceType);
					Logger.e(TAG, "get service package data="+result);
					if(result != null) {
						JSONObject json = new JSONObject(result);
						String code = JsonUtils.getString("code", json);
						// Any code other than "200" is a failure. The server's "msg" text becomes
						// the toast, and the code is also passed to
						// UserInfo.redirectOnLoginCodeAlt.
						if("200".equals(code)) {
							JSONArray array = JsonUtils.getJSONArray("data", json);
							
							selectedPackage = null;
							
							// A fresh list is filled on the worker thread, published as packages2
							// and copied into packages only in handleMessage. packages is the
							// adapter's own list, so it is only cleared and refilled, never replaced.
							List<Product> list = new ArrayList<Product>();
							
							JSONObject obj = null;
							Product pkg = null;
							// The array null check sits in the loop condition, so a missing "data"
							// array gives an empty list. Entries that Product.parse returns null
							// for are skipped.
							for(int i=0;(array!=null && i<array.length());i++) {
								obj = (JSONObject)array.opt(i);
								pkg = Product.parse(TAG, obj);
								if(pkg != null) {
									list.add(pkg);
								}
								
							}
							// packages2 is assigned before the message is sent, so handleMessage
							// sees the new list when it runs.
							packages2 = list;
							mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
							return;
						}else {
							
							Message msg = mHandler.obtainMessage();
							msg.what = MSG_LOAD_FAIL;
							msg.obj = JsonUtils.getString("msg", json);
							mHandler.sendMessage(msg);
							
							UserInfo.redirectOnLoginCodeAlt(mActivity, code);
							return;
						}
					}
					
				}catch(Exception e) {
					e.printStackTrace();
				}
				// Only reached when the result is null or an exception was thrown, so both cases
				// end up as a generic load failure.
				mHandler.sendEmptyMessage(MSG_LOAD_FAIL);
			}
		}).start();
	}
	
	private void readArguments() {
		try {
			Bundle bun = getArguments();
			// serviceType is reset first, so missing arguments or a missing "serviceType" key
			// leave it null.
			serviceType = null;
			if(bun != null) {
				if(bun.containsKey("serviceType")) {
					serviceType = bun.getString("serviceType");
					Logger.e(TAG, "initData  serviceType="+serviceType);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 设置服务类型
	 * @param type
	 */
	public void setServiceType(String type) {
		// Changing the type always starts a fresh load, even when the type has not changed.
		this.serviceType = type;
		selectedPackage = null;
		loadData();
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			// Messages that arrive after the activity has finished are dropped, including the
			// dialog dismissal.
			if (NetworkUtils.isActivityFinished(mActivity)) {
				return;
			}
			
			DialogUtils.dismissDialog(progressDialog);
			
			switch (msg.what) {
				
				case MSG_LOAD_SUCCESS://获取到
					
					// The list is cleared even if packages2 is null. In that case the user sees
					// the empty view rather than the old data.
					packages.clear();
					loadAnimView.hideLoading();
					
					if(packages2!=null) {
						packages.addAll(packages2);
					}
					
					if(mAdapter!=null) {
						mAdapter.notifyDataSetChanged();
					}
					
					if(packages.size() <= 0) {
						loadAnimView.showEmpty();
					}
					
					break;
					
				case MSG_LOAD_FAIL:
					// The fail view replaces the list only when nothing is showing. A failed
					// reload keeps the old packages on screen and just shows the toast.
					if(packages == null || packages.size() == 0 ) {
						loadAnimView.showFailView();
					}
					Toast toast = null;
					// A String in msg.obj is the server's message. Otherwise the generic
					// load-failure text is used.
					if(msg.obj != null && msg.obj instanceof String) {
						toast = Toast.makeText(mActivity.getApplicationContext(), msg.obj.toString(),
								Toast.LENGTH_SHORT);
					}else {
						toast = Toast.makeText(mActivity.getApplicationContext(), R.string.load_data_fail,
								Toast.LENGTH_SHORT);
					}
					toast.show();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		// The callback is set only here, so a host that does not implement the listener gets no
		// loading or selection events.
		if(activity instanceof OnServicePackageListener) {
			callback = (OnServicePackageListener)activity;
		}
		
	}
	
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_vip_service_package_layout, container, false);
		
		initViews();
		
		// With an empty or null serviceType nothing is fetched until setServiceType is called.
		if(!TextUtils.isEmpty(serviceType)) {
			loadData();
		}
		
		return mRootView;
	}

	
	public Product getSelectedPackage() {
		return selectedPackage;
	}


	
	
}
