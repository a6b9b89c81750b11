/*
 * Feeds an expandable list of device groups, each group row showing its name, an expand indicator
 * and its device count. The children are that group's devices, each with its name, id, remaining
 * time and a connect button. Clicks on a device or its connect button, and searches from the
 * search header, go to the DeviceActionListener passed to the constructor. Group positions below
 * INDEX_BASE are treated as special rows (search, buy, one-key pay, manage) with their own
 * layouts. With INDEX_BASE at 0, every position reaches the ordinary group path.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.DeviceGroup;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.tools.Logger;

import java.util.List;

/**
 * 设备列表页的数据适配器类
 */
public class DeviceListAdapter2 extends BaseExpandableListAdapter {

    /**
     * Callbacks for device row clicks, connect button clicks and searches; onSearch receives the
     * trimmed text only when it is not empty.
     */
    public interface DeviceActionListener {

        /**
         * 点击了设备
         *
         * @param deviceInfo
         */
        public void onDeviceClick(DeviceInfo deviceInfo);

        /**
         * 点击了链接按钮事件
         *
         * @param deviceInfo
         */
        public void onConnectClick(DeviceInfo deviceInfo);
        
        /**
         * 点搜搜按钮事件
         * @param searchString
         */
        public void onSearch(String searchString);
    }

    /**
     * Used as the tag for the Logger calls in child binding and in group expand and collapse.
     */
    private final String logTag = DeviceListAdapter2.class.getSimpleName();
    /**
     * listview的group偏移index起始值
     */
    private static final int INDEX_BASE = 0;
    /**
     * 组列表数据
     */
    private List<DeviceGroup> groups;
    /**
     * Created once in the constructor and used for every inflated row.
     */
    private LayoutInflater inflater;
    private DeviceActionListener listener = null;
    /**
     * The search header is inflated once and then returned for every bind, so its listeners and
     * typed text are kept.
     */
    private View searchHeaderView;
    private Context context;

    /**
     * 主构造函数
     *
     * @param groupList
     */
    public DeviceListAdapter2(Context context, List<DeviceGroup> groupList, DeviceActionListener deviceActionListener) {
        // The group list is kept by reference, and the listener given here may be null, which
        // every callback site checks for.
        this.context = context;
        this.groups = groupList;
        this.listener = deviceActionListener;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 根据组号获取组信息实例
     *
     * @param groupPosition
     * @return
     */
    private DeviceGroup getDeviceGroup(int groupPosition) {
        // A null group list or a negative real index gives null. An index at or past the list size
        // makes List.get throw IndexOutOfBoundsException.
        if (groups != null) {
            // The list position is shifted by INDEX_BASE; at 0 it is the same as groupPosition.
            int realIndex = groupPosition + INDEX_BASE;
            if (realIndex < 0) {
                return null;
            } else {
                return groups.get(realIndex);
            }
        }
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are not read through getChild; getChildView reads them directly from the
        // group's items list.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        // Each child bind is logged at error level with its group position.
        Logger.e(logTag, "getChildView groupPosition=" + groupPosition);
        ChildViewHolder holder = null;
        if (convertView != null && convertView.getTag() != null) {
            holder = (ChildViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.listview_main_device_child_item, parent, false);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        }
        DeviceGroup group = getDeviceGroup(groupPosition);
        List<DeviceInfo> deviceInfoList = group.items;
        if (deviceInfoList != null) {
            // childPosition indexes straight into the group's items, so it must stay below the
            // count that getChildrenCount reported.
            final DeviceInfo deviceInfo = deviceInfoList.get(childPosition);
            holder.deviceName.setText(deviceInfo.getDeviceName());
            // The id is wrapped in brackets; for example id 1024 is shown as "[1024]".
            holder.deviceId.setText(String.format("[%s]", deviceInfo.getDeviceId()));
            // The state icon is hidden but still takes its space in the layout.
            holder.stateView.setVisibility(View.INVISIBLE);
            showRemainTime(context, holder.deviceTime, deviceInfo);
            holder.connectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onConnectClick(deviceInfo);
                    }
                }
            });
            // The whole child row is a click target as well, and reports a device click that is
            // separate from the connect click.
            convertView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDeviceClick(deviceInfo);
                    }
                }
            });
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Negative positions have no children; otherwise the group's getItemCount is used, or 0
        // when no group is found.
        if (groupPosition < 0) {
            return 0;
        } else {
            DeviceGroup deviceGroup = getDeviceGroup(groupPosition);
            if (deviceGroup != null) {
                return deviceGroup.getItemCount();
            }
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group data is not read through getGroup; the group views look it up with getDeviceGroup.
        return null;
    }

    @Override
    public int getGroupCount() {
        // The count starts at INDEX_BASE and adds one for each group in the list.
        int count = INDEX_BASE;
        if (groups != null) {
            count += groups.size();
        }
        return count;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A special position takes this branch. The special layouts are not given a view holder or
        // tag, so they are not mixed up with recycled ordinary group rows.
        if (isSpecialGroup(groupPosition)) {
            if (isSearchGroup(groupPosition)) {
                // The cached header is used in place of convertView, so a recycled view is not
                // reused for this position.
                convertView = searchHeaderView;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listview_main_device_group_search_item, parent, false);

                    final EditText searchInput = (EditText) convertView.findViewById(R.id.numberInput);
                    final View clearView = convertView.findViewById(R.id.clear);
                    final View searchButton = convertView.findViewById(R.id.search);
                    searchInput.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The clear view is shown only while the input holds at least one
                            // character; INVISIBLE keeps its space in the layout.
                            clearView.setVisibility((s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
                        }
                    });

                    clearView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (searchInput != null) {
                                // Clearing the text fires afterTextChanged, which then hides the
                                // clear view.
                                searchInput.setText("");
                            }
                        }
                    });

                    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Only the keyboard's search action runs a search; returning true
                            // marks the action as handled.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                searchDevice(searchInput);
                                return true;
                            }
                            // Other editor actions return false and fall through to the default
                            // handling.
                            return false;
                        }
                    });
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            searchDevice(searchInput);
                        }
                    });
                    searchHeaderView = convertView;
                }
            } else if (isBuyGroup(groupPosition)) {
                // The buy, one-key pay and manage rows are inflated again on every bind.
                convertView = inflater.inflate(R.layout.listview_main_device_group_buy_item, parent, false);
            } else if (isOneKeyPayGroup(groupPosition)) {
                convertView = inflater.inflate(R.layout.listview_main_device_group_onekeypay_item, parent, false);
            } else if (isManageGroup(groupPosition)) {
                convertView = inflater.inflate(R.layout.listview_main_device_group_managegroup_item,
                        parent, false);
            }
        } else {
            GroupViewHolder holder = null;
            if (convertView != null && convertView.getTag() != null) {
                holder = (GroupViewHolder) convertView.getTag();
            } else {
                // Ordinary group rows are inflated only when there is no tagged row to reuse.
                convertView = inflater.inflate(R.layout.listview_main_device_group_item, parent, false);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            }
            DeviceGroup group = getDeviceGroup(groupPosition);
            holder.groupName.setText(group.groupName);
            if (isExpanded) {
                // The indicator's selected state follows the expanded flag, so a recycled row
                // shows the state of the group it now holds.
                holder.indicator.setSelected(true);
            } else {
                holder.indicator.setSelected(false);
            }
            // Adding to an empty string turns the count into text; TextView.setText given an int
            // looks up a string resource by that id.
            holder.groupNum.setText("" + group.getItemCount());
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable, which fits getGroupId and getChildId returning 0 for every row.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be selected, and the click handlers set in getChildView do the work.
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // The base class is called first so its expand and collapse handling still runs before the
        // log line.
        super.onGroupCollapsed(groupPosition);
        Logger.e(logTag, "onGroupCollapsed groupPosition=" + groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        Logger.e(logTag, "onGroupExpanded groupPosition=" + groupPosition);
    }

    /**
     * 是否是特殊分组（搜索、购买、一键支付、管理分组）
     *
     * @param groupPosition
     * @return
     */
    private static boolean isSpecialGroup(int groupPosition) {
        // A position is special only when it is below INDEX_BASE, so with INDEX_BASE at 0 no
        // position of zero or above is special.
        return (groupPosition < INDEX_BASE);
    }

    /**
     * 是否是设备购买分组
     *
     * @param groupPosition
     * @return
     */
    public static boolean isBuyGroup(int groupPosition) {
        // This needs a position that is both below INDEX_BASE and equal to 1, so it can be true
        // only when INDEX_BASE is above 1; the same applies to positions 2 and 3 below.
        return isSpecialGroup(groupPosition) && (1 == groupPosition);
    }

    /**
     * 是否是一键支付分组
     *
     * @param groupPosition
     * @return
     */
    public static boolean isOneKeyPayGroup(int groupPosition) {
        return isSpecialGroup(groupPosition) && (2 == groupPosition);
    }

    /**
     * 是否是管理分组
     *
     * @param groupPosition
     * @return
     */
    public static boolean isManageGroup(int groupPosition) {
        return isSpecialGroup(groupPosition) && (3 == groupPosition);
    }

    /**
     * 是否是搜索分组
     * 
     * @param groupPosition
     * @return
     */
    public static boolean isSearchGroup(int groupPosition) {
        // The search row is position 0, which can be special only when INDEX_BASE is at least 1.
        return isSpecialGroup(groupPosition) && (groupPosition == 0);
    }

    /**
     * Holds the three views of an ordinary group row, stored as the row's tag for reuse.
     */
    class GroupViewHolder {

        /**
         * 组名
         */
        public TextView groupName;
        /**
         * 组指示器
         */
        public View indicator;
        /**
         * 组号
         */
        public TextView groupNum;

        public GroupViewHolder(View itemView) {
            groupName = (TextView) itemView.findViewById(R.id.groupName);
            indicator = itemView.findViewById(R.id.indicator);
            groupNum = (TextView) itemView.findViewById(R.id.groupNum);
        }
    }

    class ChildViewHolder {

        /**
         * 设备名称
         */
        public TextView deviceName;
        /**
         * 设备ID
         */
        public TextView deviceId;
        /**
         * 状态图标
         */
        public ImageView stateView;
        /**
         * 剩余时间
         */
        public TextView deviceTime;
        /**
         * 连接按钮
         */
        public View connectButton;

        public ChildViewHolder(View itemView) {
            deviceName = (TextView) itemView.findViewById(R.id.deviceName);
            deviceId = (TextView) itemView.findViewById(R.id.deviceId);
            stateView = (ImageView) itemView.findViewById(R.id.stateView);
            deviceTime = (TextView) itemView.findViewById(R.id.deviceTime);
            // The connect view is cast to TextView but stored as a plain View, because only its
            // click listener is used.
            connectButton = (TextView) itemView.findViewById(R.id.connect);
        }
    }

    /**
     * The text is read, trimmed and sent to onSearch. An empty result shows a short toast instead,
     * and any exception is printed and swallowed.
     */
    private void searchDevice(EditText input) {
        try {
        // Trimming means input like "  12 " is sent as "12", and input of spaces alone counts as
        // empty.
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, R.string.please_input_search_device_id, Toast.LENGTH_SHORT).show();
        } else {
            if (listener != null) {
                listener.onSearch(text);
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Public and static so other screens can show a device's remaining time the same way; a null
     * TextView makes it do nothing.
     */
    public static void showRemainTime(Context context, TextView tv, DeviceInfo di) {
        if (tv != null) {
            // The html_text_prefix string is used as a format string, and the assembled label and
            // time text are its argument.
            String format = context.getString(R.string.html_text_prefix);
            String sb = new StringBuffer()
                    .append(context.getString(R.string.device_remain_time))
                    .append("  ")
                    .append(DeviceInfo
                            .formatRemainTime(context, "<font color=\"#ff3838\"><b>",
                                    "</b></font>", di.remainTime)).toString();
            String html = String.format(format, sb);
            // Html.fromHtml turns the font and bold tags into styled text for display.
            tv.setText(Html.fromHtml(html));
        }
    }
}
