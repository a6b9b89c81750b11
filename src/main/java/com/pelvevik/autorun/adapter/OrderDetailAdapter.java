/*
 * Binds the line items of one OrderBean to a list. When the order carries device ids, each id gets
 * its own row; otherwise a single summary row shows the package and its count. getCount, getItem
 * and getView all branch on hasDevices, so the number of rows and what each row shows agree.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.OrderBean;

/**
 * 订单详情中的商品列表：每台设备一行（套餐名、设备编号）；订单中还没有设备时，显示一行“套餐 x 数量”
 */
public class OrderDetailAdapter extends BaseAdapter {

	private Context context;
	private OrderBean order;
	private LayoutInflater inflater;

	public OrderDetailAdapter(Context context, OrderBean order) {
		this.context = context;
		this.order = order;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * True only for a non-null order with at least one device id. An order parsed without detail
	 * has an empty list, so it falls to the summary row.
	 */
	private boolean hasDevices() {
		return order != null && order.deviceIds != null && order.deviceIds.size() > 0;
	}

	@Override
	public int getCount() {
		if (order == null) {
			return 0;
		}
		return hasDevices() ? order.deviceIds.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return hasDevices() ? order.deviceIds.get(position) : order;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_order_detail_item, parent, false);
		}
		TextView packageView = (TextView) convertView.findViewById(R.id.orderPackage);
		TextView deviceView = (TextView) convertView.findViewById(R.id.orderDevice);
		packageView.setText(order.packageName);
		if (hasDevices()) {
			deviceView.setText(context.getString(R.string.order_detail_device, order.deviceIds.get(position)));
		} else {
			// With no device ids the count is shown after an "x", for example deviceNum "3" gives
			// "x3".
			deviceView.setText("x" + order.deviceNum);
		}
		return convertView;
	}
}
