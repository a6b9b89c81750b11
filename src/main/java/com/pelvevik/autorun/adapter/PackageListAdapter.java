/*
 * Shows purchasable packages as list rows. Each ProductInfo row gets a name, a description, the
 * current price, an optional struck-through old price, an optional tag label and a selected state.
 * formatPrice trims trailing zeros from prices and is public and static, so it also works without
 * an adapter.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.ProductInfo;

import java.text.DecimalFormat;
import java.util.List;

public class PackageListAdapter extends BaseAdapter {
	private static final String TAG = PackageListAdapter.class.getSimpleName();

	static class ViewHolder {
		View itemLayout;
		TextView nameView;// 名字
		TextView descView;// 描述
		TextView curPriceView;    //当前价格
		TextView curPriceUnitView;    //当前价格的单位
		TextView oldPriceView;    //原价
		ImageView sellOutView;    //是否售空
		TextView tagView;   //标签

		public ViewHolder(View convertView) {
			this.itemLayout = convertView.findViewById(R.id.itemLay);
			this.nameView = (TextView) convertView.findViewById(R.id.nameView);
			this.descView = (TextView) convertView.findViewById(R.id.desView);
			this.sellOutView = (ImageView) convertView.findViewById(R.id.sellOutView);
			this.tagView = (TextView) convertView.findViewById(R.id.tagView);
			this.curPriceView = (TextView) convertView.findViewById(R.id.curPriceView);
			this.curPriceUnitView = (TextView) convertView.findViewById(R.id.curPriceUnitView);
			this.oldPriceView = (TextView) convertView.findViewById(R.id.oldPriceView);
		}
	}

	private Context context;
	private List<ProductInfo> packages; // 套餐
	private LayoutInflater inflater = null;

	public PackageListAdapter(Context context, List<ProductInfo> packages) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.packages = packages;
	}

	private String toDays(String s) {
		long lightTime = 0;
		try {
			lightTime = Long.parseLong(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long seconds = lightTime / 3600 / 24;
		return String.valueOf(seconds);
	}

	// 格式化价格
	public static String formatPrice(float price, boolean hasUnit) {
		// If formatting throws, the result is an empty string, plus the unit when asked.
		String newPrice = "";
		try {
			// The price is first given exactly two decimals, using DecimalFormat's default
			// half-even rounding, and trailing zeros are then trimmed. Examples: 12 becomes 12.00
			// and then 12; 12.5 becomes 12.50 and then 12.5; 12.34 stays 12.34.
			DecimalFormat df = new DecimalFormat("#####0.00");
			newPrice = df.format(price);
			if (newPrice.endsWith("0")) {
				if (newPrice.endsWith(".00")) {
					// For a .00 ending, only the text before the decimal point is kept.
					newPrice = newPrice.split("\\.")[0];
				} else {
					newPrice = newPrice.substring(0, newPrice.length() - 1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (hasUnit) {
			// The yuan unit is added after trimming, so 12 with a unit reads 12元.
			newPrice += "元";
		}
		return newPrice;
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
			ProductInfo packageInfo = packages.get(position);
			if (packageInfo != null) {
				holder.nameView.setText(packageInfo.name);  //设置标题
				// A null or empty description is shown as an empty string.
				holder.descView.setText(TextUtils.isEmpty(packageInfo.des) ? "" : packageInfo.des);    //设置说明

				//是否售空
				if (packageInfo.isOnSale()) {
					holder.sellOutView.setVisibility(View.VISIBLE);
					holder.sellOutView.setImageResource(R.drawable.listview_device_package_item_sell_out_bg);

					holder.nameView.setEnabled(false);
					holder.curPriceView.setEnabled(false);
					holder.curPriceUnitView.setEnabled(false);
					holder.descView.setEnabled(false);
				} else {
					// This branch resets visibility and enabled state, so a recycled row does not
					// keep the overlay or disabled texts of the previous package.
					holder.sellOutView.setVisibility(View.INVISIBLE);

					holder.nameView.setEnabled(true);
					holder.curPriceView.setEnabled(true);
					holder.curPriceUnitView.setEnabled(true);
					holder.descView.setEnabled(true);
				}

				//是否选中
				if (packageInfo.selected) {
					holder.itemLayout.setSelected(true);
				} else {
					holder.itemLayout.setSelected(false);
				}

				//标签
				if (packageInfo.hasTagText()) {
					holder.tagView.setVisibility(View.VISIBLE);
					holder.tagView.setText(packageInfo.tagText);
				} else {
					// INVISIBLE instead of GONE keeps the tag's space, so rows have the same
					// layout with or without a tag.
					holder.tagView.setVisibility(View.INVISIBLE);
				}

				//当前价格
				holder.curPriceView.setText(formatPrice(packageInfo.getPrice(), false));

				//原价
				if (packageInfo.getCutPrice() > 0) {
					// The current price above is shown without the unit, which has its own view.
					// The old price shows only when getCutPrice is positive, prefixed by the
					// old_price string and with the unit. Otherwise it is GONE and takes no space.
					holder.oldPriceView.setVisibility(View.VISIBLE);
					holder.oldPriceView.setText(context.getString(R.string.old_price) + formatPrice(packageInfo.getCutPrice(), true));
					TextPaint paint = holder.oldPriceView.getPaint();
					// setFlags replaces the whole flag set of this view's paint with the
					// strike-through flag.
					paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//中划线
				} else {
					holder.oldPriceView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return packages == null ? 0 : packages.size();
	}

	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				// inflater is set in the constructor; it is recreated here only if it is null.
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}
				convertView = inflater.inflate(R.layout.listview_device_package_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			bindView(convertView, holder, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
