/*
 * Routes the activity's storage and phone-state permission requests. Each request method calls the
 * activity's allowed callback at once when the permissions are already held, and otherwise asks
 * the system with a request code. handleResult later maps that code and the grant results back to
 * the activity's allowed, denied or never-ask-again callbacks.
 */
package com.pelvevik.autorun;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Wrapper class to handle permission-protected functions in {@link com.pelvevik.autorun.MainActivity}.
 */
final class MainActivityPermissions {
  /**
   * Both storage permissions are requested and verified together, so refusing either one counts as
   * denial of the whole set.
   */
  private static final String[] STORAGE_PERMISSIONS = new String[] {
      "android.permission.READ_EXTERNAL_STORAGE",
      "android.permission.WRITE_EXTERNAL_STORAGE"};
  private static final String[] PHONE_STATE_PERMISSIONS = new String[] {
      "android.permission.READ_PHONE_STATE"};
  /**
   * Each request code ties a system result back to its group in handleResult, so the codes must
   * stay distinct.
   */
  private static final int STORAGE_REQUEST_CODE = 1;
  private static final int PHONE_STATE_REQUEST_CODE = 2;

  private MainActivityPermissions() {
  }

  static void requestPhoneState(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PHONE_STATE_PERMISSIONS)) {
      target.onReadPhoneStateAllowed();
    } else {
      ActivityCompat.requestPermissions(target, PHONE_STATE_PERMISSIONS, PHONE_STATE_REQUEST_CODE);
    }
  }

  static void requestStorage(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, STORAGE_PERMISSIONS)) {
      target.onStorageAllowed();
    } else {
      ActivityCompat.requestPermissions(target, STORAGE_PERMISSIONS, STORAGE_REQUEST_CODE);
    }
  }

  static void handleResult(MainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case PHONE_STATE_REQUEST_CODE:
        // Below target SDK 23 the grant array is not relied on; the live permission state decides,
        // and a missing permission is treated as a denial.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PHONE_STATE_PERMISSIONS)) {
          target.onReadPhoneStateDenied();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          target.onReadPhoneStateAllowed();
        } else {
          target.onReadPhoneStateDenied();
        }
        break;
      case STORAGE_REQUEST_CODE:
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, STORAGE_PERMISSIONS)) {
          target.onStorageDenied();
        } else if (PermissionUtils.verifyPermissions(grantResults)) {
          target.onStorageAllowed();
        } else {
          // After a refusal, having no rationale to show means the user chose not to be asked
          // again, and that gets its own callback; phone state has no such branch.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, STORAGE_PERMISSIONS)) {
            target.onStorageNeverAskAgain();
          } else {
            target.onStorageDenied();
          }
        }
        break;
      // Request codes not issued here are ignored.
      default:
        break;
    }
  }
}
