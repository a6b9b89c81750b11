package com.pelvevik.autorun;

/**
 * The names that PermissionsDispatcher would generate for {@link MainActivity}. No annotation
 * processor runs, so they hand on to the hand-written {@link MainActivityPermissions}.
 */
final class MainActivityPermissionsDispatcher {
  private MainActivityPermissionsDispatcher() {
  }

  static void onReadPhoneStateAllowedWithPermissionCheck(MainActivity target) {
    MainActivityPermissions.requestPhoneState(target);
  }

  static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
    MainActivityPermissions.handleResult(target, requestCode, grantResults);
  }
}
