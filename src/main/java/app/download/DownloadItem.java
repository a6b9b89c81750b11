/*
 * Wraps download tasks with a selection flag and offers static helpers to wrap a task list, count
 * the selected items and collect them. downedSize is copied from the task when the item is built
 * and is not refreshed afterwards.
 */
package app.download;

import com.download.manager.DownLoadTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadItem {

    public DownLoadTask task;

    // 是否选中
    public boolean selected;

    // 已下载的大小
    public long downedSize;

    public DownloadItem(DownLoadTask task) {
        this.task = task;
        this.selected = false;
        // A null task gives downedSize 0 instead of failing.
        this.downedSize = null == this.task ? 0 : this.task.downedSize;
    }

    public DownloadItem(DownLoadTask task, boolean selected) {
        this.task = task;
        this.selected = selected;
        this.downedSize = null == this.task ? 0 : this.task.downedSize;
    }

    /**
     * Returns a new list of the selected items in input order, or null for null input. A null
     * element throws inside the loop, and the caught exception also leads to null.
     */
    public static List<DownloadItem> filterSelected(List<DownloadItem> list) {

        if (null != list) {
            try {

                List<DownloadItem> selectedItemList = new ArrayList<DownloadItem>();

                for (DownloadItem downloadItem : list) {
                    if (downloadItem.selected) {
                        selectedItemList.add(downloadItem);
                    }
                }
                return selectedItemList;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static int countSelected(List<DownloadItem> list) {
        int selectedCount = 0;

        if (null != list) {
            try {
                // If a null element throws here, the count gathered up to that point is returned.
                for (DownloadItem downloadItem : list) {
                    if (downloadItem.selected) {
                        selectedCount++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return selectedCount;
    }

    /**
     * Null entries in tasks are still wrapped, each with downedSize 0. A null list gives null.
     */
    public static List<DownloadItem> wrapTasks(List<DownLoadTask> tasks) {
        if (null != tasks) {
            try {
                List<DownloadItem> downloadItemList = new ArrayList<DownloadItem>();

                for (DownLoadTask task : tasks) {
                    downloadItemList.add(new DownloadItem(task));
                }
                return downloadItemList;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
