/*
 * Lists upload tasks taken from the shared download manager and lets the user open or delete them.
 * loadData starts a background thread that fills a fresh loadedItems list through loadUploadTasks
 * and posts it to the handler as loadedWhat. handleMessage then copies that list into
 * displayedItems, which the adapter holds, notifies the adapter and shows the empty state when
 * nothing came back. The volatile loading flag drops any load requested while one is running.
 * Resume, unhiding, visibility changes, deletion and download completion all reload; progress
 * events only update the adapter.
 */
package com.pelvevik.autorunmarket.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.ActivityUtil;
import com.pelvevik.autorun.tools.DialogUtil;
import com.pelvevik.autorun.tools.LogUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.DownloadPage;
import com.pelvevik.autorunmarket.ItemActionListener;
import com.pelvevik.autorun.adapter.DeviceAdapter.ItemClickListener;
import com.pelvevik.autorunmarket.adapter.DownloadItemHelper;
import com.pelvevik.autorunmarket.adapter.UploadListAdapter;
import com.myt.zeus.R;

import java.util.ArrayList;
import java.util.List;

import model.UploadItem;

public class UploadFileListFragment extends Fragment implements DownloadPage, MessageListener {
	private final String TAG = UploadFileListFragment.class.getSimpleName();
	public Activity activity;
	public View rootView;
	/**
	 * refreshWhat only redraws the current rows; loadedWhat first copies the loaded list carried
	 * by the message into the displayed list.
	 */
	private final int refreshWhat = 0x01;
	private final int loadedWhat = 0x02;
	private ListView listView;
	private UploadListAdapter adapter;
	/**
	 * Passed to the adapter by reference and changed only in handleMessage by clear and addAll, so
	 * the adapter always reads this same instance.
	 */
	private List<UploadItem> displayedItems = new ArrayList<>();
	/**
	 * Reassigned to a new list at the start of each load, so each posted message carries its own
	 * list.
	 */
	private List<UploadItem> loadedItems = new ArrayList<>();
	private CommonLoadAnimView loadView;
	private volatile boolean loading = false;
	private Handler handler = new WeakHandler(this);
	
	/**
	 * Returns null when the lookup throws, for example when the package is not installed.
	 */
	public static Drawable getAppIcon(PackageManager pm, String pkgName) {
		Drawable icon = null;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			icon = applicationInfo.loadIcon(pm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return icon;
	}
	
	public static Drawable getApkArchiveIcon(PackageManager pm, String filePath) {
		Drawable icon = null;
		try {
			// getPackageArchiveInfo can return null for an unparseable file; the resulting
			// exception is caught and null is returned.
			PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			// Points the uninstalled archive's ApplicationInfo at the file so loadIcon can read
			// the icon from it.
			applicationInfo.publicSourceDir = filePath;
			icon = applicationInfo.loadIcon(pm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return icon;
	}
	
	private void loadUploadTasks(DownLoadTask.DownLoad_Type type) {
		try {
			// Any exception here is swallowed, so loadedItems keeps whatever items were added
			// before the failure.
			List<DownLoadTask> uploadingList = AppConstants.downloadManager.getAllDownLoadInfo(type.getValue() , false);
			if (uploadingList != null && uploadingList.size() > 0) {
				activity.getPackageManager();
				for (int i = 0; i < uploadingList.size(); i++) {
					DownLoadTask task = uploadingList.get(i);
					UploadItem item = new UploadItem(task);
					LogUtil.e(TAG, "downid="+task.downid+" , state="+task.state+" , filePath="+task.fileName+" ,downurl="+task.downUrl);
					loadedItems.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initViews() {
		try {
			loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadData(true);
				}
			});

			listView = (ListView) rootView.findViewById(R.id.listView);
			// The adapter receives displayedItems itself, so row positions match indexes into that
			// list.
			adapter = new UploadListAdapter(activity, displayedItems, listView, true);
			adapter.setClickListener(new ItemClickListener() {
				@Override
				public void onItemClick(View v, int pos) {
					try {
						// pos indexes displayedItems; an out-of-range position throws and is
						// caught, so the click does nothing.
						UploadItem item = displayedItems.get(pos);
						DownLoadTask task = item.downloadTask;
						if (task != null) {
							DownloadItemHelper.handleClick(activity, task);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			adapter.setDeleteListener(new ItemActionListener() {
				@Override
				public void onItemAction(View v, final int pos) {
					try {
						final UploadItem item = displayedItems.get(pos);
						if (item != null) {
							DialogUtil.showConfirmDialog(activity, "删除上传文件[" + item.displayName + "]?", new DialogUtil.DialogCallback() {
								@Override
								public void onConfirm(View v, AlertDialog dialog) {
									if (dialog != null) {
										dialog.dismiss();
									}
									
									try {
										LogUtil.e(TAG, "delete upload file:" + item.displayName);
										DownLoadTask task = item.downloadTask;
										if (task != null) {
											// The task is paused and its updates stopped before
											// its history entry and file are removed, and the list
											// is reloaded afterwards so the removed row
											// disappears.
											AppConstants.downloadManager.pauseDownload(task.downid);/*停止任务*/
											task.stopUpdate();
											AppConstants.downloadManager.reMoveDownLoadHistory(task.downid);
											DownLoadTask.deleteFile(task.fileName);/*删除文件*/
										}
										loadData(true);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onCancel(View v, AlertDialog dialog) {
									if (dialog != null) {
										dialog.dismiss();
									}

								}
							});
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
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_desk_upload_file_layout, container, false);
		initViews();
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.releaseActivity();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		LogUtil.e(TAG, "onHiddenChanged hidden=" + hidden);
		if (hidden == false) {
			refreshList();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadData(true);
	}
	
	/*强制刷新列表*/
	public void refreshList() {
		LogUtil.e(TAG, "need refresh upload list");
		loadData(true);
	}
	
	private void loadData(final boolean showLoading) {
		// A second request while a load runs returns here, including its showLoading, so only one
		// worker thread fills loadedItems at a time.
		if (loading) {
			LogUtil.e(TAG, "another loading");
			return;
		}
		
		if (showLoading) {
			showLoading();
		}
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<UploadItem> items = null;
				try {
					// A new list is created on the worker thread and captured in items before
					// filling, so the message refers to the list this run built.
					loadedItems = new ArrayList<>();
					items = loadedItems;
					loadUploadTasks(DownLoadTask.DownLoad_Type.UPLOAD_TYPE);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Cleared in finally before the message is posted, so a new load may start
					// before this result is shown; whichever message arrives last sets the
					// displayed list.
					loading = false;
				}
				
				// items stays null only if the assignment above threw; handleMessage then finds no
				// List and leaves displayedItems empty.
				handler.obtainMessage(loadedWhat, items).sendToTarget();
			}

		}).start();
	}
	
	private void showLoading() {
		if (loadView != null) {
			loadView.startLoading();
		}
	}
	
	private void hideLoading() {
		if (loadView != null) {
			loadView.stopLoading();
		}
	}
	
	public void updateProgress(long downid) {
		LogUtil.e(TAG, "UploadFileListFragment updatePRogess downid=" + downid);
		try {
			if (adapter != null) {
				// Progress events update only the adapter's row for downid and never reload the
				// list.
				adapter.updateDownloadProgress(downid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadComplete(long downid) {
		LogUtil.e(TAG, "有文件下载完成, downid=" + downid);
		refreshList();
	}

	@Override
	public void onDownloadProgress(long downid) {
		updateProgress(downid);
	}

	@Override
	public void onFragmentVisibilityChanged(boolean isVisibleToUser) {
		LogUtil.e(TAG, "updateAllDownloadState isFromMain=" + isVisibleToUser);
		refreshList();
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Returns before hideLoading when the activity is no longer valid, so nothing touches
			// the views.
			if (ActivityUtil.isInvalid(activity)) return;
			// Every message, whatever its what value, stops the loading animation.
			hideLoading();
			switch (msg.what) {
			case refreshWhat: {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
				break;

			case loadedWhat: {
				try {
					/*rebuild items*/
					if (displayedItems != null) {
						displayedItems.clear();
						// Only a List payload is copied; a null obj leaves the cleared list empty.
						if (msg.obj instanceof List) {
							displayedItems.addAll((List<UploadItem>) msg.obj);
						}
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// For example, when the manager returns no upload tasks, the list is cleared,
					// the adapter redraws no rows and the empty view is shown instead.
					if (displayedItems.size() <= 0) {
						loadView.showEmpty();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
