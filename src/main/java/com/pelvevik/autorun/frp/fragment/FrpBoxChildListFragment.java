/*
 * Shows one box's devices as a grid, reached through the host and port passed in the fragment
 * arguments, and lets the user open a device, restart it or open create and control dialogs.
 * Loading is lazy: onCreateView and setUserVisibleHint both call lazyLoad, and the list is fetched
 * once the view exists and the page is visible. loadList runs two HTTP requests on a background
 * thread, first a number-to-port map and then the container list, and sends the result to the
 * main-thread handler. handleMessage builds the adapter from that result or shows the failure.
 * EventBus events change single rows or rebuild the grid with a new column count, and the adapter,
 * the loading flag and the wait dialog are shared by these paths.
 */
package com.pelvevik.autorun.frp.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.DeviceEvent;
import com.velmetia.eventinfo.bean.ModeEvent;
import com.pelvevik.app.PlayerActivity;
import com.pelvevik.app.PlayerPermissionActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.frp.adapter.DeviceChildAdapter;
import com.pelvevik.autorun.nps.fragment.NpsWindowGroupParentFragment;
import com.pelvevik.autorun.recyclerview.decoration.GridSpacingItemDecoration;
import com.pelvevik.autorun.recyclerview.snaphelper.ColumnSnapHelper;
import com.pelvevik.autorun.recyclerview.snaphelper.GridPagingSnapHelper;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import android.support.annotation.NonNull;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.device.FrpBoxMenuItem;
import app.device.RentDevice;
import net.lorvalor.ContainerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrpBoxChildListFragment extends Fragment implements OnClickListener, MessageListener{
	private static final String TAG = FrpBoxChildListFragment.class.getSimpleName();

	protected static final String KEY_NAME = "name";
	protected static final String KEY_HOST = "host";
	protected static final String KEY_PORT = "port";
	protected static final String KEY_NUMBER = "number";
	/**
	 * Carries the row's adapter position (one above its mData index) into the control dialog's
	 * arguments.
	 */
	protected static final String KEY_POSITION = "poition";//当前cell显示的位置

	private static final int MSG_OPERATE_FAIL = 106;
	private static final int MSG_RELOAD = 107;
	private static final int MSG_CONTROL_FAIL = 108;//控制命令 重启、清理、禁用
	private static final int MSG_CONTROL_SUCCESS = 109;//控制命令 重启、清理、禁用
	private static final int MSG_REQUEST_FAIL = 110;//连接验证失败
	/**
	 * Set in onAttach and used as the Context for toasts, dialogs, network checks and starting the
	 * player.
	 */
	private Activity activity;
	private View rootView;
	private String groupName;
	private CommonLoadAnimView loadView;
	private SuperRecyclerView recyclerView;
	private GridLayoutManager gridLayoutManager;
	private DeviceChildAdapter adapter;
	/**
	 * The grid built in setupAdapter uses one column fewer than this value.
	 */
	private int windowColumns;//窗口改变，用于显示列表
	private FrpBoxListFragment.FrpBoxListListener listener;

	private String host;
	private String port;
	/**
	 * Built once in readArguments from host and port; it is the prefix of every request and the
	 * key used to match DeviceEvents.
	 */
	private String baseUrl;

	/**
	 * "1" opens the player straight away, "2" blanks rentUser on loaded rows, and any other value
	 * checks access through connectAuth before playing.
	 */
	private String boxType;
	/**
	 * Read from the container list response, defaulting to 0, so isOldSystemManager returns true
	 * until a list has loaded.
	 */
	private int apiVersion;
	private GridPagingSnapHelper snapHelper;

	/**
	 * Handler相关
	 */
	private final int MSG_LIST_LOADED = 100;
	private final int MSG_LIST_FAILED = 101;
	private final int MSG_ITEM_REMOVED = 102;
	private final int MSG_DELETE_FAILED = 103;
	private final int MSG_ITEM_REFRESH = 104;
	private final int MSG_SAVE_FAILED = 105;

	/**
	 * Built with this fragment as its MessageListener; background runnables send their results
	 * through it so handleMessage runs on the main thread.
	 */
	private Handler handler = new WeakHandler(this);
	/**
	 * Written by the background load thread and read on the main thread; while true, loadList
	 * starts no second request.
	 */
	private boolean loading = false;
	/**
	 * Holds the wait dialog from the latest network action; handleMessage dismisses it for every
	 * message it receives.
	 */
	private AlertDialog loadingDialog = null;

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// readArguments must run first, because the views and later requests depend on host, port
		// and baseUrl.
		try{
			readArguments();
			rootView = inflater.inflate(R.layout.fragment_frp_box_child_list_layout, container, false);
			initColumns();
			initViews();
			// Set before lazyLoad so that lazyLoad passes its view check; setUserVisibleHint may
			// have run earlier, while this was still false.
			viewCreated = true;
			Logger.error(TAG, "onCreateView 加载:"+this.groupName);
			this.lazyLoad();
		}catch(Exception e){
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.error(TAG, "onActivityResult: requestCode="+requestCode+" ,resultCode="+resultCode);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.error(TAG, "onHiddenChanged:"+hidden);
	}

	private boolean viewCreated = false;
	private boolean userVisible = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		try {
			// A visible page starts or rebinds its list. Hiding it only clears the flag and leaves
			// the data loaded.
			if (getUserVisibleHint()) {
				userVisible = true;
				Logger.info(TAG, "setUserVisibleHint 懒加载:" + this.groupName);
				lazyLoad();
			}else{
				userVisible = false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.error(TAG, "onPause");
		MobclickAgent.onPageEnd(TAG); // 手动统计页面
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops handler messages that are already queued, so none of them reaches views that are
		// being destroyed. viewCreated is cleared so lazyLoad does nothing until the view is
		// recreated.
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		this.viewCreated = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Pairs with the registration in onCreate and stops the two @Subscribe methods from
			// receiving events.
			if(EventBus.getDefault().isRegistered(this)){
				EventBus.getDefault().unregister(this);
			}
			if(handler != null){
				handler.removeCallbacksAndMessages(null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void readArguments(){
		try{
			Bundle bundle = getArguments();
			this.groupName = bundle.getString(KEY_NAME);
			host = bundle.getString(KEY_HOST);
			port = bundle.getString(KEY_PORT);
			baseUrl = "http://"+host+":"+port;
			boxType = bundle.getString("box_type");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void initColumns(){
		try{
			// Starts with the shared column count; onColumnChanged replaces it later.
			windowColumns = NpsWindowGroupParentFragment.getColumnShowNum(activity);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void initRecyclerView() {
		try{
			recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recyclerView);
			// Pull-to-refresh reloads the whole list through loadList(true). Load-more is turned
			// off, so onLoadMore has no work.
			recyclerView.setRefreshEnabled(true);
			recyclerView.setLoadMoreEnabled(false);
			recyclerView.setLoadingListener(new SuperRecyclerView.LoadingListener() {
				@Override
				public void onRefresh() {
					loadList(true);
				}
				@Override
				public void onLoadMore() {

				}
			});
			recyclerView.setRefreshProgressStyle(22);
			recyclerView.setLoadingMoreProgressStyle(2);
			Context context = recyclerView.getContext();
			GridSpacingItemDecoration decoration;
			// The two spacings are given in dp and turned into pixels for this context before the
			// decoration is built.
			decoration = new GridSpacingItemDecoration(DensityUtils.dip2px(context, 8), DensityUtils.dip2px(context, 16), true);
			decoration.setOrientation(GridLayoutManager.VERTICAL);
			decoration.setGravity(0);
			recyclerView.addItemDecoration(decoration);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void initViews(){
		try{
			initRecyclerView();
			loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			// Kept hidden until a load starts; its reload button runs the same full reload as
			// pull-to-refresh.
			loadView.setVisibility(View.INVISIBLE);
			loadView.setOnReloadClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadList(true);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void lazyLoad(){
		try {
			Logger.error(TAG, "lazyLoad:" + this.groupName);
			// Does nothing before the view exists. A hidden page loads nothing unless it already
			// holds data.
			if(!this.viewCreated || (!userVisible && !hasAdapter())){
				hideLoading();
				return;
			}
			if (hasAdapter()) {
				Logger.error(TAG, this.groupName+"has list, cancel load");
				Logger.error(TAG, "lazyLoad bind");
				// The adapter outlives the view. After the view is recreated the RecyclerView has
				// no adapter, so the old mData is sent again as MSG_LIST_LOADED and the grid is
				// rebuilt without a network call.
				if(recyclerView.getAdapter() == null){
					Message msg = handler.obtainMessage();
					msg.what = MSG_LIST_LOADED;
					msg.obj = adapter.mData;
					handler.sendMessage(msg);
				}
			}else{
				Logger.error(TAG, this.groupName+"start load");
				loadList(true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private boolean hasAdapter() {
		return adapter != null;
	}

	private void openDevice(final RentDevice device) {
		try{
			// Order of checks: network first, then the optional non-Wi-Fi warning, then boxType
			// decides between playing directly and checking access with connectAuth.
			// showWifiWarning's confirm path makes the same boxType choice.
			if(NetworkUtils.isNetworkAvailable(activity)){
				if(SystemSettingActivity.isNotWifiTipEnabled(activity) && !NetworkUtils.isWifi(activity)) {
					showWifiWarning(activity, device);
				}else{
					if("1".equals(boxType)) {
						startPlay(activity, device);
					}else{
						connectAuth(device);
					}
				}
			}else{
				Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 连接验证
	 * @param device
	 */
	private void connectAuth(final RentDevice device){
		// The dialog is dismissed by the posted success runnable or, on failure, by
		// handleMessage's MSG_REQUEST_FAIL branch.
		loadingDialog = DialogUtils.showWaitDialog(activity, R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject params = new JSONObject();
					params.put("id", device.id);
					String data = ContainerApi.postForm(getBaseUrl() + "/api/v1/connect/auth", params.toString());
					Logger.error(TAG, "data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = json.getString("code");
						// On success the player starts from the main thread through handler.post.
						// A non-success code sends the server's message and also calls
						// checkResponseCode with that code.
						if (ContainerApi.isSuccessString(code)) {//请求成功
							//成功要跳转
							handler.post(new Runnable() {
								@Override
								public void run() {
									DialogUtils.dismissDialog(loadingDialog);
									startPlay(activity, device);
								}
							});
						} else {
							String message = json.getString("message");
							//反馈错误原因
							Message msg = handler.obtainMessage();
							msg.what = MSG_REQUEST_FAIL;
							msg.obj = message;
							handler.sendMessage(msg);
							UserInfo.checkResponseCode(activity, code);
						}
						return;
					}
				}catch (Exception e){
					e.printStackTrace();
				}finally{
				}
				// Reached when the response is null or an exception was caught. obj is left null,
				// so handleMessage shows the generic request_fail text.
				handler.sendEmptyMessage(MSG_REQUEST_FAIL);
			}
		});
	}

	/**
	 * 删除设备
	 * @param device
	 * @param position
	 */
	private void deleteDevice(final RentDevice device, final int position){
		loadingDialog = DialogUtils.showWaitDialog(activity, R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject params = new JSONObject();
					params.put("deviceId", device.deviceId);
					params.put("id", device.id);
					params.put("command", "remove");
					String data = ContainerApi.sendContainerJson(getBaseUrl(), "", params);
					Logger.error(TAG, "data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = json.getString("code");
						if (ContainerApi.isSuccessString(code)) {//请求成功
							//成功后移除该项
							Message msg = handler.obtainMessage();
							msg.what = MSG_ITEM_REMOVED;
							msg.arg1 = position;
							handler.sendMessage(msg);
						} else {
							String message = json.getString("message");
							//反馈错误原因
							Message msg = handler.obtainMessage();
							msg.what = MSG_DELETE_FAILED;
							msg.obj = message;
							handler.sendMessage(msg);
							UserInfo.checkResponseCode(activity, code);
						}
						return;
					}
				}catch (Exception e){
					e.printStackTrace();
				}finally{
				}
				handler.sendEmptyMessage(MSG_DELETE_FAILED);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MainThread)
	public void createDeviceSucc(DeviceEvent event){
		// Only events whose message equals this fragment's baseUrl are handled, so events for
		// other boxes are ignored. event.code is the adapter position, one above the mData index,
		// and values of 0 or below are skipped.
		if(event != null && baseUrl.equals(event.message) && this.adapter != null){
			Logger.error(TAG, "createDeviceSucc，des=" + event.type.label + "," + event.message);
			if(event.code > 0){
				// A modify event copies only the name. A start event copies every field from
				// detail. Delete and other-control events clear credentials. Any other type
				// returns without redrawing the row.
				if (event.isModify()) {
					adapter.mData.get(event.code - 1).name = event.detail.name;
				} else if (!event.isDelete() && !event.isOtherControl()) {
					if (!event.isStart()) {
						return;
					}
					adapter.mData.get(event.code - 1).updateFrom(event.detail);
				} else {
					adapter.mData.get(event.code - 1).clearCredentials();
				}
				// Redraws at event.code, not code-1; for example, code 3 changes mData[2] and
				// redraws adapter position 3.
				adapter.notifyItemChanged(event.code);
			}
		}
	}

	public void autoScreenShot(){
		Logger.error(TAG, "autoScreenShoot");
		try {
			// Runs only when scrolling has stopped and an adapter is attached. It asks the adapter
			// to load a screen image for each visible position from first to last.
			if (recyclerView != null && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
				if (recyclerView.getAdapter() == null) {//没有开始绘制，也没有添加数据
					return;
				}
				int first, last;
				if (gridLayoutManager != null) {
					first = gridLayoutManager.findFirstVisibleItemPosition();
					last = gridLayoutManager.findLastVisibleItemPosition();
					Logger.error(TAG, "shoot:" + first + "," + last + "," + gridLayoutManager.getChildCount());
					for (int i = first; i <= last; i++) {
						if (adapter != null) {
							adapter.loadScreenImage(recyclerView, i);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onColumnChanged(ModeEvent modeEvent){
		try {
			if (modeEvent == null) {
				return;
			}
			// Only these two mode states change the layout. The event's level becomes the new
			// column count, and the grid is rebuilt around the current data.
			if (!modeEvent.isStateTwoOrThree()) {
				return;
			}
			Logger.error(TAG, "refreshWindowShowColumn");
			windowColumns = modeEvent.getLevel();
			if (this.adapter != null) {
				setupAdapter(this.adapter.mData);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void setupLayoutManager(int columns){
		try{
			// A new layout manager is made on each call, so a column change takes effect simply by
			// calling setupAdapter again.
			gridLayoutManager = new GridLayoutManager(activity, columns);
			gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(gridLayoutManager);
			ColumnSnapHelper columnSnapHelper = new ColumnSnapHelper();
			// The snap helper is set to one row before it is attached, so flings settle on row
			// boundaries.
			columnSnapHelper.setRows(1);
			columnSnapHelper.attachToRecyclerView(recyclerView);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void setupAdapter(List<RentDevice> list){
		try{
			// The grid gets one column fewer than windowColumns; for example, windowColumns 4
			// gives a 3-column grid, and the adapter is given the same count.
			int number = windowColumns -1;
			setupLayoutManager(number);
			// A new adapter is made on each call and replaces the old one, and its mData becomes
			// the list used by clicks, events and the menu.
			adapter = new DeviceChildAdapter(recyclerView.getContext(), list, number, recyclerView);
			// The adapter is given baseUrl as its keyword, the same value that createDeviceSucc
			// matches events against.
			adapter.setKeyword(getBaseUrl());
			adapter.setOnItemClickListener(new SuperBaseAdapter.OnItemClickListener() {
						   @Override
						   public void onItemClick(View view, int position) {
							   Logger.error(TAG, "click " + position);
							   // Click positions are one above mData indexes, so position 1 is
							   // mData[0].
							   RentDevice device = adapter.mData.get(position-1);
							   if (device != null) {
								   if(device.isIdEmpty()){
								   }else {
									   // A device with a rent user shows a toast and is not
									   // opened.
									   if (device.hasRentUser()) {
										   Toast.makeText(activity, R.string.share_state_yet_cant_opt, Toast.LENGTH_SHORT).show();
									   } else {
										   openDevice(device);
									   }
								   }
							   }
						   }
					   });
			adapter.setOnItemChildClickListener(new SuperBaseAdapter.OnRecyclerViewItemChildClickListener() {
						   @Override
						   public void onItemChildClick(SuperBaseAdapter adapter, View childView, int position) {
							   try {
								   RentDevice device = FrpBoxChildListFragment.this.adapter.mData.get(position-1);
								   if(device != null) {
									   if (device.hasRentUser()) {
									   } else {
										   // Only the moreLay child opens the menu, and the popup
										   // is anchored to its inner "more" view.
										   if (childView.getId() == R.id.moreLay) {
											   Logger.error(TAG, "click " + position);
											   View iview = childView.findViewById(R.id.more);
											   showPopupMenu(iview, position);
										   } else {
											   childView.getId();
										   }
									   }
								   }
							   }catch(Exception e){
								   e.printStackTrace();
							   }
						   }
					   });
			recyclerView.setAdapter(adapter);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 设备操作菜单
	 * @param v
	 */
	private void showPopupMenu(final View v, final int position) {
		try{
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			View contentView = getLayoutInflater().inflate(R.layout.popup_window_frp_box_child_opt_menu_layout, null);
			final PopupWindow popup = new PopupWindow(contentView, RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
			final View arrow1 = contentView.findViewById(R.id.arrow1);
			final View arrow2 = contentView.findViewById(R.id.arrow2);
			ListView listView = (ListView) contentView.findViewById(R.id.listView);
			//设置按钮点击消失
			contentView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					popup.dismiss();
				}
			});
			contentView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
				}
			});
			// The same position-1 mapping as the click listeners; position is passed on unchanged
			// to sendCommand and the control dialog.
			final RentDevice device = this.adapter.mData.get(position-1);
			final List<FrpBoxMenuItem> items = new ArrayList<>();
			// Create (type 15) and control (type 14) are always listed. Restart (type 13) is
			// listed only when the device id is not empty, so the menu has two or three rows.
			items.add(new FrpBoxMenuItem(15, R.string.frp_window_opt_menu5_name, R.drawable.popup_menu_icon6));
			if(!device.isIdEmpty()){
				items.add(new FrpBoxMenuItem(13, R.string.frp_window_opt_menu3_name, R.drawable.popup_menu_icon7));
			}
			items.add(new FrpBoxMenuItem(14, R.string.frp_window_opt_menu4_name, R.drawable.popup_menu_icon8));

			FrpBoxListFragment.TopMenuAdapter menuAdapter = new FrpBoxListFragment.TopMenuAdapter(activity.getApplicationContext(), items);

			listView.setAdapter(menuAdapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView,final View view, int i, long l) {
					try {
						popup.dismiss();
						BaseDialogFragment dialogFragment;
						String tag;
						// The switch uses the item's type, not the row index i, because the
						// restart row may be missing and the indexes then shift.
						switch (items.get(i).type) {
							case 15: {
								// When apiVersion is below 1118, a tip dialog is shown instead of
								// the create dialog. The control case makes the same check.
								if (isOldSystemManager()) {
									DialogUtils.showTipDialog(activity, getString(R.string.frp_box_info_system_manager_version_is_old), null);
									return;
								}
								dialogFragment = new FrpBoxCreateDeviceDialogFragment();
								dialogFragment.setTitle(getString(R.string.frp_window_opt_menu5_name));
								// The dialog receives the box connection and the device number.
								// The control dialog also receives the adapter position.
								Bundle bundle = new Bundle();
								bundle.putString(KEY_HOST, host);
								bundle.putString(KEY_PORT, port);
								bundle.putString("box_type", boxType);
								bundle.putString(KEY_NUMBER, device.number);
								dialogFragment.setArguments(bundle);
								tag = FrpBoxCreateDeviceDialogFragment.class.getSimpleName();
								dialogFragment.show(getFragmentManager(), tag);
								break;
							}
							case 13: {
								// Restart needs no version check and goes straight to sendCommand.
								sendCommand(device, position, "restart");
								break;
							}
							case 14: {
								if (isOldSystemManager()) {
									DialogUtils.showTipDialog(activity, getString(R.string.frp_box_info_system_manager_version_is_old), null);
									return;
								}
								dialogFragment = new FrpBoxChildControlListDialogFragment();
								dialogFragment.setTitle(getString(R.string.frp_window_opt_menu4_name));
								Bundle bundle = new Bundle();
								bundle.putString(KEY_HOST, host);
								bundle.putString(KEY_PORT, port);
								bundle.putString("box_type", boxType);
								bundle.putString(KEY_NUMBER, device.number);
								bundle.putInt(KEY_POSITION, position);
								dialogFragment.setArguments(bundle);
								tag = FrpBoxChildControlListDialogFragment.class.getSimpleName();
								dialogFragment.show(getFragmentManager(), tag);
								break;
							}
							default:
								break;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			// Focusable, with a transparent background and outside touches enabled, so a tap
			// outside closes the popup.
			popup.setFocusable(true);
			popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popup.setOutsideTouchable(true);
			int count = items.size();
			Logger.error(TAG, "initPopupWindow: child count="+count);
			int[] loc = new int[2];
			v.getLocationOnScreen(loc);
			// Height in dp depends on the row count; with three rows it is 3*34+16+5 = 123 dp, and
			// with two rows it is 89 dp.
			int height = count * 34 + 16 + 5;
			// The popup is moved left by 96 dp minus half the anchor width, measured from the
			// anchor's left edge.
			int offset = DensityUtils.dip2px(activity.getApplicationContext(), 96) - v.getWidth()/2;
			arrow1.setVisibility(View.GONE);
			arrow2.setVisibility(View.VISIBLE);
			// Placed above the anchor: y is the anchor's screen top minus the popup height in
			// pixels minus another 10 px. The lower arrow is shown to match.
			popup.showAtLocation(v, Gravity.NO_GRAVITY, loc[0] - offset, loc[1] - DensityUtils.dip2px(activity.getApplicationContext(), height) - 10);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void showWifiWarning(final Activity activity, final RentDevice device){
		DialogUtils.showConfirmDialog(activity, getString(R.string.not_in_wifi), getString(R.string.not_in_wifi2), new DialogUtils.DialogCallback(){
			@Override
			public void onConfirm(View rootView, AlertDialog dlg) {
				if(dlg != null){
					dlg.dismiss();
				}
				// Confirming goes on exactly as openDevice would on Wi-Fi. Cancelling only closes
				// the dialog.
				if("1".equals(boxType)) {
					startPlay(activity, device);
				}else{
					connectAuth(device);
				}
			}

			@Override
			public void onCancel(View rootView, AlertDialog dlg) {
				if(dlg != null){
					dlg.dismiss();
				}
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Messages that arrive after the activity is destroyed are dropped before any view is
			// touched.
			if(NetworkUtils.isActivityDestroyed(activity)){
				return;
			}
			// Every message hides the load view and dismisses the wait dialog first, so each
			// branch starts with no spinner showing.
			hideLoadView();
			DialogUtils.dismissDialog(loadingDialog);
			Toast toast;
			String message;
			List<RentDevice> list;
			switch (msg.what) {
				case MSG_LIST_LOADED: {//加载成功
					recyclerView.completeRefresh();
					list = (List<RentDevice>) msg.obj;
					// The adapter and grid are rebuilt from the loaded list. An empty list then
					// shows the empty state on the load view.
					setupAdapter(list);
					if(list.size() <= 0){
						loadView.showEmpty();
					}
					break;
				}
				case MSG_LIST_FAILED: {//加载失败
					// arg1 is 1 only when a user-started load got a non-success code. That case
					// shows the server message, or load_data_fail if there is none. Failed
					// requests (arg1 2) and background loads show just the fail view.
					if(msg.arg1 == 1) {//code非0，返回错误消息
						Toast.makeText(activity, msg.obj == null ? getString(R.string.load_data_fail) : (String) (msg.obj), Toast.LENGTH_SHORT).show();
					}
					Logger.error(TAG, "load window list fail");
					loadView.showLoadFail();
					// Clearing the existing adapter stops stale rows from showing under the
					// failure view.
					if(adapter != null){
						adapter.setData(null);
						adapter.notifyDataSetChanged();
					}
					break;
				}
				case MSG_ITEM_REMOVED:{
					int position = msg.arg1;
					adapter.mData.remove(position -1);
					adapter.notifyItemRemoved(position);
					if(adapter.mData.size() <= 0){
						loadView.showEmpty();
					}
					break;
				}
				case MSG_DELETE_FAILED:
					// Each toast branch below works the same way: a null or empty message falls
					// back to the branch's string resource, and otherwise the server text is
					// shown.
					if(msg.obj == null){
						toast = Toast.makeText(activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT);
						toast.show();
					}else{
						message = (String) msg.obj;
						if(TextUtils.isEmpty(message)){
							toast = Toast.makeText(activity.getApplicationContext(), R.string.delete_fail, Toast.LENGTH_SHORT);
						}else{
							toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
						}
						toast.show();
					}
					break;
				case MSG_ITEM_REFRESH:
					int p = msg.arg1;
					adapter.notifyItemChanged(p);
					break;
				case MSG_SAVE_FAILED:
					if(msg.obj == null){
						toast = Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
						toast.show();
					}else{
						message = (String) msg.obj;
						if(TextUtils.isEmpty(message)){
							toast = Toast.makeText(activity.getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
						}else{
							toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
						}
						toast.show();
					}
					break;
				case MSG_OPERATE_FAIL:
					DialogUtils.dismissDialog(loadingDialog);
					if(msg.obj == null){
						toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
						toast.show();
					}else{
						message = (String) msg.obj;
						if(TextUtils.isEmpty(message)){
							toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
						}else{
							toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
						}
						toast.show();
					}
					break;
				case MSG_CONTROL_FAIL:
					if(msg.obj == null){
						toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
						toast.show();
					}else{
						message = (String) msg.obj;
						if(TextUtils.isEmpty(message)){
							toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT);
						}else{
							toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
						}
						toast.show();
					}
					break;
				case MSG_REQUEST_FAIL:
					DialogUtils.dismissDialog(loadingDialog);
					if(msg.obj == null){
						toast = Toast.makeText(activity.getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT);
						toast.show();
					}else{
						message = (String) msg.obj;
						if(TextUtils.isEmpty(message)){
							toast = Toast.makeText(activity.getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT);
						}else{
							toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
						}
						toast.show();
					}
					break;
				// sendCommand puts the position in arg1, but the success toast only reads obj. obj
				// is null here, so operate_succ is shown.
				case MSG_CONTROL_SUCCESS:
					if(msg.obj == null){
						toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_succ, Toast.LENGTH_SHORT);
						toast.show();
					}else{
						message = (String) msg.obj;
						if(TextUtils.isEmpty(message)){
							toast = Toast.makeText(activity.getApplicationContext(), R.string.operate_succ, Toast.LENGTH_SHORT);
						}else{
							toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
						}
						toast.show();
					}
					break;
				case MSG_RELOAD:
					DialogUtils.dismissDialog(loadingDialog);
					loadList(true);
					break;
				default:
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		try {
			v.getId();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(@NonNull Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration is checked first, so onCreate running again does not register twice.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
	}

	public void setListener(FrpBoxListFragment.FrpBoxListListener listener){
		this.listener = listener;
	}

	public void setGroupProvider(FrpBoxListFragment.GroupProvider provider){
		setListener(provider);
	}

	protected void updateGroupName(String newGroupName){
		Logger.error(TAG, "updateGroupName, new ="+newGroupName);
		// The new name is kept only while the view exists; calls made before onCreateView or after
		// onDestroyView are ignored.
		if (this.viewCreated) {
			this.groupName = newGroupName;
		}
	}

	private String getBaseUrl(){
		return baseUrl;
	}

	private void loadList(final boolean reconnect){
		// With no network, only a toast is shown, and neither the spinner nor the loading flag
		// changes.
		if(!NetworkUtils.isNetworkAvailable(activity)){
			Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		if(reconnect){
			showLoading(reconnect);
		}
		// The spinner is shown before this check, so a refresh made while a load is running still
		// shows loading; the running load's result then clears it.
		if(loading){
			Logger.error(TAG, "has a running Thread loading");
			return;
		}
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					loading = true;
					String data;

					// First request: builds a map from each entry's number string to its port.
					// Rows from the second request look up their port in it.
					data = ContainerApi.getRemoteLink(getBaseUrl());
					Logger.error(TAG, "port data="+data);
					Map<String,Integer> map = null;
					if(data != null){
						JSONObject json = new JSONObject(data);
						String code = json.getString("code");
						if (ContainerApi.isSuccessString(code)) {
							JSONObject jo = json.getJSONObject("data");
							JSONArray array = jo.getJSONArray("list");
							map = new HashMap<String,Integer>();
							JSONObject jobj;
							for (int i = 0; i < array.length(); i++) {
								jobj = (JSONObject) array.opt(i);
								map.put(jobj.optString(KEY_NUMBER), jobj.optInt(KEY_PORT));
							}
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_LIST_FAILED;
							msg.obj = JsonUtils.getString("message", json);
							// arg1 is set to 1 only for user-started loads, which lets
							// handleMessage decide whether to toast the server message.
							if(reconnect) {//code非0，返回错误消息
								msg.arg1 = 1;
							}
							handler.sendMessage(msg);
							return;
						}
					}
					// Reached when the first response was null. The load fails with arg1 2 and the
					// second request is never made.
					if(map == null){
						Logger.error(TAG, "port map is null, load fail");
						Message msg = handler.obtainMessage();
						msg.what = MSG_LIST_FAILED;
						if(reconnect) {//请求失败
							msg.arg1 = 2;
						}
						handler.sendMessage(msg);
						return;
					}
					data = ContainerApi.listContainers(getBaseUrl(), true, null);
					Logger.error(TAG, "data="+data);
					if(data != null){
						JSONObject json = new JSONObject(data);
						String code = json.getString("code");
						if (ContainerApi.isSuccessString(code)) {
							JSONObject jo = json.getJSONObject("data");
							apiVersion = JsonUtils.getInt("apiVersion", jo, 0);
							JSONArray array = jo.getJSONArray("list");
							List<RentDevice> list = new ArrayList<>();
							JSONObject jobj;
							RentDevice info;
							for (int i = 0; i < array.length(); i++) {
								jobj = (JSONObject) array.opt(i);
								// Entries that RentDevice.fromJson cannot parse are skipped. Each
								// parsed row gets this box's host.
								info = RentDevice.fromJson(TAG, jobj);
								if(info == null){
									continue;
								}
								info.host = host;
								Logger.error(TAG, "info.number="+info.number);
								// number is turned into a string to match the map keys; when no
								// entry exists, the port parsed from the container JSON is kept.
								Integer integer = map.get(info.number+"");
								if (integer != null) info.port = integer;
								if("2".equals(boxType)){
									info.rentUser = "";
								}
								list.add(info);
							}
							Message msg = handler.obtainMessage();
							msg.what = MSG_LIST_LOADED;
							msg.obj = list;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = MSG_LIST_FAILED;
							msg.obj = JsonUtils.getString("message", json);
							if(reconnect) {//code非0，返回错误消息
								msg.arg1 = 1;
							}
							handler.sendMessage(msg);
							// Only the container-list failure calls checkResponseCode; the
							// port-map failure above does not.
							UserInfo.checkResponseCode(activity, code);
						}
						return;
					}
				}catch (Exception e){
					e.printStackTrace();
				}finally{
					// The flag is cleared whatever the outcome, including the early returns, so a
					// later refresh can start.
					loading = false;
				}
				// Reached after an exception or a null container-list response; it reports a
				// request failure with arg1 2.
				Message msg = handler.obtainMessage();
				msg.what = MSG_LIST_FAILED;
				if(reconnect) {//请求失败
					msg.arg1 = 2;
				}
				handler.sendMessage(msg);

			}
		});
	}

	private void hideLoadView(){
		if(loadView != null){
			loadView.hideLoadView();
		}
	}

	private boolean isOldSystemManager(){
		// Versions below 1118 block the create and control menu entries; apiVersion starts at 0
		// until a list loads.
		return this.apiVersion < 1118;
	}
	private void hideLoading(){
		if(loadView != null){
			loadView.hideLoading();
		}
	}

	private void showLoading(boolean reConnect){
		if(loadView != null){
			loadView.showLoading(reConnect);
		}
	}
	/**
	 * 发送控制命令
	 * @param device
	 * @param position
	 * @param command
	 */
	private void sendCommand(final RentDevice device, final int position, final String command){
		// The wait dialog is dismissed by handleMessage when either MSG_CONTROL_SUCCESS or
		// MSG_CONTROL_FAIL arrives.
		loadingDialog = DialogUtils.showWaitDialog(activity, R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject params = new JSONObject();
					params.put("deviceId", device.deviceId);
					params.put("id", device.id);
					params.put("command", command);
					// The request sends deviceId, id and the command name to baseUrl. A success
					// code gives MSG_CONTROL_SUCCESS; a failure code gives MSG_CONTROL_FAIL with
					// the server message and a checkResponseCode call.
					String data = ContainerApi.sendContainerJson(getBaseUrl(), "", params);
					Logger.error(TAG, "data=" + data);
					if (data != null) {
						JSONObject json = new JSONObject(data);
						String code = json.getString("code");
						if (ContainerApi.isSuccessString(code)) {//请求成功
							Message msg = handler.obtainMessage();
							msg.what = MSG_CONTROL_SUCCESS;
							msg.arg1 = position;
							handler.sendMessage(msg);
						} else {
							String message = json.getString("message");
							//反馈错误原因
							Message msg = handler.obtainMessage();
							msg.what = MSG_CONTROL_FAIL;
							msg.obj = message;
							handler.sendMessage(msg);
							UserInfo.checkResponseCode(activity, code);
						}
						return;
					}
				}catch (Exception e){
					e.printStackTrace();
				}finally{
				}
				// A null response or an exception sends MSG_CONTROL_FAIL with no obj, which shows
				// the operate_fail text.
				handler.sendEmptyMessage(MSG_CONTROL_FAIL);
			}
		});
	}

	private void startPlay(Activity activity, RentDevice devcie){
		try{
			Logger.error(TAG, "startPlay");
			// The token must contain "#" and the host must be set, or only a toast is shown.
			if(TextUtils.isEmpty(devcie.token) || !devcie.token.contains("#") || TextUtils.isEmpty(devcie.host)){
				Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent;
			// The camera extras are added only for a device that is not invalid and when camera
			// use is enabled in settings. If camera or microphone permission is missing,
			// PlayerPermissionActivity is opened in place of PlayerActivity.
			if(!RentDevice.isInvalid(devcie) && SystemSettingActivity.isCameraEnabled(activity)) {
				if((ContextCompat.checkSelfPermission(activity,
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(activity,
						Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
					intent = new Intent(activity, PlayerActivity.class);
					Logger.error(TAG, "摄像头录音权限也拥有");
				}else{
					Logger.error(TAG, "需要去申请摄像头或者录音权限");
					intent = new Intent(activity, PlayerPermissionActivity.class);
				}
				intent.putExtra("device_camera_ip", devcie.host);
				intent.putExtra("device_camera_tcp", devcie.getPort());
				intent.putExtra("device_camera_udp", devcie.getPortNumber());
			}else{
				Logger.error(TAG, "摄像头信息不存在或者已设置不开启摄像头");
				intent = new Intent(activity, PlayerActivity.class);
			}
			intent.putExtra("name", devcie.name);
			intent.putExtra("rtsp_url", devcie.buildRtspUrl());
			// The token must split into exactly two parts, user and password. "u#p" passes.
			// "u#p#x" gives three parts and is refused. "u#" gives one part, since split drops
			// trailing empty strings, and is refused.
			String parts[] = devcie.token.split("#");
			if(parts == null || parts.length != 2){
				Logger.error(TAG, "device token is valid");
				Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
				return;
			}
			intent.putExtra("tokent_user", parts[0]);
			intent.putExtra("tokent_pass", parts[1]);
			intent.putExtra("control_port", devcie.getPortId());
			// The player receives baseUrl and a restart command JSON built with the same fields
			// that sendCommand sends.
			JSONObject params = new JSONObject();
			params.put("deviceId", devcie.deviceId);
			params.put("id", devcie.id);
			params.put("command", "restart");
			intent.putExtra("frp_opt_url", getBaseUrl());
			intent.putExtra("frp_opt_params", params.toString());
			// Started with request code 1, so the result reaches this fragment's onActivityResult
			// only if the activity passes it on.
			activity.startActivityForResult(intent,1);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
