/*
 * Lists ConfigData attributes, each row with a name, an edit view, a delete view and an apply
 * button. getView binds a row and attaches handlers that pass the row's ConfigData to the
 * AttributeActionListener. The offset field is added to the row count and to the list index used
 * by getItem. At 0 it maps list positions straight onto the attribute list.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.ConfigData;

import java.util.List;

public class DeviceAttributeAdapter extends BaseAdapter {
    
    @SuppressWarnings("unused")
    private final String logTag = DeviceAttributeAdapter.class.getSimpleName();
    /**
     * At 0 it adds no rows, so getCount equals the attribute count and getItem reads position
     * directly.
     */
    private final int offset = 0;
    private List<ConfigData> attributes;
    private LayoutInflater inflater;
    private Context context;
    private AttributeActionListener listener = null;
    
    public interface AttributeActionListener {
        public void onEditClick(ConfigData attribute, View view);
        public void onApplyClick(ConfigData attribute);
        public void onDeleteClick(ConfigData attribute);
    }
    
    public DeviceAttributeAdapter(Context context, List<ConfigData> attributes) {
        super();
        this.context = context;
        this.attributes = attributes;
        this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        // The count starts from offset, and a null attribute list adds nothing.
        int count = offset;
        if (attributes != null) {
            count += attributes.size();
        }
        return count;
    }
    
    @Override
    public ConfigData getItem(int position) {
        // Positions before offset have no attribute and give null.
        if (position < offset) {
            return null;
        }
        if (attributes != null) {
            // The index is position plus offset; with offset 0, position 2 reads
            // attributes.get(2), and any index at or past the list size gives null.
            final int index = position + offset;
            if (index < attributes.size()) {
                return attributes.get(index);
            }
        }
        return null;
    }
    
    /**
     * Counts only real attributes, leaving out the offset rows that getCount includes.
     */
    public int getAttributeCount() {
        return attributes == null ? 0 : attributes.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflater is made in the constructor; this recreates it only if it has become null.
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        AttributeViewHolder holder = null;
        if (convertView != null && convertView.getTag() != null) {
            holder = (AttributeViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.listview_my_device_attribute_item, parent, false);
            holder = new AttributeViewHolder(convertView);
            convertView.setTag(holder);
        }
        // This can be null. The name and apply views are then left as the recycled row had them,
        // but the handlers are still attached and pass null to the listener.
        final ConfigData attribute = getItem(position);
        if (attribute != null) {
            holder.nameView.setText(attribute.name);
            // A checked attribute shows the "applying" text on a red background; otherwise the
            // "apply" text on a blue one.
            if (attribute.checked) {
                holder.applyView.setText(R.string.applying);
                holder.applyView.setBackgroundResource(R.drawable.common_red_gradient_button_bg_with_state);
            } else {
                holder.applyView.setText(R.string.apply);
                holder.applyView.setBackgroundResource(R.drawable.common_blue_gradient_button_bg_with_state);
            }
        }
        // New handlers are attached on each bind so that they capture this row's attribute, and
        // the listener field is read at click time.
        holder.editNameView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditClick(attribute, v);
                }
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(attribute);
                }
            }
        });
        holder.applyView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onApplyClick(attribute);
                }
            }
        });
        return convertView;
    }
    
    public void setListener(AttributeActionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Caches the four child views of one inflated row; it is stored as the row's tag and read back
     * on reuse.
     */
    class AttributeViewHolder {
        public TextView nameView;
        public View editNameView;
        public View deleteView;
        private TextView applyView;
        
        public AttributeViewHolder(View itemView) {
            nameView = (TextView) itemView.findViewById(R.id.nameView);
            editNameView = itemView.findViewById(R.id.editNameView);
            deleteView = itemView.findViewById(R.id.deleteView);
            applyView = (TextView) itemView.findViewById(R.id.applyView);
        }
    }
}
