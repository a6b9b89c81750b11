/*
 * Shows the user's upload records in a list, lets them download or delete each one, and keeps each
 * row's download state current. The list is fetched by a signed HTTP POST on a background thread.
 * Worker threads never touch views: they post message codes to the handler, and handleMessage
 * reacts to them on the UI side by updating the list, the loading view and toasts. A fetch fills
 * loadedRecords off the UI thread, and MSG_LOAD_DONE copies it into records, the list the adapter
 * draws. A deletion always triggers a reload, and download callbacks from DownloadPage only redraw
 * rows.
 */
package com.pelvevik.autorunmarket.fragment;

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
import android.widget.ListView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorunmarket.DownloadPage;
import com.pelvevik.autorunmarket.ItemActionListener;
import com.pelvevik.autorun.adapter.DeviceAdapter.ItemClickListener;
import com.pelvevik.autorunmarket.adapter.DownloadItemHelper;
import com.pelvevik.autorunmarket.adapter.UploadListAdapter;
import com.myt.zeus.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import model.UploadItem;

/**
 * 上传文件的记录列表
 */
public class UploadFileRecordListFragment extends Fragment implements DownloadPage, MessageListener {

	private final String TAG = UploadFileRecordListFragment.class.getSimpleName();
	/**
	 * An MSG_LOAD_ERROR with arg1 == 1 comes from a running fetch and clears loading; arg1 == 0
	 * leaves loading unchanged.
	 */
	private final int MSG_LOAD_ERROR = 1;// 加载失败
	private final int MSG_LOAD_DONE = 2;// 加载完成
	private final int MSG_REFRESH = 3;// 局部刷新
	private final int MSG_REMOVE_DONE=4;
	private final int MSG_REMOVE_FAIL=5;
	/**
	 * Assigned in onAttach, which runs before onCreateView, so initViews and the worker threads
	 * always find it set.
	 */
	public Activity activity;

	/**
	 * The same list object is handed to the adapter, so its contents are changed only in
	 * handleMessage, followed by notifyDataSetChanged.
	 */
	private List<UploadItem> records = new ArrayList<UploadItem>();// 显示记录列表
	/**
	 * Filled by the fetch thread and copied into records only when MSG_LOAD_DONE arrives.
	 */
	private List<UploadItem> loadedRecords = new ArrayList<UploadItem>();
	/**
	 * Set just before a fetch thread starts and cleared by MSG_LOAD_DONE or an MSG_LOAD_ERROR with
	 * arg1 == 1, so at most one fetch runs at a time.
	 */
	private boolean loading = false;
	private CommonLoadAnimView loadAnimView;
	/**
	 * Built with this fragment as its MessageListener; the MSG_ codes above are handled in
	 * handleMessage.
	 */
	private Handler handler = new WeakHandler(this);
	private View rootView;
	private ListView listView;
	/**
	 * Shown while a deletion request runs and dismissed by either MSG_REMOVE_DONE or
	 * MSG_REMOVE_FAIL.
	 */
	private AlertDialog progressDialog=null;
	private UploadListAdapter adapter;
	/**
	 * Keeps a second download-state rescan from starting while one is still running.
	 */
	private boolean updatingStates=false;
	/**
	 * Read from the "proxy" object of a successful list response; here they are only logged.
	 */
	private String proxyHost=null;
	private String proxyPort=null;

	/**
	 * Needs rootView from onCreateView and activity from onAttach; any failure is caught, which
	 * leaves the adapter unset.
	 */
	private void initViews() {
		try {

			loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Retry after a failed load always shows the loading animation again.
					loadUploadRecords(true);
				}
			});

			listView = (ListView) rootView.findViewById(R.id.listView);
			adapter = new UploadListAdapter(activity, records, listView, true, true);
			adapter.setClickListener(new ItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					try {
						// position indexes records, the same list the adapter displays.
						final UploadItem item = records.get(position);
						// A row with a known task defers to DownloadItemHelper; otherwise a new
						// task is created with the file name as its extra data.
						if (item.downloadTask != null) {
							DownloadItemHelper.handleClick(activity, item.downloadTask);
						} else {
							createDownloadTask(item, item.fileName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			adapter.setDeleteListener(new	ItemActionListener(){

				@Override
				public void onItemAction(View v, int position) {
					// The item is captured now, so confirming the dialog deletes the record that
					// was tapped even if the list reloads in the meantime.
					final UploadItem item=records.get(position);

					DialogUtils.showConfirmDialog(activity, "删除上传记录["+item.fileName+"]?", new DialogUtils.DialogCallback() {
						
						@Override
						public void onNegative(View v, AlertDialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
						}
						
						@Override
						public void onPositive(View v, AlertDialog dialog) {
							if (dialog != null) {
								dialog.dismiss();
							}
							removeUploadRecord(item);
						}
					});
					
				}
				
			});
			listView.setAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startLoadingAnim() {
		Logger.e(TAG, "startLoadingAnim");
		if (loadAnimView != null) {
			loadAnimView.showLoading();
		}
	}

	private void stopLoadingAnim() {
		Logger.e(TAG, "stopLoadingAnim");
		if (loadAnimView != null) {
			loadAnimView.hideLoading();
		}
	}
	
	/**
	 * Needs a network connection, otherwise it only shows a toast; the result arrives as
	 * MSG_REMOVE_DONE or MSG_REMOVE_FAIL.
	 */
	private void removeUploadRecord(final UploadItem item){
		if(!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())){
			Toast.makeText(activity.getApplicationContext(), R.string.no_network,Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Any earlier dialog is dismissed first, so the field never loses track of a visible
		// dialog.
		DialogUtils.dismissDialog(progressDialog);
		progressDialog=DialogUtils.showProgressDialog(activity, R.string.please_wait);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Obtained before the request so a server error text can be attached to it.
				final Message msg = handler.obtainMessage();
				try{
					Map<String,String> args=new HashMap<String,String>();
					args.put("taskid", item.taskId);
					args.put("token",AppConstants.getCurrentUserName());
					args.put("_ts", String.valueOf(System.currentTimeMillis()));
					// The signature covers taskid, token and _ts, and is computed before _sign is
					// added, so it never covers itself.
					final String sign=NetworkUtils.sign(args, AppConstants.SIGN_SALT, "#");
					args.put("_sign", sign);

			 		String url=AppConstants.getBaseUrl()+AppConstants.DELETE_UPLOAD_BY_TASK_API;
					Logger.e(TAG,"remove upload record url="+url);
					final String data=HttpHelper.post(url, args);
					Logger.e(TAG,"remove upload record data="+data);
					if (data != null) {
			 			JSONObject root = new JSONObject(data);
			 			String code = JsonUtils.getString("code", root);
						// Only the string "200" counts as success; any other code keeps the
						// server's "msg" text for the failure toast.
						if("200".equals(code)){
							handler.sendEmptyMessage(MSG_REMOVE_DONE);
							return;
						}else{
							String msgs = JsonUtils.optString("msg", root, "");
							msg.obj = msgs;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Reached on a null response, a non-200 code or an exception; only the non-200
				// case carries text in msg.obj.
				msg.what = MSG_REMOVE_FAIL;
				handler.sendMessage(msg);
			}
		}).start();
		
	}

	/**
	 * Returns at once when not logged in (error with arg1 0) or when a fetch is already running;
	 * otherwise the result reaches handleMessage.
	 */
	private void loadUploadRecords(final boolean isShowAnim) {
		if (!AppConstants.isLoggedIn()) {
			Toast.makeText(activity, R.string.no_logined, Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(MSG_LOAD_ERROR);
			return;
		}

		if (loading) {
			Logger.e(TAG, "another loading");
			return;
		}

		if (isShowAnim) {
			startLoadingAnim();
		}

		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The shared list is reused and emptied, so a failed fetch leaves
					// loadedRecords partly filled but never copied into records.
					if (loadedRecords != null) {
						loadedRecords.clear();
					} else {
						loadedRecords = new ArrayList<UploadItem>();
					}

					Map<String, String> args = new HashMap<String, String>();
					args.put("plat", AppConstants.PLATFORM_ID);
					args.put("_ts", String.valueOf(System.currentTimeMillis()));
					args.put("spid", AppConstants.getChannelId(activity));
					args.put("token", AppConstants.getCurrentUserName());
					final String sign = NetworkUtils.sign(args, AppConstants.SIGN_SALT, "#");
					args.put("_sign", sign);

					String url = AppConstants.getBaseUrl() + AppConstants.GET_UPLOAD_LIST_TOKEN_API;
					String data = HttpHelper.post(url, args);
					Logger.e(TAG, "getUploadRecord data:" + data);
					if (data != null) {
						JSONObject root = new JSONObject(data);
						String code = JsonUtils.getString("code", root);
						if ("200".equals(code)) {
							try {

								// This has its own try, so a response without a proxy object still
								// has its records parsed.
								JSONObject  proxyObj=JsonUtils.getJSONObject("proxy", root);
								proxyHost=JsonUtils.optString("server",proxyObj,null);
								proxyPort=JsonUtils.optString("port", proxyObj,null);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Logger.e(TAG, String.format("proxyHost=%s,proxyPort=%s", proxyHost,proxyPort));
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							JSONArray jsonArray = JsonUtils.getJSONArray("data", root);
							// A missing "data" array counts as empty: MSG_LOAD_DONE is still sent
							// and the empty view is shown.
							for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.optJSONObject(i);
								UploadItem item = new UploadItem();
								item.taskId = JsonUtils.getString("taskid", jsonObject);
								item.sha1 = JsonUtils.getString("sha1", jsonObject);
								item.fileName = JsonUtils.getString("fname", jsonObject);
								item.cosUrl = JsonUtils.getString("cos_url", jsonObject);

								item.fileSize = JsonUtils.getString("filelen", jsonObject);
								// iconUrl holds the sha1, so createDownloadTask finds existing
								// tasks by file hash.
								item.iconUrl = JsonUtils.getString("sha1", jsonObject);
								long ctime = JsonUtils.getLong("ctime", jsonObject);
								// ctime is in seconds, so for example 1700000000 becomes
								// 1700000000000 ms before it is formatted.
								item.uploadTime = sdf.format(new Date(ctime * 1000));

								// Connects the record to a download task that already exists for
								// the same sha1, if there is one.
								item.downloadTask = UploadItem.findDownloadTask(activity, item.sha1);
								loadedRecords.add(item);
							}
							handler.sendEmptyMessage(MSG_LOAD_DONE);
							return;
						} else {
							// If "msg" is missing, getString throws and the generic error message
							// below is sent instead. Either way the message has arg1 = 1, so
							// loading is cleared.
							String msg = root.getString("msg");
							Message messge = handler.obtainMessage();
							messge.what = MSG_LOAD_ERROR;
							messge.obj = msg;
							messge.arg1 = 1;
							handler.sendMessage(messge);

							// Runs after the error is posted, so the toast and the code-based
							// login redirect both happen.
							UserInfo.redirectOnLoginCodeAlt(activity, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This is reached when the response is null or parsing threw. The handler clears
				// loading when it receives this message.
				handler.sendMessage(handler.obtainMessage(MSG_LOAD_ERROR, 1, 0));
			}
		}).start();
	}

	

	/**
	 * Looks for an existing task keyed by iconUrl (the sha1) before adding one, so tapping the
	 * same record twice does not create two tasks.
	 */
	private void createDownloadTask(UploadItem item, String extra) {
		DownLoadTask task;
		try {
			Logger.e(TAG, "createUploadDownloadTask");
			task = AppConstants.downloadManager.getDownLoadTaskInfoByIconUrl(item.iconUrl);
			Toast toast = null;
			if (task == null) {
				Logger.e(TAG, "addDownloadTask downUrl=" + item.cosUrl);
				task = AppConstants.downloadManager.addDownloadTask_Task(item.fileName, UploadItem.getSavePath(item),
						 item.iconUrl, item.cosUrl,  item.fileSize, DownLoadTask.DownLoad_Type.UPLOAD_TYPE, extra);
				if (task != null) {
					task.startUpdate();
					toast = Toast.makeText(activity, R.string.start_download, Toast.LENGTH_SHORT);
				} else {
					Logger.e(TAG, "createUploadDownloadTask fail");
					toast = Toast.makeText(activity, R.string.add_download_task_fail, Toast.LENGTH_SHORT);
				}
			} else {
				toast = Toast.makeText(activity, R.string.already_exists_same_download_task, Toast.LENGTH_SHORT);
			}
			// Each of the three branches above assigns toast, so it is never null here.
			toast.show();
			// If adding the task failed, this stores null, so the next tap tries to create the
			// task again.
			item.downloadTask = task;
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.logException(TAG, ex);
		}
	}
	
	
	
	public void refreshList(){
		Logger.e(TAG, "need refresh upload list");
		loadUploadRecords(true);
	}

	/**
	 * Goes to the adapter, which finds and updates the row for downid.
	 */
	public void updateProgress(final long downid) {
		Logger.e(TAG, "UploadFileRecordListFragment updatePRogess downid=" + downid);

		try {
			if (adapter != null) {
				adapter.updateDownloadProgress(downid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFragmentVisibilityChanged(boolean isFromMain) {
		Logger.e(TAG, "updateAllDownloadState isFromMain=" + isFromMain);
		if (updatingStates) {
			return;
		}

		if (records != null && records.size() > 0) {
			startLoadingAnim();
			updatingStates = true;
			// Iterating a copy lets the UI thread replace records during the rescan; the items
			// themselves are shared, so their downloadTask updates reach the displayed rows.
			final List<UploadItem> snapshot = new ArrayList<UploadItem>(records);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (int i = 0; i < snapshot.size(); i++) {
							UploadItem apk = snapshot.get(i);
							apk.downloadTask = UploadItem.findDownloadTask(activity, apk.sha1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cleared in finally, so a lookup exception cannot block later rescans.
						updatingStates = false;
					}

					if (handler != null) {
						// MSG_REFRESH also stops the loading animation started above, because
						// handleMessage stops it for every message.
						handler.sendEmptyMessage(MSG_REFRESH);
					} else {
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							});
						}
					}
				}
			}).start();
		}
	}

	
	@Override
	public void onDownloadComplete(long downid) {
		// The download states are not re-queried here; the rows are only redrawn.
		Logger.e(TAG, "有文件下载完成, downid=" + downid);
		if(handler!=null){
			handler.sendEmptyMessage(MSG_REFRESH);
		}
	}

	@Override
	public void onDownloadProgress(long downid) {
		updateProgress(downid);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_desk_upload_file_layout, container, false);
		initViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.releaseActivity();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume; if a fetch is already running the call is ignored.
		loadUploadRecords(true);

	}

	@Override
	public void handleMessage(Message msg) {
		try {
			if (NetworkUtils.isActivityFinished(activity)) {
				return;
			}
			stopLoadingAnim();
			switch (msg.what) {
			case MSG_LOAD_ERROR:
				if (msg.arg1 == 1) {
					loading = false;
				}
				Object object = msg.obj;
				if (object instanceof String) {
					String info = (String) object;
					Toast.makeText(activity.getApplicationContext(), info, Toast.LENGTH_SHORT).show();
				}
				loadAnimView.showFailView();
				break;
			case MSG_LOAD_DONE:
				loading = false;
				try {
					// The list is cleared and refilled rather than replaced, so the adapter keeps
					// the same list object.
					if (this.records != null) {
						this.records.clear();
						this.records.addAll(loadedRecords);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					// An empty result shows the empty-data view rather than the failure view.
					if (this.records.size() <= 0) {
						loadAnimView.showDataEmpty();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_REFRESH:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				break;
			case MSG_REMOVE_DONE:
				DialogUtils.dismissDialog(progressDialog);
				progressDialog=null;
				// The list is reloaded after a delete so the removed record disappears.
				loadUploadRecords(true);
				break;
			case MSG_REMOVE_FAIL:
				DialogUtils.dismissDialog(progressDialog);
				progressDialog=null;
				// A null or empty server message falls back to the generic removal-failure text;
				// the list is reloaded either way.
				final String toast=(msg.obj!=null?(String)msg.obj:null);
				(TextUtils.isEmpty(toast)
						? Toast.makeText(activity.getApplicationContext(), R.string.remove_share_record_fail, Toast.LENGTH_SHORT)
						: Toast.makeText(activity.getApplicationContext(), toast, Toast.LENGTH_SHORT)).show();
				
				loadUploadRecords(true);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
