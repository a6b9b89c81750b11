/*
 * Shows a ListView of vouchers, each row with amount, usage condition, name and end time. getView
 * inflates or reuses a row holder, and bindView looks up the voucher and hands it to the static
 * fillVoucher. fillVoucher takes its holder and date format as arguments, so other code can fill
 * the same row layout.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.PriceRule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 功能：红包列表的数据管理器<br>
 * 详细：封装获取红包列表中，每一个item的控件对象实例，并且为这些控件对象设置数据<br>
 */

public class VoucherAdapter extends BaseAdapter {
	// 日志标签
	private final static String TAG = VoucherAdapter.class.getSimpleName();
	// 上下文对象
	private Context context = null;
	// 红包集合
	private List<PriceRule> vouchers = null;
	// 用于将时间戳转换为String
	private SimpleDateFormat dateFormat = createDateFormat();
	// 布局填充器
	private LayoutInflater inflater = null;

	/**
	 * 时间转换工具
	 * 
	 * @return 时间格式化对象
	 */
	public static SimpleDateFormat createDateFormat() {
		// The pattern formats to the minute in the default time zone; each call makes a new
		// instance, and the adapter keeps its own one in dateFormat.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}

	public VoucherAdapter(Context context, List<PriceRule> list) {
		super();
		this.context = context;
		this.vouchers = list;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 为列表项中的控件绑定数据
	 */
	private void bindView(View convertView, VoucherViewHolder holder, int index) {
		// An index out of range or a fill error is printed and the row left as it was.
		try {
			// 获取红包
			PriceRule voucher = vouchers.get(index);
			// 填充红包
			fillVoucher(holder, voucher, dateFormat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充单条红包
	 */
	public static void fillVoucher(VoucherViewHolder holder, PriceRule voucher,
			SimpleDateFormat dateFormat) {
		// A null voucher leaves the row untouched.
		if (voucher == null) {
			return;
		}

		try {
			// 面值
			holder.voucherMoneyText.setText(voucher.content);
			// 两种红包显示风格
			if (voucher.isChanged()) {
				// isChanged selects the smaller sizes, 12 sp for the unit and 14 sp for the
				// amount, against 16 and 22 sp otherwise; both branches set the sizes so a reused
				// row doesn't keep the other style.
				holder.priceUnitText.setTextSize(
						TypedValue.COMPLEX_UNIT_SP, 12);
				holder.voucherMoneyText.setTextSize(
						TypedValue.COMPLEX_UNIT_SP, 14);
			} else {
				holder.priceUnitText.setTextSize(
						TypedValue.COMPLEX_UNIT_SP, 16);
				holder.voucherMoneyText.setTextSize(
						TypedValue.COMPLEX_UNIT_SP, 22);
			}
			// 使用条件
			holder.priceDescText.setText(voucher.con);
			// 红包名称
			holder.nameText.setText(voucher.name);
			// 结束时间
			String endTimeStr = String.format("有效期至%1$s",
					dateFormat.format(new Date(voucher.endTime * 1000L)));
			// endTime is taken as seconds, and multiplying by the long 1000L turns it into
			// milliseconds for Date without int overflow.
			holder.endTimeText.setText(endTimeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// A null list gives no rows.
		return this.vouchers == null ? 0 : vouchers.size();
	}

	@Override
	public Object getItem(int position) {
		return vouchers.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}

			VoucherViewHolder holder = null;
			// A row without a holder tag is inflated anew.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.listview_my_voucher_item, parent, false);
				holder = new VoucherViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (VoucherViewHolder) convertView.getTag();
			}
			bindView(convertView, holder, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Public and static, so code outside this adapter can build one to pass to fillVoucher.
	 */
	public static class VoucherViewHolder {
	    View itemView;
		/* 红包面值单位：￥ */
		TextView priceUnitText;
		/* 面值 */
		TextView voucherMoneyText;
		/* 使用条件 */
		TextView priceDescText;
		/* 红包名称 */
		TextView nameText;
		/* 结束时间 */
		TextView endTimeText;
		/*立即使用*/
		TextView useButton;
		
		public VoucherViewHolder(View view) {
		    itemView = view;
			// 红包面值单位：￥
			priceUnitText = (TextView) view.findViewById(R.id.voucher_item_priceunite);
			// 面值
			voucherMoneyText = (TextView) view.findViewById(R.id.voucherMoney);
			// 使用条件
			priceDescText = (TextView) view.findViewById(R.id.voucher_pricedes);
			// 红包名称
			nameText = (TextView) view.findViewById(R.id.voucher_item_name);
			// 结束时间
			endTimeText = (TextView) view.findViewById(R.id.voucher_endtime);
			//立即使用
			useButton = (TextView) view.findViewById(R.id.voucher_bt_use);
		}
	}
}
