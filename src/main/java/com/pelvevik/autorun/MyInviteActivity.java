/*
 * Shows the user's invite code and invite statistics, and lets them copy the code or share an
 * invite link. Statistics are fetched on a worker thread and come back to the UI thread as message
 * 202 on success or 201 on failure, which fill the views or show the fail view. After a share,
 * ensureLogin has ShareVoucherManager receive a voucher, and when that succeeds the statistics are
 * fetched again. A Weixin share is picked up when the user returns, through flags checked in
 * onResume. A QQ share reports back through onActivityResult and the one ShareListener kept in
 * shareHelper.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.PagedList;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.config.ShareConfig;
import com.pelvevik.autorun.config.ShareVoucherManager;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.share.QqShareHelper;
import com.pelvevik.share.ShareContentTool;
import com.pelvevik.share.ShareListener;
import com.pelvevik.share.SharePopup;
import com.pelvevik.share.WxShareHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MyInviteActivity extends BaseSwipeBackActivity implements OnClickListener {

	private final static String TAG = MyInviteActivity.class.getSimpleName();

	private View backButton;
	private TextView titleView;
	private TextView rightButton;
	private ImageView backgroundView;
	private View shareView;
	private TextView copyCodeView;
	private TextView rewardDetailView;
	private TextView invitedNumView;
	private TextView voucherNumView;
	private TextView shareScoreView;
	private CommonLoadAnimView loadView;
	private Handler handler;
	private String inviteCode;
	/**
	 * Chooses which share content share() uses next; it cycles through 0 to 98.
	 */
	private int shareIndex = 0;

	private ShareListener shareHelper = null;
	/**
	 * Only the Weixin branches set this; together with AppConstants.needRefresh it makes onResume
	 * run ensureLogin once after the user comes back.
	 */
	private boolean shareInProgress = false;

	/**
	 * The bundled background drawable also stands in for an empty or failed load; nothing is
	 * cached in memory or on disk, and the image decodes as RGB_565.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.my_invite_bg)
			.showImageOnFail(R.drawable.my_invite_bg).cacheInMemory(false)
			.cacheOnDisk(false).bitmapConfig(Config.RGB_565)
			.build();

	/**
	 * Holds the parsed statistics in PagedList fields (mapping in loadInviteData); it stays null
	 * until the first success and is passed as it is to the reward detail screen.
	 */
	private PagedList inviteInfo = null;

	/**
	 * Reloads the statistics only when the voucher result reports success, and does nothing once
	 * the activity is destroyed.
	 */
	private void ensureLogin() {
		if (!NetworkUtils.isActivityDestroyed(MyInviteActivity.this)) {
			ShareVoucherManager.ShareResultListener listener = new ShareVoucherManager.ShareResultListener() {
				@Override
				public void onResult(boolean succ) {
					if (succ) {
						loadInviteData();
					}
				}
			};
			new ShareVoucherManager(MyInviteActivity.this, listener).receiveVoucher();
		}
	}

	private void loadInviteData() {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
			// This offline path posts 201 from the caller's thread, so the handler must already
			// exist.
			handler.sendEmptyMessage(201);
			return;
		}
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String ret = ServerApi.getScoreOrInvite();
					Logger.e(TAG, "get invite data=" + ret);
					if (!TextUtils.isEmpty(ret)) {
						JSONObject jo = new JSONObject(ret);
						String code = jo.getString("code");
						if ("200".equals(code)) {
							JSONObject data = JsonUtils.getJsonObject("data", jo);
							int score = JsonUtils.getInt("score", data, 0);
							// The fetched score is also stored as the current user level.
							AppConstants.setCurrentUserLevel(score);
							int invNum = JsonUtils.getInt("inv_num", data, 0);
							inviteCode = JsonUtils.getString("inv_code", data);
							// Mapping: key is the invite code, pageIndex the invite count, title
							// invnum_pay, total total_invscore, pageSize score_onehour, and status
							// and sortOrder come from the goods object's all_nums and all_money;
							// missing strings default to "0" and ints to 0.
							inviteInfo = new PagedList();
							inviteInfo.key = inviteCode;
							inviteInfo.pageIndex = invNum;
							inviteInfo.title = JsonUtils.optString("invnum_pay", data, "0");
							inviteInfo.total = JsonUtils.optString("total_invscore", data, "0");
							inviteInfo.pageSize = JsonUtils.getInt("score_onehour", data, 0);
							JSONObject goods = JsonUtils.getJsonObject("goods", data);
							inviteInfo.status = JsonUtils.optString("all_nums", goods, "0");
							inviteInfo.sortOrder = JsonUtils.optString("all_money", goods, "0");
							handler.sendEmptyMessage(202);
							return;
						} else if (UserInfo.isForceLoginCode(code)) {
							Message msg = new Message();
							msg.what = 201;
							msg.obj = getString(R.string.login_invalid);
							handler.sendMessage(msg);
							UserInfo.redirectOnLoginCodeAlt(MyInviteActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on any other code, an empty reply or an exception, and posts 201 with no
				// toast text.
				if (handler != null) {
					handler.sendEmptyMessage(201);
				}
			}
		}).start();
	}

	public static void openRule(Activity context) {
		try {
			WebViewActivity.start(
					context,
					AppConstants.getBaseUrl() + AppConstants.REWARD_INDEX_PAGE,
					context.getString(R.string.invite_rule));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (NetworkUtils.isActivityDestroyed(MyInviteActivity.this)) {
						return;
					}
					// Each message first hides the spinner, whether the load failed or succeeded.
					hideLoading();
					switch (msg.what) {
					case 201:
						loadView.showFailView();
						if (msg.obj != null) {
							Toast.makeText(getApplicationContext(),
									(String) msg.obj, Toast.LENGTH_SHORT).show();
						}
						break;
					case 202:
						refreshInviteViews();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}

	private void initShareHelper() {
		// Created once and reused for every QQ share and for onActivityResult, so its callback
		// runs ensureLogin after a QQ share completes.
		if (shareHelper == null) {
			shareHelper = new ShareListener(getApplicationContext(),
					new ShareListener.ShareCallback() {
						@Override
						public void onShareComplete() {
							ensureLogin();
						}

					});
		}
	}

	private void initViews() {
		try {
			backButton = findViewById(R.id.head_back);
			titleView = (TextView) findViewById(R.id.head_title);
			rightButton = (TextView) findViewById(R.id.head_button);
			backgroundView = (ImageView) findViewById(R.id.background);
			shareView = findViewById(R.id.share);
			copyCodeView = (TextView) findViewById(R.id.copyInviteCode);
			rewardDetailView = (TextView) findViewById(R.id.rewardDetail);
			invitedNumView = (TextView) findViewById(R.id.invitedPeopleNum);
			voucherNumView = (TextView) findViewById(R.id.voucherNum);
			shareScoreView = (TextView) findViewById(R.id.shareScoreNum);
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setRetryListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadInviteData();
				}
			});

			titleView.setText(R.string.center_invite);

			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(R.string.invite_rule);
			rightButton.setTextColor(getResources().getColor(
					R.color.menu_font_select_color));

			backButton.setOnClickListener(this);
			rightButton.setOnClickListener(this);
			shareView.setOnClickListener(this);
			copyCodeView.setOnClickListener(this);
			rewardDetailView.setOnClickListener(this);

			ImageLoader.getInstance().displayImage("drawable://"
					+ R.drawable.my_invite_bg, backgroundView, imageOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void share() {
		try {
			ShareConfig.ConfigEntry content = ShareContentTool.getContent(getApplicationContext(), shareIndex);
			SharePopup menuWindow = new SharePopup(MyInviteActivity.this, null);
			// The content is taken for the current index before it advances; at 98 it is used,
			// becomes 99 and resets to 0.
			shareIndex++;
			if (shareIndex >= 99) {
				shareIndex = 0;
			}
			// The link shared is built from the entry's description, while its name goes in as the
			// title and its url field as the text argument.
			final String contentTitle = content.name;
			final String contentText = content.url;
			final String iconUrl = content.iconUrl;
			String txtUrl = content.description;
			// Without an invite code the description is shared unchanged.
			if (!TextUtils.isEmpty(inviteCode)) {
				// append the code as a further query parameter if the link already has one
				if (txtUrl != null && txtUrl.contains("?")) {
					txtUrl += "&code=" + inviteCode;
				} else {
					txtUrl += "?code=" + inviteCode;
				}
			}
			final String finalUrl = txtUrl;
			menuWindow.setShareActions(new SharePopup.ShareActions() {
				@Override
				public void onWeixinFriend() {
					try {
						Logger.e(TAG, "share_weixin_friend url="
								+ finalUrl);
						// No Weixin completion callback is wired here, so these flags make
						// onResume run ensureLogin when the user returns.
						shareInProgress = true;
						AppConstants.needRefresh = false;
						WxShareHelper helper = new WxShareHelper(getApplicationContext());
						Bitmap thumb = WxShareHelper.decodeResource(getApplicationContext(),
								R.drawable.ic_launcher);
						// The Weixin branches differ only in this scene argument: 1 for a friend,
						// 0 for the circle.
						helper.shareWebpageWithRecycle(finalUrl, thumb,
								1, contentText,
								contentTitle, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onWeixinCircle() {
					try {
						Logger.e(TAG, "share_weixin_quan url="
								+ finalUrl);
						shareInProgress = true;
						AppConstants.needRefresh = false;
						WxShareHelper helper = new WxShareHelper(getApplicationContext());
						Bitmap thumb = WxShareHelper.decodeResource(getApplicationContext(),
								R.drawable.ic_launcher);
						helper.shareWebpageWithRecycle(finalUrl, thumb,
								0, contentText,
								contentTitle, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onQqFriend() {
					try {
						Logger.e(TAG,
								"share_qqfriend url=" + finalUrl);
						initShareHelper();
						// A QQ share reports back through onActivityResult and shareHelper, so the
						// onResume path is switched off.
						shareInProgress = false;
						QqShareHelper helper = new QqShareHelper(getApplicationContext(), shareHelper);
						// The QQ branches differ only in the last argument: 0 for a friend, 1 for
						// the zone.
						helper.shareToQQ(MyInviteActivity.this, contentTitle, contentText,
								finalUrl, iconUrl, getString(R.string.app_name), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onQqZone() {
					try {
						Logger.e(TAG,
								"share_qqquan url=" + finalUrl);
						initShareHelper();
						shareInProgress = false;
						QqShareHelper helper = new QqShareHelper(getApplicationContext(), shareHelper);
						helper.shareToQQ(MyInviteActivity.this, contentTitle, contentText,
								finalUrl, iconUrl, getString(R.string.app_name), 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			menuWindow.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void start(Activity context) {
		try {
			MobclickAgent.onEvent(context, "center_invite");
			Intent intent = new Intent(context, MyInviteActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showLoading() {
		if (loadView != null) {
			loadView.showLoading();
		}
	}

	private void hideLoading() {
		if (loadView != null) {
			loadView.hideLoading();
		}
	}

	/**
	 * An empty code is formatted in as an empty string. The voucher count shows status (goods
	 * all_nums) and the share score shows total.
	 */
	private void refreshInviteViews() {
		try {
			if (TextUtils.isEmpty(inviteCode)) {
				copyCodeView.setText(String.format(getString(R.string.my_invite_code),
						""));
			} else {
				copyCodeView.setText(String.format(getString(R.string.my_invite_code),
						inviteCode));
			}
			if (inviteInfo != null) {
				invitedNumView.setText(String.valueOf(inviteInfo.pageIndex));
				voucherNumView.setText(inviteInfo.status);
				shareScoreView.setText(inviteInfo.total);
			} else {
				// Zeros are shown until statistics have loaded.
				invitedNumView.setText("0");
				voucherNumView.setText("0");
				shareScoreView.setText("0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result of a QQ share
		if (requestCode == 10103) {
			// Hands the result to shareHelper so its ShareCallback can trigger the voucher step.
			Tencent.onActivityResultData(requestCode, resultCode, data,
					shareHelper);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_button:
				openRule(MyInviteActivity.this);
				break;
			case R.id.head_back:
				finish();
				break;
			case R.id.share:
				MobclickAgent.onEvent(MyInviteActivity.this, "share_out");
				share();
				break;
			case R.id.copyInviteCode:
				Toast toast = null;
				// An empty code and a clipboard that reports no clip after setting both give the
				// failure toast.
				if (!TextUtils.isEmpty(inviteCode)) {
					ClipboardManager cmb = (ClipboardManager) getSystemService(
							Context.CLIPBOARD_SERVICE);
					ClipData data = ClipData.newPlainText(null, inviteCode);
					cmb.setPrimaryClip(data);
					if (cmb.hasPrimaryClip()) {
						toast = Toast.makeText(getApplicationContext(),
								R.string.copy_code_succ,
								Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(getApplicationContext(),
								R.string.copy_code_fail,
								Toast.LENGTH_SHORT);
					}
				} else {
					toast = Toast.makeText(getApplicationContext(),
							R.string.copy_code_fail,
							Toast.LENGTH_SHORT);
				}
				toast.show();
				break;
			case R.id.rewardDetail:
				// inviteInfo is still null here if the statistics have not loaded yet.
				MyRewardDetailActivity.start(MyInviteActivity.this, inviteInfo);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_invite);
		// The handler is created before views and the first load, since the offline branch posts
		// to it at once.
		initHandler();
		initViews();
		loadInviteData();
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
		// Runs only after a Weixin share: it clears both flags so the voucher step happens once,
		// then calls ensureLogin.
		if (shareInProgress && !AppConstants.needRefresh) {
			shareInProgress = false;
			AppConstants.needRefresh = true;
			ensureLogin();
		}
	}

}
