package com.pelvevik.autorun.bean;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvevik.autorun.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 云设备信息
 * <p>
 * One device entry of the user's device list (USER_INFO_API: data.groupKey.deviceKey) or of the
 * device detail (DEVICE_DETAIL_API: data.deviceId). Keys read:
 * id, name, group{id,name}, atime (remaining seconds), ctime, utime (shareable seconds),
 * state (1 online), dev_type, dev_type_name, backup (1 supported), ip, img_port, tcp_port,
 * udp_port, cmd_port, stream{token "user#pass", session_key, camera_tcp, camera_udp},
 * auth{uname, auth_code, end_time, code_state (1 valid)}.
 */
public class DeviceInfo implements Serializable {

    // 排序方式
    public static final int SORT_BY_ID = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_REMAIN_TIME = 2;

    public String id; // 设备id
    public String name; // 设备名称
    public String groupId; // 分组id
    public String groupName; // 分组名称
    public GroupInfo group; // 分组
    public long remainTime; // 剩余时间(秒)
    public String createTime; // 创建时间
    public String useTime; // 可授权时间(秒)
    public int state; // 1:在线
    public String devType; // 设备类型
    public String devTypeName;
    public boolean backupSupport; // 是否支持备份
    public int timeLen; // 试玩时长
    public int mode; // 显示模式(列数)
    public boolean selected; // 是否选中

    // 设备地址和端口
    public String ip;
    public String imgPort; // 截图
    public String tcpPort; // 视频流
    public String udpPort; // 控制
    public String cmdPort; // 命令

    public StreamInfo streamInfo; // 推流信息
    public DeviceMappingInfo mappingInfo; // 外网映射(详情页)
    public DeviceMappingInfo outerNetInfo; // 外网映射(列表)
    public AuthInfo authInfo; // 授权信息

    /**
     * key is the entry's key in the group object and serves as id when the entry has none. url is
     * only the caller's tag. Returns null for a null entry.
     */
    public static DeviceInfo fromJson(String url, String key, JSONObject json) {
        if (json == null) {
            return null;
        }
        DeviceInfo info = parseDeviceInfo(new DeviceInfo(), json);
        if (TextUtils.isEmpty(info.id)) {
            info.id = key;
        }
        return info;
    }

    /**
     * Fills info from json and returns it; a null info is created first. A null json leaves the
     * fields as they are.
     */
    public static DeviceInfo parseDeviceInfo(DeviceInfo info, JSONObject json) {
        if (info == null) {
            info = new DeviceInfo();
        }
        if (json == null) {
            return info;
        }
        info.id = json.optString("id", info.id);
        info.name = json.optString("name", info.name);
        JSONObject groupJson = json.optJSONObject("group");
        if (groupJson != null) {
            info.group = new GroupInfo();
            info.group.id = groupJson.optString("id");
            info.group.name = groupJson.optString("name");
        } else if (info.group == null) {
            info.group = new GroupInfo();
        }
        if (!TextUtils.isEmpty(info.group.name)) {
            info.groupName = info.group.name;
        }
        info.remainTime = json.optLong("atime", info.remainTime);
        info.createTime = json.optString("ctime", info.createTime);
        info.useTime = json.optString("utime", info.useTime);
        info.state = json.optInt("state", info.state);
        info.devType = json.optString("dev_type", info.devType);
        info.devTypeName = json.optString("dev_type_name", info.devTypeName);
        if (json.has("backup")) {
            info.backupSupport = parseFlag(json.optString("backup"));
        }
        info.ip = json.optString("ip", info.ip);
        info.imgPort = json.optString("img_port", info.imgPort);
        info.tcpPort = json.optString("tcp_port", info.tcpPort);
        info.udpPort = json.optString("udp_port", info.udpPort);
        info.cmdPort = json.optString("cmd_port", info.cmdPort);

        JSONObject streamJson = json.optJSONObject("stream");
        if (streamJson != null) {
            StreamInfo stream = new StreamInfo();
            stream.token = streamJson.optString("token");
            stream.sessionKey = streamJson.optString("session_key");
            stream.cameraTcp = streamJson.optString("camera_tcp");
            stream.cameraUdp = streamJson.optString("camera_udp");
            info.streamInfo = stream;
        }

        JSONObject authJson = json.optJSONObject("auth");
        if (authJson != null) {
            AuthInfo auth = new AuthInfo();
            auth.userName = authJson.optString("uname", null);
            auth.authCode = authJson.optString("auth_code");
            auth.endTime = authJson.optString("end_time");
            auth.codeState = authJson.optInt("code_state");
            info.authInfo = auth;
        } else {
            // 无授权
            info.authInfo = null;
        }
        return info;
    }

    public static DeviceInfo parse(DeviceInfo info, JSONObject json) {
        return parseDeviceInfo(info, json);
    }

    public static DeviceInfo updateFromJson(DeviceInfo info, JSONObject json) {
        return parseDeviceInfo(info, json);
    }

    /** "1" or "true" */
    public static boolean parseFlag(String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return getId();
    }

    public String getTid() {
        return getId();
    }

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name, or the id when the device has no name.
     */
    public String getTitle() {
        return TextUtils.isEmpty(name) ? id : name;
    }

    public String getGroupDisplayName() {
        if (group != null && !TextUtils.isEmpty(group.name)) {
            return group.name;
        }
        return groupName;
    }

    /**
     * Key of the locally saved outer-net mapping (DeviceOuterNetMappingSaveTool).
     */
    public String getDeviceKey() {
        return id;
    }

    public String getMappingKey() {
        return getDeviceKey();
    }

    public boolean isOnline() {
        return 1 == state;
    }

    public boolean isBackupSupport() {
        return backupSupport;
    }

    /**
     * Devices match when they are of the same type; nothing matches null.
     */
    public boolean matches(DeviceInfo other) {
        return other != null && TextUtils.equals(devType, other.devType);
    }

    // 使用中的外网映射
    private DeviceMappingInfo getUsedMapping() {
        DeviceMappingInfo info = mappingInfo != null ? mappingInfo : outerNetInfo;
        return (info != null && info.use && !TextUtils.isEmpty(info.ip)) ? info : null;
    }

    public boolean isOuterIp() {
        return getUsedMapping() != null;
    }

    private String getHost() {
        DeviceMappingInfo mapping = getUsedMapping();
        return mapping != null ? mapping.ip : ip;
    }

    private String getPort(String outerPort, String port) {
        return isOuterIp() && !TextUtils.isEmpty(outerPort) ? outerPort : port;
    }

    /**
     * Base of the device's HTTP commands, e.g. getCommandUrl() + "restart".
     */
    public String getCommandUrl() {
        DeviceMappingInfo mapping = getUsedMapping();
        return "http://" + getHost() + ":" + getPort(mapping != null ? mapping.cmd : null, cmdPort) + "/";
    }

    public String getShotUrl() {
        DeviceMappingInfo mapping = getUsedMapping();
        return "http://" + getHost() + ":" + getPort(mapping != null ? mapping.img : null, imgPort)
                + "/task=snap&level=1";
    }

    public String getRtspUrl() {
        DeviceMappingInfo mapping = getUsedMapping();
        return "rtsp://" + getHost() + ":" + getPort(mapping != null ? mapping.tcp : null, tcpPort) + "/desktop";
    }

    public String getControlPort() {
        DeviceMappingInfo mapping = getUsedMapping();
        return getPort(mapping != null ? mapping.udp : null, udpPort);
    }

    /** 摄像头TCP端口 */
    public String getTcpPort() {
        DeviceMappingInfo mapping = getUsedMapping();
        return getPort(mapping != null ? mapping.cameraTcp : null, streamInfo != null ? streamInfo.cameraTcp : null);
    }

    /** 摄像头UDP端口 */
    public String getUdpPort() {
        DeviceMappingInfo mapping = getUsedMapping();
        return getPort(mapping != null ? mapping.cameraUdp : null, streamInfo != null ? streamInfo.cameraUdp : null);
    }

    public String resolveCameraIp(boolean outerIp) {
        DeviceMappingInfo mapping = getUsedMapping();
        return (outerIp && mapping != null) ? mapping.ip : ip;
    }

    /**
     * True when there is no camera stream for the device.
     */
    public static boolean hasNoStream(StreamInfo streamInfo) {
        return streamInfo == null || TextUtils.isEmpty(streamInfo.cameraTcp)
                || TextUtils.isEmpty(streamInfo.cameraUdp);
    }

    public static void setDeviceStateImage(DeviceInfo info, ImageView imageView) {
        if (info == null || imageView == null) {
            return;
        }
        imageView.setImageResource(info.isOnline() ? R.drawable.device_state_online : R.drawable.device_state_offline);
    }

    public static void setStateImage(DeviceInfo info, ImageView imageView) {
        setDeviceStateImage(info, imageView);
    }

    public static void setMode(List<DeviceInfo> devices, int mode) {
        if (devices == null) {
            return;
        }
        for (DeviceInfo device : devices) {
            if (device != null) {
                device.mode = mode;
            }
        }
    }

    /**
     * sortBy is SORT_BY_ID, SORT_BY_NAME or SORT_BY_REMAIN_TIME (least time first); any other
     * value keeps the order.
     */
    public static void sortDevices(List<DeviceInfo> devices, final int sortBy) {
        if (devices == null || devices.size() < 2) {
            return;
        }
        Comparator<DeviceInfo> comparator;
        switch (sortBy) {
            case SORT_BY_ID:
                comparator = new Comparator<DeviceInfo>() {
                    @Override
                    public int compare(DeviceInfo a, DeviceInfo b) {
                        return compareText(a.id, b.id);
                    }
                };
                break;
            case SORT_BY_NAME:
                comparator = new Comparator<DeviceInfo>() {
                    @Override
                    public int compare(DeviceInfo a, DeviceInfo b) {
                        return compareText(a.getTitle(), b.getTitle());
                    }
                };
                break;
            case SORT_BY_REMAIN_TIME:
                comparator = new Comparator<DeviceInfo>() {
                    @Override
                    public int compare(DeviceInfo a, DeviceInfo b) {
                        return a.remainTime < b.remainTime ? -1 : (a.remainTime == b.remainTime ? 0 : 1);
                    }
                };
                break;
            default:
                return;
        }
        Collections.sort(devices, comparator);
    }

    // 数字按数值比较，其余按文本比较
    private static int compareText(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a.matches("\\d{1,18}") && b.matches("\\d{1,18}")) {
            long x = Long.parseLong(a);
            long y = Long.parseLong(b);
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        return a.compareTo(b);
    }

    /**
     * Seconds as days and hours, or hours and minutes under one day, each number wrapped in
     * pre/post (e.g. "&lt;b&gt;3&lt;/b&gt;天&lt;b&gt;5&lt;/b&gt;小时"). Below zero counts as 0.
     */
    public static String formatRemainTime(Context context, String pre, String post, long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        pre = pre == null ? "" : pre;
        post = post == null ? "" : post;
        long days = seconds / (24 * 60 * 60);
        long hours = seconds % (24 * 60 * 60) / (60 * 60);
        long minutes = seconds % (60 * 60) / 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(pre).append(days).append(post).append(context.getString(R.string.device_time_unit_day));
            sb.append(pre).append(hours).append(post).append(context.getString(R.string.device_time_unit_hour));
        } else {
            sb.append(pre).append(hours).append(post).append(context.getString(R.string.device_time_unit_hour));
            sb.append(pre).append(minutes).append(post).append(context.getString(R.string.device_time_unit_minute));
        }
        return sb.toString();
    }

    /**
     * Plain remaining-time text; out_of_date when no time is left.
     */
    public static String getRemainTimeText(Context context, long seconds) {
        if (seconds <= 0) {
            return context.getString(R.string.out_of_date);
        }
        return formatRemainTime(context, "", "", seconds);
    }

    /**
     * useTime holds seconds as text; anything else counts as 0.
     */
    public static String getUseTimeText(Context context, String pre, String post, String useTime) {
        long seconds = 0;
        try {
            if (!TextUtils.isEmpty(useTime)) {
                seconds = Long.parseLong(useTime.trim());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return formatRemainTime(context, pre, post, seconds);
    }

    /**
     * A unix time in seconds as "yyyy-MM-dd HH:mm"; other text is returned as given.
     */
    public static String formatTime(Context context, String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        try {
            long seconds = Long.parseLong(time.trim());
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
        } catch (NumberFormatException e) {
            return time;
        }
    }

    /**
     * 分组
     */
    public static class GroupInfo implements Serializable {
        public String id;
        public String name;
    }

    /**
     * 推流信息
     */
    public static class StreamInfo implements Serializable {
        public String token; // user#pass
        public String sessionKey;
        public String cameraTcp; // 摄像头端口
        public String cameraUdp;
    }

    /**
     * 外网映射信息, saved locally by DeviceOuterNetMappingSaveTool and set in the mapping dialog of
     * DeviceDetailActivity (its port inputs 1, 2, 4, 5 are img, tcp, udp, cmd; its switch is use).
     */
    public static class DeviceMappingInfo implements Serializable {
        public String ip;
        public String img; // 截图端口
        public String tcp; // 视频流端口
        public String udp; // 控制端口
        public String cmd; // 命令端口
        public boolean use; // 是否使用映射
        public String cameraTcp;
        public String cameraUdp;
    }

    /**
     * 授权信息
     */
    public static class AuthInfo implements Serializable {
        public String userName; // 被授权用户
        public String authCode; // 授权码
        public String endTime; // 授权结束时间
        public int codeState; // 1:授权码有效

        public boolean isCodeValid() {
            return 1 == codeState;
        }
    }
}
