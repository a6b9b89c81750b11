/*
 * Binds DeviceTimeInfo entries to rows with a cached ViewHolder. Name, id and type come straight
 * from the fields, the state from getTimeStateText, and the remaining time from
 * DeviceInfo.getRemainTimeText on aTime. Only the renew view reacts to taps, reporting the row's
 * device to the optional OnItemClickListener.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.DeviceTimeInfo;

import java.util.List;

/**
 * 我的设备(按状态)列表适配器: one row per DeviceTimeInfo with its name, id, type, state and
 * remaining time, and a renew button.
 */
public class DeviceListAdapter extends BaseAdapter {

    /**
     * Called with the device whose renew view was tapped; the row itself has no click handler
     * here.
     */
    public interface OnItemClickListener {
        void onItemClick(DeviceTimeInfo deviceInfo);
    }

    static class ViewHolder {
        TextView nameView;
        TextView idView;
        TextView typeView;
        TextView stateView;
        TextView remainTimeView;
        TextView payView;
    }

    private Context context;
    private List<DeviceTimeInfo> devices;
    /**
     * This listener is optional and set after construction. It is read when the tap happens, so a
     * listener set later still applies to rows already bound.
     */
    private OnItemClickListener listener;

    public DeviceListAdapter(Context context, List<DeviceTimeInfo> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and tag a new row when there is no view or no tag; otherwise reuse the
        // ViewHolder stored in the tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_device_time_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
            holder.idView = (TextView) convertView.findViewById(R.id.idView);
            holder.typeView = (TextView) convertView.findViewById(R.id.deviceType);
            holder.stateView = (TextView) convertView.findViewById(R.id.stateView);
            holder.remainTimeView = (TextView) convertView.findViewById(R.id.remainTime);
            holder.payView = (TextView) convertView.findViewById(R.id.payView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DeviceTimeInfo device = devices.get(position);
        // For a null entry nothing is rebound, so a recycled row keeps both the old texts and the
        // old pay listener, which points at the earlier device.
        if (device != null) {
            holder.nameView.setText(device.taskName);
            holder.idView.setText(device.id);
            holder.typeView.setText(device.devTypeName);
            holder.stateView.setText(device.getTimeStateText());
            holder.remainTimeView.setText(DeviceInfo.getRemainTimeText(context, device.aTime));
            // The listener is set again on each bind, so the pay tap always names the device at
            // this position.
            holder.payView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(device);
                    }
                }
            });
        }
        return convertView;
    }
}
