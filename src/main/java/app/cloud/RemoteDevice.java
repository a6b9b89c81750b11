/*
 * Maps one remote device record from JSON onto public fields: numbering, status, IP addresses, TCP
 * and UDP addresses and a binding flag. Any exception while reading is printed, and null is
 * returned.
 */
package app.cloud;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class RemoteDevice {

    // record id
    public String recordId;

    // 设备序号
    public int number;

    // 设备名称
    public String name;

    // 状态
    public String status;

    // 是否只使用IP连接
    public int onlyIpFlag;

    // 设备的连接IP
    public String deviceIp;

    // IP地址
    public String ip;

    public String deviceId;

    public String tcpAddress;

    public String udpAddress;

    public boolean bound;

    public static RemoteDevice fromJson(String cat, JSONObject json) {
        if (null != json) {
            try {
                RemoteDevice remoteDevice = new RemoteDevice();

                // The JSON "id" is stored as the record id, which is separate from the deviceId
                // read below.
                remoteDevice.recordId = JsonUtils.getString("id", json);

                remoteDevice.number = JsonUtils.getInt("number", json);

                remoteDevice.name = JsonUtils.getString("name", json);

                remoteDevice.status = JsonUtils.getString("status", json);

                // onlyIp is kept as the raw int and is not turned into a boolean.
                remoteDevice.onlyIpFlag = JsonUtils.getInt("onlyIp", json);

                remoteDevice.deviceIp = JsonUtils.getString("deviceIp", json);

                remoteDevice.ip = JsonUtils.getString("ip", json);

                remoteDevice.deviceId = JsonUtils.getString("deviceId", json);

                remoteDevice.tcpAddress = JsonUtils.getString("tcp", json);

                remoteDevice.udpAddress = JsonUtils.getString("udp", json);

                // is_bind is the only key in this record that is read as a boolean.
                remoteDevice.bound = JsonUtils.getBoolean("is_bind", json);

                return remoteDevice;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returned for a null json or after a caught exception.
        return null;
    }
}
