/*
 * Parses a server entry from JSON and tracks whether it is enabled. It nests two related models:
 * CloudDevice, a RentDevice with image, status and named action strings, and SystemInfo, a
 * machine's resource figures kept as strings. enabled is not read from JSON, so a parsed config
 * stays disabled until enable is called. enable and disable both synchronize on the instance.
 */
package app.device;

import android.text.TextUtils;

import com.pelvevik.autorun.tools.JsonUtils;

import org.json.JSONObject;

public class ServerConfig {


    public static final String FLAG_ONE = "1";

    public static final String FLAG_TWO = "2";

    public String optCode;

    public String notes;

    public String ip;

    public String apiPort;

    public boolean enabled;

    public static ServerConfig fromJson(String cat, JSONObject json) {
        if (null != json) {
            try {
                ServerConfig serverConfig = new ServerConfig();

                serverConfig.optCode = JsonUtils.getString("optcode", json);

                serverConfig.notes = JsonUtils.getString("notes", json);
                // When notes is empty, the record's id is used as its label instead; for example,
                // with no notes and id "s7", notes becomes "s7".
                if (TextUtils.isEmpty(serverConfig.notes)) {
                    serverConfig.notes = JsonUtils.getString("id", json);
                }

                serverConfig.ip = JsonUtils.getString("ip", json);

                serverConfig.apiPort = JsonUtils.getString("api_port", json);

                return serverConfig;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public synchronized void disable() {
        this.enabled = false;
    }

    public synchronized void enable() {
        this.enabled = true;
    }

    /**
     * Inherits port, host, the expiry fields and the URL builders from RentDevice.
     */
    public static class CloudDevice extends RentDevice {

        public static final String ACTION_RENAME = "rename";

        // 一键新机
        public static final String ACTION_RESET = "reset";

        // 开启云机
        public static final String ACTION_START = "start";

        // 随机云机
        public static final String ACTION_RANDOM_DEVICE = "randomDevice";

        // 删除云机
        public static final String ACTION_REMOVE = "remove";

        // 重启云机
        public static final String ACTION_RESTART = "restart";

        // 停止云机
        public static final String ACTION_STOP = "stop";

        public String imageName;

        public String status;

        /**
         * Unlike RentDevice.fromJson, this sets neither host, rentUser nor expiry, and port stays
         * -1. As a result, RentDevice.isInvalid reports a freshly parsed CloudDevice as invalid.
         */
        public static CloudDevice parseCloudDevice(String cat, JSONObject json) {
            if (null != json) {
                try {

                    CloudDevice device = new CloudDevice();
                    device.id = JsonUtils.getString("id", json);
                    device.name = JsonUtils.getString("name", json);
                    device.deviceId = JsonUtils.getString("deviceId", json);
                    device.number = JsonUtils.getString("number", json);
                    device.token = JsonUtils.getString("token", json);
                    device.status = JsonUtils.getString("status", json);
                    device.imageName = JsonUtils.getString("imageName", json);
                    return device;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        public boolean isCreating() {
            // Matches by case-sensitive prefix, so "Creating step 2" counts but "creating" does
            // not. A null status is never creating.
            return (this.status != null && this.status.startsWith("Creating"));
        }

        public boolean isUp() {
            // Likewise, any status starting with "Up", such as "Up 5 minutes", counts as up.
            return (this.status != null && this.status.startsWith("Up"));
        }
    }

    /**
     * Every figure is kept as the raw string from JSON with no unit conversion, so callers must
     * parse any numbers themselves.
     */
    public static class SystemInfo {

        public String cpuPercent;

        public String cpuTemp;

        public String diskFree;

        public String diskTotal;

        public String memFree;

        public String memTotal;

        public String platform;

        public String ip;

        public String deviceId;

        public String version;

        public String deviceName;

        public String sysVersion;

        public static SystemInfo fromJson(String cat, JSONObject json) {
            if (null != json) {
                try {
                    SystemInfo systemInfo = new SystemInfo();

                    systemInfo.cpuPercent = JsonUtils.getString("cpuPercent", json);

                    systemInfo.cpuTemp = JsonUtils.getString("cpuTemp", json);

                    systemInfo.memTotal = JsonUtils.getString("memTotal", json);

                    systemInfo.memFree = JsonUtils.getString("memFree", json);

                    systemInfo.diskTotal = JsonUtils.getString("diskTotal", json);

                    systemInfo.diskFree = JsonUtils.getString("diskFree", json);

                    systemInfo.platform = JsonUtils.getString("platform", json);

                    systemInfo.ip = JsonUtils.getString("ip", json);

                    systemInfo.deviceId = JsonUtils.getString("deviceId", json);

                    systemInfo.version = JsonUtils.getString("version", json);

                    systemInfo.deviceName = JsonUtils.getString("deviceName", json);

                    systemInfo.sysVersion = JsonUtils.getString("sysVersion", json);

                    return systemInfo;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returned for a null json or after a caught exception.
            return null;
        }
    }
}
