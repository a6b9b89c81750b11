/*
 * Shows a timed help screen of three auto-scrolling image pages with indicator dots, a progress
 * bar that moves forward once per second by a random step, and a tip line that changes with the
 * elapsed seconds. onCreate creates the Handler, builds the views and then posts the first
 * one-second tick, and each tick posts the next one. After 60 ticks the Handler launches
 * PlayerActivity with this activity's own intent, and onActivityResult passes that result back and
 * finishes. The pagesReady and autoScrolling flags decide when scrolling may start; onPause stops
 * it and onResume restarts it.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.app.PlayerActivity;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.SelfScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OperateHelpActivity extends Activity{

	private final static String TAG = OperateHelpActivity.class.getSimpleName();
	/**
	 * The only message code the Handler acts on, and each handled tick posts at most one more, so
	 * one tick chain runs at a time.
	 */
	private final int GET_STEP_FINISHED = 1;
	private Handler handler;
	
	private ImageView backgroundView;
	private LinearLayout dotLayout;
	private ProgressBar progressBar;
	private TextView tipView;
	
	/** The view pager. */
	private SelfScrollViewPager viewPager;
	
	/** The maximum time, seconds unit */
	private final int maxTicks = 60;
	/** The maximum progress */
	private final int maxProgress = 1000;
	/** true while the help pages are auto-scrolling. */
	private boolean autoScrolling = false;
	/** The current progress. */
	private int progress = 0;
	/**The elapsed time, seconds unit. */
	private int elapsedTicks = 0;
	
	/** 图片显示配置 */
	private DisplayImageOptions displayOptions = 
			new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_icon)
			.showImageForEmptyUri(R.drawable.default_icon)
			.showImageOnFail(R.drawable.default_icon)
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	
	/**
	 * 创建帮助页数据。
	 * @param pager
	 * @param pageArray
	 * @return
	 */
	private List<View> createHelpPages(SelfScrollViewPager pager, int[] pageArray){
		// Inflates one page per drawable id; if anything throws, the pages built so far are still
		// returned, so the list can be shorter than the array.
		List<View> pages = new ArrayList<View>();
		try {
			LayoutInflater inflater = LayoutInflater.from(this);
			if (pageArray != null && pageArray.length > 0) {
				for (int i = 0; i < pageArray.length; i++) {
					// The page is inflated with the pager as parent only for its layout params and
					// is not attached, because the pager adds the returned views itself.
					LinearLayout pageView = (LinearLayout) inflater.inflate(R.layout.viewpager_operate_help_item, pager, false);
					ImageView pageImage = (ImageView) pageView.findViewById(R.id.image);
					String imgUrl = "drawable://" + pageArray[i];
					ImageLoader.getInstance().displayImage(imgUrl, pageImage, displayOptions);
					pages.add(pageView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pages;
	}

	/**
	 * Setup the dots for the view pager
	 * @param pager
	 * @param dotLayout
	 * @param count
	 */
	private void setupDots(SelfScrollViewPager pager, LinearLayout dotLayout, int count){
		// Builds count dots and a page listener that selects the matching dot; nothing happens for
		// a null layout or a count of zero or less, which also keeps dotArr[0] below from failing.
		if(dotLayout != null && count > 0){
			dotLayout.removeAllViews();
			// Dot size is converted from 5 dp, while the 5 margin is passed as raw pixels.
			int dotWidth = DensityUtils.dip2px(getApplicationContext(), 5);
			int margin = 5;
			final ImageView[] dotArr = new ImageView[count];
			for (int i = 0; i < count; i++) {
				ImageView image = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.width  = dotWidth;
				params.height = dotWidth;
				params.setMargins(margin, 0, margin, 0);
				image.setLayoutParams(params);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setImageResource(R.drawable.viewpager_dot_bg2);
				dotLayout.addView(image);
				dotArr[i] = image;
			}
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageSelected(int position) {
					// The position wraps by count, so with 3 dots page position 4 selects dot 1.
					int index = position % count;
					for (int i = 0; i < dotArr.length; i++) {
                        if (i == index) {
                        	dotArr[i].setSelected(true);
                        } else {
                        	dotArr[i].setSelected(false);
                        }
                    }
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
			}); 
			
			// The first dot is selected by hand because setCurrentItem(0) on a pager already at 0
			// may not call onPageSelected.
			dotArr[0].setSelected(true);
			pager.setCurrentItem(0);
		}
	}

	/**
	 * 初始化Handler
	 */
	private void initHandler(){
		// Each tick adds one elapsed second, moves the progress bar and reposts itself, until
		// maxTicks is reached and the player is launched.
		handler = new Handler(){

			@Override
			public void handleMessage(Message message) {
				try {
					// Ticks that arrive after the activity has finished are dropped before they
					// touch any view.
					if(NetworkUtils.isActivityFinished(OperateHelpActivity.this)){
						Logger.e(TAG, "Activity finished");
						return;
					}
					if(message.what == GET_STEP_FINISHED){
						
						elapsedTicks ++;
						if(elapsedTicks < maxTicks){
							// The step is random below gap / remaining seconds; at tick 1 with
							// progress 0 that is 1000 / 59 = 16, so step is 0 to 15. Each step is
							// smaller than the gap, so progress stays below maxProgress until the
							// last tick.
							int gap = maxProgress - progress;
							//生成随机步数
							int step = new Random().nextInt(gap / (maxTicks - elapsedTicks));
							progress += step;
							progressBar.setProgress(progress);
							Logger.e(TAG, "curTime=" + elapsedTicks + ", progress=" + progress + ", step=" + step);
							
							// Reposting here, inside the branch, ends the chain once maxTicks is
							// reached.
							handler.sendEmptyMessageDelayed(GET_STEP_FINISHED, 1000);
							
						}else {
							// On the last tick the bar is filled and queued ticks are dropped,
							// then the help flag is turned off and playback starts.
							progressBar.setProgress(maxProgress);
							handler.removeCallbacksAndMessages(null);
							//取消显示帮助页面
							DeviceDetailActivity.setShowHelp(OperateHelpActivity.this, false);
							//继续播放
							Intent intent = OperateHelpActivity.this.getIntent();
							// The incoming intent is reused with a new target class, so all of its
							// extras reach PlayerActivity; request code 1 brings control back to
							// onActivityResult.
							intent.setClass(getApplicationContext(), PlayerActivity.class);
							OperateHelpActivity.this.startActivityForResult(intent, 1);
						}
						
						// Tip 1 shows for the first second and tip 2 exactly at second 20; from
						// second 41 on, tip 3 is set on every tick. The text stays the same
						// between these points.
						if(elapsedTicks <= 1){
							tipView.setText(R.string.operate_help_tip1);
						}else if(elapsedTicks == 20){
							tipView.setText(R.string.operate_help_tip2);
						}else if(elapsedTicks > 40){
							tipView.setText(R.string.operate_help_tip3);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
	}
	
	/**
	 * 初始化视图
	 */
	private void initViews(){
		try {
			backgroundView = (ImageView) findViewById(R.id.bgView);
			viewPager = (SelfScrollViewPager) findViewById(R.id.selfScrollViewPager);
			dotLayout = (LinearLayout) findViewById(R.id.viewPager_dot);
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			tipView = (TextView) findViewById(R.id.tipView);
			
			// The bar's maximum must equal maxProgress so the last tick fills it.
			progressBar.setMax(maxProgress);
			
			//加载帮助页
			loadHelpPages();

			String imgUrl = "drawable://2131165627";
			ImageLoader.getInstance().displayImage(imgUrl, backgroundView, displayOptions);
			
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 加载帮助页数据
	 */
	private void loadHelpPages(){
		try {
			int[] pageArr = new int[]{R.drawable.gua_help_image1, R.drawable.gua_help_image2, R.drawable.gua_help_image3};
			// The dot count 3 is fixed and must match the three entries of pageArr.
			setupDots(this.viewPager, dotLayout, 3); //设置所有dot
			List<View> pages = createHelpPages(this.viewPager, pageArr); //创建帮助页View列表
			this.viewPager.setViews(pages, pages.size()); //设置到ViewPager
			// Scrolling is allowed only after the pages are in the pager.
			pagesReady = true;
			//开始自动滚动
			startAutoScroll();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	private boolean pagesReady = false;
	/**
	 * 开始滚动帮助页
	 */
	private void startAutoScroll() {
		// autoScrolling keeps onResume from starting scrolling again when loadHelpPages has
		// already started it.
		if (pagesReady && !autoScrolling && this.viewPager != null) {
			autoScrolling = true;
			this.viewPager.startAutoScroll(true);
		}
	}

	/**
	 * 停止滚动帮助页
	 */
	private void stopAutoScroll() {
		if (this.viewPager != null && pagesReady) {
			// Clearing the flag lets the next onResume start scrolling again.
			autoScrolling = false;
			this.viewPager.stopAutoScroll(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the player returns is passed on unchanged to this activity's caller, whatever
		// the request code.
		setResult(resultCode, data);
		//结束掉自己
		OperateHelpActivity.this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The Handler must exist before the first tick is posted, and that tick is posted only
		// after initViews, one second later, so the views it updates are already looked up.
		super.onCreate(savedInstanceState);
		
		//初始化Handler
		initHandler();
	    
		setContentView(R.layout.activity_operate_help);
		//初始化视图
		initViews();
		//开始
		handler.sendEmptyMessageDelayed(GET_STEP_FINISHED, 1000);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e(TAG, "OperateHelpActivity onDestroy");
		// Dropping pending ticks stops the chain from reposting after the activity is destroyed.
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Logger.e(TAG, "OperateHelpActivity onPause");
		//停止自动滚动
		stopAutoScroll();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Logger.e(TAG, "OperateHelpActivity onResume");
		// Restarts scrolling stopped in onPause; the guard in startAutoScroll makes a repeat call
		// harmless.
		try {
			//开始自动滚动
			startAutoScroll();
		} catch (Exception e) {e.printStackTrace();}
	}


}
