/*
 * Binds CloudDevice items into single-layout rows of a RecyclerView showing name, image name and
 * state. A device that is still being created shows only the creating marker. Any other device
 * shows a run button and a more button; the run button's text and background depend on whether the
 * device is up. Clicks on run and more are reported through the base adapter's child-click
 * mechanism.
 */
package com.pelvevik.autorun.frp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.Logger;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

import app.device.ServerConfig.CloudDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceControlAdapter extends SuperBaseAdapter<CloudDevice> {
	
	private final String TAG = DeviceControlAdapter.class.getSimpleName();

	private Context context;
	private OnItemClickListener itemClickListener;
	private LayoutInflater inflater;
	private OnControlSelectedListener controlListener;
	private String selectedOption;
	private List<String> spinnerItems;
	
	
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public interface OnControlSelectedListener {
		public void onControlSelected(CloudDevice device, String option, int position);
	}

	/**
	 * The caller's list is copied into a new ArrayList, and null becomes an empty list. spanCount
	 * is accepted but not stored.
	 */
	public DeviceControlAdapter(Context context, List<CloudDevice> deviceList, int spanCount) {
		super(context);
		this.context = context;
		List<CloudDevice> items = new ArrayList<CloudDevice>();
		if(deviceList!=null) {
			items.addAll(deviceList);
		}
		setData(items);
		inflater = LayoutInflater.from(context);
	}
	
	
	@Override
	protected void convert(final com.superrecycleview.superlibrary.adapter.BaseViewHolder holder, final CloudDevice device, final int position) {
		Logger.e(TAG, "convert");
		
		try {
			holder.setText(R.id.name, device.name);
			holder.setText(R.id.version, device.imageName);
			// While creating, run and more are both GONE. The else branch restores them, because
			// recycled rows may still carry the hidden state.
			if(device.isCreating()) {
				holder.setVisible(R.id.creating, true);
				View view = holder.getView(R.id.run);
				view.setVisibility(View.GONE);
				view = holder.getView(R.id.more);
				view.setVisibility(View.GONE);
			}else {
				View view = holder.getView(R.id.creating);
				view.setVisibility(View.GONE);
				holder.setVisible(R.id.run, true);
				holder.setVisible(R.id.more, true);
				// An up device gets the guanji label with the confirm-style background. A device
				// that is not up gets kaiji with the start-button background.
				if(device.isUp()) {
					holder.setText(R.id.run, context.getString(R.string.guanji));
					holder.setBackgroundResource(R.id.run, R.drawable.dlg_common_confirm_button_bg);
				}else {
					holder.setText(R.id.run, context.getString(R.string.kaiji));
					holder.setBackgroundResource(R.id.run, R.drawable.frp_box_device_start_button_bg);
				}
			}
			
			
			
			Logger.e(TAG, "pos = "+holder.getLayoutPosition()+","+getHeaderViewCount());
		
			//设置点击事件
		
			holder.setOnClickListener(R.id.run, new SuperBaseAdapter.OnItemChildClickListener());
			
			holder.setOnClickListener(R.id.more, new SuperBaseAdapter.OnItemChildClickListener());
			
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	
	@Override
	protected int getItemViewLayoutId(int position, CloudDevice item) {
		return R.layout.list_item_frp_box_child_control_layout;
	}

	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	public void setControlListener(OnControlSelectedListener controlListener) {
		this.controlListener = controlListener;
	}
	
	public void setSelectedOption(String option) {
		selectedOption = option;
	}
	
	/**
	 * Menu position 0 maps to "restart" and 1 to "remove". Any other position passes a null option
	 * to the listener. The listener is called on every selection event the Spinner delivers.
	 */
	private void bindSpinner(final Spinner spinner,
	 						 final  CloudDevice device, final int position) {
		
		try {
			
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, spinnerItems);
			arrayAdapter.setDropDownViewResource(R.layout.common_spinner_item);
			spinner.setAdapter(arrayAdapter);
			
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {	
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectView, int which, long id) {
					
					Logger.e(TAG, "dns onItemSelected="+which);
					
					if(selectView != null) {
						String selected = ((TextView)selectView).getText().toString();
						Logger.e(TAG, "dns onItemSelected="+selected);
					}
					
					String control = null;
					switch(which) {
					case 0:
						control = "restart";
						break;
					case 1:
						control = "remove";
						break;
					}
					
					if(controlListener!=null) {
						controlListener.onControlSelected(device, control, position);
					}
					
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					Logger.e(TAG, "dns onNothingSelected");
				}
			});
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
