/*
 * Persists per-device mapping records as JSON strings in one named preference store, each under a
 * key chosen by the caller. saveInfo turns a record into JSON through toJsonString and writes it
 * with PrefUtils. getInfoByKey and getAll read the strings back and rebuild records through
 * parseJsonToInfo, so the JSON key names written and read must stay in step. clearUnusedInfo
 * removes keys that are not in a given device list, while deleteInfoByKey and clearAll remove one
 * entry or every entry. All methods are static and share only the store name.
 */
package com.pelvevik.autorun.config;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.bean.DeviceInfo.DeviceMappingInfo;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DeviceOuterNetMappingSaveTool
{
    private static final String TAG = "DeviceOuterNetMappingSaveTool";

    private static final String SAVE_FILE_NAME = "device_outer_net_save_file";

    public static void clearUnusedInfo(Context context, List<String> deviceList)
    {
        try
        {
            Logger.log(TAG, "clearUnusefulInfo");
            // Each stored key is checked against deviceList, and each key not in it is deleted. An
            // empty deviceList deletes every entry. A null deviceList throws on the first key; the
            // catch swallows it, and nothing is deleted.
            Map<String, ?> all = PrefUtils.getAll(context, SAVE_FILE_NAME);
            List<String> useful = new ArrayList<String>();
            Set<String> keySet = all.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                if (!deviceList.contains(key))
                {
                    deleteInfoByKey(context, key);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void clearAll(Context context)
    {
        PrefUtils.clear(context, SAVE_FILE_NAME);
    }

    public static boolean deleteInfoByKey(Context context, String key)
    {
        Logger.log(TAG, "deleteInfoByKey key=" + key);
        return PrefUtils.remove(context, SAVE_FILE_NAME, key);
    }

    public static List<DeviceMappingInfo> getAll(Context context)
    {
        List<DeviceMappingInfo> list = null;
        try
        {
            Logger.log(TAG, "getAll");
            // An empty store yields an empty list, while any exception yields null. This lets
            // callers tell a read failure from having no records.
            Map<String, ?> all = PrefUtils.getAll(context, SAVE_FILE_NAME);
            list = new ArrayList<DeviceMappingInfo>();
            Set<String> keySet = all.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                // A value that is not a String throws ClassCastException here, which makes the
                // whole call return null.
                String infoString = (String) all.get(key);
                if (!TextUtils.isEmpty(infoString))
                {
                    // Malformed JSON in any one entry throws from the JSONObject constructor,
                    // outside parseJsonToInfo's own catch, so getAll returns null instead of
                    // skipping that entry. An entry that parses but lacks a required field is only
                    // skipped, because parseJsonToInfo then returns null.
                    DeviceMappingInfo info = parseJsonToInfo(new JSONObject(infoString), key);
                    if (info != null)
                    {
                        list.add(info);
                    }
                }
            }
            Logger.log(TAG, "getAll list.size=" + list.size());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    public static DeviceMappingInfo getInfoByKey(Context context, String key)
    {
        DeviceMappingInfo info = null;
        try
        {
            Logger.log(TAG, "getInfoByKey:" + key);
            // The contains check and the "" default together make an absent key, an empty stored
            // value and a parse failure all return null.
            if (hasInfo(context, key))
            {
                String infoString = (String) PrefUtils.get(context, SAVE_FILE_NAME, key, "");
                if (!TextUtils.isEmpty(infoString))
                {
                    info = parseJsonToInfo(new JSONObject(infoString), key);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return info;
    }

    public static boolean hasInfo(Context context, String key)
    {
        return PrefUtils.contains(context, SAVE_FILE_NAME, key);
    }

    public static DeviceMappingInfo parseJsonToInfo(JSONObject jsonObject, String key)
    {
        DeviceMappingInfo mappingInfo = null;
        if (jsonObject != null)
        {
            try
            {
                // ip, img, tcp, udp, cmd and use are required: getString and getBoolean throw when
                // a key is absent, and the record becomes null. The camera fields are read through
                // the JsonUtils helper instead.
                mappingInfo = new DeviceMappingInfo();
                mappingInfo.ip = jsonObject.getString("ip");
                mappingInfo.img = jsonObject.getString("img");
                mappingInfo.tcp = jsonObject.getString("tcp");
                mappingInfo.udp = jsonObject.getString("udp");
                mappingInfo.cmd = jsonObject.getString("cmd");
                mappingInfo.use = jsonObject.getBoolean("use");
                mappingInfo.cameraTcp = JsonUtils.getString("camera_tcp", jsonObject);
                mappingInfo.cameraUdp = JsonUtils.getString("camera_udp", jsonObject);
            }
            catch (Exception e)
            {
                Logger.log(TAG, "praseJsonToInfo exception");
                e.printStackTrace();
                mappingInfo = null;
            }
        }
        return mappingInfo;
    }

    private static String toJsonString(DeviceMappingInfo info)
    {
        String returnVal = null;
        try
        {
            // The keys written here must match the ones parseJsonToInfo reads, including the
            // snake-case camera_tcp and camera_udp. JSONObject.put drops a key whose value is
            // null. If that happens to one of the six required fields, the saved record later
            // reads back as null.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ip", info.ip);
            jsonObject.put("img", info.img);
            jsonObject.put("tcp", info.tcp);
            jsonObject.put("udp", info.udp);
            jsonObject.put("cmd", info.cmd);
            jsonObject.put("camera_tcp", info.cameraTcp);
            jsonObject.put("camera_udp", info.cameraUdp);
            jsonObject.put("use", info.use);
            returnVal = jsonObject.toString();
        }
        catch (Exception e)
        {
            Logger.log(TAG, "praseToJsonString exception");
            e.printStackTrace();
            returnVal = null;
        }
        return returnVal;
    }

    /**
     * 保存信息
     */
    public static boolean saveInfo(Context context, DeviceMappingInfo info, String key)
    {
        Logger.log(TAG, "saveInfo");
        if (info != null)
        {
            Logger.log(TAG, "saveInfo 1111");
            String infoString = toJsonString(info);
            if (!TextUtils.isEmpty(infoString))
            {
                // The result of the preference write is passed through. A null info or an empty
                // serialization returns false without writing anything.
                return PrefUtils.put(context, SAVE_FILE_NAME, key, infoString);
            }
            else
            {
                Logger.log(TAG, "saveInfo: content is null");
            }
        }
        else
        {
            Logger.log(TAG, "saveInfo is null");
        }
        return false;
    }
}
