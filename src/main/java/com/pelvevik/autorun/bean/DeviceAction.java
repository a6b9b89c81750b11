/*
 * Describes one operation offered for a device, of a given DeviceActionType, together with its
 * place in a grid of actions (position, row, column) and an optional level. A new action starts
 * enabled and not selected, and the two flags change only through their setters.
 */
package com.pelvevik.autorun.bean;

public class DeviceAction {

    public enum DeviceActionType {
        REBOOT,             // 重启
        JI_HUO_MA,          // 激活码
        CHONGZHI,
        SCORE_EXCHANGE,     // 积分兑换
        FIRE_WARE,          // 固件
        DEVICE_UPGRADE,     // 升级
        DESTROY_DEVICE,
        UPLOAD_FILE,        // 上传文件
        AUTH_MANAGER,   // 授权设备
        IP_MAPPING,        // 端口映射
        DEVICE_ATTIRBUTE, // 查看设备属性
        DEVICE_BACKUP,      // 设备备份
        HUAN_JI_SELF,       //还机当前设备
        AUTO_RUN,           // 开机启动应用
        DEVICE_UPLOAD_FILE,// 设备上传文件
        GAMES;              // games to install on the device
    }

    public DeviceActionType type;

    public int position;// 操作的位置
    public int row; // item的行下标
    public int column; // item的列下标

    /**
     * The four-argument constructor passes -1 here, so -1 means no level was given.
     */
    public int level = -1;// item的层级，默认为-1

    private boolean selected; // 当前可选中
    private boolean enabled; // 当前操作是否可用

    public DeviceAction(DeviceActionType type, int position, int row, int column) {
        this(type, position, row, column, -1);
    }

    public DeviceAction(DeviceActionType type, int position, int row, int column, int level) {
        this.type = type;

        this.position = position;
        this.row = row;
        this.column = column;
        this.level = level;

        enabled = true;
        selected = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
