/*
 * Feeds a ListView with one row per AppInfo. Before a download exists the row shows name, icon,
 * player count and size; once one exists it shows a progress area with a state-dependent button.
 * Starting a download is asynchronous: startDownload disables the button and runs FileNameFetcher
 * on a new thread. Its FileNameCallback then calls createDownloadTask on the UI thread, and
 * GameDownloader hands the task back by setting AppInfo.downloadTask. Progress arrives through
 * updateProgressView. Taps are dispatched by the label bindTaskState wrote, so both methods must
 * use the same strings.
 */
package com.pelvevik.autorun.game.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.download.AppInfo;
import com.download.manager.DownLoadTask;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.GameDownloader;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * <p>
 *         游戏列表适配器
 *         </p>
 */
public class GameListAdapter extends BaseAdapter implements DownloadManagerPro.DownLoadUpdateProgressInterface {

	private Context context;
	static final String TAG = GameListAdapter.class.getSimpleName();
	private List<AppInfo> items;
	/**
	 * Passed from each row's button into startDownload and notified once a task is created. It may
	 * be null.
	 */
	public TaskCallback downloadController;

	private DisplayImageOptions imageOptions;
	/**
	 * Used only by updateProgressView to reach the on-screen row for a download id.
	 */
	private ListView listView;

	public GameListAdapter(Context context, List<AppInfo> items, ListView listView) {
		this.context = context;
		this.items = items;
		this.listView = listView;
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_icon)
				.showImageForEmptyUri(R.drawable.default_icon).showImageOnFail(R.drawable.default_icon)
				.cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Missing arguments abort, with a failure toast when a context exists. Otherwise the view is
	 * disabled so repeated taps cannot start duplicate fetches. FileNameCallback re-enables it
	 * when the lookup ends.
	 */
	public static void startDownload(Context context, AppInfo gameItem, View downloadView, TaskCallback callback,
			boolean showToast) {
		if (downloadView == null || context == null || gameItem == null) {
			Logger.error(TAG, "createDownloadTask fail: downloadView == null || context == null || gameItem == null");
			if (context != null) {
				Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		downloadView.setEnabled(false);
		new Thread(new FileNameFetcher(gameItem, downloadView, context, showToast, callback)).start();
	}

	/**
	 * Starts a download only when the item has no task; otherwise it just logs. The task is not
	 * returned here: the callback stores it on the AppInfo when it is added or updated, and later
	 * binds read it from there. The start toast appears only with showToast set and only once the
	 * task is added.
	 */
	static void createDownloadTask(final Context context, final AppInfo gameItem, final String fileName,
			final boolean showToast) {
		try {
			if (gameItem.downloadTask == null) {
				GameDownloader.getInstance().startDownload(context, gameItem, fileName, new GameDownloader.DownloadCallback() {

					@Override
					public void onStart() {
					}

					@Override
					public void onFail() {
					}

					@Override
					public void onTaskAdded(DownLoadTask downloadTask) {
						gameItem.downloadTask = downloadTask;
						if (showToast) {
							Toast.makeText(context, R.string.start_download, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onTaskUpdated(DownLoadTask downloadTask) {
						gameItem.downloadTask = downloadTask;
					}
				});
			} else {
				Logger.error(TAG, "newDownloadTask fail, task != null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the action by the button's current label. The to-native label starts a new download
	 * without a toast. Failure labels restart; the running and waiting labels pause; the resume
	 * label resumes; install and open act on the package. position is captured at bind time, and
	 * the listener is replaced on each reuse.
	 */
	private void bindDownloadButton(final GameItemHolder holder, final int position) {
		holder.downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					AppInfo gameItem = items.get(position);
					String tagString = holder.downloadButton.getText().toString();
					if (tagString.equals(context.getString(R.string.download_to_native))) {
						startDownload(context, gameItem, holder.downloadButton, downloadController, false);
					} else {
						DownLoadTask downloadTask = gameItem.downloadTask;
						if (tagString.equals("下载失败") || tagString.equals("未知错误")) {
							AppConstants.downloadManager.reStartDownload(downloadTask.downid, downloadTask);
						} else if (tagString.equals("暂停")) {
							AppConstants.downloadManager.pauseDownload(downloadTask.downid);
						} else if (tagString.equals("等待中")) {
							AppConstants.downloadManager.pauseDownload(downloadTask.downid);
						} else if (tagString.equals("继续")) {
							AppConstants.downloadManager.resumeDownload(downloadTask, downloadTask.downid);
						} else if (tagString.equals("安装")) {
							downloadTask.install(context);
							// If the APK file is incomplete after install is launched, the task is
							// removed and the list invalidated so rows are rebuilt.
							if (!DownloadManagerPro.checkApkFileIsAll(downloadTask, context)) {
								AppConstants.downloadManager.reMove(downloadTask.downid);
								notifyDataSetInvalidated();
							}
						} else if (tagString.equals("打开")) {
							NetworkUtils.openApp(context, downloadTask.gamepack);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A null task shows the info area with the to-native label, which bindDownloadButton treats as
	 * start. For a task, the progress area replaces the info area, and each state writes the label
	 * the click handler matches.
	 */
	private void bindTaskState(GameItemHolder holder, DownLoadTask downloadTask) {
		try {
			if (downloadTask == null) {
				holder.downloadButton.setText(R.string.download_to_native);
				holder.infoLayout.setVisibility(View.VISIBLE);
				holder.progressLayout.setVisibility(View.GONE);
				return;
			}

			holder.infoLayout.setVisibility(View.GONE);
			holder.progressLayout.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.VISIBLE);
			switch (downloadTask.state) {
			case DownloadManager.STATUS_PENDING:
				holder.progressText.setText(downloadTask.progress);
				holder.downloadButton.setText("等待中");
				break;
			case DownloadManager.STATUS_RUNNING:
				holder.progressText.setText(downloadTask.progress);
				// Max and progress are byte counts cast to int, so the bar fills in the ratio of
				// downedSize to the game size.
				holder.progressBar.setMax((int) DownLoadTask.getGameSize(downloadTask.gameSize));
				holder.progressBar.setProgress((int) downloadTask.downedSize);
				holder.downloadButton.setText("暂停");
				break;
			case DownloadManager.STATUS_FAILED:
				holder.progressBar.setVisibility(View.GONE);
				holder.progressText.setText("");
				holder.downloadButton.setText("下载失败");
				// Fills the just-cleared text with the reason for this download id.
				showFailReason(holder.progressText, downloadTask.downid);
				break;
			case DownloadManager.STATUS_PAUSED:
				holder.progressText.setText(downloadTask.progress);
				holder.progressBar.setMax((int) DownLoadTask.getGameSize(downloadTask.gameSize));
				holder.progressBar.setProgress((int) downloadTask.downedSize);
				holder.downloadButton.setText("继续");
				break;

			case DownloadManager.STATUS_SUCCESSFUL:
				// If the package is installed, the button opens it and the progress area turns
				// invisible but keeps its space. Otherwise the bar is set full, with max equal to
				// progress, and the button offers install.
				if (NetworkUtils.isAppInstalled(context, downloadTask.gamepack)) {
					System.out.println(downloadTask.gamename + "已安装:" + downloadTask.gamepack);
					holder.downloadButton.setText("打开");
					holder.intro.setVisibility(View.VISIBLE);
					holder.progressBar.setProgress(0);
					holder.progressLayout.setVisibility(View.INVISIBLE);
				} else {
					int max = (int) DownLoadTask.getGameSize(downloadTask.gameSize);
					holder.progressBar.setMax(max);
					holder.progressBar.setProgress(max);
					holder.progressText.setText(downloadTask.progress);
					holder.downloadButton.setText("安装");
				}
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps four reason codes to fixed texts, and any other code keeps the unrecognized-error text.
	 * An exception from the lookup leaves the text empty, as bindTaskState cleared it.
	 */
	private void showFailReason(TextView progressText, long downid) {
		try {
			int reason = AppConstants.downloadManager.getReason(downid);
			String showReason = "未识别错误";
			switch (reason) {
			case 1001:
				showReason = "文件错误";
				break;
			case 1006:
				showReason = "存储空间不够";
				break;
			case 1007:
				showReason = "存储设备不可用";
				break;
			case 1009:
				showReason = "存在同名文件";
				break;

			default:
				break;
			}
			progressText.setText(showReason);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null, empty or non-digit packageSize shows an empty text. A digit string too long for a
	 * long makes parseLong throw; the exception is caught and the previous text stays.
	 */
	public static void showFileSize(Context context, TextView view, AppInfo item) {
		try {
			String fileSize = "";
			if (!TextUtils.isEmpty(item.packageSize) && TextUtils.isDigitsOnly(item.packageSize)) {
				long size = Long.parseLong(item.packageSize);
				fileSize = Formatter.formatFileSize(context, size);
			}
			view.setText(fileSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the context, which getView, the click handlers and showFileSize all use, so call this
	 * only once the list no longer draws.
	 */
	public void releaseContext() {
		context = null;
	}

	@Override
	public int getCount() {
		// Treats a null list as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Reuses convertView only when it carries a GameItemHolder tag. Otherwise it inflates
	 * gamelist_gameitem and caches its children in a new holder. It then binds name and icon, the
	 * info texts for items without a task, and last the task state and button. Exceptions are
	 * printed and the view built so far is returned.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			if (items.size() == 0) {
				return null;
			}

			GameItemHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				convertView = (LinearLayout) LinearLayout.inflate(context, R.layout.gamelist_gameitem, null);
				holder = new GameItemHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.gameIco);
				holder.name = (TextView) convertView.findViewById(R.id.gameName);
				holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.gameInfoLay);
				holder.playerCount = (TextView) convertView.findViewById(R.id.playNum);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				holder.intro = (TextView) convertView.findViewById(R.id.game_intro);
				holder.progressLayout = (LinearLayout) convertView.findViewById(R.id.show_progress);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.progressText = (TextView) convertView.findViewById(R.id.progress);
				holder.downloadButton = (TextView) convertView.findViewById(R.id.download);
				holder.subDownloadButton = (TextView) convertView.findViewById(R.id.sDownload);
				convertView.setTag(holder);
			} else {
				holder = (GameItemHolder) convertView.getTag();
			}

			if (holder == null) {
				return convertView;
			}

			AppInfo item = items.get(position);
			String gameName = item.name;

			// 设置游戏名
			holder.name.setText(gameName);

			// 设置游戏图标
			ImageDisplayUtils.display(item.iconUrl, holder.icon, imageOptions);

			// 设置打开数
			if (item.downloadTask == null) {
				holder.playerCount.setText(item.downloadCount + "人在玩");
				showFileSize(context, holder.size, item);
				holder.intro.setText(item.displayName);
				holder.infoLayout.setVisibility(View.VISIBLE);
				holder.progressLayout.setVisibility(View.GONE);
			} else {
				holder.infoLayout.setVisibility(View.GONE);
				holder.progressLayout.setVisibility(View.VISIBLE);
			}

			// Writes the state-specific label that the click handler bound next reads.
			bindTaskState(holder, item.downloadTask);
			bindDownloadButton(holder, position);

			holder.subDownloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public void setDownloadController(TaskCallback downloadController) {
		this.downloadController = downloadController;
	}

	/**
	 * <p>
	 *         游戏Item缓存对象
	 *         </p>
	 */
	static class GameItemHolder {
		ImageView icon; // 游戏icon
		TextView name; // 游戏名字
		LinearLayout infoLayout;
		TextView playerCount;
		TextView size;
		TextView intro;

		LinearLayout progressLayout;
		ProgressBar progressBar;
		TextView progressText;

		TextView downloadButton;
		TextView subDownloadButton;
	}

	/**
	 * Progress callback from DownloadManagerPro. Finds the first item whose task has this download
	 * id and rebinds that row if it is a visible child.
	 */
	@Override
	public void updateProgressView(long downid) {
		try {
			Logger.error(TAG, "gamelist adapter updateview");
			int pos = -1;
			DownLoadTask downloadTask = null;
			for (int i = 0; i < items.size(); i++) {
				DownLoadTask task = items.get(i).downloadTask;
				if (task != null && task.downid == downid) {
					pos = i;
					downloadTask = task;
					break;
				}
			}
			// The child index is pos plus one minus the first visible position: pos 3 with first
			// visible 2 gives child 2. A row off screen yields null from getChildAt and only a log
			// line.
			int visibleItems = pos + 1 - listView.getFirstVisiblePosition();
			View v = listView.getChildAt(visibleItems);
			if (v != null) {
				GameItemHolder holder = (GameItemHolder) v.getTag();
				if (holder != null) {
					bindTaskState(holder, downloadTask);
				}
			} else {
				Logger.error(TAG, "view is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by FileNameCallback right after createDownloadTask returns, and only when a file name
	 * was fetched.
	 */
	public interface TaskCallback {
		public void onTaskCreated();
	}
}
