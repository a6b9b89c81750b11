/*
 * Fills a grid with fixed day counts and their point cost, plus a last cell for a custom count.
 * score is the price of one day, so each cell's cost is score times days. A click passes the
 * position to the registered OnItemSelectedListener, and callers turn that position into a day
 * count with isCustomInput and getDays.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;

/**
 * 积分兑换的选项网格：几个固定天数（显示所需积分），最后一项为自定义输入。
 * score is the price of one day in points.
 */
public class ScoreExchangeAdapter extends BaseAdapter {

	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}

	/**
	 * The custom cell sits at index DAY_OPTIONS.length, here 5, one past the last fixed option,
	 * which makes getCount 6.
	 */
	private static final int[] DAY_OPTIONS = {1, 3, 7, 15, 30};

	private Context context;
	private int score;
	private LayoutInflater inflater;
	private OnItemSelectedListener listener;

	public ScoreExchangeAdapter(Context context, int score) {
		this.context = context;
		this.score = score;
		this.inflater = LayoutInflater.from(context);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	// 最后一项是自定义天数
	public boolean isCustomInput(int position) {
		return position == DAY_OPTIONS.length;
	}

	/**
	 * Valid only for the fixed options. Check isCustomInput first, since the custom position lies
	 * past the end of the array.
	 */
	public int getDays(int position) {
		return DAY_OPTIONS[position];
	}

	@Override
	public int getCount() {
		return DAY_OPTIONS.length + 1;
	}

	@Override
	public Object getItem(int position) {
		return isCustomInput(position) ? null : DAY_OPTIONS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_score_exchange_item, parent, false);
		}
		TextView daysView = (TextView) convertView.findViewById(R.id.daysView);
		TextView costView = (TextView) convertView.findViewById(R.id.costView);
		if (isCustomInput(position)) {
			daysView.setText(R.string.score_exchange_custom);
			costView.setText("");
		} else {
			int days = DAY_OPTIONS[position];
			daysView.setText(context.getString(R.string.score_exchange_days, days));
			// For example, a score of 10 with the 7-day option shows a cost of 70.
			costView.setText(context.getString(R.string.score_exchange_cost, score * days));
		}
		// The listener is set again on each bind so that a recycled cell reports its current
		// position, not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemSelected(position);
				}
			}
		});
		return convertView;
	}
}
