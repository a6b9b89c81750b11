/*
 * Fills a ListView with one row per device, showing its id, name, group, remaining time and type.
 * Every row shows the same package name, taken from the single ProductInfo. getView inflates a row
 * or reuses one whose tag holds a view holder, then bindView copies the device's fields into the
 * holder's text views.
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
import com.pelvevik.autorun.bean.ProductInfo;

import java.util.List;

public class DeviceInfoAdapter extends BaseAdapter {
    // 日志标签
    private final String TAG = DeviceInfoAdapter.class.getSimpleName();

    private Context context = null;
    private List<DeviceInfo> devices;
    private ProductInfo order;
    private LayoutInflater inflater = null;

    public DeviceInfoAdapter(Context context, List<DeviceInfo> devices,
            ProductInfo order) {
        super();
        this.context = context;
        this.devices = devices;
        this.order = order;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Reads devices by position, so index must be below getCount; a null order shows an empty
     * package name, and remainTime is turned into text by DeviceInfo.getRemainTimeText.
     */
    private void bindView(View convertView, OrderDeviceViewHolder holder,
            int index) {
        DeviceInfo device = devices.get(index);
        holder.idText.setText(device.getId());
        holder.deviceNameText.setText(device.getName());
        holder.deviceGroupText.setText(device.getGroupDisplayName());
        holder.remainTimeText.setText(DeviceInfo.getRemainTimeText(context, device.remainTime));
        holder.deviceTypeText.setText(device.devTypeName);
        holder.devicePackageText.setText(order == null ? "" : order.name);
    }

    @Override
    public int getCount() {
        // A null list shows no rows; getItem has no such check.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The id is just the position.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (inflater == null) {
                inflater = LayoutInflater.from(context);
            }
            OrderDeviceViewHolder holder = null;
            // A view without a holder tag is treated as fresh and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(
                        R.layout.listview_onekeypay_orderinfo_device_item,
                        parent, false);
                holder = new OrderDeviceViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (OrderDeviceViewHolder) convertView.getTag();
            }
            bindView(convertView, holder, position);
        } catch (Exception e) {
            // Failures are printed and the view returned as it stands, which is the passed-in view
            // if inflation itself failed.
            e.printStackTrace();
        }
        return convertView;

    }

    /**
     * Looks up the six text views once per row so rebinding skips findViewById.
     */
    static class OrderDeviceViewHolder {
        TextView idText;
        TextView deviceNameText;
        TextView deviceGroupText;
        TextView remainTimeText;
        TextView deviceTypeText;
        TextView devicePackageText;

        public OrderDeviceViewHolder(View view) {
            idText = (TextView) view.findViewById(R.id.idView);
            deviceNameText = (TextView) view.findViewById(R.id.deviceName);
            deviceGroupText = (TextView) view.findViewById(R.id.deviceGroup);
            remainTimeText = (TextView) view.findViewById(R.id.remainTime);
            deviceTypeText = (TextView) view.findViewById(R.id.deviceType);
            devicePackageText = (TextView) view.findViewById(R.id.devicePackage);
        }
    }
}
