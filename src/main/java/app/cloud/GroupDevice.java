/*
 * Parses a grouped device and its optional relay connection details from JSON, and builds stream
 * and snapshot URLs from those relay details. The nested RelayInfo parses the relay block only
 * when the "yun_info" key is present. Without relay details, the RTSP builder returns an empty
 * string and the snapshot builder returns null.
 */
package app.cloud;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class GroupDevice {

    public String id;

    public String type;

    public boolean selected;

    public RelayInfo yunInfo;

    public String ctime;

    public String name;

    public static GroupDevice fromJson(String cat, JSONObject json) {
        if (null != json) {
            try {
                GroupDevice groupDevice = new GroupDevice();

                groupDevice.id = JsonUtils.getString("id", json);
                groupDevice.type = JsonUtils.getString("type", json);
                groupDevice.name = JsonUtils.getString("name", json);

                groupDevice.ctime = JsonUtils.getString("ctime", json);

                // org.json's getJSONObject throws if yun_info is present but is not an object. The
                // catch below then discards the whole device and returns null.
                if (json.has("yun_info")) {
                    groupDevice.yunInfo = RelayInfo.fromJson(cat,
                            json.getJSONObject("yun_info"));
                }

                return groupDevice;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    public String buildRtspUrl() {
        return null == yunInfo ? "" : "rtsp://" + yunInfo.ip
                + ":" + yunInfo.tcpPort + "/desktop";
    }

    public String buildSnapshotUrl() {
        // Returns null when there is no relay info. Otherwise it appends the current time in
        // milliseconds as v, so each call gives a distinct URL.
        return null == yunInfo ? null : yunInfo.screenshotUrl + "&v="
                + System.currentTimeMillis();
    }

    /**
     * authKey keeps its field default when the JSON has no auth_key.
     */
    public static class RelayInfo {

        public int npsId;

        public String ip;

        public int tcpPort;

        public int udpPort;

        public String authKey = "u001#p001";

        public int tcpIndexId;

        public int udpIndexId;

        public String screenshotUrl;

        /**
         * Reads all ports, index ids and URLs from the same object. An exception on any key drops
         * the whole relay record to null.
         */
        public static RelayInfo fromJson(String cat, JSONObject json) {
            if (null != json) {
                try {
                    RelayInfo yunInfo = new RelayInfo();

                    yunInfo.npsId = JsonUtils.getInt("nps_id", json);
                    yunInfo.ip = JsonUtils.getString("ip", json);
                    yunInfo.tcpPort = JsonUtils.getInt("tcp_port", json);
                    yunInfo.tcpIndexId = JsonUtils.getInt("tcp_indexid", json);
                    yunInfo.udpPort = JsonUtils.getInt("udp_port", json);
                    yunInfo.udpIndexId = JsonUtils.getInt("udp_indexid", json);
                    yunInfo.screenshotUrl = JsonUtils.getString("screenshot_url", json);
                    yunInfo.authKey = JsonUtils.getString("auth_key", json, yunInfo.authKey);
                    return yunInfo;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

    }
}
