/*
 * Provides holders and static bind helpers shared by the device list adapters. ViewHolderDevice
 * and ViewHolderHelp look up their child views once from a row view. bindDeviceItem fills a device
 * row: it loads a snapshot or a fixed placeholder, shows the renting user when there is one, and
 * falls back to a "free" label when the device has no id.
 */
package com.pelvevik.autorun.frp.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DeviceAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.device.RentDevice;

public class FrpViewBinder {
	
	private static final String TAG = "a";
	
	
	public static class ViewHolderBase {
		
		private ImageView imageView;
		
	}

	public static class ViewHolderDevice extends ViewHolderBase {
		/**
		 * 名称
		 */
		public TextView nameText;
		public TextView shareStateText;
		public TextView numberText;
		/**
		 * 截图
		 */
		public ImageView shootImage;
		/**
		 * 更多按钮
		 */
		public View moreView;
		View itemView;
		

		
		
		/**
		 * Each field is looked up by id and may be null when the row layout lacks that view.
		 * itemView is not assigned here.
		 */
		public ViewHolderDevice(View view) {
			this.nameText = (TextView)view.findViewById(R.id.name);
			this.moreView = view.findViewById(R.id.more);
			this.shareStateText = (TextView)view.findViewById(R.id.shareState);
			this.numberText = (TextView)view.findViewById(R.id.number);
			this.shootImage = (ImageView)view.findViewById(R.id.deviceShoot);
		}

	}
	
	public static class ViewHolderHelp extends ViewHolderBase {
		public ImageView shootImage;
		public ImageView addImage;
		public TextView addText;
		
		public ViewHolderHelp(View view) {
			this.shootImage = (ImageView)view.findViewById(R.id.deviceShoot);
			this.addImage = (ImageView)view.findViewById(R.id.add1);
			this.addText = (TextView)view.findViewById(R.id.add2);
		}
	}


	public static void bindDeviceItem(final Context context, ViewHolderDevice holder,
									  int position, RentDevice device,
									  DisplayImageOptions options, boolean highLoadOptions, String keyword) {
		
		bindBaseView(holder, true);
		
		/**
		 * 设备截屏图片
		 */
		if(!highLoadOptions || device==null || device.isIdEmpty()) {
			//暂无图片
			ImageLoader.getInstance().displayImage("drawable://2131165589", holder.shootImage, options);
		}else {
			//显示图片
			String url = device.buildSnapUrl();
			DeviceAdapter.loadImage(holder.shootImage, url, options);
		}
		
		// setText("") with GONE clears text left over from a recycled row.
		if(device != null && device.hasRentUser()) {
			//如果已经绑定，显示绑定的用户
			holder.shareStateText.setText(context.getString(R.string.share_state_yet, device.rentUser));
			holder.shareStateText.setVisibility(View.VISIBLE);
		}else {
			holder.shareStateText.setText("");
			holder.shareStateText.setVisibility(View.GONE);
		}
		
		// An id-less device shows the free_state text instead of its name, matching the
		// placeholder image above.
		if(device == null || device.isIdEmpty()) {
			holder.nameText.setText(R.string.free_state);
		}else {
			holder.nameText.setText(device.name);
		}
		
		
	}
	
	/**
	 * Only the help text is set; position and options are not used.
	 */
	public static void bindHelpItem(final ViewHolderHelp holder,
									int position, DisplayImageOptions options) {
		
		bindBaseView(holder, false);
		
		holder.addText.setText(R.string.bind_device_use_help);
		
	}

	
	private static void bindBaseView(final ViewHolderBase holder, boolean isRealItem) {
		
	}
}
