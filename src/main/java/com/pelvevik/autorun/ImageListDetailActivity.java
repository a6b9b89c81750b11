/*
 * Pages through a list of image URLs starting at a given index, with a "current/total" label.
 * start copies the URLs into intent extras. onCreate finds the views, reads the extras and builds
 * the image loading options, then builds every page at once. Each page starts loading its image
 * immediately. One shared progress bar is tied only to the starting image, and a page-change
 * listener keeps the label in step with the pager.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.view.ZoomImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ImageListDetailActivity extends BaseSwipeBackActivity {
	private final static String logTag = ImageListDetailActivity.class.getName();
	/**
	 * Extra keys written by start and read back in readIntent.
	 */
	private static final String EXTRA_IMAGE_URLS = "intent_image_url";
	private static final String EXTRA_IMAGE_POS = "intent_image_pos";
	private View headBackView;
	private ViewPager viewPager;
	private ProgressBar progressBar;
	private TextView positionView;
	private List<String> imageUrls;
	/**
	 * Index of the first page shown. It defaults to 0 when the extra is absent, and progress bar
	 * hiding is tied to this page.
	 */
	private int startPosition = 0;
	private DisplayImageOptions displayOptions = null;
	
	private void readIntent(){
		try{
			Intent intent = getIntent();
			imageUrls = intent.getStringArrayListExtra(EXTRA_IMAGE_URLS);
			startPosition = intent.getIntExtra(EXTRA_IMAGE_POS, 0);
			// Unlike the single-image screen, these options cache in memory and on disc, and show
			// default_icon as a stub while loading.
			displayOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_icon)
			.showImageForEmptyUri(R.drawable.default_icon)
			.showImageOnFail(R.drawable.default_icon)
			.cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	private void initViews() {
		try {
			headBackView = findViewById(R.id.head_back);
			viewPager = (ViewPager) findViewById(R.id.viewPager);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			positionView = (TextView) findViewById(R.id.posView);
			headBackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a 1-based label, so position 2 of 5 images reads "3/5". Nothing changes for an empty
	 * list.
	 */
	private void showPosition(int position){
		if(imageUrls.size()<=0){
			return;
		}
		positionView.setText((position+1)+"/"+imageUrls.size());
	}
	
	public static void start(Activity activity, List<String> urls, 
			int startPosition){
		try{
			// putStringArrayListExtra needs an ArrayList, so any List is copied into one first.
			ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.addAll(urls);
			Intent intent = new Intent(activity, ImageListDetailActivity.class);
			intent.putStringArrayListExtra(EXTRA_IMAGE_URLS, imageUrls);
			intent.putExtra(EXTRA_IMAGE_POS, startPosition);
			activity.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
    /**
     * Inflates one page for every URL up front, and starts each image load right away rather than
     * when its page is shown. With no URLs, the pager gets an empty adapter.
     */
    private void initPager(){
    	try{
    		List<LinearLayout> images = new ArrayList<LinearLayout>();
    		if(imageUrls!=null && imageUrls.size()>0){
    			for(int i=0;i<imageUrls.size();i++){
    				LinearLayout itemView  = (LinearLayout)LayoutInflater
    						.from(this.getApplicationContext()).inflate(R.layout.image_detail_viewpager_item, 
    								viewPager,false);
    				ZoomImageView imageView = (ZoomImageView)itemView.findViewById(R.id.zoomImageView);
    				// Copied into a final local so each listener knows which page it belongs to.
    				final int index = i;
    				ImageLoader.getInstance().displayImage(imageUrls.get(i), imageView, displayOptions, new ImageLoadingListener(){
    					public void onLoadingCancelled(String arg0, View arg1) {
    					}
    					public void onLoadingComplete(String arg0, View arg1,
    							Bitmap arg2) {
    						// One shared spinner is hidden once the initially shown image finishes,
    						// whether it loads or fails.
    						if(index==startPosition){
    							progressBar.setVisibility(View.INVISIBLE);
    						}
    					}
    					public void onLoadingFailed(String arg0, View arg1,
    							FailReason arg2) {
    						if(index==startPosition){
    							progressBar.setVisibility(View.INVISIBLE);
    						}
    					}
    					public void onLoadingStarted(String arg0, View arg1) {
    					}
    				});
    				images.add(itemView);
    			}
    		}
    		ImagePagerAdapter adapter = new ImagePagerAdapter(images);  
    		viewPager.setAdapter(adapter);  
    		// Adds a 10-pixel gap between pages.
    		viewPager.setPageMargin(10);
    		viewPager.setCurrentItem(startPosition);
    		showPosition(startPosition);
    		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				public void onPageScrollStateChanged(int arg0) {
				}
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				// Only selection changes update the label; scroll callbacks are ignored.
				public void onPageSelected(int arg0) {
					showPosition(arg0);
				}
    		});
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Serves the prebuilt page views. instantiateItem adds the view to the container and returns
     * it as the page key, which isViewFromObject matches by identity.
     */
    class ImagePagerAdapter extends PagerAdapter{
        private List<LinearLayout> images;  
        public ImagePagerAdapter(List<LinearLayout> imageViews){ 
            images = imageViews;   
        }  
        
        @Override
        public void destroyItem(View container, int position, Object object) {  
            // getCount equals the list size, so positions are already below it and map to
            // themselves: position 3 of 5 gives 3.
            int newPosition = position % images.size();  
            ((ViewPager)container).removeView(images.get(newPosition));  
        }  
      
        @Override  
        public void finishUpdate(View arg0) { }  
      
        @Override  
        public int getCount() {
            return images.size();
        }  
      
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);  
        }  
      
        @Override  
        public Object instantiateItem(View container, int position) {
            int newPosition = position % images.size();  
            ((ViewPager)container).addView(images.get(newPosition));  
            return images.get(newPosition);  
        }  
      
        @Override  
        public boolean isViewFromObject(View arg0, Object arg1) {  
            return arg0 == arg1;
        }  
      
        @Override  
        public void restoreState(Parcelable arg0, ClassLoader arg1) { }  
      
        @Override  
        public Parcelable saveState() {   
            // No pager state is saved, so the pager is rebuilt from the intent extras.
            return null; 
        }  
      
        @Override  
        public void startUpdate(View arg0) { }  
    } 

	/**
	 * The order matters: initViews finds viewPager, readIntent fills the URLs and options, and
	 * initPager needs both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imagelist_detail);
		initViews();
		readIntent();
		initPager();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(ImageListDetailActivity.this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(ImageListDetailActivity.this);
	}
}
