/*
 * Shows the download tasks of one type (the fuzhu type or the game type) in a list, loading them
 * on a worker thread and handing the result to the main thread through a WeakHandler message.
 * onCreateView reads the arguments, finds the views, builds the adapter (making sure the shared
 * download manager in AppConstants exists), then starts the first load. Loads run again on resume,
 * on tab visibility changes and after an item is deleted. Progress callbacks redraw a single row,
 * and completion callbacks post a redraw message. handleMessage refills downloadList in place and
 * then updates the empty view.
 */
package com.pelvevik.autorun.game.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.game.adapter.DownloadAdapter;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.DownloadPage;
import com.pelvevik.autorunmarket.ItemActionListener;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.download.DownloadItem;

import java.util.ArrayList;
import java.util.List;

public class GameDownloadFragment extends Fragment implements DownloadPage, MessageListener {

	private final static String TAG = GameDownloadFragment.class
			.getSimpleName();

	/**
	 * MSG_DATA_LOADED carries the freshly loaded item list in msg.obj; MSG_REFRESH carries nothing
	 * and only redraws the current list.
	 */
	private static final int MSG_DATA_LOADED = 2;

	private static final int MSG_REFRESH = 3;

	private Activity activity;
	private View rootView;

	private DownloadAdapter adapter = null;

	private CommonLoadAnimView loadAnimView;
	private ListView listView;

	// 下载任务列表
	private List<DownloadItem> downloadList = new ArrayList<DownloadItem>();

	private Handler handler = new WeakHandler(this);

	private boolean viewCreated = false;
	public static final String ARG_FUZHU_KEY = "is_fuzhu";

	/**
	 * Chosen from the ARG_FUZHU_KEY argument; it decides whether the query asks for FUZHU_TYPE or
	 * GAME_TYPE tasks.
	 */
	private boolean isFuzhu = false;

	/**
	 * Guard checked by loadDownloadList so that a call made while a load's worker thread is
	 * running returns without starting another thread.
	 */
	private boolean isLoading=false;//是否正在加载

	/**
	 * Called after every handled data or refresh message. INVISIBLE keeps the list's layout space
	 * while the empty image is shown over it.
	 */
	private void updateEmptyState() {
		try {
			if (downloadList != null && downloadList.size() > 0) {
				loadAnimView.hideEmptyView();
				listView.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.INVISIBLE);
				loadAnimView.showEmptyWithImage(R.drawable.load_download_nothing_img);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps tasks that are non-null, in a success state and whose gamepack is not installed. For
	 * example, [null, done-but-installed, done-not-installed] gives a one-element list. Returns
	 * null for null input or if anything throws.
	 */
	private List<DownLoadTask> filterValidTasks(List<DownLoadTask> tasks) {
		if (tasks == null) {
			return null;
		}
		try {
			List<DownLoadTask> validTasks = new ArrayList<DownLoadTask>();
			int size = tasks.size();
			Logger.log(TAG, "query size=" + size);
			for (int i = 0; i < size; i++) {
				DownLoadTask task = tasks.get(i);
				if (task != null && DownLoadTask.isSuccess(task.state)) {
					if (!NetworkUtils.isInstalled(activity, task.gamepack)) {
						validTasks.add(task);
					}
				}
			}
			return validTasks;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 加载数据
	 */
	private void loadDownloadList() {
		// Returns early while isLoading is set, so repeated triggers (resume plus visibility
		// change) do not stack worker threads.
		if (isLoading) {
			Logger.log(TAG, "another loading");
			return;
		}
		// Spinner is hidden again in handleMessage when MSG_DATA_LOADED arrives.
		showLoadingAnim();
		new Thread(new Runnable() {

			@Override
			public void run() {
				isLoading=true;
				List<DownloadItem> downloadItems = new ArrayList<DownloadItem>();
				try {
					int type = DownLoadTask.DownLoad_Type.ALL_TYPE.getValue();
					// The task list comes from AppConstants.downloadManager, which
					// setupListAdapter must have set before this runs.
					if (isFuzhu) {
						type = DownLoadTask.DownLoad_Type.FUZHU_TYPE
								.getValue();
					} else {
						type = DownLoadTask.DownLoad_Type.GAME_TYPE.getValue();
					}
					List<DownLoadTask> tasks = AppConstants.downloadManager.getAllDownLoadInfo(
							type, true);
					List<DownLoadTask> validTasks = tasks;

					List<DownloadItem> itemList = DownloadItem
							.wrapTasks(validTasks);
					downloadItems.addAll(itemList);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
				   // Reset in finally so that a failed query does not block every later load.
				   isLoading=false;	
				}
				// Sent even after an exception, with a possibly empty list, so the spinner is
				// always hidden and stale rows are cleared.
				Message msg = handler.obtainMessage();
				msg.what = MSG_DATA_LOADED;
				msg.obj = downloadItems;
				handler.sendMessage(msg);

			}
		}).start();
	}

	private void readArguments() {
		try {
			// If there are no arguments, the exception is caught and isFuzhu stays false, so
			// game-type tasks are shown.
			this.isFuzhu = this.getArguments().getBoolean(ARG_FUZHU_KEY);
			Logger.log(TAG, "" + this.isFuzhu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupListAdapter() {
		try {
			// Reuses the singleton manager and creates one only when getInstance returns null,
			// using the application context so the manager does not hold this activity.
			AppConstants.downloadManager = DownloadManagerPro
					.getInstance();
			if (AppConstants.downloadManager == null) {
				AppConstants.downloadManager = new DownloadManagerPro(
						this.activity.getApplicationContext(),
						AppConstants.DOWNLOAD_DIR_PATH);
			}
			adapter = new DownloadAdapter(downloadList, activity, listView);
			// Deleting a row pauses the download, stops its monitoring, removes its history and
			// file, then reloads the list from the manager.
			adapter.setClickListener(new ItemActionListener() {

				@Override
				public void onItemAction(View view, int position) {

					try {
						// position indexes downloadList, the same list object the adapter was
						// built with.
						DownloadItem item = downloadList.get(position);
						if (item != null) {
							DownLoadTask task = item.task;

							try {
								if (task != null) {
									Logger.log(TAG,
											"delete file:" + task.gamename);
									AppConstants.downloadManager
											.pauseDownload(task.downid);
									task.stopUpdate();// 停止监控
									// 移除下载历史
									AppConstants.downloadManager
											.reMoveDownLoadHistory(task.downid);
									// 删除文件
									DownLoadTask.deleteFile(task.fileName);
								}

								// Reloads even when the item had no task, so the displayed list is
								// re-synced either way.
								loadDownloadList();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			listView.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findViews() {
		try {
			loadAnimView = (CommonLoadAnimView) this.rootView
					.findViewById(R.id.common_loadview);
			listView = (ListView) this.rootView.findViewById(R.id.listview);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Redraws only the row for this download id instead of reloading the whole list.
	 */
	private void updateItemProgress(long downId) {
		if (adapter != null) {
			this.adapter.refreshItem(downId);
		}

	}

	/**
	 * 构造函数
	 */

	public GameDownloadFragment() {

	}

	/**
	 * tab显示变化
	 */
	@Override
	public void onFragmentVisibilityChanged(boolean visible) {
		// Reloads on both show and hide of the tab.
		loadDownloadList();

	}

	/**
	 * 下载完成
	 */
	@Override
	public void onDownloadComplete(long downId) {
		Logger.log(TAG, "有文件下载完成, downid=" + downId);
		if (handler != null) {
			// Redraws the rows on the handler's thread without querying the manager again.
			handler.sendEmptyMessage(MSG_REFRESH);
		}
	}

	/**
	 * handle message
	 * 
	 * @param msg
	 */
	@Override
	public void handleMessage(Message msg) {
		try {
			// A worker thread can finish after the activity is gone, so late messages are dropped.
			if (NetworkUtils.isActivityFinished(activity)) {
				return;
			}
			switch (msg.what) {
			case MSG_DATA_LOADED:
				hideLoadingAnim();
				List<DownloadItem> filterList = (List<DownloadItem>) msg.obj;
				// Clears and refills rather than reassigning the field, so the list instance
				// handed to the adapter and to the click listener stays the one being updated.
				downloadList.clear();
				if (filterList != null) {
					downloadList.addAll(filterList);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				break;
			case MSG_REFRESH:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				// Unknown codes skip updateEmptyState.
				return;
			}
			updateEmptyState();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDownloadProgress(long downId) {
		this.updateItemProgress(downId);

	}

	/**
	 * on attach
	 * 
	 * @param activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the package check, for creating the manager and for the finished check in
		// handleMessage.
		this.activity = activity;
	}

	/**
	 * 创建view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Order matters here: arguments are read before loading because the query type depends on
		// isFuzhu, and views are found before the adapter, which receives listView.
		this.rootView = inflater.inflate(
				R.layout.fragment_game_download_layout, container, false);
		viewCreated = true;
		readArguments();
		findViews();
		setupListAdapter();
		loadDownloadList();

		return rootView;

	}

	/**
	 * on resume
	 */

	@Override
	public void onResume() {
		super.onResume();
		// Reloads whenever the fragment comes back to the front, picking up tasks that changed
		// while it was away.
		loadDownloadList();
	}

	/**
	 * 显示转圈等待
	 */
	public void showLoadingAnim() {
		// loadAnimView is null until findViews has run, hence the check.
		if (this.loadAnimView != null) {
			this.loadAnimView.showLoading();
		}
	}

	/**
	 * 隐藏转圈等待
	 */
	public void hideLoadingAnim() {
		if (this.loadAnimView != null) {
			this.loadAnimView.hideLoading();
		}
	}

}
