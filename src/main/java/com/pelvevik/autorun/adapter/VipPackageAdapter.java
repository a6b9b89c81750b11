/*
 * Lists purchasable packages, binding each Product into a ViewHolder cached on the row's tag.
 * getView creates or reuses the holder, then bindView writes the name, description, tag label and
 * current price. When there is one, it also writes an old price with a line through it. Prices are
 * formatted by PackageListAdapter.formatPrice. Selection is shown through the item layout's
 * selected state, set from product.selected on every bind.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.Product;

import java.util.List;

/**
 * 会员（服务）套餐列表：名称、说明、价格、原价、标签，选中项高亮
 */
public class VipPackageAdapter extends BaseAdapter {

	static class ViewHolder {
		View itemLayout;
		TextView nameView;
		TextView descView;
		TextView curPriceView;
		TextView oldPriceView;
		View sellOutView;
		TextView tagView;

		public ViewHolder(View convertView) {
			this.itemLayout = convertView.findViewById(R.id.itemLay);
			this.nameView = (TextView) convertView.findViewById(R.id.nameView);
			this.descView = (TextView) convertView.findViewById(R.id.desView);
			this.curPriceView = (TextView) convertView.findViewById(R.id.curPriceView);
			this.oldPriceView = (TextView) convertView.findViewById(R.id.oldPriceView);
			this.sellOutView = convertView.findViewById(R.id.sellOutView);
			this.tagView = (TextView) convertView.findViewById(R.id.tagView);
		}
	}

	private Context context;
	private List<Product> packages;
	private LayoutInflater inflater;

	public VipPackageAdapter(Context context, List<Product> packages) {
		this.context = context;
		this.packages = packages;
		this.inflater = LayoutInflater.from(context);
	}

	private void bindView(ViewHolder holder, int position) {
		Product product = packages.get(position);
		// A null entry returns before any view is written.
		if (product == null) {
			return;
		}
		holder.nameView.setText(product.name);
		holder.descView.setText(TextUtils.isEmpty(product.description) ? "" : product.description);
		// The sold-out mark is hidden on every bind; nothing here ever shows it.
		holder.sellOutView.setVisibility(View.INVISIBLE);
		holder.itemLayout.setSelected(product.selected);
		if (product.isTagged()) {
			holder.tagView.setVisibility(View.VISIBLE);
			holder.tagView.setText(product.tagText);
		} else {
			// INVISIBLE keeps the tag's space, so untagged rows keep the same layout as tagged
			// ones.
			holder.tagView.setVisibility(View.INVISIBLE);
		}
		holder.curPriceView.setText(PackageListAdapter.formatPrice(product.getPrice(), false));
		// The old price appears only when getCutPrice is above zero; otherwise the view is GONE
		// and gives up its space.
		if (product.getCutPrice() > 0) {
			holder.oldPriceView.setVisibility(View.VISIBLE);
			holder.oldPriceView.setText(context.getString(R.string.old_price) + PackageListAdapter.formatPrice(product.getCutPrice(), true));
			holder.oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			holder.oldPriceView.setVisibility(View.GONE);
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
		ViewHolder holder;
		// A recycled row with no tag is inflated anew, since it has no holder to cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.listview_device_package_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}
}
