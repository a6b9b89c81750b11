/*
 * Supplies the rows of a list of shareable backups. Each row shows a TaskInfo's nfsName and
 * description, and a tap on the row's use view goes to one OnShareItemClickListener along with
 * that row's TaskInfo. getView either reuses a row or inflates a new one, keeps its child views in
 * a ViewHolder stored as the view's tag, and then calls bindView to fill it. The listener can be
 * set before or after rows exist, because each click handler reads the field only when the tap
 * happens.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.TaskInfo;

import java.util.List;

public class ShareBackupInfoAdapter extends BaseAdapter {
    private static final String TAG = ShareBackupInfoAdapter.class.getSimpleName();

    private Context context = null;
    private List<TaskInfo> items = null;

    private LayoutInflater inflater = null;
    private OnShareItemClickListener listener = null;

    @Override
    public int getCount() {
        // A null list is shown as an empty list instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids follow positions, not the tasks themselves.
        return position;
    }

    /**
     * Holds the three child views, found once per inflated row, so that rebinding a recycled row
     * skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView nameView;
        TextView descView;
        View useView;

        public ViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            descView = (TextView) view.findViewById(R.id.tv_des);
            useView = view.findViewById(R.id.tv_use);
        }
    }

    public ShareBackupInfoAdapter(Context context, List<TaskInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        View convertView = contentView;
        try {
            ViewHolder holder = null;

            // A row is inflated when there is nothing to recycle or the recycled view has no
            // ViewHolder tag. Any other view is reused with its stored holder.
            if (convertView == null || convertView.getTag() == null) {
                if (inflater == null) {
                    // The inflater is created on first need from the context given to the
                    // constructor, then kept for later rows.
                    inflater = LayoutInflater.from(context);
                }

                // Passing parent with attachToRoot false lets the layout's params apply without
                // adding the row to the list, which the list does itself.
                convertView = inflater.inflate(R.layout.list_item_share_backup_info, parent, false);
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

    private void bindView(View convertView, ViewHolder holder, final int position) {
        try {
            final TaskInfo taskInfo = items.get(position);

            if (taskInfo != null) {
                holder.nameView.setText(taskInfo.nfsName);
                holder.descView.setText(taskInfo.description);

                // A new click handler is set on each bind, so a recycled row reports the task at
                // its current position and not the one it showed before.
                holder.useView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, and if none has been set the tap is
                        // ignored.
                        if (listener != null) {
                            listener.onItemClick(v, taskInfo);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnShareItemClickListener(OnShareItemClickListener l) {
        this.listener = l;
    }

    public interface OnShareItemClickListener {
        void onItemClick(View v, TaskInfo taskInfo);
    }

}
