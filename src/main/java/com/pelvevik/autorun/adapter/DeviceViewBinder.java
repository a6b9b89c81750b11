/*
 * Static helpers that fill device-list row holders. A holder looks up its child views once from an
 * inflated row. Each bind method then resets the holder and sets texts, the screenshot and
 * visibilities from a DeviceInfo or from fixed resources. Callers inflate the row, keep the holder
 * themselves and pick the bind method for the row kind, as GalleryDeviceAdapter does with
 * bindDevice for device rows and bindBuyHelp for its buy row.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.fragment.MyDevicesFragmentGallery;
import com.pelvevik.autorun.tools.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DeviceViewBinder {
    private static final String TAG = "h";

    public static class BaseViewHolder {
        private ImageView imageView;
    }

    /**
     * Holder for buy and help rows; each field is looked up once in the constructor, so binding
     * does no view searches.
     */
    public static class BuyViewHolder extends BaseViewHolder{
        public ImageView shotView;
        public ImageView addIcon;
        public TextView   addLabel;

        public BuyViewHolder(View convertView) {
            this.shotView  = (ImageView) convertView.findViewById(R.id.deviceShoot);
            this.addIcon   = (ImageView) convertView.findViewById(R.id.add1);
            this.addLabel  = (TextView) convertView.findViewById(R.id.add2);
        }
    }

    /**
     * Holder for a device row. Its fields are resolved once from the row's ids, and bindDevice and
     * bindTryPlay only write into them.
     */
    public static class DeviceViewHolder extends BaseViewHolder{
        View rootView;
        public View detailView;
        public TextView nameView;
        public TextView remainTimeView;
        public View timeView;
        public ImageView shotView;
        public TextView authCoverView;
        public TextView authStateView;


        public DeviceViewHolder(View convertView) {
            this.detailView     = convertView.findViewById(R.id.deviceDetail);
            this.nameView       = (TextView) convertView.findViewById(R.id.deviceName);
            this.remainTimeView = (TextView) convertView.findViewById(R.id.remainTimeView);
            this.timeView       = convertView.findViewById(R.id.timeView);
            this.shotView       = (ImageView) convertView.findViewById(R.id.deviceShoot);
            this.authCoverView  = (TextView) convertView.findViewById(R.id.authDeviceCover);
            this.authStateView  = (TextView) convertView.findViewById(R.id.authState);
        }
    }

    /**
     * Callback for a tapped device row, receiving the DeviceInfo bound to that row.
     */
    public interface DeviceClickListener {
        void onDeviceClick(DeviceInfo device);
    }


    private Context context;
    private DeviceClickListener clickListener;

    private DeviceViewBinder(Context ctx, DeviceClickListener listener) {
        context = ctx;
        clickListener = listener;
    }

    /**
     * 绑定设备item
     * @param ctx
     * @param holder
     * @param position
     * @param deviceInfo
     * @param options
     * @param loadShot        表示是否加截屏
     */
    public static void bindDevice(Context ctx, final DeviceViewHolder holder, int position, final DeviceInfo deviceInfo,
                                  DisplayImageOptions options, boolean loadShot) {

        // 重置item
        resetItem(holder, true);

        // With loadShot the row loads the device's screenshot URL through DeviceAdapter.loadImage.
        // Otherwise a fixed drawable URI is shown through ImageLoader with the same options,
        // replacing whatever image a recycled row still held.
        if(loadShot){
            String url = DeviceDetailActivity.getScreenShotUrl(deviceInfo, ctx);
            DeviceAdapter.loadImage(holder.shotView, url, options);
        }else{
            ImageLoader.getInstance().displayImage("drawable://2131165479", holder.shotView, options);
        }

        // The name reads as the device_nick string followed by the device name, and remainTime is
        // turned into display text by DeviceInfo.getRemainTimeText.
        holder.nameView.setText(ctx.getString(R.string.device_nick) + deviceInfo.getName());
        String time = DeviceInfo.getRemainTimeText(ctx, deviceInfo.remainTime);
        Logger.e(TAG, "time=" + time + deviceInfo.remainTime);
        holder.remainTimeView.setText(time);

        // Both auth views are hidden on every bind, so a recycled row does not keep auth state
        // from another item.
        holder.authCoverView.setVisibility(View.GONE);
        holder.authStateView.setVisibility(View.GONE);
        // timeView is shown only when isOutOfDate reports the remaining time as expired. It is
        // hidden otherwise so that recycled rows drop it.
        if(MyDevicesFragmentGallery.isOutOfDate(deviceInfo.remainTime)){
            holder.timeView.setVisibility(View.VISIBLE);
        }else {
            holder.timeView.setVisibility(View.GONE);
        }

    }

    /**
     * 绑定购买帮助item
     * @param holder
     * @param position
     * @param options
     */
    public static void bindBuyHelp(BuyViewHolder holder, int position, DisplayImageOptions options) {
        // 重置item
        resetItem(holder, false);
        // Only the label text is set; position and options play no part in this bind.
        holder.addLabel.setText(R.string.bind_device_use_help);
    }

    public static void bindBuyPc(BuyViewHolder holder, int position) {
        // 重置item
        resetItem(holder, false);
        // Same buy-row layout as the help item, differing only in its label.
        holder.addLabel.setText(R.string.buy_pc_device);
    }

    /**
     * 绑定试玩设备item
     * @param holder
     * @param position
     */
    public static void bindTryPlay(DeviceViewHolder holder, int position) {
        // 重置item
        resetItem(holder, true);
        // The try-play row gets a fixed name and the default screenshot image, and never shows the
        // time view.
        holder.timeView.setVisibility(View.GONE);
        holder.nameView.setText(R.string.try_play_device);
        holder.shotView.setImageResource(R.drawable.device_list_device_shoot_default_img_v);
    }

    private static void resetItem(BaseViewHolder holder, boolean isDeviceItem) {
    }

}
