/*
 * Binds AppItem entries to rows showing an icon, a name, a size line and a selection mark. Each
 * row's views are held in an ItemHolder stored as the view tag. Every view is written on each
 * bind, because otherwise a recycled row would still show the previous item's values.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.AppItem;

import java.util.List;

/**
 * 文件/应用列表适配器: 图标、名称、大小(及版本), 选中项显示勾选标记.
 * 没有名称的项(脚本文件)显示 packageName 中保存的文件名.
 */
public class ScriptFileAdapter extends BaseAdapter {

    private Context context;
    private List<AppItem> items;
    private LayoutInflater inflater;

    public ScriptFileAdapter(Context context, List<AppItem> items) {
        this.context = context;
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
        ItemHolder holder;
        // A recycled view without a tag has no holder to cast, so a fresh row is inflated in its
        // place.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.listview_script_file_item, parent, false);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        AppItem item = items.get(position);
        if (item.icon != null) {
            holder.icon.setImageDrawable(item.icon);
        } else {
            // Items without an icon get the default image; leaving the image unset would keep a
            // recycled row's previous icon.
            holder.icon.setImageResource(R.drawable.default_icon);
        }
        // Entries with an empty name, such as script files, show the text held in packageName
        // instead.
        holder.name.setText(!TextUtils.isEmpty(item.name) ? item.name : item.packageName);
        String size = Formatter.formatFileSize(context, item.size);
        // Formatter.formatFileSize turns item.size bytes into readable text. A version, when
        // present, is appended after two spaces, as in "1.2 MB  v3.0".
        holder.size.setText(TextUtils.isEmpty(item.version) ? size : size + "  v" + item.version);
        // INVISIBLE rather than GONE keeps the mark's space, so selected and unselected rows stay
        // aligned.
        holder.selectView.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    static class ItemHolder {
        ImageView icon;
        TextView name;
        TextView size;
        ImageView selectView;

        ItemHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.fileIcon);
            name = (TextView) v.findViewById(R.id.fileName);
            size = (TextView) v.findViewById(R.id.fileSize);
            selectView = (ImageView) v.findViewById(R.id.selectView);
        }
    }
}
