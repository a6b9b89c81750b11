/*
 * Shows the first-run guide: a five-page image pager with a row of indicator dots. Each page
 * except the last offers a login button, and the last offers buttons to the main screen or to the
 * new-user help. onCreate builds the handler, the layout and the pager in that order. The first
 * onResume posts a delayed message whose handler asks for the phone-state permission, and the
 * system's answer returns through onRequestPermissionsResult. Every exit clears the first-run
 * flag, starts the next screen and finishes this one, and onDestroy drops pending messages.
 */
package com.pelvevik.autorun;

import android.Manifest;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import android.support.annotation.NonNull;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class WelcomeGuideActivity extends Activity {
	private final String TAG = WelcomeGuideActivity.class.getSimpleName();
	private Handler handler;
	private ImageView backgroundView;
	private ViewPager viewPager;
	private View skipView;
	private LinearLayout dotLayout;
	
	/**
	 * Message code for the delayed permission request that the first onResume posts.
	 */
	private final int startPage = 1;
	
	//图片
    int[] guideImages = null;
	private int currentIndex = -1; // 当前页面
	private LayoutInflater inflater = null;

	private boolean firstResume = true;
    private DisplayImageOptions imageOptions;
	
	{
		// The instance initializer runs before onCreate, so the image list and loader options
		// exist before the adapter reads them; array order is page order.
		guideImages = new int[] {
	    		R.drawable.welcome_guide_example_bg1,
				R.drawable.welcome_guide_example_bg2,
				R.drawable.welcome_guide_example_bg3,
				R.drawable.welcome_guide_example_bg4,
				R.drawable.welcome_guide_example_bg5
	    };
		// Pages load from local resources with no memory or disk caching, and show white when the
		// URI is empty or the load fails.
		imageOptions = new DisplayImageOptions.Builder()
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
	 * 进入登录
	 */
	private void goToLogin(){
		try{
			// The first-run flag is cleared before the next screen starts; any exception is only
			// printed and leaves this activity open.
			SettingsPrefs.setFirstRunGuide(getApplicationContext(), false);
			LoginActivity.launch(WelcomeGuideActivity.this, false);
			finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 进入首页
	 */
	private void goToMain(){
		try{
			SettingsPrefs.setFirstRunGuide(getApplicationContext(), false);
			MainActivity.launch(WelcomeGuideActivity.this);
			finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 进入新用户帮助
	 */
	private void goToNewUserHelp(){
		try{
			SettingsPrefs.setFirstRunGuide(getApplicationContext(), false);
			WelcomeNewUserHelpActivity.start(WelcomeGuideActivity.this);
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
			// When size is zero or position is out of range, a plain item with no image and no
			// listeners is returned.
			if(size > 0 && size>position){
				ImageView imageView = null;
				// The last index (4 of 5 pages) gets the end layout with the old-user and new-user
				// buttons; earlier pages get the login button.
				if(position == size - 1){
					retView = inflater.inflate(R.layout.viewpager_welcome_guide_end_item, viewPager, false);
					imageView = (ImageView)retView.findViewById(R.id.imageView);
					View oldUserView = retView.findViewById(R.id.oldUser);
					View newUserView = retView.findViewById(R.id.newUser);
					oldUserView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							goToMain();
						}
					});
					newUserView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							goToNewUserHelp();
						}
					});
				}else{
					retView = inflater.inflate(R.layout.viewpager_welcome_guide_item, viewPager, false);
					imageView = (ImageView)retView.findViewById(R.id.imageView);
					View goLoginView = retView.findViewById(R.id.goLogin);
					goLoginView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							goToLogin();
						}
					});
				}
				String imgUrl = "drawable://" + guideImages[position];
				ImageLoader.getInstance().displayImage(imgUrl, imageView, imageOptions);
			}else{
				retView = inflater.inflate(R.layout.viewpager_welcome_guide_item, viewPager, false);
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
		// Each dot is 8dp square with a 4dp margin on each side, so neighbouring dots sit 8dp
		// apart.
		int size = DensityUtils.dpToPx(getApplicationContext(), 8);
		final ImageView[] dots = new ImageView[dotNum];
		for(int index=0;index<dotNum;index++){
			ImageView dot = new ImageView(this);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.width = size;
			params.height = size;
			params.setMargins(size/2, 0, size/2, 0);
			dot.setLayoutParams(params);
			dot.setScaleType(ImageView.ScaleType.FIT_XY);
			dot.setImageResource(R.drawable.welcome_guide_viewpager_dot_bg);
			dotLayout.addView(dot);
			dots[index] = dot;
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
				// page % dotNum picks the dot to light. With five pages, page 3 lights dot 3 and
				// clears the rest.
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
		// Dot 0 is lit directly so that the indicator matches the first page before any swipe.
		currentIndex = 0;
		dots[0].setSelected(true);
		viewPager.setCurrentItem(currentIndex);
	}
	
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		// The finished check stops a message that arrives after the user has left from asking for
		// permissions.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				try{
					if(NetworkUtils.isActivityFinished(WelcomeGuideActivity.this)){
						Logger.e(TAG, "Activity finished");
						return;
					}
					int whatValue = msg.what;
					switch(whatValue){
						case startPage:{
							// The system's answer to this request comes back through
							// onRequestPermissionsResult.
							WelcomeGuideActivityPermissions.requestPhoneState(WelcomeGuideActivity.this);
						}break;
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
			// setupPager relies on viewPager and dotLayout found above; the skip button goes
			// straight to the main screen.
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
			// Keeps one page alive on each side of the current one; farther pages go through
			// destroyItem and are rebuilt by instantiateItem.
			viewPager.setOffscreenPageLimit(1);
			PagerAdapter adapter = new GuidePagerAdapter();
			viewPager.setAdapter(adapter);
			// One dot is made per guide image, so the dot count always matches the page count.
			setupDots(viewPager, dotLayout, guideImages.length);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void start(Activity context){
		try{
			Intent intent = new Intent(context, WelcomeGuideActivity.class);
			context.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Called once READ_PHONE_STATE is granted; it only logs.
	 */
	@NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    void onPhoneStateAllowed() {
        Logger.e(TAG, "allow read phone state");
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before onResume posts to it, and the layout must be set before
        // initViews looks up its views.
        initHandler();
        setContentView(R.layout.activity_welcome_guide);
        initViews();
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.e(TAG, "WelcomeGuideActicvity onDestroy");
		// Clearing queued messages keeps the delayed permission request from running after
		// destroy.
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		Logger.e(TAG, "WelcomeGuideActicvity onPause");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		Logger.e(TAG, "WelcomeGuideActicvity onResume");
		// Only the first resume posts the request, one second later; later resumes, such as
		// returning from the permission dialog, do not ask again.
		boolean isFirstResume = firstResume;
		firstResume = false;
		if(isFirstResume){
			handler.sendEmptyMessageDelayed(startPage, 1000);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Passes the request code and grant results on, so the matching permission callback is
	    // chosen.
	    WelcomeGuideActivityPermissions.handleResult(WelcomeGuideActivity.this, requestCode, grantResults);
	}
	
	class GuidePagerAdapter extends PagerAdapter{
        @Override  
        public int getCount() {//一共有page个 
        	// The page count follows the image list; a null list gives no pages.
        	return guideImages==null ? 0 : guideImages.length;
        }  
          
        @Override  
        public boolean isViewFromObject(View arg0, Object arg1) {  
            // Pages are keyed by their own View, because instantiateItem returns the view itself.
            return arg0 == arg1;  
        }
          
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) { //container:容器   
            // Removes a page view that the pager has dropped outside the offscreen limit.
            if(object != null && (object instanceof View)){
            	container.removeView((View)object);
            }
        }  
        
        @Override  
        public Object instantiateItem(ViewGroup container, int position) {
        	Logger.e(TAG, "instantiateItem position="+position);
        	// The inflater is created lazily from the application context on the first page
        	// request and reused afterwards.
        	if(inflater == null){
        		inflater = LayoutInflater.from(getApplicationContext());
        	}
        	View view = createPageView(position, getCount());
            container.addView(view);
            return view;
        }
	}
	
}
