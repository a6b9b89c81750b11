// Stand-in for the com.download.manager library's CompleteReceiver: hands the "download complete" broadcast to the manager.
package com.download.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the app for {@link DownloadManagerPro#ACTION_DOWNLOAD_COMPLETE}; tells the page
 * that listens to the manager which task finished.
 */
public class CompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long downid = intent.getLongExtra(DownloadManagerPro.EXTRA_DOWNLOAD_ID, -1);
        DownloadManagerPro manager = DownloadManagerPro.getInstance();
        if (manager != null && downid != -1) {
            manager.notifyComplete(downid);
        }
    }
}
