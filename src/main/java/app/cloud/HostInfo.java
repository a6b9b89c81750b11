/*
 * Parses host connection details and a list of host strings from JSON, logging the raw JSON before
 * reading it.
 */
package app.cloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;

public class HostInfo {

    public String clientId;

    public String ip;

    public String port;

    public List<String> hostList;


    public static HostInfo fromJson(String cat, JSONObject json) {
        if(null != json){
            try {
                Logger.e(cat, "formatInfo:" + json.toString());

                HostInfo devInfo = new HostInfo();

                devInfo.clientId = JsonUtils.getString("clientid", json);

                devInfo.ip = JsonUtils.getString("ip", json);

                devInfo.port = JsonUtils.getString("port", json);

                // org.json's getJSONArray throws when host_list is missing or is not an array, so
                // such input makes the whole parse return null.
                JSONArray jsonArray = json.getJSONArray("host_list");

                devInfo.hostList = new ArrayList<String>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // optString does not throw for an index inside the array; entries that are not
                    // strings are converted to text.
                    devInfo.hostList.add(jsonArray.optString(i));
                }

                return devInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
