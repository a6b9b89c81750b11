/*
 * Builds the pre-install dialog, which holds a three-page image carousel with dot indicators, a
 * label that opens the platform picker, and a confirm button. showDialog inflates the layout and
 * fills the pager through initPages, dots first and then pages. It then wires the two click
 * listeners, shows the dialog, and only after that sets the window content and starts auto-scroll.
 * selectedGame is the state shared with GameChoiceCallback, which writes it from the picker. The
 * confirm handler reads it and goes on to payment only when it is set.
 */
package com.pelvevik.autorun.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.NewBuyPaymentActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.view.SelfScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.download.AppInfo;

public class GamePreInstallDialog {

	private static final String TAG = GamePlatformDialog.class.getSimpleName();
	private Context context;
	/**
	 * Read by ChoiceGameClickListener when it opens the picker; the confirm button instead sends
	 * showDialog's own gameId argument.
	 */
	String gameId;
	/**
	 * Written by GameChoiceCallback; null means nothing has been picked yet, which blocks confirm.
	 */
	AppInfo selectedGame = null;

	public GamePreInstallDialog(Context context, String gameId) {
		this.context = context;
		this.gameId = gameId;
		selectedGame = null;
	}

	/**
	 * Inflates one page per image id, pairing imageId[i] with desc[i], so desc needs at least as
	 * many entries. Any exception stops the loop and the pages built so far are returned. A null
	 * or empty imageId gives an empty list.
	 */
	private List<View> createPageViews(SelfScrollViewPager viewPager,
			int[] imageId, int[] desc) {
		List<View> pageViews = new ArrayList<View>();
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout view;
			ImageView imageView;
			TextView textView;
			if (imageId != null && imageId.length > 0) {
				DisplayImageOptions transDispImageOpt = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.default_icon)
						.showImageForEmptyUri(R.drawable.default_icon)
						.showImageOnFail(R.drawable.default_icon)
						.cacheInMemory(false).cacheOnDisk(false)
						.bitmapConfig(Bitmap.Config.RGB_565).build();

				for (int i = 0; i < imageId.length; i++) {
					view = (LinearLayout) inflater.inflate(
							R.layout.viewpager_game_pre_install_item,
							viewPager, false);
					imageView = (ImageView) view.findViewById(R.id.image);
					textView = (TextView) view.findViewById(R.id.text);
					String imageUrl = "drawable://" + imageId[i];
					ImageLoader.getInstance().displayImage(imageUrl, imageView,
							transDispImageOpt);
					textView.setText(desc[i]);
					pageViews.add(view);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return pageViews;
	}

	/**
	 * Rebuilds one indicator dot per page and keeps the selected dot in step with the pager; does
	 * nothing for a null layout or a non-positive count.
	 */
	private void setupDots(final SelfScrollViewPager viewPager,
			LinearLayout dotsLayout, final int dotSize) {

		if (dotsLayout != null && dotSize > 0) {
			/**
			 * 下标索引小图片
			 */
			dotsLayout.removeAllViews();
			int dimen = DensityUtils.dip2px(context, 5);
			final ImageView[] dots = new ImageView[dotSize];
			for (int i = 0; i < dotSize; i++) {
				ImageView imageView = new ImageView(context);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				param.width = dimen;
				param.height = dimen;
				// Dot size is converted from 5 dp, but setMargins takes raw pixels, so the gap is
				// 5 px on each side.
				param.setMargins(5, 0, 5, 0);
				imageView.setLayoutParams(param);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageResource(R.drawable.viewpager_dot_bg);
				dotsLayout.addView(imageView);
				dots[i] = imageView;
			}

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Positions past the last page wrap onto the dots: with 3 dots, position 4
					// selects dot 1.
					int realPosition = position % dotSize;
					for (int i = 0; i < dotSize; i++) {
						if (i == realPosition) {
							dots[i].setSelected(true);
						} else {
							dots[i].setSelected(false);
						}
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			// Marks the first page before any page change is reported.
			dots[0].setSelected(true);
			viewPager.setCurrentItem(0);
		}
	}

	private void initPages(SelfScrollViewPager viewPager,
			LinearLayout dotsLayout) {
		try {
			int imageId[] = { R.drawable.game_pre_install_image_step1,
					R.drawable.game_pre_install_image_step2,
					R.drawable.game_pre_install_image_step3 };
			int description[] = { R.string.game_pre_install_des1,
					R.string.game_pre_install_des2,
					R.string.game_pre_install_des3 };
			// The count 3 must match the length of both arrays below.
			setupDots(viewPager, dotsLayout, 3);
			List<View> pageViews = createPageViews(viewPager, imageId,
					description);
			viewPager.setPageViews(pageViews, pageViews.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the dialog. Confirm needs a picked game, then starts NewBuyPaymentActivity with this
	 * method's gameId and the picked game's id before dismissing. Any exception during setup is
	 * printed and swallowed.
	 */
	public void showDialog(Activity activity, String gameId) {
		try {
			final AlertDialog dialog = new AlertDialog.Builder(activity)
					.create();
			LinearLayout popUpwindowMain = (LinearLayout) LayoutInflater.from(
					activity).inflate(R.layout.dlg_game_pre_install_layout,
					null);
			SelfScrollViewPager viewpager = (SelfScrollViewPager) popUpwindowMain
					.findViewById(R.id.selfScrollViewPager);
			LinearLayout dotsLayout = (LinearLayout) popUpwindowMain
					.findViewById(R.id.viewPager_dot);

			final TextView choiceGameView = (TextView) popUpwindowMain
					.findViewById(R.id.choiceGamePlat);
			View confirmView = (View) popUpwindowMain
					.findViewById(R.id.dlg_confirm);
			initPages(viewpager, dotsLayout);

			choiceGameView
					.setOnClickListener(new ChoiceGameClickListener(this, activity, choiceGameView));

			confirmView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedGame == null) {
						Toast.makeText(context,
								R.string.please_choice_pre_install_game,
								Toast.LENGTH_SHORT).show();
					} else {
						NewBuyPaymentActivity.start(activity, gameId,
								selectedGame.id);
						dialog.dismiss();
					}
				}
			});

			dialog.setCancelable(true);
			// Back cancels the dialog but touching outside does not.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setGravity(Gravity.NO_GRAVITY);
			// The custom layout is set on the window after show(), replacing the default
			// AlertDialog content.
			window.setContentView(popUpwindowMain);
			// Auto-scroll starts only once pages are attached and the dialog is visible.
			viewpager.setAutoScroll(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
