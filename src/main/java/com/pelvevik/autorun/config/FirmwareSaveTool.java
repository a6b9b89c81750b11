/*
 * Stores firmware strings keyed by device serial number in a preference file whose name includes
 * the current user's account. With no current user, the name falls back to the bare suffix. The
 * name is worked out again on every call, so switching users switches which file is read and
 * written.
 */
package com.pelvevik.autorun.config;

import android.content.Context;

import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;

public class FirmwareSaveTool
{
    public static final String TAG = "f";

    /**
     * 清空保存信息
     */
    public static void clear(Context context)
    {
        PrefUtils.clear(context, getSaveFileName());
    }

    /**
     * 移除固件信息
     */
    public static boolean remove(Context context, String sn)
    {
        return PrefUtils.remove(context, getSaveFileName(), sn);
    }

    public static String getSaveFileName()
    {
        String saveFile;
        if (AppConstants.currentUser != null)
            saveFile = AppConstants.getCurrentUserAccount() + "_device_fireware_local_save_file";
        else
        {
            saveFile = "_device_fireware_local_save_file";
            Logger.log(TAG, "getDeviceFireWare saveFile=" + saveFile);
        }
        return saveFile;
    }

    public static String getFirmware(Context context, String sn)
    {
        String fireware = null;
        // Returns null when the serial has no entry, and otherwise returns the stored string, with
        // "" as the default.
        if (PrefUtils.contains(context, getSaveFileName(), sn))
        {
            fireware = (String) PrefUtils.get(context, getSaveFileName(), sn, "");
        }
        return fireware;
    }

    public static void saveFirmware(Context context, String sn, String fireware)
    {
        PrefUtils.put(context, getSaveFileName(), sn, fireware);
    }

}
