package com.torreria;

public class PathConstants {

    /**
     * URL path, below the server root, of the page that lists the shared file.
     */
    public static final String ROOT_PATH = "dir";
}
