/*
 * Lists GroupDevice entries, each row showing a name and a selection mark, and a tap on a row
 * flips that entry's selected flag. The flag lives in the caller's GroupDevice objects, so the
 * selection is read back from that list rather than from the adapter.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.cloud.GroupDevice;

import com.pelvevik.autorun.R;

import java.util.List;

public class SelectableItemAdapter extends BaseAdapter{
	
	private final String TAG = SelectableItemAdapter.class.getSimpleName();
	//当前上下文
	private Context context;
	//数据列表
	private List<GroupDevice> items;
	//布局填充
	private LayoutInflater inflater;
	
	public SelectableItemAdapter(Context context,List<GroupDevice> groupDevices) {
		this.context = context;
		items = groupDevices;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public GroupDevice getItem(int position) {
		// A null list or a position at or past the end gives null instead of throwing; a negative
		// position still throws.
		if(items != null && position < items.size()){
			return items.get(position);
		}
		return null;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectableItemViewHolder holder;
		if(convertView == null || convertView.getTag() == null){
			convertView = inflater.inflate(R.layout.list_item_edit_nps_window_group_item, parent,false);
			holder = new SelectableItemViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (SelectableItemViewHolder)convertView.getTag();
		}
		GroupDevice item = items.get(position);
		// The mark is set from the item on each bind, so a reused row shows the new item's state.
		holder.selectView.setSelected(item.selected);
		holder.deviceNameView.setText(item.name);
		ImageView selectView = holder.selectView;
		// A new listener on each bind captures the item now shown, so a tap on a reused row
		// toggles the right entry and updates its mark at once without a list refresh.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 切换选中状态
				item.selected = ! item.selected;
				selectView.setSelected(item.selected);
			}
		});
		return convertView;
	}
	
	class SelectableItemViewHolder{
		//选择状态
		public ImageView selectView;
		//设备名称
		public TextView deviceNameView;
		//设备id
		public TextView deviceIdView;
		//连接状态
		public ImageView stateView;
		public SelectableItemViewHolder(View convertView) {
			selectView = (ImageView) convertView.findViewById(R.id.selectView);
			deviceNameView = (TextView) convertView.findViewById(R.id.deviceName);
			deviceIdView = (TextView) convertView.findViewById(R.id.deviceId);
			stateView = (ImageView) convertView.findViewById(R.id.stateView);
		}
	}

}
