/*
 * Describes a rented device parsed from JSON, including an expiry time derived from a text
 * timestamp, and builds RTSP and HTTP snapshot URLs from its host and port. fromJson never sets
 * port, so it stays at -1, and isInvalid reports the device invalid until a caller assigns a
 * positive port. updateFrom copies identity, token and host from a CloudDevice.
 */
package app.device;

import android.text.TextUtils;

import com.pelvevik.autorun.tools.JsonUtils;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class RentDevice {

    /**
     * Shared by every fromJson call. It parses extime text in this pattern, interpreted in the
     * default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public String id;

    public String name;

    public String deviceId;

    /**
     * -1 marks an unset port; any value at or below zero counts as invalid.
     */
    public int port = -1;

    public String host;

    public String number;

    public String token;

    public String rentUser;

    public String extimeText;

    public long expireTime;

    public static boolean isInvalidPort(int port) {
        if (port <= 0) {
            return true;
        }
        return false;
    }

    public static boolean isInvalid(RentDevice rentDevice) {
        if (null == rentDevice) {
            return true;
        }

        if (rentDevice.isInvalidPort(rentDevice.port)) {
            return true;
        }

        return false;
    }

    public static RentDevice fromJson(String cat, JSONObject json) {
        if (null != json) {
            try {
                RentDevice rentDevice = new RentDevice();

                rentDevice.id = JsonUtils.getString("id", json);

                rentDevice.name = JsonUtils.getString("name", json);

                rentDevice.deviceId = JsonUtils.getString("deviceId", json);

                rentDevice.number = JsonUtils.getString("number", json);

                rentDevice.token = JsonUtils.getString("token", json);

                rentDevice.rentUser = JsonUtils.getString("rentUser", json);

                rentDevice.extimeText = JsonUtils.getString("extime", json);
                // An empty extime leaves expireTime at 0, which isExpiringSoon treats as having no
                // expiry. Text that does not match the pattern throws, and the whole device
                // becomes null.
                if (TextUtils.isEmpty(rentDevice.extimeText)) {
                    rentDevice.expireTime = 0;
                } else {
                    rentDevice.expireTime = dateFormat.parse(
                            rentDevice.extimeText).getTime();
                }

                return rentDevice;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean isExpiringSoon() {
        if (0 < this.expireTime) {
            long now = System.currentTimeMillis();
            // 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, or three days, which still fits in an
            // int. An expiry already in the past gives a negative difference and also counts as
            // expiring soon.
            if (this.expireTime - now <= 3 * 24 * 60 * 60 * 1000) {
                return true;
            }
        }
        return false;
    }

    public int getPort() {
        return this.port;
    }

    public int getPortNumber() {
        return this.port;
    }

    public String buildRtspUrl() {
        return "rtsp://" + this.host + ":" + this.port + "/desktop";
    }

    public String buildSnapUrl() {
        return "http://" + this.host + ":" + this.port
                + "/task=snap&level=1";
    }

    public int getPortValue() {
        return this.port;
    }

    public int getPortId() {
        return this.port;
    }

    public boolean isIdEmpty() {
        return TextUtils.isEmpty(this.id);
    }

    public boolean hasRentUser() {
        return !TextUtils.isEmpty(this.rentUser);
    }

    public void clearCredentials() {
        // After this, isIdEmpty returns true. Port, token and the other fields are kept.
        this.id = null;
        this.host = "";
    }

    public void updateFrom(ServerConfig.CloudDevice cloudDevice) {
        // Port, number, rentUser and the expiry fields are left unchanged.
        this.id = cloudDevice.id;
        this.name = cloudDevice.name;
        this.deviceId = cloudDevice.deviceId;
        this.token = cloudDevice.token;
        this.host = cloudDevice.host;
    }

}
