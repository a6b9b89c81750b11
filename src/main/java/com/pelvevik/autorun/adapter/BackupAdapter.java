/*
 * Fills backup/restore record rows from a list of TaskRecord, caching each row's five TextViews in
 * a ViewHolder kept as the view tag. The time is formatted with DeviceInfo.formatTime, and the
 * state text comes from the record's isSuccess, isRunning and isFailed checks.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.TaskRecord;

import java.util.List;

/**
 * 备份还原记录列表适配器: one row per TaskRecord with the backup name, the device, the time and
 * the state.
 */
public class BackupAdapter extends BaseAdapter {

    /**
     * Per-row view cache stored with setTag, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView nameView;
        TextView deviceIdView;
        TextView deviceNameView;
        TextView createTimeView;
        TextView stateView;
    }

    private Context context;
    private List<TaskRecord> records;

    public BackupAdapter(Context context, List<TaskRecord> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a tag is treated like no view at all and inflated afresh, so the
        // later cast of getTag always sees a ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_backup_record_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            holder.deviceIdView = (TextView) convertView.findViewById(R.id.idView);
            holder.deviceNameView = (TextView) convertView.findViewById(R.id.deviceName);
            holder.createTimeView = (TextView) convertView.findViewById(R.id.timeView);
            holder.stateView = (TextView) convertView.findViewById(R.id.stateView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TaskRecord record = records.get(position);
        // A null record leaves whatever a recycled row last showed.
        if (record != null) {
            holder.nameView.setText(record.nfsName);
            holder.deviceIdView.setText(record.tid);
            holder.deviceNameView.setText(record.tName);
            holder.createTimeView.setText(DeviceInfo.formatTime(context, record.createTime));
            // The checks run in this order, so a record that passed several of them would show
            // success first. A record that matches none gets an empty state.
            if (record.isSuccess()) {
                holder.stateView.setText(R.string.backup_record_state_success);
            } else if (record.isRunning()) {
                holder.stateView.setText(R.string.backup_record_state_running);
            } else if (record.isFailed()) {
                holder.stateView.setText(R.string.backup_record_state_failed);
            } else {
                // The state is cleared explicitly so a recycled row does not keep the previous
                // record's state text.
                holder.stateView.setText("");
            }
        }
        return convertView;
    }
}
