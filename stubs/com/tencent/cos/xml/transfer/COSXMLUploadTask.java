// Stand-in for Tencent COS (cos-android) COSXMLUploadTask: uploads one file with a single HTTP PUT of its body to endpoint/bucket/path, on its own thread.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The body is sent in one piece, so pause stops the transfer and resume sends the file again from
 * the start. A result that comes before a result listener is set is handed to the listener when it
 * is set. Nothing is reported after pause or cancel.
 */
public class COSXMLUploadTask {

    private final CosXmlSimpleService service;
    private final CosXmlRequest request;
    /**
     * This stub only keeps the upload ID and returns it from getUploadId, whereas the real SDK
     * uses a given upload ID to continue an earlier multipart upload; here each start sends the
     * whole file anew.
     */
    private final String uploadId;

    private volatile TransferState state = TransferState.WAITING;
    private volatile CosXmlProgressListener progressListener;
    private volatile TransferStateListener stateListener;
    private CosXmlResultListener resultListener;

    // Result waiting for a listener
    private CosXmlResult pendingResult;
    private CosXmlClientException pendingClientException;
    private CosXmlServiceException pendingServiceException;
    private boolean resultPending = false;

    private Thread worker;
    private HttpURLConnection connection;

    COSXMLUploadTask(CosXmlSimpleService service, String bucket, String cosPath, String srcPath, String uploadId) {
        this.service = service;
        this.request = new CosXmlRequest(bucket, cosPath, srcPath);
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public TransferState getTaskState() {
        return state;
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        this.progressListener = listener;
    }

    public void setTransferStateListener(TransferStateListener listener) {
        this.stateListener = listener;
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        boolean deliver;
        CosXmlResult result;
        CosXmlClientException clientException;
        CosXmlServiceException serviceException;
        synchronized (this) {
            resultListener = listener;
            deliver = listener != null && resultPending;
            result = pendingResult;
            clientException = pendingClientException;
            serviceException = pendingServiceException;
            if (deliver) {
                resultPending = false;
            }
        }
        if (deliver) {
            deliverResult(listener, result, clientException, serviceException);
        }
    }

    public void pause() {
        if (stopWorker()) {
            changeState(TransferState.PAUSED);
        }
    }

    public void resume() {
        synchronized (this) {
            if (state != TransferState.PAUSED && state != TransferState.FAILED) {
                return;
            }
        }
        start();
    }

    public void cancel() {
        stopWorker();
        changeState(TransferState.CANCELED);
    }

    synchronized void start() {
        if (service.isReleased()) {
            state = TransferState.CANCELED;
            return;
        }
        state = TransferState.WAITING;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                upload(Thread.currentThread());
            }
        }, "cos-upload");
        worker = thread;
        thread.start();
    }

    /**
     * Returns true when a transfer was running and is now stopped.
     */
    private boolean stopWorker() {
        HttpURLConnection conn;
        synchronized (this) {
            if (worker == null) {
                return false;
            }
            worker = null;
            conn = connection;
            connection = null;
        }
        if (conn != null) {
            conn.disconnect();
        }
        return true;
    }

    private synchronized boolean isCurrent(Thread thread) {
        return worker == thread;
    }

    private void changeState(TransferState newState) {
        state = newState;
        TransferStateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    private String buildUrl() {
        String endpoint = service.getConfig() != null ? service.getConfig().getEndpoint() : null;
        if (endpoint == null) {
            endpoint = "";
        }
        StringBuilder url = new StringBuilder(endpoint);
        appendSegment(url, request.bucket);
        appendSegment(url, request.cosPath);
        return url.toString();
    }

    private static void appendSegment(StringBuilder url, String segment) {
        if (segment == null || segment.length() == 0) {
            return;
        }
        boolean slashEnd = url.length() > 0 && url.charAt(url.length() - 1) == '/';
        boolean slashStart = segment.startsWith("/");
        if (slashEnd && slashStart) {
            url.append(segment.substring(1));
        } else if (slashEnd || slashStart) {
            url.append(segment);
        } else {
            url.append('/').append(segment);
        }
    }

    private void upload(Thread self) {
        File file = new File(request.srcPath);
        if (!file.isFile()) {
            finish(self, null, new CosXmlClientException(CosXmlClientException.IO_ERROR,
                    "file not found: " + request.srcPath, null), null);
            return;
        }
        changeState(TransferState.IN_PROGRESS);
        long total = file.length();
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            String url = buildUrl();
            conn = (HttpURLConnection) new URL(url).openConnection();
            synchronized (this) {
                if (worker != self) {
                    conn.disconnect();
                    return;
                }
                connection = conn;
            }
            // A file of any size goes out in this one PUT, whereas the real SDK switches to a
            // multipart upload for files above the size threshold set in its TransferConfig.
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            if (service.getSessionToken() != null) {
                conn.setRequestProperty("x-cos-security-token", service.getSessionToken());
            }
            in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[16 * 1024];
            long sent = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (!isCurrent(self)) {
                    return;
                }
                out.write(buffer, 0, n);
                sent += n;
                int percent = total > 0 ? (int) (sent * 100 / total) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    CosXmlProgressListener listener = progressListener;
                    if (listener != null) {
                        listener.onProgress(sent, total);
                    }
                }
            }
            if (total == 0) {
                CosXmlProgressListener listener = progressListener;
                if (listener != null) {
                    listener.onProgress(0, 0);
                }
            }
            out.close();
            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            if (code >= 200 && code < 300) {
                finish(self, new CosXmlResult(code, message, url), null, null);
            } else {
                finish(self, null, null, new CosXmlServiceException(code, message));
            }
        } catch (IOException e) {
            finish(self, null, new CosXmlClientException(CosXmlClientException.NETWORK_ERROR, e.getMessage(), e), null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void finish(Thread self, CosXmlResult result, CosXmlClientException clientException,
            CosXmlServiceException serviceException) {
        CosXmlResultListener listener;
        synchronized (this) {
            if (worker != self) {
                // paused or cancelled meanwhile
                return;
            }
            worker = null;
            connection = null;
            listener = resultListener;
            if (listener == null) {
                resultPending = true;
                pendingResult = result;
                pendingClientException = clientException;
                pendingServiceException = serviceException;
            }
        }
        changeState(result != null ? TransferState.COMPLETED : TransferState.FAILED);
        if (listener != null) {
            deliverResult(listener, result, clientException, serviceException);
        }
    }

    private void deliverResult(CosXmlResultListener listener, CosXmlResult result,
            CosXmlClientException clientException, CosXmlServiceException serviceException) {
        if (result != null) {
            listener.onSuccess(request, result);
        } else {
            listener.onFail(request, clientException, serviceException);
        }
    }
}
