package model;

import android.app.Activity;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.config.AppConstants;

import java.io.File;

/**
 * 上传项: 本地上传任务(由下载任务构造), 或服务端的上传记录(taskId, sha1, cosUrl ...);
 * downloadTask 为其下载任务, 记录未下载时为空
 */
public class UploadItem {

    public DownLoadTask downloadTask;
    public String fileName;
    public String displayName;
    // 文件大小(字节), 未知时为 "-1"
    public String fileSize;
    // 上传时间 "yyyy-MM-dd HH:mm"
    public String uploadTime;

    // 上传记录
    public String taskId;
    public String sha1;
    public String cosUrl;
    public String iconUrl;

    public UploadItem() {
    }

    public UploadItem(DownLoadTask task) {
        this.downloadTask = task;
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
