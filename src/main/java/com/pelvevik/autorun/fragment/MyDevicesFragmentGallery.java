package com.pelvevik.autorun.fragment;

import android.app.Activity;

import com.pelvevik.autorun.NewBuyPaymentActivity;

/**
 * 设备画廊页的公共部分: the device-list helpers that other screens use.
 */
public class MyDevicesFragmentGallery {

    /**
     * 刷新设备列表的回调
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * 打开购买设备页面
     */
    public static void openPaymentPage(Activity activity) {
        NewBuyPaymentActivity.launch(activity);
    }

    /**
     * A device is out of date when no remaining time (seconds) is left.
     */
    public static boolean isOutOfDate(long remainTime) {
        return remainTime <= 0;
    }
}
