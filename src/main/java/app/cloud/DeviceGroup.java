/*
 * Holds a named device group parsed from JSON, the devices attached to it later, and a loaded flag
 * and count that track loading progress. fromJson fills only id, name and creation time. Devices
 * arrive afterwards through addDevices or addDevice. markLoaded and reset change the loading state
 * while holding the object's lock.
 */
package app.cloud;

import android.content.Context;

import com.myt.zeus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class DeviceGroup {

    public static final String GROUP_UNGROUPED = "-2";

    public static final String GROUP_NONE = "-1";

    public static final String GROUP_DEFAULT = "0";

    public String id;

    public String name;

    public String createTime;

    public List<GroupDevice> devices;

    private int startIndex = 0;

    public boolean loaded;

    private int loadedCount;

    public DeviceGroup() {
        devices = new ArrayList<GroupDevice>();
    }

    public static DeviceGroup fromJson(String cat, JSONObject json) {
        if (null != json) {
            try {
                DeviceGroup deviceGroup = new DeviceGroup();

                deviceGroup.id = JsonUtils.getString("id", json);
                deviceGroup.name = JsonUtils.getString("name", json);
                deviceGroup.createTime = JsonUtils.getString("ctime", json);

                return deviceGroup;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * With override true, the existing list is cleared before appending, so [a, b] plus [c]
     * becomes [c]. With false it becomes [a, b, c]. A null deviceList adds nothing, but the clear
     * still happens.
     */
    public void addDevices(List<GroupDevice> deviceList, boolean override) {
        if (null == devices) {
            devices = new ArrayList<GroupDevice>();
        } else {
            if (override) {
                devices.clear();
            }
        }
        if (null != deviceList) {
            devices.addAll(deviceList);
        }
    }

    public void addDevice(GroupDevice device) {
        if (null == devices) {
            devices = new ArrayList<GroupDevice>();
        }
        if (null != device) {
            devices.add(device);
        }
    }

    public synchronized void reset() {
        this.loadedCount = 0;
        this.loaded = false;
    }

    public int getDeviceCount() {
        return null != devices ? devices.size() : 0;
    }

    public int getStartIndex() {
        // Clamped to the device count, so a start index of 5 with 3 devices returns 3.
        return startIndex >= getDeviceCount() ? getDeviceCount() : startIndex;
    }

    public int getLoadedCount() {
        // Also clamped to the current list, because devices is public and can shrink: a recorded
        // count of 4 with only 2 devices left returns 2.
        return this.loadedCount >= getDeviceCount() ? getDeviceCount()
                : this.loadedCount;
    }

    public boolean hasDevices() {
        return null != devices && devices.size() > 0;
    }

    public boolean isUngrouped(Context context) {
        // A group counts as ungrouped only when its name equals the localized no_group_device
        // string; its id is not checked.
        if(context.getString(R.string.no_group_device).equals(this.name)){
            return true;
        }
        return false;
    }

    public synchronized void markLoaded() {
        // Records the list size at this moment, so devices added afterwards make getDeviceCount
        // exceed getLoadedCount.
        this.loadedCount = this.devices.size();
        this.loaded = true;
    }
}
