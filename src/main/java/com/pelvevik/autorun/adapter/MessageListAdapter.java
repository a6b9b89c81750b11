/*
 * Shows notice messages as list rows with a type icon, title, content, date and an unread mark.
 * getView reuses a tagged row or inflates one and fills a MessageViewHolder, then binds the
 * NoticeMessage at that position. The isPublic flag set at construction picks one icon for every
 * row.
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
import com.pelvevik.noticemanager.NoticeMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter{
	@SuppressWarnings("unused")
    private static final String logTag = MessageListAdapter.class.getName();
	private List<NoticeMessage> msgList;
	private Context context;//环境
	private SimpleDateFormat sdf;
	/**
	 * Fixed for the adapter's life, so public and private messages need separate adapters.
	 */
	private boolean isPublic;//是否为公共信息，不同的公共信息不同的图标
	public MessageListAdapter(List<NoticeMessage> msgList, Context context, boolean isPublic){
		// One formatter is shared by all rows; the pattern has two spaces between date and time.
		sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		this.msgList = msgList;
		this.context = context;
		this.isPublic = isPublic;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, and getItem gives null for it.
		if(msgList == null){
			return 0;
		}else{
			return msgList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if(msgList == null){
			return null;
		}else{
			return msgList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		try {
			MessageViewHolder holder = null;
			if(contentView != null && contentView.getTag() != null){
				holder = (MessageViewHolder)contentView.getTag();
			} else {
				// A new row finds its views once, then stores the holder in its tag for later
				// reuse.
				contentView = LayoutInflater.from(context).inflate(R.layout.listview_message_item, parent, false);
				holder = new MessageViewHolder();
				holder.iconView = (ImageView)contentView.findViewById(R.id.msgIcon);
				holder.unreadIcon = (ImageView)contentView.findViewById(R.id.message_no_see);
				holder.titleView = (TextView)contentView.findViewById(R.id.messageTitle);
				holder.dateView = (TextView)contentView.findViewById(R.id.messageDate);
				holder.contentView = (TextView)contentView.findViewById(R.id.messageContent);
				holder.lineView = contentView.findViewById(R.id.lineView);
				contentView.setTag(holder);
			}
			// A null message leaves the row as it was, so a recycled row keeps its previous
			// content.
			NoticeMessage data = msgList.get(position);
			if(data != null){
				if(isPublic){
					holder.iconView.setImageResource(R.drawable.listview_message_public_icon);
				} else {
					holder.iconView.setImageResource(R.drawable.listview_message_private_icon);
				}
				holder.titleView.setText(data.title); 
				holder.contentView.setText(data.content);
				// The unread mark uses INVISIBLE, not GONE, so it keeps its space and the row
				// layout does not shift.
				if(data.read){
					holder.unreadIcon.setVisibility(View.INVISIBLE);
				} else {
					holder.unreadIcon.setVisibility(View.VISIBLE);
				}
				// A time of 0 or less shows an empty date, which also clears any date left in a
				// recycled row.
				if(data.time > 0){
					// The time is in seconds and multiplied by 1000 for Date's milliseconds; the L
					// suffix makes this long arithmetic, so 3,000,000 seconds gives 3,000,000,000
					// ms even if the field is an int.
					holder.dateView.setText(sdf.format(new Date(data.time*1000L))); 
				} else {
					holder.dateView.setText("");
				}
			}
		} catch (Exception e) {
			// Binding errors are printed and swallowed, and the row is still returned.
			e.printStackTrace();
		}
		return contentView;
	}
	
	static class MessageViewHolder{
		ImageView iconView;//消息类型图标
		ImageView unreadIcon;//未读标志
		TextView titleView;//标题
		TextView dateView;//消息日期
		TextView contentView;//消息内容
		View lineView;
	}

}
