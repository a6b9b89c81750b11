/*
 * Shows ConnectInfo entries as single text rows keyed by device id through SuperBaseAdapter. The
 * constructor passes the list to setData, and the base class asks getItemViewLayoutId for the one
 * fixed row layout and calls convert to fill each row. convert keeps a DeviceNameHolder in the row
 * view's tag so the text view lookup happens once per view.
 */
package com.pelvevik.autorun.nps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.Logger;
import com.superrecycleview.superlibrary.adapter.BaseViewHolder;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

import app.cloud.ConnectInfo;

import java.util.List;

public class DeviceNameAdapter extends SuperBaseAdapter<ConnectInfo> {

    private final String tag = DeviceNameAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;

    private int viewType;
    public DeviceNameAdapter(Context context) {
        this(context, null);
    }


    /**
     * list may be null, as the one-argument constructor passes; it goes to setData as given.
     */
    public DeviceNameAdapter(Context context, List<ConnectInfo> list) {
        super(context);
        this.context = context;
        setData(list);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Exceptions, such as setText on a null view when the layout lacks R.id.deviceName, are
     * printed and swallowed, leaving the row unfilled.
     */
    @Override
    protected void convert(final BaseViewHolder viewHolder, ConnectInfo t, int position) {
        Logger.e(tag, "convert");
        try {
            DeviceNameHolder nameHolder;
            Object tag = viewHolder.convertView.getTag();
            // A recycled view reuses its holder, while a fresh view gets one stored in its tag, so
            // later binds skip findViewById.
            if (tag instanceof DeviceNameHolder) {
                Logger.e(this.tag, "is tag");
                nameHolder = (DeviceNameHolder) viewHolder.convertView.getTag();
            } else {
                nameHolder = new DeviceNameHolder(viewHolder.convertView);
                viewHolder.convertView.setTag(nameHolder);
            }

            // The row shows devId rather than a name; a null devId shows as empty text.
            nameHolder.nameView.setText(t.devId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * position goes straight to mData.get with no range check.
     */
    public ConnectInfo getItemAt(int position) {
        return mData.get(position);
    }

    @Override
    protected int getItemViewLayoutId(int position, ConnectInfo connectInfo) {
        return R.layout.list_item_nps_device_one_layout;
    }

    public static class DeviceNameHolder {

        public TextView nameView;

        public DeviceNameHolder(View v) {
            nameView = v.findViewById(R.id.deviceName);
        }
    }

}
