/*
 * Shows a member's VIP status page: onCreate binds the views, then loadVipInfo fetches the VIP
 * record on a background thread and reports back through handler with MSG_SUCCESS or MSG_FAILURE.
 * The worker thread fills vipLevel, privileges, services and vouchers, and handleMessage then
 * calls refreshAll, which reads those fields together with AppConstants.currentUser to fill the
 * header, privilege, voucher and service sections. isLoading keeps a second fetch from starting
 * while one runs. A new fetch starts from the retry button, or when a payment screen returns
 * resultCode 103. initViews has to run before loadVipInfo because showLoading and handleMessage
 * use loadView.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.VoucherAdapter;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.PrivilegeItem;
import com.pelvevik.autorun.bean.ServiceItem;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * vip中心
 */
public class VipCenterActivity extends BaseSwipeBackActivity implements
		MessageListener {
	private final String TAG = VipCenterActivity.class.getSimpleName();

	/**
	 * What codes for messages from the fetch thread: success leads to refreshAll, failure to the
	 * fail view and a toast.
	 */
	private final int MSG_SUCCESS = 1;
	private final int MSG_FAILURE = 2;

	private TextView headTitleView;
	private View headBackButton;

	private ImageView topBg1;
	private ImageView topBg2;
	private ImageView headImage;
	private TextView nickNameView;
	private ImageView vipLevelImage;
	private TextView topDes1View;
	private TextView topDes2View;
	private TextView expView;
	private ProgressBar progressBar;
	private ImageView levelImage1;
	private ImageView levelImage2;
	private TextView topBuyButton;

	private TextView bottomBuyButton;

	private View vipPrivilegeLayout;
	private View moreDetailButton;

	private View myPrivilegeLayout;
	private View myPrivilegeTitleView;
	private View moreDetailButton2;
	private LinearLayout privilegeScrollLayout;
	private View voucherTitleView;
	private View moreVoucherButton;
	private LinearLayout voucherLayout;
	private ImageView buyServiceButton;
	private TextView myServiceTitleView;
	private LinearLayout myServiceLayout;

	/**
	 * Stays null until a successful fetch; refreshTopInfo then reads its level images, growth
	 * values and progress for members.
	 */
	private UserInfo.VipInfo vipLevel = null;

	/**
	 * Each list is cleared and refilled in place by a successful fetch on the worker thread, then
	 * rendered by refreshPrivileges and refreshServices; before the first fetch they are null,
	 * which the refresh methods treat the same as empty.
	 */
	private List<PrivilegeItem> privileges;
	private List<PriceRule> vouchers;
	private List<ServiceItem> services;

	private CommonLoadAnimView loadView;

	/**
	 * Receives MSG_SUCCESS and MSG_FAILURE from the fetch thread; this activity is passed as the
	 * MessageListener whose handleMessage reacts to them.
	 */
	private Handler handler = new WeakHandler(this);
	private DisplayImageOptions memoryOnlyOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
	private DisplayImageOptions cachedOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * 是否已经在执行查询操作,首次启动或者支付成功时请求查询接口
	 */
	private volatile boolean isLoading = false;

	/**
	 * Maps levels 0 to 5 to a progress-bar icon, using the able set for active VIPs and the
	 * disable set otherwise; any other level returns -1, which setImageOrHide turns into a hidden
	 * view, e.g. getVipBarIcon(6, true) gives -1 and the image goes INVISIBLE.
	 */
	private int getVipBarIcon(int level, boolean vip) {
		if (vip) {
			if (level == 0) {
				return R.drawable.vip_bar_level0_img_able;
			} else if (level == 1) {
				return R.drawable.vip_bar_level1_img_able;
			} else if (level == 2) {
				return R.drawable.vip_bar_level2_img_able;
			} else if (level == 3) {
				return R.drawable.vip_bar_level3_img_able;
			} else if (level == 4) {
				return R.drawable.vip_bar_level4_img_able;
			} else if (level == 5) {
				return R.drawable.vip_bar_level5_img_able;
			}
		} else {
			if (level == 0) {
				return R.drawable.vip_bar_level0_img_disable;
			} else if (level == 1) {
				return R.drawable.vip_bar_level1_img_disable;
			} else if (level == 2) {
				return R.drawable.vip_bar_level2_img_disable;
			} else if (level == 3) {
				return R.drawable.vip_bar_level3_img_disable;
			} else if (level == 4) {
				return R.drawable.vip_bar_level4_img_disable;
			} else if (level == 5) {
				return R.drawable.vip_bar_level5_img_disable;
			}
		}
		return -1;
	}

	/**
	 * Same mapping for the level badge but covering levels 1 to 5 only, so level 0 or anything
	 * above 5 returns the -1 sentinel.
	 */
	private int getVipLevelIcon(int level, boolean vip) {
		if (vip) {
			if (level == 1) {
				return R.drawable.vip_level1_img_able;
			} else if (level == 2) {
				return R.drawable.vip_level2_img_able;
			} else if (level == 3) {
				return R.drawable.vip_level3_img_able;
			} else if (level == 4) {
				return R.drawable.vip_level4_img_able;
			} else if (level == 5) {
				return R.drawable.vip_level5_img_able;
			}
		} else {
			if (level == 1) {
				return R.drawable.vip_level1_img_disable;
			} else if (level == 2) {
				return R.drawable.vip_level2_img_disable;
			} else if (level == 3) {
				return R.drawable.vip_level3_img_disable;
			} else if (level == 4) {
				return R.drawable.vip_level4_img_disable;
			} else if (level == 5) {
				return R.drawable.vip_level5_img_disable;
			}
		}
		return -1;
	}

	/**
	 * Starts one background fetch of the VIP record. It returns at once if a fetch is already
	 * running. It also returns at once when there is no network, but in that case it still sends
	 * MSG_FAILURE so that the fail view with its retry button appears.
	 */
	private void loadVipInfo() {
		if (isLoading) {
			Logger.e(TAG, "has another thread running");
			return;
		}

		//是否有网络连接
		if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
			Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(MSG_FAILURE);
			return;
		}

		// Set on the calling thread before the worker starts, so a second call arriving before the
		// thread runs is already refused; the worker clears it in its finally block.
		isLoading = true;
		showLoading();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The query carries the token and a millisecond timestamp, so each request
					// differs; the same map is passed to sign, and its result is appended last as
					// _sign.
					Map<String, String> parames = new HashMap<String, String>();
					parames.put("token", AppConstants.getToken());
					parames.put("_ts", String.valueOf(System.currentTimeMillis()));
					String url = AppConstants.getBaseUrl() + AppConstants.URL_VIP_INFO + NetworkUtils.buildQuery(parames, null);
					url += "&_sign=" + NetworkUtils.sign(parames, AppConstants.signKey, "#");
					Logger.e(TAG, "get user vip info url=" + url);
					String data = NetworkUtils.httpGet(url);
					data = NetworkUtils.decodeResponse(data);
					Logger.e(TAG, "get user vip info data=" + data);
					// A null body from httpGet or decodeResponse skips parsing and falls through
					// to the MSG_FAILURE after the try block.
					if (data != null) {
						JSONObject obj = new JSONObject(data);
						String code = JsonUtils.getString("code", obj);
						// Only the code "200" counts as success; any other code, including a
						// missing one, goes to the failure branch with the server's msg text.
						if ("200".equals(code)) {
							//成功返回
							JSONObject dataObj = JsonUtils.getJsonObject("data", obj);
							JSONObject vipJsonObj = JsonUtils.getJsonObject("vip_info", dataObj);
							// A null result from parseVipInfo counts as a failed load; the return
							// still runs the finally that clears isLoading.
							vipLevel = UserInfo.parseVipInfo(TAG, AppConstants.currentUser, vipJsonObj);
							if (vipLevel == null) {
								handler.sendEmptyMessage(MSG_FAILURE);
								return;
							}
							//特权服务列表
							JSONArray privilegeJson = JsonUtils.getJsonArray("vip_service", vipJsonObj);
							if (privileges != null)
								privileges.clear();
							else
								privileges = new ArrayList<PrivilegeItem>();
							// A missing array makes the loop condition false at once, so the list
							// ends up empty rather than null.
							for (int i = 0; privilegeJson != null && i < privilegeJson.length(); i++) {
								JSONObject jsonObj = (JSONObject) privilegeJson.opt(i);
								PrivilegeItem item = PrivilegeItem.parse(jsonObj);
								if (item != null)
									privileges.add(item);
							}
							//服务列表
							JSONArray serviceJson = JsonUtils.getJsonArray("service", vipJsonObj);
							if (services != null)
								services.clear();
							else
								services = new ArrayList<ServiceItem>();
							for (int i = 0; serviceJson != null && i < serviceJson.length(); i++) {
								JSONObject jsonObj = (JSONObject) serviceJson.opt(i);
								ServiceItem item = ServiceItem.parse(jsonObj);
								if (item != null)
									services.add(item);
							}
							//红包列表
							JSONArray voucherJson = JsonUtils.getJsonArray("vip_goods", dataObj);
							if (vouchers == null)
								vouchers = new ArrayList<PriceRule>();
							else
								vouchers.clear();
							for (int i = 0; voucherJson != null && i < voucherJson.length(); i++) {
								JSONObject jsonObj = (JSONObject) voucherJson.opt(i);
								PriceRule item = PriceRule.parse(TAG, jsonObj);
								if (item != null)
									vouchers.add(item);
							}

							// Sent only after vipLevel and all three lists are filled, so
							// handleMessage renders them together; the finally block clears
							// isLoading after this send.
							handler.sendEmptyMessage(MSG_SUCCESS);

							return;
						} else {
							//请求失败
							Message msg = handler.obtainMessage();
							msg.what = MSG_FAILURE;
							msg.obj = JsonUtils.getString("msg", obj);
							handler.sendMessage(msg);

							UserInfo.redirectOnLoginCodeAlt(VipCenterActivity.this, code);
							return;
						}
					}
				} catch (Exception ex) {
					// Any network or parse exception lands here and ends in the MSG_FAILURE below.
					ex.printStackTrace();
				} finally {
					// Runs on every exit, including the early returns, so a later loadVipInfo call
					// can start again.
					isLoading = false;
				}
				// Reached only when the response was null or an exception was thrown; the success
				// and server-error branches return before it.
				handler.sendEmptyMessage(MSG_FAILURE);
			}
		}).start();
	}

	/**
	 * Both the top and bottom buy buttons route here.
	 */
	private void openPayment() {
		VipPaymenyActivity.launch(VipCenterActivity.this);
	}

	/**
	 * Binds the service section: the button image loads through ImageLoader with memory-only
	 * caching, and a tap opens VipServicePaymentActivity. An exception is printed and leaves later
	 * fields unset, which the null check in refreshServices tolerates.
	 */
	private void initBuyService() {
		try {
			buyServiceButton = (ImageView) findViewById(R.id.buyService);
			myServiceTitleView = (TextView) findViewById(R.id.myServiceTitleView);
			myServiceLayout = (LinearLayout) findViewById(R.id.myServiceLay);

			ImageLoader.getInstance().displayImage("drawable://2131166121", buyServiceButton, memoryOnlyOptions);

			buyServiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VipServicePaymentActivity.start(VipCenterActivity.this);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Binds the my-privilege and voucher views that refreshPrivileges fills; moreDetail2 opens the
	 * VIP rule page in WebViewActivity and moreVoucher opens MyWalletActivity.
	 */
	private void initPrivilegeViews() {
		try {
			myPrivilegeLayout = findViewById(R.id.myPrivilegeLay);
			myPrivilegeTitleView = findViewById(R.id.myPrivilegeTitleView);
			moreDetailButton2 = findViewById(R.id.moreDetail2);
			privilegeScrollLayout = (LinearLayout) findViewById(R.id.privilegeScrollLay);
			voucherTitleView = findViewById(R.id.voucherTitleView);
			moreVoucherButton = findViewById(R.id.moreVoucher);
			voucherLayout = (LinearLayout) findViewById(R.id.voucherLay);

			moreDetailButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity.start(VipCenterActivity.this,
							AppConstants.getBaseUrl() + AppConstants.URL_VIP_RULE, VipCenterActivity.this.getString(R.string.vip_rule_detail));
				}
			});

			moreVoucherButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyWalletActivity.start(VipCenterActivity.this);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the title and makes the back control finish the activity.
	 */
	private void initHeader() {
		try {
			headTitleView = (TextView) findViewById(R.id.head_title);
			headBackButton = findViewById(R.id.head_back);
			headBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VipCenterActivity.this.finish();
				}
			});
			headTitleView.setText(R.string.vip_center);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Binds the header views that refreshTopInfo fills, loads the two bundled backgrounds with
	 * memory-only caching and routes the top buy button to openPayment.
	 */
	private void initTopViews() {
		try {
			topBg1 = (ImageView) findViewById(R.id.topBg1);
			topBg2 = (ImageView) findViewById(R.id.topBg2);
			headImage = (ImageView) findViewById(R.id.headImage);
			nickNameView = (TextView) findViewById(R.id.nickName);
			vipLevelImage = (ImageView) findViewById(R.id.vipLevel);
			topDes1View = (TextView) findViewById(R.id.topDes1);
			topDes2View = (TextView) findViewById(R.id.topDes2);
			expView = (TextView) findViewById(R.id.expView);
			progressBar = (ProgressBar) findViewById(R.id.progress_bar);
			levelImage1 = (ImageView) findViewById(R.id.levelImage1);
			levelImage2 = (ImageView) findViewById(R.id.levelImage2);
			topBuyButton = (TextView) findViewById(R.id.topBuyButton);

			ImageLoader.getInstance().displayImage("drawable://2131166130", topBg1, memoryOnlyOptions);
			ImageLoader.getInstance().displayImage("drawable://2131166131", topBg2, memoryOnlyOptions);

			topBuyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPayment();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each section binder catches its own exceptions, so one failing lookup does not stop the
	 * other sections from binding.
	 */
	private void initViews() {
		try {
			initHeader();
			initTopViews();
			initVipPrivilegeViews();
			initPrivilegeViews();
			initBuyService();

			bottomBuyButton = (TextView) findViewById(R.id.bottomBuyButton);

			bottomBuyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPayment();
				}
			});

			// Retry hides the fail view before refetching, and loadVipInfo shows the loading state
			// itself; the view starts INVISIBLE until showLoading is called.
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadView.hideFailView();
					loadVipInfo();
				}
			});
			loadView.setVisibility(View.INVISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Binds the generic privilege section shown to non-VIPs; its detail button opens the same rule
	 * page as moreDetail2.
	 */
	private void initVipPrivilegeViews() {
		try {
			vipPrivilegeLayout = findViewById(R.id.vipPrivilegeLay);
			moreDetailButton = findViewById(R.id.moreDetail);

			moreDetailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity.start(VipCenterActivity.this,
							AppConstants.getBaseUrl() + AppConstants.URL_VIP_RULE, VipCenterActivity.this.getString(R.string.vip_rule_detail));
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A resId of -1 hides the view with INVISIBLE, which keeps its space in the layout unlike
	 * GONE; a null view is ignored.
	 */
	private void setImageOrHide(ImageView img, int resId) {
		if (img != null) {
			try {
				if (resId != -1) {
					img.setImageResource(resId);
					img.setVisibility(View.VISIBLE);
				} else
					img.setVisibility(View.INVISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A null activity is ignored.
	 */
	public static void openVipCenter(Activity activity) {
		if (activity != null)
			activity.startActivity(new Intent(activity,
					VipCenterActivity.class));
	}

	/**
	 * The loading helpers do nothing while loadView is null, as before initViews has run.
	 */
	private void showLoading() {
		if(loadView != null) {
			loadView.showLoadingTransparent(false);
		}
	}

	private void hideLoading() {
		if(loadView!= null)
			loadView.hideLoading();
	}

	/**
	 * Rebuilds the service list from scratch on every call. A null or empty list gets one centred
	 * placeholder 40dp high. Otherwise each ServiceItem gets an inflated row with its icon, name,
	 * description and expiry date.
	 */
	private void refreshServices() {
		try {
			if (myServiceLayout != null) {
				myServiceLayout.removeAllViews();

				if (services == null || services.size() <= 0) {
					TextView emptyView = new TextView(this);
					emptyView.setText(R.string.data_is_empty);
					emptyView.setTextColor(getResources().getColor(R.color.menu_font_select_color_common));
					emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

					LinearLayout.LayoutParams params;
					params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(getApplicationContext(), 40));
					myServiceLayout.addView(emptyView, params);

					return;
				}

				// The Chinese characters are not pattern letters, so SimpleDateFormat copies them
				// unchanged after the formatted date.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd到期");

				for (int i = 0; i < services.size(); i++) {
					View contentView = this.getLayoutInflater().inflate(R.layout.vip_center_myservice_item, myServiceLayout, false);
					ImageView imageView = (ImageView) contentView.findViewById(R.id.imageView);
					TextView txtView1 = (TextView) contentView.findViewById(R.id.textView1);
					TextView txtView2 = (TextView) contentView.findViewById(R.id.textView2);
					TextView txtView3 = (TextView) contentView.findViewById(R.id.textView3);

					ServiceItem item = services.get(i);
					ImageDisplayUtils.display(item.iconUrl, imageView, cachedOptions);
					txtView1.setText(item.name);
					if (item.isDescEmpty())
						txtView2.setText("");
					else {
						// The {val} placeholder in desc is replaced by the value in bold orange
						// markup, then wrapped by the html_text_prefix format string before
						// Html.fromHtml; a desc "Save {val} times" with value 3 becomes Save <font
						// ...><b>3</b></font> times.
						String valStr = "<font color=\"#ff5400\"><b>" + String.valueOf(item.value) + "</b></font>";
						CharSequence str = Html.fromHtml(getString(R.string.html_text_prefix, item.desc.replace("{val}", valStr)));
						txtView2.setText(str);
					}
					// expireTime is in seconds; multiplying by 1000L makes the arithmetic long, so
					// large second counts cannot overflow int before becoming milliseconds for
					// Date.
					txtView3.setText(sdf.format(new Date(item.expireTime * 1000L)));

					myServiceLayout.addView(contentView);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the horizontal privilege row and the voucher list; an empty privilege list hides
	 * both its title and row with GONE, and an empty voucher list hides voucherLayout.
	 */
	private void refreshPrivileges() {
		try {
			if (privilegeScrollLayout != null) {
				privilegeScrollLayout.removeAllViews();
				if (privileges == null || privileges.size() <= 0) {
					myPrivilegeTitleView.setVisibility(View.GONE);
					privilegeScrollLayout.setVisibility(View.GONE);
				} else {
					myPrivilegeTitleView.setVisibility(View.VISIBLE);
					privilegeScrollLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < privileges.size(); i++) {
						View contentView = this.getLayoutInflater().inflate(R.layout.vip_center_my_privilege_item, privilegeScrollLayout, false);
						ImageView imageView = (ImageView) contentView.findViewById(R.id.imageView);
						TextView txtView1 = (TextView) contentView.findViewById(R.id.textView1);
						TextView txtView2 = (TextView) contentView.findViewById(R.id.textView2);

						LinearLayout.LayoutParams lp;
						PrivilegeItem item = privileges.get(i);
						ImageDisplayUtils.display(item.iconUrl, imageView, cachedOptions);
						txtView1.setText(item.name);
						if (item.isDescEmpty())
							txtView2.setText("");
						else {
							String valStr = "<font color=\"#ff5400\"><b>" + String.valueOf(item.value) + "</b></font>";
							CharSequence str = Html.fromHtml(getString(R.string.html_text_prefix, item.desc.replace("{val}", valStr)));
							txtView2.setText(str);
						}

						// Inflating with the parent and attachToRoot false gives the row
						// LinearLayout.LayoutParams, which is why the cast holds; every row gets
						// an 11dp left margin and the last also an 11dp right margin, so with
						// three items only the third has both.
						lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
						lp.leftMargin = DensityUtils.dp2px(getApplicationContext(), 11);
						if (i == privileges.size() - 1)
							lp.rightMargin = lp.leftMargin;

						privilegeScrollLayout.addView(contentView, lp);
					}
				}
			}

			if (voucherLayout != null) {
				voucherLayout.removeAllViews();
				if (vouchers == null || vouchers.size() <= 0) {
					voucherLayout.setVisibility(View.GONE);
				} else {
					voucherLayout.setVisibility(View.VISIBLE);

					SimpleDateFormat sdf = VoucherAdapter.createDateFormat();
					//最多显示两个
					for (int i = 0; i < vouchers.size() && i < 2 ; i++) {
						View contentView = this.getLayoutInflater().inflate(R.layout.listview_my_voucher_item, voucherLayout, false);
						VoucherAdapter.VoucherViewHolder holder = new VoucherAdapter.VoucherViewHolder(contentView);
						PriceRule item = vouchers.get(i);
						VoucherAdapter.fillVoucher(holder, item, sdf);

						LinearLayout.LayoutParams lp;
						lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
						if (i == 0)
							lp.topMargin = 0;
						else
							lp.topMargin = DensityUtils.dp2px(getApplicationContext(), 10);

						voucherLayout.addView(contentView, lp);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the header in one of three states taken from AppConstants.currentUser: not a member,
	 * an active VIP, or a member whose VIP has lapsed but has expiry days; a member matching none
	 * of these returns and leaves the header as it was.
	 */
	private void refreshTopInfo() {
		try {
			final UserInfo userInfo = AppConstants.currentUser;
			// Non-members get the default head image, no level badge or growth text, progress 0
			// and the disabled level 0 and level 1 bar icons.
			if (userInfo == null || !userInfo.isMember()) {
				MyCenterFragment.loadHeadImage(headImage, null);

				MyCenterFragment.showUserName(nickNameView);
				vipLevelImage.setVisibility(View.INVISIBLE);
				topDes1View.setText(R.string.vip_center_top_des1_no_vip);
				topDes2View.setText(R.string.vip_center_top_des2_no_vip);
				expView.setVisibility(View.INVISIBLE);

				topBuyButton.setText(R.string.open_vip_now);

				bottomBuyButton.setVisibility(View.VISIBLE);
				bottomBuyButton.setText(R.string.open_vip_now);

				progressBar.setProgressDrawable(getResources().getDrawable(
						R.drawable.vip_center_level_bar_is_vip));
				progressBar.setProgress(0);
				setImageOrHide(levelImage1, getVipBarIcon(0, false));
				setImageOrHide(levelImage2, getVipBarIcon(1, false));
			} else {
				//头像
				MyCenterFragment.loadHeadImage(headImage, userInfo.iconUrl);

				//用户昵称
				MyCenterFragment.showUserName(nickNameView);

				// The active-VIP branch reads vipLevel throughout, so it relies on a fetched
				// record; server image URLs take priority, with the able bar icons for levels 0
				// and 1 as fallback.
				if (userInfo.isVip()) {
					//vip级别图标
					if (TextUtils.isEmpty(vipLevel.limgUrl)) {
						vipLevelImage.setVisibility(View.INVISIBLE);
					} else {
						vipLevelImage.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(vipLevel.limgUrl, vipLevelImage, cachedOptions);
					}

					//VIP描述1
					String des1Str = getString(
							R.string.vip_center_top_des1_is_vip, userInfo.vipExpireTime);
					topDes1View.setText(Html.fromHtml(des1Str));

					//VIP描述2
					String des2Str = getString(
							R.string.vip_center_top_des2_is_vip,
							vipLevel.getRemaining(), vipLevel.upVip);
					topDes2View.setText(des2Str);

					expView.setVisibility(View.VISIBLE);
					// Shows the current growth value over the next level's, e.g. gval 120 and
					// upGval 500 give 120/500.
					expView.setText(String.format("%d/%d", vipLevel.gval, vipLevel.upGval));

					//顶部按钮
					topBuyButton.setText(R.string.open_vip_now1);

					//底部按钮
					bottomBuyButton.setVisibility(View.GONE);

					//进度条
					progressBar
							.setProgressDrawable(getResources()
									.getDrawable(
											R.drawable.vip_center_level_bar_is_vip));
					progressBar.setProgress(vipLevel.getUsedPercent());

					//级别图标
					if (TextUtils.isEmpty(vipLevel.uimgUrl)) {
						setImageOrHide(levelImage1, getVipBarIcon(0, true));
					} else {
						ImageLoader.getInstance().displayImage(vipLevel.uimgUrl, levelImage1, cachedOptions);
					}
					if (TextUtils.isEmpty(vipLevel.uimgToUrl)) {
						setImageOrHide(levelImage2, getVipBarIcon(1, true));
					} else
						ImageLoader.getInstance().displayImage(vipLevel.uimgToUrl, levelImage2, cachedOptions);
				} else if (userInfo.hasExpiryDays()) {
					//vip级别图标
					if (TextUtils.isEmpty(vipLevel.limgUrl)) {
						vipLevelImage.setVisibility(View.INVISIBLE);
					} else {
						vipLevelImage.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(vipLevel.limgUrl, vipLevelImage, cachedOptions);
					}

					//VIP描述1
					String des1Str = getString(
							R.string.vip_center_top_des1_vip_time_out,
							String.valueOf(userInfo.exDays));
					// The lapsed state keeps the badge and progress but switches to the no-VIP bar
					// drawable, the disabled fallback icons and a visible bottom buy button, with
					// exDays filled into the first line.
					topDes1View.setText(Html.fromHtml(des1Str));

					//VIP描述2
					topDes2View.setText(R.string.vip_center_top_des2_vip_time_out);

					expView.setVisibility(View.INVISIBLE);

					//顶部按钮
					topBuyButton.setText(R.string.open_vip_now1);

					//底部按钮
					bottomBuyButton.setVisibility(View.VISIBLE);
					bottomBuyButton.setText(R.string.open_vip_now1);

					//进度条
					progressBar
							.setProgressDrawable(getResources()
									.getDrawable(
											R.drawable.vip_center_level_bar_no_vip));
					progressBar.setProgress(vipLevel.getUsedPercent());

					//级别图标
					if (TextUtils.isEmpty(vipLevel.uimgUrl)) {
						setImageOrHide(levelImage1, getVipBarIcon(0, false));
					} else
						ImageLoader.getInstance().displayImage(vipLevel.uimgUrl, levelImage1, cachedOptions);
					if (TextUtils.isEmpty(vipLevel.uimgToUrl)) {
						setImageOrHide(levelImage2, getVipBarIcon(1, false));
					} else
						ImageLoader.getInstance().displayImage(vipLevel.uimgToUrl, levelImage2, cachedOptions);
				} else {
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called only for MSG_SUCCESS. VIPs see their own privileges and vouchers through
	 * refreshPrivileges; other users see the generic privilege section instead. Vouchers are
	 * therefore rebuilt only for VIPs, while services are rebuilt for everyone.
	 */
	private void refreshAll() {
		refreshTopInfo();

		if (AppConstants.currentUser.isVip()) {
			vipPrivilegeLayout.setVisibility(View.GONE);
			myPrivilegeLayout.setVisibility(View.VISIBLE);

			refreshPrivileges();
		} else {
			myPrivilegeLayout.setVisibility(View.GONE);
			vipPrivilegeLayout.setVisibility(View.VISIBLE);
		}

		refreshServices();
	}

	/**
	 * Skips everything once the activity is finishing, so no view is touched after teardown;
	 * otherwise the loading state is always cleared before the message is handled.
	 */
	@Override
	public void handleMessage(Message msg) {
		try {
			if (NetworkUtils.isActivityFinishing(this)) {
				return;
			}

			hideLoading();

			switch (msg.what) {
				case MSG_SUCCESS:
					//成功返回
					refreshAll();
					break;
				case MSG_FAILURE:
					//请求失败
					loadView.showFailView();

					// A String in msg.obj is the server's msg; anything else, including the
					// no-network and exception cases or a missing msg field, falls back to
					// load_data_fail.
					String msgStr;
					if (msg.obj != null && msg.obj instanceof String)
						msgStr = msg.obj.toString();
					else
						msgStr = this.getString(R.string.load_data_fail);
					Toast.makeText(getApplicationContext(),
							msgStr, Toast.LENGTH_SHORT).show();
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Refetches only when resultCode is 103 and the request code is 100 or 101; other results
	 * leave the page as it is, and the isLoading guard drops the call if a fetch is still running.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 103) {
			if (requestCode == 100) {
				//开通vip成功
				Logger.e(TAG, "onActivityResult, vip pay succ");
				loadVipInfo();
			} else if (requestCode == 101) {
				//购买服务成功
				Logger.e(TAG, "onActivityResult, vip service pay succ");
				loadVipInfo();
			}
		}
	}

	/**
	 * initViews must precede loadVipInfo so the loading view exists when the first fetch shows it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_center);
		initViews();

		loadVipInfo();
	}
}
