/*
 * Returns a file's MD5 as NetworkUtils.fileMd5 computes it for the path.
 */
package com.pelvevik.autorun.tools;

/**
 * 文件工具。
 */
public class FileUtils {

    public static String getFileMd5(String path) {
        return NetworkUtils.fileMd5(path);
    }
}
