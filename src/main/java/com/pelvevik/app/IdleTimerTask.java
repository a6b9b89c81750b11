/*
 * Runs on a timer thread and measures how long it has been since the activity's control view was
 * last touched. Once that idle time reaches the configured poll interval, it shows the
 * long-no-touch dialog on the UI thread, unless the activity is in trial play.
 */
package com.pelvevik.app;

import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.tools.Logger;

import java.util.TimerTask;

class IdleTimerTask extends TimerTask {
    final  PlayerActivity activity;
    IdleTimerTask(PlayerActivity activity){
        this.activity      = activity;
    }
    @Override
    public void run() {
        try {
            if(activity.mControlView==null){
                return ;
            }
            long ltt=activity.mControlView.getLastTouchTime();
            long noTouchTime=System.currentTimeMillis()-ltt;
            Logger.log(PlayerActivity.TAG, "no touch time="+noTouchTime+" ," + AppConfig.getPollIntervalMs());

            // A last-touch time of zero means no touch yet; gaps of 1000*60*100 ms, which is 100
            // minutes, or more are also ignored.
            if(ltt>0 && noTouchTime >= AppConfig.getPollIntervalMs()  &&noTouchTime<1000*60*100){
                Logger.log(PlayerActivity.TAG, "需要提示长时间不操作");
                if(activity.isTryPlay()){
                    Logger.log(PlayerActivity.TAG, "试玩提示长时间不操作");
                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showLongTimeNoTouchDialog();
                        }
                    });
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
