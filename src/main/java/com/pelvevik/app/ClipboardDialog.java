/*
 * Shows a full-screen dialog of eight editable clipboard slots that are kept in preferences under
 * one group key, with each slot keyed by its index. The constructor loads the slots once into a
 * list that the adapter shares, so edits, clears and clicks all act on the same ClipItem objects.
 * Each edit is written to preferences at once. Tapping a slot's clip view hands its text to the
 * listener and closes the dialog. show() builds a fresh dialog and view on each call, and
 * dismiss() drops the dialog and title references, so title updates do nothing until the next
 * show().
 */
package com.pelvevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;
import com.myt.zeus.R;

import java.util.ArrayList;
import java.util.List;

public class ClipboardDialog{
	private static final String TAG = "b";
	/**
	 * Preference group that holds every slot; within it, each slot's key is its index as a string.
	 */
	private static final String KEY_CLIPBOARD="local_clipboard";
	private TextView titleView;
	private AlertDialog dialog=null;
	
	/**
	 * One clipboard slot: key is its preference key, and content stays null until it is loaded or
	 * typed.
	 */
	static class ClipItem{
		public String key;
		public String content;
		
		public ClipItem(String key){
			this.key=key;
		}
		
		/**
		 * Index-based key, e.g. 3 becomes "3", matching what loadClips reads back.
		 */
		public ClipItem(int pos){
			this.key=String.valueOf(pos);
		}
	}
	
	private Context context;
	private ClipboardListener listener=null;
	
	public interface ClipboardListener{
		public void onSelected(String content);
	}

	/**
	 * Filled once by loadClips and handed to each ClipAdapter, so changes made through either are
	 * seen by both.
	 */
	private List<ClipItem> clips;

	/**
	 * One row per slot. focusedPosition remembers which row's EditText last gained focus (-1 for
	 * none), so recycled rows in landscape can drop or restore focus.
	 */
	class ClipAdapter extends BaseAdapter{
		private Context context;
		private List<ClipItem> clips;
		private boolean landscape=false;
		private int focusedPosition=-1;

		class ViewHolder{
			EditText editText;
			View clipView;

			public ViewHolder(View v){
				editText=(EditText) v.findViewById(R.id.editText);
				clipView=v.findViewById(R.id.clip);
			}
		}

		/**
		 * Highlighted background for slots that hold text, plain background for empty ones.
		 */
		private void setItemSelected(View v,boolean b){
			if(b){
				v.setSelected(true);
				v.setBackgroundResource(R.drawable.listview_clipboard_item_copy_view_bg2);
			}else{
				v.setSelected(false);
				v.setBackgroundResource(R.drawable.listview_clipboard_item_copy_view_bg1);
			}
		}

		/**
		 * Out-of-range positions yield null, and getView then shows an empty, unhighlighted row.
		 */
		private ClipItem getClip(int arg0) {
			if(clips!=null&&clips.size()>arg0){
				return clips.get(arg0);
			}
			return null;
		}
		
		public ClipAdapter(Context context,List<ClipItem> clips,boolean landscape){
			this.context=context;
			this.clips=clips;
			this.landscape=landscape;
		}

		@Override
		public int getCount(){
			return clips.size();
		}

		@Override
		public Object getItem(int arg0){
			return null;
		}

		@Override
		public long getItemId(int arg0){
			return arg0;
		}

		@Override
		public View getView(final int position,View convertView,ViewGroup parent){
			try{
				ViewHolder holder=null;
				
				// Inflates a new row when there is nothing to recycle or the view has no holder
				// tag yet.
				if(convertView==null||convertView.getTag()==null){
					
					if(this.landscape){
						convertView=LayoutInflater.from(context).inflate(R.layout.listview_clipboard_item_l, parent, false);
					}else{
						convertView=LayoutInflater.from(context).inflate(R.layout.listview_clipboard_item, parent, false);
					}
					holder=new ViewHolder(convertView);
					convertView.setTag(holder);
					
				}else{
					// Landscape only: a recycled view now showing another position gives up focus
					// to the list and resets the title; the focused position re-requests focus.
					holder=(ViewHolder) convertView.getTag();
					if(this.landscape){
						if(this.focusedPosition!=position){
							if(holder.editText.hasFocus()){
								parent.requestFocus();
								updateTitle(0);//标题清空
							}
						}else{//更新焦点
							holder.editText.requestFocus();
						}
					}
				}
				
				// The previous watcher must be removed before setText, or setting this row's text
				// would save it under the slot the view showed before.
				TextWatcher tw=(TextWatcher) holder.editText.getTag();
				holder.editText.removeTextChangedListener(tw);
				final ClipItem item=getClip(position);
				if(item!=null){
					holder.editText.setText(item.content);
					if(!TextUtils.isEmpty(item.content)){
						holder.editText.setSelection(item.content.length());
						setItemSelected(holder.clipView, true);
					}else{
						setItemSelected(holder.clipView, false);
					}
				}else{
					holder.editText.setText("");
					setItemSelected(holder.clipView, false);
				}
				
				final ViewHolder viewHolder=holder;
				// Captures this binding's item and position. Every edit stores the whole text
				// under item.key and updates the highlight.
				TextWatcher textWatcher=new TextWatcher(){
					@Override
					public void onTextChanged(CharSequence s,int start,int before,int count){}

					@Override
					public void beforeTextChanged(CharSequence s,int start,int count,int after){}

					@Override
					public void afterTextChanged(Editable s){
						String content=viewHolder.editText.getText().toString();
						item.content=content;
						Logger.log(TAG,"save data="+content+",key="+item.key+",pos="+position);
						PrefUtils.put(context, KEY_CLIPBOARD, item.key, item.content);
						setItemSelected(viewHolder.clipView, !TextUtils.isEmpty(content));
					}
				};
				
				holder.editText.addTextChangedListener(textWatcher);
				// Kept in the tag so the next bind of this view can remove it.
				holder.editText.setTag(textWatcher);
				
				holder.clipView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						String content=item.content;
						if(listener!=null){
							listener.onSelected(content);
						}
						dismiss();
					}
				});
				
				// Gaining focus shows the 1-based slot number in the title, e.g. position 2 shows
				// 3, and only when the focused row changes.
				holder.editText.setOnFocusChangeListener(new OnFocusChangeListener(){
					@Override
					public void onFocusChange(View v,boolean hasFocus){
						Logger.log(TAG,position+"onFocusChange："+hasFocus);
						if(hasFocus){
							if(focusedPosition!=position){
								focusedPosition=position;
								updateTitle(position+1);
							}
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	}
	
	/**
	 * Nulls the content in place, so the adapter's rows show empty after notifyDataSetChanged.
	 */
	private void clearClips(){
		try{
			for(int i=0;i<8;i++){
				clips.get(i).content=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds keys "0" to "7" and reads content only for stored keys, so missing slots keep null.
	 * It appends to clips, so it runs once, from the constructor.
	 */
	private void loadClips(){
		try{
			for(int i=0;i<8;i++){
				ClipItem item=new ClipItem(i);
				if(PrefUtils.hasKey(context, KEY_CLIPBOARD, item.key)){
					item.content=(String) PrefUtils.get(context, KEY_CLIPBOARD, item.key, "");
					Logger.log(TAG,"read clip:"+item.key+","+item.content);
				}
				clips.add(item);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public ClipboardDialog(Context context,ClipboardListener listener){
		this.context=context;
		this.listener=listener;
		clips = new ArrayList<ClipItem>();
		loadClips();
	}

	/**
	 * An index above 0 fills the formatted title and renders it as HTML; 0 restores the plain
	 * title. Does nothing once titleView is cleared.
	 */
	private void updateTitle(int index){
		if(titleView!=null){
			if(index>0){
				String titleFormat=context.getString(R.string.clip_board_title, index);
				String result=titleFormat;
				titleView.setText(Html.fromHtml(result));
			}else{
				titleView.setText(R.string.clip_board);
			}
		}
	}

	public void dismiss(){
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
		dialog=null;
		titleView=null;
	}

	public void show(final Activity activity){
		try{
			dialog = new AlertDialog.Builder(activity).create();
			View contentView=null;
			boolean landscape=false;
			
			// Any requested orientation other than portrait, including unspecified, picks the
			// landscape layout.
			if(activity.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				contentView=LayoutInflater.from(activity).inflate(R.layout.dlg_player_clipboard_layout_l, null);
				landscape=true;
			}else{
				contentView=LayoutInflater.from(activity).inflate(R.layout.dlg_player_clipboard_layout, null);
				landscape=false;
			}
			
			if(contentView==null){
				contentView=LayoutInflater.from(activity).inflate(R.layout.dlg_player_clipboard_layout, null);
				landscape=false;
			}
			
			View contentLay=contentView.findViewById(R.id.contentLay);
			titleView = (TextView) contentView.findViewById(R.id.titleView);
			TextView clearView = (TextView) contentView.findViewById(R.id.clearView);
			ListView listView = (ListView) contentView.findViewById(R.id.listView);

			titleView.setText(R.string.clip_board);
			final ClipAdapter adapter=new ClipAdapter(activity.getApplicationContext(),clips,landscape);
			listView.setAdapter(adapter);

			// Tapping the backdrop dismisses the dialog. The empty listener on contentLay makes it
			// consume taps, so taps inside the panel don't reach the root.
			contentView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0){
					dismiss();
				}
			});
			
			contentLay.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0){
				}
			});
			
			clearView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// Wipes the whole preference group, then empties the in-memory slots and
					// redraws.
					PrefUtils.clear(activity.getApplicationContext(), KEY_CLIPBOARD);
					clearClips();
					adapter.notifyDataSetChanged();
				}
			});

			// The content is set after show() and the window is stretched to full screen. Clearing
			// FLAG_ALT_FOCUSABLE_IM lets the slot EditTexts bring up the soft keyboard.
			dialog.show();
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setContentView(contentView);
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}catch(Exception e){
			// Nulled on failure so that dismiss() has nothing to close.
			dialog=null;
			e.printStackTrace();
		}
	}
}
