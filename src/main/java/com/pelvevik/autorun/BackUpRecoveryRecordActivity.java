/*
 * Tabbed record screen: four menu entries, each tied to an AllBackUpRecoveryListFragment with its
 * own recover_type argument. All fragments are created up front. The first is placed with replace
 * in onCreate; later taps hide the current fragment and add or show the chosen one, so each keeps
 * its state. initMenu must run before createFragments, because the fragment count comes from
 * menuItems.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.fragment.AllBackUpRecoveryListFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 备份恢复记录
 */
public class BackUpRecoveryRecordActivity extends BaseSwipeBackActivity implements OnClickListener {
	private static final String TAG = BackUpRecoveryRecordActivity.class.getSimpleName();
	private TextView titleView;
	private View backButton;
	private TextView headButton;
	private LinearLayout menuLayout;
	/**
	 * Parallel arrays indexed by tab position; fragments uses the same indices.
	 */
	private View[] menuItems;
	private TextView[] menuTexts;
	private View[] menuLines;
	private Fragment[] fragments;
	private AllBackUpRecoveryListFragment firstFragment;
	private AllBackUpRecoveryListFragment secondFragment;
	private AllBackUpRecoveryListFragment thirdFragment;
	private AllBackUpRecoveryListFragment fourthFragment;
	private Fragment currentFragment;
	private FragmentManager fragmentManager;
	private final int initialPage = 0;
	private int currentIndex = 0;

	/**
	 * Highlights the chosen tab's text and shows its underline. INVISIBLE on the other tabs keeps
	 * their layout space, so the tabs don't shift.
	 */
	private void selectMenu(int pos) {
		for (int i = 0; i < menuItems.length; i++) {
			if (i == pos) {
				menuTexts[i].setSelected(true);
				menuLines[i].setVisibility(View.VISIBLE);
			} else {
				menuTexts[i].setSelected(false);
				menuLines[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	public static void start(Activity activity) {
		Intent intent = new Intent(activity, BackUpRecoveryRecordActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Does nothing when the target is already current. A fragment is added to the container on its
	 * first visit and only shown after that.
	 */
	private void switchFragment(Fragment newFragment, int index) {
		try {
			if (currentFragment != newFragment) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				if (!newFragment.isAdded()) {
					ft.hide(currentFragment).add(R.id.fragmentContent, newFragment).commit();
				} else {
					ft.hide(currentFragment).show(newFragment).commit();
				}
				currentFragment = newFragment;
				currentIndex = index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createFragments() {
		try {
			fragments = new Fragment[menuItems.length];
			for (int i = 0; i < menuItems.length; i++) {
				AllBackUpRecoveryListFragment fragment = new AllBackUpRecoveryListFragment();
				fragments[i] = fragment;

				// Tab-to-type mapping: 0→-1, 1→0, 2→2, 3→1, so the third and fourth tabs are in
				// reverse order of their type values.
				int recover_type = -1;
				Bundle bundle = new Bundle();
				if (i == 0) {
					recover_type = -1;
					firstFragment = fragment;
				} else if (i == 1) {
					recover_type = 0;
					secondFragment = fragment;
				} else if (i == 2) {
					recover_type = 2;
					thirdFragment = fragment;
				} else if (i == 3) {
					recover_type = 1;
					fourthFragment = fragment;
				}
				bundle.putInt("recover_type", recover_type);
				fragments[i].setArguments(bundle);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initHeader() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backButton = findViewById(R.id.head_back);
			headButton = (TextView) findViewById(R.id.head_button);

			titleView.setText(R.string.recover_record);
			headButton.setVisibility(View.INVISIBLE);
			backButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initMenu() {
		try {
			menuLayout = (LinearLayout) findViewById(R.id.menuLay);
			// Arrays are sized by menuLay's child count, but the fixed assignments below need at
			// least four entries.
			int childCount = menuLayout.getChildCount();
			menuItems = new View[childCount];
			menuTexts = new TextView[childCount];
			menuLines = new View[childCount];

			int index = 0;
			menuItems[index] = findViewById(R.id.menu1);
			menuTexts[index] = (TextView) findViewById(R.id.menu1Text);
			menuLines[index] = findViewById(R.id.menu1Line);

			index = 1;
			menuItems[index] = findViewById(R.id.menu2);
			menuTexts[index] = (TextView) findViewById(R.id.menu2Text);
			menuLines[index] = findViewById(R.id.menu2Line);

			index = 2;
			menuItems[index] = findViewById(R.id.menu3);
			menuTexts[index] = (TextView) findViewById(R.id.menu3Text);
			menuLines[index] = findViewById(R.id.menu3Line);

			index = 3;
			menuItems[index] = findViewById(R.id.menu4);
			menuTexts[index] = (TextView) findViewById(R.id.menu4Text);
			menuLines[index] = findViewById(R.id.menu4Line);

			for (int i = 0; i < menuItems.length; i++) {
				// The tab index is stored in the tag so that the shared click logic knows which
				// tab was tapped; (int) unboxes the Integer.
				menuItems[i].setTag(i);
				menuItems[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							int pos = (int) v.getTag();
							selectMenu(pos);
							switchFragment(fragments[pos], pos);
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

	private void initViews() {
		initHeader();
		initMenu();
		createFragments();
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_recovery_record);
		initViews();
		try {
			selectMenu(initialPage);
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			currentFragment = fragments[initialPage];

			// replace is used only for the first display; later switches use hide, add and show on
			// the same container.
			ft.replace(R.id.fragmentContent, currentFragment);
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
