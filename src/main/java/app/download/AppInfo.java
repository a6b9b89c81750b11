/*
 * Models an app listing parsed from JSON, with flags for handling, subscription and installation,
 * and helpers that add or strip a "pack_" prefix on package names. The class is Serializable, but
 * the attached download task is transient. That task is therefore null after deserialization and
 * must be attached again.
 */
package app.download;

import android.text.TextUtils;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.tools.JsonUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class AppInfo implements Serializable {

    public static final String FLAG_OFF = "0";

    public static final String FLAG_ON = "1";

    public String id;

    public String name;

    public String appType;

    public String description;

    public String descriptionUrl;

    public String packageSize;

    public String iconUrl;

    // 版本名称
    public String versionName;

    // 版本号
    public String versionCode;

    public String handled;

    public int sortOrder;

    public String displayName;

    public String shortName;

    public String downloadCount;

    public String score;

    public int rating;

    public int hot;

    public int topChart;

    public String downloadUrl;

    public String versionTag;

    public List<String> screenshots;

    public String launchPackage;

    public String appVersion;

    public String subscription;

    // 用来记录该APP是否已安装
    public boolean installed = false;

    public transient DownLoadTask downloadTask;

    public static AppInfo fromJson(String cat, JSONObject json) {
        if (null != json) {
            try {
                AppInfo appInfo = new AppInfo();
                appInfo.id = JsonUtils.getString("id", json);
                appInfo.name = JsonUtils.getString("name", json);

                // shortName and displayName are both read from the sname key, so they start out
                // equal.
                appInfo.shortName = JsonUtils.getString("sname", json);
                appInfo.iconUrl = JsonUtils.getString("icon", json);
                appInfo.downloadUrl = JsonUtils.getString("down_url", json);
                appInfo.description = JsonUtils.getString("des", json);
                appInfo.packageSize = JsonUtils.getString("bsize", json);

                appInfo.displayName = JsonUtils.getString("sname", json);
                appInfo.downloadCount = JsonUtils.getString("down_num", json);
                appInfo.score = JsonUtils.getString("g_score", json);
                appInfo.versionTag = JsonUtils.getString("v_tag", json);

                // Read with a fallback of "0", so isHandled stays false unless the value is "1".
                appInfo.handled =  JsonUtils.getStringOrDefault("is_handle", json ,"0");

                appInfo.descriptionUrl = JsonUtils.getStringOrDefault("des_url", json ,"");

                appInfo.launchPackage =  JsonUtils.getStringOrDefault("l_pack", json ,"");

                // is_h and is_tc are read as ints with a fallback of 0. rating, sortOrder,
                // versionName, versionCode, appVersion and screenshots are not set by this parser.
                appInfo.hot = JsonUtils.getIntOrDefault("is_h", json, 0);

                appInfo.topChart = JsonUtils.getIntOrDefault("is_tc", json, 0);

                appInfo.subscription = JsonUtils.getString("is_sj", json);

                return appInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String addPackPrefix(String packagename) {
        // For example, com.example.app becomes pack_com.example.app.
        return getPackPrefix() + packagename;
    }

    public static String getPackPrefix() {
        return "pack_";
    }

    public static String removePackPrefix(String packageName) {
        // A null name gives an empty string, and a name without the prefix is returned unchanged.
        // For example, pack_com.app gives com.app.
        if (null != packageName) {
            if (packageName.startsWith(getPackPrefix())) {
                packageName = packageName.replace(getPackPrefix(), "");
            }
        } else {
            packageName = "";
        }
        return packageName;
    }

    private void release() {
    }

    public boolean isSubscribed() {
        // True for any non-empty value other than "0", such as "1" or "2". Null, empty and "0" all
        // mean not subscribed.
        return (!TextUtils.isEmpty(this.subscription))
                && !"0".equals(this.subscription);
    }

    public boolean isHandled() {
        // Only the exact string "1" counts as handled.
        return FLAG_ON.equals(this.handled);
    }
}
