package model;

import android.app.Activity;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.config.AppConstants;

import java.io.File;

/**
 * 上传项: 本地的上传文件下载任务(task), 或服务端的上传记录(taskId, sha1, cosUrl ...)及其下载任务(downloadTask)
 */
public class UploadItem {

    // 本地任务
    public DownLoadTask task;
    public String fileName;
    public String fileSize;
    public String uploadTime;
    public String displayName;

    // 上传记录
    public String taskId;
    public String sha1;
    public String cosUrl;
    public String fileLen;
    public String iconUrl;
    public String createTime;
    public DownLoadTask downloadTask;

    public UploadItem() {
    }

    public UploadItem(DownLoadTask task) {
        this.task = task;
        this.fileName = task.gamename;
        this.displayName = task.gamename;
        this.fileSize = task.gameSize;
    }

    /**
     * The download task of an upload record; records are keyed by sha1, which their tasks keep as
     * icon url.
     */
    public static DownLoadTask findDownloadTask(Activity activity, String sha1) {
        if (AppConstants.downloadManager == null) {
            return null;
        }
        return AppConstants.downloadManager.getDownLoadTaskInfoByIconUrl(sha1);
    }

    /**
     * 下载保存路径: 下载目录/文件名
     */
    public static String getSavePath(UploadItem item) {
        return new File(AppConstants.DOWNLOAD_DIR_PATH, item.fileName).getAbsolutePath();
    }
}
