/*
 * Lists score changes, one row each with the description, the time and the signed amount of
 * change. The list is kept as given and read again on every getView, so a caller that changes it
 * must notify the adapter itself.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.ScoreChangeInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 积分明细：说明、时间、变动值（增加带“+”）
 */
public class ScoreDetailAdapter extends BaseAdapter {

	private List<ScoreChangeInfo> items;
	private LayoutInflater inflater;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public ScoreDetailAdapter(Context context, List<ScoreChangeInfo> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_score_detail_item, parent, false);
		}
		TextView desView = (TextView) convertView.findViewById(R.id.desView);
		TextView timeView = (TextView) convertView.findViewById(R.id.timeView);
		TextView scoreView = (TextView) convertView.findViewById(R.id.scoreView);
		ScoreChangeInfo info = items.get(position);
		desView.setText(info.description);
		// time is in unix seconds. Multiplying by 1000L turns it into the milliseconds Date
		// expects, and does so in long arithmetic.
		timeView.setText(dateFormat.format(new Date(info.time * 1000L)));
		// Only positive changes get a sign added: 5 shows "+5", while 0 and -3 show as "0" and
		// "-3".
		scoreView.setText(info.score > 0 ? "+" + info.score : String.valueOf(info.score));
		return convertView;
	}
}
