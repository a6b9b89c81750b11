/*
 * Binds RentDevice items into a RecyclerView grid whose row layout, placeholder image, corner
 * radius and cell height depend on the span count. Each cell gets a screenshot image, a name, a
 * share state and a number line, with an expiry note when the device is expiring soon. The shared
 * ViewHolderDevice is cached on each cell view. The device is stored on the screenshot view, so
 * loadScreenImage can later find a visible cell by position and reload its snapshot with the
 * lighter smallOptions.
 */
package com.pelvevik.autorun.frp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.DeviceAdapter;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

import app.device.RentDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceChildAdapter extends SuperBaseAdapter<RentDevice> {
	
	private final String TAG = DeviceChildAdapter.class.getSimpleName();

	private Context context;
	private int itemLayoutId;
	
	private OnImageClickListener screenClickListener;
	private LayoutInflater inflater;
	private OnChildActionListener childActionListener;
	private String keyword;
	
	private DisplayImageOptions options;
	private DisplayImageOptions smallOptions;
	
	private BitmapProcessor preProcessor = null;
	private int spanCount;
	private int itemHeight;
	

	public interface OnImageClickListener {
		public void onImageClick(View view, int position);
	}

	public interface OnChildActionListener {
		public void onAddClick();
		public void onItemSelected(RentDevice device);
		public void onMoreClick(View carrierView, RentDevice device);
	}
	
	/**
	 * The incoming list is copied into a new ArrayList, and null is treated as empty, so later
	 * changes to the caller's list do not affect the adapter.
	 */
	public DeviceChildAdapter(Context context, List<RentDevice> deviceList, int spanCount, RecyclerView recycle) {
		super(context);
		this.context = context;
		this.spanCount = spanCount;
		List<RentDevice> items = new ArrayList<RentDevice>();
		if(deviceList!=null) {
			items.addAll(deviceList);
		}
		setData(items);
		inflater = LayoutInflater.from(context);
		
		int defaultDrawable = R.drawable.device_list_device_shoot_default_img_v;
		int corner = (int)context.getResources().getDimension(R.dimen.device_list_device_shot_corner2);
			
		// A single-column layout uses the horizontal placeholder and corner size. It also rotates
		// each decoded screenshot 270 degrees before display.
		if(spanCount==1) {
			itemLayoutId = R.layout.list_item_frp_box_child_layout1;
			defaultDrawable = R.drawable.device_list_device_shoot_default_img_h;
			corner = (int)context.getResources().getDimension(R.dimen.device_list_device_shot_corner1);
			preProcessor = new BitmapProcessor() {
				@Override
				public Bitmap process(Bitmap src) {
					
					if(src != null) {
						Matrix matrix = new Matrix();
			            matrix.postRotate(270);
			            
			            int width = src.getWidth();
			            int height = src.getHeight();
			            Logger.e("bitmap", "bitmap:"+src.getWidth()+","+src.getHeight());
			            Bitmap bitmapTemp = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
			            // The source bitmap is recycled once the rotated copy exists. Only the
			            // copy is returned to the image loader.
			            src.recycle();
			            src = bitmapTemp;
					}
		            
					return src;
				}
			};
			
		}else {
			itemLayoutId = R.layout.list_item_frp_box_child_layout2;
		}
		
		// options shows the placeholder while loading, for a missing URI and on failure. Both
		// option sets skip the memory and disk caches and decode to RGB_565.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(defaultDrawable)
		.showImageForEmptyUri(defaultDrawable)
		.showImageOnFail(defaultDrawable)
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new ImageDisplayUtils.CornerDisplayer(corner))
		.preProcessor(preProcessor)
		.build();
		
		// Same as options but with no loading placeholder. It is used when reloading a cell that
		// is already on screen.
		smallOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(defaultDrawable)
		.showImageOnFail(defaultDrawable)
		.cacheInMemory(false)
		.cacheOnDisk(false)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new ImageDisplayUtils.CornerDisplayer(corner))
		.preProcessor(preProcessor)
		.build();
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		Logger.e(TAG, "screen size="+dm.widthPixels+"*"+dm.heightPixels);
		
		
		// Cell height splits the RecyclerView's current height into rows minus 16dp gaps. For
		// example, a 1200px view at density 3 (16dp = 48px) with spanCount 1 gives (1200 - 144) /
		// 3 = 352. spanCount 2 uses two rows. Every other count uses the same three-row formula as
		// spanCount 1.
		if(1 == spanCount) {
			itemHeight = (recycle.getHeight() - DensityUtils.dip2px(context, 16)*3)/3;
		}else if(2 == spanCount) {
			itemHeight = (recycle.getHeight() - DensityUtils.dip2px(context, 16)*2)/2;
		}else {
			itemHeight = (recycle.getHeight() - DensityUtils.dip2px(context, 16)*3)/3;
		}
		
		
	}
	
	
	
	@Override
	public com.superrecycleview.superlibrary.adapter.BaseViewHolder onCreateViewHolder(ViewGroup p, int vt) {
		
		com.superrecycleview.superlibrary.adapter.BaseViewHolder holder = super.onCreateViewHolder(p, vt);
		
		// Only views that contain an R.id.item child get the computed height. Rows without it keep
		// their layout height.
		View screenView = holder.convertView.findViewById(R.id.item);
		if(screenView!=null) {
			screenView.getLayoutParams().height = itemHeight;
		}
		
		return holder;
	}
	
	
	@Override
	protected void convert(final com.superrecycleview.superlibrary.adapter.BaseViewHolder holder, final RentDevice device, final int position) {
		Logger.e(TAG, "convert");
		
		try {
			
			FrpViewBinder.ViewHolderDevice tag = null;
			// The holder is built once per cell view and reused through the view tag. This saves
			// repeated findViewById lookups on recycled views.
			if(holder.convertView.getTag() instanceof FrpViewBinder.ViewHolderDevice) {
				Logger.e(TAG, "is tag");
				tag = (FrpViewBinder.ViewHolderDevice)holder.convertView.getTag();
			}else {
				tag = new FrpViewBinder.ViewHolderDevice(holder.convertView);
				holder.convertView.setTag(tag);
			}
			
			FrpViewBinder.bindDeviceItem(context, tag, position, device, options, true, keyword);
			
			if(tag.shootImage!=null) {
				// The device on the screenshot view's tag is what loadScreenImage reads back
				// later.
				tag.shootImage.setTag(device);
			}
			
			tag.numberText.setText(context.getString(R.string.number_index1, device.number));
			// An expiring device gets its expiry text appended. It goes on a new line in
			// multi-column cells and after four spaces in a single column.
			if(device.isExpiringSoon()) {
				if(spanCount > 1) {
					tag.numberText.append("\n");
				}else {
					tag.numberText.append("    ");
				}
				tag.numberText.append(context.getString(R.string.number_index2, device.extimeText));
			}
			
			Logger.e(TAG, "pos = "+holder.getLayoutPosition()+","+getHeaderViewCount());
			
			holder.setOnClickListener(R.id.moreLay, new SuperBaseAdapter.OnItemChildClickListener());
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected int getItemViewLayoutId(int position, RentDevice item) {
		return itemLayoutId;
	}


	public void setScreenClickListener(
			OnImageClickListener screenClickListener) {
		this.screenClickListener = screenClickListener;
	}

	public void setChildActionListener(
			OnChildActionListener childActionListener) {
		this.childActionListener = childActionListener;
	}
	
	/**
	 * Only the device id is checked; an empty id counts as having no snapshot URL.
	 */
	public boolean isUrlEmpty(RentDevice device) {
		
		if(TextUtils.isEmpty(device.id)) {
			return true;
		}
		return false;
	}

	public void onScrollStopped() {
		
	}
	
	/**
	 * 加载第二屏
	 */
	public void loadScreenImage(RecyclerView recycle, int pos) {
		
		// Works only for a position whose view is currently laid out. Off-screen positions,
		// negative positions or views without the holder tag return without doing anything.
		try {
			Logger.e(TAG, "loadScreen2 position="+pos);
			if(pos < 0) {
				return;
			}
			
			View itemView = recycle.getLayoutManager().findViewByPosition(pos);
			if(itemView == null) {
				Logger.e(TAG, "loadScreen2 view is null, "+pos);
				return;
			}
			
			Logger.e(TAG, "loadScreen2 view not null, "+pos);
			if(!(itemView.getTag() instanceof FrpViewBinder.ViewHolderDevice)) {
				Logger.e(TAG, "loadScreen2 view is not Tag, "+pos);
				return;
			}

			ImageView snapImage = ((FrpViewBinder.ViewHolderDevice)itemView.getTag()).shootImage;
			
			if(snapImage != null 
					&& (snapImage.getTag() instanceof RentDevice)) {
				final RentDevice cid = (RentDevice)snapImage.getTag();
				// Devices with an empty id are skipped, so no snapshot request is built for them.
				if(cid!=null && !cid.isIdEmpty()) {
					//显示图片
					String url = cid.buildSnapUrl();
					Logger.e(TAG, "auto loading image:"+cid.name);
					Logger.e(TAG, "auto loading image:"+url);
					
					DeviceAdapter.loadImage(snapImage, url, smallOptions);
				}
				
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}


	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
}
