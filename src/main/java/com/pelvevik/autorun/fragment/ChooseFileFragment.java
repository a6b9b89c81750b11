/*
 * Shows the script files (.mqb, .lua, .t) found at the top level of external storage, plus files
 * added through the system file chooser, and tracks one selected item. onResume starts
 * loadScriptFiles. That method scans the directory on a background thread and posts the result to
 * the handler as message 202, or 201 on an exception. The handler rebuilds scriptFiles on the UI
 * thread, appends pickedFiles and moves the selection onto the fresh objects. List taps, addFile
 * and clearSelection each unflag the previous selectedFile before flagging a new one, and they
 * report picks to listener, which starts as the attached activity. The chooser is started on the
 * activity, so its result returns through the host, which hands the path to addFile.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.FileUploadSelectActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.ScriptFileAdapter;
import com.pelvevik.autorun.bean.AppItem;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists script files from the top level of external storage, and the files picked through the
 * system chooser (the host passes each to addFile), and keeps at most one of them selected,
 * reporting each pick to the host activity.
 */
public class ChooseFileFragment extends Fragment {
    private static final String TAG = ChooseFileFragment.class.getSimpleName();

    private Activity activity;
    private View rootView;
    private ListView listView;
    private CommonLoadAnimView loadAnimView;

    private ScriptFileAdapter adapter;
    /**
     * The same list object is handed to the adapter in initListView; after that it is only cleared
     * and refilled in place, never reassigned.
     */
    private List<AppItem> scriptFiles;
    /** Files picked through the chooser; listed after the scanned ones on every scan. */
    private final List<AppItem> pickedFiles = new ArrayList<AppItem>();

    /**
     * Created in onAttach on the main thread, so scan results posted from the worker thread are
     * applied on the UI thread.
     */
    private Handler handler;
    /**
     * The item whose selected flag this fragment last set, or null when nothing is selected here.
     */
    private AppItem selectedFile = null;
    /**
     * Gets onItemSelected for each pick. It is set to the activity in onAttach and then replaced
     * or cleared by setSelectionMode.
     */
    private AppItem.Callback listener = null;

    private File getStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Used in the scan log line and formatted into the empty-list tip.
     */
    private String getStoragePath() {
        return getStorageDirectory().toString();
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The result is dropped once NetworkUtils reports the activity destroyed,
                    // because the views and getString below need a live host.
                    if (NetworkUtils.isActivityDestroyed(activity))
                        return;
                    switch (msg.what) {
                        case 201:
                            // Message 201 is sent only from the scan thread's catch block.
                            loadAnimView.showFailView();
                            break;
                        case 202:
                            stopLoadingAnim();
                            if (scriptFiles != null) {
                                // Clearing also removes earlier picks, and the next steps put them
                                // back from pickedFiles.
                                scriptFiles.clear();
                            }
                            if (msg.obj != null) {
                                List<AppItem> items = (List<AppItem>) msg.obj;
                                if (items != null && items.size() > 0) {
                                    scriptFiles.addAll(items);
                                }
                            }
                            // Picks are appended after the scanned files on every rescan, so they
                            // stay listed even when the scan does not find them.
                            scriptFiles.addAll(pickedFiles);
                            // The selection survives a rescan: the fresh item matching the
                            // current selection replaces selectedFile, so the flag stays on an
                            // object that is in the list.
                            if (selectedFile != null) {
                                // For example, if old object A is selected and the rescan yields
                                // A' with isSameItem true, A loses its flag and A' becomes
                                // selectedFile. With no match, selectedFile keeps pointing to an
                                // object no longer in the list.
                                for (AppItem item : scriptFiles) {
                                    if (item.isSameItem(selectedFile)) {
                                        selectedFile.selected = false;
                                        item.selected = true;
                                        selectedFile = item;
                                        break;
                                    }
                                }
                            }

                            adapter.notifyDataSetChanged();
                            // The list is empty only when the scan found no script file and
                            // nothing has been picked.
                            if (scriptFiles.size() <= 0) {
                                String tips = getString(R.string.no_upload_file_tips);
                                loadAnimView.showEmptyText(String.format(tips, getStoragePath()));
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void initListView() {
        try {
            listView = (ListView) rootView.findViewById(R.id.listView);
            loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadScriptFiles();
                }
            });
            loadAnimView.setVisibility(View.INVISIBLE);
            scriptFiles = new ArrayList<AppItem>();
            adapter = new ScriptFileAdapter(activity.getApplicationContext(), scriptFiles);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The previous pick is unflagged first, so the flag moves rather than spreads.
                    if (selectedFile != null) {
                        selectedFile.selected = false;
                    }
                    selectedFile = scriptFiles.get(position);
                    selectedFile.selected = true;
                    // Invalidating makes the list rebind every row, so both flag changes are
                    // drawn.
                    adapter.notifyDataSetInvalidated();
                    if (listener != null) {
                        listener.onItemSelected(selectedFile);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoadingAnim() {
        if (loadAnimView != null) {
            loadAnimView.showFailView();
        }
    }

    private void showLoadingAnim() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void stopLoadingAnim() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    /**
     * The suffix match is case-sensitive: "a.lua" passes, while "a.LUA" and "a.lua.bak" do not.
     */
    private boolean isScriptFile(String fileName) {
        return fileName != null
                && (fileName.endsWith(".mqb") || fileName.endsWith(".lua") || fileName.endsWith(".t"));
    }

    /**
     * Loading is shown on the caller's thread, and the directory is listed on a new thread. The
     * retry listener on the load view also calls this.
     */
    private void loadScriptFiles() {
        Logger.e(TAG, "start getScriptFile");
        showLoadingAnim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<AppItem> items = new ArrayList<>();
                    File dir = getStorageDirectory();
                    Logger.e(TAG, "searchFile path=" + getStoragePath());
                    // listFiles returns null when the directory cannot be read. That case yields
                    // an empty list sent as 202, not message 201.
                    File[] files = dir.listFiles();

                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            String filePath = file.getAbsolutePath();
                            Logger.e(TAG, "filePath=" + file.getPath());
                            Logger.e(TAG, "fileName=" + file.getName());

                            // Only direct children are checked; subdirectories are skipped, not
                            // searched.
                            if (!file.isFile())
                                continue;

                            if (isScriptFile(file.getName())) {
                                AppItem item = new AppItem();
                                // Scanned scripts carry the file name as packageName, matching
                                // what createItem builds for non-APK picks, so isSameItem can pair
                                // them.
                                item.isSystemApp = true;
                                item.packageName = file.getName();
                                item.name = file.getName();
                                Logger.e(TAG, "文件名：" + item.packageName);
                                item.path = filePath;
                                item.size = file.length();
                                // The selection is carried over on the UI thread when the result
                                // is handled.
                                item.selected = false;
                                items.add(item);
                            }
                        }
                    }

                    // An empty result still goes out as 202, so the handler can show the
                    // empty-list text.
                    Message msg = new Message();
                    msg.what = 202;
                    msg.obj = items;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in the scan shows the fail view through message 201.
                    handler.sendEmptyMessage(201);
                }
            }
        }).start();
    }

    /**
     * Drops this fragment's selection unless item is the very object selected here (identity, not
     * isSameItem). The flag is cleared and the list refreshed only when the flag is still set,
     * while selectedFile becomes null in every other case.
     */
    public void clearSelection(AppItem item) {
        if (item == selectedFile)
            return;
        if (selectedFile != null && selectedFile.selected) {
            Logger.e(TAG, "选中的文件不一样，需要更新");
            selectedFile.selected = false;
            adapter.notifyDataSetChanged();
        }
        selectedFile = null;
    }

    /** The selection made in another tab. */
    public void setSelectedDevice(AppItem item) {
        clearSelection(item);
    }

    /** Picks are reported to callback while enabled. */
    public void setSelectionMode(boolean enabled, AppItem.Callback callback) {
        // When disabled, listener is null, so later picks still update the list but notify nobody.
        listener = enabled ? callback : null;
    }

    /**
     * Adds a file picked through the chooser (an existing path) to the list and selects it. An APK
     * is uploaded as an app (name, package and version from the package), any other file as a
     * script file.
     */
    public void addFile(String path) {
        // The loop does not break, so the last matching entry wins. A path that matches a scanned
        // entry reuses that entry, and it is neither duplicated nor put in pickedFiles.
        AppItem item = createItem(path);
        for (AppItem f : scriptFiles) {
            if (f.isSameItem(item)) {
                item = f;
            }
        }
        // Only a new item is remembered in pickedFiles, so it comes back after the next rescan.
        if (!scriptFiles.contains(item)) {
            pickedFiles.add(item);
            scriptFiles.add(item);
        }
        if (selectedFile != null) {
            selectedFile.selected = false;
        }
        selectedFile = item;
        selectedFile.selected = true;
        // Hides the load view so an earlier empty or fail state does not cover the added item.
        loadAnimView.setVisibility(View.INVISIBLE);
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onItemSelected(selectedFile);
        }
    }

    private void pickFile() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // the host receives the result (FileUploadSelectActivity.onActivityResult)
            activity.startActivityForResult(intent, FileUploadSelectActivity.REQUEST_CODE_PICK_FILE);
        } catch (Exception e) {
            e.printStackTrace();
            // If starting the chooser throws, for example because no app handles the intent, a
            // toast is shown instead.
            Toast.makeText(activity, R.string.choose_file_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    private AppItem createItem(String path) {
        File file = new File(path);
        AppItem item = new AppItem();
        item.path = path;
        // File.length gives 0 for a path that does not exist.
        item.size = file.length();
        String fileName = file.getName();
        // a script file: isSystemApp, the file name kept in packageName (as the scan does)
        item.isSystemApp = true;
        item.name = fileName;
        item.packageName = fileName;
        // The APK test ignores case. The fallback name drops the last 4 characters, so "Game.APK"
        // becomes "Game".
        if (fileName.toLowerCase(Locale.US).endsWith(".apk")) {
            item.isSystemApp = false;
            item.name = fileName.substring(0, fileName.length() - 4);
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            // When the archive cannot be parsed, the item keeps the file-based name and
            // packageName but stays marked as an app.
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                // Pointing both source dirs at the archive lets loadLabel and loadIcon read
                // resources from an uninstalled package.
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
                item.name = appInfo.loadLabel(pm).toString();
                item.icon = appInfo.loadIcon(pm);
                item.packageName = info.packageName;
                item.version = info.versionName;
            }
        }
        return item;
    }

    @Override
    public void onAttach(Activity ctx) {
        super.onAttach(ctx);
        activity = ctx;
        // The host must implement AppItem.Callback, or this cast throws ClassCastException.
        listener = (AppItem.Callback) ctx;
        // The handler exists from here on, before onResume starts any scan that posts to it.
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_file_layout, container, false);
        // initListView reads rootView, so it runs only after the inflate.
        initListView();
        rootView.findViewById(R.id.chooseFileView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e(TAG, "onResume");
        // The directory is rescanned on every resume, including the return from the chooser.
        loadScriptFiles();
    }
}
