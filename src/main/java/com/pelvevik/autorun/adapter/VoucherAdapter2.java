/*
 * Shows vouchers to pick from, using the same row layout, holder and fill routine as
 * VoucherAdapter. It then marks each row by whether its PriceRule is enabled for the current
 * order. Rows that can't be used stay in the list, but they are faded and disabled.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.PriceRule;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 选择代金券的列表：与钱包相同的红包项，不可用于当前订单的（enabled 为 false）置灰
 */
public class VoucherAdapter2 extends BaseAdapter {

	private List<PriceRule> vouchers;
	private LayoutInflater inflater;
	private SimpleDateFormat dateFormat = VoucherAdapter.createDateFormat();

	public VoucherAdapter2(Context context, List<PriceRule> vouchers) {
		this.vouchers = vouchers;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return vouchers == null ? 0 : vouchers.size();
	}

	@Override
	public Object getItem(int position) {
		return vouchers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VoucherAdapter.VoucherViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.listview_my_voucher_item, parent, false);
			holder = new VoucherAdapter.VoucherViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (VoucherAdapter.VoucherViewHolder) convertView.getTag();
		}
		PriceRule voucher = vouchers.get(position);
		VoucherAdapter.fillVoucher(holder, voucher, dateFormat);
		// A null voucher counts as unusable. Each bind sets the enabled state, alpha and button
		// again, so a recycled row never keeps the previous voucher's state.
		boolean usable = voucher != null && voucher.enabled;
		holder.itemView.setEnabled(usable);
		holder.itemView.setAlpha(usable ? 1.0f : 0.5f);
		// The holder may have no use button, so the button is only changed when it is present.
		if (holder.useButton != null) {
			holder.useButton.setVisibility(usable ? View.VISIBLE : View.INVISIBLE);
		}
		return convertView;
	}
}
