package com.pelvevik.autorun;

import permissions.dispatcher.PermissionUtils;

/**
 * Hand-written in place of the class PermissionsDispatcher would generate for
 * {@link WelcomeActivity}, in the shape of {@link MainActivityPermissions}. WelcomeActivity has
 * only granted callbacks, so a denial calls nothing.
 */
final class WelcomeActivityPermissionsDispatcher {
  private static final String[] STORAGE_PERMISSIONS = new String[] {
      "android.permission.READ_EXTERNAL_STORAGE",
      "android.permission.WRITE_EXTERNAL_STORAGE"};
  private static final String[] PHONE_STATE_PERMISSIONS = new String[] {
      "android.permission.READ_PHONE_STATE"};
  private static final int STORAGE_REQUEST_CODE = 1;
  private static final int PHONE_STATE_REQUEST_CODE = 2;

  private WelcomeActivityPermissionsDispatcher() {
  }

  static void onRequestPermissionsResult(WelcomeActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case STORAGE_REQUEST_CODE:
        if (isGranted(target, STORAGE_PERMISSIONS, grantResults)) {
          target.onStorageAllowed();
        }
        break;
      case PHONE_STATE_REQUEST_CODE:
        if (isGranted(target, PHONE_STATE_PERMISSIONS, grantResults)) {
          target.onReadPhoneStateAllowed();
        }
        break;
      default:
        break;
    }
  }

  /**
   * For targets below 23 grantResults cannot be relied on, so the permission actually held decides.
   */
  private static boolean isGranted(WelcomeActivity target, String[] permissions, int[] grantResults) {
    if (PermissionUtils.getTargetSdkVersion(target) < 23) {
      return PermissionUtils.hasSelfPermissions(target, permissions);
    }
    return PermissionUtils.verifyPermissions(grantResults);
  }
}
