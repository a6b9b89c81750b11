/*
 * Lists history records in a ListView, one row per HistoryInfo. Rows are reused through a
 * ViewHolder kept in each view's tag.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.HistoryInfo;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	private static final String TAG = HistoryAdapter.class.getSimpleName();

	static class ViewHolder {
		TextView idView;// 设备ID
		TextView createDateView;// 创建日期
		TextView endDateView;// 结束日期
		TextView stateView;// 状态

	}

	private Context context;
	private List<HistoryInfo> histories; // 历史记录

	public HistoryAdapter(Context context, List<HistoryInfo> histories) {
		this.context = context;
		this.histories = histories;
	}

	/**
	 * 绑定数据
	 * 
	 * @param convertView
	 * @param holder
	 * @param position
	 */
	private void bindView(View convertView, ViewHolder holder, int position) {
		try {
			HistoryInfo history = histories.get(position);
			// A null entry leaves the row's earlier texts in place. The id text comes from the
			// history_index format string with history.id filled in.
			if (history != null) {
				holder.idView.setText(String.format(
						context.getString(R.string.history_index), history.id));
				holder.createDateView.setText(history.createDate);
				holder.endDateView.setText(history.endDate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of failing.
		return histories == null ? 0 : histories.size();
	}

	@Override
	public Object getItem(int position) {
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			// Inflating with the parent and false gives the row the parent's layout params without
			// attaching it; the list attaches the returned view itself.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listview_my_history_device_item, parent,
						false);
				holder = new ViewHolder();
				holder.idView = (TextView) convertView
						.findViewById(R.id.idView);
				holder.createDateView = (TextView) convertView
						.findViewById(R.id.cDate);
				holder.endDateView = (TextView) convertView
						.findViewById(R.id.endDate);
				holder.stateView = (TextView) convertView
						.findViewById(R.id.State);
				// The holder is stored on the row, so a recycled row skips the findViewById
				// lookups.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Any exception is printed, and the current convertView is still returned.
			bindView(convertView, holder, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
