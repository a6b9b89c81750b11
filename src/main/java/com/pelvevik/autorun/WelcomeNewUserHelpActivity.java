/*
 * Shows a four-page help pager with indicator dots, opened from the guide's new-user button. It
 * leaves for the main screen through the skip button or by a left swipe on the last page. A touch
 * listener on the pager records each gesture's start, its leftmost point and its velocity, and on
 * release decides whether a swipe on the last page should exit. onCreate builds the handler, the
 * layout and the pager in that order, and onDestroy clears queued messages and releases the
 * velocity tracker.
 */
package com.pelvevik.autorun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class WelcomeNewUserHelpActivity extends Activity {
	private final String TAG = WelcomeNewUserHelpActivity.class.getSimpleName();
	private Handler handler;
	private ImageView backgroundView;
	private ViewPager viewPager;
	private View skipView;
	private LinearLayout dotLayout;
	
	//图片
    int[] helpImages = {
    		R.drawable.new_user_help_img1,
    		R.drawable.new_user_help_img2,
    		R.drawable.new_user_help_img3,
    		R.drawable.new_user_help_img4
    };
	private int currentIndex = -1; // 当前页面
	private LayoutInflater inflater = null;

	//PageView滚动相关
	private int mDownX = 0;
	private int mDownY = 0;
	private long mDownTime = 0;
	//触摸期间最左侧坐标
	private int mLeftMostX = 0;
	//触摸期间曾向右移动过
	private boolean mHasRightMove = false;
	/**
	 * Collects the gesture's events to get the release velocity; it is recycled at each new
	 * gesture and in onDestroy.
	 */
	private VelocityTracker mVelocityTracker = null;  
	/**
	 * Fling velocity limits read from the system configuration; the maximum caps the speed
	 * computed on release.
	 */
	private int mMaxVelocity = 0; //最大Velocity和最小Velocity
	private int mMinVelocity = 0;
	
	private DisplayImageOptions mOptions;
	{
		// Images load from local resources without memory or disk caching, and fall back to white
		// when the URI is empty or the load fails.
		mOptions = new DisplayImageOptions.Builder()
				// 设置图片Uri为空时显示的图片
                .showImageForEmptyUri(R.drawable.white_bg)
                // 设置图片加载失败时显示的图片
                .showImageOnFail(R.drawable.white_bg)
                // 设置下载的图片是否缓存在内存中
                .cacheInMemory(false)
                // 设置下载的图片是否缓存在SD卡中
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565) // 使用RGB_565会比使用ARGB_8888少消耗2倍的内存
                .build();
	}
	
	/**
	 * 进入首页
	 */
	private void goToMain(){
		// Leaving from here does not change the first-run setting, unlike leaving the guide
		// screen.
		try{
			MainActivity.launch(WelcomeNewUserHelpActivity.this);
			finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 创建图片显示页面
	 */
	private View createPageView(int position, int size){
		View retView = null;
		try{
			// Only a position below size builds a page with its image.
			if(size > 0 && size>position){
				retView = inflater.inflate(R.layout.viewpager_welcome_new_user_help_item, viewPager, false);
				ImageView imageView = (ImageView)retView.findViewById(R.id.imageView);
				String imgUrl = "drawable://" + helpImages[position];
				ImageLoader.getInstance().displayImage(imgUrl, imageView, mOptions);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return retView;
	}
	
	private void setupDots(final ViewPager viewPager, LinearLayout dotLayout, final int dotNum){
		// With no dot row or no pages, nothing is built and no page listener is attached.
		if(dotLayout == null || dotNum <= 0){
			return;
		}
		dotLayout.removeAllViews();
		LayoutParams params = null;
		// Dots are 8dp square with a 4dp margin on each side, so they sit 8dp apart.
		int size = DensityUtils.dpToPx(getApplicationContext(), 8);
		final ImageView[] dots = new ImageView[dotNum];
		for(int i=0; i<dotNum; i++){
			ImageView dot = new ImageView(this);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.width = size;
			params.height = size;
			params.setMargins(size/2, 0, size/2, 0);
			dot.setLayoutParams(params);
			dot.setScaleType(ImageView.ScaleType.FIT_XY);
			dot.setImageResource(R.drawable.welcome_guide_viewpager_dot_bg);
			dotLayout.addView(dot);
			dots[i] = dot;
		}

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageSelected(int page) {
				// page % dotNum picks the dot. With four pages, page 2 lights dot 2 and clears the
				// others.
				int index = page%dotNum;
				int size = dots.length;
				for(int i=0; i<size; i++){
					if(i == index){
						dots[i].setSelected(true);
					}else{
						dots[i].setSelected(false);
					}
				}
				Logger.e(TAG, "onPageSelected page="+page);
			}
			});
		currentIndex = 0;
		// Dot 0 is lit directly so that the indicator matches page 0 before any swipe.
		dots[0].setSelected(true);
		viewPager.setCurrentItem(currentIndex);
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					// A message that arrives after the activity is finished is dropped.
					if(NetworkUtils.isActivityFinished(WelcomeNewUserHelpActivity.this)){
						Logger.e(TAG, "Activity finished");
						return;
					}
					int whatValue = msg.what;
					switch(whatValue){
						default:
							break;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
	}
	
	private void initViews(){
		try{
			backgroundView = (ImageView)findViewById(R.id.bgView);
			viewPager = (ViewPager)findViewById(R.id.viewPager);
			skipView = findViewById(R.id.skipView);
			dotLayout = (LinearLayout)findViewById(R.id.viewPager_dot);
			// setupPager relies on viewPager and dotLayout found just above.
			setupPager();
			skipView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goToMain();
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void setupPager(){
		try{
			// Keeps one neighbour page on each side; farther pages go through destroyItem.
			viewPager.setOffscreenPageLimit(1);
			PagerAdapter adapter = new HelpPagerAdapter();
			viewPager.setAdapter(adapter);
			setupDots(viewPager, dotLayout, helpImages.length);
			//获取到最大和最小Velocity能容忍的范围
	        ViewConfiguration configuration = ViewConfiguration.get(getApplicationContext());
	        mMaxVelocity = configuration.getScaledMaximumFlingVelocity();  
	        mMinVelocity = configuration.getScaledMinimumFlingVelocity();
	        Logger.e(TAG, "mMaxVelocity="+mMaxVelocity+",mMinVelocity="+mMinVelocity);
	        viewPager.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View pager, MotionEvent event) { 
					// A new gesture discards the previous tracker, so the velocity reflects only
					// this gesture.
					if(event.getAction() == MotionEvent.ACTION_DOWN) {  
						if(mVelocityTracker != null){
							mVelocityTracker.recycle();
							mVelocityTracker = null;
						}
				    }  
					
					// Every event of the gesture, including the down, feeds the tracker.
					if(mVelocityTracker == null){
						mVelocityTracker = VelocityTracker.obtain();
					}
			        mVelocityTracker.addMovement(event);
			        
			        switch(event.getAction()){
				        case MotionEvent.ACTION_DOWN:{
				        	mDownX = (int)event.getX();
				        	// The leftmost point starts at the down position, and the right-move
				        	// flag is cleared.
				        	mLeftMostX = mDownX;
				        	mDownY = (int)event.getY();
				        	mDownTime = event.getDownTime();
				        	mHasRightMove = false;
				        }break;
				        case MotionEvent.ACTION_MOVE: {
				        	// Tracks the leftmost x so far. Moving 50 pixels or more back right of
				        	// it marks the gesture as having gone right; for example, down at 600,
				        	// drag to 400, then back to 460 sets the flag.
				        	if(mLeftMostX > event.getX()){
				        		mLeftMostX = (int)event.getX();
				        	}
				        	
				        	if(event.getX() - mLeftMostX >= 50){
				        		mHasRightMove = true;
				        	}
				        }break;
				        case MotionEvent.ACTION_UP: {
				        	// Velocity is computed in pixels per second and limited to
				        	// mMaxVelocity.
				        	mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
				        	// 得到x轴的速率
				        	float xSpeed = mVelocityTracker.getXVelocity(event.getPointerId(0)); 
				            
				            Logger.e(TAG, "speed x="+xSpeed+",hasRightMove="+mHasRightMove);
				            
				            //未曾向右移动且位于最后一页时，向左滑动超过240或速率低于-1000则进入首页
				            if(!mHasRightMove && viewPager.getCurrentItem() == helpImages.length-1
				            		&& (event.getX() - mDownX < -240 || xSpeed < -1000)){
								// Exit needs the last page, no rightward return, and either a
								// leftward drag of more than 240 pixels or a speed below -1000
								// px/s. For example, down at 600 and up at 300 gives -300, so the
								// screen exits.
								goToMain();
								// Returning true consumes the release, so the pager does not also
								// handle it.
								return true;
				            }
				        }break;
			        }

			        // All other events return false, so the pager still scrolls normally.
			        return false;
				}
			});
	        
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void start(Activity context){
		try{
			Intent intent = new Intent(context, WelcomeNewUserHelpActivity.class);
			context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is made first, then the layout, which is shared with the guide screen,
        // before initViews looks up views by the same ids.
        initHandler();
        setContentView(R.layout.activity_welcome_guide);
        initViews();
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.e(TAG, "onDestroy");
		// Queued messages are dropped and the tracker released, so neither outlives the activity.
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		if(mVelocityTracker != null){
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		Logger.e(TAG, "onPause");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		Logger.e(TAG, "onResume");
	}
	
	class HelpPagerAdapter extends PagerAdapter{
        @Override  
        public int getCount() {//一共有page个 
        	// The page count follows helpImages; a null array gives none.
        	return helpImages==null ? 0 : helpImages.length;
        }  
          
        @Override  
        public boolean isViewFromObject(View arg0, Object arg1) {  
            // Each page is keyed by its own view, which instantiateItem returns.
            return arg0 == arg1;  
        }
          
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) { //container:容器   
            if(object != null && (object instanceof View)){
            	// Removes a page view the pager has let go.
            	container.removeView((View)object);
            }
        }  
        
        @Override  
        public Object instantiateItem(ViewGroup container, int position) {
        	Logger.e(TAG, "instantiateItem position="+position);
        	// The inflater is created lazily on the first page request and reused afterwards.
        	if(inflater == null){
        		inflater = LayoutInflater.from(getApplicationContext());
        	}
        	View view = createPageView(position, getCount());
            container.addView(view);
            return view;
        }
	}
	
}
