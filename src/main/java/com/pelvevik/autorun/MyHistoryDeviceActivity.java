/*
 * Shows the signed-in user's history device list one page at a time. Each page is fetched over
 * HTTP on a worker thread, and the result comes back to the UI thread as a numbered handler
 * message. Fetched pages are kept in order in pages and copied into devices, the list the adapter
 * reads, whenever a page lands. A scroll listener asks for the next page when the list is idle at
 * its last row and no fetch is pending. The handler must exist before any fetch starts, because
 * every outcome is posted to it.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.HistoryAdapter;
import com.pelvevik.autorun.bean.HistoryInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHistoryDeviceActivity extends BaseSwipeBackActivity implements
		OnClickListener {

	private final static String TAG = MyHistoryDeviceActivity.class
			.getSimpleName();

	private final static int FIRST_PAGE = 1;

	private View backButton;
	private TextView titleView;
	private TextView rightButton;
	private CommonLoadAnimView loadView;
	private ListView listView;
	private HistoryAdapter adapter;
	private Handler handler;

	/**
	 * The adapter holds this list object, so it is refilled in place and never replaced.
	 */
	private List<HistoryInfo> devices = new ArrayList<HistoryInfo>();
	/**
	 * Holds one entry per fetched page that had items, in page order, and is also the lock shared
	 * by the fetch thread and flattenPages.
	 */
	private List<List<HistoryInfo>> pages = new ArrayList<List<HistoryInfo>>();
	/**
	 * Written on the fetch thread and read by the UI scroll listener, hence volatile; it advances
	 * only when a page comes back with at least one item.
	 */
	private volatile int currentPage = FIRST_PAGE;
	private int maxPage = 0;
	/**
	 * Set by loadPage and cleared by every handler message, so scrolling cannot start a second
	 * request while one is running.
	 */
	private boolean loading = false;

	private AlertDialog dialog = null;

	/**
	 * Rebuilds devices by joining the pages in order, e.g. pages of 10 and 4 items give 14 rows;
	 * when pages is empty the old rows stay as they are.
	 */
	private void flattenPages() {
		try {
			synchronized (pages) {
				if (pages != null && pages.size() > 0) {
					devices.clear();
					Logger.e(TAG, "pageList.size=" + pages.size());
					int size = pages.size();
					for (int i = 0; i < size; i++) {
						List<HistoryInfo> ti = pages.get(i);
						devices.addAll(ti);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadPage(int pageIndex, boolean isRefresh) {
		if (maxPage != 0 && (pageIndex - 1) >= maxPage) {
			// Message 6 has no case of its own, but the handler still clears loading and hides the
			// spinner for it.
			handler.sendEmptyMessageDelayed(6, 500);
		} else {
			Logger.e(TAG, "获取第" + pageIndex + "页的数据");
			if (isRefresh) {
				Logger.e(TAG, "刷新首页");
				// A refresh drops every cached page so the list is rebuilt starting from the first
				// page.
				pages.clear();
			}
			loading = true;
			fetchPage(pageIndex);
		}
	}

	private void parseDevices(JSONArray jsonArray, List<HistoryInfo> list) {
		if (jsonArray == null) {
			return;
		}
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				HistoryInfo history = HistoryInfo.fromJson(TAG, jsonObject);
				if (history != null) {
					list.add(history);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fetchPage(final int pageIndex) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", AppConstants.getCurrentUserName());
					params.put("uid", AppConstants.getCurrentUserAccount());
					// The timestamp and page number join the user fields before signing; the
					// signature is built over this same map, so any new parameter must be put in
					// before buildSign.
					params.put("_ts", String.valueOf(System.currentTimeMillis()));
					params.put("page", String.valueOf(pageIndex));
					String pStr = NetworkUtils.buildQuery(params, null); // 参数
					String signStr = NetworkUtils.buildSign(params,
							AppConstants.SIGN_SALT, "#"); // sign
					String url = AppConstants.getBaseUrl()
							+ AppConstants.USER_TERM_HISTORY_API + pStr
							+ "&_sign=" + signStr;
					Logger.e(TAG, "url=" + url);
					String result = NetworkUtils.readResult(NetworkUtils
							.httpGet(url));
					Logger.e(TAG, "get historyDevice data=" + result);
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result);
						String code = jsonObject.getString("code");
						if ("200".equals(code)) {
							List<HistoryInfo> list = new ArrayList<HistoryInfo>();
							JSONArray data = JsonUtils.getJsonArray("data", jsonObject);
							parseDevices(data, list);
							if (list.size() > 0) {
								synchronized (pages) {
									// The insert index is capped at the current size, so a page
									// beyond the cached range is appended: page 5 with two cached
									// pages goes to index 2, and page 1 goes to index 0.
									pages.add(Math.min(pageIndex - 1, pages.size()), list);
									currentPage = pageIndex;
								}
							}
							// The first page uses message 5, which can show the empty view; later
							// pages use message 4, which only refreshes the adapter.
							if (pageIndex == FIRST_PAGE) {
								handler.sendEmptyMessage(5);
							} else {
								handler.sendEmptyMessage(4);
							}
							return;
						} else if (UserInfo.isForceLoginCode(code)) {
							Message msg = new Message();
							msg.what = 1;
							// arg1 lets the handler tell a first-page failure from a later one,
							// and obj carries the toast text.
							msg.arg1 = pageIndex;
							msg.obj = getString(R.string.login_invalid);
							handler.sendMessage(msg);
							UserInfo.redirectOnLoginCodeAlt(MyHistoryDeviceActivity.this,
									code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on any other code, a null reply or an exception; no obj is set, so no
				// toast text is shown.
				handler.obtainMessage(1, pageIndex, 0).sendToTarget();
			}

		}).start();
	}

	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (NetworkUtils.isActivityDestroyed(MyHistoryDeviceActivity.this)) {
						return;
					}
					loading = false;
					hideLoading();
					switch (msg.what) {
					case 1:
						if (msg.obj != null) {
							Toast.makeText(getApplicationContext(),
									(String) msg.obj, Toast.LENGTH_SHORT)
									.show();
						}
						// A first-page failure becomes message 2 (fail view plus an offline
						// toast); a later page becomes message 3 (a toast only), so rows already
						// shown stay.
						if (msg.arg1 == FIRST_PAGE) {
							handler.sendEmptyMessage(2);
						} else {
							handler.sendEmptyMessage(3);
						}
						break;
					case 2:
						hideLoading();
						if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
							Toast.makeText(getApplicationContext(),
									R.string.no_network, Toast.LENGTH_SHORT)
									.show();
						}
						loadView.showFailView();
						break;
					case 3:
						hideLoading();
						Toast.makeText(getApplicationContext(),
								R.string.load_data_fail, Toast.LENGTH_SHORT)
								.show();
						break;
					case 4:
						flattenPages();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						break;
					case 5:
						hideLoading();
						flattenPages();
						if (devices != null && devices.size() <= 0) {
							loadView.showEmpty();
						}
						listView.setVisibility(View.VISIBLE);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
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

	private void initViews() {
		try {
			backButton = findViewById(R.id.head_back);
			titleView = (TextView) findViewById(R.id.head_title);
			rightButton = (TextView) findViewById(R.id.head_button);
			listView = (ListView) findViewById(R.id.listview);
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setRetryListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showLoading();
					// Goes straight to fetchPage rather than loadPage, so loading stays unset and
					// cached pages are not cleared; page 1 lands at index 0.
					fetchPage(1);
				}

			});

			adapter = new HistoryAdapter(getApplicationContext(), devices);
			listView.setAdapter(adapter);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// 滑到底部时加载下一页
					if (!loading && scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1) {
						// E.g. with 20 rows and the last visible position at 19, this asks for
						// currentPage + 1.
						loadPage(currentPage + 1, false);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			titleView.setText(R.string.center_history_device);

			rightButton.setVisibility(View.INVISIBLE);

			backButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void start(Activity context) {
		try {
			Intent intent = new Intent(context, MyHistoryDeviceActivity.class);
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

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:
				finish();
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
		setContentView(R.layout.activity_my_history_device);
		// The handler is created before views and the first fetch, since the fetch thread posts to
		// it.
		initHandler();
		initViews();
		showLoading();
		fetchPage(1);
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

}
