/*
 * Groups DeviceInfo items under one group id and keeps counts of how many are online and how many
 * are selected. fromJson builds a group from a JSON object in which each key holds one device. The
 * counts are cached fields: they stay unchanged until updateOnlineCount or updateSelection
 * recomputes them from the items. The selection methods set the items' selected flags and the
 * counts together, and they are synchronized on the group so that two of them do not interleave.
 */
package com.pelvevik.autorun.bean;

import android.content.Context;

import com.pelvevik.autorun.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DeviceGroup implements Serializable {

    public String groupId; // 分组id
    public String groupName; // 分组名称

    public ArrayList<DeviceInfo> items; // 分组对应下的设备列表

    private int onlineCount; // 在线设备数量

    private int selectedCount; // 选中设备数量
    public boolean allSelected; // 全选

    public DeviceGroup(String groupId) {
        this.groupId = groupId;

        onlineCount = 0;
        items = new ArrayList<DeviceInfo>();
        allSelected = false;
    }

    /**
     * json must not be null. Devices for which DeviceInfo.fromJson returns null are skipped.
     * groupName is taken from each added device's group in turn, so it ends as that of the last
     * device the keys iterator yields, and stays null if no device is added.
     */
    public static DeviceGroup fromJson(String url, String groupId, JSONObject json) {
        Iterator<String> iterPackage = json.keys();
        // json对象转为组
        DeviceGroup group = new DeviceGroup(groupId);

        // 分组下的所有设备，创建并加入到组内
        while (iterPackage.hasNext()) {
            String key = iterPackage.next();

            // 设备条目
            DeviceInfo deviceInfo = DeviceInfo.fromJson(url, key, json.optJSONObject(key));
            if (deviceInfo != null) {
                deviceInfo.groupId = groupId;

                group.addItem(deviceInfo);
                group.groupName = deviceInfo.group.name;
            }
        }

        return group;
    }

    public void addItem(DeviceInfo item) {
        if (items == null) {
            items = new ArrayList<DeviceInfo>();
        }

        if (item != null) {
            items.add(item);
        }
    }

    /**
     * With isClear true, the list is replaced by deviceList; with false, deviceList is appended. A
     * null deviceList adds nothing, so setItems(null, true) empties the group.
     */
    public void setItems(List<DeviceInfo> deviceList, boolean isClear) {
        if (items == null) {
            items = new ArrayList<DeviceInfo>();
        } else {
            if (isClear) {
                items.clear();
            }
        }

        if (deviceList != null) {
            items.addAll(deviceList);
        }
    }

    /**
     * True only when every item matches the first one through DeviceInfo.matches. An empty group
     * gives false.
     */
    public boolean allItemsMatch() {
        if (items.size() > 0) {
            DeviceInfo check = items.get(0);
            for (int i = 0; i < items.size(); i++) {
                DeviceInfo tmp = items.get(i);
                if (!tmp.matches(check)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // 获取组在线数目
    public int getOnlineCount() {
        // The cached count is not updated when items are removed, so it is capped at the current
        // size. For example, a stored 5 with 3 items returns 3.
        if (onlineCount >= getItemCount()) {
            return getItemCount();
        }

        return onlineCount;
    }

    // 获取选择数目
    public int getSelectedCount() {
        // Capped at the item count in the same way as the online count.
        if (selectedCount >= getItemCount()) {
            return getItemCount();
        }

        return selectedCount;
    }

    // 是否包含设备
    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public boolean isNoGroup(Context context) {
        // The group counts as the no-group bucket only when its name equals the localized
        // no_group_device string.
        if (context.getString(R.string.no_group_device).equals(groupName)) {
            return true;
        }
        return false;
    }

    //==================================================================================================
    //                                     设备选择
    //==================================================================================================

    public synchronized void clearSelection() {
        for (int i = 0; items != null && i < items.size(); i++) {
            DeviceInfo item = items.get(i);
            item.selected = false;
        }

        selectedCount = 0;
        allSelected = false;
    }

    public void updateOnlineCount() {
        onlineCount = 0;

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                DeviceInfo item = items.get(i);
                if (item.isOnline()) {
                    onlineCount++;
                }
            }
        }
    }

    /**
     * The first pass counts the selected items and remembers the first one. The second pass counts
     * the items that match that first selected item. allSelected is true when the two counts are
     * equal and non-zero. For example, if matches holds for two of five items and both are
     * selected, 2 == 2 gives true even though three items are unselected. With nothing selected,
     * the count is 0, so allSelected is false whatever matches returns.
     */
    public synchronized void updateSelection() {
        DeviceInfo selectedItem = null;
        int selectedCounts = 0;
        int counts = 0;

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                DeviceInfo item = items.get(i);
                if (item.selected) {
                    if (null == selectedItem) {
                        selectedItem = item;
                    }
                    selectedCounts++;
                }
            }

            for (int i = 0; i < items.size(); i++) {
                DeviceInfo item = items.get(i);
                if (item.matches(selectedItem)) {
                    counts++;
                }
            }
        }

        selectedCount = selectedCounts;

        if (selectedCounts > 0 && selectedCounts == counts) {
            allSelected = true;
        } else {
            allSelected = false;
        }
    }

    public synchronized void selectAll() {
        // Marks every item as selected and sets the count to the full list size.
        for (int i = 0; i < items.size(); i++) {
            DeviceInfo item = items.get(i);
            item.selected = true;
        }

        selectedCount = items.size();
        allSelected = true;
    }

    /**
     * Selects exactly the items that match the given one and deselects the rest. allSelected is
     * then set true because the selection covers the whole matching set.
     */
    public synchronized void selectOnly(DeviceInfo item) {
        int selectCounts = 0;
        for (int i = 0; items != null && i < items.size(); i++) {
            DeviceInfo temp = items.get(i);
            if (temp.matches(item)) {
                selectCounts++;
                temp.selected = true;
            } else {
                temp.selected = false;
            }
        }

        selectedCount = selectCounts;
        allSelected = true;
    }

    /**
     * Both mode setters pass the whole item list to DeviceInfo.setMode with a fixed mode number.
     */
    public void setModeThree() {
        DeviceInfo.setMode(items, 3);
    }

    public void setModeTwo() {
        DeviceInfo.setMode(items, 2);
    }
}
