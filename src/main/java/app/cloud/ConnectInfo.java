/*
 * Parses one connection record from a JSON object into public fields. Any exception thrown while
 * reading is printed and yields null rather than a partially filled object.
 */
package app.cloud;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class ConnectInfo {

    public String connectionId;

    public String devId;

    public String verifyKey;

    public boolean active;

    // 连接状态
    public boolean connected;

    public String sessionId;

    public String clientId;

    public static ConnectInfo fromJson(String cat, JSONObject json) {
        if (null != json) {
            try {

                ConnectInfo connectInfo = new ConnectInfo();

                connectInfo.connectionId = JsonUtils.getString("id", json);
                connectInfo.devId = JsonUtils.getString("devid", json);
                connectInfo.verifyKey = JsonUtils.getString("vkey", json);
                connectInfo.sessionId = JsonUtils.getString("sid", json);
                connectInfo.clientId = JsonUtils.getString("clientid", json);
                // The JSON key "status" feeds active, while "is_connect" feeds connected. The two
                // flags are read independently of each other.
                connectInfo.active = JsonUtils.getBoolean("status", json);
                connectInfo.connected = JsonUtils.getBoolean("is_connect", json);

                return connectInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached for a null json or after a caught exception, so callers must null-check the
        // result.
        return null;
    }

}
