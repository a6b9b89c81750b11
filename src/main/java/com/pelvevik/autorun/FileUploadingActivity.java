/*
 * Uploads one local file, either a script or an app package, to cloud object storage and reports
 * the outcome to the app server. onCreate reads the intent, then takes one of two paths: app
 * uploads outside a batch first ask the server about a free-stream upload, and every other upload
 * goes straight to the upload-state query. The state query can finish at once (the server already
 * has the file), ask for a signature and start a COS transfer, or report that space is short.
 * Worker threads post message codes to uploadHandler, which is built around this page as its
 * MessageListener, and handleMessage drives the dialogs and the next step. The steps share several
 * fields: uploadInfo, requestParams, uploadTask, the uploadStarted/uploadFinished flags and
 * uploadCancelled, which is guarded by the page's lock.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.AppItem;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.FileUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.cos.xml.transfer.TransferState;
import com.tencent.cos.xml.transfer.TransferStateListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * 文件上传页(脚本文件和应用)
 */
public class FileUploadingActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageListener {
    private static final String LOG_TAG = FileUploadingActivity.class.getSimpleName();

    /**
     * Request code that start() passes to startActivityForResult, so the calling activity can
     * match this page's result in onActivityResult.
     */
    public static final int REQUEST_CODE = 101;

    /**
     * Extra keys are written by start() and read back by readIntentExtras; both sides must use the
     * same constants.
     */
    protected static final String KEY_FILE_PATH = "intent_file_path";
    protected static final String KEY_FILE_NAME = "intent_file_name";
    protected static final String KEY_DEVICE_ID = "intent_device_id";
    /**
     * start() fills this key from AppItem.isSystemApp, so a true value here means the name is sent
     * as-is and no extension is appended.
     */
    protected static final String KEY_FILE_IS_SCRIPT = "intent_file_is_script";
    //应用包名
    protected static final String KEY_APK_PACKAGE = "intent_apk_package";
    //应用版本号
    protected static final String KEY_APK_VERSION = "intent_apk_version";

    /**
     * Static because the static postResultReport posts these codes to whatever handler it is
     * given; the values 10 and 11 do not clash with the instance codes 1 to 8 and 12 to 18.
     */
    private static final int MSG_RESULT_REPORTED = 10;
    private static final int MSG_RESULT_REPORT_FAILED = 11;

    /**
     * Result code set only when the signature request answers 2025; every other exit from the page
     * uses Activity.RESULT_OK.
     */
    public static final int RESULT_UPLOAD_DONE = 101;

    //腾讯对象存储服务实例
    private CosXmlSimpleService cosService = null;
    /**
     * A new TransferManager is built for each startCosUpload call, on top of the shared
     * cosService.
     */
    private TransferManager transferManager = null;
    /**
     * Both listeners are created once in initCosService and attached to every upload task created
     * afterwards.
     */
    private CosXmlProgressListener progressListener = null;
    private CosXmlResultListener resultListener = null;

    /**
     * Rebuilt by each requestUploadState call and then reused unchanged by requestUploadSign. The
     * space-shortage path also reads it later, so it must not be cleared between the state query
     * and the signature request.
     */
    private Map<String, String> requestParams = null;

    /**
     * Sent to the server as "tid" in the state, result and free-stream requests.
     */
    private String deviceId = null;//设备ID
    private String filePath = null;//文件路径
    private String fileName = null;//上传显示的文件名称
    /**
     * Read once from File.length in readIntentExtras; used as file_size and for the 500 MB switch
     * in the loading text.
     */
    private long fileSize = 0;//文件大小
    /**
     * Computed lazily on the first state query and kept, so repeated queries on the same page do
     * not hash the file again.
     */
    private String fileMd5 = null;//文件MD5

    /**
     * Set only when the intent carries KEY_APK_PACKAGE; a non-empty apkPackage is what sends
     * onCreate down the free-stream check.
     */
    private String apkVersion = null;//应用版本号
    private String apkPackage = null;//应用包名

    private boolean isScriptFile = false;//判断是否是脚本文件

    //上传任务信息
    private CosUpload.UploadTaskInfo uploadInfo = null;

    //----------------------------上传流程相关标识---------------------------------------------
    private boolean uploadStarted = false;//传输是否开始
    /**
     * uploadStarted and uploadFinished together decide what back does: started but not finished
     * means cancel and report, and any other combination just closes the page.
     */
    private boolean uploadFinished = false;//传输是否完成

    /**
     * Assigned by the upload worker while it holds the page lock, and set back to null on success
     * and on cancel. The resume dialogs read it to choose between resuming and starting over.
     */
    private COSXMLUploadTask uploadTask = null;//上传任务
    //取消后不再创建上传任务，读写时持有本页面的锁
    private boolean uploadCancelled = false;

    //------------------------文件指纹相关参数---------------------------------------------
    private String fingerprintSalt = "FINGERPRINT_SALT_PLACEHOLDER";//文件指纹相关数据参数
    private int largeFileThreshold = 100 * 1024 * 1024;//大文件阈值
    private int sampleOffset = 50 * 1024 * 1024;//抽样点起始偏移量

    //批量上传ID列表
    private List<String> batchIds = null;

    //------------------------上传结果汇报&重试相关---------------------------------------
    private static List<String> pendingBatchIds = null;//启动页面时传入的批量上传ID列表

    //------------------------上传进度监听相关---------------------------------------
    private TextView progressTextView = null;//显示上传进度
    private ProgressBar uploadProgressBar = null;//上传进度条
    private TextView headTitleView = null;
    private View headBackView = null;
    private TextView fileNameView = null;//显示文件名称
    private View uploadSuccView = null;//上传成功
    private View cancelUploadView = null;//取消上传

    //上传成功
    private final int msgUploadSucc = 1;
    //上传失败
    private final int msgUploadFail = 2;
    //上传进度
    private final int msgUploadProgress = 3;
    private final int msgReserved = 4;
    //获取上传签名成功
    private final int msgSignReady = 5;
    //获取上传签名失败
    private final int msgSignFail = 6;
    //获取上传签名返回2025
    private final int msgSignRefused = 7;
    //查询上传状态失败
    private final int msgStateFail = 8;

    //查询上传状态时提示空间不足，确认后再获取签名
    private final int msgNoSpace = 12;

    //免费流量上传相关

    //可使用免费流量上传，msg.obj为提示文本
    private final int msgFreeUploadAvailable = 13;

    //不满足免费流量上传条件
    private final int msgFreeUploadUnavailable = 14;

    //检查免费流量上传失败
    private final int msgCheckFreeUploadFail = 15;

    //使用免费流量上传成功
    private final int msgFreeUploadSucc = 16;

    //免费流量上传空间容量不足
    private final int msgFreeUploadNoSpace = 17;

    //调用免费流量上传失败
    private final int msgFreeUploadFail = 18;

    /**
     * Every worker thread and COS listener in this class sends its result codes here, and they are
     * processed in handleMessage.
     */
    private WeakHandler uploadHandler = new WeakHandler(this);

    /**
     * Replaced by each showLoading call and dismissed by the message that ends that step. Only the
     * latest loading dialog is held here.
     */
    private AlertDialog progressDialog = null;//进度弹出框
    /* 退出时提示框 */
    private AlertDialog exitDialog = null;
    /* 上传失败等提示框 */
    private AlertDialog noticeDialog = null;

    /**
     * 请求上传签名接口
     */
    private void requestUploadSign(final Map<String, String> params) {
        // Runs off the UI thread, called from the requestUploadSignNoSpace runnable and from the
        // state-query thread, and reports back only through uploadHandler.
        try {
            // The signature is computed over the same parameter map and appended as a last "_sign"
            // parameter. Any change to params after signing would make the two disagree.
            String uploadUrl = AppConstants.getServerUrl() + AppConstants.UPLOAD_SIGN_PATH;
            String url = uploadUrl + NetworkUtils.buildQuery(params, null) + "&_sign=" + NetworkUtils.getSign(params,
                    AppConstants.SIGN_KEY, "#");
            Logger.log(LOG_TAG, "upload request url=" + uploadUrl);
            String data = NetworkUtils.decodeData(NetworkUtils.httpGet(url));
            Logger.log(LOG_TAG, "upload request data=" + data);
            if (data != null) {
                JSONObject jsonObject = new JSONObject(data);
                String code = JsonUtils.getString("code", jsonObject);
                // Code 200 fills a fresh uploadInfo with the storage credentials and target path.
                // uploadInfo is assigned before msgSignReady is sent, so the handler finds it set.
                if ("200".equals(code)) {
                    JSONObject jsonData = JsonUtils.getJSONObject("data", jsonObject);
                    uploadInfo = new CosUpload.UploadTaskInfo();
                    uploadInfo.appId = JsonUtils.getString("appid", jsonData);
                    uploadInfo.bucket = JsonUtils.getString("bucket", jsonData);
                    uploadInfo.token = JsonUtils.getString("token", jsonData);
                    uploadInfo.taskId = JsonUtils.getString("taskid", jsonData);
                    uploadInfo.path = JsonUtils.getString("path", jsonData);
                    uploadInfo.expireTime = JsonUtils.getString("expiretime", jsonData);
                    uploadInfo.region = JsonUtils.getString("region", jsonData);
                    uploadHandler.sendEmptyMessage(msgSignReady);
                    return;
                } else if ("2025".equals(code)) {
                    Message msg = uploadHandler.obtainMessage();
                    msg.what = msgSignRefused;
                    msg.obj = JsonUtils.getString("msg", jsonObject);
                    uploadHandler.sendMessage(msg);
                    return;
                } else {
                    // Any other code shows the server text through msgSignFail and also passes the
                    // code to UserInfo.handleErrorCode.
                    Message msg = uploadHandler.obtainMessage();
                    msg.what = msgSignFail;
                    msg.obj = JsonUtils.getString("msg", jsonObject);
                    uploadHandler.sendMessage(msg);
                    UserInfo.handleErrorCode(FileUploadingActivity.this, code);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the response is null or parsing throws; msgSignFail then has no text,
        // and the toast falls back to upload_error.
        uploadHandler.sendEmptyMessage(msgSignFail);
    }

    /**
     * 请求上传签名（云盘空间不足情况）
     */
    private void requestUploadSignNoSpace() {
        // 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int. A file at or above
        // that size gets the longer-wait loading text.
        if (fileSize >= 500 * 1024 * 1024) {
            progressDialog = DialogUtils.showLoading(FileUploadingActivity.this, R.string.file_too_big_please_wait);
        } else {
            progressDialog = DialogUtils.showLoading(FileUploadingActivity.this, R.string.please_wait);
        }
        // Uses the map the preceding state query built; this path is entered only from the
        // msgNoSpace dialog, which follows such a query.
        final Map<String, String> params = requestParams;
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                Logger.log(LOG_TAG, "getUploadSignWithNoSpace");
                requestUploadSign(params);
            }
        });
    }

    //初始化腾讯COS服务
    private void initCosService() {
        try {
            // Needs uploadInfo from a successful signature response, so it may only run after
            // msgSignReady. The upload worker calls it lazily, and the service it creates is kept
            // across retries.
            cosService = CosUpload.CosServiceFactory.createService(getApplicationContext(), uploadInfo.appId,
                    uploadInfo.region, uploadInfo.token);
            progressListener = new CosXmlProgressListener() {
                @Override
                public void onProgress(long complete, long target) {
                    Logger.log(LOG_TAG, "complete=" + complete + ", target=" + target + ",percent=" + (100 *
                            complete / target));
                    // Float division gives the percent; for example, complete = 512 and target =
                    // 2048 give 100 * 512 / 2048.0 = 25.
                    int percent = (int) (100 * complete / (target * 1.0f));
                    Logger.log(LOG_TAG, "upload progress =" + percent + "% , sendSize=" + complete + " ,totalSize="
                            + target);
                    if (uploadHandler != null) {
                        // Each progress callback becomes one msgUploadProgress message, with the
                        // percent in arg1.
                        Message msg = uploadHandler.obtainMessage();
                        msg.what = msgUploadProgress;
                        msg.arg1 = percent;
                        uploadHandler.sendMessage(msg);
                    }
                }
            };
            resultListener = new CosXmlResultListener() {
                @Override
                public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                    Logger.log(LOG_TAG, "upload succ ");
                    if (uploadHandler != null) {
                        Message msg = uploadHandler.obtainMessage();
                        // arg1 = 0 marks a real COS transfer, so handleMessage goes on to report
                        // the result. The state-query path sends the same code with arg1 = 1.
                        msg.what = msgUploadSucc;
                        msg.arg1 = 0;
                        uploadHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onFail(CosXmlRequest request, CosXmlClientException clientException,
                                   CosXmlServiceException serviceException) {
                    Logger.log(LOG_TAG, "upload fail");
                    if (uploadHandler != null) {
                        // msgUploadFail leads to the resume dialog or, without a network, the
                        // no-network dialog. Both let the user continue or cancel.
                        uploadHandler.sendEmptyMessage(msgUploadFail);
                    }
                    if (clientException != null) {
                        Logger.log(LOG_TAG, "upload fail code=" + clientException.errorCode + ",error=" + clientException
                                .getMessage());
                    }
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开始COS文件上传
    private void startCosUpload(final boolean isReUpload) {
        // Called on the UI thread from handleMessage and the dialog callbacks; the view and
        // progress reset happen there before the worker starts.
        cancelUploadView.setVisibility(View.VISIBLE);
        updateProgress(0);
        // The flags are set here on the calling thread before the worker starts, so from now on
        // back cancels and reports.
        uploadStarted = true;
        uploadFinished = false;

        // The COS setup runs on a new thread. Its results arrive only through the listeners
        // attached below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cosService == null) {
                        initCosService();
                    }
                    // Cancelling everything on the service and any earlier task before building a
                    // new one means a restart from a failure dialog does not leave two transfers
                    // writing to the same path.
                    cosService.cancelAll();
                    if (uploadTask != null) {
                        uploadTask.cancel();
                    }
                    TransferConfig transferConfig = new TransferConfig.Builder().build();
                    transferManager = new TransferManager(cosService, transferConfig);
                    String cosPath = uploadInfo.path;
                    Logger.log(LOG_TAG, "cosPath=" + cosPath);
                    // Shares the page lock with cancelUploadTask. If the cancel ran first, no task
                    // is created. If it runs later, it finds this task in uploadTask and cancels
                    // it.
                    synchronized (FileUploadingActivity.this) {
                        if (uploadCancelled) {
                            return;
                        }
                        uploadTask = transferManager.upload(uploadInfo.bucket, cosPath, filePath, null);
                    }
                    Logger.log(LOG_TAG, "task id=" + uploadTask.getUploadId() + " ,task state=" + uploadTask
                            .getTaskState());
                    //设置上传进度监听
                    uploadTask.setCosXmlProgressListener(progressListener);
                    //设置上传结果监听
                    uploadTask.setCosXmlResultListener(resultListener);
                    uploadTask.setTransferStateListener(new TransferStateListener() {
                        @Override
                        public void onStateChanged(TransferState state) {
                            Logger.log(LOG_TAG, "upload state change:" + state.name());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //暂停文件上传
    private void pauseUpload() {
        if (uploadTask != null) {
            uploadTask.pause();
        }
    }

    //取消上传任务
    private void cancelUploadTask() {
        // Cancels a running transfer, reports result "2" and closes the page.
        try {
            Logger.log(LOG_TAG, "cancelUploadTask");
            // The flag is set under the lock so that an upload worker which has not yet created
            // its task sees it and stops.
            synchronized (this) {
                uploadCancelled = true;
                if (uploadTask != null) {
                    uploadTask.cancel();
                    // Clearing the field makes a later resume dialog start a new upload rather
                    // than resume a cancelled task.
                    uploadTask = null;
                }
            }
            if (cosService != null) {
                cosService.cancelAll();
            }
            //汇报结果
            reportUploadResult(deviceId, uploadInfo.taskId, batchIdsJson());
            setResultWithFinish(Activity.RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //批量上传的ID列表
    private String batchIdsJson() {
        // Converts the batch ID list to JSON array text for the id_list parameter;
        // postResultReport leaves that parameter out when the text is empty.
        return HttpHelper.listToJsonArray(batchIds);
    }

    //文件指纹
    private String fileFingerprint(String path) {
        String mDigets = null;
        try {
            File mFile = new File(path);
            if (mFile.exists()) {
                RandomAccessFile rf = new RandomAccessFile(mFile, "r");
                String stData = null;
                stData = NetworkUtils.md5(fingerprintSalt);
                long dataLength = rf.length();
                String value = NetworkUtils.md5(String.valueOf(dataLength));
                if (dataLength <= 630) {
                    rf.close();
                    mDigets = value + NetworkUtils.fileMd5(path);
                } else {
                    //指纹值
                    //数据长度+指定位置md5+指定位置md5
                    byte[] firstByte = new byte[60];
                    rf.seek(300);
                    rf.read(firstByte, 0, 30);
                    rf.seek(dataLength - 30 * 11);
                    rf.read(firstByte, 30, 30);
                    mDigets = value + NetworkUtils.bytesMd5(firstByte);
                    if (dataLength >= largeFileThreshold) {
                        long seekStartLength = sampleOffset;
                        while (dataLength > largeFileThreshold) {
                            rf.seek(seekStartLength);
                            byte[] data = new byte[64];
                            byte[] dataTmp = stData.getBytes();
                            System.arraycopy(dataTmp, 0, data, 0, dataTmp.length);
                            rf.read(data, dataTmp.length, 32);
                            stData = NetworkUtils.bytesMd5(data);
                            dataLength -= largeFileThreshold;
                            seekStartLength += largeFileThreshold;
                        }
                    }
                    rf.close();
                }
                mDigets = NetworkUtils.md5(mDigets + stData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mDigets;
    }

    //查询文件上传状态
    private void requestUploadState() {
        // Resets the progress display and shows the loading dialog on the calling thread before
        // the query thread starts.
        updateProgress(0);
        progressDialog = DialogUtils.showLoading(FileUploadingActivity.this, fileSize >= 500 * 1024 *
                1024 ? R.string.file_too_big_please_wait : R.string.please_wait);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears the previous round's signature data, so only the response of this
                    // query can set uploadInfo again.
                    uploadInfo = null;
                    if (TextUtils.isEmpty(fileMd5)) {
                        fileMd5 = FileUtils.getFileMd5(filePath);
                    }
                    Logger.log(LOG_TAG, "file md5=" + fileMd5);
                    // The map is reused but emptied, so keys from an earlier round cannot reach
                    // the new query and its signature.
                    if (requestParams == null) {
                        requestParams = new HashMap<>();
                    } else {
                        requestParams.clear();
                    }
                    requestParams.put("token", AppConstants.getToken());
                    requestParams.put("uid", AppConstants.getUid());
                    requestParams.put("tid", deviceId);
                    String name;
                    //是否是脚本文件
                    if (isScriptFile) {
                        // The name is URL-encoded as UTF-8 before signing, so the signature covers
                        // the encoded value.
                        requestParams.put("filename", URLEncoder.encode(fileName, "utf-8"));
                        name = fileName;
                        Logger.log(LOG_TAG, "upload fileName=" + name);
                    } else {
                        name = fileName + filePath.substring(filePath.lastIndexOf("."));
                        Logger.log(LOG_TAG, "upload fileName=" + name);
                        requestParams.put("filename", URLEncoder.encode(name, "utf-8"));
                    }
                    requestParams.put("file_md5", fileMd5);
                    requestParams.put("file_size", String.valueOf(fileSize));
                    requestParams.put("_ts", String.valueOf(System.currentTimeMillis()));
                    requestParams.put("plat", AppConstants.PLAT);
                    String uploadUrl = AppConstants.getServerUrl() + AppConstants.UPLOAD_STATE_PATH;
                    String url = uploadUrl + NetworkUtils.buildQuery(requestParams, null) + "&_sign=" + NetworkUtils.getSign
                            (requestParams, AppConstants.SIGN_KEY, "#");
                    Logger.log(LOG_TAG, "get upload file state url=" + uploadUrl);
                    String data = NetworkUtils.decodeData(NetworkUtils.httpGet(url));
                    Logger.log(LOG_TAG, "get upload file state data=" + data);
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = JsonUtils.getString("code", jsonObject);
                        // Code 200 means the server needs no transfer. Only taskId is kept, and
                        // msgUploadSucc with arg1 = 1 shows the server text without a result
                        // report.
                        if ("200".equals(code)) {
                            JSONObject jsonData = JsonUtils.getJSONObject("data", jsonObject);
                            uploadInfo = new CosUpload.UploadTaskInfo();
                            uploadInfo.taskId = JsonUtils.getString("taskid", jsonData);
                            String msg = JsonUtils.getString("msg", jsonObject);
                            Logger.log(LOG_TAG, "upload file msg=" + msg);
                            Message tMsg = uploadHandler.obtainMessage();
                            tMsg.what = msgUploadSucc;
                            tMsg.arg1 = 1;
                            tMsg.obj = JsonUtils.getString("msg", jsonObject);
                            uploadHandler.sendMessage(tMsg);
                        } else if ("2031".equals(code)) {
                            Logger.log(LOG_TAG, "需要上传");
                            //获取上传签名并上传
                            requestUploadSign(requestParams);
                        } else if ("5050".equals(code)) {
                            //空间不足
                            Message msg = uploadHandler.obtainMessage();
                            msg.what = msgNoSpace;
                            msg.obj = JsonUtils.getString("msg", jsonObject);
                            uploadHandler.sendMessage(msg);
                        } else {
                            Message msg = uploadHandler.obtainMessage();
                            msg.what = msgStateFail;
                            msg.obj = JsonUtils.getString("msg", jsonObject);
                            uploadHandler.sendMessage(msg);
                            UserInfo.handleErrorCode(FileUploadingActivity.this, code);
                        }
                        // Any parsed response ends here. Only a null response or an exception
                        // reaches the generic msgStateFail below.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadHandler.sendEmptyMessage(msgStateFail);
            }
        }).start();
    }

    /**
     * 处理返回和取消
     */
    private void handleBackAction() {
        // uploadStarted becomes true only in startCosUpload, so before a transfer, and on the
        // free-stream path, back only closes the page with RESULT_OK.
        if (!uploadFinished && uploadStarted) {
            cancelUploadTask();
        } else {
            setResultWithFinish(Activity.RESULT_OK);
        }
    }

    //读取传递的Intent数据
    private void readIntentExtras() {
        // Fills the file and device fields that every later request uses, so it must run before
        // initViews and before the first server call.
        try {
            Intent intent = getIntent();
            deviceId = intent.getStringExtra(KEY_DEVICE_ID);
            filePath = intent.getStringExtra(KEY_FILE_PATH);
            File file = TextUtils.isEmpty(filePath) ? null : new File(filePath);
            // A missing path or missing file shows a toast and finishes the page.
            if (TextUtils.isEmpty(filePath) || !file.exists()) {
                Toast.makeText(getApplicationContext(), R.string.upload_file_no_exists, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            fileSize = file.length();
            // Without KEY_FILE_NAME, the file's own name on disk is shown and sent.
            if (intent.hasExtra(KEY_FILE_NAME)) {
                fileName = intent.getStringExtra(KEY_FILE_NAME);
            } else {
                fileName = file.getName();
            }
            isScriptFile = intent.getBooleanExtra(KEY_FILE_IS_SCRIPT, false);
            // The version is read only together with the package; both are sent to the free-stream
            // check.
            if (intent.hasExtra(KEY_APK_PACKAGE)) {
                apkPackage = intent.getStringExtra(KEY_APK_PACKAGE);
                apkVersion = intent.getStringExtra(KEY_APK_VERSION);
            }
            // Takes over the static list that start() left and clears the static, so a later
            // launch without batch IDs does not inherit this one.
            batchIds = pendingBatchIds;
            pendingBatchIds = null;
            if (batchIds != null) {
                Logger.log(LOG_TAG, "批量上传");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after readIntentExtras because it shows fileName. Missing views are caught here, and
     * updateProgress checks for null.
     */
    private void initViews() {
        try {
            /** 设置上传进度条相关 **/
            headTitleView = findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            fileNameView = findViewById(R.id.fileName);//文件名称
            progressTextView = findViewById(R.id.progressText);//上传显示的百分比值
            uploadProgressBar = findViewById(R.id.uploadBar);
            uploadSuccView = findViewById(R.id.uploadSucc);//上传成功
            cancelUploadView = findViewById(R.id.cancelUpload);//取消上传

            headTitleView.setText(R.string.uploading);
            headBackView.setOnClickListener(this);
            cancelUploadView.setOnClickListener(this);
            updateProgress(0);
            fileNameView.setText(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty list counts as no batch, and only a real batch stops the free-stream check
     * in onCreate.
     */
    private boolean hasPendingBatch() {
        return batchIds != null && batchIds.size() > 0;
    }

    /**
     * 上传结果汇报
     *
     * @param tid        设备ID
     * @param taskId     任务ID
     * @param id_list    批量上传ID列表
     */
    public static void reportUploadResult(String tid, String taskId, String id_list) {
        // Result code "2" is the cancel report. With no handler, the caller is never told whether
        // it arrived, and the request is retried up to six times.
        postResultReport(tid, taskId, "2", null, id_list);
    }

    /**
     * 上传结果汇报
     * @param tid 设备ID
     * @param taskId 任务ID
     * @param result 结果类型
     * @param handler 接收汇报结果，为空时不通知
     * @param id_list 批量上传ID列表
     */
    private static void postResultReport(final String tid, final String taskId, final String result, final Handler handler, final String id_list) {
        // Each call starts its own thread, and the thread holds no reference to the page, so a
        // cancel report can still be sent after the page closes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", AppConstants.getToken());
                    params.put("uid", AppConstants.getUid());
                    params.put("tid", tid);
                    params.put("taskid", taskId);
                    params.put("result", result);
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("plat", AppConstants.PLAT);
                    // id_list is sent only for batch uploads, since an empty text leaves it out of
                    // both the query and the signature.
                    if (!TextUtils.isEmpty(id_list)) {
                        params.put("id_list", id_list);
                    }
                    String uploadUrl = AppConstants.getServerUrl() + AppConstants.UPLOAD_RESULT_PATH;
                    String url = uploadUrl + NetworkUtils.buildQuery(params, null) + "&_sign=" + NetworkUtils.getSign(params,
                            AppConstants.SIGN_KEY, "#");
                    //无回调时多次重试
                    int retryNum = handler == null ? 6 : 1;
                    while (retryNum > 0) {
                        try {
                            Logger.log(LOG_TAG, "upload result report url=" + uploadUrl);
                            String data = NetworkUtils.decodeData(NetworkUtils.httpGet(url));
                            Logger.log(LOG_TAG, "upload result report data=" + data);
                            if (data != null) {
                                JSONObject jsonObject = new JSONObject(data);
                                String code = JsonUtils.getString("code", jsonObject);
                                // Only code 200 counts as reported. Any other code or a null
                                // response counts as a failed attempt.
                                if ("200".equals(code)) {
                                    Logger.log(LOG_TAG, "文件上传结果汇报成功 tryTimes=" + retryNum);
                                    if (handler != null) {
                                        handler.sendEmptyMessage(MSG_RESULT_REPORTED);
                                    }
                                    // The early return skips the failure message sent after the
                                    // loop.
                                    return;
                                }
                            }
                            Logger.log(LOG_TAG, "上传结果汇报失败 tryTimes=" + retryNum);
                            Thread.sleep(2000);
                            retryNum--;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An exception in one attempt uses up that attempt without the
                            // 2-second pause.
                            retryNum--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a caller that passed a handler hears of the failure; it gets
                // MSG_RESULT_REPORT_FAILED.
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_RESULT_REPORT_FAILED);
                }
            }
        }).start();
    }

    /**
     * 上传结果汇报
     *
     * @param isShowDialog 是否显示对话框
     */
    private void reportResultAndNotify(final boolean isShowDialog) {
        // Reports result "1" after a finished COS transfer, with one attempt whose outcome returns
        // as MSG_RESULT_REPORTED or MSG_RESULT_REPORT_FAILED. Further tries happen only when the
        // user presses retry in showFailDialog.
        if (isShowDialog) {
            progressDialog = DialogUtils.showLoading(FileUploadingActivity.this, R.string.please_wait);
        }
        postResultReport(deviceId, uploadInfo.taskId, "1", uploadHandler, batchIdsJson());
    }

    private void setResultWithFinish(int result) {
        Logger.log(LOG_TAG, "setResultWithFinish resultCode=" + result);
        setResult(result);
        finish();
    }

    /**
     * 更新上传进度(百分比)
     */
    private void updateProgress(int percent) {
        // The null checks let this run even if initViews failed to find the views.
        if (uploadProgressBar != null) {
            uploadProgressBar.setProgress(percent);
        }
        if (progressTextView != null) {
            progressTextView.setText(percent + "%");
        }
    }

    /**
     * 显示退出提示框
     */
    private void showExitDialog() {
        // The positive button calls handleBackAction, which, while a transfer runs, cancels it and
        // reports "2". The negative button only closes the dialog.
        exitDialog = DialogUtils.showConfirmDialog(FileUploadingActivity.this, R.string.notice, R.string.upload_exit, new DialogUtils
                .DialogCallback() {
            @Override
            public void onNegative(View v, AlertDialog dialog) {
                DialogUtils.dismiss(exitDialog);
            }

            @Override
            public void onPositive(View v, AlertDialog dialog) {
                handleBackAction();
                DialogUtils.dismiss(exitDialog);
            }
        });
    }

    /**
     * 显示结果汇报失败提示框（取消、重试汇报）
     */
    private void showFailDialog(int textId) {
        // Any earlier notice dialog is dismissed first, so noticeDialog refers to the one on
        // screen.
        DialogUtils.dismiss(noticeDialog);
        noticeDialog = DialogUtils.showConfirmDialog(FileUploadingActivity.this, R.string.notice, textId, new DialogUtils
                .DialogCallback() {
            @Override
            public void onNegative(View v, AlertDialog dialog) {
                DialogUtils.dismiss(noticeDialog);
                // Shown only after a finished upload, when uploadFinished is already true, so
                // cancelling here closes the page with RESULT_OK and sends no cancel report.
                handleBackAction();
            }

            @Override
            public void onPositive(View v, AlertDialog dialog) {
                DialogUtils.dismiss(noticeDialog);
                // Retry sends the result report again, with a loading dialog, and the answer comes
                // back through the handler.
                reportResultAndNotify(true);
            }
        });
        // The dialog cannot be dismissed by back or an outside tap, so the user has to pick cancel
        // or retry.
        noticeDialog.setCancelable(false);
        noticeDialog.setCanceledOnTouchOutside(false);
    }

    //上传失败弹出框（取消、继续上传）
    private void showResumeDialog(int textId) {
        DialogUtils.dismiss(noticeDialog);
        noticeDialog = DialogUtils.showConfirmDialog(FileUploadingActivity.this, R.string.notice, textId, new DialogUtils
                .DialogCallback() {
            @Override
            public void onNegative(View v, AlertDialog dialog) {
                DialogUtils.dismiss(noticeDialog);
                // With a transfer started and not finished, this cancel goes through
                // cancelUploadTask and reports "2".
                handleBackAction();
            }

            @Override
            public void onPositive(View v, AlertDialog dialog) {
                // Resumes the existing task when there is one. After a cancel, or when the worker
                // never created a task, it starts a new upload.
                if (uploadTask != null) {
                    uploadTask.resume();
                } else {
                    startCosUpload(true);
                }
                DialogUtils.dismiss(noticeDialog);
            }
        });
        noticeDialog.setCancelable(false);
        noticeDialog.setCanceledOnTouchOutside(false);
    }

    //无网络上传失败弹出框
    private void showNoNetworkDialog() {
        DialogUtils.dismiss(noticeDialog);
        // Same choices as the resume dialog, but with text about the missing network;
        // handleMessage picks it when NetworkUtils reports no network.
        noticeDialog = DialogUtils.showConfirmDialog(FileUploadingActivity.this, R.string.notice, R.string.upload_fail_no_network, new
                DialogUtils.DialogCallback() {
            @Override
            public void onNegative(View v, AlertDialog dialog) {
                DialogUtils.dismiss(noticeDialog);
                handleBackAction();
            }

            @Override
            public void onPositive(View v, AlertDialog dialog) {
                if (uploadTask != null) {
                    uploadTask.resume();
                } else {
                    startCosUpload(true);
                }
                DialogUtils.dismiss(noticeDialog);
            }
        });
        noticeDialog.setCancelable(false);
        noticeDialog.setCanceledOnTouchOutside(false);
    }

    //上传成功弹出框
    private void showSuccessDialog() {
        // Builds the same text as showMessageDialog(null); used after a successful result report.
        showMessageDialog("【" + fileName + "】 " + getString(R.string.upload_succ));
    }

    //显示提示消息，消息为空时显示上传成功
    private void showMessageDialog(String msg) {
        // A null message falls back to the success text. Confirming goes through handleBackAction,
        // which closes the page on every path that shows this dialog.
        if (msg == null) {
            msg = "【" + fileName + "】 " + getString(R.string.upload_succ);
        }
        AlertDialog dialog = DialogUtils.showNoticeDialog(FileUploadingActivity.this, getString(R.string.notice), msg, new
                DialogUtils.DialogClickListener() {
            @Override
            public void onConfirm(View v, AlertDialog dialog) {
                DialogUtils.dismiss(dialog);
                handleBackAction();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    //上传文件（脚本文件和应用公用）
    public static void start(Activity mActivity, AppItem item, String deviceId, List<String> batchIds) {
        // The AppItem fields map to the extras: path, name, and isSystemApp as the script flag.
        // Items with isSystemApp false also carry package and version, which makes them app
        // uploads.
        try {
            Intent intent = new Intent(mActivity, FileUploadingActivity.class);
            intent.putExtra(KEY_FILE_PATH, item.path);
            intent.putExtra(KEY_FILE_NAME, item.name);
            intent.putExtra(KEY_DEVICE_ID, deviceId);
            intent.putExtra(KEY_FILE_IS_SCRIPT, item.isSystemApp);
            if (!item.isSystemApp) {
                //应用
                intent.putExtra(KEY_APK_PACKAGE, item.packageName);
                intent.putExtra(KEY_APK_VERSION, item.version);
            }
            // The batch list is passed through a static field, not the intent, and
            // readIntentExtras collects it and clears the field. The page must be started only
            // through this method for the list to arrive.
            FileUploadingActivity.pendingBatchIds = batchIds;
            mActivity.startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //----------------------------- 免费流量上传相关---------------------------------
    //检查是否可以使用免费流量上传
    private void checkFreeUploadEligibility() {
        // Only app uploads outside a batch reach this check from onCreate; the answer comes back
        // as one of three message codes.
        progressDialog = DialogUtils.showLoading(this, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", AppConstants.getToken());
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("apk", apkPackage);
                    params.put("version", apkVersion);
                    params.put("plat", AppConstants.PLAT);
                    // The signature is computed before "_sign" is put into the map, so it covers
                    // only the five fields above. The request is a POST through ServerApi, not a
                    // signed GET.
                    params.put("_sign", NetworkUtils.getSign(params, AppConstants.SIGN_KEY, "#"));
                    String url = AppConstants.getServerUrl() + AppConstants.CHECK_FREE_UPLOAD_PATH;
                    String data = ServerApi.post(url, params);
                    Logger.log(LOG_TAG, "check free upload data=" + data);
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = JsonUtils.getString("code", jsonObject);
                        if ("200".equals(code)) {
                            JSONObject jsonData = JsonUtils.getJSONObject("data", jsonObject);
                            //result是否满足免费流量上传
                            boolean result = JsonUtils.getBoolean("result", jsonData);

                            Message msg = uploadHandler.obtainMessage();
                            if (result) {
                                msg.what = msgFreeUploadAvailable;
                                msg.obj = JsonUtils.getString("tips", jsonData);
                            } else {
                                msg.what = msgFreeUploadUnavailable;
                            }
                            uploadHandler.sendMessage(msg);
                        } else {
                            // A non-200 code shows the server text, and the message then falls
                            // through to handleBackAction, which closes the page.
                            Message msg = uploadHandler.obtainMessage();
                            msg.what = msgCheckFreeUploadFail;
                            msg.obj = JsonUtils.getString("msg", jsonObject);
                            uploadHandler.sendMessage(msg);
                            UserInfo.handleErrorCode(FileUploadingActivity.this, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadHandler.sendEmptyMessage(msgCheckFreeUploadFail);
            }
        });
    }

    //切换到免费流量上传函数
    private void startFreeStreamUpload() {
        // Sends only the token, device, package and timestamp, so no file bytes leave this client
        // on this path.
        progressDialog = DialogUtils.showLoading(this, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", AppConstants.getToken());
                    params.put("tid", deviceId);
                    params.put("_ts", String.valueOf(System.currentTimeMillis()));
                    params.put("apk", apkPackage);
                    params.put("plat", AppConstants.PLAT);
                    params.put("_sign", NetworkUtils.getSign(params, AppConstants.SIGN_KEY, "#"));
                    String url = AppConstants.getServerUrl() + AppConstants.FREE_UPLOAD_PATH;
                    String data = ServerApi.post(url, params);
                    Logger.log(LOG_TAG, "free upload data=" + data);
                    if (data != null) {
                        JSONObject jsonObject = new JSONObject(data);
                        String code = JsonUtils.getString("code", jsonObject);
                        if ("200".equals(code)) {
                            Message msg = uploadHandler.obtainMessage();
                            msg.what = msgFreeUploadSucc;
                            uploadHandler.sendMessage(msg);

                        } else if ("5079".equals(code)) {
                            Message msg = uploadHandler.obtainMessage();
                            msg.what = msgFreeUploadNoSpace;
                            uploadHandler.sendMessage(msg);
                        } else {
                            Message msg = uploadHandler.obtainMessage();
                            msg.what = msgFreeUploadFail;
                            msg.obj = JsonUtils.getString("msg", jsonObject);
                            uploadHandler.sendMessage(msg);
                            UserInfo.handleErrorCode(FileUploadingActivity.this, code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadHandler.sendEmptyMessage(msgFreeUploadFail);
            }
        });
    }


    //------------------------------- Android Logic Code -----------------------------------

    @Override
    public void handleMessage(Message msg) {
        try {
            // Background threads can post after the page has finished, so those messages are
            // dropped before they touch views or dialogs.
            if (NetworkUtils.isActivityFinished(this)) {
                return;
            }
            AlertDialog dialog;
            switch (msg.what) {
                case msgUploadSucc:
                    //上传成功
                    Logger.log(LOG_TAG, "上传成功");
                    DialogUtils.dismiss(progressDialog);
                    // Marking the upload finished first means later back presses close the page
                    // instead of cancelling. Clearing uploadTask stops the resume dialogs from
                    // resuming a finished task.
                    uploadFinished = true;
                    uploadTask = null;
                    updateProgress(100);
                    cancelUploadView.setVisibility(View.INVISIBLE);
                    uploadSuccView.setVisibility(View.VISIBLE);
                    // arg1 = 0 comes from the COS listener and needs a result report. arg1 = 1
                    // comes from the state query, whose server text is shown directly.
                    if (msg.arg1 == 0) {
                        reportResultAndNotify(true);
                        return;
                    }
                    showMessageDialog(msg.obj instanceof String ? msg.obj.toString() : null);
                    return;
                case msgUploadFail:
                    //上传失败
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        showResumeDialog(R.string.upload_fail2);
                        return;
                    }
                    showNoNetworkDialog();
                    return;
                case msgUploadProgress:
                    //上传进度
                    updateProgress(msg.arg1);
                    // At 100% a loading dialog covers the wait for the final success callback,
                    // which dismisses it.
                    if (msg.arg1 == 100) {
                        progressDialog = DialogUtils.showLoading(FileUploadingActivity.this, R.string.please_wait);
                    }
                    return;
                case msgSignReady:
                    //开始上传
                    DialogUtils.dismiss(progressDialog);
                    // A null uploadInfo is turned into msgSignFail, so a signature message with no
                    // data closes the page like any other signature failure.
                    if (uploadInfo != null) {
                        // Keeps the screen on for the rest of the transfer through the progress
                        // text view.
                        progressTextView.setKeepScreenOn(true);
                        startCosUpload(false);
                        return;
                    }
                    uploadHandler.sendEmptyMessage(msgSignFail);
                    return;
                case msgSignFail:
                    //获取签名失败
                    DialogUtils.dismiss(progressDialog);
                    Toast.makeText(getApplicationContext(), msg.obj != null ? msg.obj.toString() : getString(R.string.upload_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case msgSignRefused:
                    DialogUtils.dismiss(progressDialog);
                    Toast.makeText(getApplicationContext(), msg.obj != null ? msg.obj.toString() : getString(R.string.upload_error),
                            Toast.LENGTH_SHORT)
                            .show();
                    // Refusal code 2025 closes the page with RESULT_UPLOAD_DONE (101) instead of
                    // RESULT_OK, so the caller can tell this case apart.
                    setResultWithFinish(RESULT_UPLOAD_DONE);
                    return;
                case msgStateFail://查询上传状态失败
                    DialogUtils.dismiss(progressDialog);
                    Toast.makeText(getApplicationContext(), msg.obj != null ? msg.obj.toString() : getString(R.string.upload_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_RESULT_REPORTED://上传结果汇报成功
                    DialogUtils.dismiss(progressDialog);
                    showSuccessDialog();
                    return;
                case MSG_RESULT_REPORT_FAILED://上传结果汇报失败
                    DialogUtils.dismiss(progressDialog);
                    showFailDialog(R.string.upload_fail2);
                    return;
                case msgNoSpace:
                    //文件上传-空间不足无法保存
                    DialogUtils.dismiss(progressDialog);
                    //弹出框点击确定后获取上传签名
                    dialog = DialogUtils.showAlertDialog(FileUploadingActivity.this, msg.obj.toString(), new DialogUtils
                            .DialogClickListener() {
                        @Override
                        public void onConfirm(View v, AlertDialog dialog) {
                            DialogUtils.dismiss(dialog);
                            requestUploadSignNoSpace();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    return;
                case msgFreeUploadAvailable:
                    //可使用免费流量上传
                    DialogUtils.dismiss(progressDialog);
                    // The negative button, continue_upload, runs the normal state query. The
                    // positive button, use_free_stream_upload, starts the free-stream request.
                    dialog = DialogUtils.showChoiceDialog(this, msg.obj.toString(), getString(R.string.continue_upload), getString(R.string.use_free_stream_upload),
                            new DialogUtils.DialogCallback() {
                                @Override
                                public void onNegative(View v, AlertDialog dialog) {
                                    DialogUtils.dismiss(dialog);
                                    requestUploadState();
                                }

                                @Override
                                public void onPositive(View v, AlertDialog dialog) {
                                    DialogUtils.dismiss(dialog);
                                    startFreeStreamUpload();
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    return;
                case msgFreeUploadUnavailable:
                    //不满足免费流量上传条件，直接上传文件
                    DialogUtils.dismiss(progressDialog);
                    requestUploadState();
                    return;
                case msgCheckFreeUploadFail:
                    //检查免费流量上传失败
                    DialogUtils.dismiss(progressDialog);
                    Toast.makeText(getApplicationContext(), msg.obj != null ? msg.obj.toString() : getString(R.string.use_free_stream_upload_fail), Toast.LENGTH_SHORT).show();
                    break;
                case msgFreeUploadSucc:
                    //使用免费流量上传成功
                    DialogUtils.dismiss(progressDialog);
                    showMessageDialog("【" + fileName + "】 " + getString(R.string.use_free_stream_upload_succ)
                    );
                    return;
                case msgFreeUploadNoSpace:
                    //免费流量上传--空间不足
                    DialogUtils.dismiss(progressDialog);
                    // Cancel closes the page; go_upload falls back to the normal state query and
                    // upload.
                    dialog = DialogUtils.showChoiceDialog(this, getString(R.string.use_free_stream_upload_fail), getString(R.string
                                    .cancel),
                            getString(R.string.go_upload), new DialogUtils
                                    .DialogCallback() {
                                @Override
                                public void onNegative(View v, AlertDialog dialog) {
                                    DialogUtils.dismiss(dialog);
                                    handleBackAction();
                                }

                                @Override
                                public void onPositive(View v, AlertDialog dialog) {
                                    DialogUtils.dismiss(dialog);
                                    requestUploadState();
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    return;
                case msgFreeUploadFail:
                    //调用免费流量上传失败
                    DialogUtils.dismiss(progressDialog);
                    Toast.makeText(getApplicationContext(), msg.obj != null ? msg.obj.toString() : getString(R.string
                            .use_free_stream_upload_fail), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    return;
            }
            // Only the cases that break reach this line: signature failure, state-query failure,
            // free-check failure and free-upload failure. No transfer has started in those cases,
            // so the page closes with RESULT_OK.
            handleBackAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        //上传中提示是否退出
        if (!uploadFinished && uploadStarted) {
            showExitDialog();
        } else {
            handleBackAction();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    //上传中提示是否退出
                    if (!uploadFinished && uploadStarted) {
                        showExitDialog();
                    } else {
                        handleBackAction();
                    }
                    break;
                case R.id.cancelUpload:
                    // The cancel button cancels and reports at once, with no confirmation dialog.
                    Toast.makeText(getApplicationContext(), "取消上传", Toast.LENGTH_SHORT).show();
                    cancelUploadTask();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_uploading);
        setImmersionBar(false);
        // readIntentExtras must come first, since both initViews and the first request read the
        // fields it fills.
        readIntentExtras();
        initViews();
        //免费流量上传场景
        if (!TextUtils.isEmpty(apkPackage) && !hasPendingBatch()) {
            //应用且非批量上传时检查免费流量上传
            checkFreeUploadEligibility();
        } else {
            //查询上传状态
            requestUploadState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so that the analytics library records each visible period of this
        // page.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放COS服务
        if (cosService != null) {
            cosService.release();
        }
    }
}
