package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选择文件上传: 通过系统文件选择器添加文件(结果由宿主Activity交给addFile), 在列表中选中一项上传.
 * APK按应用上传(名称、包名、版本取自安装包), 其它文件按脚本文件上传.
 * AppItem: name 为显示名称, packageName 为包名(脚本为文件名), isSystemApp 表示脚本文件.
 */
public class ChooseFileFragment extends Fragment {

    private Activity activity;
    private View rootView;
    private ListView listView;
    private ScriptFileAdapter adapter;
    private List<AppItem> files = new ArrayList<AppItem>();
    private AppItem selectedFile = null;
    private boolean selectionMode = false;
    private AppItem.Callback callback = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_file_layout, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        adapter = new ScriptFileAdapter(activity.getApplicationContext(), files);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(files.get(position));
            }
        });
        rootView.findViewById(R.id.chooseFileView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });
        return rootView;
    }

    /**
     * Turns item selection on or off; picks are reported to the callback.
     */
    public void setSelectionMode(boolean enabled, AppItem.Callback callback) {
        this.selectionMode = enabled;
        this.callback = callback;
    }

    /**
     * The selection made in another tab: this list drops its own selection unless it is the same
     * item.
     */
    public void setSelectedDevice(AppItem item) {
        if (item == selectedFile) {
            return;
        }
        if (selectedFile != null) {
            selectedFile.selected = false;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        selectedFile = null;
    }

    /**
     * Adds a picked file (an existing path) to the list and selects it.
     */
    public void addFile(String path) {
        AppItem item = createItem(path);
        for (AppItem f : files) {
            if (f.isSameItem(item)) {
                item = f;
                break;
            }
        }
        if (!files.contains(item)) {
            files.add(item);
        }
        select(item);
    }

    private void select(AppItem item) {
        if (!selectionMode) {
            return;
        }
        if (selectedFile != null) {
            selectedFile.selected = false;
        }
        selectedFile = item;
        selectedFile.selected = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (callback != null) {
            callback.onItemSelected(selectedFile);
        }
    }

    private void pickFile() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // 由Activity接收结果(FileUploadSelectActivity.onActivityResult)
            activity.startActivityForResult(intent, FileUploadSelectActivity.REQUEST_CODE_PICK_FILE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.choose_file_invalid, Toast.LENGTH_SHORT).show();
        }
    }

    private AppItem createItem(String path) {
        File file = new File(path);
        AppItem item = new AppItem();
        item.path = path;
        item.size = file.length();
        String fileName = file.getName();
        if (fileName.toLowerCase(Locale.US).endsWith(".apk")) {
            item.isSystemApp = false;
            item.name = fileName.substring(0, fileName.length() - 4);
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
                item.name = appInfo.loadLabel(pm).toString();
                item.icon = appInfo.loadIcon(pm);
                item.packageName = info.packageName;
                item.version = info.versionName;
            }
        } else {
            // 脚本文件: isSystemApp 为 true, 文件名也保存在 packageName (同 ScriptFileFragment)
            item.isSystemApp = true;
            item.name = fileName;
            item.packageName = fileName;
        }
        return item;
    }
}
