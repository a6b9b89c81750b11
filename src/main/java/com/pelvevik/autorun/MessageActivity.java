/*
 * Shows a two-tab message screen, with public notices on tab 0 and private ones on tab 1, each in
 * its own MessageFragment that learns its kind from the boolean "message_type" argument. onCreate
 * reads the starting tab from the intent, then finds the views, then builds the fragments. That
 * order matters because initFragments picks the first fragment from showPublic and calls
 * updateTabs on views that initViews found. A tab tap hides the visible fragment and adds or shows
 * the other, so each tab keeps its state. The unseen-message red dots are refreshed on every
 * resume and whenever a fragment fires the shared RefreshListener.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.fragment.MessageFragment;
import com.pelvevik.noticemanager.MessageCache;
import com.umeng.analytics.MobclickAgent;

public class MessageActivity extends BaseSwipeBackActivity implements View.OnClickListener {
	private static final String TAG = MessageActivity.class.getSimpleName();

	private static final String KEY_SHOW_PUBLIC = "show_public";
	private static final boolean DEFAULT_SHOW_PUBLIC = true;

	private boolean showPublic = DEFAULT_SHOW_PUBLIC;

	private View headBackView;
	private ImageView menuImageView;
	private View menu1Layout;
	private View menu2Layout;
	private TextView menu1Text;
	private TextView menu2Text;
	private View menu1Dot;
	private View menu2Dot;

	private FragmentManager fragmentManager;
	private MessageFragment publicFragment;
	private MessageFragment privateFragment;

	private Fragment currentFragment;
	private int currentIndex;

	/**
	 * A null context is ignored. The flag travels as the KEY_SHOW_PUBLIC extra, where true opens
	 * the public tab.
	 */
	public static void start(Activity context, boolean showPublic) {
		if (context != null) {
			try {
				Intent intent = new Intent(context, MessageActivity.class);
				intent.putExtra(KEY_SHOW_PUBLIC, showPublic);
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when the target is already showing. Otherwise it hides currentFragment, which
	 * initFragments must already have set, then adds the target on its first visit or shows it
	 * after that. If the transaction throws, the error is printed and currentFragment is not
	 * updated.
	 */
	private synchronized void switchFragment(Fragment fragment, int index) {
		try {
			if (currentFragment != fragment) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				if (!fragment.isAdded()) { // 如果当前fragment未被添加，则添加到Fragment管理器中
					ft.hide(currentFragment).add(R.id.contentLay, fragment).commit();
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
			// Both fragments share one listener, so either of them can ask the activity to recheck
			// both red dots.
			publicFragment = new MessageFragment();
			Bundle extras = new Bundle();
			extras.putBoolean("message_type", true);
			publicFragment.setRefreshListener(refreshListener);
			publicFragment.setArguments(extras);
			privateFragment = new MessageFragment();
			extras = new Bundle();
			extras.putBoolean("message_type", false);
			privateFragment.setRefreshListener(refreshListener);
			privateFragment.setArguments(extras);
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			if (showPublic) {
				currentFragment = publicFragment;
				currentIndex = 0;
			} else {
				currentFragment = privateFragment;
				currentIndex = 1;
			}
			updateTabs(currentIndex);
			// Only the starting fragment is placed here; the other tab is added lazily by
			// switchFragment the first time it is chosen.
			ft.replace(R.id.contentLay, currentFragment);
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readIntent() {
		try {
			Intent intent = getIntent();
			// A missing extra falls back to true, so the public tab is the default.
			showPublic = intent.getBooleanExtra(KEY_SHOW_PUBLIC, DEFAULT_SHOW_PUBLIC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		readIntent();
		initViews();
		initFragments();
	}

	private void initViews() {
		try {
			headBackView = findViewById(R.id.head_back);
			menuImageView = (ImageView) findViewById(R.id.menuImageView);
			menu1Layout = findViewById(R.id.menu1Lay);
			menu2Layout = findViewById(R.id.menu2Lay);
			menu1Text = (TextView) findViewById(R.id.menu1_text);
			menu2Text = (TextView) findViewById(R.id.menu2_text);
			menu1Dot = findViewById(R.id.menu1_dot);
			menu2Dot = findViewById(R.id.menu2_dot);

			headBackView.setOnClickListener(this);
			menu1Layout.setOnClickListener(this);
			menu2Layout.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Index 0 applies the public tab's image and text state and 1 the private one's; any other
	 * value changes nothing.
	 */
	private void updateTabs(int index) {
		try {
			if (index == 0) {
				menuImageView.setImageResource(R.drawable.message_menu1);
				menu1Text.setSelected(true);
				menu2Text.setSelected(false);
			} else if (1 == index) {
				menuImageView.setImageResource(R.drawable.message_menu2);
				menu1Text.setSelected(false);
				menu2Text.setSelected(true);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created along with the activity instance, so it already exists when initFragments hands it
	 * to both fragments.
	 */
	private RefreshListener refreshListener = new RefreshListener() {

		@Override
		public void onRefresh() {
			updateRedDots();
		}
	};

	/**
	 * 更新小红点
	 */
	private void updateRedDots() {
		// Each dot follows its own MessageCache check. INVISIBLE rather than GONE keeps the tab
		// layout from shifting when a dot disappears.
		try {
			if (MessageCache.hasNoSawPublicMessage(this.getApplicationContext())) {
				menu1Dot.setVisibility(View.VISIBLE);
			} else {
				menu1Dot.setVisibility(View.INVISIBLE);
			}
			if (MessageCache.hasNoSawPrivateMessage(this.getApplicationContext())) {
				menu2Dot.setVisibility(View.VISIBLE);
			} else {
				menu2Dot.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在公告页面展示公告消息
	 */
	public static void startShowingPublic(Activity activity) {
		MessageActivity.start(activity, true);
	}

	@Override
	public void onClick(View view) {
		try {
			int id = view.getId();
			// Tapping the tab that is already showing leaves the fragments alone, since
			// switchFragment returns early, and only reapplies the same tab styling.
			switch (id) {
			case R.id.head_back:
				finish();
				break;
			case R.id.menu1Lay:
				switchFragment(publicFragment, 0);
				updateTabs(0);
				break;
			case R.id.menu2Lay:
				switchFragment(privateFragment, 1);
				updateTabs(1);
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
		// Rechecks the dots on every return to this screen, so changes made while another screen
		// was on top show up here.
		updateRedDots();
	}

	/**
	 * Callback the message fragments can fire to make this activity recompute both red dots.
	 */
	public static interface RefreshListener {
		public void onRefresh();
	}
}
