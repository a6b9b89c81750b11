/*
 * Holds one device time record parsed from JSON, mapping the keys listed in the field comment to
 * fields: t_name to taskName, extime to extTime, atime to aTime, time_state to timeState. It turns
 * timeState into a string resource and into pending or timed-out checks, and can be converted to a
 * DeviceInfo.
 */
package com.pelvevik.autorun.bean;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.JsonUtils;

import org.json.JSONObject;

public class DeviceTimeInfo {

    /**
     * fields:id,t_name,u_name,time,extime,time_state,dev_type,dev_type_name,atime,type
     */

    public String id;
    public String taskName;// 任务名称
    public String userName;
    public long time;
    public long extTime;
    public long aTime;
    public String devType;
    public String devTypeName;
    public int timeState;// 1:等待中  2:过期
    public String type;

    /**
     * Returns null for a null object or when any read throws. The times are read as longs and
     * timeState as an int.
     */
    public static DeviceTimeInfo fromJson(String taskId, JSONObject json) {
        DeviceTimeInfo item = null;
        try {
            if (json != null) {
                DeviceTimeInfo parsed = new DeviceTimeInfo();

                parsed.id = JsonUtils.getString("id", json);
                parsed.taskName = JsonUtils.getString("t_name", json);
                parsed.userName = JsonUtils.getString("u_name", json);
                parsed.time = JsonUtils.getLong("time", json);
                parsed.extTime = JsonUtils.getLong("extime", json);
                parsed.aTime = JsonUtils.getLong("atime", json);
                parsed.devType = JsonUtils.getString("dev_type", json);
                parsed.devTypeName = JsonUtils.getString("dev_type_name", json);
                parsed.timeState = JsonUtils.getInt("time_state", json);
                parsed.type = JsonUtils.getString("type", json);
                item = parsed;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * The device as the one-key renewal screens take it: id, name, remaining time and type.
     */
    public DeviceInfo toDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.id = id;
        info.name = taskName;
        info.remainTime = aTime;
        info.devType = devType;
        info.devTypeName = devTypeName;
        return info;
    }

    // 超时选中状态
    public boolean checked = false;

    public int getTimeStateText() {
        // Maps timeState 1 to device_time_state2 and 2 to device_time_state3. A code of 0, or any
        // other code, falls back to device_time_state1.
        int text = R.string.device_time_state1;
        if (1 == timeState)
            text = R.string.device_time_state2;
        else if (2 == timeState)
            text = R.string.device_time_state3;
        return text;
    }

    public boolean isTimeOut() {
        // Only code 2 counts as timed out and only code 1 as pending, so any other code is
        // neither.
        return 2 == timeState;
    }

    public boolean isPending() {
        return 1 == timeState;
    }
}
