/*
 * Requests camera and microphone together for a PlayerPermissionActivity and reports the outcome
 * through its callbacks. If both are already held, requestPermissions grants at once; otherwise it
 * asks the system, and the activity must pass the system result to onPermissionResult.
 */
package com.pelvevik.app;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PlayerPermissionHelper{
	private static final int REQUEST_PERMISSIONS = 0;
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private PlayerPermissionHelper(){
    }

    static void requestPermissions(PlayerPermissionActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.onCameraGranted();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_PERMISSIONS);
        }

    }

    static void onPermissionResult(PlayerPermissionActivity target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // Below target SDK 23 the result array is not used; the permissions actually held are
            // checked again instead.
            if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
                target.onCameraDenied();
                return;
            }

            if (PermissionUtils.verifyPermissions(grantResults)) {
            	target.onCameraGranted();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
            	target.onCameraNeverAskAgain();
            } else {
            	target.onCameraDenied();
            }
        }
    }
	
}
