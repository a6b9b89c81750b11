/*
 * Static helpers that turn a DownLoadTask's numeric state into row UI and into actions.
 * handleClick sends a button press to the shared AppConstants.downloadManager to restart, pause or
 * resume, or it installs, launches or shows the file path. bind drives a row's views in two steps:
 * updateButtonState sets the button and progress bar, then updateLayoutVisibility sets the layout
 * and status text. For a failed task, that status text comes from the manager through
 * showFailReason. handleClick and updateButtonState branch on the same state values 1, 2, 4, 8 and
 * 16, so a new state has to be handled in both.
 */
package com.pelvevik.autorunmarket.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.myt.zeus.R;

/**
 * 下载/安装操作的工具集合类(静态方法类).
 * <p>
 * 提供下载相关的操作，包括:<br>
 * 1.下载按钮的逻辑处理<br>
 * 2.界面下载按钮的UI设置<br>
 */
public class DownloadItemHelper {
	/**
	 * Used only as the Logger.e tag when a required argument is null.
	 */
	private static final String TAG = "a";


	/**
	 * 界面下载/安装按钮的点击事件方法.
	 * <p>
	 * 通常情况下，在需要设置下载按钮点击事件的地方调用本方法即可。无需自己去
	 * 判断下载状态
	 * 
	 * @param activity: 当前Activity
	 * @param task: DownLoadTask实体类的引用
	 */
	public static void handleClick(Activity activity, DownLoadTask task)  {
		// Any exception from the manager, install or launch calls is caught and printed, so a
		// failed action leaves the UI unchanged and gives the user no feedback.
		try {
			
			if (activity == null || task == null) {
				Logger.e(TAG, "doDownloadClick has param is null");
				return;
			}

			// A state other than 1, 2, 4, 8 or 16 matches no branch, so a click in that state does
			// nothing.
			int currentState = task.state;
			
			if (16 == currentState) {
				// 下载失败: 重新下载
				AppConstants.downloadManager.reStartDownload(task.downid, task);
				
			} else if (2 == currentState) { 
				// 下载中: 暂停任务
				AppConstants.downloadManager.pauseDownload(task.downid);
				
				
			} else if (1 == currentState) {
				// 等待中: 暂停任务
				AppConstants.downloadManager.pauseDownload(task.downid);
				
				
			} else if (4 == currentState) { 
				// 已暂停: 恢复任务
				AppConstants.downloadManager.resumeDownload(task, task.downid);
				
				
			} else if (8 == currentState) { 
				// 下载已经完成
				if (task.isApkFile()) {
					// A finished APK opens the app if its package is already installed and
					// otherwise starts installation; any other file only shows its fileName in an
					// info dialog.
					if (NetworkUtils.isAppInstalled(activity, task.gamepack)) {
						// 已经安装
						NetworkUtils.launchApp(activity, task.gamepack);
					} else {
						// 开始安装
						task.install(activity);
					}
				} else {
					// 显示文件路径
					DialogUtils.showInfoDialog(activity, "文件路径", task.fileName, null);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the download manager for the failure reason of task.downid and writes the matching
	 * string into stateDesc; a null task writes nothing, and a null stateDesc is skipped by
	 * setTextRes.
	 */
	public static void showFailReason(DownLoadTask task, TextView stateDesc) {
		if(task!=null){
			try {
				int error = AppConstants.downloadManager.getReason(task.downid);
				// Code 1000 and every code not listed here fall through to the generic
				// unknown-failure string.
				switch(error){
				case 1001: // 文件错误
					setTextRes(stateDesc,R.string.download_fail_error_file_error);
					break;
				case 1007: // 设备未找到
					setTextRes(stateDesc,R.string.download_fail_error_device_not_found);
					break;
				case 1006: // 空间不足
					setTextRes(stateDesc,R.string.download_fail_error_space);
					break;
				case 1009: // 文件已存在
					setTextRes(stateDesc,R.string.download_fail_error_file_already_exists);
					break;

				case 1000: // 未知错误
				default:
					setTextRes(stateDesc,R.string.download_fail_unknown);
					break;
				}
				
				
			} catch (Exception e) {
				// If getReason throws, stateDesc keeps whatever text it already had.
				e.printStackTrace();
			}
		}
	}


	/**
	 * A resId of -1 counts as no resource, so the view keeps its current text.
	 */
	private static void setTextRes(TextView tv,int resId){
		if(tv!=null&&resId!=-1){
			tv.setText(resId);
		}
	}

	/**
	 * Same null guard as setTextRes for a plain string: a null text leaves the previous text in
	 * place.
	 */
	private static void setTextSafe(TextView tv,String text){
		if(tv!=null&&text!=null){
			tv.setText(text);
		}
	}

	/**
	 * 根据下载状态，设置UI上下载按钮的显示内容.
	 * 
	 * @param context: 当前组件(Activity/View等)，如果不能提供，则提供：<br>
	 * 	1. getApplicationContext()的返回对象<br>
	 * 	2. getContext()的返回对象<br>
	 * 
	 */
	public static void updateButtonState(Context context, TextView button, ProgressBar progress, DownLoadTask downloadTask)  {
		
		// Exceptions are caught and printed, which leaves the views in whatever partial state was
		// set before the failure.
		try {
			if (context == null || button == null
					|| progress == null ) {
				Logger.e(TAG, "setDownloadState has param is null");
				return;
			}

			// With no task, the button is reset to the initial download look; this also clears
			// state left on a recycled row.
			if (downloadTask == null) {
				/** 无下载任务 */
				button.setText(R.string.download);
				button.setBackgroundResource(R.drawable.listview_desk_download_button_no_task_bg);
				button.setTextColor(context.getResources().getColor(R.color.white));
				progress.setVisibility(View.GONE);
				return;
			}

			// Each handled state sets the text, background and text color together and then
			// returns; an unhandled state leaves all three views as an earlier bind left them.
			int currentState =downloadTask.state;

			/** 下载中(等待/进行)的处理逻辑         */
			if (currentState == 1
					|| currentState == 2) {
			
				/** 显示进度条 */
				progress.setVisibility(View.VISIBLE);
				// The bar gets getDownloadProgress directly; its maximum is not set here, so it
				// keeps whatever the layout defines.
				progress.setProgress(downloadTask.getDownloadProgress());
				button.setText(R.string.download_pause);
				button.setBackgroundResource(R.drawable.listview_desk_download_button_has_task_bg);
				button.setTextColor(context.getResources().getColor(R.color.white));
			
				return;
			}
			
			
			/** 暂停状态的处理逻辑 */
			if (currentState == 4) {
				/** 显示进度条 */
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(downloadTask.getDownloadProgress());
			
				
				button.setText(R.string.download_again);
				button.setBackgroundResource(R.drawable.listview_desk_download_button_has_task_bg);
				button.setTextColor(context.getResources().getColor(R.color.white));
				return;
			}

			
			/** 已经下载成功    */
			if (currentState == 8) {
				
				/** 隐藏进度条 */
				progress.setVisibility(View.INVISIBLE);
				
				/** 判断软件是否已经安装 */
				button.setBackgroundResource(R.drawable.listview_desk_download_button_open_bg);
				// The bar was hidden with INVISIBLE above so it keeps its space, whereas the
				// no-task and failed cases use GONE.
				button.setTextColor(context.getResources().getColor(R.color.download_state_open_font_color));
					
					// The label matches what handleClick does for state 8: open when installed,
					// install otherwise, and view for non-APK files.
					if (downloadTask.isApkFile()) {
						if(NetworkUtils.isAppInstalled(context, downloadTask.gamepack)){
							button.setText(R.string.button_open);
						}else{
							button.setText(R.string.button_install);
						}
					} else {
						button.setText(R.string.button_look);
					}
				
				return;
			}

			/** 下载失败的处理逻辑  */
			if (currentState == 16) {
				/** 隐藏进度条 */
				progress.setVisibility(View.GONE);
				// The failure reason itself is written separately, by updateLayoutVisibility into
				// the status text.
				button.setText(R.string.fail);
				button.setBackgroundResource(R.drawable.listview_desk_download_button_no_task_bg);
				button.setTextColor(context.getResources().getColor(R.color.white));
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	

	/** 引用静态类
	 * 
	 * 显示下载状态的按钮及进度条
	 *
	 */
	public static class DownloadViewHolder {
		public View downloadLayout;// 下载view
		public ProgressBar progressBar;// 进度条
		public TextView stateText; // 下载状态
		/**
		 * Package-private and set only by the View constructor; bind passes it to
		 * updateLayoutVisibility as the status or failure text.
		 */
		TextView stateDescText;
		/**
		 * Leaves every view null, so bind would log and return in updateButtonState and then hit
		 * the caught exception in updateLayoutVisibility.
		 */
		public DownloadViewHolder() {
		}
		
		
		/**
		 * Each lookup returns null when the inflated layout lacks that id; the helper methods skip
		 * or catch null views.
		 */
		public DownloadViewHolder(View convertView){
			downloadLayout = convertView.findViewById(R.id.downloadLay);
			progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			stateText = (TextView) convertView.findViewById(R.id.downloadState);
			stateDescText = (TextView) convertView.findViewById(R.id.stateDesView);
		}
		
	}


	/**  下载项 引用静态类
	 *
	 */
	static class GameViewHolder extends DownloadViewHolder {
		/*--------------游戏item项----------------*/
		ImageView gameIcon; //游戏图标
		TextView gameName; //游戏名称
		TextView sizeText;//游戏大小
		View lineView;

		/**
		 * Adds the icon, name, size and divider lookups on top of the base download views.
		 */
		public GameViewHolder(View convertView) {
			super(convertView);
			gameIcon = (ImageView) convertView.findViewById(R.id.gameIco);
			gameName = (TextView) convertView.findViewById(R.id.gameName);
			sizeText = (TextView) convertView.findViewById(R.id.sizeView);
			lineView = convertView.findViewById(R.id.lineView);
		}
	}


	
	


	/**
	 * 根据游戏总大小数值,设置显示游戏大小 
	 * @param gameSize 游戏文件大小
	 */
	public static void setFileSize(Context context, long gameSize, TextView sizeText) {
		if(sizeText!=null) {
			// formatFileSize turns the byte count into a short human-readable string with a unit,
			// based on the given context.
			sizeText.setText(Formatter.formatFileSize(context, gameSize)); //格式化 文件大小
		}
	}


	/** 设置游戏项大小
	 * 
	 * @param fileSize ：游戏总大小
	 * @param textView: 显示游戏总大小的文本控件
	 */
	public static void setFileSizeText(Context context, String fileSize,TextView textView) {
		// A null or empty string clears the text; a non-numeric string makes Long.parseLong throw
		// NumberFormatException to the caller.
		if(!TextUtils.isEmpty(fileSize)){
			setFileSize(context, Long.parseLong(fileSize), textView);
		}else{
			textView.setText("");
		}
	}


	/**
	 * 更新布局显示状态
	 * @param layout 下载布局
	 * @param tv 状态描述文本
	 * @param task 下载任务
	 */
	static private void updateLayoutVisibility(Context context, View layout, TextView tv, DownLoadTask task) {
		// Every branch makes the layout VISIBLE, so the task state only decides what tv shows.
		try {
			if (task == null) {
				layout.setVisibility(View.VISIBLE);
			} else {
				if( 8 == task.state) {
					
					if (task.isApkFile()) {
						layout.setVisibility(View.VISIBLE);
					} else {
						layout.setVisibility(View.VISIBLE);
					}

				} else if( 16 == task.state){
					layout.setVisibility(View.VISIBLE);
					// A failed task shows its reason and returns before the clearing below, which
					// would otherwise wipe that reason.
					showFailReason(task, tv);
					return;
				} else{
					layout.setVisibility(View.VISIBLE);
				}
			}
			// All other cases, including a null task, clear tv so a recycled row does not keep an
			// old failure reason.
			tv.setText("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * The button and progress bar are set first, then the layout and status text; bind itself
	 * catches nothing, so a null vh throws to the caller.
	 */
	public static void bind(Context context, DownloadViewHolder vh,
			DownLoadTask task) {
		
		updateButtonState(context,vh.stateText,vh.progressBar,task);
		updateLayoutVisibility(context,vh.downloadLayout,vh.stateDescText,task);
		
	}
}
