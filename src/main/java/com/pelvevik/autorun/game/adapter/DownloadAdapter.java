/*
 * Feeds a ListView with one row per DownloadItem, showing the task's icon, name, progress, speed
 * and status, plus one action button whose effect depends on the task's state. getView inflates or
 * reuses a row, binds it through updateDownloadState and attaches the click handlers. refreshItem
 * is the lighter path for progress callbacks: it redraws only the row whose task has a given
 * download id, and only if that row is on screen. Speed comes from the byte count each
 * DownloadItem remembers between redraws. Pause, resume, restart and failure reasons all go
 * through the shared AppConstants.downloadManager.
 */
package com.pelvevik.autorun.game.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.download.DownloadItem;
import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorunmarket.ItemActionListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 *         下载Item适配器
 */
public class DownloadAdapter extends BaseAdapter {
	private static final String TAG = DownloadAdapter.class.getSimpleName();

	/**
	 * Held by reference. updateItems swaps it, and getCount, getView and refreshItem index into it
	 * directly, so it must not be null.
	 */
	private List<DownloadItem> items;
	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Receives taps on a row's delete view with that row's position. It may stay null, and then
	 * those taps do nothing.
	 */
	private ItemActionListener clickListener = null; // 点击监听
	/**
	 * Used only by refreshItem to reach the on-screen row for a download id.
	 */
	private android.widget.ListView listView;

	/**
	 * Uses default_icon as placeholder, for empty URIs and on failure. Bitmaps are cached on disk
	 * only and decoded as RGB_565, which takes two bytes per pixel instead of four.
	 */
	private DisplayImageOptions imageOptions;

	public DownloadAdapter(List<DownloadItem> downloads, Context ctx, android.widget.ListView listView) {
		super();
		this.items = downloads;
		this.context = ctx;
		this.listView = listView;
		this.inflater = LayoutInflater.from(ctx);
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon).showImageOnFail(R.drawable.default_icon)
				.cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Returns a localized failure message for a download id, or null. Only reasons accepted by
	 * isStorageFailure reach the switch. Any other reason, or an exception from the reason lookup,
	 * yields null, and the caller then shows the generic failure text.
	 */
	public static String getFailMessage(Context context, long downid) {
		String msg = null;
		try {
			int reasonCode = AppConstants.downloadManager.getReason(downid);
			Logger.error(TAG, "download fail reason=" + reasonCode);
			if (isStorageFailure(reasonCode)) {
				Resources res = context.getResources();
				switch (reasonCode) {
				case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
					msg = res.getString(R.string.download_fail_error_file_already_exists);
					break;
				case 1007:
					msg = res.getString(R.string.download_fail_error_device_not_found);
					break;
				case 1006:
					msg = res.getString(R.string.download_fail_error_space);
					break;
				case DownloadManager.ERROR_FILE_ERROR:
					msg = res.getString(R.string.download_fail_error_file_error);
					break;
				case DownloadManager.ERROR_UNKNOWN:
					msg = res.getString(R.string.download_fail_unknown);
					break;
				default:
					break;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}

	// 是否为存储相关的失败原因
	private static boolean isStorageFailure(int errorCode) {
		// True only for the file-exists code, 1007 and 1006, which getFailMessage maps to the
		// device-not-found and space messages.
		return errorCode == DownloadManager.ERROR_FILE_ALREADY_EXISTS // 文件已存在
				|| errorCode == 1007 // 存储设备不可用
				|| errorCode == 1006; // 空间不足
	}

	/**
	 * The action is read from the task's state at tap time, not at draw time. A tap after a state
	 * change that is not yet redrawn therefore acts on the new state. The listener is replaced on
	 * every bind because recycled rows move between tasks.
	 */
	private void setupButtonListener(final DownloadViewHolder holder, final DownLoadTask downloadTask) {
		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// For a finished task the state cannot tell install from open, so the label
					// written by updateDownloadState decides. A label matching neither string does
					// nothing.
					final String btnTitle = holder.actionButton.getText().toString();
					switch (downloadTask.state) {
					case DownloadManager.STATUS_RUNNING:
						AppConstants.downloadManager.pauseDownload(downloadTask.downid);
						break;
					case DownloadManager.STATUS_PAUSED:
						AppConstants.downloadManager.resumeDownload(downloadTask, downloadTask.downid);
						break;
					case DownloadManager.STATUS_FAILED:
						AppConstants.downloadManager.reStartDownload(downloadTask.downid, downloadTask);
						break;
					case DownloadManager.STATUS_SUCCESSFUL:
						Resources resource = context.getResources();
						if (btnTitle.equals(resource.getString(R.string.button_install))) {
							downloadTask.install(context);
						} else if (btnTitle.equals(resource.getString(R.string.button_open))) {
							NetworkUtils.openApp(context, downloadTask.gamepack);
						}

						break;
					case DownloadManager.STATUS_PENDING:
						AppConstants.downloadManager.pauseDownload(downloadTask.downid);
						break;
					default:
						break;

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Redraws a row's state widgets from item.task, and a null task leaves the row untouched. Each
	 * handled state sets the button, bar, speed and status, so a recycled row keeps no leftovers.
	 * Any other state changes nothing.
	 */
	private void updateDownloadState(DownloadViewHolder holder, DownloadItem item) {
		try {

			// 设置状态栏
			DownLoadTask downloadTask = item.task;

			if (downloadTask == null) {
				Logger.error(TAG, "setDownLoadState task is null");
				return;
			}

			switch (downloadTask.state) {
			case DownloadManager.STATUS_RUNNING:

				holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.white));
				holder.actionButton.setText(R.string.download_pause);
				holder.progressBar.setProgress(downloadTask.getDownloadProgress());
				holder.progressBar.setVisibility(View.VISIBLE);

				holder.statusText.setText(DownloadManagerPro.getAppSize(downloadTask.downedSize) + "/"
						+ DownloadManagerPro.getAppSize(DownLoadTask.getGameSize(downloadTask.gameSize)));
				// Gives the bytes gained since this item was last drawn. E.g. item.downedSize
				// 1,000,000 and task.downedSize 1,250,000 give 250,000, which is passed to
				// countDownloadSpeed. At zero or below, the speed text keeps its previous value.
				int contrastSize = (int) (downloadTask.downedSize - item.downedSize);
				if (contrastSize > 0) {
					holder.speedText.setText(DownLoadTask.countDownloadSpeed(contrastSize));
				}
				holder.speedText.setVisibility(View.VISIBLE);

				// Stores the current count so the next redraw measures only new bytes.
				item.downedSize = downloadTask.downedSize;

				break;

			case DownloadManager.STATUS_FAILED:

				holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.white));
				holder.actionButton.setText(R.string.fail);
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.speedText.setVisibility(View.GONE);

				// Shows the generic failure string when getFailMessage returns null or empty.
				String showReason = getFailMessage(context, downloadTask.downid);
				if (TextUtils.isEmpty(showReason)) {
					holder.statusText.setText(R.string.download_fail);
				} else {
					holder.statusText.setText(showReason);
				}

				break;
			case DownloadManager.STATUS_PAUSED:

				holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
				holder.actionButton.setText(R.string.download_again);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.white));
				holder.progressBar.setProgress(downloadTask.getDownloadProgress());
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.speedText.setVisibility(View.GONE);
				holder.statusText.setText(R.string.already_pause);
				downloadTask.bufSize = 0;

				break;

			case DownloadManager.STATUS_SUCCESSFUL:

				holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_open_bg);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.download_state_open_font_color));

				// Install and open labels are set only for game and FUZHU types. For any other
				// type the button text is left as it was.
				if (downloadTask.down_type == DownLoadTask.DownLoad_Type.GAME_TYPE.getValue()
						|| downloadTask.down_type == DownLoadTask.DownLoad_Type.FUZHU_TYPE.getValue()) {// 游戏或辅助类型
					// An installed package shows open and the installed status. Otherwise the row
					// shows install and the downloaded size over the total.
					if (NetworkUtils.isAppInstalled(context, downloadTask.gamepack)) {
						holder.actionButton.setText(R.string.button_open);
						holder.statusText.setText(R.string.download_installed);
					} else {
						holder.actionButton.setText(R.string.button_install);
						holder.statusText.setText(DownloadManagerPro.getAppSize(downloadTask.downedSize) + "/"
								+ DownloadManagerPro.getAppSize(DownLoadTask.getGameSize(downloadTask.gameSize)));
					}
				}
				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.speedText.setVisibility(View.GONE);

				break;
			case DownloadManager.STATUS_PENDING:
				holder.actionButton.setBackgroundResource(R.drawable.listview_main_fuzhu_download_button_no_task_bg);
				holder.actionButton.setText(R.string.download_pending);
				holder.actionButton.setTextColor(context.getResources().getColor(R.color.white));

				holder.progressBar.setVisibility(View.INVISIBLE);
				holder.speedText.setVisibility(View.GONE);
				holder.statusText.setText(R.string.download_pending2);
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setClickListener(ItemActionListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView only when it carries a holder tag and otherwise inflates a fresh row. Any
	 * exception during binding is printed, and the view as built so far is returned.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		try {
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}

			// 重用缓存
			DownloadViewHolder holder;
			if (v == null || v.getTag() == null) {
				v = inflater.inflate(R.layout.listview_game_download_item, parent, false);
				holder = new DownloadViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (DownloadViewHolder) v.getTag();
			}

			// 绑定数据
			DownloadItem item = items.get(position);
			DownLoadTask downloadTask = item.task;
			// Rows without a task get the default icon and an empty name, so a recycled row does
			// not show another item's values.
			if (downloadTask != null) {
				ImageDisplayUtils.display(downloadTask.icon, holder.icon, imageOptions);
				holder.name.setText(downloadTask.gamename);
			} else {
				holder.icon.setImageResource(R.drawable.default_icon);
				holder.name.setText(null);
			}

			updateDownloadState(holder, item);
			setupButtonListener(holder, downloadTask);

			// position is captured at bind time. The listener is replaced whenever the row is
			// reused.
			holder.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onItemClick(v, position);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;

	}

	/**
	 *         缓存Item对象字段
	 */
	static class DownloadViewHolder {
		ImageView icon;
		TextView name;
		TextView actionButton;
		ProgressBar progressBar;
		TextView speedText;
		private View deleteView;
		TextView statusText;

		/**
		 * Looks up the row's child views once per inflated row. getView stores the holder as the
		 * row's tag.
		 */
		public DownloadViewHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.gameicon);
			name = (TextView) v.findViewById(R.id.gamename);
			progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			statusText = (TextView) v.findViewById(R.id.download_text);
			speedText = (TextView) v.findViewById(R.id.net_speed);
			actionButton = (TextView) v.findViewById(R.id.download);
			deleteView = (ImageView) v.findViewById(R.id.deleteView);
		}
	}

	/**
	 * Replaces the list reference and redraws all rows. Speed deltas are then measured against
	 * each new item's own downedSize.
	 */
	public void updateItems(List<DownloadItem> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	// 进度回调 更新显示
	public void refreshItem(long downid) {
		try {
			Logger.error(TAG, "adapter updateview: downid=" + downid);
			int pos = -1;
			DownloadItem item = null;
			DownLoadTask downloadTask = null;
			for (int i = 0; i < items.size(); i++) {
				item = items.get(i);
				downloadTask = item.task;
				if (downloadTask != null && downloadTask.downid == downid) {
					pos = i;
					break;
				}
			}
			Logger.error(TAG, "pos=" + pos);
			if (pos != -1 && downloadTask != null) {
				int visibleItems = pos - listView.getFirstVisiblePosition();
				View v = listView.getChildAt(visibleItems);
				if (v != null) {
					DownloadViewHolder holder = (DownloadViewHolder) v.getTag();
					if (holder != null) {
						Logger.error(TAG, "进度回调: 设置下载状态");
						updateDownloadState(holder, item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
