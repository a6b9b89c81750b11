/*
 * Hosts three swipeable pages with a tab-style menu: game downloads, the upload file list and the
 * upload records. Each fragment is kept in two parallel lists, one for the pager and one as
 * DownloadPage, both indexed by page position. While resumed, the activity registers with the
 * shared download manager and passes progress and completion callbacks to whichever page is
 * current. The starting page comes from an Intent extra that startAtPage writes and onCreate reads
 * before building the views.
 */
package com.pelvevik.autorunmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import com.activity.swipebacklayout.lib.SwipeBackActivity;
import com.download.manager.DownloadManagerPro;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.game.fragment.GameDownloadFragment;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorunmarket.fragment.UploadFileListFragment;
import com.pelvevik.autorunmarket.fragment.UploadFileRecordListFragment;
import com.myt.zeus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载和分享的游戏
 */
public class HuangFileManagerActivity extends SwipeBackActivity implements
		DownloadManagerPro.DownLoadUpdateProgressInterface,
		DownloadManagerPro.DownLoadCompleteUpdateUiInterface, View.OnClickListener,
		MessageListener {

	/**
	 * startAtPage writes this key and readPageIndexFromIntent reads it.
	 */
	private static final String EXTRA_PAGE_INDEX = "page_index"; // int 页面索引"page_index"
	private final String TAG = HuangFileManagerActivity.class.getSimpleName();

	private View backButton;
	private TextView titleView;
	private TextView headButton;
	private View headRightImage;
	private ImageView headRightImageView;

	private LinearLayout menuLayout;
	/**
	 * <ul>
	 * <li>我的游戏</li>
	 * <li>游戏分享</li>
	 * <li>分享记录</li>
	 * </ul>
	 */
	private View[] menuItemLayouts;
	/**
	 * Index i of these arrays corresponds to page i of the pager, which relies on the menu layout
	 * having its children in the same order as the fragments.
	 */
	private TextView[] menuTitles;
	private View[] menuIndicators;
	private int menuCount = 0;

	private ViewPager viewPager;
	private FragmentManager fragmentManager;
	private MyFragmentPagerAdapter pagerAdapter;
	private List<Fragment> fragments;
	/**
	 * Same order as fragments. instantiateItem keeps both lists pointing at the fragment instances
	 * the FragmentManager actually attached.
	 */
	private ArrayList<DownloadPage> pageFragments; // 保存3个页面的Fragment

	private UploadFileListFragment uploadListFragment;
	private UploadFileRecordListFragment uploadRecordFragment;
	private GameDownloadFragment gameDownloadFragment;

	private static final int defaultPageIndex = 0; // 默认打开第一页
	private int currentPage = 0;

	private Handler handler = new WeakHandler(this);

	/**
	 * The adapter receives the activity's own fragments list, not a copy, so changes to either one
	 * are seen by the other.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragmentList;
		private FragmentManager fragmentManager;

		public MyFragmentPagerAdapter(FragmentManager fm,
				List<Fragment> fragments) {
			super(fm);
			this.fragmentList = fragments;
			this.fragmentManager = fm;
		}

		/**
		 * Removes each current fragment in its own committed transaction, then replaces the list
		 * contents. A null argument leaves everything unchanged.
		 */
		public void setFragments(List<Fragment> fragments) {
			if (fragments != null) {
				try {
					for (int i = 0; i < fragmentList.size(); i++) {
						Fragment fragment = fragmentList.get(i);
						fragmentManager.beginTransaction().remove(fragment)
								.commit();
					}
					fragmentList.clear();
					fragmentList.addAll(fragments);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter reuses a fragment the FragmentManager already holds, for
			// example after recreation, and calls getItem only when none exists. Writing the
			// result back keeps the list slots pointing at the live instances. The cast assumes
			// every page implements DownloadPage.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragmentList.set(position, fragment);
			if (pageFragments != null && position < pageFragments.size()) {
				pageFragments.set(position, (DownloadPage) fragment);
			}
			return fragment;
		}

		/**
		 * Pages are never detached; together with the offscreen limit in setupPager, all three
		 * fragments stay alive.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// 不销毁page
		}

		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}

		@Override
		public Fragment getItem(int index) {
			return fragmentList.get(index);
		}
	}

	private void initHeader() {
		try {
			this.titleView = (TextView) findViewById(R.id.head_title);
			this.backButton = findViewById(R.id.head_back);

			this.headButton = (TextView) findViewById(R.id.head_button);
			this.headRightImage = findViewById(R.id.head_right_image);
			this.headRightImageView = (ImageView) findViewById(R.id.head_right_imageview);

			this.backButton.setOnClickListener(this);
			titleView.setText(R.string.center_my_download);

			headButton.setVisibility(View.INVISIBLE);
			headRightImage.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			initHeader();

			initMenu();
			setupPager();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupPager() {
		try {
			this.viewPager = (ViewPager) this.findViewById(R.id.viewPager);

			initFragments();

			this.fragmentManager = getSupportFragmentManager();
			if (this.pagerAdapter == null) {
				this.pagerAdapter = new MyFragmentPagerAdapter(
						this.fragmentManager, this.fragments);
			} else {
				this.pagerAdapter.setFragments(this.fragments);
			}

			// With the limit equal to the page count (3), every page is created up front and kept.
			this.viewPager.setOffscreenPageLimit(this.fragments.size());

			this.viewPager.setAdapter(this.pagerAdapter);

			// setCurrentItem runs before the listener is installed, so the starting page gets no
			// visibility callback and the menu highlight is set explicitly on the next line.
			// ViewPager clamps an out-of-range index, but currentPage keeps the raw value.
			this.viewPager.setCurrentItem(currentPage);

			updateMenuSelection(currentPage);

			this.viewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageScrollStateChanged(int state) {
						}

						@Override
						public void onPageScrolled(int position,
								float positionOffset, int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int position) {
							currentPage = position;
							updateMenuSelection(position);

							// Only the newly selected page is notified, and always with true; the
							// page being left gets no call.
							DownloadPage page = getPageFragment(currentPage);
							if (page != null) {
								Logger.e(TAG, "onPageSelected fragmentViewChange");
								page.onFragmentVisibilityChanged(true);
							}
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With three items and selectedIndex 1, item 1's title is selected and its indicator shown,
	 * while items 0 and 2 are cleared and their indicators hidden.
	 */
	private void updateMenuSelection(int selectedIndex) {
		try {
			for (int i = 0; i < menuCount; i++) {
				if (i == selectedIndex) {
					menuTitles[i].setSelected(true);
					menuIndicators[i].setVisibility(View.VISIBLE);
				} else {
					menuTitles[i].setSelected(false);
					menuIndicators[i].setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void start(Activity act) {
		startAtPage(act, defaultPageIndex);
	}

	/**
	 * A null activity does nothing.
	 */
	public static void startAtPage(Activity act, int page) {
		if (act != null) {
			Intent intentPage = new Intent(act, HuangFileManagerActivity.class);
			intentPage.putExtra(EXTRA_PAGE_INDEX, page);
			act.startActivity(intentPage);
		}
	}

	/**
	 * Indexes at or beyond the list size, or an empty or null list, give null.
	 */
	private DownloadPage getPageFragment(int pageIndex) {
		if (this.pageFragments != null && this.pageFragments.size() > 0) {
			if (pageIndex < this.pageFragments.size()) {
				return this.pageFragments.get(pageIndex);
			}
		}
		return null;
	}

	/**
	 * This must run before initViews, because setupPager opens the pager at currentPage.
	 */
	private void readPageIndexFromIntent() {
		try {
			final Intent intent = getIntent();
			if (intent.hasExtra(EXTRA_PAGE_INDEX)) {
				this.currentPage = intent.getIntExtra(EXTRA_PAGE_INDEX, defaultPageIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initMenu() {
		try {
			this.menuLayout = (LinearLayout) this.findViewById(R.id.menuLay);
			this.menuCount = this.menuLayout.getChildCount();

			Logger.e(TAG, "menu count=" + this.menuCount);
			
			// The array's runtime type is RelativeLayout[], so storing any other ViewGroup child
			// throws ArrayStoreException. That exception is caught below and leaves the menu
			// partly set up. Each child must also hold its title at index 0 and its indicator at
			// index 1.
			this.menuItemLayouts = new RelativeLayout[this.menuCount];
			this.menuTitles = new TextView[this.menuCount];
			this.menuIndicators = new View[this.menuCount];

			for (int i = 0; i < this.menuCount; i++) {
				ViewGroup itemLayout = (ViewGroup) this.menuLayout
						.getChildAt(i);
				menuItemLayouts[i] = itemLayout;
				// The tag stores the item's position, and the click handler parses it back into a
				// page index.
				menuItemLayouts[i].setTag(i);

				menuTitles[i] = (TextView) itemLayout.getChildAt(0);
				menuIndicators[i] = itemLayout.getChildAt(1);
				
				menuItemLayouts[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickView) {
						try {
							int menuIndex = Integer.parseInt(clickView.getTag()
									.toString());

							Logger.e(TAG, "点击菜单按钮 index = " + menuIndex);

							// Clicking the current tab does nothing. Any other tab moves the
							// pager, whose onPageSelected updates currentPage and the highlight.
							if (currentPage != menuIndex) {
								if (viewPager != null) {
									viewPager.setCurrentItem(menuIndex);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initFragments() {
		try {
			if (this.fragments == null) {
				this.fragments = new ArrayList<Fragment>();
			} else {
				this.fragments.clear();
			}
			
			if (this.pageFragments == null) {
				this.pageFragments = new ArrayList<DownloadPage>();
			} else {
				this.pageFragments.clear();
			}

			this.uploadListFragment = new UploadFileListFragment();
			this.uploadRecordFragment = new UploadFileRecordListFragment();
			this.gameDownloadFragment = new GameDownloadFragment();

			Bundle fresh = new Bundle();
			fresh.putBoolean("is_fuzhu", false);

			this.gameDownloadFragment.setArguments(fresh);

			// The insertion order sets the page indexes (0 game downloads, 1 upload list, 2
			// records) and must match pageFragments and the menu children.
			this.fragments.add(this.gameDownloadFragment);
			this.fragments.add(this.uploadListFragment);
			this.fragments.add(this.uploadRecordFragment);

			this.pageFragments.add(this.gameDownloadFragment);
			this.pageFragments.add(this.uploadListFragment);
			this.pageFragments.add(this.uploadRecordFragment);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void downloadCompleteUpdateUI(long downloadID) {
		try {
			
			// Only the page currently shown receives completion events, and the same holds for
			// progress in updateProgressView.
			DownloadPage page = getPageFragment(this.currentPage);
			if (page != null) {
				page.onDownloadComplete(downloadID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Messages arriving after the activity is destroyed are dropped.
			if (NetworkUtils.isActivityDestroyed(this)) {
				return;
			}

			switch (msg.what) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		try {

			if (view.getId() == R.id.head_back) {
				finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Logger.e(TAG, "HuangFileManagerActivity onCreate");
			
			setContentView(R.layout.activity_desk_uploadfilemanager);

			readPageIndexFromIntent();

			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			Logger.e(TAG, "HuangFileManagerActivity onDestroy");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The download manager is shared through a static field, so both listeners are cleared on
		// pause and set again in onResume. This keeps a paused screen from receiving callbacks.
		if (AppConstants.downloadManager != null) {
			AppConstants.downloadManager.setProgressUpdateListenerCancel();
			AppConstants.downloadManager.setDownLoadCompleteCallback(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConstants.downloadManager != null) {
			AppConstants.downloadManager.setProgressUpdateListener(this);
			AppConstants.downloadManager.setDownLoadCompleteCallback(this);
		}
	}

	@Override
	public void updateProgressView(long downid) {
		
		Logger.e(TAG, "updateProgressView downid=" + downid);
		
		try {
			DownloadPage page = getPageFragment(this.currentPage);
			if (page != null) {
				page.onDownloadProgress(downid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
