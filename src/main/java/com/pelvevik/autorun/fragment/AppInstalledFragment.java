/*
 * Lists the phone's user-installed apps, lets the user select one, and reports each pick to the
 * host activity through AppItem.Callback. onCreateView sets up the list and starts loadApps.
 * loadApps reads the package manager on a background thread and sends the built items through
 * handler. handleMessage then refills apps on the UI thread; the adapter holds this same list. The
 * loading flag keeps one scan running at a time, and selectedApp is carried across reloads until
 * setSelectedDevice clears it after another tab picks something else.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.ScriptFileAdapter;
import com.pelvevik.autorun.bean.AppItem;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * 已安装应用列表(不含系统应用), 选中一项上传; 选中结果通知宿主Activity(AppItem.Callback)
 */
public class AppInstalledFragment extends Fragment implements MessageListener {
    private static final String TAG = AppInstalledFragment.class.getSimpleName();
    /**
     * These are what the scan thread sends: 201 when reading packages throws, and 202 with the
     * item list otherwise.
     */
    private static final int MSG_LOAD_FAIL = 201;
    private static final int MSG_LOAD_DONE = 202;

    private Activity activity;
    private View rootView;
    private ListView listView;
    private CommonLoadAnimView loadAnimView;
    private ScriptFileAdapter adapter;
    /**
     * The adapter shares this list and handleMessage edits it in place, so it must not be
     * reassigned.
     */
    private List<AppItem> apps = new ArrayList<AppItem>();
    private AppItem selectedApp = null;
    private AppItem.Callback listener = null;
    private Handler handler = new WeakHandler(this);
    /**
     * loadApps sets this and handleMessage clears it, so a retry tap while a scan runs is ignored.
     */
    private boolean loading = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The host activity must implement AppItem.Callback, or this cast throws.
        listener = (AppItem.Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_app_installed_layout, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        loadAnimView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
        loadAnimView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadApps();
            }
        });
        adapter = new ScriptFileAdapter(activity.getApplicationContext(), apps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only one item carries the flag: the old one is cleared before the tapped one is
                // marked and the host is told.
                if (selectedApp != null) {
                    selectedApp.selected = false;
                }
                selectedApp = apps.get(position);
                selectedApp.selected = true;
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemSelected(selectedApp);
                }
            }
        });
        loadApps();
        return rootView;
    }

    /**
     * The selection made in another tab: this list drops its own selection unless it is the same
     * item.
     */
    public void setSelectedDevice(AppItem item) {
        // The same object means this list holds the other tab's pick, so nothing changes;
        // otherwise the highlight is dropped and selectedApp is forgotten.
        if (item == selectedApp) {
            return;
        }
        if (selectedApp != null) {
            selectedApp.selected = false;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        selectedApp = null;
    }

    private void loadApps() {
        if (loading) {
            return;
        }
        // This is set before the thread starts, so a second call on the UI thread returns early
        // until handleMessage clears it.
        loading = true;
        loadAnimView.showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager pm = activity.getPackageManager();
                    List<PackageInfo> packages = pm.getInstalledPackages(0);
                    List<AppItem> items = new ArrayList<AppItem>();
                    for (PackageInfo info : packages) {
                        ApplicationInfo appInfo = info.applicationInfo;
                        // Skips entries without applicationInfo, anything with FLAG_SYSTEM set (an
                        // updated system app keeps that flag), and this app's own package.
                        if (appInfo == null || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                                || activity.getPackageName().equals(info.packageName)) {
                            continue;
                        }
                        AppItem item = new AppItem();
                        item.name = appInfo.loadLabel(pm).toString();
                        item.packageName = info.packageName;
                        item.version = info.versionName;
                        item.path = appInfo.sourceDir;
                        // File.length returns 0 when sourceDir cannot be read, so such an app
                        // shows size 0 instead of failing the scan.
                        item.size = new File(appInfo.sourceDir).length();
                        item.icon = appInfo.loadIcon(pm);
                        item.isSystemApp = false;
                        items.add(item);
                    }
                    Logger.log(TAG, "installed apps=" + items.size());
                    Message msg = handler.obtainMessage(MSG_LOAD_DONE, items);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_LOAD_FAIL);
                }
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {
        // The flag is cleared before the destroyed check, so a later loadApps can run even when
        // this result is dropped.
        loading = false;
        if (NetworkUtils.isActivityDestroyed(activity) || rootView == null) {
            return;
        }
        switch (msg.what) {
            case MSG_LOAD_DONE:
                loadAnimView.hideLoading();
                apps.clear();
                apps.addAll((List<AppItem>) msg.obj);
                // A reload builds new AppItem objects, so the one matching the old selection is
                // flagged and becomes selectedApp, keeping the highlight on an object that is in
                // the list.
                for (AppItem item : apps) {
                    if (item.isSameItem(selectedApp)) {
                        item.selected = true;
                        selectedApp = item;
                    }
                }
                adapter.notifyDataSetChanged();
                // An empty result still clears the old entries before the empty view shows.
                if (apps.size() <= 0) {
                    loadAnimView.showDataEmpty();
                }
                break;
            case MSG_LOAD_FAIL:
                loadAnimView.showFailView();
                break;
            default:
                break;
        }
    }
}
