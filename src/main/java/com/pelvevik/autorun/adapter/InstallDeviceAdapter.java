/*
 * Lets the user pick one device from a list. Each row shows the device name and a state icon, and
 * tapping a row marks it and records it as the selected device, which getSelectedDevice returns.
 * Selection is held as a position, the DeviceInfo and the marker view of the selected row, and
 * each bind redraws the marker from the position.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;

import java.util.List;

public class InstallDeviceAdapter extends BaseAdapter {
	private static final String TAG = InstallDeviceAdapter.class.getName();

	private static class ViewHolder {
		TextView nameView;// 设备名
		ImageView selectView;// 选中标记
		ImageView stateView;// 状态
	}

	private Context context;
	private List<DeviceInfo> devices; // 设备列表
	private ImageView selectedView;
	/**
	 * -1 means nothing is selected; the constructor sets this again.
	 */
	private int selectedPosition = -1;
	private DeviceInfo selectedDevice;

	public InstallDeviceAdapter(Context context, List<DeviceInfo> devices) {
		this.context = context;
		this.devices = devices;
		this.selectedView = null;
		this.selectedDevice = null;
		this.selectedPosition = -1;
	}

	/**
	 * 绑定数据
	 * 
	 * @param convertView
	 * @param holder
	 * @param position
	 */
	private void bindView(View convertView, final ViewHolder holder,
			final int position) {
		try {
			final DeviceInfo device = devices.get(position);
			if (device != null) {
				holder.nameView.setText(device.getName());
				DeviceInfo.setStateImage(device, holder.stateView);
				// The marker follows selectedPosition, not the recycled view's old state. The
				// selected row's marker is remembered so that a later tap on another row can clear
				// it.
				holder.selectView.setSelected(position == selectedPosition);
				if (position == selectedPosition) {
					selectedView = holder.selectView;
				}
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The previous marker is cleared only when a different position is tapped;
						// tapping the same row again just keeps it selected.
						if (selectedView != null && selectedPosition != position) {
							selectedView.setSelected(false);
						}
						holder.selectView.setSelected(true);
						selectedView = holder.selectView;
						selectedPosition = position;
						selectedDevice = device;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DeviceInfo getSelectedDevice() {
		return selectedDevice;
	}

	@Override
	public int getCount() {
		return devices == null ? 0 : devices.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		return position < devices.size() ? devices.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			// The holder is stored under a resource-id key, because View.setTag(int, Object) needs
			// a key declared in the app's resources.
			if (convertView == null
					|| convertView.getTag(R.drawable.ic_loading_white) == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listview_install_select_device_item, parent,
						false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.device_name);
				holder.stateView = (ImageView) convertView
						.findViewById(R.id.deviceState);
				holder.selectView = (ImageView) convertView
						.findViewById(R.id.select);
				convertView.setTag(R.drawable.ic_loading_white, holder);
			} else {
				holder = (ViewHolder) convertView
						.getTag(R.drawable.ic_loading_white);
			}
			bindView(convertView, holder, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
