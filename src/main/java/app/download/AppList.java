/*
 * Pairs a list of apps with a separately supplied total, which need not equal the list's size.
 */
package app.download;

import java.util.List;

public class AppList {

    // 数量总数
    public int total;

    public List<AppInfo> apps;

    public AppList(int total, List<AppInfo> apps) {
        this.total = total;
        this.apps = apps;
    }
}
