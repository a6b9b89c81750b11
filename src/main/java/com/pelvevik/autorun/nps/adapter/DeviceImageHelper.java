/*
 * Static helpers that fill the two kinds of gallery card. bindDeviceImage puts a device's snapshot
 * and name into a DeviceShootHolder, and bindHelpItem puts help text into a BoundShootHolder for
 * the add entry. Each holder finds its child views once, in its constructor, from the card view it
 * is given.
 */
package com.pelvevik.autorun.nps.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.cloud.GroupDevice;

public class DeviceImageHelper {

    public static class BoundShootHolder extends BaseDeviceHolder {

        public TextView helpText;
        public ImageView shootView;
        public ImageView addView;

        public BoundShootHolder(View v) {
            shootView = (ImageView) v.findViewById(R.id.deviceShoot);
            addView = v.findViewById(R.id.add1);
            helpText = v.findViewById(R.id.add2);
        }

    }

    public static class DeviceShootHolder extends BaseDeviceHolder {

        public TextView nameText;
        View container;
        public View moreView;
        public ImageView shootView;


        /**
         * The layout must contain R.id.name, because bindDeviceImage calls setText on nameText
         * without a null check.
         */
        public DeviceShootHolder(View v) {
            nameText = v.findViewById(R.id.name);
            moreView = v.findViewById(R.id.more);
            shootView = (ImageView) v.findViewById(R.id.deviceShoot);
        }

    }


    public static class BaseDeviceHolder {

        private ImageView image;

    }

    private static final String TAG = "d";

    private static void applyState(BaseDeviceHolder holder, boolean useShot) {}
    public static void bindDeviceImage(Context context, DeviceShootHolder holder,
                                       int position, GroupDevice device,
                                       DisplayImageOptions options, boolean canView) {
        applyState(holder, true);

        // Without canView or yunInfo, a fixed drawable URI is shown instead of a snapshot. Both
        // paths use the same options, so the corner displayer and preprocessor apply either way.
        if (canView && null != device.yunInfo) {
            String viewUrl = device.buildSnapshotUrl();

            ImageLoader.getInstance().displayImage(viewUrl, holder.shootView, options);
        } else {
            ImageLoader.getInstance().displayImage("drawable://2131165589", holder.shootView, options);
        }

        holder.nameText.setText(device.name);
    }

    public static void bindHelpItem(BoundShootHolder holder, int position, DisplayImageOptions options) {
        applyState(holder, false);

        // Only the text is set; the add card's image views keep what the layout defines.
        holder.helpText.setText(R.string.bind_device_use_help);
    }
}
