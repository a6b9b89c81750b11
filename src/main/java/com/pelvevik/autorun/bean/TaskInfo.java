/*
 * Holds one backup task parsed from JSON, mapping keys such as nfs_name, ctime, msize and des to
 * its fields. Its state code is checked through the is-methods below.
 */
package com.pelvevik.autorun.bean;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class TaskInfo {

    public String taskId;

    public String nfsName;
    public String serverId;
    public String tid;
    public String tName;
    public String createTime;

    public String description;
    public String size;
    public String state;


    /**
     * Returns null for a null object or when parsing throws. Every field is kept as a string,
     * including size and createTime, so callers must convert them themselves.
     */
    public static TaskInfo fromJson(String tName, JSONObject json) {
        TaskInfo item = null;
        try {
            if (json != null) {
                TaskInfo parsed = new TaskInfo();

                parsed.taskId = JsonUtils.getString("task_id", json);
                parsed.nfsName = JsonUtils.getString("nfs_name", json);
                parsed.serverId = JsonUtils.getString("server_id", json);

                parsed.tid = JsonUtils.getString("tid", json);
                parsed.tName = JsonUtils.getString("tname", json);
                parsed.createTime = JsonUtils.getString("ctime", json);
                parsed.size = JsonUtils.getString("msize", json);
                parsed.state = JsonUtils.getString("state", json);
                parsed.description = JsonUtils.getString("des", json);
                item = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * State codes, as the backup list shows them: "0" (isCreating) being created, "1" (isCreateFailed)
     * creation failed, "2" (isUsable) ready, "3" (isDisabled) disabled, "4" (isSyncing) syncing. A
     * null or other value matches none of them.
     */
    public boolean isCreating() {
        return "0".equals(state);
    }

    public boolean isDisabled() {
        return "3".equals(state);
    }

    public boolean isCreateFailed() {
        return "1".equals(state);
    }

    public boolean isUsable() {
        return "2".equals(state);
    }

    public boolean isSyncing() {
        return "4".equals(state);
    }

}
