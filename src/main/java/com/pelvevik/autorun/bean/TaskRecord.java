/*
 * Holds one entry of task history parsed from JSON: its name, its source, its creation time and a
 * state code that is checked through isSuccess, isRunning and isFailed.
 */
package com.pelvevik.autorun.bean;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

/**
 * Task history record. Its state codes differ from TaskInfo: here "2" means failed, not usable.
 */
public class TaskRecord {

    public String tid; // 任务id
    public String tName;

    public String nfsName;// nfs源名称

    public String createTime;
    public String state; // 1执行中   0完成   2失败

    /**
     * Returns null for a null object or when parsing throws. Only nfs_name, tid, tname, ctime and
     * state are read.
     */
    public static TaskRecord fromJson(String taskId, JSONObject json) {
        TaskRecord item = null;
        try {
            if (json != null) {
                TaskRecord parsed = new TaskRecord();

                parsed.nfsName = JsonUtils.getString("nfs_name", json);

                parsed.tid = JsonUtils.getString("tid", json);
                parsed.tName = JsonUtils.getString("tname", json);

                parsed.createTime = JsonUtils.getString("ctime", json);
                parsed.state = JsonUtils.getString("state", json);
                item = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Each check compares the exact string, so a null state or an unknown code counts as none of
     * success, running or failed.
     */
    public boolean isSuccess() {
        return "0".equals(state);
    }

    public boolean isRunning() {
        return "1".equals(state);
    }

    public boolean isFailed() {
        return "2".equals(state);
    }
}
