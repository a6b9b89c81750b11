/*
 * Shows FirmwareInfo rows whose description can be opened and closed with the arrow, and whose
 * action button reads upgrade or downgrade for the whole list, depending on isDowngrade. The open
 * state lives in each FirmwareInfo's expanded field, so it survives scrolling and recycling, and
 * showExpanded applies it to a row's views. Taps go to an optional OnItemActionListener: the
 * action tap comes with the FirmwareInfo, and the arrow tap is reported as a layout change after
 * the row has been updated.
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
import com.pelvevik.autorun.bean.FirmwareInfo;

import java.util.List;

/**
 * 其他固件版本列表适配器: each row shows a version with its date, a description that opens and
 * closes with the arrow, and an upgrade (or downgrade) button.
 */
public class FirmwareListAdapter extends BaseAdapter {

    public interface OnItemActionListener {
        /** 点击了升级/降级 */
        void onItemClick(View view, FirmwareInfo info);

        /** 说明展开或收起，列表高度改变 */
        void onLayoutChanged();
    }

    static class ViewHolder {
        TextView versionView;
        TextView dateView;
        TextView featureView;
        ImageView arrowView;
        TextView actionView;
    }

    private Context context;
    private List<FirmwareInfo> firmwares;
    /**
     * Fixed at construction, this flag picks the button label for every row, so one adapter never
     * mixes upgrade and downgrade rows.
     */
    private boolean isDowngrade;
    private OnItemActionListener listener;

    public FirmwareListAdapter(Context context, List<FirmwareInfo> firmwares, boolean isDowngrade) {
        this.context = context;
        this.firmwares = firmwares;
        this.isDowngrade = isDowngrade;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return firmwares == null ? 0 : firmwares.size();
    }

    @Override
    public Object getItem(int position) {
        return firmwares.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is final so the click listeners can capture it. A row's listeners are
        // replaced on each bind and always act on the holder of the view they were set on.
        final ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_firmware_item, parent, false);
            holder = new ViewHolder();
            holder.versionView = (TextView) convertView.findViewById(R.id.tvVersion);
            holder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
            holder.featureView = (TextView) convertView.findViewById(R.id.tvVersionFeature);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.ivArrow);
            holder.actionView = (TextView) convertView.findViewById(R.id.tvAction);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final FirmwareInfo info = firmwares.get(position);
        if (info != null) {
            // version and date go into the format strings system_version_code2 and
            // system_version_date, so those strings must carry a matching placeholder.
            holder.versionView.setText(String.format(context.getString(R.string.system_version_code2), info.version));
            holder.dateView.setText(String.format(context.getString(R.string.system_version_date), info.date));
            holder.featureView.setText(info.feature);
            // The open state is applied again on every bind, because a recycled row may still show
            // another item's open or closed state.
            showExpanded(holder, info.expanded);
            holder.actionView.setText(isDowngrade ? R.string.firmware_item_downgrade : R.string.firmware_item_upgrade);
            holder.arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model flag is flipped first and the row is redrawn directly, without
                    // notifyDataSetChanged. For example, a closed item becomes expanded = true,
                    // its feature text turns VISIBLE and the arrow changes to the up icon.
                    info.expanded = !info.expanded;
                    showExpanded(holder, info.expanded);
                    if (listener != null) {
                        listener.onLayoutChanged();
                    }
                }
            });
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, info);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * A closed description uses GONE, not INVISIBLE, so the text takes no space and the row height
     * really changes.
     */
    private void showExpanded(ViewHolder holder, boolean expanded) {
        holder.featureView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        holder.arrowView.setImageResource(expanded ? R.drawable.remote_system_version_up_arrow
                : R.drawable.remote_system_version_down_arrow);
    }
}
