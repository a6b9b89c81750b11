/*
 * Asks for camera and microphone permission before playback, then forwards its launch intent to
 * PlayerActivity and closes itself. The only exception is when the user picks the app settings
 * page after a never-ask-again refusal. On the first onResume it either opens the player at once,
 * if an earlier denial was saved in preferences, or posts a permission request 500 ms later.
 * Results are passed to PlayerPermissionHelper, and the PermissionsDispatcher annotations mark the
 * methods for the granted, denied and never-ask-again outcomes. The saved denial flag means later
 * launches skip the request.
 */
package com.pelvevik.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.myt.zeus.R;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PlayerPermissionActivity extends Activity implements MessageListener {
    private final String TAG = PlayerPermissionActivity.class.getSimpleName();
    private Intent intent;
    /**
     * onResume runs on every return to the foreground, so this flag limits the permission check to
     * the first one for this instance.
     */
    private boolean firstResume=true;
    private boolean launched=false;
    /**
     * Preference key set to true after a denial; once set, later first resumes open the player
     * without asking.
     */
    private static final String CAMERA_DENY_KEY="camera_deny";
    private Handler handler=new WeakHandler(this);

    @NeedsPermission({ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void onCameraGranted(){
        Logger.log(TAG,"已授权");
        openPlayer();
    }

    /**
     * Reuses the intent captured in onCreate and retargets it with setClass, so its extras reach
     * PlayerActivity. The zero transition hides the switch, and finish drops this screen from the
     * back stack.
     */
    private void openPlayer() {
        try {
            launched=true;
            if(intent==null){
                intent=getIntent();
            }
            intent.setClass(PlayerPermissionActivity.this, PlayerActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @OnPermissionDenied({ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void onCameraDenied(){
        Logger.log(TAG,"禁止1");
        // The toast checks only the camera permission, so a refusal of just the microphone still
        // saves the flag but shows no message.
        PrefUtils.putBoolean(getApplicationContext(),CAMERA_DENY_KEY,true);
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), R.string.camera_permission_deny, Toast.LENGTH_SHORT).show();
        }
        openPlayer();
    }

    @OnNeverAskAgain({ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void onCameraNeverAskAgain(){
        Logger.log(TAG,"禁止2");

        // For this one channel id the settings dialog is skipped and playback starts directly.
        if("200286".equals(AppConstants.getChannelId(getApplicationContext()))){
            openPlayer();
            return;
        }

        // The positive choice opens the app details screen and finishes without starting the
        // player; the negative choice starts it anyway. Unlike a plain denial, no flag is saved
        // here.
        Dialog dialog=DialogUtils.showConfirmDialog(this,R.string.camera_audio_permission_deny_noask,R.string.to_allow,R.string.cancel, new DialogUtils.DialogCallback() {
            @Override
            public void onPositiveClick(View v, AlertDialog dialog) {
                if(dialog!=null){
                    dialog.dismiss();
                }
                Intent  intent= MainActivity.buildAppDetailsIntent(getApplicationContext());
                PlayerPermissionActivity.this.startActivity(intent);
                finish();
            }

            @Override
            public void onNegativeClick(View v, AlertDialog dialog) {
                if(dialog!=null){
                    dialog.dismiss();
                }
                openPlayer();

            }
        });
        // Back presses and outside taps cannot close the dialog, so one of the two buttons must be
        // chosen.
        if(dialog!=null){
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

    }

    @Override
    public void handleMessage(Message msg) {
        try{
            if(NetworkUtils.isNetworkAvailable(this)){
                return;
            }
            int errCode=msg.what;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_permission);
        intent=getIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper receives the request code and grant results; this activity does not inspect
        // them itself.
        PlayerPermissionHelper.onPermissionResult(this,requestCode,grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG,"onResume");

        if(firstResume){
            firstResume=false;
            boolean cameraDeny=PrefUtils.getBoolean(getApplicationContext(), CAMERA_DENY_KEY,false);
            if(!cameraDeny) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlayerPermissionHelper.requestPermissions(PlayerPermissionActivity.this);
                    }
                }, 500);
            }else{
                openPlayer();
            }
        }
    }

}
