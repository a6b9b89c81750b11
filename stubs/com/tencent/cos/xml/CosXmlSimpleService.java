// Stand-in for Tencent COS (cos-android) CosXmlSimpleService: holds the service settings and the session token, and the uploads started through it.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.transfer.COSXMLUploadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The transfers made through a TransferManager on this service are registered here, so
 * cancelAll and release can stop them.
 */
public class CosXmlSimpleService {

    private final Context context;
    private final CosXmlServiceConfig config;
    private final String sessionToken;
    private final List<COSXMLUploadTask> tasks = new ArrayList<COSXMLUploadTask>();
    private boolean released = false;

    public CosXmlSimpleService(Context context, CosXmlServiceConfig config, String sessionToken) {
        this.context = context;
        this.config = config;
        this.sessionToken = sessionToken;
    }

    public CosXmlServiceConfig getConfig() {
        return config;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    public synchronized void addTask(COSXMLUploadTask task) {
        tasks.add(task);
    }

    /**
     * Cancels every transfer started on this service.
     */
    public void cancelAll() {
        List<COSXMLUploadTask> copy;
        synchronized (this) {
            copy = new ArrayList<COSXMLUploadTask>(tasks);
            tasks.clear();
        }
        for (COSXMLUploadTask task : copy) {
            task.cancel();
        }
    }

    /**
     * Cancels every transfer; the service takes no new ones afterwards.
     */
    public void release() {
        synchronized (this) {
            released = true;
        }
        cancelAll();
    }
}
