/*
 * Runs the app's main screen, which has four tabs. onCreate handles storage setup when the
 * agreement flag is stored. It then runs initApp (update check, image loader, download receiver,
 * analytics) and initMainUi (tab fragments, bottom menu, guide pager), and starts background
 * fetches for control config and ads. Network work runs on worker threads and comes back through
 * runOnUiThread or through messageHandler into handleMessage, which ignores messages once the
 * activity is finished. The shareRewardPending and adRewardPending flags are set when the user
 * leaves for a share or an ad, and onResume consumes them to ask the server for the reward.
 * Storage and phone-state permissions go through the generated MainActivityPermissionsDispatcher,
 * which calls back into the annotated methods.
 */
package com.pelvevik.autorun;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.CompleteReceiver;
import com.download.manager.DownloadManagerPro;
import com.gyf.immersionbar.ImmersionBar;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.fragment.MyDevicesFragment;
import com.pelvevik.autorun.fragment.MyDevicesFragmentGallery;
import com.pelvevik.autorun.fragment.UserHelpFragment;
import com.pelvevik.autorun.frp.fragment.FrpBoxListFragment;
import com.pelvevik.autorun.server.task.TaskSevice;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.noticemanager.NoticeManager;
import com.pelvevik.share.QqShareHelper;
import com.pelvevik.share.ShareContentTool;
import com.pelvevik.share.ShareListener;
import com.pelvevik.share.SharePopup;
import com.pelvevik.share.WxShareHelper;
import com.pelvevik.update.UpdateManager;
import com.zenvitra.sdk.common.ConstValue;
import com.lgshouyou.analysis.Analytics;
import com.lgshouyou.analysis.Analytics2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.PushHelper;
import com.velmetia.eventinfo.bean.EventItem;

import android.support.annotation.NonNull;

import app.ads.AdInfo;
import app.ads.AdLoader;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import de.greenrobot.event.EventBus;

import logging.PayLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends FragmentActivity implements MessageListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * 是否需要显示引导
	 */
	private static final String NEED_SHOW_GUIDE_KEY = "need_show_device_guide_view";
	/**
	 * Preference key holding the millisecond time the reward was last shown. shouldShowRewardToday
	 * reads it and saveRewardShowTime writes it.
	 */
	private static final String REWARD_SHOW_TIME_KEY = "upate_today_reward_show_time";

	/**
	 * When this preference is true, onCreate calls onStorageAllowed directly before the rest of
	 * its setup.
	 */
	public static final String AGREE_AGREEMENT_KEY = "agree_user_agreenment";
	/**
	 * Set once the user refuses storage access. STATE_DENY_KEY below is set when phone-state
	 * access is refused; while it is true, neither permission path asks for phone state again.
	 */
	private static final String STORAGE_DENY_KEY = "storage_deny";
	private static final String STATE_DENY_KEY = "state_deny";

	/**
	 * First float ad from loadMainAds, or null until that load returns. It decides whether
	 * hotFloatView is visible and whether a click on it arms adRewardPending.
	 */
	private AdInfo rewardGate;

	/**
	 * Fragment now shown in fragmentContent. switchFragment hides it before showing the next one,
	 * and onKeyDown checks its type.
	 */
	private Fragment currentFragment;

	private LinearLayout menuLayout;

	private View guideLayout;

	private ViewPager guidePager;

	private ImageView guideKnowButton;

	private ImageView pageDot1;

	private ImageView pageDot2;

	private ImageView hotFloatView;

	/**
	 * Progress dialog shown while getRewardFromNet runs. Both the success and fail branches of
	 * handleMessage dismiss it and set it back to null.
	 */
	private AlertDialog pendingDialog;

	/**
	 * Base of the tab indices. initFragments fills slots initialTab to initialTab + 3 of an array
	 * of tabCount entries, so with four tabs it has to stay 0.
	 */
	private final int initialTab = 0;

	private int currentTab = 0;

	/**
	 * Number of bottom menu entries. initMenu reads this many children of menu_layout, so the
	 * layout needs at least this many.
	 */
	private final int tabCount = 4;
	/**
	 * Time of the back press that last showed the exit toast. Its start value of 0 makes the first
	 * press always show the toast.
	 */
	private long lastBackPressTime = 0;

	private CompleteReceiver downloadReceiver = new CompleteReceiver();

	/**
	 * Guards registerReceiver, because registerDownloadReceiver can run twice in one onCreate:
	 * once from onStorageAllowed and once from initApp.
	 */
	private boolean downloadReceiverRegistered = false;

	/**
	 * Kept so onDestroy can dismiss the dialog if it is still open.
	 */
	private AlertDialog tryPlayDialog = null;

	/**
	 * Message codes used between the worker threads and handleMessage. They only need to differ
	 * from each other.
	 */
	private final int MSG_REWARD_SUCCESS = 1;

	private final int MSG_REWARD_FAIL = 2;

	private final int MSG_GIFT_DIALOG = 3;
	private final int MSG_START_TASK = 4;

	/**
	 * Parallel arrays indexed by tab number. menuLabels, menuIcons and menuItems are filled by
	 * initMenu from the same child position.
	 */
	private Fragment[] fragments;
	private FragmentManager fragmentManager;
	private TextView[] menuLabels;
	private ImageView[] menuIcons;
	private RelativeLayout[] menuItems;

	private MyDevicesFragmentGallery.OnRefreshListener galleryListener = new MyDevicesFragmentGallery.OnRefreshListener() {

		@Override
		public void onRefresh() {
		}
	};

	/**
	 * A VIP click in the centre fragment switches to tab 1, which initFragments fills with
	 * devicesFragment.
	 */
	private MyCenterFragment.VipClickListener centerListener = new MyCenterFragment.VipClickListener() {

		@Override
		public void onVipClick() {
			showFragment(1);
		}
	};
	/**
	 * Kept as a typed reference so onActivityResult can forward results to it.
	 */
	private MyDevicesFragment devicesFragment;
	/**
	 * Set at the start of initApp. From then on onAttachFragment no longer removes the fragments
	 * it attaches.
	 */
	private boolean initStarted = false;

	/**
	 * Worker threads post their results here. The handler is built with this activity as its
	 * MessageListener, so the messages arrive in handleMessage.
	 */
	private Handler messageHandler = new WeakHandler(MainActivity.this);
	/**
	 * Index passed to ShareContentTool to pick a share entry. shareReward moves it through the
	 * values 0 to 98.
	 */
	private int shareCounter = 0;

	/**
	 * True after a share intent was sent without an exception. onResume clears it and asks for the
	 * reward.
	 */
	private boolean shareRewardPending = false;

	/**
	 * True after the float ad was opened with a non-null rewardGate. onResume clears it and asks
	 * for the reward.
	 */
	private boolean adRewardPending = false;
	private UpdateManager updateChecker = null;

	private void requestRegisterGiftData(Context context) {
		Logger.e(TAG, "请求注册大礼包数据");
	}

	/**
	 * Must be called on the UI thread, because it shows pendingDialog before starting the worker.
	 * The worker sends a signed GET to the give-goods API with scope "share" and act "recv".
	 * handleMessage then dismisses the dialog in both outcomes.
	 */
	private void getRewardFromNet() {
		Logger.e(TAG, "getRewardFromNet");
		pendingDialog = DialogUtils.showProgress(MainActivity.this, R.string.deal_with_ing);
		new Thread(new Runnable() {
			public void run() {
				// The server's msg goes to the toast or the fail dialog; a request that fails sends
				// MSG_REWARD_FAIL without one.
				Message result = messageHandler.obtainMessage(MSG_REWARD_FAIL);
				try {
					// The same map feeds both the query string and the _sign value, so anything
					// added here is covered by the signature as well.
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", AppConstants.getCurrentUserName());
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("id", AppConstants.getCurrentUserAccount());
					params.put("scope", "share");
					params.put("act", "recv");
					String queryUrl = AppConstants.getBaseUrl() + AppConstants.GIVE_USER_GOODS_API
							+ NetworkUtils.buildQueryString(params, null) + "&_sign="
							+ NetworkUtils.buildSign(params, AppConstants.SIGN_SALT, "#");
					JSONObject respJson = new JSONObject(NetworkUtils.readResponse(NetworkUtils
							.openConnection(queryUrl)));
					String code = JsonUtils.getString("code", respJson);
					// The server's code is compared as a string, so only the exact text "200"
					// counts as success.
					if ("200".equals(code)) {
						result.what = MSG_REWARD_SUCCESS;
						// a reward the server hands out with it opens its own screen
						final String reward = JsonUtils.getString("data", respJson);
						if (!TextUtils.isEmpty(reward)) {
							runOnUiThread(new Runnable() {
								public void run() {
									RewardActivity.start(MainActivity.this, reward);
								}
							});
						}
					} else {
						// A non-200 code is passed to redirectOnLoginCodeAlt, and the message
						// stays MSG_REWARD_FAIL.
						UserInfo.redirectOnLoginCodeAlt(MainActivity.this, code);
					}
					result.obj = JsonUtils.getString("msg", respJson);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent after the catch, so an exception still reaches handleMessage
				// and closes the progress dialog.
				messageHandler.sendMessage(result);
			}
		}).start();
	}

	private void reloadRewardState() {
		getRewardFromNet();
	}

	/**
	 * TaskSevice is started through the handler, so the start happens in handleMessage and not
	 * inside the update callback.
	 */
	private void onUpdateFinished() {
		messageHandler.sendEmptyMessage(MSG_START_TASK);
	}

	private void initApp() {
		try {
			// Set first so onAttachFragment stops removing fragments before any later step can
			// fail.
			initStarted = true;
			adRewardPending = false;
			MyApplication.initStoragePaths(getApplicationContext());
			// A separate try, so a failure here does not stop the update check and the rest of
			// initApp.
			try {
				ConstValue.UPDATE_FLAG = false;
				PayLogger.setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// TaskSevice only starts through onUpdateFinished. It starts at once when no update is
			// needed, when the check fails or when the update is cancelled. When an update is
			// needed it waits for onDownloadFinished(false), and a forced update that finishes
			// never starts it from here.
			updateChecker = UpdateManager.createAndCheck(this,
					new UpdateManager.UpdateListener() {

						@Override
						public void onDownloadStart(boolean forced) {
						}

						@Override
						public void onCheckFinished(boolean needUpdate,
								boolean forced) {
							if (!needUpdate) {
								Logger.e(TAG, "不需要更新");
								onUpdateFinished();
							} else {
								Logger.e(TAG, "需要更新");
							}
						}

						@Override
						public void onDownloadFinished(boolean needUpdate) {
							if (!needUpdate) {
								onUpdateFinished();
							}
						}

						@Override
						public void onCheckFailed() {
							Logger.e(TAG, "检测更新失败");
							onUpdateFinished();
						}

						@Override
						public void onUpdateCancelled(boolean forced) {
							Logger.e(TAG, "取消更新");
							onUpdateFinished();
						}

						@Override
						public void onCheckStart() {
						}
					});
			MyApplication.initImageLoader(MainActivity.this);
			// This does nothing without storage permission; onStorageAllowed calls it again once
			// access is granted.
			registerDownloadReceiver();
			// Push setup here depends on MyApplication.isDebugMode. onReadPhoneStateAllowed sets
			// up push separately through MyApplication.initPush.
			if (MyApplication.isDebugMode()) {
				initUmengPush();
			}
			initAnalytics();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the guide overlay: a one-page pager plus a button that hides the overlay. The button
	 * also stores NEED_SHOW_GUIDE_KEY as false so later code can skip the guide.
	 */
	private void initDeviceGuide() {
		try {
			guideLayout = findViewById(R.id.deviceGuideLay);
			guidePager = (ViewPager) findViewById(R.id.deviceGuideViewPager);
			guideKnowButton = (ImageView) findViewById(R.id.deviceGuideKnow);
			pageDot1 = (ImageView) findViewById(R.id.pageDot1);
			pageDot2 = (ImageView) findViewById(R.id.pageDot2);
			// No memory or disk caching, and RGB_565 uses two bytes per pixel instead of four. For
			// example, a 1080 by 1920 background takes about 4.1 MB instead of 8.3 MB.
			DisplayImageOptions guideImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(false).cacheOnDisk(false)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			guidePager.setAdapter(new PagerAdapter() {

				@Override
				public int getCount() {
					return 1;
				}

				@Override
				public Object instantiateItem(View container, int position) {
					int imageResId = R.drawable.show_device_bg;
					ImageView imageView = new ImageView(MainActivity.this);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT);
					imageView.setLayoutParams(mParams);
					ImageLoader.getInstance().displayImage(
							"drawable://" + imageResId, imageView,
							guideImageOptions);
					((ViewPager) container).addView(imageView);
					return imageView;
				}

				// Pages are keyed by the view itself: instantiateItem returns the ImageView it
				// added, so identity is enough.
				@Override
				public boolean isViewFromObject(View arg0, Object arg1) {
					return arg0 == arg1;
				}
			});
			guidePager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int position) {
							onGuidePageSelected(position);
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
			guideKnowButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					guideLayout.setVisibility(View.GONE);
					PrefUtils.putBoolean(getApplicationContext(),
							NEED_SHOW_GUIDE_KEY, false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without WRITE_EXTERNAL_STORAGE it returns before the receiver or the download manager is set
	 * up. onDestroy's unregister catch covers that case.
	 */
	private void registerDownloadReceiver() {
		int storagePermission = ContextCompat.checkSelfPermission(
				MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (storagePermission != PackageManager.PERMISSION_GRANTED) {
			Logger.e(TAG, "no storage permission");
			return;
		}
		if (!downloadReceiverRegistered) {
			registerReceiver(downloadReceiver, new IntentFilter(
					"android.intent.action.MY_DOWNLOAD_COMPLETE"));
			downloadReceiverRegistered = true;
		}
		// Reuses the DownloadManagerPro instance when one exists, and builds one on
		// DOWNLOAD_DIR_PATH only when getInstance returns null.
		AppConstants.downloadManager = DownloadManagerPro.getInstance();
		if (AppConstants.downloadManager == null)
			AppConstants.downloadManager = new DownloadManagerPro(
					getApplicationContext(), AppConstants.DOWNLOAD_DIR_PATH);
	}

	/**
	 * Tab layout: slot 0 is a box list with box_type "1", slot 1 is the devices fragment, slot 2
	 * is a box list with box_type "2", and slot 3 is the user centre. The menu index of each entry
	 * must match this order.
	 */
	private void initFragments() {
		try {
			fragments = new Fragment[tabCount];
			Fragment tmpFragment = null;
			devicesFragment = new MyDevicesFragment();
			fragments[initialTab+ 1] = devicesFragment;
			tmpFragment = new FrpBoxListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("box_type", "1");
			tmpFragment.setArguments(bundle);
			fragments[initialTab] = tmpFragment;
			tmpFragment = new FrpBoxListFragment();
			bundle = new Bundle();
			bundle.putString("box_type", "2");
			tmpFragment.setArguments(bundle);
			fragments[initialTab + 2] = tmpFragment;
			MyCenterFragment centerFrag = new MyCenterFragment();
			centerFrag.setVipClickListener(centerListener);
			fragments[initialTab + 3] = centerFrag;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initAnalytics() {
		try {
			Analytics2.init(this.getApplicationContext());
			Analytics.getInstance().onEvent("run", "1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.e(TAG, "onCreate 222");
	}

	/**
	 * Each child of menu_layout is cast to RelativeLayout, and its first child is cast to an icon
	 * and its second to a label. A child of another type throws, the outer catch ends the loop,
	 * and the items after it get no listener.
	 */
	private void initMenu() {
		try {
			menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
			menuItems = new RelativeLayout[tabCount];
			menuIcons = new ImageView[tabCount];
			menuLabels = new TextView[tabCount];
			for (int idx = 0; idx < tabCount; idx++) {
				menuItems[idx] = (RelativeLayout) menuLayout.getChildAt(idx);
				// The index goes into the tag so one click path can read back which tab was
				// pressed.
				menuItems[idx].setTag(idx);
				menuIcons[idx] = (ImageView) menuItems[idx].getChildAt(0);
				menuLabels[idx] = (TextView) menuItems[idx].getChildAt(1);
				menuItems[idx].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							int targetIndex = Integer.parseInt(v.getTag()
									.toString());
							showFragment(targetIndex);
							reportMenuClick(targetIndex);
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

	private void initUmengPush() {
		try {
			Logger.e(TAG, "MainActivity initUmengPush");
			// The account is added as a push alias only for a logged-in user; the push agent
			// starts in every case.
			if (AppConstants.isLoggedIn()) {
				PushHelper.addAliasUmengPush(
						MainActivity.this.getApplicationContext(),
						AppConstants.getCurrentUserAccount());
			}
			PushAgent mPushAgent = PushAgent.getInstance(MainActivity.this);
			mPushAgent.onAppStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order matters. initFragments and initMenu must run before selectTab, which reads the
	 * menu arrays. fragmentManager must be set before any later switchFragment call.
	 */
	private void initMainUi() {
		try {
			initFragments();
			initMenu();
			hotFloatView = (ImageView) findViewById(R.id.hotFloatView);
			FragmentTransaction ft = null;
			initDeviceGuide();
			fragmentManager = this.getSupportFragmentManager();
			ft = fragmentManager.beginTransaction();
			boolean isLoggedIn = AppConstants.isLoggedIn();
			currentTab = initialTab;
			selectTab(currentTab);
			// replace clears whatever fragmentContent held and makes fragments[0] the current
			// fragment; later switches use hide, add and show.
			ft.replace(R.id.fragmentContent,
					currentFragment = fragments[currentTab]);
			ft.commit();
			hotFloatView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AdInfo.showWelcomeAd(MainActivity.TAG,
							MainActivity.this, rewardGate);
					// back on this screen, onResume asks for the ad's reward
					adRewardPending = rewardGate != null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetState() {
	}

	/**
	 * Maps a tab index to an analytics event id. An index without a case returns without reporting
	 * anything.
	 */
	private void reportMenuClick(int tabIndex) {
		String clickEventId = "";
		try {
			switch (tabIndex) {
			case 0:
				clickEventId = "main_menu_fuzhu";
				break;
			case 1:
				clickEventId = "main_menu_game";
				break;
			case 2:
				clickEventId = "main_menu_device";
				break;
			case 3:
				clickEventId = "main_menu_shequ";
				break;
			case 4:
				clickEventId = "main_menu_center";
				break;
			default:
				return;
			}
			MobclickAgent.onEvent(MainActivity.this, clickEventId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when a positive time is stored and it falls on the same day as now. With
	 * no stored value the default of -1 gives true, and so does a formatting or parsing failure,
	 * because day is then -1.
	 */
	public static boolean shouldShowRewardToday(Context context) {
		long lastUpdateTime = PrefUtils.getLong(context,
				REWARD_SHOW_TIME_KEY, -1L);
		int day = -1;
		try {
			Logger.e(TAG, "lastUpdateTime=" + lastUpdateTime);
			// Pattern "yyyyDDD" is the year and day of the year in the default time zone. Example:
			// saved on day 120 and checked on day 120 of the same year gives 0, so the reward is
			// not shown. Checked on day 121 gives 1, so it is shown.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyDDD");
			Date now = new Date(System.currentTimeMillis());
			Date last = new Date(lastUpdateTime);
			int currentDay = Integer.parseInt(formatter.format(now));
			int lastDay = Integer.parseInt(formatter.format(last));
			day = currentDay - lastDay;
			Logger.e(TAG, "today=" + formatter.format(now) + " ,last day="
					+ formatter.format(last));
		} catch (Exception e) {
			day = -1;
			e.printStackTrace();
		}
		Logger.e(TAG, "day=" + day);
		if (lastUpdateTime > 0 && day == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Does nothing when offline. Otherwise it sends a signed query for device tid to
	 * BUY_TRY_EQUIPMENT_API. A "data" count above zero opens the try-play dialog on the UI thread.
	 * A missing or non-200 code, or an exception, ends in the failure log.
	 */
	private void queryResaleDevice(final String deviceId) {
		Logger.e(TAG, "queryKeMaiDeviceFromNet deviceId=" + deviceId);
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Logger.e(TAG, "没网，不查询是否有可卖设备");
			return;
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", AppConstants.getCurrentUserName());
					params.put("tid", deviceId);
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("uid", AppConstants.getCurrentUserAccount());
					StringBuilder urlPathBuilder = new StringBuilder();
					String baseUrl = AppConstants.getBaseUrl()
							+ AppConstants.BUY_TRY_EQUIPMENT_API;
					urlPathBuilder.append(baseUrl);
					String queryParam = NetworkUtils.buildQueryString(params, null);
					urlPathBuilder.append(queryParam);
					urlPathBuilder.append("&_sign=");
					String signValue = NetworkUtils.buildSign(params,
							AppConstants.SIGN_SALT, "#");
					urlPathBuilder.append(signValue);
					String queryUrl = urlPathBuilder.toString();
					Logger.e(TAG, "query kemai equip url=" + baseUrl);
					String respData = NetworkUtils.readResponse(NetworkUtils
							.openConnection(queryUrl));
					Logger.e(TAG, "query kemai equip data=" + respData);
					if (respData != null) {
						JSONObject respJson = new JSONObject(respData);
						if (respJson.has("code")) {
							String code = JsonUtils.getString("code", respJson);
							if ("200".equals(code)) {
								int data = JsonUtils.getInt("data",
										respJson, 0);
								if (data > 0) {
									Logger.e(TAG, "有可卖设备");
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												showTryPlayDeviceDialog();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								} else {
									Logger.e(TAG, "无可卖设备");
								}
								// A 200 reply returns here whatever the count was, so only errors
								// reach the failure log below.
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.e(TAG, "查询可卖设备失败");
			}
		});
		thread.start();
	}

	/**
	 * Whatever the position, the page dots are hidden and the know button is shown.
	 */
	private void onGuidePageSelected(int position) {
		Logger.e(TAG, "setGuidePageState pos=" + position);
		pageDot1.setVisibility(View.INVISIBLE);
		pageDot2.setVisibility(View.INVISIBLE);
		guideKnowButton.setVisibility(View.VISIBLE);
	}

	private void setImageSelected(ImageView imageView, boolean selected) {
		if (imageView != null) {
			imageView.setSelected(selected);
		}
	}

	/**
	 * A bad index throws inside the try, so one broken menu item does not stop selectTab's loop.
	 */
	private void setMenuItemSelected(int tabIndex, boolean selected) {
		try {
			setTextSelected(menuLabels[tabIndex], selected);
			setImageSelected(menuIcons[tabIndex], selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks exactly tabIndex as selected and clears the others, then resets the status bar with
	 * fitsSystemWindows false.
	 */
	private void selectTab(int tabIndex) {
		try {
			for (int index = 0; index < tabCount; index++) {
				if (index == tabIndex) {
					setMenuItemSelected(index, true);
				} else {
					setMenuItemSelected(index, false);
				}
			}
			setStatusBarStyle(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setTextSelected(TextView textView, boolean selected) {
		if (textView != null) {
			textView.setSelected(selected);
		}
	}

	/**
	 * Reads the share entry for the current shareCounter, then moves the counter on so the next
	 * share gets the next entry. For example, 98 becomes 99 and is reset to 0. Each action sets
	 * shareRewardPending only when its share call did not throw.
	 */
	private void shareReward() {
		try {
			AppConfig.ConfigEntry shareInfo = ShareContentTool.getShareEntry(
					MainActivity.this.getApplicationContext(), shareCounter);
			SharePopup popup = new SharePopup(MainActivity.this, null);
			shareCounter += 1;
			if (shareCounter >= 99) {
				shareCounter = 0;
			}
			final String title = shareInfo.name;
			final String description = shareInfo.description;
			final String targetUrl = shareInfo.url;
			final String imageUrl = shareInfo.iconUrl;
			popup.setShareActions(new SharePopup.ShareActions() {
				@Override
				public void onWeixinCircle() {
					try {
						Logger.e(TAG, "share_weixin_quan url=" + targetUrl);
						WxShareHelper wxShar = new WxShareHelper(
								MainActivity.this.getApplicationContext());
						Bitmap iconBmp = WxShareHelper.decodeResource(
								MainActivity.this.getApplicationContext(),
								R.drawable.ic_launcher);
						// The circle handler passes 0 here and the friend handler passes 1; the QQ
						// zone handler below passes 1 and the QQ friend handler passes 0.
						wxShar.shareWebpageWithRecycle(targetUrl, iconBmp,
								0, description,
								title, true);
						shareRewardPending = true;
					} catch (Exception e) {
						shareRewardPending = false;
						e.printStackTrace();
					}
				}

				@Override
				public void onWeixinFriend() {
					try {
						Logger.e(TAG, "share_weixin_friend url=" + targetUrl);
						WxShareHelper wxShare = new WxShareHelper(
								MainActivity.this.getApplicationContext());
						Bitmap iconbmp = WxShareHelper.decodeResource(
								MainActivity.this.getApplicationContext(),
								R.drawable.ic_launcher);
						wxShare.shareWebpageWithRecycle(targetUrl, iconbmp,
								1, description, title, true);
						shareRewardPending = true;
					} catch (Exception e) {
						shareRewardPending = false;
						e.printStackTrace();
					}
				}

				@Override
				public void onQqZone() {
					try {
						Logger.e(TAG, "share_qqquan url=" + targetUrl);
						QqShareHelper qqHelper = new QqShareHelper(
								MainActivity.this.getApplicationContext(),
								new ShareListener(MainActivity.this
										.getApplicationContext()));
						qqHelper.shareToQQ(MainActivity.this, title,
								description, targetUrl, imageUrl,
								getString(R.string.app_name),
								1);
						shareRewardPending = true;
					} catch (Exception e) {
						e.printStackTrace();
						shareRewardPending = false;
					}
				}

				@Override
				public void onQqFriend() {
					try {
						Logger.e(TAG, "share_qqfriend url=" + targetUrl);
						QqShareHelper qqHelper = new QqShareHelper(
								MainActivity.this.getApplicationContext(),
								new ShareListener(MainActivity.this
										.getApplicationContext()));
						qqHelper.shareToQQ(MainActivity.this, title,
								description, targetUrl, imageUrl,
								getString(R.string.app_name),
								0);
						shareRewardPending = true;
					} catch (Exception e) {
						e.printStackTrace();
						shareRewardPending = false;
					}
				}
			});
			popup.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A non-cancelable confirm dialog. The right button opens the payment page through
	 * MyDevicesFragmentGallery. The dialog is kept in tryPlayDialog so onDestroy can dismiss it.
	 */
	private void showTryPlayDeviceDialog() {
		try {
			tryPlayDialog = DialogUtils.createConfirmDialog(this,
					R.string.notice1, R.string.go_buy_tryplay_device,
					R.string.dlg_button4, R.string.dlg_button3,
					new DialogUtils.DialogCallback() {
						@Override
						public void onLeftClick(View v, AlertDialog dlg) {
							if (dlg != null) {
								dlg.dismiss();
							}
						}

						@Override
						public void onRightClick(View v, AlertDialog dlg) {
							try {
								if (dlg != null) {
									dlg.dismiss();
								}
								MyDevicesFragmentGallery
										.openPaymentPage(MainActivity.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			if (tryPlayDialog != null) {
				tryPlayDialog.setCancelable(false);
				tryPlayDialog.setCanceledOnTouchOutside(false);
				tryPlayDialog.show();
			}
		} catch (Exception e) {
			tryPlayDialog = null;
			e.printStackTrace();
		}
	}

	/**
	 * The right button checks the network first. When offline it shows a toast and returns without
	 * dismissing, so the user can retry from the same dialog.
	 */
	private void showShareRewardDialog(String title, String msg) {
		Logger.e(TAG, "showCanShareDialog");
		AlertDialog dlg = DialogUtils.showConfirmDialog(this, title,
				msg, R.string.share_reward_ok_button,
				R.string.share_reward_cancel_button, new DialogUtils.DialogCallback() {
					@Override
					public void onLeftClick(View v, AlertDialog dlg) {
						if (dlg != null) {
							dlg.dismiss();
						}
					}

					@Override
					public void onRightClick(View v,
							AlertDialog dlg) {
						boolean hasNetwork = NetworkUtils
								.isNetworkAvailable(getApplicationContext());
						if (!hasNetwork) {
							Toast.makeText(getApplicationContext(),
									R.string.no_network, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						if (dlg != null) {
							dlg.dismiss();
						}
						// 分享
						shareReward();
					}
				});
		if (dlg != null) {
			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Retry checks the network the same way, then runs the reward request again through
	 * reloadRewardState.
	 */
	private void showShareRewardFailDialog(String errMsg) {
		Logger.e(TAG, "showGetShareRewardFailDialog");
		DialogUtils.showConfirmDialog(this,
				getString(R.string.get_share_reward_fail),
				errMsg, R.string.retry, R.string.dlg_cancel,
				new DialogUtils.DialogCallback() {

					@Override
					public void onLeftClick(View v, AlertDialog dlg) {
						if (dlg != null) {
							dlg.dismiss();
						}
					}

					@Override
					public void onRightClick(View v, AlertDialog dlg) {
						boolean hasNetwork = NetworkUtils
								.isNetworkAvailable(getApplicationContext());
						if (!hasNetwork) {
							Toast.makeText(getApplicationContext(),
									R.string.no_network, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						if (dlg != null) {
							dlg.dismiss();
						}
						reloadRewardState();
					}
				});
	}

	/**
	 * Both buttons start TaskSevice after dismissing; the confirm button also opens LoginActivity
	 * first. The dialog cannot be cancelled, so one of the two buttons is the only way out.
	 */
	private void showRegisterGiftDialog(String title, String msg) {
		try {
			Dialog dialog = null;
			dialog = new AlertDialog.Builder(this).create();
			final Dialog shown = dialog;
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.dlg_register_gift, null, false);
			final TextView titleView = (TextView) view
					.findViewById(R.id.dlg_title);
			TextView tv_content = (TextView) view.findViewById(R.id.dlg_msg);
			View btn_cancel = view.findViewById(R.id.dlg_confirm);
			View btn_close = view.findViewById(R.id.closeView);
			if (title != null) {
				titleView.setText(title);
			}
			if (msg != null) {
				tv_content.setText(msg);
			}
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (shown != null) {
						shown.dismiss();
					}
					LoginActivity.launch(MainActivity.this, false);
					
					startTaskService(true);
				}
			});
			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (shown != null) {
						shown.dismiss();
					}
					startTaskService(true);
				}
			});

			// The window attributes and custom view are set after show(), once the AlertDialog has
			// built its own content, so the inflated view replaces that content.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();

			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);

			dialogWindow.setGravity(Gravity.NO_GRAVITY);
			dialogWindow.setContentView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void launch(Context context) {
		launchWithFlags(context, false);
	}

	/**
	 * @param context
	 * @param clearTask starts the activity in a new, cleared task
	 */
	public static void launchWithFlags(Context context, boolean clearTask) {
		try {
			// Without clearTask the intent carries no task flags, so context must be an activity
			// for startActivity to succeed.
			Intent intent = new Intent(context, MainActivity.class);
			if (clearTask) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the target is already current. Otherwise it hides the current fragment and
	 * adds the target on first use or shows it after that. Fragments stay added and keep their
	 * state across switches. currentTab changes only when a switch happens.
	 */
	private synchronized void switchFragment(Fragment targetFragment, int index) {
		FragmentTransaction transaction = null;
		try {
			if (currentFragment != targetFragment) {
				transaction = fragmentManager.beginTransaction();
				if (!targetFragment.isAdded()) {
					transaction.hide(currentFragment).add(R.id.fragmentContent,
							targetFragment);
				} else {
					transaction.hide(currentFragment).show(targetFragment);
				}
				transaction.commit();
				currentFragment = targetFragment;
				currentTab = index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores now as the reward time. shouldShowRewardToday then returns false for the rest of that
	 * day.
	 */
	private void saveRewardShowTime() {
		try {
			PrefUtils.putLong(getApplicationContext(), REWARD_SHOW_TIME_KEY,
					System.currentTimeMillis());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when offline. The share dialog opens only when the reply is 200, "ret" is 1,
	 * and both "title" and "context" (the message text) are non-empty. A non-200 code goes to
	 * redirectOnLoginCodeAlt.
	 */
	private void checkShareRewardChance() {
		Logger.e(TAG, "checkShareRewardChance");
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Logger.e(TAG, "checkShareRewardChance 没网");
			return;
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", AppConstants.getCurrentUserName());
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("id", AppConstants.getCurrentUserAccount());
					StringBuilder urlPathBuilder = new StringBuilder();
					String baseUrl = AppConstants.getBaseUrl()
							+ AppConstants.CHECK_CAN_SHARE_API;
					urlPathBuilder.append(baseUrl);
					String queryParam = NetworkUtils.buildQueryString(params, null);
					urlPathBuilder.append(queryParam);
					urlPathBuilder.append("&_sign=");
					String signValue = NetworkUtils.buildSign(params,
							AppConstants.SIGN_SALT, "#");
					urlPathBuilder.append(signValue);
					String queryUrl = urlPathBuilder.toString();
					Logger.e(TAG, "check share_reward_chance url=" + baseUrl);
					String respData = NetworkUtils.readResponse(NetworkUtils
							.openConnection(queryUrl));
					Logger.e(TAG, "check share_reward_chance data=" + respData);
					if (respData != null) {
						JSONObject respJson = new JSONObject(respData);
						if (respJson.has("code")) {
							String code = JsonUtils.getString("code", respJson);
							if ("200".equals(code)) {
								JSONObject data = JsonUtils.getJsonObject(
										"data", respJson);
								final int show = JsonUtils.getInt("ret", data,
										0);
								final String title = JsonUtils.getString("title", data);
								final String msg = JsonUtils.getString("context",
										data);
								Logger.e(TAG, "show=" + show + " ,title="
										+ title + " ,content=" + msg);
								if ((1 == show) && (!TextUtils.isEmpty(title))
										&& (!TextUtils.isEmpty(msg))) {
									Logger.e(TAG, "有分享奖励机会");
									runOnUiThread(new Runnable() {
										public void run() {
											try {
												showShareRewardDialog(title,
														msg);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								} else {
									Logger.e(TAG, "无分享奖励机会");
								}
								return;
							} else {
								UserInfo.redirectOnLoginCodeAlt(
										MainActivity.this, code);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.e(TAG, "查询是否有分享奖励机会失败");
			}
		});
		thread.start();
	}

	/**
	 * Static so it needs only a context, used for the channel id. On a 200 reply, "data" is loaded
	 * into AppConfig. A null response makes the JSONObject constructor throw, which the catch
	 * swallows.
	 */
	public static void fetchAppControlInfo(final Context context) {
		Logger.e(TAG, "getAppControlInfoFromNet");
		HttpHelper.runInBackground(new Runnable() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", AppConstants.getCurrentUserName());
					params.put("spid", AppConstants.getChannelId(context));
					params.put("ver", AppConstants.APP_VERSION);
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					String queryUrl = AppConstants.getBaseUrl() + AppConstants.APP_CONTROL_INFO_API
							+ NetworkUtils.buildQueryString(params, null) + "&_sign="
							+ NetworkUtils.buildSign(params, AppConstants.SIGN_SALT, "#");
					JSONObject respJson = new JSONObject(NetworkUtils.readResponse(NetworkUtils
							.openConnection(queryUrl)));
					if ("200".equals(JsonUtils.getString("code", respJson))) {
						AppConfig.load(JsonUtils.getJsonObject("data", respJson));
						// the centre re-reads what depends on it
						EventBus.getDefault().post(new EventItem());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The floating reward ad (rewardGate) and the popup ads of the main screen; a popup ad opens
	 * in ShowAdDialogActivity.
	 */
	private void loadMainAds() {
		// Both ad lists are loaded off the UI thread. The views are touched only after the
		// finished check, and only the first entry of each list is used.
		new Thread(new Runnable() {
			public void run() {
				final List<AdInfo> floatAds = AdLoader.loadAdList("float", AppConstants.isLoggedIn(),
						getApplicationContext());
				final List<AdInfo> popupAds = AdLoader.loadAdList("popup", AppConstants.isLoggedIn(),
						getApplicationContext());
				runOnUiThread(new Runnable() {
					public void run() {
						if (NetworkUtils.isActivityFinished(MainActivity.this)) {
							return;
						}
						if (floatAds != null && !floatAds.isEmpty()) {
							rewardGate = floatAds.get(0);
							// The float view becomes visible only for an ad whose isInApp is true;
							// onResume applies the same rule again later.
							hotFloatView.setVisibility(rewardGate.isInApp() ? View.VISIBLE : View.INVISIBLE);
						}
						if (popupAds != null && !popupAds.isEmpty()) {
							ShowAdDialogActivity.start(MainActivity.this, popupAds.get(0));
						}
					}
				});
			}
		}).start();
	}

	private Intent getAppDetailsIntent() {
		return buildAppDetailsIntent(this.getApplicationContext());
	}

	/**
	 * GINGERBREAD is API 9 and FROYO is API 8, so every API level takes one of the two branches.
	 * NEW_TASK lets the intent start from the application context that getAppDetailsIntent passes.
	 */
	public static Intent buildAppDetailsIntent(Context context) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent
					.setData(Uri.fromParts("package", context.getPackageName(),
							null));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName",
					context.getPackageName());
		}
		return intent;
	}

	/**
	 * Both branches give a transparent status bar with dark icons; only fitsSystemWindows differs.
	 * selectTab always passes false, so content draws under the status bar.
	 */
	protected void setStatusBarStyle(boolean isLight) {
		if (isLight) {
			ImmersionBar.with(this).statusBarColor(R.color.transparent_color)
					.statusBarDarkFont(true, 0.1f).fitsSystemWindows(true)
					.statusBarAlpha(0.0f).init();
		} else {
			ImmersionBar.with(this).statusBarColor(R.color.transparent_color)
					.statusBarDarkFont(true, 0.1f).fitsSystemWindows(false)
					.statusBarAlpha(0.0f).init();
		}
	}

	/**
	 * Runs through the dispatcher once READ_PHONE_STATE is granted, and starts push setup with the
	 * application context.
	 */
	@NeedsPermission(Manifest.permission.READ_PHONE_STATE)
	void onReadPhoneStateAllowed() {
		Logger.e(TAG, "allow read phone state");
		MyApplication.initPush(MainActivity.this.getApplicationContext(), false);
	}

	/**
	 * Shared entry point for menu clicks, the centre VIP click and onActivityResult. It switches
	 * the fragment, then updates the menu highlight.
	 */
	public void showFragment(int tabIndex) {
		try {
			switchFragment(fragments[tabIndex], tabIndex);
			selectTab(tabIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
	void onReadPhoneStateDenied() {
		Logger.e(TAG, "not allow read phone state");
		// Saved so that neither onStorageAllowed nor onStorageNeverAskAgain asks for phone state
		// again.
		PrefUtils.putBoolean(getApplicationContext(),
				STATE_DENY_KEY, true);
	}

	@OnPermissionDenied({ Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE })
	void onStorageDenied() {
		Logger.e(TAG, "拒绝权限");
		PrefUtils.putBoolean(getApplicationContext(),
				STORAGE_DENY_KEY, true);
		// A plain denial also goes through the never-ask path, so the phone-state request and the
		// settings dialog follow in both cases.
		onStorageNeverAskAgain();
	}

	@OnNeverAskAgain({ Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE })
	void onStorageNeverAskAgain() {
		if (!PrefUtils.getBoolean(getApplicationContext(),
				STATE_DENY_KEY, false)) {
			MainActivityPermissionsDispatcher.onReadPhoneStateAllowedWithPermissionCheck(MainActivity.this);
		}

		String channel = AppConstants
				.getChannelId(getApplicationContext());
		// One channel id returns here, before the settings dialog.
		if ("200286".equals(channel)) {
			return;
		}
		// The left button, labelled to_allow, opens this app's system settings page; the right
		// button only dismisses.
		Dialog tip = DialogUtils.showTipDialog(this,
				R.string.storage_premission_fail, R.string.to_allow,
				R.string.cancel, new DialogUtils.DialogCallback() {

					@Override
					public void onLeftClick(View v, AlertDialog dlg) {
						if (null != dlg)
							dlg.dismiss();

						startActivity(getAppDetailsIntent());
					}

					@Override
					public void onRightClick(View v, AlertDialog dlg) {
						if (null != dlg)
							dlg.dismiss();
					}
				});
		if (null != tip)
			tip.setCanceledOnTouchOutside(false);
	}

	/**
	 * Messages that arrive after the activity is finished are dropped, so no dialog is shown on a
	 * dead window. Any exception, such as a null obj for MSG_GIFT_DIALOG, is caught here.
	 */
	@Override
	public void handleMessage(Message statMessage) {
		try {
			if (NetworkUtils.isActivityFinished(MainActivity.this)) {
				Logger.e(TAG, "Activity finished");
				return;
			}
			switch (statMessage.what) {
			case MSG_REWARD_SUCCESS:
				if (pendingDialog != null) {
					pendingDialog.dismiss();
					pendingDialog = null;
				}
				Toast toast = null;
				// A null or empty server msg falls back to the default success string.
				if (statMessage.obj == null) {
					toast = Toast.makeText(getApplicationContext(),
							R.string.get_share_reward_succ,
							Toast.LENGTH_SHORT);
				} else {
					String rewardMsg = (String) statMessage.obj;
					if (TextUtils.isEmpty(rewardMsg)) {
						toast = Toast
								.makeText(
										getApplicationContext(),
										R.string.get_share_reward_succ,
										Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(getApplicationContext(),
								rewardMsg, Toast.LENGTH_SHORT);
					}
				}
				toast.show();
				break;
			case MSG_REWARD_FAIL:
				if (pendingDialog != null) {
					pendingDialog.dismiss();
					pendingDialog = null;
				}
				// When offline, the no-network text replaces any server message in the fail
				// dialog.
				String errMsg = "";
				if (!NetworkUtils
						.isNetworkAvailable(getApplicationContext())) {
					errMsg = getString(R.string.no_network);
				} else {
					if (statMessage.obj != null) {
						errMsg = (String) statMessage.obj;
					}
				}
				showShareRewardFailDialog(errMsg);
				break;
			case MSG_GIFT_DIALOG:
				// Expects obj to be a JSON string with "title" and "content".
				JSONObject gift = new JSONObject(statMessage.obj.toString());
				String title = JsonUtils.getString("title", gift);
				String content = JsonUtils.getString("content", gift);
				showRegisterGiftDialog(title, content);
				break;

			case MSG_START_TASK:
				startTaskService(true);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * true starts TaskSevice on the UI thread. false stops it and then opens the
	 * LocalWebServerActivity server settings, as onDestroy does.
	 */
	public void startTaskService(boolean start) {
		try {
			Intent service = new Intent(MainActivity.this, TaskSevice.class);
			Logger.e(TAG, "startTaskService start=" + start);
			if (start) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startService(service);
					}
				});
			} else {
				stopService(service);
				LocalWebServerActivity.startServerSettings(MainActivity.this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@NeedsPermission({ Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE })
	void onStorageAllowed() {
		Logger.e(TAG, "allow storage");
		// Can run before initApp, which calls initStoragePaths and registerDownloadReceiver again.
		// The registered flag keeps the receiver from being added twice.
		MyApplication.initStoragePaths(getApplicationContext());
		registerDownloadReceiver();
		if (!PrefUtils.getBoolean(getApplicationContext(),
				STATE_DENY_KEY, false)) {
			MainActivityPermissionsDispatcher.onReadPhoneStateAllowedWithPermissionCheck(MainActivity.this);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.e(TAG, "MainActivity onActivityResult: requestCode="
				+ requestCode + " ,resultCode=" + resultCode);
		try {
			// The first result pair returns to the first tab and checks for a share reward. With
			// && binding tighter than ||, the second test matches request 1 with result 2 or 3 and
			// forwards it to the devices fragment.
			if (requestCode == 105 && resultCode == 103) {
				showFragment(initialTab);
				checkShareRewardChance();
			}
			if (requestCode == 1 && resultCode == 2 || requestCode == 1
					&& resultCode == 3) {
				if (devicesFragment != null) {
					devicesFragment.onActivityResult(requestCode, resultCode,
							data);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Drops fragments the system restores before this activity has built its own
	@Override
	public void onAttachFragment(Fragment childFragment) {
		// super.onCreate attaches restored fragments before initApp sets initStarted, and that is
		// when this removal runs. initMainUi then fills fragmentContent with its own fragment
		// through replace.
		if (fragments == null && childFragment != null && !initStarted) {
			Logger.e(TAG, "onAttachFragment");
			fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(childFragment);
			ft.commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Logger.e(TAG,
					"MainActivity onCreate " + (savedInstanceState == null));
			setContentView(R.layout.activity_main);
			// Storage setup runs here only once the agreement flag is stored.
			if (PrefUtils.getBoolean(getApplicationContext(),
					AGREE_AGREEMENT_KEY, false)) {
				onStorageAllowed();
			}
			this.initApp();
			this.initMainUi();
			// Called through the instance, but the method is static and only uses the context
			// passed in.
			this.fetchAppControlInfo(MainActivity.this);
			loadMainAds();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			Logger.e(TAG, "onDestory");
			Analytics.getInstance().onEvent("quit", "1");
			// Stops TaskSevice before the rest of the cleanup; startTaskService(false) also opens
			// the server settings screen.
			startTaskService(false);
			if (tryPlayDialog != null) {
				tryPlayDialog.dismiss();
				tryPlayDialog = null;
			}
			if (downloadReceiver != null) {
				try {
					unregisterReceiver(downloadReceiver);
				} catch (IllegalArgumentException e) {
					// not registered when storage permission was missing
					e.printStackTrace();
				}
			}
			// The download manager is shared through AppConstants, so exit() acts on the instance
			// set by registerDownloadReceiver.
			if (AppConstants.downloadManager != null) {
				AppConstants.downloadManager.exit();
			}
			if (updateChecker != null) {
				updateChecker.stopDownload();
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.e(TAG, "onKeyDown");
		// Back first goes to a UserHelpFragment's own history. Otherwise two presses within 2000
		// ms close the activity. For example, a press at time t shows the toast, a press at t+1500
		// finishes, and a press at t+2500 shows the toast again instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean isCurrentFragmentBackable = false;
			if (currentFragment instanceof UserHelpFragment) {
				UserHelpFragment userHelpFragment = (UserHelpFragment) currentFragment;
				isCurrentFragmentBackable = userHelpFragment.hasHistory();
				userHelpFragment.goBackIfPossible();
			}
			if (isCurrentFragmentBackable) {
				return true;
			}
			try {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					Toast.makeText(MainActivity.this,
							R.string.main_back_down_tips, Toast.LENGTH_SHORT)
							.show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					Logger.e(TAG, "back finish");
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Logger.e(TAG, "onPause");
		super.onPause();
		MobclickAgent.onPause(MainActivity.this);
		// Public messages are turned off while paused; onResume turns them back on.
		NoticeManager.setCanShowPublicMessage(false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Without this call the dispatcher never learns the result, and none of the annotated
		// permission methods run.
		MainActivityPermissionsDispatcher.onRequestPermissionsResult(MainActivity.this, requestCode,
				grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Logger.e(TAG, "onResume");
			MobclickAgent.onResume(MainActivity.this);
			NoticeManager.setCanShowPublicMessage(true);
			// Each flag is cleared before its request, so one return to the screen triggers at
			// most one request per flag.
			if (shareRewardPending) {
				shareRewardPending = false;
				reloadRewardState();
			}
			if (adRewardPending) {
				adRewardPending = false;
				Logger.e(TAG,
						"onResume 加载广告成功，并关闭广告后，回到主界面后请求奖励活动");
				getRewardFromNet();
			}
			// Re-evaluated on every resume, so the float view stays hidden until loadMainAds has
			// supplied an in-app ad.
			if (rewardGate != null && rewardGate.isInApp()) {
				hotFloatView.setVisibility(View.VISIBLE);
			} else {
				hotFloatView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
