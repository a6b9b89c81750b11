/*
 * Shows a scrollable list of trial games for one category, whose id comes from the fragment
 * arguments. For category "1" it fetches one full list on a worker thread and posts it as message
 * 202. Other categories show nothing until refreshGameData or the retry button requests numbered
 * pages; those pages are kept in pages and flattened into games, the list the adapter shows. Each
 * background result comes back through the handler to handleMessage on the main thread, which
 * hides the loading view and picks the fail, empty or list state from the message code. Tapping a
 * row opens a detail screen, and a long press starts a trial run.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.GameListAdapter;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.GamePlatformDialog;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.TryPlayHelper;
import com.pelvevik.autorun.game.TryPlayGameDetailActivity;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.download.AppInfo;

/**
 * 试玩游戏分类
 */
public class TryPlayGameTypeFragment extends Fragment implements MessageListener {
	private static final String TAG = TryPlayGameTypeFragment.class.getSimpleName();
	/**
	 * Offset added to the page number when checking against totalPages and when inserting into
	 * pages; at 0 the requested page number is also its index in pages.
	 */
	private static final int START_PAGE = 0;
	
	/**
	 * Argument key for the category id; "1" selects the single full-list request instead of
	 * paging.
	 */
	public static final String TID_KEY = "tid";
	
	/**
	 * Optional argument key; its value is sent as the "act" request parameter.
	 */
	public static final String STYPE_KEY = "stype";

	private RecyclerView listView;
	private GameListAdapter  adapter;
	private DisplayImageOptions imageOptions;
	public Activity activity;
	public View rootView;
	private CommonLoadAnimView loadView;
	
	/**
	 * Height in pixels forced onto the list when positive; kept here so setViewHeight can be
	 * called before the list view exists.
	 */
	private int viewHeight;
	
	private final int REFRESH_CODE = 101;
	
	/**
	 * Carries messages posted from worker threads back to handleMessage.
	 */
	private Handler handler = new WeakHandler(this);
	
	/**
	 * 游戏列表
	 */
	private List<AppInfo> games = new ArrayList<AppInfo>();
	
	/**
	 * 分页数据
	 */
	private List<List<AppInfo>> pages = new ArrayList<List<AppInfo>>();
	
	/**
	 * 已加载的页数
	 */
	private int loadedPageCount = 0;
	
	/**
	 * 总页数
	 */
	private int totalPages = 0;

	/**
	 * Stays "" if the arguments cannot be read, which selects the paged path.
	 */
	private String typeId = "";
	
	private String actionType = "";
	
	private boolean loading = false;
	
	private boolean firstResume = true;
	
	/**
	 * Created on the first allowed long press and reused after that.
	 */
	private TryPlayHelper tryPlayHelper=null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tryplay_game_type_layout,container, false);
		// Arguments must be read before typeId is tested below, and initLoadView also builds the
		// list, so both views exist before any message is handled.
		readArguments();
		initLoadView();
		showLoading();
		if ("1".equals(typeId)) {
			requestGameList();
		} else {
			// No list is attached, so case 202 keeps games unchanged, hides loading and shows the
			// empty view when nothing has been loaded.
			handler.sendEmptyMessage(202);
		}
		return rootView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		firstResume = false;
	}

	/**
	 * 获取游戏列表
	 */
	private void requestGameList() {
		// When offline, a toast appears and 201 is still posted, so the fail view with its retry
		// button is shown.
		if (NetworkUtils.isNetworkAvailable(activity)) {
			showLoading();
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String,String>();
						params.put("plat", AppConstants.PLATFORM_ID);
						params.put("t", String.valueOf(System.currentTimeMillis()));
						params.put("spid", AppConstants.getChannelId(activity.getApplicationContext()));
						params.put("client", "1");
						// The query string is built from params, then "&c=" and a signature
						// computed over the same params.
						String url = AppConstants.getBaseUrl() + AppConstants.VR_GAME_LIST_API
								+ NetworkUtils.buildQueryString(params, null) + "&c="
								+ NetworkUtils.buildSignature(params, "SIGN_KEY_PLACEHOLDER", "#");
						Logger.log(TAG, "getGameList url=" + url);
						String content = NetworkUtils.decodeResponse(NetworkUtils.httpGetRaw(url));
						Logger.log(TAG, "gameList data:" + content);

						// Only a non-empty body with code "200" and a non-null parsed list reaches
						// 202; every other path, including a thrown exception, ends at the 201
						// below.
						if (!TextUtils.isEmpty(content)) {
							JSONObject result = new JSONObject(content);
							if ("200".equals(result.getString("code"))) {
								JSONArray dataArray = JsonUtils.getJsonArray("data", result);
								List<AppInfo> datalist = GamePlatformDialog.parseValidPlatforms(dataArray);

								if (datalist != null) {
									Message msg = handler.obtainMessage();
									msg.what = 202;
									msg.obj = datalist;
									handler.sendMessage(msg);
									// Returning here skips the failure message posted after the
									// try block.
									return;
								}
							}

						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
					handler.sendEmptyMessage(201);
				}
			}.start();
		} else {
			Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(201);
		}
	}

	/**
	 * Uses the same gate as the long-press handler: once the first trial has been used, a user who
	 * is not logged in gets a message dialog instead of a trial load. Any exception, such as a
	 * null helper, is only printed.
	 */
	private static void startTryPlay(Activity activity, TryPlayHelper tryPlayHelper,
									 AppInfo info) {
		try {
			if (!TryPlayHelper.isFirstTryPlay(activity.getApplicationContext()) && !AppConstants.isLoggedIn()) {
			    //非第一次玩且没有登录
				Logger.log(TAG, "非第一次玩且没有登录");
				DialogUtils.showMessage(activity, activity.getString(R.string.tryplay_more_times), null);
			} else {
				tryPlayHelper.loadEquipTerm(info);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * If there are no arguments, the resulting exception is caught and typeId and actionType keep
	 * their defaults.
	 */
	private void readArguments() {
		try {
			Bundle bundle = getArguments();
			typeId = bundle.getString(TID_KEY);
			Logger.log(TAG, "tid=" + typeId);
			if (bundle.containsKey(STYPE_KEY)) {
				actionType = bundle.getString(STYPE_KEY);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * 初始化列表
	 */
	private void initListView() {
		try {
			listView = (RecyclerView) rootView.findViewById(R.id.listView);
			// Applies a height that setViewHeight stored before the view was created.
			if (viewHeight > 0) {
				Logger.log(TAG, "initListView viewHeight");;
				listView.getLayoutParams().height = viewHeight; 	
			}

			listView.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
			// The adapter is given games, which flattenPages and case 202 clear and refill in
			// place rather than replace.
			adapter = new GameListAdapter(activity.getApplicationContext(), games);
			adapter.setOnItemClickListener(new GameListAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					try {
						// The position indexes games directly, so games must match what the
						// adapter last displayed.
						AppInfo info = games.get(position);
						TryPlayGameDetailActivity.launchFromInfo(activity, info);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			});
			adapter.setOnItemLongClickListener(new GameListAdapter.OnItemLongClickListener() {
				@Override
				public void onItemLongClick(View view, int position) {
					try {
						AppInfo info = games.get(position);
						// The first trial is always allowed; after that a login is required.
						if (!TryPlayHelper.isFirstTryPlay(activity.getApplicationContext()) && !AppConstants.isLoggedIn()) {
							//非第一次玩且没有登录
							Logger.log(TAG, "非第一次玩且没有登录");
							DialogUtils.showMessage(activity, getString(R.string.tryplay_more_times), null);
						}else{
							if(tryPlayHelper == null){
								tryPlayHelper = new TryPlayHelper(activity);
							}
							tryPlayHelper.loadEquipTerm(info);
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			});
			listView.setNestedScrollingEnabled(true);
			listView.setAdapter(adapter);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * 初始化显示参数
	 */
	private void initImageOptions() {
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_icon) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	private void initLoadView() {
		try {
			loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type "1" repeats the full list request; other types resume at the first
					// page not yet loaded rather than starting over.
					showLoading();
					if ("1".equals(typeId)) {
						requestGameList();
					} else {
						requestPage(loadedPageCount, false);
					}
				}
			});
			initListView();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * 解析json 格式的游戏列表
	 *
	 * @param jsonObject 游戏列表json
	 */
	public static List<AppInfo> parseGameList(Context context , JSONObject jsonObject) {
		List<AppInfo> datalist = null;
		try {
			if (jsonObject != null) {
				datalist = new ArrayList<AppInfo>();
				//包含recom数组
				String JSON_KEY_RECOM = "recom";
				JSONArray jsondataarray = jsonObject.getJSONArray(JSON_KEY_RECOM);
				Logger.log(TAG, "praseStringToList:" + jsondataarray.toString());
				for (int i = 0; i < jsondataarray.length(); i++) {
					JSONObject pfinfo =  (JSONObject) jsondataarray.opt(i);
					AppInfo updateinfo = GamePlatformDialog.parsePlatform(pfinfo);
					if (updateinfo != null) {
							datalist.add(updateinfo);
					}
				}
			}
		} catch (Exception exception) {
			datalist = null;
			exception.printStackTrace();
		}

		return datalist;
	}

	/**
	 * 显示加载进度条
	 */
	private void showLoading() {
		if (loadView != null) {
			loadView.showLoadingTransparent(true);
		}
	}

	/**
	 * 隐藏加载进度条
	 */
	private void hideLoading() {
		if (loadView != null) {
			loadView.hideLoading();
		}
	}
	
	/**
	 * 把分页的数据添加到list中
	 */
	private void flattenPages() {
		// Rebuilds games by joining the pages in index order: pages [[a,b],[c]] give games
		// [a,b,c].
		try {
			games.clear();
			synchronized (pages) {
				if (pages != null && pages.size() > 0) {
					Logger.log(TAG, "pageList.size=" + pages.size());
					int size = pages.size();
					for (int i = 0; i < size; i++) {
						List<AppInfo> list = pages.get(i);
						games.addAll(list);
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * 获取某页数据
	 * 
	 * @param page 页码，从0开始
	 * @param refresh 是否刷新首页
	 */
	private void requestPage(int page, boolean refresh) {
		// totalPages of 0 means the total is not known yet, so the first request always goes out.
		// Once it is known, a page past the end fetches nothing: with totalPages 3, page 3 only
		// posts 6 after 500 ms.
		if (totalPages != 0 && page + START_PAGE >= totalPages) {
			//分页数据为空
			handler.sendEmptyMessageDelayed(6, 500);
			return;
		}
		Logger.log(TAG, "获取第" + page + "页的数据");
		// Clearing under the lock before the fetch lets page 0 be inserted at index 0 of an empty
		// pages list.
		if (refresh) {
			Logger.log(TAG, "刷新首页");
			synchronized (pages) {
				pages.clear();
				loadedPageCount = 0;
			}
		}
		fetchPageData(page);
	}
	
	/**
	 * Runs the request through HttpHelper.runInBackground and reports back by message code: 5 for
	 * page 0, 4 for a later page, 1 on failure.
	 */
	private void fetchPageData(final int page) {
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String,String>();
					params.put("plat", AppConstants.PLATFORM_ID);
					params.put("act", actionType);
					params.put("t", String.valueOf(System.currentTimeMillis()));
					params.put("spid", AppConstants.getChannelId(activity));
					params.put("tid", typeId);
					params.put("p", String.valueOf(page));
					String url = AppConstants.getBaseUrl() + AppConstants.VR_GAME_LIST_API
							+ NetworkUtils.buildQueryString(params, null) + "&c="
							+ NetworkUtils.buildSignature(params, "SIGN_KEY_PLACEHOLDER", "#");
					Logger.log(TAG, "get data url=" + url);
					String content = NetworkUtils.decodeResponse(NetworkUtils.httpGetRaw(url));
					Logger.log(TAG, "get data=" + content);
					
					if (content != null) {
						JSONObject result = new JSONObject(content);
						if ("200".equals(result.getString("code"))) {
							JSONObject jsonObject = JsonUtils.getJsonObject("data", result);
							// A negative total leaves the previous totalPages in place.
							int totalpages = JsonUtils.getInt("page", jsonObject);
							if (totalpages >= 0) {
								totalPages = totalpages;
							}
							
							List<AppInfo> datalist = parseGameList(activity.getApplicationContext(),jsonObject);
							// An empty or missing page is not stored and does not advance
							// loadedPageCount, so a retry asks for the same page again.
							if (datalist != null && datalist.size() > 0) {
								synchronized (pages) {
									// Inserts by page index, so pages are expected to be loaded in
									// order from 0.
									pages.add(page + START_PAGE, datalist);
									++loadedPageCount;
								}
							}
							
							if (page == 0) {
								handler.sendEmptyMessage(5);
							} else {
								handler.sendEmptyMessage(4);
							}
							return;
						} else {
							// A non-200 code forwards the server's "msg" text, which case 1 shows
							// as a toast.
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.obj = JsonUtils.getString("msg", result);
							handler.sendMessage(msg);
							return;
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
				// Reached on null content or an exception, with no text for the toast.
				handler.sendEmptyMessage(1);
			}
		});
	}

	public boolean isListAtBottom() {
		// canScrollVertically(1) returning false means the list cannot move further down. The list
		// must already exist.
		if (!listView.canScrollVertically(1)) {
			return true;
		}
		
		return false;
	}
	
	public boolean isListAtTop() {
		if (!listView.canScrollVertically(-1)) {
			return true;
		}
		return false;
	}

	/**
	 * Reloads from the first page and discards every stored page.
	 */
	public void refreshGameData() {
		Logger.log(TAG, "refreshGameDataByServer");
		try {
			showLoading();
			requestPage(START_PAGE, true);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Works before or after the view exists; an earlier value is applied later by initListView.
	 */
	public void setViewHeight(int height) {
		viewHeight = height;
		if (listView != null) {
			listView.getLayoutParams().height = viewHeight;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Results that arrive after the activity is destroyed are dropped.
			if (NetworkUtils.isActivityDestroyed(activity)) {
				return;
			}
			
			hideLoading();
			switch (msg.what) {
			case 1: // 加载出错
				if (msg.obj != null && msg.obj instanceof String) {
					Toast.makeText(activity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				// With no page loaded, failure shows the full fail view (2); otherwise a toast
				// appears and the loaded rows stay visible (3).
				if (loadedPageCount == 0) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(3);
				}
				break;
			case 2: // 加载是，没有数据
				hideLoading();
				if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
					Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				}
				// The fail view's retry button re-runs the request through initLoadView's
				// listener.
				loadView.showFailView();
				listView.setVisibility(View.INVISIBLE);
				break;
			case 3: // 加载出错
				hideLoading();
				Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				break;
			case 4: // 下一页数据正确
				flattenPages();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case 5: // 加载第一页完成
				listView.setVisibility(View.VISIBLE);  
				hideLoading();
				flattenPages();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				// An empty first page shows the empty view; a single-page total posts 6, which
				// does nothing.
				if (games.size() <= 0) {
					loadView.showDataEmpty();
				} else if (1 == totalPages) {
					handler.sendEmptyMessage(6);
				}
				listView.setVisibility(View.VISIBLE);

				break;
			case 6: //分页数据为空

				break;
			case 201: // 拉取游戏列表失败
				loadView.showFailView();
				break;
			case 202: // 显示当前游戏列表
				// A null obj, as posted by onCreateView, leaves games unchanged.
				List<AppInfo> datalist = (List<AppInfo>)msg.obj;
				if (datalist != null) {
					games.clear();
					games.addAll(datalist);
				}

				hideLoading();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				listView.setVisibility(View.VISIBLE);

				if (games.size() <= 0) {

					loadView.showEmpty();
				}
				break;
			case REFRESH_CODE:
				if (adapter == null) {
					return;
				}

				adapter.notifyDataSetChanged();

				break;
			default:
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	
}
