/*
 * Backs a Gallery of the user's devices. Each device gets a row bound through DeviceViewBinder
 * with its screenshot, and any position past the devices gets a buy-help row, so an empty list
 * still shows one buy-help item. The adapter holds its own copy of the device list, filled by
 * setDevices, and reports row taps to a DeviceActionListener. autoScreenShoot reloads the
 * screenshot of the gallery's selected device after loadScreenShot checks online state, network
 * and the wifi-only setting.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryDeviceAdapter extends BaseAdapter {
    private final String TAG = GalleryDeviceAdapter.class.getSimpleName();

    private Context context;
    private Resources resources;
    private LayoutInflater inflater;

    /**
     * Owned list: setDevices copies into it, so later changes to the caller's list only show after
     * setDevices is called again.
     */
    private List<DeviceInfo> devices = new ArrayList<>();

    private boolean autoShootEnabled = false; // 是否可以自动截屏
    private int screenWidth; // 手机屏幕宽度
    private int screenHeight; // 手机屏幕高度
    private int shotWidth;
    private int shotHeight;
    /**
     * The smaller of the width and height ratios against 720*1280; it stays 0 until updateShotSize
     * has run.
     */
    private float fitScale = 0F; // 以720*1280为基准的缩放倍数

    private DeviceActionListener listener;

    private DisplayImageOptions shotOptionsWithLoading; // 截屏显示配置（带加载中图片）
    private DisplayImageOptions shotOptions;    // 截屏显示配置

    public GalleryDeviceAdapter(Context context, List<DeviceInfo> devices) {
        this.context = context;
        resources = context.getResources();

        inflater = LayoutInflater.from(this.context);
        setDevices(devices);
        // 是否可以自动截屏
        autoShootEnabled = SettingsPrefs.isTryPlayShown(context);

        // The placeholder drawable is shown while loading, for an empty URL and on failure. Memory
        // and disk caching are off, so each display loads the screenshot again. RGB_565 uses 2
        // bytes per pixel instead of 4.
        shotOptionsWithLoading = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageForEmptyUri(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageOnFail(R.drawable.gallery_device_list_device_shoot_default_img_1).cacheInMemory(false)
                .cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new ImageDisplayUtils.CornerDisplayer((int)resources.getDimension(R.dimen.device_list_device_shot_corner1))).build();
        // Same settings without a loading placeholder; autoScreenShoot reaches it through
        // loadScreenShot with isInit true.
        shotOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageOnFail(R.drawable.gallery_device_list_device_shoot_default_img_1).cacheInMemory(false)
                .cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new ImageDisplayUtils.CornerDisplayer((int)resources.getDimension(R.dimen.device_list_device_shot_corner1))).build();
        // Zeroing the size makes updateShotSize compute it, because that method returns early once
        // both values are nonzero.
        shotWidth = 0;
        shotHeight = 0;
        updateShotSize();
    }

    public interface DeviceActionListener {
        public void onDeviceClicked(DeviceInfo deviceInfo, List<DeviceInfo> deviceInfos);
    }

    public void setActionListener(DeviceActionListener l) {
        this.listener = l;
    }

    /**
     * Clears and refills instead of replacing the list, so the list passed to click listeners
     * stays the same object. A null argument leaves the adapter empty, and getCount then reports 1
     * for the buy-help row.
     */
    public void setDevices(List<DeviceInfo> devices) {
        if(this.devices != null){
            this.devices.clear();
        }else{
            this.devices = new ArrayList<>();
        }
        if(devices != null){
            this.devices.addAll(devices);
        }
    }

    private View createDeviceView(View convertView, int postion){
        DeviceViewBinder.DeviceViewHolder holder;
        // A view is reused only if it carries a holder tag. Buy rows are inflated without a tag,
        // so a recycled buy row is replaced by a fresh device row instead of being cast.
        if(convertView == null || convertView.getTag() == null){
            convertView = inflater.inflate(R.layout.gallery_device_item, null);
            holder = new DeviceViewBinder.DeviceViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (DeviceViewBinder.DeviceViewHolder)convertView.getTag();
        }

        // device is final so that the click listener below reports the device bound now.
        final DeviceInfo device = devices.get(postion);
        DeviceViewBinder.bindDevice(context, holder, postion, device, shotOptionsWithLoading, true);

        // Each bind sets a new listener that replaces the old one. The adapter's own list goes
        // along with the device, so the listener sees the current set.
        holder.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDeviceClicked(device, devices);
                }
            }
        });

        return convertView;
    }

    private View createBuyView(View convertView, int postion) {
        // convertView is ignored and a new row is inflated every time; the row is left untagged,
        // so createDeviceView never reuses it.
        View buyLay = inflater.inflate(R.layout.gallery_device_buy_item, null);
        DeviceViewBinder.BuyViewHolder holder = new DeviceViewBinder.BuyViewHolder(buyLay);
        DeviceViewBinder.bindBuyHelp(holder, postion, shotOptionsWithLoading);
        return buyLay;
    }

    private View createBuyPcView(View convertView, int postion) {
        View buyLay = inflater.inflate(R.layout.gallery_device_buy_item, null);
        DeviceViewBinder.BuyViewHolder holder = new DeviceViewBinder.BuyViewHolder(buyLay);
        DeviceViewBinder.bindBuyPc(holder, postion);
        return buyLay;
    }

    private View createTryPlayView(View convertView, int postion) {
        return inflater.inflate(R.layout.gallery_device_try_play_item, null);
    }

    /**
     * isAuto silences the toasts for automatic loads, and isInit picks shotOptions over the
     * loader's default options. The checks run in order: offline, then no network, then wifi-only,
     * and the first one that fails ends the call. A null deviceInfo skips the online check.
     */
    private void loadScreenShot(Context ctx, boolean isAuto, boolean isInit,
                                DeviceInfo deviceInfo, ImageView shotImgView) {
        try{
            // 非在线不截屏
            if (deviceInfo != null && !deviceInfo.isOnline()) {
                Logger.e(TAG, "设备不在线，不截图");
                if (!isAuto) {
                    Toast.makeText(ctx, R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // 无网络不截屏
            if (!NetworkUtils.isNetworkAvailable(ctx)) {
                if (!isAuto) {
                    Toast.makeText(ctx, R.string.no_network, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // 用户设置了仅wifi下截屏
            if (SystemSettingActivity.isShotOnlyInWifi(ctx) && !NetworkUtils.isWifi(ctx)) {
                Logger.e(TAG, "当前不处于wifi下，不截图(因设置了仅wifi下截图)");
                return;
            }

            ImageLoadingListener imgLoadListener = new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Logger.e(TAG, "开始加载截屏");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Logger.e(TAG, "加载截屏失败");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Logger.e(TAG, "加载截屏成功");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Logger.e(TAG, "加载截屏取消");
                }
            };

            // Any exception, for example from building the URL, is caught and printed, so a failed
            // screenshot never reaches the caller.
            String url = DeviceDetailActivity.getScreenShotUrl(deviceInfo, ctx);
            if(isInit){
                ImageLoader.getInstance().displayImage(url, shotImgView, shotOptions, imgLoadListener);
            }else{
                ImageLoader.getInstance().displayImage(url, shotImgView, imgLoadListener);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void recycleLayout(LinearLayout layout) {
    }

    private void updateShotSize() {
        try {
            // Computes the size once. After both values are nonzero, later calls return at once; a
            // 0 in either value causes it to be computed again.
            if (shotWidth * shotHeight != 0) {
                return;
            }

            // 获取屏幕尺寸
            if (screenWidth * screenHeight <= 0) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                screenWidth = dm.widthPixels;
                screenHeight = dm.heightPixels;
                Logger.e(TAG, "screen size=" + screenWidth + "*" + screenHeight);
            }

            // 计算适合的比例
            float widthRatio = screenWidth * 1.0F / 720.0F;
            float heightRatio = screenHeight * 1.0F / 1280.0F;
            // Example: a 1080*1920 screen gives ratios 1.5 and 1.5, so fitScale is 1.5. A
            // 1080*2340 screen gives 1.5 and about 1.83, and the smaller 1.5 is kept so the shot
            // fits in both directions.
            fitScale = widthRatio > heightRatio ? heightRatio : widthRatio;
            Logger.e(TAG, "fitScale=" + fitScale);

            // The dimension is truncated to whole pixels before scaling by fitScale and again
            // after it.
            shotWidth = (int) ((int) resources.getDimension(R.dimen.device_list_device_shot_width) * fitScale);
            shotHeight = (int) ((int) resources.getDimension(R.dimen.device_list_device_shot_height) * fitScale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resizeShotView(ImageView shotImgView) {
        try {
            // 计算适合的比例
            updateShotSize();
            ViewGroup.LayoutParams layoutParams = shotImgView.getLayoutParams();
            layoutParams.width = shotWidth;
            layoutParams.height = shotHeight;
            shotImgView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isShootable() {
        return true;
    }

    public boolean canAutoShoot() {
        return SettingsPrefs.isTryPlayShown(context) && !hasDevices();
    }

    @Override
    public int getCount() {
        return getDisplayCount();
    }

    public int getDeviceCount(){
        return devices == null ? 0 : devices.size();
    }

    /**
     * Never less than 1, so the buy-help row still appears with no devices. Example: 3 devices
     * give 3, and 0 devices give 1.
     */
    public int getDisplayCount(){
        return getDeviceCount() > 0 ? getDeviceCount() : 1;
    }

    /**
     * No range check is made; an index past the list throws IndexOutOfBoundsException.
     */
    public DeviceInfo getDevice(int position){
        return devices.get(position);
    }

    /**
     * Items are not exposed through getItem or getItemId; getDevice returns the DeviceInfo for a
     * position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions from getDeviceCount upward get the buy-help row. When devices exist, getCount
        // never reaches such a position, so this row shows only for an empty list.
        if(position >= getDeviceCount()){
            return createBuyView(convertView, position);
        }else{
            return createDeviceView(convertView, position);
        }
    }

    public boolean hasDevices() {
        return devices != null && devices.size() > 0;
    }

    public void autoScreenShoot(Gallery gallery) {
        try {
            if (gallery == null || !hasDevices()) {
                return;
            }

            // Only the selected position is loaded; a selection at or past the end of the list
            // returns without loading.
            int index = gallery.getSelectedItemPosition();
            Logger.e(TAG, "autoScreenShoot curIndex=" + index);
            if(index >= devices.size()){
                return;
            }
            // The row view is the gallery child at the selected position minus the first visible
            // position. For example, selected 5 with first visible 4 is child 1. A missing child
            // throws, and the exception is caught below.
            DeviceInfo deviceInfo = devices.get(index);
            // 获取gallery显示的view
            View v = gallery.getChildAt(index - gallery.getFirstVisiblePosition());
            Logger.e(TAG, "autoScreenShoot FirstVisiblePosition=" + gallery.getFirstVisiblePosition());
            ImageView deviceShoot = (ImageView) v.findViewById(R.id.deviceShoot);
            // Devices with no remaining time are skipped.
            if (deviceInfo == null || deviceInfo.remainTime <= 0 || deviceShoot == null) {
                return;
            }
            // isAuto true suppresses toasts, and isInit true uses shotOptions, which has no
            // loading placeholder.
            loadScreenShot(context, true, true, deviceInfo, deviceShoot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
