package com.pelvevik.autorun;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Handles the phone-state permission for {@link WelcomeGuideActivity}, in the shape of
 * {@link MainActivityPermissions}. The guide has only a granted callback for phone state, so a
 * denial calls nothing.
 */
final class WelcomeGuideActivityPermissions {
  private static final String[] PHONE_STATE_PERMISSIONS = new String[] {
      "android.permission.READ_PHONE_STATE"};
  private static final int PHONE_STATE_REQUEST_CODE = 2;

  private WelcomeGuideActivityPermissions() {
  }

  /**
   * If already held, the callback runs at once; otherwise the result arrives later through the
   * activity's onRequestPermissionsResult.
   */
  static void requestPhoneState(WelcomeGuideActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PHONE_STATE_PERMISSIONS)) {
      target.onPhoneStateAllowed();
    } else {
      ActivityCompat.requestPermissions(target, PHONE_STATE_PERMISSIONS, PHONE_STATE_REQUEST_CODE);
    }
  }

  static void handleResult(WelcomeGuideActivity target, int requestCode, int[] grantResults) {
    if (requestCode == PHONE_STATE_REQUEST_CODE) {
      // For targets below 23 grantResults cannot be relied on, so the permission actually held
      // decides.
      if (PermissionUtils.getTargetSdkVersion(target) < 23) {
        if (PermissionUtils.hasSelfPermissions(target, PHONE_STATE_PERMISSIONS)) {
          target.onPhoneStateAllowed();
        }
      } else if (PermissionUtils.verifyPermissions(grantResults)) {
        target.onPhoneStateAllowed();
      }
    }
  }
}
