/*
 * Shows the details screen for one remote device. It fetches the device record over HTTP and fills
 * the header, remaining time and a function grid from it, keeps a rotated screenshot refreshing,
 * and opens the streaming player or other device screens from there. Network work runs in
 * Runnables that report their outcome as MSG_ codes through the handler, and handleMessage applies
 * each result to the views after dismissing loadingDialog. deviceInfo, deviceId and
 * deviceGroupName are the shared state: showDevice swaps the id and group when the user swipes
 * through the device list passed in the intent, and each successful load rebuilds deviceInfo from
 * the server reply. Delayed messages drive the repeating screenshot refresh and the polling after
 * a restart, so onPause and onDestroy remove them.
 */
package com.pelvevik.autorun;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.pelvevik.app.PlayerActivity;
import com.pelvevik.app.PlayerPermissionActivity;
import com.pelvevik.autorun.bean.DeviceAction;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.DeviceOuterNetMappingSaveTool;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.fragment.GameFragment;
import com.pelvevik.autorun.frp.FragmentHostActivity;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.HorizontalSwipeLayout;
import com.pelvevik.autorun.view.PullToRefreshView;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * 设备详情界面
 *
 */
public class DeviceDetailActivity extends Activity implements View.OnClickListener, MessageListener
{
	private static final String TAG = DeviceDetailActivity.class.getSimpleName();
	// 消息
	private final int MSG_LOAD_OK = 1;
	/**
	 * Posted by loadDeviceInfoFromNet when a load that was not started for playing fails. arg1 set
	 * to 1 asks handleMessage to show a toast, 0 keeps the failure silent, and obj may carry the
	 * server's msg text to show instead of the generic string.
	 */
	private final int MSG_LOAD_FAIL = 2;
	private final int MSG_SAVE_NAME_OK = 3;
	private final int MSG_SAVE_NAME_FAIL = 4;
	private final int MSG_RESTART_OK = 5;
	private final int MSG_RESTART_FAIL = 6;
	private final int MSG_SHUTDOWN_OK = 7;
	private final int MSG_SHUTDOWN_FAIL = 8;
	private final int MSG_RELOAD_AND_PLAY = 9;
	/**
	 * Works out to 9 + 2 = 11. Posted instead of MSG_LOAD_FAIL when the load was started to play,
	 * and handleMessage only shows a toast for it, leaving the screen as it was.
	 */
	private final int MSG_STATE_FAIL = MSG_RELOAD_AND_PLAY + 2;
	// 超过此时间强制切换到重启完成
	private final int MSG_RESTART_TIMEOUT = 12;
	/**
	 * Scheduled REFRESH_DELAY_MS (30000 ms) after a successful restart command. handleMessage
	 * keeps rescheduling it while the device is offline or restarts are still locked.
	 */
	private final int MSG_REFRESH_AFTER_RESTART = 19;
	/**
	 * Self-rescheduling tick for the screenshot. Each run reposts it after REFRESH_DELAY_MS / 5 =
	 * 6000 ms, so the image is reloaded about every six seconds while the screen is resumed.
	 */
	private final int MSG_REFRESH_SCREENSHOT = 20;
	private final int MSG_CHANGE_OK = 21;
	private final int MSG_CHANGE_FAIL = 22;
	private final int MSG_DESTROY_OK = 23;
	private final int MSG_DESTROY_FAIL = 24;

	// 功能
	public static final String ACTION_RESTART = "restart";
	/**
	 * sendCommand appends these command strings to deviceInfo.getCommandUrl(). Only "restart" and
	 * "close_term" are mapped to result messages there.
	 */
	public static final String ACTION_INSTALL = "install";
	public static final String ACTION_RESET_TERM = "reset_term";
	public final String ACTION_CLOSE_TERM = "close_term";
	public final String ACTION_UNINSTALL = "uninstall";
	public final String ACTION_RUN_APP = "runapp";

	// 参数的key
	private static final String EXTRA_SHOW_HELP = "neew_show_help";
	// 是否需要展示使用手势切换设备的帮助
	private static final String EXTRA_SHOW_GESTURE_SWITCH_HELP = "need_show_gesture_switch_device_help";
	/**
	 * EXTRA_ID is the one required intent extra, and readIntentExtras closes the screen without
	 * it. EXTRA_SHOW_HELP and EXTRA_SHOW_GESTURE_SWITCH_HELP are used as PrefUtils keys rather
	 * than intent extras.
	 */
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_DEVICE_GROUP_NAME = "device_group_name";
	private static final String EXTRA_DEVICE_IS_AUTH = "device_isAuth";
	// 设备列表
	private static final String EXTRA_DEVICE_LIST = "device_list";
	// 当前设备的位置
	private static final String EXTRA_DEVICE_LIST_INDEX = "in_device_list_index";

	// 重启后定时刷新设备信息的间隔
	private final int REFRESH_DELAY_MS = 30000;

	// UI
	private PullToRefreshView refreshView;
	/**
	 * Full-screen loading and failure view. Its retry button calls hideFailView and then starts a
	 * fresh load with toasts enabled.
	 */
	private CommonLoadAnimView loadingView;
	private View layoutDetail;

	// 截图
	private FrameLayout screenShotLayout;
	private ImageView topImage;
	private View playButton;
	/**
	 * Rotated copy of the last downloaded screenshot, owned by this activity. It is recycled
	 * before a new copy replaces it and again in onDestroy.
	 */
	private Bitmap screenShotBitmap;

	// 基础信息
	private TextView deviceTypeView;
	private TextView groupNameView;
	private TextView deviceNameView;
	private TextView areaNameView;

	// 剩余时间
	private TextView timeTitleView;
	private TextView remainDaysView;
	private TextView remainHoursView;

	// 常用功能
	private View baseFunctionTitle;
	private GridView baseFunctionGrid;

	// VIP功能
	private View vipFunctionTitle;
	private GridView vipFunctionGrid;

	// 反馈
	private View feedbackView;
	// 指引图
	private ImageView gestureHelpImage;
	private TextView headHomeMain;
	private View headBackView;
	private TextView headTitleView;
	/**
	 * Status icon in the header. DeviceInfo.setDeviceStateImage redraws it from either the list
	 * entry or the loaded record.
	 */
	private ImageView deviceStateImage;
	// 头部按钮
	private TextView headButtonView;

	/**
	 * Built in initData with memory and disk caching turned off and RGB_565 pixels. loadScreenShot
	 * passes it only when its play flag is true.
	 */
	private DisplayImageOptions imageOptions;
	private HorizontalSwipeLayout swipeLayout;
	/**
	 * Shared by every request that shows a progress dialog. Each new request overwrites it, and
	 * handleMessage dismisses whatever it holds at the start of every message.
	 */
	private AlertDialog loadingDialog;
	private AlertDialog playLoadingDialog;
	private AlertDialog noticeDialog;
	/**
	 * Stays true until the first onResume finishes, so the launch resume does not add a second
	 * load on top of the one onCreate starts.
	 */
	private boolean firstResume = true;
	// 是否需要强制刷新屏幕截图，首次显示或切换到另外一台设备后需要刷新
	private boolean needsRefresh;

	// 数据
	private DeviceInfo deviceInfo;
	private String deviceId;
	private String deviceGroupName;
	// 编辑了设备名称
	private String editedDeviceName;
	/**
	 * Position of the shown device inside deviceList. It defaults to 0 and is updated by
	 * showDevice before the new id is read from the list.
	 */
	private int deviceIndex;
	private String deviceIsAuth;
	/**
	 * Null when the screen was opened without a list. The swipe listener then does nothing, so
	 * left and right gestures never switch devices.
	 */
	private List<DeviceInfo> deviceList;
	/**
	 * Set only when a screenshot download completes and cleared when the next one starts. Tapping
	 * the screenshot area passes it to ImageDetailActivity.
	 */
	private String lastScreenShotUrl;
	/**
	 * Built with this activity, whose handleMessage reacts to every MSG_ code above. Background
	 * tasks post results through it, and delayed messages on it act as the screen's timers.
	 */
	private Handler handler = new WeakHandler(this);
	// 从传屏界面回来后时间不足提示一次
	private boolean pendingTimeWarning;

	// 重启后只能点击一次
	private boolean restartAllowed = true;
	/**
	 * The two branches differ only in fitsSystemWindows. onCreate passes false, so no padding is
	 * reserved for the transparent status bar with its dark icons.
	 */
	protected void setImmersionBar(boolean halfClear) {
		if(halfClear)
			ImmersionBar.with(this).statusBarColor(R.color.transparent_color)
					.statusBarDarkFont(true, 0.1f)
					.fitsSystemWindows(true)
					.statusBarAlpha(0)
					.init();
		else
			ImmersionBar.with(this).statusBarColor(R.color.transparent_color)
					.statusBarDarkFont(true, 0.1f)
					.fitsSystemWindows(false)
					.statusBarAlpha(0)
					.init();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: initData must read the intent before initViews wires listeners that
		// use deviceList, and the first load runs last, once every view it updates exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);

		try
		{
			setImmersionBar(false);
			initData();
			initViews();
			loadDeviceInfo(false, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initData()
	{
		try
		{
			readIntentExtras();

			// Caching is off, and getScreenShotUrl adds a time stamp to each URL, so every refresh
			// downloads a new screenshot rather than showing a stored one.
			imageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

			// Makes the first refreshViews after a successful load trigger an immediate screenshot
			// instead of waiting for the next six-second tick.
			needsRefresh = true;
			firstResume = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void readIntentExtras()
	{
		try
		{
			Intent intent = getIntent();
			if (intent.hasExtra(EXTRA_ID))
			{
				deviceId = intent.getStringExtra(EXTRA_ID);
			}
			else
			{
				Logger.debug(TAG, "no find device id");
				// finish only schedules closing. The remaining extras are still read and onCreate
				// still continues with a null deviceId.
				finish();
			}

			if (intent.hasExtra(EXTRA_DEVICE_GROUP_NAME))
			{
				deviceGroupName = intent.getStringExtra(EXTRA_DEVICE_GROUP_NAME);
			}
			Logger.debug(TAG, "deviceGroup:" + deviceGroupName);

			if (intent.hasExtra(EXTRA_DEVICE_IS_AUTH))
			{
				deviceIsAuth = intent.getStringExtra(EXTRA_DEVICE_IS_AUTH);
			}

			if (intent.hasExtra(EXTRA_DEVICE_LIST))
			{
				// The list arrives serialized, so it is a copy of the caller's list, and
				// DeviceInfo must be Serializable for it to travel in the intent.
				deviceList = (ArrayList<DeviceInfo>) intent.getSerializableExtra(EXTRA_DEVICE_LIST);
			}

			// Falls back to 0 when no index was passed, which matches the first entry of the list.
			deviceIndex = intent.getIntExtra(EXTRA_DEVICE_LIST_INDEX, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initViews()
	{
		try
		{
			// 头部控件
			headBackView = findViewById(R.id.head_back);
			headTitleView = (TextView) findViewById(R.id.head_title);
			deviceStateImage = (ImageView) findViewById(R.id.deviceState);
			headButtonView = (TextView) findViewById(R.id.head_button);

			// 滑动左右切换设备
			swipeLayout = (HorizontalSwipeLayout) findViewById(R.id.swipeLayout);

			//使用手势切换设备提示
			gestureHelpImage = (ImageView) findViewById(R.id.gestureSwitchDeviceHelp);

			// 下拉刷新
			refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);

			// 屏幕截图
			screenShotLayout = (FrameLayout) findViewById(R.id.freshScreenShot);
			topImage = (ImageView) findViewById(R.id.topImage);
			playButton = findViewById(R.id.devicePlay);

			// 基础信息
			deviceTypeView = (TextView) findViewById(R.id.deviceType);
			groupNameView = (TextView) findViewById(R.id.groupName);
			deviceNameView = (TextView) findViewById(R.id.deviceName);
			areaNameView = (TextView) findViewById(R.id.deviceAreaName);

			// 剩余时间
			timeTitleView = (TextView) findViewById(R.id.timeTitleView1);
			remainDaysView = (TextView) findViewById(R.id.remainTimeView1);
			remainHoursView = (TextView) findViewById(R.id.remainTimeView3);

			// 常用功能
			baseFunctionTitle = findViewById(R.id.baseFunctionTitleView);
			baseFunctionGrid = (GridView) findViewById(R.id.gridView1);

			// VIP功能
			vipFunctionTitle = findViewById(R.id.vipFunctionTitleView);
			vipFunctionGrid = (GridView) findViewById(R.id.gridView2);
			// Both VIP views start hidden and stay that way unless setupVipFunctions runs with
			// time remaining.
			vipFunctionTitle.setVisibility(View.GONE);
			vipFunctionGrid.setVisibility(View.GONE);

			// 反馈
			feedbackView = findViewById(R.id.feedBackQQ);

			// 加载失败控件
			loadingView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			// The retry button first hides the failure view, then loads with toasts enabled, so
			// any error is shown again.
			loadingView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					loadingView.hideFailView();
					loadDeviceInfo(false, true);
				}
			});
			// Must run after screenShotLayout is found, because it rewrites that view's
			// LinearLayout params.
			adjustScreenShotHeight();

			// 初始化
			topImage.setImageResource(R.drawable.device_detail_top_image);
			// Kept disabled until a screenshot has loaded, so tapping the area cannot open the
			// detail view with no image URL.
			screenShotLayout.setEnabled(false);
			headBackView.setOnClickListener(this);
			headButtonView.setText(R.string.modify_device_name);
			headButtonView.setOnClickListener(this);
			// Renaming needs deviceInfo, so the button stays invisible until refreshViews has a
			// loaded record. showDevice hides it again while a new device loads.
			headButtonView.setVisibility(View.INVISIBLE);
			screenShotLayout.setOnClickListener(this);
			playButton.setOnClickListener(this);
			feedbackView.setVisibility(View.INVISIBLE);
			// HorizontalSwipeLayout reports left and right gestures here. The deviceList check
			// stops showNextDevice from calling size on a null list.
			swipeLayout.setSwipeListener(new HorizontalSwipeLayout.SwipeListener()
			{

				@Override
				public void onSwipeNext()
				{
					if (deviceList != null)
					{
						showNextDevice();
					}
				}

				@Override
				public void onSwipePrevious()
				{
					if (deviceList != null)
					{
						showPreviousDevice();
					}
				}
			});

			// Only the pull-up gesture is enabled. Its handler ends the pull animation at once and
			// lets the progress dialog from the load show the wait instead.
			refreshView.setPullDownEnabled(false);
			refreshView.setPullUpEnabled(true);
			refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener()
			{

				@Override
				public void onRefresh(PullToRefreshView view)
				{
					try
					{
						refreshView.onRefreshComplete();
						loadDeviceInfo(false, true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});

			// The preference defaults to true, so the gesture help covers the screen on first use
			// and on every launch until the user dismisses it once.
			if (PrefUtils.getBoolean(getApplicationContext(), EXTRA_SHOW_GESTURE_SWITCH_HELP, true))
			{
				swipeLayout.setSwipeEnabled(true);
				gestureHelpImage.setBackgroundColor(getResources().getColor(R.color.device_detail_gesture_switch_device_help_background_color));
				gestureHelpImage.setImageResource(R.drawable.device_detail_gesture_switch_device_help);
				gestureHelpImage.setVisibility(View.VISIBLE);
				// Returning true consumes every touch, so nothing behind the overlay reacts while
				// it shows. Only ACTION_UP dismisses it, turns the eager swipe off and stores
				// false so the help is not shown again.
				gestureHelpImage.setOnTouchListener(new View.OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_UP)
						{
							swipeLayout.setSwipeEnabled(false);
							PrefUtils.putBoolean(getApplicationContext(), EXTRA_SHOW_GESTURE_SWITCH_HELP, false);
							gestureHelpImage.setVisibility(View.GONE);
						}
						return true;
					}
				});
			}
			else
			{
				gestureHelpImage.setVisibility(View.GONE);
			}

			// At this point deviceInfo is still null, so refreshViews returns early. The views are
			// filled once the first load posts MSG_LOAD_OK.
			refreshViews();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void adjustScreenShotHeight() {
		try {
			DisplayMetrics display = getResources().getDisplayMetrics();
			int viewHeight = display.heightPixels;
			int viewWidth = display.widthPixels;
			//设置高度为屏幕宽度的9/16
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) screenShotLayout.getLayoutParams();
			// Gives the screenshot a 16:9 box across the full screen width. For example, a width
			// of 1080 px gives 1080 × 0.5625 = 607.5, which truncates to 607 px.
			params.height = (int) (viewWidth * (9f/16f));
			screenShotLayout.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPreviousDevice()
	{
		Logger.debug(TAG, String.format("goLeftDevice deviceIndex=%d", deviceIndex));
		// With deviceIndex 0 the target is -1, so a toast says there is no device on the left and
		// nothing changes.
		int index = deviceIndex - 1;
		if (index >= 0)
		{
			showDevice(index);
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.left_no_device, Toast.LENGTH_SHORT).show();
		}
	}

	private void showNextDevice()
	{
		Logger.debug(TAG, String.format("goRightDevice deviceIndex=%d", deviceIndex));
		// For a list of 3 devices at index 2 the target 3 is not below the size, so the toast says
		// there is no device on the right.
		int index = deviceIndex + 1;
		if (index < deviceList.size())
		{
			showDevice(index);
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.right_no_device, Toast.LENGTH_SHORT).show();
		}
	}

	private void showDevice(int deviceIndex)
	{
		try
		{
			// Index, id and group are updated before the load, because loadDeviceInfoFromNet reads
			// the id through getCurrentDeviceId and the group from the field.
			this.deviceIndex = deviceIndex;
			DeviceInfo deviceDetail = deviceList.get(deviceIndex);

			deviceId = deviceDetail.getId();
			deviceGroupName = deviceDetail.groupName;
			// 重新加载设备信息
			deviceInfo = null;
			editedDeviceName = null;

			// The title and state icon come from the list entry at once, so the header changes
			// before the network reply arrives.
			headTitleView.setText(deviceDetail.getTitle());
			DeviceInfo.setDeviceStateImage(deviceDetail, deviceStateImage);
			headButtonView.setVisibility(View.INVISIBLE);

			// 刷新屏幕截图
			needsRefresh = true;
			swipeLayout.setSwipeEnabled(true);
			// Eager swiping stays on while this load runs, and handleMessage turns it off on
			// either MSG_LOAD_OK or MSG_LOAD_FAIL.
			loadDeviceInfoFromNet(false, true, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void showTimeHint() {
	}

	// 点击启动按钮
	private void tryPlay()
	{
		try
		{
			// Play needs a network connection. If the setting asks for a warning off Wi-Fi, the
			// dialog asks first; otherwise the device record is reloaded with play set, and
			// MSG_RELOAD_AND_PLAY then starts the player with the fresh data.
			if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
			{
				if (SystemSettingActivity.isConnectDialogEnabled(getApplicationContext()) && !NetworkUtils.isWifiConnected(getApplicationContext()))
				{
					showNotInWifiDialog(this);
				}
				else
				{
					loadDeviceInfo(true, true);
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean isNotBusy()
	{
		return true;
	}

	/**
	 * Dispatches a tapped grid entry by its DeviceAction type, either opening the matching screen
	 * for the current device id or running a confirm dialog first. Any exception is caught and
	 * printed, so a failed launch leaves the screen unchanged.
	 */
	private void onFunctionClick(DeviceAction action)
	{
		try
		{
			switch (action.type)
			{
			case REBOOT:
				if (isNotBusy())
				{
					// restartAllowed is cleared when a restart is sent and set again on failure or
					// after the two-minute timeout. Until then, another tap only shows a toast.
					if(restartAllowed) {
						confirmReboot();
					} else {
						Toast.makeText(getApplicationContext(), R.string.restart_device_des2, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
				}
				break;
			case FIRE_WARE:
				if (isNotBusy())
				{
					RemoteSystemVersionActivity.start(this, getCurrentDeviceId());
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
				}
				break;
			case CHONGZHI:
				// This entry only records the analytics event and opens nothing.
				MobclickAgent.onEvent(this, "device_renew");
				break;
			case UPLOAD_FILE:
				// File upload is refused while the device record reports an outer IP, and the
				// method returns before the upload screen opens.
				if(deviceInfo.isOuterIp()) {
					Toast.makeText(getApplicationContext(), R.string.use_outer_ip_cannot_upload, Toast.LENGTH_SHORT).show();
					return;
				}
				FileUploadSelectActivity.startFromDevice(this, deviceInfo);
				break;
			case DESTROY_DEVICE:
				// Destroying the device runs only after the user confirms. Cancel just dismisses
				// the dialog.
				DialogUtils.showConfirmDialog(this, R.string.device_detail_recycle_title, R.string.device_detail_recycle_msg, new DialogUtils.DialogCallback() {
					@Override
					public void onCancel(View view, AlertDialog dialog) {
						if(dialog != null) {
							dialog.dismiss();
						}
					}

					@Override
					public void onConfirm(View view, AlertDialog dialog) {
						if(dialog != null) {
							dialog.dismiss();
						}
						destroyDevice();
					}
				});
				break;
			case DEVICE_UPGRADE:
				if (isNotBusy())
				{
					DeviceUpgradeActivity.launch(this, getCurrentDeviceId(), deviceInfo.devType);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
				}
				break;
			case JI_HUO_MA:
				DeviceTimeExchangeActivity.start3(this, getCurrentDeviceId());
				break;
			case SCORE_EXCHANGE:
				ScoreExchangeActivity.startExchange(this, getCurrentDeviceId());
				break;
			case DEVICE_ATTIRBUTE:
				if (isNotBusy())
				{
					MyDeviceAttributeListActivity.launch(this, deviceInfo);
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
				}
				break;
			case HUAN_JI_SELF:
				if (isNotBusy())
				{
					confirmChangeDevice();
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.device_is_chulizhong, Toast.LENGTH_SHORT).show();
				}
				break;
			case DEVICE_UPLOAD_FILE:
				HuangFileManagerActivity.startAtPage(this, 2);
				break;
			case GAMES:
				Bundle gameArgs = new Bundle();
				gameArgs.putString(GameFragment.KEY_DEVICE_ID, getCurrentDeviceId());
				FragmentHostActivity.start(this, GameFragment.class, gameArgs);
				break;
			case IP_MAPPING:
				showOuterIpDialog(this);
				break;
			case DEVICE_BACKUP:
				BackUpDeviceSystemActivity.launchWithDevice(this, getCurrentDeviceId(), deviceInfo.getDeviceName());
				break;
			case AUTH_MANAGER:
				// With auth info present, the entry opens the screen that cancels authorization;
				// without it, the entry opens the screen that grants it.
				if (deviceInfo.authInfo != null)
				{
					CancelDeviceAuthActivity.launch(this, deviceInfo);
				}
				else
				{
					GoAuthDeviceActivity.start(this, deviceInfo);
				}
				break;
			case AUTO_RUN:
				// The auto-run screen takes a list of device ids, so the single current id is
				// wrapped in an immutable one-element list.
				SetAppAutoRunActivity.start(this, java.util.Collections.singletonList(getCurrentDeviceId()));
				break;
			default:
				break;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String getCurrentDeviceId()
	{
		return deviceId;
	}

	private void showRenewDialog(int enoughMessageId) {
		// The dialog is kept in noticeDialog. Confirm only dismisses it and records the renew
		// analytics event.
		noticeDialog = DialogUtils.showConfirmDialog(this, R.string.notice, enoughMessageId, new DialogUtils.DialogCallback() {
			@Override
			public void onCancel(View view, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
			}

			@Override
			public void onConfirm(View view, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
				MobclickAgent.onEvent(DeviceDetailActivity.this, "device_renew");
			}
		});
	}

	/**
	 * Convenience form that always passes refresh as false. The second argument becomes
	 * canShowToast, which controls both the progress dialog and error toasts.
	 */
	private void loadDeviceInfo(boolean play, boolean safe)
	{
		loadDeviceInfoFromNet(play, safe, false);
	}

	// 距上次加载超过此时间，返回页面时重新加载
	private long lastLoadTime = 0;
	/**
	 * 3 × 60 × 1000 = 180000 ms. onResume reloads only when the last successful load is at least
	 * this old.
	 */
	private final int REFRESH_INTERVAL_MS = 3 * 60 * 1000;
	/**
	 * Set before the request starts and cleared in the Runnable's finally block, so a second load
	 * requested meanwhile is dropped with only a log line.
	 */
	private boolean loadingInProgress = false;
	/**
	 * Fetches the current device's detail in a background Runnable and reports through the
	 * handler: MSG_LOAD_OK or MSG_RELOAD_AND_PLAY on success, and MSG_LOAD_FAIL or MSG_STATE_FAIL
	 * otherwise, depending on play. The refresh flag is accepted but not read here.
	 */
	private void loadDeviceInfoFromNet(final boolean play, final boolean canShowToast, final boolean refresh)
	{
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			// Without a network, a non-play load still posts MSG_LOAD_FAIL so the screen leaves
			// its loading state. A play request gets only the no-network toast.
			if (!play)
			{
				Message message = handler.obtainMessage();
				message.what = MSG_LOAD_FAIL;
				if (canShowToast)
				{
					message.arg1 = 1;
				}
				else
				{
					message.arg1 = 0;
				}
				handler.sendMessage(message);
			}
			return;
		}

		// This check runs after the network check, so offline requests are answered even while
		// another load is running.
		if (loadingInProgress)
		{
			Logger.debug(TAG, "getDeviceInfoFromNet 正在获取设备信息中：play=" + play + " ,canShowToast=" + canShowToast);
			return;
		}

		loadingInProgress = true;

		if (canShowToast)
		{
			if (deviceInfo == null && !canShowToast)
			{
				loadingView.showLoading();
			}
			else
			{
				// With toasts enabled, this branch shows the progress dialog, which handleMessage
				// dismisses when the result arrives. A silent load shows no progress UI at all.
				loadingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
			}
		}

		// The application context is captured here for the mapping lookup inside the Runnable,
		// instead of using the activity there.
		final Context context = getApplicationContext();
		HttpHelper.runInBackground(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					String deviceId = getCurrentDeviceId();
					String deviceResult = HttpHelper.getDeviceDetail(deviceGroupName, deviceId);
					Logger.debug(TAG, "device detail data=" + deviceResult);

					if (deviceResult != null)
					{
						// code is read with getString, so a reply without "code" throws and ends
						// in the failure path below. Only the exact string "200" counts as
						// success.
						JSONObject jsonObject = new JSONObject(deviceResult);
						String code = jsonObject.getString("code");
						if ("200".equals(code))
						{
							JSONObject data = jsonObject.getJSONObject("data");
							// The data object is keyed by device id, so the record for this device
							// is looked up under the same id that was requested.
							JSONObject deviceJsonObject = data.optJSONObject(deviceId);

							// 更新获取到的设备信息
							deviceInfo = DeviceInfo.parseDeviceInfo(deviceInfo, deviceJsonObject);
							deviceInfo.id = deviceId;
							deviceInfo.groupName = deviceGroupName;
							deviceInfo.mappingInfo = DeviceOuterNetMappingSaveTool.getInfoByKey(context, deviceInfo.getMappingKey());
							if (play)
							{
								handler.sendEmptyMessage(MSG_RELOAD_AND_PLAY);
							}
							else
							{
								handler.sendEmptyMessage(MSG_LOAD_OK);
							}
							// Only a successful load moves this time stamp, so failed loads do not
							// delay the reload in onResume.
							lastLoadTime = System.currentTimeMillis();
						}
						else
						{
							if (play)
							{
								handler.sendEmptyMessage(MSG_STATE_FAIL);
							}
							else
							{
								Message msg = handler.obtainMessage();
								msg.what = MSG_LOAD_FAIL;
								msg.obj = JsonUtils.getString("msg", jsonObject);
								if (canShowToast)
								{
									msg.arg1 = 1;
								}
								else
								{
									msg.arg1 = 0;
								}
								handler.sendMessage(msg);
							}
							// 登录失效时跳转登录界面
							UserInfo.redirectOnLoginCode(DeviceDetailActivity.this, code);
						}
						// Leaves for any parsed reply, success or server error. The finally block
						// still clears loadingInProgress on the way out.
						return;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				} finally {
					// Clears the busy flag on every exit from the try block, including the return
					// above, so an exception cannot block later loads.
					loadingInProgress = false;
				}

				// 没有数据或者出错时按加载失败处理
				if (play)
				{
					// Reached only when the reply is null or parsing throws. It reports the same
					// failure messages as a server error, but without a server msg text.
					handler.sendEmptyMessage(MSG_STATE_FAIL);
				}
				else
				{
					Message msg = handler.obtainMessage();
					msg.what = MSG_LOAD_FAIL;
					if (canShowToast)
					{
						msg.arg1 = 1;
					}
					else
					{
						msg.arg1 = 0;
					}
					handler.sendMessage(msg);
				}
			}
		});
	}

	private String getEmptyId() {
		return "";
	}



	/**
	 * 手机连接的不是wifi，提醒是否开始玩
	 *
	 */
	private void showNotInWifiDialog(Activity activity)
	{
		// Shown when the connect-dialog setting is on and the phone is not on Wi-Fi. Confirm
		// continues into the same play load that tryPlay would have started.
		DialogUtils.showMessageDialog(activity, getString(R.string.not_in_wifi), getString(R.string.not_in_wifi2), new DialogUtils.DialogCallback() {
			@Override
			public void onCancel(View view, AlertDialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}

			@Override
			public void onConfirm(View view, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
				loadDeviceInfo(true, true);
			}
		});
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			// One listener serves the back, play, screenshot, feedback and rename views, and
			// switches on the view id.
			switch (view.getId())
			{
			case R.id.devicePlay:
				tryPlay();
				break;
			case R.id.head_back:
				finish();
				break;
			case R.id.freshScreenShot:
				// lastScreenShotUrl is null while a download is running, so a tap during loading
				// passes null to the detail screen.
				ImageDetailActivity.start(this, lastScreenShotUrl);
				break;
			case R.id.feedBackQQ:
				MyCenterFragment.openQqService(this);
				break;

			case R.id.head_button:
				// Renaming needs the loaded record, so taps before the first load finishes are
				// ignored.
				if (deviceInfo != null)
				{
					showRenameWindow();
				}
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends a device command in the background and reports MSG_RESTART_ or MSG_SHUTDOWN_ results.
	 * A command other than restart or close_term gets no message on either path.
	 */
	private void sendCommand(final String command)
	{
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		loadingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		HttpHelper.runInBackground(new Runnable()
		{

			@Override
			public void run()
			{
				Message message = handler.obtainMessage();
				try
				{
					// The command string is appended directly to the device's command URL. Success
					// means HttpHelper.isStatusNoContent returns true for that URL.
					String url = deviceInfo.getCommandUrl() + command;
					if (HttpHelper.isStatusNoContent(url))
					{
						if (ACTION_RESTART.equals(command))
						{
							handler.sendEmptyMessage(MSG_RESTART_OK);
						}
						else if (ACTION_CLOSE_TERM.equals(command))
						{
							handler.sendEmptyMessage(MSG_SHUTDOWN_OK);
						}
						return;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Reached when the check returns false or throws. The command string picks which
				// failure message is sent, and obj stays null so handleMessage uses its default
				// text.
				if (ACTION_RESTART.equals(command))
				{
					message.what = MSG_RESTART_FAIL;
				}
				else if (ACTION_CLOSE_TERM.equals(command))
				{
					message.what = MSG_SHUTDOWN_FAIL;
				}
				else
				{
					return;
				}

				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Asks the server to destroy the current device from a new thread. MSG_DESTROY_OK closes the
	 * screen; any other outcome posts MSG_DESTROY_FAIL.
	 */
	private void destroyDevice() {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		loadingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = handler.obtainMessage();
				try {
					Map<String, String> parameters = new HashMap<String, String>();
					// The request carries token, uid, tid and a millisecond time stamp. The same
					// map is turned into the query string and into a salted signature joined with
					// "#", which is appended as _sign.
					parameters.put("token", AppConstants.getCurrentUserName());
					parameters.put("uid", AppConstants.getCurrentUserAccount());
					parameters.put("tid", getCurrentDeviceId());
					parameters.put("_ts", String.valueOf(System.currentTimeMillis()));
					String query = NetworkUtils.buildQueryString(parameters, null);
					String sign = NetworkUtils.buildSign(parameters, AppConstants.SIGN_SALT, "#");
					String url = AppConstants.getBaseUrl() + AppConstants.DESTROY_EXPIRE_TERM_API + query + "&_sign="
							+ sign;
					Logger.debug(TAG, "destroy url=" + AppConstants.DESTROY_EXPIRE_TERM_API);
					String resp = NetworkUtils.requestUrl(url);
					String data = NetworkUtils.readBody(resp);
					Logger.debug(TAG, "destroy device data=" + data);
					if(data != null) {
						JSONObject jsonObject = new JSONObject(data);
						String code = JsonUtils.getString("code", jsonObject);
						if ("200".equals(code)) {
							handler.sendEmptyMessage(MSG_DESTROY_OK);
							return;
						} else {
							// The server's msg text, or an empty default, travels in obj. An empty
							// text makes handleMessage fall back to destroy_device_fail.
							message.obj = JsonUtils.getStringOrDefault("msg", jsonObject, "");
							// 登录失效时跳转登录界面
							UserInfo.redirectOnLoginCode(DeviceDetailActivity.this, code);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Shared exit for a null body, a non-200 code and exceptions. The message obtained
				// before the try keeps any obj set above.
				message.what = MSG_DESTROY_FAIL;
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Switching the device runs only after the user confirms in the dialog.
	 */
	private void confirmChangeDevice() {
		DialogUtils.showConfirmDialog(this, R.string.device_detail_change_title, R.string.device_detail_change_msg, new DialogUtils.DialogCallback() {
			@Override
			public void onCancel(View view, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
			}

			@Override
			public void onConfirm(View view, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
				changeDevice();
			}
		});
	}

	private void confirmReboot() {
		DialogUtils.showConfirmDialog(this, R.string.device_detail_reboot_title, R.string.device_detail_reboot_msg, new DialogUtils.DialogCallback() {
			@Override
			public void onCancel(View view, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
			}

			@Override
			public void onConfirm(View view, AlertDialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
				restartDevice();
			}
		});
	}

	private void restartDevice()
	{
		try
		{
			// The lock and the two-minute timeout are set before the command is sent, so a second
			// tap is blocked for as long as the request is running.
			restartAllowed = false;
			// 超时后重新允许重启
			handler.sendEmptyMessageDelayed(MSG_RESTART_TIMEOUT, 120000L);
			sendCommand(ACTION_RESTART);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same signed-request pattern as destroyDevice, but keyed by term_id taken from the loaded
	 * record. A success posts MSG_CHANGE_OK, and handleMessage then closes the screen.
	 */
	private void changeDevice()
	{
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		loadingDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Message msg = handler.obtainMessage();
				try
				{
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("token", AppConstants.getCurrentUserName());
					parameters.put("term_id", deviceInfo.getId());
					parameters.put("_ts", String.valueOf(System.currentTimeMillis()));
					String query = NetworkUtils.buildQueryString(parameters, null);
					String sign = NetworkUtils.buildSign(parameters, AppConstants.SIGN_SALT, "#");
					String url = AppConstants.getBaseUrl() + AppConstants.USER_SWITCH_TERM_API
							+ query + "&_sign="
							+ sign;
					Logger.debug(TAG, "change device url=" + AppConstants.USER_SWITCH_TERM_API);
					String response = NetworkUtils.requestUrl(url);
					String bodyString = NetworkUtils.readBody(response);
					Logger.debug(TAG, "change device data=" + bodyString);
					if(bodyString != null) {
						JSONObject result = new JSONObject(bodyString);
						String code = result.getString("code");
						if ("200".equals(code)) {
							msg.what = MSG_CHANGE_OK;
							handler.sendMessage(msg);
							return;
						}
						// A non-200 reply posts the failure with the server's text before the
						// possible login redirect, then returns so the generic failure below is
						// not sent as well.
						msg.what = MSG_CHANGE_FAIL;
						msg.obj = JsonUtils.getString("msg", result);
						handler.sendMessage(msg);
						UserInfo.redirectOnLoginCode(DeviceDetailActivity.this, code);
						return;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				msg.what = MSG_CHANGE_FAIL;
				handler.sendMessage(msg);
			}
		}).start();
	}



	/**
	 * Opens a full-width popup below the header button for editing the device name. Saving sends
	 * the change only when the trimmed text differs from the current name.
	 */
	public void showRenameWindow()
	{
		try
		{
			LayoutInflater lay = LayoutInflater.from(getApplicationContext());
			LinearLayout view = (LinearLayout) lay.inflate(R.layout.popupwindow_modify_device_name, null);
			// 宽度铺满，高度自适应
			final PopupWindow popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popWindow.setFocusable(true);
			popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popWindow.setOutsideTouchable(true);
			final EditText editName = (EditText) view.findViewById(R.id.editName);
			TextView save = (TextView) view.findViewById(R.id.save);
			// An earlier edit that failed to save is kept in editedDeviceName and is offered again
			// here instead of the stored name.
			editName.setText(TextUtils.isEmpty(editedDeviceName) ? deviceInfo.getDeviceName() : editedDeviceName);
			// Puts the cursor after the last character so typing continues the existing name.
			editName.setSelection(editName.getText().length());
			save.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						String newName = editName.getText().toString().trim();
						// An empty or all-space entry keeps the popup open and only shows a toast.
						if (TextUtils.isEmpty(newName))
						{
							Toast.makeText(getApplicationContext(), R.string.please_input_device_name, Toast.LENGTH_SHORT).show();
						}
						else
						{
							// An unchanged name closes the popup without a request. A new name is
							// remembered first, so it survives a failed save.
							if (!newName.equals(deviceInfo.getDeviceName()))
							{
								editedDeviceName = newName;
								saveDeviceName(newName);
							}
							popWindow.dismiss();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			// The popup is anchored to the header button, 0 px across and 30 px down.
			popWindow.showAsDropDown(headButtonView, 0, 30);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the new name in the background. On success the in-memory record is updated before
	 * MSG_SAVE_NAME_OK, so handleMessage can show the new name straight from deviceInfo.
	 */
	private void saveDeviceName(final String name)
	{
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		loadingDialog = DialogUtils.showProgressDialog(this, R.string.saving);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("token", AppConstants.getCurrentUserName());
					parameters.put("uid", AppConstants.getCurrentUserAccount());
					parameters.put("pid", getCurrentDeviceId());
					// The name is URL-encoded as UTF-8 before it enters the map, so both the query
					// and the signature use the encoded form.
					parameters.put("name", URLEncoder.encode(name, "utf-8"));
					parameters.put("_ts", String.valueOf(System.currentTimeMillis()));
					String query = NetworkUtils.buildQueryString(parameters, null);
					String sign = NetworkUtils.buildSign(parameters, AppConstants.SIGN_SALT, "#");

					String url = AppConstants.getBaseUrl() + AppConstants.SET_EQUIP_NAME_API
							+ query + "&_sign="
							+ sign;
					Logger.debug(TAG, "url=" + AppConstants.SET_EQUIP_NAME_API);
					String response = NetworkUtils.requestUrl(url);
					String bodyString = NetworkUtils.readBody(response);
					Logger.debug(TAG, "save device name data=" + bodyString);
					if(bodyString != null) {
						JSONObject jsonObject = new JSONObject(bodyString);
						String code = jsonObject.getString("code");
						if ("200".equals(code))
						{
							// The pending edit is cleared only after the server accepts it.
							deviceInfo.setName(name);
							editedDeviceName = null;
							handler.sendEmptyMessage(MSG_SAVE_NAME_OK);
							return;
						}
						else if (UserInfo.isForceLoginCode(code))
						{
							// A forced-login code gets the login_invalid text before the redirect.
							// Other non-200 codes fall through to the generic failure.
							Message msg = new Message();
							msg.what = MSG_SAVE_NAME_FAIL;
							msg.obj = getString(R.string.login_invalid);
							handler.sendMessage(msg);
							UserInfo.redirectOnLoginCode(DeviceDetailActivity.this, code);
							return;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Covers a null body, codes that are neither 200 nor forced-login, and exceptions.
				// With no obj, the toast uses save_fail.
				handler.sendEmptyMessage(MSG_SAVE_NAME_FAIL);
			}
		}).start();
	}

	/**
	 * Skips null and already recycled bitmaps, so it can be called on every replacement and again
	 * in onDestroy.
	 */
	private void recycleBitmap(Bitmap screenShotBitmap)
	{
		if (screenShotBitmap != null && !screenShotBitmap.isRecycled())
		{
			screenShotBitmap.recycle();
		}
	}

	private void refreshViews()
	{
		try
		{
		    // Nothing is drawn until a load has produced deviceInfo. That is also why the call
		    // made from initViews has no effect.
		    if(deviceInfo == null) {
		    	return;
            }
			// Copies the screen's group into the record because getGroupDisplayName and the title
			// below are read from it.
			deviceInfo.groupName = deviceGroupName;
			headTitleView.setText(deviceInfo.getTitle());
			DeviceInfo.setDeviceStateImage(deviceInfo, deviceStateImage);
			headButtonView.setVisibility(View.VISIBLE);

			// Only the first refresh after launch or a device switch restarts the screenshot loop.
			// Removing a pending tick first keeps a single loop running.
			if (needsRefresh)
			{
				//马上刷新一下屏幕截图
				handler.removeMessages(MSG_REFRESH_SCREENSHOT);
				handler.sendEmptyMessage(MSG_REFRESH_SCREENSHOT);
			}
			needsRefresh = false;

			deviceNameView.setText(deviceInfo.getDeviceName());
			groupNameView.setText(deviceInfo.getGroupDisplayName());
			updateRemainTime();
			// The grid is rebuilt on every refresh, so the offered actions always follow the
			// latest remainTime.
			setupBaseFunctions(new FunctionGridAdapter.FunctionClickListener()
			{
				@Override
				public void onFunctionClick(DeviceAction action)
				{
					DeviceDetailActivity.this.onFunctionClick(action);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new list and adapter each time instead of updating the old one. The play button is
	 * shown or hidden in the same check.
	 */
	private void setupBaseFunctions(FunctionGridAdapter.FunctionClickListener listener)
	{
		try
		{
			List<DeviceAction> functions = new ArrayList<DeviceAction>();
			// Play and most functions exist only while time remains. An expired device offers only a
			// time code and destroying it, and play is hidden.
			if (deviceInfo.remainTime > 0)
			{
				playButton.setVisibility(View.VISIBLE);
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.REBOOT, R.drawable.device_detail_reboot_bg_selector, R.string.restart_device2,
						R.string.restart_device_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.UPLOAD_FILE, R.drawable.device_detail_upload_bg_selector, R.string.upload_app,
						R.string.upload_app_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.GAMES, R.drawable.device_detail_upload_bg_selector, R.string.device_function_games,
						R.string.device_function_games_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.IP_MAPPING, R.drawable.device_detail_remote_control_bg_selector, R.string.outer_ip_mapping,
						R.string.outer_ip_mapping_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.JI_HUO_MA, R.drawable.device_detail_set_attribute_bg_selector, R.string.device_detail_code_exchange_time,
						R.string.device_function_time_code_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.SCORE_EXCHANGE, R.drawable.device_detail_set_attribute_bg_selector, R.string.score_exchange,
						R.string.device_function_score_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.FIRE_WARE, R.drawable.device_detail_set_attribute_bg_selector, R.string.remote_system_version,
						R.string.device_function_firmware_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.DEVICE_UPGRADE, R.drawable.device_detail_set_attribute_bg_selector, R.string.upgrade_device_type,
						R.string.device_function_upgrade_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.AUTO_RUN, R.drawable.device_detail_set_attribute_bg_selector, R.string.auto_run_when_reboot,
						R.string.device_function_auto_run_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.DEVICE_BACKUP, R.drawable.device_detail_set_attribute_bg_selector, R.string.backup_system,
						R.string.device_function_backup_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.AUTH_MANAGER, R.drawable.device_detail_set_attribute_bg_selector, R.string.device_auth,
						R.string.device_function_auth_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.HUAN_JI_SELF, R.drawable.device_detail_set_attribute_bg_selector, R.string.device_detail_change_title,
						R.string.device_function_change_des));
			}
			else
			{
				playButton.setVisibility(View.INVISIBLE);
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.JI_HUO_MA, R.drawable.device_detail_set_attribute_bg_selector, R.string.device_detail_code_exchange_time,
						R.string.device_function_time_code_des));
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.DESTROY_DEVICE, R.drawable.device_detail_set_attribute_bg_selector, R.string.device_detail_recycle_title,
						R.string.device_function_destroy_des));
			}

			FunctionGridAdapter adapter = new FunctionGridAdapter(getApplicationContext(), functions, listener);
			baseFunctionGrid.setAdapter(adapter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows a one-entry VIP grid only while time remains and hides both title and grid otherwise.
	 * The adapter is replaced in both cases, with an empty list when hidden.
	 */
	private void setupVipFunctions(FunctionGridAdapter.FunctionClickListener listener)
	{
		try
		{
			List<DeviceAction> functions = new ArrayList<DeviceAction>();
			if (deviceInfo.remainTime > 0)
			{
				vipFunctionTitle.setVisibility(View.VISIBLE);
				vipFunctionGrid.setVisibility(View.VISIBLE);
				functions.add(new DeviceAction(DeviceAction.DeviceActionType.DEVICE_ATTIRBUTE, R.drawable.device_detail_set_attribute_bg_selector,
						R.string.onekey_add_device_attributes, R.string.set_device_attribute_des));

			}
			else
			{
				vipFunctionTitle.setVisibility(View.GONE);
				vipFunctionGrid.setVisibility(View.GONE);
			}

			FunctionGridAdapter adapter = new FunctionGridAdapter(getApplicationContext(), functions, listener);
			vipFunctionGrid.setAdapter(adapter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * remainTime is handled as seconds. At 86400 or more, the days line shows an orange span;
	 * below that, the hours line shows a red span; at 0 or less, the recycle title and the
	 * out-of-date image are shown.
	 */
	private void updateRemainTime()
	{
		try
		{
			Logger.debug(TAG, "setRemainTime");
			Logger.debug(TAG, "setRemainTime atime=" + deviceInfo.remainTime);

			if (deviceInfo.remainTime > 0)
			{
				timeTitleView.setText(R.string.device_remain_time);

				//不少于一天
				if (deviceInfo.remainTime >= 24 * 60 * 60)
				{
					// html_text_prefix is used as a format pattern that receives the colored,
					// formatted time. For example, 90000 s passes the 86400 check, so
					// formatRemainTime writes it into the days line.
					String format = getString(R.string.html_text_prefix);
					remainDaysView.setVisibility(View.VISIBLE);
					remainHoursView.setVisibility(View.GONE);
					String formattedTime = DeviceInfo.formatRemainTime(this, "<font color=\"#ff6000\"><b>", "</b></font>", deviceInfo.remainTime);
					String htmlString = String.format(format, formattedTime);

					Spanned spannedHtml = Html.fromHtml(htmlString);
					remainDaysView.setText(spannedHtml);
				}
				else // 不足一天换算成时分
				{
					String format = getString(R.string.html_text_prefix);

					remainDaysView.setVisibility(View.GONE);
					remainHoursView.setVisibility(View.VISIBLE);

					// For example, 3599 s goes through formatRemainTime, while 45 s is below 60
					// and shows the fixed red text instead.
					long seconds = deviceInfo.remainTime;
					if (seconds < 60)
					{
						String timePart = new StringBuffer().append("<font color=\"#e6270f\"><b>").append("少于1分钟").append("</b></font>").toString();
						String htmlString = String.format(format, timePart);
						Spanned spannedHtml = Html.fromHtml(htmlString);
						remainHoursView.setText(spannedHtml);
					}
					else
					{
						String htmlString = String.format(format, DeviceInfo.formatRemainTime(this, "<font color=\"#e6270f\"><b>", "</b></font>", seconds));
						Spanned spannedHtml = Html.fromHtml(htmlString);
						remainHoursView.setText(spannedHtml);
					}
				}
			}
			else
			{
				// The remaining-time views are not touched here, so whatever text they held before
				// stays in place.
				timeTitleView.setText(R.string.device_recycle_time);

				topImage.setImageResource(R.drawable.device_out_of_date_image);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Runs each posted result on the UI side. Nothing happens once the activity is destroyed;
	 * otherwise any open progress dialog is dismissed first, including on timer ticks.
	 */
	@Override
	public void handleMessage(Message msg) {
		try {
			if(NetworkUtils.isActivityDestroyed(this)) {
				return;
			}
			DialogUtils.dismissDialog(loadingDialog);
			Toast toast;
			switch (msg.what) {
				case MSG_LOAD_OK:
					loadingView.setVisibility(View.INVISIBLE);
					// The eager swipe is on only while the gesture help is showing or a swipe-triggered
					// load is running. Every load result turns it off; a clear fling still switches.
					swipeLayout.setSwipeEnabled(false);
					refreshView.setVisibility(View.VISIBLE);
					refreshView.onRefreshComplete();
					refreshViews();
					// pendingTimeWarning is set only after the player returns, and the toast needs
					// a remainTime below 0. The flag is cleared whether or not the toast appears.
					if (deviceInfo != null && deviceInfo.remainTime < 0 && pendingTimeWarning) {
						toast = Toast.makeText(getApplicationContext(), R.string.no_enough_opt_time, Toast.LENGTH_SHORT);
						toast.show();
					}
					pendingTimeWarning = false;
					if (AppConstants.isKeyAllowed(deviceId)) {
						Logger.debug(TAG, "需要显示设备时间不足提示");
						showTimeHint();
					} else {
						Logger.debug(TAG, "不需要显示设备时间不足提示");
					}
					break;
				case MSG_SAVE_NAME_OK:
					toast = Toast.makeText(getApplicationContext(), R.string.save_succ, Toast.LENGTH_SHORT);
					toast.show();

					deviceNameView.setText(deviceInfo.getDeviceName());
					break;
				case MSG_SAVE_NAME_FAIL:
					if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
						toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(getApplicationContext(), R.string.save_fail, Toast.LENGTH_SHORT);
					}
					toast.show();
					break;
				case MSG_LOAD_FAIL:
					// A failed load hides the content, ends the pull animation and takes down the
					// loading view. The toast appears only when arg1 is 1.
					swipeLayout.setSwipeEnabled(false);
					refreshView.onRefreshComplete();
					refreshView.setVisibility(View.GONE);
					loadingView.hideLoading();
					pendingTimeWarning = false;
					if (msg.arg1 == 1) {
						if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
							toast = Toast.makeText(getApplicationContext(), (String) msg.obj,
									Toast.LENGTH_SHORT);
						} else {
							toast = Toast.makeText(getApplicationContext(), R.string.get_data_fail,
									Toast.LENGTH_SHORT);
						}
						toast.show();
					}
					break;
				case MSG_RELOAD_AND_PLAY:
					// The freshly loaded record is drawn first and then handed to startPlayer, so
					// the player gets current stream details.
					refreshViews();
					DialogUtils.dismissDialog(playLoadingDialog);
					startPlayer(this, deviceInfo);
					break;
				case MSG_STATE_FAIL:
					toast = Toast.makeText(getApplicationContext(), R.string.get_device_state_fail, Toast.LENGTH_SHORT);
					toast.show();
					break;
				case MSG_RESTART_OK:
					//30秒后重新加载设备信息
					toast = Toast.makeText(getApplicationContext(), R.string.device_restart_succ, Toast.LENGTH_SHORT);
					toast.show();
					DeviceInfo.setDeviceStateImage(deviceInfo, deviceStateImage);
					// Starts the polling that MSG_REFRESH_AFTER_RESTART continues.
					handler.sendEmptyMessageDelayed(MSG_REFRESH_AFTER_RESTART, REFRESH_DELAY_MS);
					break;
				case MSG_RESTART_FAIL:
					// A failed restart lifts the lock at once and cancels the pending two-minute
					// timeout.
					restartAllowed = true;
					handler.removeMessages(MSG_RESTART_TIMEOUT);
					if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
						toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(getApplicationContext(), R.string.device_restart_fail, Toast.LENGTH_SHORT);
					}
					toast.show();
					break;
				case MSG_RESTART_TIMEOUT:
					// Lifts the restart lock two minutes after the command. From then on the
					// polling below goes on only while the device is offline.
					restartAllowed = true;
					break;
				case MSG_SHUTDOWN_OK:
					toast = Toast.makeText(getApplicationContext(), R.string.device_shut_down_succ, Toast.LENGTH_SHORT);
					toast.show();
					DeviceInfo.setDeviceStateImage(deviceInfo, deviceStateImage);
					break;
				case MSG_SHUTDOWN_FAIL:
					if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
						toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(getApplicationContext(), R.string.device_shut_down_fail, Toast.LENGTH_SHORT);
					}
					toast.show();
					break;
				case MSG_REFRESH_AFTER_RESTART:
					//重启还没完成时，定时重新加载设备信息
					if (!deviceInfo.isOnline() || !restartAllowed) {
						Logger.debug(TAG, "设备重启后定时刷新，直至已经重启成功");
						// The reload is silent, with no dialog or toasts. The loop stops when a
						// tick finds the device online and restarts allowed again.
						loadDeviceInfo(false, false);
						handler.sendEmptyMessageDelayed(MSG_REFRESH_AFTER_RESTART, REFRESH_DELAY_MS);
					}
					break;
				case MSG_REFRESH_SCREENSHOT:
					//刷新屏幕截图，并定时再次刷新
					if (deviceInfo != null && deviceInfo.remainTime > 0) {
						// A screenshot is requested only while a record is loaded and time
						// remains, but the tick is rescheduled every time, so the loop keeps
						// running until onPause removes it.
						loadScreenShot(true, true);
					}
					handler.sendEmptyMessageDelayed(MSG_REFRESH_SCREENSHOT, REFRESH_DELAY_MS/5);
					break;
				case MSG_CHANGE_OK:
					toast = Toast.makeText(getApplicationContext(), R.string.change_device_succ, Toast.LENGTH_SHORT);
					toast.show();
					// After a successful switch or destroy, the screen closes, because the shown
					// device record no longer applies.
					finish();
					break;
				case MSG_CHANGE_FAIL:
					if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
						toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(getApplicationContext(), R.string.change_device_fail, Toast.LENGTH_SHORT);
					}
					toast.show();
					break;
				case MSG_DESTROY_OK:
					toast = Toast.makeText(getApplicationContext(), R.string.destroy_device_succ, Toast.LENGTH_SHORT);
					toast.show();
					finish();
					break;
				case MSG_DESTROY_FAIL:
					if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
						toast = Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(getApplicationContext(), R.string.destroy_device_fail, Toast.LENGTH_SHORT);
					}
					toast.show();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			Logger.debug(TAG, "DeviceDetailActivity onActivityResult：requestCode=" + requestCode + " ,resultCode=" + resultCode + " ,data=" + data);
			// Each matching pair of request and result codes triggers one reaction. Most reload
			// the record with toasts; 301 with 103 closes the screen.
			if (requestCode == 105 && resultCode == 103)
			{
				Logger.debug(TAG, "DeviceDetailActivity onActivityResult: 支付界面回来");
				loadDeviceInfo(false, true);
			}
			if (requestCode == 1 && resultCode == 2)
			{
				// Request code 1 is the one startPlayerForGame uses. The flag makes the next
				// successful load warn once if time has run out.
				pendingTimeWarning = true;
				Logger.debug(TAG, "DeviceDetailActivity onActivityResult: 从传屏界面回来");
				loadDeviceInfo(false, true);
			}
			if (requestCode == 201 && resultCode == RESULT_OK)
			{
				Logger.debug(TAG, "设备时长兑换页面回来，DeviceTimeExchangeActivity");
				loadDeviceInfo(false, true);
			}
			if (requestCode == 301 && resultCode == 103)
			{
				finish();
			}
			if (requestCode == 401 && resultCode == RESULT_OK)
			{
				// A 401 result reopens the auth-cancel screen with the is_auth value returned by
				// the screen that just closed.
				CancelDeviceAuthActivity.startForResult(this, deviceInfo, data.getStringExtra("is_auth"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 开始玩指定设备程序
	 */
	public static void startPlayer(Activity activity, DeviceInfo deviceInfo) {
		// Plain play from this screen: not started from the game list and with no game id.
		startPlayerForGame(activity, deviceInfo, false, null);
	}

	/**
	 * Checks the record, builds the player intent and starts it with request code 1. Every failed
	 * check shows a toast and returns, and parse errors on ports are caught, so nothing starts.
	 */
	public static void startPlayerForGame(Activity activity, DeviceInfo deviceInfo, boolean fromGameList,
										  String gameId) {
		try {
			Logger.debug(TAG, "startPlay");
			// A device with no time left is turned away before any stream details are read.
			if (deviceInfo == null || deviceInfo.remainTime <= 0) {
				Toast.makeText(activity, R.string.out_of_date, Toast.LENGTH_SHORT).show();
				return;
			}

			DeviceInfo.StreamInfo streamInfo = deviceInfo.streamInfo;
			if (streamInfo == null) {
				Toast.makeText(activity, R.string.out_of_date, Toast.LENGTH_SHORT).show();
				return;
			}

			// The token must contain "#" because it is later split into a user part and a pass
			// part. An empty session key is rejected too.
			if (TextUtils.isEmpty(streamInfo.token) || !streamInfo.token.contains("#")
					|| TextUtils.isEmpty(streamInfo.sessionKey)) {
				Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
				return;
			}

			// 判断摄像头，录音权限
			Intent intent;
			// Without camera stream info, or with the camera turned off in settings, the plain
			// player is used and no camera extras are added.
			if (DeviceInfo.hasNoStream(deviceInfo.streamInfo) || !SystemSettingActivity.isCameraEnabled(activity)) {
				Logger.debug(TAG, "摄像头信息不存在或者已设置不开启摄像头");
				intent = new Intent(activity, PlayerActivity.class);
			} else {
				// Both the camera and the record-audio permission must already be granted to go
				// straight to the player. Otherwise PlayerPermissionActivity opens with the same
				// extras.
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(activity,
						Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
					// 说明摄像头录音权限已开启
					intent = new Intent(activity, PlayerActivity.class);
					Logger.debug(TAG, "摄像头录音权限也拥有");
				} else {
					// 去开启权限
					Logger.debug(TAG, "需要去申请摄像头或者录音权限");
					intent = new Intent(activity, PlayerPermissionActivity.class);
				}

				if (deviceInfo.streamInfo != null) {
					// The ports are parsed with Integer.parseInt, so a non-numeric port throws,
					// and the catch at the end means the player never opens.
					intent.putExtra("device_camera_ip", deviceInfo.resolveCameraIp(deviceInfo.isOuterIp()));
					intent.putExtra("device_camera_tcp", Integer.parseInt(deviceInfo.getTcpPort()));
					intent.putExtra("device_camera_udp", Integer.parseInt(deviceInfo.getUdpPort()));
				}
			}

			intent.putExtra("rtsp_url", deviceInfo.getRtspUrl());

			// String.split drops trailing empty parts. For example, "a#b" gives two parts, while
			// "a#" gives only one and "a#b#c" gives three, and both of those are rejected.
			String[] tokenParts = streamInfo.token.split("#");
			if (tokenParts == null || tokenParts.length != 2) {
				Logger.debug(TAG, "device token is valid");

				Toast.makeText(activity, R.string.get_device_state_fail, Toast.LENGTH_SHORT).show();
				return;
			}


			intent.putExtra("tokent_user", tokenParts[0]);
			intent.putExtra("tokent_pass", tokenParts[1]);
			intent.putExtra("control_port", Integer.parseInt(deviceInfo.getControlPort()));
			intent.putExtra("device_atime", deviceInfo.remainTime);
			intent.putExtra("device_info", deviceInfo);
			if (gameId != null) {
				intent.putExtra("game_id", gameId);
			}
			// Until the operating help has been shown once, it goes first and then opens the player
			// with this intent.
			if (PlayerActivity.class.getName().equals(intent.getComponent().getClassName()) && isShowHelp(activity)) {
				intent.setClass(activity, OperateHelpActivity.class);
			}
			// Request code 1 is what onActivityResult matches to arm pendingTimeWarning when the
			// player returns with result 2.
			activity.startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public entry that forwards every argument unchanged to startPlayerForGame.
	 */
	public static void start(Activity activity, DeviceInfo deviceInfo, boolean fromGameList, String gameId) {
		startPlayerForGame(activity, deviceInfo, fromGameList, gameId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Logger.debug(TAG, "onPause");
		// Stopping the screenshot loop here keeps it from downloading while the screen is hidden.
		// onResume starts it again.
		handler.removeMessages(MSG_REFRESH_SCREENSHOT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Logger.debug(TAG, "onResume");
		// For example, if the last successful load was 240000 ms ago, that is at least 180000, so
		// a logged-in user gets a silent reload.
		if (!firstResume && System.currentTimeMillis() - lastLoadTime >= REFRESH_INTERVAL_MS) {
			Logger.debug(TAG, "onResume load data");
			if (AppConstants.isLoggedIn()) {
				loadDeviceInfo(false, false);
			}
		}
		// Restarts the screenshot loop that onPause stopped. The first tick skips the download
		// until a record with time remaining is loaded.
		handler.sendEmptyMessage(MSG_REFRESH_SCREENSHOT);
		firstResume = false;
	}

	@Override
	protected void onDestroy() {
		// Removing every pending message stops the screenshot and restart timers from firing after
		// the activity is gone. The rotated screenshot is then recycled.
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		recycleBitmap(screenShotBitmap);
	}

	/**
	 * 设备功能列表的适配器
	 *
	 */
	static class FunctionGridAdapter extends BaseAdapter
	{
		/**
		 * The adapter passes taps on a grid cell back through this single callback, with the
		 * DeviceAction bound to that cell.
		 */
		interface FunctionClickListener
		{
			void onFunctionClick(DeviceAction action);
		}

		/**
		 * Caches the cell's child views on the view's tag, so recycled cells skip the findViewById
		 * lookups.
		 */
		class FunctionViewHolder
		{
			ImageView iconView;
			TextView titleView;
			TextView descView;
			ImageView badgeView;
			ViewGroup layout;

			public FunctionViewHolder(View view)
			{
				layout = (ViewGroup) view.findViewById(R.id.lay);
				iconView = (ImageView) view.findViewById(R.id.imageView);
				titleView = (TextView) view.findViewById(R.id.textView1);
				descView = (TextView) view.findViewById(R.id.textView2);
				badgeView = (ImageView) view.findViewById(R.id.logoView);
			}
		}

		private List<DeviceAction> functions;
		private Context context;
		private LayoutInflater inflater = null;
		private FunctionClickListener listener = null;

		/**
		 * Holds the given list itself rather than a copy. The inflater is created from the context
		 * passed in.
		 */
		public FunctionGridAdapter(Context context, List<DeviceAction> functions, FunctionClickListener listener)
		{
			this.context = context;
			this.functions = functions;
			this.listener = listener;
			inflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			// A null list is treated as empty, so the grid draws no cells.
			return functions == null ? 0 : functions.size();
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				if (inflater == null)
				{
					inflater = LayoutInflater.from(context);
				}
				FunctionViewHolder holder;
				// A recycled view is reused only if it carries a holder tag. Otherwise a fresh
				// cell is inflated and tagged.
				if (convertView != null && convertView.getTag() != null)
				{
					holder = (FunctionViewHolder) convertView.getTag();
				}
				else
				{
					convertView = inflater.inflate(R.layout.gridview_device_detail_bottom_function_item, parent, false);
					holder = new FunctionViewHolder(convertView);
					convertView.setTag(holder);
				}

				final DeviceAction action = functions.get(position);
				// DeviceAction fields are used as resource ids: position for the icon, row for the
				// title, column for the description and level for the badge image.
				holder.iconView.setImageResource(action.position);
				holder.titleView.setText(action.row);
				holder.descView.setText(action.column);
				Logger.debug(DeviceDetailActivity.TAG, "function item logo id=" + action.level);
				// The badge shows only for a positive resource id on an enabled action, and is
				// hidden otherwise so a recycled cell does not keep an old badge.
				if (action.level > 0 && action.isEnabled())
				{
					holder.badgeView.setImageResource(action.level);
					holder.badgeView.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.badgeView.setVisibility(View.GONE);
				}

				// dispatchSetSelected pushes the selected state to every child, so their selector
				// drawables match the action.
				if (action.isSelected())
				{
					holder.layout.dispatchSetSelected(true);
				}
				else
				{
					holder.layout.dispatchSetSelected(false);
				}

				// The listener is replaced on each bind, so a recycled cell reports the action now
				// at its position.
				convertView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (listener != null)
						{
							listener.onFunctionClick(action);
						}
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * 是否显示帮助覆盖层
	 */
	public static boolean isShowHelp(Context context)
	{
		// Defaults to true, so the operating help is shown until setShowHelp stores false.
		return PrefUtils.getBoolean(context, EXTRA_SHOW_HELP, true);
	}

	/**
	 * 设置是否显示帮助覆盖层
	 */
	public static void setShowHelp(Context context, boolean showHelp)
	{
		try
		{
			PrefUtils.putBoolean(context, EXTRA_SHOW_HELP, showHelp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opens this screen for one device. The list and index are added only when a list is given;
	 * without them the swipe gestures do nothing.
	 */
	public static void startDeviceDetail(Activity activity, DeviceInfo deviceDetail, ArrayList<DeviceInfo> deviceDetails, final int deviceIndex)
	{
		try
		{
			Intent intent = new Intent(activity, DeviceDetailActivity.class);
			intent.putExtra(EXTRA_ID, deviceDetail.getId());
			intent.putExtra(EXTRA_DEVICE_GROUP_NAME, deviceDetail.groupName);
			intent.putExtra(EXTRA_DEVICE_IS_AUTH, "");
			if (deviceDetails != null)
			{
				intent.putExtra(EXTRA_DEVICE_LIST, deviceDetails);
				intent.putExtra(EXTRA_DEVICE_LIST_INDEX, deviceIndex);
			}
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String getScreenShotUrl(DeviceInfo deviceInfo, Context context)
	{
		if (deviceInfo == null) {
			return null;
		}
		try
		{
			// A time stamp query is added so every call yields a different URL and each download
			// fetches a new image.
			String url = deviceInfo.getShotUrl() + "?v=" + System.currentTimeMillis();
			Logger.debug(TAG, "shot url=" + url);
			return url;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 刷新屏幕截图
	 */
	private void loadScreenShot(boolean isSilent, boolean play)
	{
		try
		{
			// A loaded record that reports offline resets the placeholder image and skips the
			// download. Toasts appear only when isSilent is false.
			if (deviceInfo != null && !deviceInfo.isOnline())
			{
				Logger.debug(TAG, "设备不在线，不截图");

				if (!isSilent)
				{
					Toast.makeText(getApplicationContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
				}
				topImage.setImageResource(R.drawable.device_detail_top_image);
				return;
			}

			if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
			{
				if (!isSilent)
				{
					Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				}
				topImage.setImageResource(R.drawable.device_detail_top_image);
				return;
			}

			// With the Wi-Fi-only setting on, a mobile connection shows the placeholder and skips
			// the download without any toast.
			if(SystemSettingActivity.isShotOnlyInWifi(getApplicationContext())) {
				boolean wifi = NetworkUtils.isWifiConnected(getApplicationContext());
				if(!wifi) {
					Logger.debug(TAG, "当前不处于wifi下，不截图(因设置了仅wifi下截图)");
					topImage.setImageResource(R.drawable.device_detail_top_image);
					return;
				}
			}

			ImageLoadingListener imageLoadingListener = new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					Logger.debug(TAG, "开始加载截屏");
					// Cleared when each download starts, so a tap during loading cannot open an
					// older image URL.
					lastScreenShotUrl = null;
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					Logger.debug(TAG, "加载截屏失败");
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{

					Logger.debug(TAG, "加载截屏成功");
					lastScreenShotUrl = imageUri;
					// The first successful download enables taps on the screenshot area that
					// initViews disabled.
					screenShotLayout.setEnabled(true);
					if (loadedImage != null && !loadedImage.isRecycled())
					{
						Matrix matrix = new Matrix();
						// The download is rotated by 270 degrees, which swaps its sides. For
						// example, 720 × 1280 becomes 1280 × 720, with filtering on while scaling.
						matrix.postRotate(270);
						int bitmapWidth = loadedImage.getWidth();
						int bitmapHeight = loadedImage.getHeight();
						// 先释放旧的图片
						recycleBitmap(screenShotBitmap);
						screenShotBitmap = Bitmap.createBitmap(loadedImage, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
						topImage.setImageBitmap(screenShotBitmap);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
					Logger.debug(TAG, "加载截屏取消");
				}
			};

			String url = getScreenShotUrl(deviceInfo, getApplicationContext());

			// play selects the uncached options built in initData. Otherwise the loader's default
			// options apply.
			if (play)
			{
				ImageLoader.getInstance().displayImage(url, topImage, imageOptions, imageLoadingListener);
			}
			else
			{
				ImageLoader.getInstance().displayImage(url, topImage, imageLoadingListener);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Edits and saves this device's outer-net address mapping in a custom dialog. It returns the
	 * dialog, or null if building it threw.
	 */
	private AlertDialog showOuterIpDialog(final Context context) {
		AlertDialog dialog = null;
		try {
			final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			View root = getLayoutInflater().inflate(R.layout.dlg_set_device_outer_ip_layout, null);
			TextView titleView = (TextView) root.findViewById(R.id.dlg_title);
			final EditText ipInput = (EditText) root.findViewById(R.id.ipInput);
			final EditText imgInput = (EditText) root.findViewById(R.id.input1);
			final EditText tcpInput = (EditText) root.findViewById(R.id.input2);
			final EditText udpInput = (EditText) root.findViewById(R.id.input4);
			final EditText cmdInput = (EditText) root.findViewById(R.id.input5);
			final EditText cameraTcpInput = (EditText) root.findViewById(R.id.input6);
			final EditText cameraUdpInput = (EditText) root.findViewById(R.id.input7);
			final View lineUse = root.findViewById(R.id.useLay);
			final ImageView choiceImageView = (ImageView) root.findViewById(R.id.choiceImageView1);

			TextView dlgCancel = (TextView) root.findViewById(R.id.dlg_cancel);
			TextView dlgConfirm = (TextView) root.findViewById(R.id.dlg_confirm);

			// The camera port fields are shown only when the record has stream info.
			if(DeviceInfo.hasNoStream(deviceInfo.streamInfo)) {
				cameraTcpInput.setVisibility(View.GONE);
				cameraUdpInput.setVisibility(View.GONE);
			} else {
				cameraTcpInput.setVisibility(View.VISIBLE);
				cameraUdpInput.setVisibility(View.VISIBLE);
			}

			titleView.setText(R.string.outer_ip_mapping);
			DeviceInfo.DeviceMappingInfo mappingInfo = deviceInfo.mappingInfo;
			// The fields are prefilled from the mapping attached to the record at load time. A
			// null camera port shows as empty text.
			if(mappingInfo != null) {
				ipInput.setText(mappingInfo.ip);
				imgInput.setText(mappingInfo.img);
				tcpInput.setText(mappingInfo.tcp);
				udpInput.setText(mappingInfo.udp);
				cmdInput.setText(mappingInfo.cmd);
				cameraTcpInput.setText(mappingInfo.cameraTcp == null ? "" : mappingInfo.cameraTcp);
				cameraUdpInput.setText(mappingInfo.cameraUdp == null ? "" : mappingInfo.cameraUdp);
				choiceImageView.setSelected(mappingInfo.use);
			}

			dlgCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v2)
				{
					if (alertDialog != null) {
						alertDialog.dismiss();
					}
				}
			});
			// Tapping the row toggles the selected state of the check image, and save stores that
			// state as use.
			lineUse.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					choiceImageView.setSelected(choiceImageView.isSelected() ? false : true);
				}
			});


			dlgConfirm.setText(R.string.save);
			dlgConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v2)
				{
					try {
						String ip = ipInput.getText().toString().trim();
						// Validation stops at the first gap: the IP comes first, then the image,
						// TCP, UDP and command ports, and the camera ports must be both set or
						// both empty.
						if(TextUtils.isEmpty(ip)) {
							Toast.makeText(context, R.string.input_outer_ip_mapping, Toast.LENGTH_SHORT).show();
							return;
						}
						String img = imgInput.getText().toString().trim();
						String tcp = tcpInput.getText().toString().trim();
						String udp = udpInput.getText().toString().trim();
						String cmd = cmdInput.getText().toString().trim();
						String cameraTcp = cameraTcpInput.getText().toString().trim();
						String cameraUdp = cameraUdpInput.getText().toString().trim();
						if(TextUtils.isEmpty(img) || TextUtils.isEmpty(tcp) || TextUtils.isEmpty(udp) || TextUtils.isEmpty(cmd)) {
							Toast.makeText(context, R.string.input_port, Toast.LENGTH_SHORT).show();
							return;
						}

						// 如果只设置了TCP或者UDP的端口，给与提示
						if((TextUtils.isEmpty(cameraTcp) && !TextUtils.isEmpty(cameraUdp)) || (!TextUtils.isEmpty(cameraTcp) && TextUtils.isEmpty(cameraUdp))) {
							Toast.makeText(context, R.string.input_camera_port_tips, Toast.LENGTH_SHORT).show();
							return;
						}

						// The record's mapping is created if missing and filled in place, so later
						// reads of deviceInfo see the new values before any reload.
						if(deviceInfo.mappingInfo == null) {
							deviceInfo.mappingInfo = new DeviceInfo.DeviceMappingInfo();
						}
						deviceInfo.mappingInfo.ip = ip;
						deviceInfo.mappingInfo.img = img;
						deviceInfo.mappingInfo.tcp = tcp;
						deviceInfo.mappingInfo.udp = udp;
						deviceInfo.mappingInfo.cmd = cmd;
						deviceInfo.mappingInfo.cameraTcp = cameraTcp;
						deviceInfo.mappingInfo.cameraUdp = cameraUdp;
						deviceInfo.mappingInfo.use = choiceImageView.isSelected();
						if (alertDialog != null) {
							alertDialog.dismiss();
						}

						// The mapping is saved under the same key that loadDeviceInfoFromNet uses
						// to read it back on every load, and the toast reports the save result.
						boolean saveSucess = DeviceOuterNetMappingSaveTool.saveInfo(context, deviceInfo.mappingInfo, deviceInfo.getMappingKey());
						Toast.makeText(context, saveSucess
								? R.string.save_succ : R.string.fail, Toast.LENGTH_SHORT).show();

						if (alertDialog != null) {
							alertDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The custom content is set on the window after show. Clearing the alt-focusable and
			// not-focusable flags lets the text fields get focus and the soft keyboard.
			alertDialog.show();
			alertDialog.getWindow().setGravity(Gravity.NO_GRAVITY);
			alertDialog.getWindow().setContentView(root);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog = alertDialog;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}
}
