/*
 * Shows a list of RemoteDevice entries as single text rows through SuperBaseAdapter. The
 * constructor hands the list to setData, and the base class asks getItemViewLayoutId for the one
 * fixed row layout, then calls convert to fill each row. convert keeps a BoundDeviceHolder in the
 * row view's tag so the name view is looked up once per view. It also adds a fixed suffix to
 * devices whose bound flag is set.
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

import app.cloud.RemoteDevice;

import java.util.List;

public class BoundDeviceAdapter extends SuperBaseAdapter<RemoteDevice> {

    private final String tag = BoundDeviceAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;

    private int viewType;
    public BoundDeviceAdapter(Context context) {
        this(context, null);
    }


    public BoundDeviceAdapter(Context context, List<RemoteDevice> list) {
        super(context);
        this.context = context;
        setData(list);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Any exception while binding is printed and swallowed, so a failing row is left partly filled
     * rather than stopping the list.
     */
    @Override
    protected void convert(final BaseViewHolder viewHolder, RemoteDevice t, int position) {
        Logger.e(tag, "convert");
        try {
            BoundDeviceHolder nameHolder;
            Object tag = viewHolder.convertView.getTag();
            // A recycled view still carries the holder from an earlier bind, while a fresh view
            // gets a new holder stored in its tag.
            if (tag instanceof BoundDeviceHolder) {
                Logger.e(this.tag, "is tag");
                nameHolder = (BoundDeviceHolder) viewHolder.convertView.getTag();
            } else {
                nameHolder = new BoundDeviceHolder(viewHolder.convertView);
                viewHolder.convertView.setTag(nameHolder);
            }

            // setText runs before the conditional append, so a reused row never keeps the suffix
            // from the device it showed before.
            nameHolder.nameView.setText(t.name);
            if (t.bound) {
                nameHolder.nameView.append("【已绑】");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * position goes straight to mData.get with no range check.
     */
    public RemoteDevice getItemAt(int position) {
        return mData.get(position);
    }

    @Override
    protected int getItemViewLayoutId(int position, RemoteDevice connectInfo) {
        return R.layout.list_item_nps_device_three_layout;
    }

    public static class BoundDeviceHolder {

        public TextView nameView;

        public BoundDeviceHolder(View v) {
            nameView = v.findViewById(R.id.deviceName);
        }
    }

}
