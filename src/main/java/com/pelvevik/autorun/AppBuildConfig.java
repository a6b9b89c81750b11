/*
 * Holds fixed build-time constants: debug flag, application id, build type, flavor, and version
 * code and name.
 */
package com.pelvevik.autorun;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.myt.zeus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "0";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "4.9";
}
