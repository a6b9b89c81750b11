/*
 * Lets the user pick which devices are bound to a group whose id arrives as an intent extra.
 * onCreate reads the id and wires the header buttons, then fetches the device list on a background
 * thread. Results come back as handler messages that rebuild the adapter and the select-all
 * button. Saving sends the ids of the selected devices with the act bind; on success it posts a
 * TaskEvent on EventBus and finishes. Each failure shows either the server's msg text or a default
 * string.
 */
package com.pelvevik.autorun.nps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.TaskEvent;
import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.SelectableItemAdapter;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.cloud.DeviceGroup;
import app.cloud.GroupDevice;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NpsWindowGroupEditActivity extends BaseSwipeBackActivity
		implements View.OnClickListener, MessageListener {

	private final String TAG = NpsWindowGroupEditActivity.class.getSimpleName();
	/**
	 * Load and save each have an ok/fail pair; fail messages may carry the server's msg text in
	 * msg.obj.
	 */
	private final int msgSaveOk = 1;
	private final int msgSaveFail = 2;
	private final int msgLoadOk = 100;
	private final int msgLoadFail = 101;
	/**
	 * Extra name written by start and read by initData.
	 */
	private static final String KEY_GROUP_ID = "select_group_id";
	private static List<DeviceGroup> cachedGroups;
	private TextView titleView;
	private View backView;
	private TextView saveButton;
	private TextView selectAllView;
	private ListView listView;
	/**
	 * Filled on the main thread by handleMessage and read, including each selected flag, by the
	 * save thread; the adapter is built over this list.
	 */
	private List<GroupDevice> devices;
	private SelectableItemAdapter adapter;
	private AlertDialog progressDialog = null;
	private Handler handler = new WeakHandler(this);
	private String groupId;
	private CommonLoadAnimView loadAnimView;

	private void initData() {
		try {
			devices = new ArrayList<>();
			Intent intent = getIntent();
			// Without the extra, groupId stays null and is sent as the id on save.
			if (intent.hasExtra(KEY_GROUP_ID)) {
				groupId = intent.getStringExtra(KEY_GROUP_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backView = findViewById(R.id.head_back);
			saveButton = (TextView) findViewById(R.id.head_button);
			selectAllView = (TextView) findViewById(R.id.selectAll);
			listView = (ListView) findViewById(R.id.listView);
			loadAnimView = (CommonLoadAnimView) findViewById(R.id.common_loadview);

			// Hidden until a refresh load calls showLoadingAnim.
			loadAnimView.setVisibility(View.INVISIBLE);

			titleView.setText(R.string.edit_group);
			saveButton.setText(R.string.save);
			saveButton.setTextColor(getResources()
					.getColor(R.color.manager_device_group_head_button_text_color));
			saveButton.setVisibility(View.VISIBLE);
			backView.setOnClickListener(this);
			saveButton.setOnClickListener(this);
			selectAllView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveGroup() {
		boolean networkAvailable = NetworkUtils
				.isNetworkAvailable(getApplicationContext());
		// Offline: only a toast is shown, with no dialog and no request.
		if (!networkAvailable) {
			Toast.makeText(getApplicationContext(), R.string.no_network,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is dismissed in handleMessage on both msgSaveOk and msgSaveFail.
		progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					// Collects ids of selected devices; with A selected, B not and C selected, wid
					// becomes [A.id, C.id].
					JSONArray arr = new JSONArray();
					for (int i = 0; i < devices.size(); i++) {
						GroupDevice device = devices.get(i);
						if (device.selected) {
							arr.put(device.id);
						}
					}
					JSONObject args = new JSONObject();
					args.put("id", groupId);
					args.put("wid", arr);
					String response = NpsRequest.postWindowGroup("bind", args);
					Logger.log(TAG, "data=" + response);
					if (response != null) {
						JSONObject obj = new JSONObject(response);
						String code = obj.getString("code");
						// Only code "200" counts as success. Otherwise the server msg is shown and
						// the code is passed to redirectOnLoginCodeAlt.
						if ("200".equals(code)) {
							Message msg = handler.obtainMessage();
							msg.what = msgSaveOk;
							handler.sendMessage(msg);
						} else {
							String message = obj.getString("msg");
							Message msg = handler.obtainMessage();
							msg.what = msgSaveFail;
							msg.obj = message;
							handler.sendMessage(msg);
							UserInfo.redirectOnLoginCodeAlt(
									NpsWindowGroupEditActivity.this, code);
						}
						// Returning here skips the fallback below, which is reached only on a null
						// response or an exception and sends a failure with no text.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = msgSaveFail;
				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * Changes only the model; callers must notify the adapter themselves.
	 */
	private void setAllItemsSelected(boolean flag) {
		for (int i = 0; i < devices.size(); i++) {
			GroupDevice device = devices.get(i);
			device.selected = flag;
		}
	}

	/**
	 * group must be non-null; only its id is passed on.
	 */
	public static void start(Activity activity, DeviceGroup group) {
		Intent intent = new Intent(activity, NpsWindowGroupEditActivity.class);
		intent.putExtra(KEY_GROUP_ID, group.id);
		activity.startActivity(intent);
	}

	private void showLoadingAnim() {
		if (loadAnimView != null) {
			loadAnimView.showLoading();
		}
	}

	private void hideLoadingAnim() {
		if (loadAnimView != null) {
			loadAnimView.hideLoading();
		}
	}

	/**
	 * Hidden when there are no devices. It reads select all while any device is unselected, and
	 * cancel otherwise.
	 */
	private void updateSelectAllButton() {
		if (hasDevices()) {
			selectAllView.setVisibility(View.VISIBLE);
			if (hasUnselected()) {
				selectAllView.setText(R.string.select_all);
			} else {
				selectAllView.setText(R.string.cancel_select_all);
			}
		} else {
			selectAllView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 全选
	 */
	private void refreshSelectAll() {
		try {
			updateSelectAllButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * refresh only decides whether the spinner is shown; the request is the same.
	 */
	private void loadGroupDevices(boolean refresh) {
		boolean networkAvailable = NetworkUtils
				.isNetworkAvailable(getApplicationContext());
		if (!networkAvailable) {
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (refresh)
			showLoadingAnim();
		// The device query always sends gid "0", independent of groupId.
		final String queryGroupId = "0";
		HttpHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject args = new JSONObject();
					args.put("gid", queryGroupId);
					String response = NpsRequest.postWindow("get", args);
					Logger.log(TAG, "data=" + response);
					if (response != null) {
						JSONObject obj = new JSONObject(response);
						String code = obj.getString("code");
						if ("200".equals(code)) {
							JSONArray dataArray = obj.getJSONArray("data");
							List<GroupDevice> deviceList = new ArrayList<>();
							for (int i = 0; i < dataArray.length(); i++) {
								// Entries that GroupDevice.fromJson returns as null are skipped
								// rather than failing the whole load.
								JSONObject item = (JSONObject) dataArray.opt(i);
								GroupDevice fromJson = GroupDevice
										.fromJson(TAG, item);
								if (fromJson != null) {
									deviceList.add(fromJson);
								}
							}
							Message msg = handler.obtainMessage();
							msg.what = msgLoadOk;
							msg.obj = deviceList;
							handler.sendMessage(msg);
						} else {
							String message = obj.getString("msg");
							Message msg = handler.obtainMessage();
							msg.what = msgLoadFail;
							msg.obj = message;
							handler.sendMessage(msg);
							UserInfo.redirectOnLoginCodeAlt(
									NpsWindowGroupEditActivity.this, code);
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Failure with null obj, so handleMessage shows the generic load_data_fail text.
				Message msg = handler.obtainMessage();
				msg.what = msgLoadFail;
				handler.sendMessage(msg);
			}
		});

	}

	private boolean hasDevices() {
		return devices != null && devices.size() > 0;
	}

	private boolean hasUnselected() {
		for (int i = 0; i < devices.size(); i++) {
			GroupDevice device = devices.get(i);
			if (!device.selected) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			if (NetworkUtils.isActivityFinished(this)) {
				return;
			}
			// Runs for every message, including save results.
			hideLoadingAnim();
			switch (msg.what) {
			case msgLoadOk:
				List<GroupDevice> list = (List<GroupDevice>) msg.obj;
				devices.clear();
				devices.addAll(list);
				// A new adapter is built on each successful load, over the refilled devices list.
				adapter = new SelectableItemAdapter(getApplicationContext(), devices);
				listView.setAdapter(adapter);
				updateSelectAllButton();
				// An empty result shows the data-empty view instead of a blank list.
				if (list.size() <= 0) {
					loadAnimView.showDataEmpty();
				}
				break;
			case msgLoadFail:
				if (msg.obj == null) {
					Toast.makeText(getApplicationContext(),
							R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				} else {
					String message = (String) msg.obj;
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				loadAnimView.showFailView();
				break;
			case msgSaveOk:
				DialogUtils.dismissDialog(progressDialog);
				Toast.makeText(getApplicationContext(), R.string.save_succ, Toast.LENGTH_SHORT)
						.show();
				// 设置分组
				EventBus.getDefault().post(new TaskEvent(1, groupId));
				finish();
				break;
			case msgSaveFail:
				DialogUtils.dismissDialog(progressDialog);
				if (msg.obj == null) {
					Toast.makeText(getApplicationContext(), R.string.save_fail,
							Toast.LENGTH_SHORT).show();
				} else {
					String message = (String) msg.obj;
					// An empty server message falls back to the default save_fail text.
					if (TextUtils.isEmpty(message)) {
						Toast.makeText(getApplicationContext(),
								R.string.save_fail, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.head_back:
				finish();
				break;
			case R.id.head_button: {
				saveGroup();
			}
				break;
			case R.id.selectAll: {
				// The action is chosen by comparing the button's current label with select_all, so
				// the label must be kept in step by updateSelectAllButton.
				String text = selectAllView.getText().toString();
				if (text.equals(getString(R.string.select_all))) {
					setAllItemsSelected(true);
				} else {
					setAllItemsSelected(false);
				}
				updateSelectAllButton();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nps_window_group_edit);
		initData();
		initViews();
		// Runs before any data exists, so devices is empty and the select-all button starts
		// hidden.
		refreshSelectAll();
		loadGroupDevices(true);
	}

}
