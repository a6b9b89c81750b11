/*
 * Adapts a List<UploadItem> to a ListView. uploadMode picks between two row layouts, and each
 * row's holder is stored as a view tag keyed by its layout id. getView fills in the name, size and
 * optional upload time, hands the download button to DownloadItemHelper.bind, and attaches click
 * and delete listeners that report the row position. updateDownloadProgress finds the row whose
 * task has a given download id and rebinds it, but only while that row is on screen. The listener
 * setters take effect at click time because the listeners are read when a click happens.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorunmarket.ItemActionListener;
import com.pelvevik.autorun.adapter.DeviceAdapter.ItemClickListener;
import com.myt.zeus.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import model.UploadItem;

import java.util.List;

/**
 * 上传列表界面适配器
 * <p>
 * 根据下载状态，动态设置游戏信息的显示<br>
 */
public class UploadListAdapter extends BaseAdapter {
	private final String TAG = UploadListAdapter.class.getSimpleName();
	/**
	 * deleteMode shows a delete icon on each row; uploadMode selects the upload-record layout,
	 * which has a time field.
	 */
	private boolean deleteMode=false;
	private Activity activity = null;
	/**
	 * The application context, used for inflating and for string lookup; the activity is held
	 * separately for dialogs and can be dropped with releaseActivity.
	 */
	private Context context = null;
	private LayoutInflater inflater = null;
	private List<UploadItem> items = null; // 上传项
	private ListView listView = null;
	private AlertDialog dialog = null;
	private DisplayImageOptions imageOptions;
	private ItemClickListener clickListener = null;
	private ItemActionListener deleteListener = null;

	private boolean uploadMode= false;//上传记录模式
	public UploadListAdapter(Activity ac, List<UploadItem> items, ListView lv, boolean deleteMode) {
		this(ac,  items,  lv, deleteMode,false);
	}

	
	public UploadListAdapter(Activity ac, List<UploadItem> items, ListView lv, boolean deleteMode, boolean uploadMode) {
		this.activity = ac;
		this.context = ac.getApplicationContext();
		this.items = items;
		this.listView = lv;
		this.deleteMode = deleteMode;
		this.uploadMode = uploadMode;
		this.inflater = LayoutInflater.from(context);
		// Shows the default icon for an empty URI or a failed load, caches nothing in memory or on
		// disk, and decodes as RGB_565, which uses two bytes per pixel instead of four.
		this.imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_icon)
				.showImageOnFail(R.drawable.default_icon).cacheInMemory(false)
				.cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 设置图标，无drawable时显示默认图标
	 */
	public static void setIcon(ImageView icon,DownLoadTask task,Drawable drawable){
		// A non-null drawable is shown as given; otherwise the default icon is shown whatever the
		// task is, even null, and exceptions such as a null icon are caught.
		try {
			if (drawable != null) {
				icon.setImageDrawable(drawable);
			} else {
				if (task != null && !task.isApkFile()) {
					DownLoadTask.isSuccess(task.state);
				}
				icon.setImageResource(R.drawable.default_icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void showDialog(Context context, String title, String message) {
		// Shows message through the stored activity and keeps the returned dialog in the dialog
		// field.
		dialog = DialogUtils.showMessageDialog(activity, message, null);
	}



	
	private void bindDownloadState(UploadItemHolder vh, DownLoadTask task){
		try {
			// Exceptions from bind, including one caused by a null holder, are caught so a single
			// bad row does not break list rendering.
			DownloadItemHelper.bind(context,vh,task);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Positions map one to one.
	 */
	public int toPosition(int flipperPosition) {

		return flipperPosition;
	}

	public int countItems()
	{
		// A null list counts as zero rows.
		return items == null ? 0 : items.size();
	}



	public void releaseActivity(){
		activity = null;
	}


	public void setDeleteListener(ItemActionListener deleteListener)
	{

		this.deleteListener = deleteListener;
	}

	public void setClickListener(ItemClickListener clickListener)
	{

		this.clickListener = clickListener;
	}


	
	@Override
	public int getCount() {
		return countItems();
	}

	@Override
	public Object getItem(int position) {
		// Always returns null, so row data has to be read from items by index.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		try {
			// The inflater is recreated if it is null.
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}

			int id = 0;
			UploadItemHolder holder = null;
			if(uploadMode){
				id =  R.layout.listview_desk_upload_record_item;
	
			// Because the tag key is the layout id, a recycled view from the other layout has no
			// tag under this key and is inflated again rather than cast wrongly.
			if (convertView == null || convertView.getTag(id) == null) {
				convertView = inflater.inflate(id, parent, false);
				holder = new UploadItemHolder(convertView);

				// timeView is looked up only for the upload-record layout and set before tagging,
				// so reused holders keep it; in the other layout it stays null and the time block
				// is skipped.
				holder.timeView = (TextView) convertView.findViewById(R.id.timeView);
				convertView.setTag(id, holder);
			}else{
				holder = (UploadItemHolder) convertView.getTag(id);
			}
			}else{
				id = R.layout.listview_desk_game_download_item;
				if (convertView == null || convertView.getTag(id) == null) {
					convertView = inflater.inflate(id, parent, false);

					holder = new UploadItemHolder(convertView);

					convertView.setTag(id,holder);
				}else{
					holder = (UploadItemHolder) convertView.getTag(id);
				}
				
			}

			// A stale position makes items.get throw; the catch then returns the view without its
			// data bound.
			UploadItem item = items.get(position);
			DownLoadTask task = item.downloadTask;
			

			// 文件名
			holder.gameName.setText(item.fileName);

			// 文件大小
			if("-1".equals(item.fileSize)){
				// A size of "-1" shows the unknown string; any other value is parsed and formatted
				// by setFileSizeText, for example "2048" bytes.
				holder.sizeText.setText(R.string.unknown);
			}else{
				DownloadItemHelper.setFileSizeText(context, item.fileSize, holder.sizeText);
			}
			
			//时间
			if(holder.timeView!=null){
				String t = item.uploadTime;
				// A null uploadTime clears the field so a recycled row does not show an old time;
				// otherwise the time is inserted into the upload_time format string.
				holder.timeView.setText(t!=null?context.getString(R.string.upload_time, t):"");
			}
			

			bindDownloadState(holder, task);

			// A new listener is attached on every bind and captures this row's position, replacing
			// the listener left from the view's previous position.
			holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (clickListener != null) {
						clickListener.onItemClick(v,position);
					}


				}
			});
			
			// The delete icon is visible only in delete mode; INVISIBLE keeps its space in the
			// row.
			if(deleteMode){
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deleteListener != null) {
							deleteListener.onItemAction(v,position);
						}
					}
				});
			}else{
				holder.deleteView.setVisibility(View.INVISIBLE);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * 更新下载按钮/进度条状态
	 * 
	 * @param downloadid: 下载任务id
	 */
	public void updateDownloadProgress(long downloadid) {
		try {
			Logger.e(TAG, "adapter updateview: downid=" + downloadid);
			DownLoadTask task = null;
			int taskIndex = -1;

			// Linear search for the first item whose task has this downid; if none matches,
			// taskIndex stays -1.
			for (int i = 0; i < items.size(); i++) {
				UploadItem item = items.get(i);
				task = item.downloadTask;
				if (task == null)
					continue;

				if (task.downid == downloadid) {
					taskIndex = i;
					break;
				}
			}

			final int first = this.listView.getFirstVisiblePosition();
			// Turns the list index into a child of the visible window; for example, first visible
			// 5 and a match at 7 gives child 2. A row scrolled off screen, or no match (-1 minus
			// first), makes getChildAt return null, and that row is bound fresh the next time
			// getView runs.
			View convertView = this.listView.getChildAt(taskIndex - first);
			if (convertView == null) {
				return;
			}

			// getView 以布局id为key保存holder
			final Object tag = convertView.getTag(uploadMode
					? R.layout.listview_desk_upload_record_item
					: R.layout.listview_desk_game_download_item);
			// A row with no holder under the current mode's key is left alone.
			if (tag == null)
				return;

			UploadItemHolder vh = (UploadItemHolder) tag;
			// 更新进度条/状态文字描述/按钮背景/按钮文字
			Logger.e(TAG,"UploadFileAdapter 进度回调: 设置下载状态");
			// The whole download state is rebound, not only the progress bar.
			bindDownloadState(vh, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Adds the file name, size, delete icon and divider; timeView is filled in by getView only for
	 * the upload-record layout.
	 */
	static class UploadItemHolder extends DownloadItemHelper.DownloadViewHolder {
		/*--------------游戏item项----------------*/
		ImageView gameIcon;//游戏图标
		TextView gameName; //游戏名称
		TextView sizeText;//游戏大小
		ImageView deleteView;
		View lineView;
		TextView timeView;

		public UploadItemHolder(View convertView) {
			super(convertView);
			gameIcon = (ImageView) convertView.findViewById(R.id.gameIco);
			gameName = (TextView) convertView.findViewById(R.id.gameName);
			sizeText = (TextView) convertView.findViewById(R.id.sizeView);
			deleteView = (ImageView) convertView.findViewById(R.id.deleteView);
			lineView = convertView.findViewById(R.id.lineView);
		}
	}
}
