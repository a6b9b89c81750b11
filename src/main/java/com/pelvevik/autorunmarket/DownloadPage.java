package com.pelvevik.autorunmarket;

/**
 * 下载和分享游戏的3个页面
 * 
 */
public interface DownloadPage {

	/**
	 * Fragment可见性发生改变
	 * @param isVisible true 可见 false 不可见
	 */
	public void onFragmentVisibilityChanged(boolean isVisible);
	
	public void onDownloadProgress(long downId);

	public void onDownloadComplete(long downId);
}
