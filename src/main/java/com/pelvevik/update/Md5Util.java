package com.pelvevik.update;

import com.pelvevik.autorun.tools.NetworkUtils;

/**
 * The md5 of a downloaded file, checked against the server's value before installing. The digest
 * itself is NetworkUtils.fileMd5.
 */
public class Md5Util {

    public static String fileMd5(String filePath) {
        return NetworkUtils.fileMd5(filePath);
    }
}
