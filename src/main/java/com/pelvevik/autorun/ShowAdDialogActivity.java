/*
 * Shows one ad in a dialog-styled screen whose layout depends on which ad fields are filled in. A
 * caller hands the ad to start, which stores it in a static field and launches the activity.
 * onCreate finishes at once if that field is empty; otherwise it picks one of three layouts, fills
 * in the views and scales them to the screen. Tapping the image or the text area passes the ad to
 * AdInfo.handleAdClick and closes the screen, while the close view only finishes. onDestroy clears
 * the static ad, so each showing needs a fresh call to start.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ads.AdInfo;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

public class ShowAdDialogActivity extends Activity {
    private final static String TAG = ShowAdDialogActivity.class.getSimpleName();
    /**
     * Shared across instances and set before the activity starts; the Intent carries no ad data,
     * so only the ad from the latest start call is shown.
     */
    private static AdInfo adInfo;
    private Handler handler;
    private AlertDialog dialog;
    private View rootLayout;
    private ImageView headImage;
    private View textLayout;
    private TextView titleView;
    private TextView descView;
    private View closeView;
    /**
     * Holds the chosen layout resource, and initViews compares against it to decide which views
     * exist and how the image is loaded; it stays -1 until onCreate picks one.
     */
    private int layoutId = -1;

    /**
     * A null activity does nothing and leaves any earlier ad in place; otherwise the new ad
     * replaces the stored one before launch.
     */
    public static void start(Activity activity, AdInfo ad) {
        if (activity != null) {
            ShowAdDialogActivity.adInfo = ad;
            Intent intent = new Intent(activity, ShowAdDialogActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * 选择不同的布局
     * return R.layout.*
     */
    private int chooseLayout() {
        // The checks run in order. A missing name or description gives the image-only layout, even
        // when there is no image URL. With both texts present, a missing image URL gives the text
        // layout with a built-in picture. Only a fully filled ad gets the image-plus-text layout.
        // adInfo is read without a null check, so onCreate must check it first.
        if(TextUtils.isEmpty(adInfo.name)||TextUtils.isEmpty(adInfo.description)){
            return R.layout.activity_show_ad1;
        }

        if(TextUtils.isEmpty(adInfo.imageUrl)){
            return R.layout.activity_show_ad3;
        }

        return R.layout.activity_show_ad2;
    }

    private void openAd() {
        try {
            // If handleAdClick throws, finish is skipped and the dialog stays open.
            AdInfo.handleAdClick(TAG, this, adInfo);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is forced on every API level except 26 (Android 8.0), and before super.onCreate
        // runs.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // The handler exists even when the activity finishes straight away below.
        initHandler();
        if (adInfo == null) {
            finish();
            return;
        }
        // layoutId must be set before initViews, which branches on it.
        layoutId = chooseLayout();
        setContentView(layoutId);
        initViews();

    }

    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Messages that arrive after the activity has finished are logged and dropped.
                    if (NetworkUtils.isActivityFinished(ShowAdDialogActivity.this)) {
                        Logger.e(TAG, "Activity finished");
                        return;
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    switch (msg.what) {

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the static ad dropped, a relaunch without a new start call finishes immediately in
        // onCreate.
        adInfo = null;
        Logger.e(TAG, "onDestroy");
        if (handler != null) {
            // A null token removes every pending callback and message for this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Logger.e(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Logger.e(TAG, "onResume");
    }

    private void initViews() {
        try {
            rootLayout = findViewById(R.id.rootLay);
            headImage = (ImageView) findViewById(R.id.headImage);
            // activity_show_ad1 has no text block, so titleView, descView and textLayout stay null
            // there; the other two layouts wire the text area to openAd, as the image is.
            if(layoutId!=R.layout.activity_show_ad1) {
                textLayout = findViewById(R.id.textLay);
                titleView = (TextView) findViewById(R.id.titleView);
                descView = (TextView) findViewById(R.id.desView);

                titleView.setText(adInfo.name);
                descView.setText(adInfo.description);
                // Lets a long description scroll inside its view.
                descView.setMovementMethod(ScrollingMovementMethod.getInstance());
                textLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openAd();

                    }
                });
            }
            closeView = findViewById(R.id.closeView);

            headImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openAd();
                }
            });
            closeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Design sizes assume a 720x1280 screen, and the smaller of the two ratios is used so
            // the scaled dialog fits both ways. For example, 1080x1920 gives 1.5 and 1.5, so 1.5;
            // 720x1600 gives 1.0 and 1.25, so 1.0.
            final float widthScale = metrics.widthPixels * 1.0f / 720;
            final float heightScale = metrics.heightPixels * 1.0f / 1280;

            float scale = widthScale > heightScale ? heightScale : widthScale;
            scaleView(rootLayout, scale);
            // Only the image height is scaled here; in the image-only layout the listener below
            // later resets both sides from the bitmap.
            ViewGroup.LayoutParams imgParams = headImage.getLayoutParams();
            Logger.e(TAG, "height=" + imgParams.height + "," + imgParams.width);
            imgParams.height = (int) (imgParams.height * scale);
            Logger.e(TAG, "height=" + imgParams.height);
            headImage.setLayoutParams(imgParams);

            // descView is null in the image-only layout, and scaleView returns early on null.
            scaleView(descView, scale);

            // Copied into a final local so the anonymous listener can capture it.
            final float finalScale = scale;
            if(layoutId ==R.layout.activity_show_ad1) {
                // In the image-only layout, corners are rounded with radius 20 and images are
                // cached on disk only. The default picture shows while loading, for an empty URL
                // and on failure.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ad_dlg_default_img).showImageForEmptyUri(R.drawable.ad_dlg_default_img).showImageOnFail(R.drawable.ad_dlg_default_img)
                        .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(20))
                        .build();
                ImageLoader.getInstance().displayImage(adInfo.imageUrl, headImage, options, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The root width and the image are set to the bitmap's pixel size times
                        // the screen scale, and FIT_XY stretches the picture to fill that box. For
                        // example, a 600x800 bitmap at scale 1.5 gives a 900x1200 image and a
                        // 900-wide root.
                        if(bitmap!=null){


                            ViewGroup.LayoutParams rootParams = rootLayout.getLayoutParams();
                            Logger.e(TAG, "bitmap height=" + bitmap.getWidth()+","+bitmap.getHeight());
                            rootParams.width = (int) (bitmap.getWidth() * finalScale);
                            rootLayout.setLayoutParams(rootParams);

                            ViewGroup.LayoutParams params = headImage.getLayoutParams();
                            Logger.e(TAG, "bitmap height=" + bitmap.getWidth()+","+bitmap.getHeight());
                            params.width = (int) (bitmap.getWidth() * finalScale);
                            params.height = (int) (bitmap.getHeight() * finalScale);
                            Logger.e(TAG, "height=" + params.height);
                            headImage.setLayoutParams(params);
                            headImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }else if(layoutId == R.layout.activity_show_ad2){
                // The image-plus-text layout uses the same caching but CornerDisplayer corners,
                // and it is not resized after loading.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ad_dlg_default_img).showImageForEmptyUri(R.drawable.ad_dlg_default_img).showImageOnFail(R.drawable.ad_dlg_default_img)
                        .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new ImageDisplayUtils.CornerDisplayer(20,3))
                        .build();
                ImageLoader.getInstance().displayImage(adInfo.imageUrl, headImage, options);
            }else{
                // The text layout has no image URL, so a fixed drawable is shown with neither
                // memory nor disk caching.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.show_ad_top_image_default).showImageForEmptyUri(R.drawable.show_ad_top_image_default).showImageOnFail(R.drawable.show_ad_top_image_default)
                        .cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage("drawable://2131166080", headImage, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scaleView(View rootLayout, float scale) {
        // Covers the null descView of the image-only layout; other failures are printed and the
        // view keeps its size.
        if (null == rootLayout) return;
        try {
            ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
            Logger.e(TAG, "height=" + layoutParams.height + "," + layoutParams.width);
            // Both sides are multiplied and truncated toward zero, so 400 at scale 1.5 becomes 600
            // and 333 at 0.75 becomes 249.
            layoutParams.width = (int) (layoutParams.width * scale);
            layoutParams.height = (int) (layoutParams.height * scale);
            Logger.e(TAG, "height=" + layoutParams.height);
            rootLayout.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
