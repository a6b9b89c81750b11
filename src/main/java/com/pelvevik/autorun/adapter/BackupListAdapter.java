/*
 * Shows a list of backup records as Android list rows, with the buttons each row offers depending
 * on the record's state. getView reuses a recycled row or inflates a new one with a
 * BackupViewHolder in its tag, then bindBackupItem fills the text fields. bindBackupItem chooses
 * which progress, state and button views to show, and attaches click handlers. Those handlers
 * forward the row's TaskInfo to the BackupActionListener, which is read when the click happens, so
 * setListener can be called before or after rows are drawn.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.TaskInfo;

import java.util.List;

public class BackupListAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
    private static final String logTag = BackupListAdapter.class
			.getSimpleName();
	/**
	 * The context is used to inflate rows and to look up the colour resources for the state text.
	 */
	private Context context;
	/**
	 * The caller's list is kept by reference, not copied, so changes to it show in the list once
	 * the list view is asked to redraw.
	 */
	private List<TaskInfo> backups;
	/**
	 * The inflater is created on the first getView call that has no reusable row, and is then kept
	 * for later rows.
	 */
	private LayoutInflater inflater = null;
	/**
	 * This may stay null; every click handler checks it first and does nothing while no listener
	 * is set.
	 */
	private BackupActionListener listener = null;

	public BackupListAdapter(Context context, List<TaskInfo> backups) {
		this.context = context;
		this.backups = backups;
	}

	/**
	 * Callbacks for the four action views in a row; each receives the clicked view and the
	 * TaskInfo the row was bound to.
	 */
	public interface BackupActionListener {

		/**
		 * 点击删除按钮任务
		 * @param view
		 * @param data
		 */
		void onDeleteClick(View view, TaskInfo data);

		/**
		 * 点击修改按钮任务
		 * @param view
		 * @param data
		 */
		void onEditClick(View view, TaskInfo data);
		
		/**
		 * 点击使用备份按钮任务
		 * @param view
		 * @param data
		 */
		void onUseClick(View view, TaskInfo data);
		
		/**
		 * 点击重新创建按钮任务
		 * @param view
		 * @param data
		 */
		void onRecreateClick(View view, TaskInfo data);
	}

	public void setListener(BackupActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getItem and bindBackupItem are not reached for it.
		return (backups == null) ? 0 : backups.size();
	}

	@Override
	public Object getItem(int position) {
		// There is no null or range check here, so callers must pass a position below getCount.
		return backups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any exception while inflating or binding is printed and swallowed, so one bad record
		// does not stop the list from drawing.
		try {
			BackupViewHolder holder = null;
			// A row with a tag was made by this adapter and already holds its looked-up child
			// views, so the findViewById work is skipped.
			if (convertView != null && convertView.getTag() != null) {
				holder = (BackupViewHolder) convertView.getTag();
			} else {
				if (null == inflater) {
					inflater = LayoutInflater.from(context);
				}
				// Passing the parent with false gives the row the parent's layout parameters
				// without adding it to the parent, which the list view does itself.
				convertView = inflater
						.inflate(R.layout.list_item_my_backup_info, parent,
								false);
				holder = new BackupViewHolder(convertView);
				convertView.setTag(holder);
			}
			bindBackupItem(convertView, holder, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	// 绑定数据
	private void bindBackupItem(View contentView, BackupViewHolder holder,
			int position) {
		try {
			final TaskInfo data = backups.get(position);
			// A null item leaves every view as it was, so a recycled row keeps the text of the
			// record it showed before.
			if (data != null) {
				holder.nameView.setText(data.nfsName);
				holder.deviceIdView.setText(data.tid);
				holder.deviceNameView.setText(data.tName);
				holder.createTimeView.setText(data.createTime);
				holder.sizeView.setText(data.size);
				// The server number gets an "S" prefix; for example serverId 3 is shown as "S3".
				holder.areaView.setText("S" + data.serverId);

				// These three views are reset before the state branch because rows are recycled;
				// without the reset, a row last used for a usable backup would keep its progress
				// and state views hidden.
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.stateView.setVisibility(View.VISIBLE);
				holder.editView.setVisibility(View.GONE);
				// The checks run in this order and the first match wins, so a record that reports
				// both creating and syncing is shown as creating.
				if (data.isCreating()) {// 创建中
					// The progress bar is selected only for the creating and syncing states;
					// failed and disabled set it unselected, and the other two hide it.
					holder.progressBar.setSelected(true);
					holder.stateView.setTextColor(context.getResources()
							.getColor(R.color.device_backup_creating_text_color));
					holder.stateView.setText(R.string.creating);

					// The empty spacer is shown only in the creating and syncing states, where
					// delete, recreate and use are all hidden.
					holder.emptySpaceView.setVisibility(View.VISIBLE);
					holder.deleteView.setVisibility(View.GONE);
					holder.recreateView.setVisibility(View.GONE);
					holder.useView.setVisibility(View.GONE);
				} else {
					if (data.isCreateFailed()) {// 创建失败
						holder.progressBar.setSelected(false);
						holder.stateView
								.setTextColor(context
										.getResources()
										.getColor(
												R.color.device_backup_create_fail_text_color));
						holder.stateView.setText(R.string.create_fail);

						// A failed record offers delete and recreate but not use.
						holder.emptySpaceView.setVisibility(View.GONE);
						holder.deleteView.setVisibility(View.VISIBLE);
						holder.recreateView.setVisibility(View.VISIBLE);
						holder.useView.setVisibility(View.GONE);
					} else if (data.isUsable()) {// 可用
						// A usable record hides both the progress bar and the state text and
						// offers delete, use and edit.
						holder.progressBar.setVisibility(View.GONE);
						holder.stateView.setVisibility(View.GONE);

						holder.emptySpaceView.setVisibility(View.GONE);
						holder.deleteView.setVisibility(View.VISIBLE);
						holder.recreateView.setVisibility(View.GONE);
						holder.useView.setVisibility(View.VISIBLE);
						holder.editView.setVisibility(View.VISIBLE);
					} else if (data.isDisabled()) {// 已禁用
						// A disabled record reuses the creating text colour but offers the same
						// delete, use and edit buttons as a usable one.
						holder.progressBar.setSelected(false);
						holder.stateView
								.setTextColor(context
										.getResources()
										.getColor(
												R.color.device_backup_creating_text_color));
						holder.stateView.setText(R.string.backup_disable);

						holder.emptySpaceView.setVisibility(View.GONE);
						holder.deleteView.setVisibility(View.VISIBLE);
						holder.recreateView.setVisibility(View.GONE);
						holder.useView.setVisibility(View.VISIBLE);
						holder.editView.setVisibility(View.VISIBLE);
					} else if (data.isSyncing()) {// 同步中
						holder.progressBar.setSelected(true);
						holder.stateView.setTextColor(context.getResources()
								.getColor(R.color.device_backup_creating_text_color));
						holder.stateView.setText(R.string.backup_sync);

						holder.emptySpaceView.setVisibility(View.VISIBLE);
						holder.deleteView.setVisibility(View.GONE);
						holder.recreateView.setVisibility(View.GONE);
						holder.useView.setVisibility(View.GONE);
					} else {// 其他状态
						// Any state not matched above shows only delete, with no progress, state
						// text or edit.
						holder.progressBar.setVisibility(View.GONE);
						holder.stateView.setVisibility(View.GONE);

						holder.emptySpaceView.setVisibility(View.GONE);
						holder.deleteView.setVisibility(View.VISIBLE);
						holder.recreateView.setVisibility(View.GONE);
						holder.useView.setVisibility(View.GONE);
					}
				}

				// Handlers are replaced on every bind so that each one captures the TaskInfo now
				// shown in the row, not the one the recycled row held before.
				holder.deleteView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onDeleteClick(v, data);
						}
					}
				});

				holder.useView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onUseClick(v, data);
						}
					}
				});

				holder.editView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onEditClick(v, data);
						}
					}
				});

				holder.recreateView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onRecreateClick(v, data);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the row's child views, found once per inflated row in the constructor, so rebinding
	 * does not search the layout again.
	 */
	static class BackupViewHolder {
		TextView nameView;// 名称View
		TextView editView;
		TextView deviceIdView;// ID组View
		TextView deviceNameView;// 设备组合名称View
		TextView createTimeView;// 创建时间View
		TextView sizeView;// 大小View
		TextView areaView;// 区域View
		ProgressBar progressBar;// 进度条View
		TextView stateView;// 状态View
		View deleteView;// 删除
		View useView;// 使用
		View recreateView;// 再次创建
		View emptySpaceView; // 空白

		public BackupViewHolder(View contentView) {
			nameView = (TextView) contentView.findViewById(R.id.tv_name);
			editView = (TextView) contentView.findViewById(R.id.tv_edit);
			deviceIdView = (TextView) contentView
					.findViewById(R.id.tv_device_id);
			deviceNameView = (TextView) contentView
					.findViewById(R.id.tv_device_name);
			createTimeView = (TextView) contentView
					.findViewById(R.id.tv_create_time);
			sizeView = (TextView) contentView.findViewById(R.id.tv_size);
			areaView = (TextView) contentView.findViewById(R.id.tv_area);
			progressBar = (ProgressBar) contentView
					.findViewById(R.id.progress_bar_backup_create);
			stateView = (TextView) contentView
					.findViewById(R.id.tv_backup_create_state);
			deleteView = contentView.findViewById(R.id.tv_delete);
			useView = contentView.findViewById(R.id.tv_use);
			recreateView = contentView.findViewById(R.id.tv_recreate);
			emptySpaceView = contentView.findViewById(R.id.emptySpace);
		}
	}
}
