/*
 * Shows plain strings as text rows through SuperBaseAdapter, with the same flow as the other list
 * adapters here. setData receives the list, getItemViewLayoutId returns one fixed row layout, and
 * convert writes the string into a holder cached in the row view's tag. The class also holds three
 * listener references set through public setters. A private autoLoadImage requests a device
 * screenshot URL for a visible child row whose views carry DeviceViewBinder holders.
 */
package com.pelvevik.autorun.nps.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DeviceViewBinder;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.tools.Logger;
import com.superrecycleview.superlibrary.adapter.BaseViewHolder;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

import app.cloud.ConnectInfo;
import app.cloud.HostInfo;

import java.util.List;

public class StringDeviceAdapter extends SuperBaseAdapter<String> {

    private final String tag = StringDeviceAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;

    private int viewType;
    public StringDeviceAdapter(Context context) {
        this(context, null);
    }


    public StringDeviceAdapter(Context context, List<String> list) {
        super(context);
        this.context = context;
        setData(list);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Exceptions are printed and swallowed, so a failing row is left unfilled without stopping the
     * list.
     */
    @Override
    protected void convert(final BaseViewHolder viewHolder, final String t, int position) {
        Logger.e(tag, "convert");


        try {
            StringDeviceHolder nameHolder;
            Object tag = viewHolder.convertView.getTag();
            // A holder left in the tag by an earlier bind is reused; otherwise a new one is made
            // and stored so the next bind of this view skips the lookup.
            if (tag instanceof StringDeviceHolder) {
                Logger.e(this.tag, "is tag");
                nameHolder = (StringDeviceHolder) viewHolder.convertView.getTag();
            } else {
                nameHolder = new StringDeviceHolder(viewHolder.convertView);
                viewHolder.convertView.setTag(nameHolder);
            }

            // The string itself is the row text; a null entry shows as empty.
            nameHolder.nameView.setText(t);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * position goes straight to mData.get with no range check.
     */
    public String getItemAt(int position) {
        return mData.get(position);
    }

    @Override
    protected int getItemViewLayoutId(int position, String connectInfo) {
        return R.layout.list_item_nps_device_two_layout;
    }


    /**
     * Lets the owner react to a device being selected, a list of device ids being bound to a host,
     * and a device being added.
     */
    public interface DeviceActionListener {
        void onSelectDevice(final ConnectInfo bean);
        void onBindDevices(final HostInfo bean, List<String> devIds);
        void onAddDevice();
    }

    private DeviceActionListener actionListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private OnItemClickListener itemClickListener;

    public void setActionListener(DeviceActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setClickListener(OnStringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnItemClickListener {
        void onClick(View v, int pos);
    }

    private OnStringClickListener clickListener;

    /**
     * Differs from OnItemClickListener by also passing the row's string along with the view and
     * position.
     */
    public interface OnStringClickListener {
        void onClick(View v, int pos, String item);
    }

    /**
     * Here start is a child index in the RecyclerView, not an adapter position, so it counts only
     * attached children; getChildAt gives null past the last child and nothing happens then.
     * Negative indexes return at once. The child must carry a DeviceViewBinder.DeviceViewHolder
     * whose shot view is tagged with a DeviceInfo before getScreenShotUrl is called for it.
     */
    private void autoLoadImage(RecyclerView recyclerView, int start) {
        if (start < 0) {
            return;
        }

        try {
            View v = recyclerView.getChildAt(start);
            if (null != v && (v.getTag() instanceof DeviceViewBinder.DeviceViewHolder)) {
                DeviceViewBinder.DeviceViewHolder holder = (DeviceViewBinder.DeviceViewHolder) v.getTag();
                ImageView shotView = holder.shotView;
                if (null != shotView && shotView.getTag() instanceof DeviceInfo) {
                    DeviceInfo info = (DeviceInfo) shotView.getTag();
                    DeviceDetailActivity.getScreenShotUrl(info, context);

                    Logger.e(tag, "auto loading image");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void reset() {

    }

    /**
     * Holds the row's text view, found once by id when the holder is created.
     */
    public static class StringDeviceHolder {

        public TextView nameView;

        public StringDeviceHolder(View v) {
            nameView = v.findViewById(R.id.deviceName);
        }
    }

}
