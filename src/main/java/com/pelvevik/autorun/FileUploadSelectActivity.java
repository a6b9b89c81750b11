/*
 * Lets the user pick one item to upload to a device, from the installed-apps tab or the
 * choose-file tab, and then hands it off either to a LAN web server screen or to an online
 * uploading screen. Callers come in through startFromDevice or startWithFiles. These put the
 * device key and the upload way in the intent, and pass an optional file list through a static
 * field that onCreate reads once and clears. Both fragments report a pick through onItemSelected,
 * which stores it for the upload button and passes it back to both tabs. handleUpload then checks
 * the network for the chosen way before starting the next screen.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.AppItem;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.fragment.AppInstalledFragment;
import com.pelvevik.autorun.fragment.ChooseFileFragment;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.UriUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * 选择应用文件上传过程Activity：已安装应用、选择文件、局域网上传
 *
 */
public class FileUploadSelectActivity extends BaseSwipeBackActivity implements View.OnClickListener, AppItem.Callback {

    private static final String TAG = FileUploadSelectActivity.class.getSimpleName();

    //私有参数，通过startWithFiles方法设置
    private static final String EXTRA_DEVICE_ID = "device_id";
    /**
     * Key of the boolean extra that picks LAN upload (true) or online upload (false).
     */
    private static final String EXTRA_LOCAL_UPLOAD = "local_upload";
    /**
     * Hand-off slot filled by startWithFiles just before startActivity and emptied by
     * readIntentExtras. Being static it holds one list at a time, so a second startWithFiles
     * before the first screen is created replaces the first list.
     */
    private static List<String> pendingFiles = null;

    /**
     * Holds whatever startWithFiles was given. From startFromDevice this is the device's command
     * URL on the LAN path or its device id on the online path, and it is passed on unchanged to
     * the next screen.
     */
    private String deviceId = null;
    /**
     * Filled from EXTRA_LOCAL_UPLOAD: the way the user chose in startFromDevice. A missing extra
     * reads as true.
     */
    private boolean localUpload = false;
    /**
     * Files given by the caller, or null when none were given (startFromDevice always passes
     * null). They are forwarded with the chosen item to the upload screens and to the clear
     * report.
     */
    private List<String> selectedFiles = null;

    private View headBackView = null, clearButton = null;
    private TextView headTitleView = null;
    private View menuLayout = null;
    private LinearLayout subMenu1View = null, subMenu2View = null;
    private ImageView uploadButton = null;

    /**
     * Index of the shown tab, 0 for installed apps and 1 for choose file; written by both
     * selectTab and switchFragment.
     */
    private int currentTab = 0;
    private FragmentManager fragmentManager = null;
    /**
     * Fragment now shown in R.id.contentLay. switchFragment hides it before showing another, so it
     * must be set before the first switch, which initViews does.
     */
    private Fragment currentFragment = null;
    private AppInstalledFragment appInstalledFragment = null;
    private ChooseFileFragment chooseFileFragment = null;
    //Tab1和Tab2上传按钮所使用的上传项
    private AppItem selectedDevice = null;

    /**
     * onActivityResult treats a result as a picked file only when it carries this request code.
     */
    public static final int REQUEST_CODE_PICK_FILE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_upload_select);
        // The three init steps below must run in this order: initViews reads localUpload, set by
        // readIntentExtras, to decide whether to start the local server, and it shows
        // appInstalledFragment, which initFragments creates.
        setImmersionBar(false);
        // 获取传递参数
        readIntentExtras();
        // 初始化Fragment对象
        initFragments();
        // 初始化视图
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's resume to the Umeng analytics library; paired with the onPause
        // call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //选择Tab标签页，数字从0开始，Tab标签页对应Fragment视图
    private void selectTab(int tab) {
        try {
            // Tab 0 marks only the first menu as selected, tab 1 only the second, and tab 2
            // neither. Any other value changes no view but is still stored in currentTab.
            if (tab == 0) {
                subMenu1View.dispatchSetSelected(true);
                subMenu2View.dispatchSetSelected(false);
            } else if (1 == tab) {
                subMenu1View.dispatchSetSelected(false);
                subMenu2View.dispatchSetSelected(true);
            } else if (2 == tab) {
                subMenu1View.dispatchSetSelected(false);
                subMenu2View.dispatchSetSelected(false);
            }
            currentTab = tab;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showClearConfirm() {
        DialogUtils.showConfirmDialog(FileUploadSelectActivity.this, R.string.notice, R.string.upload_clear_tips, new DialogUtils.DialogCallback() {
            @Override
            public void onCancel(View view, AlertDialog dialog) {
                DialogUtils.dismissDialog(dialog);
            }

            @Override
            public void onConfirm(View view, AlertDialog dialog) {
                // On confirm the clear button is hidden and
                // FileUploadingActivity.reportUploadResult is called with the device key, the
                // current time in milliseconds as a string, and selectedFiles turned into a JSON
                // array; cancel only closes the dialog.
                DialogUtils.dismissDialog(dialog);

                //隐藏清除按钮
                clearButton.setVisibility(View.GONE);

                //清空文件列表
                FileUploadingActivity.reportUploadResult(deviceId, String.valueOf(System.currentTimeMillis()), HttpHelper.listToJsonArray(selectedFiles));
            }
        });
    }

    /**
     * Asked only on the online path when a network exists but it is not Wi-Fi. Confirming goes on
     * to FileUploadingActivity with the same arguments as the Wi-Fi case; cancelling just closes
     * the dialog.
     */
    private void showNotWifiConfirm(Activity activity, final AppItem item) {
        DialogUtils.showConfirmDialog(activity, R.string.notice, R.string.upload_not_in_wifi, new DialogUtils.DialogCallback() {
            @Override
            public void onCancel(View view, AlertDialog dialog) {
                if (null != dialog) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onConfirm(View view, AlertDialog dialog) {
                if (null != dialog) {
                    dialog.dismiss();
                }
                FileUploadingActivity.start(FileUploadSelectActivity.this, item, deviceId, selectedFiles);
            }
        });
    }

    /**
     * Opens the screen for a device with no preset file list. The user first chooses the way:
     * over the LAN the device is told its task at its command address, online it is named by its id.
     */
    public static void startFromDevice(final Activity activity, final DeviceInfo device) {
        try {
            // The confirm button takes the LAN way and the cancel button the online way. Either
            // way the file list is null, so selectedFiles stays null and the pick comes from the
            // tabs; if the dialog throws, the exception is printed and nothing starts.
            DialogUtils.showConfirmDialog(activity, R.string.upload_choose_way, R.string.upload_way_local, R.string.upload_way_online, new DialogUtils.DialogCallback() {
                @Override
                public void onConfirm(View view, AlertDialog dialog) {
                    DialogUtils.dismissDialog(dialog);
                    FileUploadSelectActivity.startWithFiles(activity, device.getCommandUrl(), null, true);
                }

                @Override
                public void onCancel(View view, AlertDialog dialog) {
                    DialogUtils.dismissDialog(dialog);
                    FileUploadSelectActivity.startWithFiles(activity, device.getDeviceId(), null, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startWithFiles(Activity activity, String deviceId, List<String> localFiles) {
        // Defaults to the LAN way.
        startWithFiles(activity, deviceId, localFiles, true);
    }

    public static void startWithFiles(Activity activity, String deviceId, List<String> localFiles, boolean localUpload) {
        try {
            Intent it = new Intent(activity, FileUploadSelectActivity.class);
            //传递设备信息
            it.putExtra(EXTRA_DEVICE_ID, deviceId);
            it.putExtra(EXTRA_LOCAL_UPLOAD, localUpload);
            //通过静态变量，传递本地文件列表
            pendingFiles = localFiles;
            activity.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(TAG, "onActivityResult:" + requestCode);
        Logger.log(TAG, "onActivityResult:" + resultCode);
        // Only a successful pick with REQUEST_CODE_PICK_FILE is used. The Uri is turned into a
        // file path, and the file is added to the choose-file tab only if the path is non-empty
        // and the file exists; otherwise a toast says the choice is invalid.
        if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == Activity.RESULT_OK) {
            Logger.log(TAG, "file=" + data.getData().toString());
            String filepath = UriUtils.getFilePath(getApplicationContext(), data.getData());
            Logger.log(TAG, "file=" + filepath);
            if (!TextUtils.isEmpty(filepath) && new File(filepath).exists()) {
                if (chooseFileFragment != null) {
                    chooseFileFragment.addFile(filepath);
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.choose_file_invalid, Toast.LENGTH_SHORT).show();
            }
        }
        // For request code 101, a result code of 101 shows the clear button and any other result
        // hides it.
        if (requestCode == 101) {
            if (resultCode == 101) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    }

    // Switch to another fragment
    private synchronized void switchFragment(Fragment newFragment, int tab) {
        try {
            // Does nothing when the tab is already shown. Otherwise the current fragment is
            // hidden, and the new one is added on its first display or shown when already added,
            // so each keeps its state. Example: the first tap on sub_menu2 hides
            // appInstalledFragment and adds chooseFileFragment; tapping sub_menu1 then hides
            // chooseFileFragment and only shows appInstalledFragment, which initViews already
            // added.
            if (currentFragment != newFragment) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                (!newFragment.isAdded() ? transaction.hide(currentFragment).add(R.id.contentLay, newFragment) : transaction.hide(currentFragment).show(newFragment)).commit();
                currentFragment = newFragment;
                currentTab = tab;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.uploadView:
                    // Uses the last item reported through onItemSelected. It is null until a pick
                    // is made, and handleUpload turns that into a toast.
                    handleUpload(selectedDevice);
                    break;
                case R.id.clearView:
                    showClearConfirm();
                    break;
                case R.id.sub_menu1:
                    switchFragment(appInstalledFragment, 0);
                    selectTab(0);
                    break;
                case R.id.sub_menu2:
                    switchFragment(chooseFileFragment, 1);
                    selectTab(1);
                    // Passes this activity along with selection mode on; this is done again on
                    // every visit to the tab.
                    chooseFileFragment.setSelectionMode(true, this);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理上传流程
    private void handleUpload(AppItem item) {
        if (item != null) {
            // The LAN way needs Wi-Fi and otherwise only shows a toast. The online way needs any
            // network: it asks for confirmation on a non-Wi-Fi one and goes straight to
            // FileUploadingActivity on Wi-Fi.
            if (localUpload) {
                if (NetworkUtils.isWifi(getApplicationContext())) {
                    LocalWebServerActivity.start(this, item, deviceId, selectedFiles);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.local_upload_need_wifi, Toast.LENGTH_SHORT).show();
                }
            } else {
                //联网上传：先判断网络，然后判断WIFI
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    if (!NetworkUtils.isWifi(getApplicationContext())) {
                        showNotWifiConfirm(this, item);
                    } else {
                        FileUploadingActivity.start(FileUploadSelectActivity.this, item, deviceId, selectedFiles);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.please_select_upload_file, Toast.LENGTH_SHORT).show();
        }
    }

    //初始化Fragment
    private void initFragments() {
        // Created once per activity instance; switchFragment compares against these same objects
        // and onItemSelected updates them.
        appInstalledFragment = new AppInstalledFragment();
        chooseFileFragment = new ChooseFileFragment();
    }

    //读取传递进来的参数
    private void readIntentExtras() {
        try {
            Intent it = getIntent();
            deviceId = it.getStringExtra(EXTRA_DEVICE_ID);
            localUpload = it.getBooleanExtra(EXTRA_LOCAL_UPLOAD, true);

            //读取静态变量值后清空
            selectedFiles = pendingFiles;
            // Cleared right after reading, so the list is handed to one screen only and the static
            // field no longer holds it.
            pendingFiles = null;
            if (null != selectedFiles) {
                Logger.log(TAG, "批量上传");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化视图
    private void initViews() {
        try {
            //头部视图
            headBackView = findViewById(R.id.head_back);
            headTitleView = (TextView) findViewById(R.id.head_title);
            //上传方式选项卡(已安装、选择文件)
            menuLayout = findViewById(R.id.menuLay);
            subMenu1View = (LinearLayout) findViewById(R.id.sub_menu1);
            subMenu2View = (LinearLayout) findViewById(R.id.sub_menu2);
            //上传、清除按钮
            uploadButton = (ImageView) findViewById(R.id.uploadView);
            clearButton = findViewById(R.id.clearView);

            //以下视图赋值
            headTitleView.setText(R.string.upload_app);

            //以下视图事件

            //返回按钮事件
            headBackView.setOnClickListener(this);
            //如果是局域网上传，初始化HTTP上传服务
            if (localUpload) {
                // Started during setup, before any item is picked, and only for the LAN way; the
                // online way starts no server here.
                LocalWebServerActivity.startServerHome(this);
            }

            //已安装Tab按钮事件
            subMenu1View.setOnClickListener(this);
            //选择文件Tab按钮事件
            subMenu2View.setOnClickListener(this);
            //上传按钮事件
            uploadButton.setOnClickListener(this);
            //清除按钮事件
            clearButton.setOnClickListener(this);

            //显示默认Tab标签页对应的Fragment
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The first tab is set up with replace rather than switchFragment, since there is no
            // current fragment to hide yet. Later switches rely on appInstalledFragment having
            // been added here.
            currentFragment = appInstalledFragment;
            //默认选项卡(安装的应用)
            selectTab(0);
            transaction.replace(R.id.contentLay, currentFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选中一个AppItem的回调
     */
    @Override
    public void onItemSelected(AppItem device) {
        // Stored for the upload button, then pushed to both fragments so both are told the same
        // current item.
        this.selectedDevice = device;
        if (null != appInstalledFragment) {
            appInstalledFragment.setSelectedDevice(device);
        }
        if (null != chooseFileFragment) {
            chooseFileFragment.setSelectedDevice(device);
        }
    }
}
