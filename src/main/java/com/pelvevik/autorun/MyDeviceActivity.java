/*
 * Shows the user's devices in three tabs, each an AllDeviceListFragment given a "device_type"
 * argument of 1, 2 or 3. onCreate builds the header, tab views and fragments first, then reads the
 * requested tab from the intent and commits only that fragment. Other tabs are added lazily when
 * tapped and after that are only hidden and shown. The header offers back, a one-key recharge
 * handled by the visible fragment, and a history screen. A result with request 105 and result 103
 * is passed to the first two tabs when they are attached.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.fragment.AllDeviceListFragment;
import com.pelvevik.autorun.tools.Logger;
import com.umeng.analytics.MobclickAgent;

public class MyDeviceActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	private final String TAG = MyDeviceActivity.class.getSimpleName();

	private static final String KEY_SHOW_INDEX = "show_index";
	private final int defaultIndex = 0;

	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView;

	private LinearLayout menuLayout;
	private View[] menuViews;
	private TextView[] menuTexts;
	private View[] menuLines;

	private FragmentManager fragmentManager;
	private Fragment[] fragments;
	private Fragment currentFragment;
	private int currentIndex = defaultIndex;

	/**
	 * Passes -1, so no index extra is added and the first tab opens.
	 */
	public static void start(Activity context) {
		startWithIndex(context, -1);
	}

	/**
	 * Only positive indexes are stored, so 0 and negatives both fall back to defaultIndex. For
	 * example, startWithIndex(ctx, 2) opens the third tab.
	 */
	public static void startWithIndex(Activity context, int showIndex) {
		if (context != null) {
			Intent intent = new Intent(context, MyDeviceActivity.class);
			if (showIndex > 0) {
				intent.putExtra(KEY_SHOW_INDEX, showIndex);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Same lazy add-then-show pattern, and nothing happens if the target is already visible.
	 * currentFragment must already be set, which onCreate does before any tab can be tapped.
	 */
	private void switchFragment(Fragment fragment, int index) {
		try {
			if (currentFragment != fragment) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				if (!fragment.isAdded()) {
					ft.hide(currentFragment).add(R.id.fragmentContainer, fragment).commit();
				} else {
					ft.hide(currentFragment).show(fragment).commit();
				}
				currentFragment = fragment;
				currentIndex = index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initFragments() {
		try {
			// Sized from menuViews, so initMenu must run first, as initAll arranges.
			fragments = new Fragment[menuViews.length];
			for (int i = 0; i < menuViews.length; i++) {
				fragments[i] = new AllDeviceListFragment();
				Bundle extras = new Bundle();
				int deviceType = 1;
				// Tab i gets device type i + 1; for example, tab 2 gets 3. Any extra tab beyond
				// the third would get 1.
				switch (i) {
				case 0:
					deviceType = 1;
					break;
				case 1:
					deviceType = 2;
					break;
				case 2:
					deviceType = 3;
					break;
				default:
					deviceType = 1;
					break;
				}
				extras.putInt("device_type", deviceType);
				fragments[i].setArguments(extras);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readIntent() {
		try {
			Intent intent = getIntent();
			if (intent.hasExtra(KEY_SHOW_INDEX)) {
				// The value is not range-checked. An index past the last tab makes the fragments
				// lookup in onCreate throw; the error is printed, and the container stays empty
				// with no tab selected.
				currentIndex = intent.getIntExtra(KEY_SHOW_INDEX, defaultIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHeader() {
		try {
			headTitleView = (TextView) findViewById(R.id.head_title);
			headBackView = findViewById(R.id.head_back);
			headButtonView = (TextView) findViewById(R.id.head_button);

			headTitleView.setText(R.string.center_device);
			headButtonView.setText(R.string.onekey_recharge);
			headButtonView.setTextColor(getResources().getColor(R.color.manager_device_group_head_button_text_color));
			headButtonView.setVisibility(View.VISIBLE);

			headBackView.setOnClickListener(this);
			headButtonView.setOnClickListener(this);
			// The history button shares this activity's click handler with back and recharge.
			findViewById(R.id.head_history).setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exactly one tab gets selected text and a visible underline. The rest are deselected, and
	 * their lines are hidden but still take space.
	 */
	private void updateMenuSelection(int selectedIndex) {
		for (int i = 0; i < menuViews.length; i++) {
			if (i == selectedIndex) {
				menuTexts[i].setSelected(true);
				menuLines[i].setVisibility(View.VISIBLE);
			} else {
				menuTexts[i].setSelected(false);
				menuLines[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	private void initMenu() {
		try {
			menuLayout = (LinearLayout) findViewById(R.id.menuLay);
			// The arrays are sized by the menu layout's child count, while exactly three slots are
			// filled below, so the layout is expected to hold three tabs.
			int count = menuLayout.getChildCount();
			menuViews = new View[count];
			menuTexts = new TextView[count];
			menuLines = new View[count];

			menuViews[0] = findViewById(R.id.menu1);
			menuTexts[0] = (TextView) findViewById(R.id.menu1Text);
			menuLines[0] = findViewById(R.id.menu1Line);
			menuViews[1] = findViewById(R.id.menu2);
			menuTexts[1] = (TextView) findViewById(R.id.menu2Text);
			menuLines[1] = findViewById(R.id.menu2Line);
			menuViews[2] = findViewById(R.id.menu3);
			menuTexts[2] = (TextView) findViewById(R.id.menu3Text);
			menuLines[2] = findViewById(R.id.menu3Line);
			for (int i = 0; i < menuViews.length; i++) {
				// The tag carries the tab index, so the shared listener knows which fragment to
				// switch to.
				menuViews[i].setTag(Integer.valueOf(i));
				menuViews[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							int selectedIndex = (Integer) view.getTag();
							// Styling is updated before the switch, so it changes even if the
							// fragment transaction fails inside switchFragment.
							updateMenuSelection(selectedIndex);
							switchFragment(fragments[selectedIndex], selectedIndex);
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

	private void initAll() {
		initHeader();
		initMenu();
		initFragments();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_device);
		initAll();
		// Runs after initAll but before the tab styling and the first transaction, both of which
		// use the index it may set.
		readIntent();
		try {
			updateMenuSelection(currentIndex);
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			currentFragment = fragments[currentIndex];
			// replace puts only the starting fragment into the container; the others are added
			// later by switchFragment.
			ft.replace(R.id.fragmentContainer, currentFragment);
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新设备列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.e(TAG, "onActivityResult");
		// Only this request and result pair is handled; super is not called and any other result
		// is dropped.
		if (requestCode == 105 && resultCode == 103) {
			try {
				// This shared flag is set before the lists are asked to refresh.
				AppConstants.isDownloadRunning = true;
				// Only the first two tabs receive the result, and only once they are attached; the
				// third tab is never passed it.
				if (fragments[0] != null && fragments[0].isAdded()) {
					Logger.e(TAG, "刷新全部设备列表");
					fragments[0].onActivityResult(requestCode, resultCode, data);
				}

				if (fragments[1] != null && fragments[1].isAdded()) {
					Logger.e(TAG, "刷新即将到期设备列表");
					fragments[1].onActivityResult(requestCode, resultCode, data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		try {
			int viewId = view.getId();
			switch (viewId) {
			case R.id.head_back:
				finish();
				break;
			// Every tab fragment is an AllDeviceListFragment, so the cast holds, and recharge runs
			// on whichever tab is visible.
			case R.id.head_button:
				((AllDeviceListFragment) currentFragment).startOnekeyPay();
				break;
			case R.id.head_history:
				MyHistoryDeviceActivity.start(this);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
