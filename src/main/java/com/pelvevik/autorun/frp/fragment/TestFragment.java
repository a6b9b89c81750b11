/*
 * Lists script files ending in ".mqb", ".lua" or ".t" from the top level of external storage and
 * lets the user mark one. onResume calls loadScriptFiles, which scans on a new thread and posts
 * the result through the handler as 202, or 201 on an exception. handleMessage then refills the
 * list the adapter holds and carries the selection over. initViews must run in onCreateView before
 * the first scan, so that the adapter, list and load view exist when results arrive. selectedFile
 * is shared by the item click listener, the reload and updateSelection.
 */
package com.pelvevik.autorun.frp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.ScriptFileAdapter;
import com.pelvevik.autorun.bean.AppItem;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

public class TestFragment extends Fragment implements MessageListener {
    private static final String TAG = TestFragment.class.getSimpleName();
    private Activity activity;
    private View rootView;
    private ListView listView;
    private CommonLoadAnimView loadAnimView;
    private List<AppItem> scriptFiles;
    private ScriptFileAdapter adapter;
    /**
     * Built with this fragment as its MessageListener; the scan thread posts its results here.
     */
    private Handler handler = new WeakHandler(this);

    // 选中的导入的处理列表文件。
    private AppItem selectedFile = null;


    /**
     * Matches by suffix only and is case-sensitive: "a.lua" matches, while "a.LUA" and null do
     * not.
     */
    private boolean isScriptFile(String fileName) {
        boolean result = false;
        if (fileName != null
                && (fileName.endsWith(".mqb")
                || fileName.endsWith(".lua")
                || fileName.endsWith(".t"))) {
            result = true;
        }
        return result;
    }

    private void loadScriptFiles() {

        Logger.log(TAG, "start getScriptFile");
        showLoading();
        // The scan runs off the main thread and lists only the directory's direct children; there
        // is no recursion.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<AppItem> tempList = new ArrayList<>();
                    File searchFile = getStorageDir();
                    Logger.log(TAG, "searchFile path=" + getStoragePath());
                    File fileArray[] = searchFile.listFiles();
                    // When listFiles returns null, for example on an unreadable directory, an
                    // empty list is still posted, so the user sees the empty tip rather than the
                    // fail view.
                    if (fileArray != null) {
                        if (fileArray.length > 0) {
                            for (File file : fileArray) {
                                String filePath = file.getAbsolutePath();
                                Logger.log(TAG, "filePath=" + file.getPath());
                                Logger.log(TAG, "fileName=" + file.getName());
                                boolean isFile = file.isFile();
                                boolean isScriptFile = isScriptFile(file.getName());
                                if (isFile && isScriptFile) {
                                    AppItem fileItem = new AppItem();
                                    // AppItem is reused for files: packageName holds the file
                                    // name, path the absolute path and size the length in bytes.
                                    fileItem.isSystemApp = true;
                                    fileItem.packageName = file.getName();
                                    Logger.log(TAG, "文件名：" + fileItem.packageName);
                                    fileItem.path = filePath;
                                    fileItem.size = file.length();

                                    fileItem.selected = false;

                                    tempList.add(fileItem);
                                }
                            }
                        }
                    }

                    Message msg = new Message();
                    msg.what = 202;
                    msg.obj = tempList;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception during the scan shows the fail view, whose retry button
                    // rescans.
                    handler.sendEmptyMessage(201);
                }
            }
        }).start();

    }

    private File getStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    private String getStoragePath() {
        return getStorageDir().toString();
    }

    private void initViews() {
        try {

            listView = rootView.findViewById(R.id.listView);
            loadAnimView = rootView.findViewById(R.id.common_loadview);
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadScriptFiles();
                }
            });

            // The load view stays hidden until the first scan calls showLoading.
            loadAnimView.setVisibility(View.INVISIBLE);

            scriptFiles = new ArrayList<AppItem>();
            adapter = new ScriptFileAdapter(activity.getApplicationContext(), scriptFiles);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A click clears the previous item's flag before marking the tapped one, then
                    // redraws the list.
                    if (selectedFile != null) {
                        selectedFile.selected = false;
                    }
                    selectedFile = scriptFiles.get(position);
                    selectedFile.selected = true;
                    adapter.notifyDataSetInvalidated();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the load view to its fail view.
     */
    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.showFailView();
        }
    }


    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void dismissLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }


    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityDestroyed(activity)) {
                return;
            }

            switch (msg.what) {
                case 202: {
                    dismissLoading();
                    // The list is cleared and refilled in place because the adapter was built on
                    // this same list object.
                    if (scriptFiles != null) scriptFiles.clear();

                    if (msg.obj != null) {
                        final List<AppItem> tempList = (List<AppItem>) msg.obj;
                        if (tempList != null && tempList.size() > 0) {
                            scriptFiles.addAll(tempList);
                        }
                    }

                    // Each scan creates new AppItem objects, so the selection is matched with
                    // isSameItem, and selectedFile is repointed to the new object so a later click
                    // clears the right item.
                    for (AppItem fileItem : scriptFiles) {
                        if (fileItem.isSameItem(selectedFile)) {
                            fileItem.selected = true;
                            selectedFile = fileItem;
                        } else {
                            fileItem.selected = false;
                        }
                    }

                    adapter.notifyDataSetChanged();
                    // With no matching files, the empty tip is formatted with the storage path
                    // being searched.
                    if (scriptFiles.size() <= 0) {
                        String tip = getString(R.string.no_upload_file_tips);
                        loadAnimView.showEmptyText(String.format(tip, getStoragePath()));
                    }
                }
                break;
                case 201:
                    loadAnimView.showFailView();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_app_installed_layout, container, false);
        initViews();
        // Shows a message dialog each time the view is created.
        DialogUtils.showMessage(activity, "测试", null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.log(TAG, "onResume");
        // Rescans on every resume, so files added while the fragment was away appear.
        loadScriptFiles();
    }

    /**
     * 更新选择
     *
     * @param selectApp
     */
    public void updateSelection(AppItem selectApp) {
        // The same object passed again changes nothing. Otherwise the old item's flag is cleared
        // (with a list refresh if it was marked) and the selection is forgotten; selectApp itself
        // is never marked.
        if (selectApp == selectedFile) {
            return;
        }

        if (selectedFile != null && selectedFile.selected) {
            Logger.log(TAG, "选中的文件不一样，需要更新");
            selectedFile.selected = false;
            adapter.notifyDataSetChanged();
        }
        selectedFile = null;
    }


}
