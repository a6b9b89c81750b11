/*
 * Shows the detail page for one game, looked up by id, and lets the user download it or start a
 * try-play. onCreate reads the id from the intent and builds the views, then loadGameData hands
 * the server request to HttpHelper.runInBackground. parseGameInfo fills the shared gameInfo and
 * coverUrl fields, and the outcome is posted through handler as MSG_LOAD_SUCCESS or MSG_LOAD_FAIL
 * to handleMessage, which binds the views or shows a failure view with a retry. Scrolling fades in
 * the title bar, screenshots open a full-screen list, and the bottom buttons lead to the download
 * flow or to TryPlayHelper.
 */
package com.pelvevik.autorun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.ImageListDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.config.TryPlayHelper;
import com.pelvevik.autorun.fragment.GameFragment;
import com.pelvevik.autorun.game.adapter.GameListAdapter2;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.pelvevik.autorun.view.MyScrollView;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;
import com.lgshouyou.analysis.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;
import app.download.AppInfo;

public class TryPlayGameDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageListener {
	private static final String TAG = TryPlayGameDetailActivity.class.getSimpleName();

	private View titleLayout;//标题栏
	private View headBack;
	private TextView headTitle;
	private View headRightImage;
	private ImageView headRightImageView;
	private ImageView topShowImage;
	private MyScrollView scrollView;
	private View topView;
	private ImageView gameIcon;
	private TextView gameName;
	private TextView sName;
	private TextView sizeText;
	private TextView scoreText;
	private TextView downloadCountText;
	private TextView downloadCountUnitText;
	private RatingBar ratingBar;
	private LinearLayout imageList;
	private TextView descriptionText;
	private TextView downloadLayout;
	private TextView preInstallText;
	private CommonLoadAnimView loadView;

	private DisplayImageOptions imageOptions;
	private DisplayImageOptions roundedImageOptions;
	private String gameId;
	private AppInfo gameInfo = null;
	/**
	 * The two message codes are posted by the loader and by handleMessage itself; handleMessage
	 * switches on them.
	 */
	private static final int MSG_LOAD_SUCCESS = 101;//游戏详情数据加载成功
	private static final int MSG_LOAD_FAIL = 102;//加载游戏详情数据失败
	/**
	 * Result code a child page returns when this page should close as well; onActivityResult
	 * checks for it on request code 105.
	 */
	private static final int RESULT_CLOSE = 103;
	/**
	 * Number of screenshot slots drawn when the game has no screenshots, so the strip keeps its
	 * shape before and without images.
	 */
	private final int maxPreviewCount = 4;
	/**
	 * Built with this activity as its MessageListener; the try-play request also receives this
	 * handler.
	 */
	private Handler handler = new WeakHandler(this);
	/**
	 * URL of the first entry in the server's image list, used as the top banner rather than as a
	 * screenshot.
	 */
	private String coverUrl = null;
	private boolean isResumed = false;
	private final String gameDetailPrefix = "gamedetail_";
	private TryPlayHelper preInstallHelper;
	private AlertDialog loadingDialog = null;

	/**
	 * Public entry point for starting a download from any screen; it passes no progress listener,
	 * so no loading overlay is driven.
	 */
	public static void startDownload(Context context, View view, AppInfo gameInfo) {
		downloadGame(context, view, gameInfo, null);
	}
	/**
	 * Starts a download only if none exists yet for this game's package-prefixed id. When one
	 * exists, the user gets a "downloading" toast instead. The view's on-screen position and its
	 * width and height are passed to startDownloadWithView. Any exception is printed and
	 * swallowed.
	 */
	private static void downloadGame(Context context, View view, AppInfo gameInfo, GameListAdapter2.DownloadProgressListener listener) {
		if (gameInfo == null) {
			return;
		}
		try {
			gameInfo.downloadTask = GameFragment.getDownloadTask(context, AppInfo.addPackPrefix(gameInfo.id));
			if (gameInfo.downloadTask == null) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				GameListAdapter2.startDownloadWithView(context, gameInfo, view, listener, true, location, new int[] { view.getWidth(), view.getHeight() });
			} else {
				Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Drives the page's loading overlay during a download start: onPrepare shows a transparent
	 * overlay and onTaskCreated hides it again.
	 */
	private GameListAdapter2.DownloadProgressListener downloadListener = new GameListAdapter2.DownloadProgressListener() {

		@Override
		public void onTaskCreated() {
			if (loadView != null) {
				loadView.hideLoading();
			}
		}

		@Override
		public void onStarted(AppInfo downloadInfo, int[] startPos, int[] size) {

		}

		@Override
		public void onPrepare() {
			if (loadView != null) {
				loadView.showLoadingTransparent(true);
			}
		}
	};
	/**
	 * Uses the application context, so the download flow does not keep a reference to this
	 * activity.
	 */
	private void startDownloadFromView(View view) {
		try {
			if (gameInfo == null) {
				return;
			}
			downloadGame(getApplicationContext(), view, gameInfo, downloadListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the loading view, then sends the id wrapped in a one-element JSON array. For id 123
	 * the request string is ["123"]. The only path to MSG_LOAD_SUCCESS is a non-null response that
	 * parseGameInfo turns into a gameInfo. A null response, a parse that yields nothing, or any
	 * exception all fall through to MSG_LOAD_FAIL. This method is also the retry action of the
	 * failure view.
	 */
	private void loadGameData(final String gameId) {
		try {
			showLoading();
			HttpHelper.runInBackground(new Runnable() {

				@Override
				public void run() {
					try {
						JSONArray array = new JSONArray();
						array.put(gameId);
						Logger.e(TAG, "search id="+array.toString());
						String data = ServerApi.getGameInfo(array.toString(), getApplicationContext());
						Logger.e(TAG, "data=" + data);
						if (data != null) {
							parseGameInfo(data);
							if (gameInfo != null) {
								Logger.e(TAG, "gameInfo != null");
								handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
								return;
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					handler.sendEmptyMessage(MSG_LOAD_FAIL);
				}

			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns early with a no-network toast before logging the analytics event or opening the
	 * dialog. When showLoadingDlg is true, the dialog is kept in loadingDialog. The request is
	 * then sent with handler.
	 */
	private void tryPlayGame(AppInfo gameInfo, boolean showLoadingDlg) {
		try {
			if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				return;
			}
			Analytics.getInstance().onEvent("game_try", gameInfo.id);
			if (showLoadingDlg) {
				loadingDialog = DialogUtils.showLoadingDialog(this, R.string.please_wait);
			}
			GameFragment.requestTryPlay(gameInfo, handler, getApplicationContext());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Alpha grows linearly over a band one 65dp step tall that ends at the top of topView. For
	 * example, if dip2px gives 130 px and topView.getTop() is 500, then scrollY 370 gives alpha 0,
	 * 435 gives (435+130-500)/130*255 = 127, and 500 or more is clamped to 255. Past that point,
	 * the title shows the game name and the right icon is put in its selected state. The
	 * isSelected checks make the text update once per crossing, not on every scroll event.
	 */
	private void updateTitleBar() {
		try {
			int scrollY = scrollView.getScrollY();
			int divLineHeight = DensityUtils.dip2px(getApplicationContext(), 65);
			int scrollTop = (int)((scrollY + divLineHeight - topView.getTop()) * 1f / divLineHeight * 255);
			if (scrollTop < 0) {
				scrollTop = 0;
			}
			if (scrollTop > 255) {
				scrollTop = 255;
			}
			int color = Color.argb(scrollTop, 255, 255, 255);

			titleLayout.setBackgroundColor(color);
			if (scrollY >= topView.getTop()) {
				if (!headTitle.isSelected()) {
					headTitle.setSelected(true);
					headTitle.setText(gameInfo.name);
					headRightImage.setSelected(true);
				}
			} else {
				if (headTitle.isSelected()) {
					headTitle.setSelected(false);
					headTitle.setText("");
					headRightImage.setSelected(false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * imageOptions is for the icon and roundedImageOptions, with 17dp corners, is for the
	 * screenshots. Both cache on disk only and decode as RGB_565 to keep bitmaps small. gameId
	 * must be read here before onCreate calls loadGameData.
	 */
	private void initData() {
		try {
			imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_icon)
			.showImageForEmptyUri(R.drawable.default_icon)
			.showImageOnFail(R.drawable.default_icon)
			.showImageOnLoading(R.drawable.default_icon)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			roundedImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_icon)
			.showImageForEmptyUri(R.drawable.default_icon)
			.showImageOnFail(R.drawable.default_icon)
			.displayer(new RoundedBitmapDisplayer(DensityUtils.dip2px(getApplicationContext(), 17)))
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

			gameId = getIntent().getStringExtra("gameId");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Also wires the retry action, the click handlers and the scroll listener. The title bar
	 * starts fully transparent to match the alpha 0 that updateTitleBar computes at the top of the
	 * page. The download-manager icon is made INVISIBLE rather than GONE when downloads are
	 * hidden, so the title layout keeps its spacing.
	 */
	private void initViews() {
		try {
			titleLayout = findViewById(R.id.titleLay);
			headBack = findViewById(R.id.head_back);
			headTitle = (TextView) findViewById(R.id.head_title);
			headTitle.setSelected(false);
			headRightImage = findViewById(R.id.head_right_image);
			headRightImageView = (ImageView) findViewById(R.id.head_right_imageview);
			topShowImage = (ImageView) findViewById(R.id.topShowImage);
			topView = findViewById(R.id.top);
			gameIcon = (ImageView) findViewById(R.id.gameIcon);
			gameName = (TextView) findViewById(R.id.gameName);
			sName = (TextView) findViewById(R.id.sName);
			sizeText = (TextView) findViewById(R.id.gamedetail_size);
			scoreText = (TextView) findViewById(R.id.score);
			ratingBar = (RatingBar) findViewById(R.id.ratingBar);
			downloadCountText = (TextView) findViewById(R.id.gamedetail_downNum1);
			downloadCountUnitText = (TextView) findViewById(R.id.gamedetail_downNum2);
			scrollView = (MyScrollView) findViewById(R.id.scrollView);
			imageList = (LinearLayout) findViewById(R.id.imageList);
			descriptionText = (TextView) findViewById(R.id.gamedetail_text);
			downloadLayout = (TextView) findViewById(R.id.download_lay);
			preInstallText = (TextView) findViewById(R.id.preInstall);
			loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadGameData(gameId);
				}
			});

			headBack.setOnClickListener(this);
			headRightImageView.setImageResource(R.drawable.game_detail_top_download_bg);
			if (AppConfig.canShowDownload()) {
				headRightImage.setVisibility(View.VISIBLE);
				headRightImage.setOnClickListener(this);
			} else {
				headRightImage.setVisibility(View.INVISIBLE);
			}

			downloadLayout.setOnClickListener(this);
			preInstallText.setText(R.string.tryplay_now);
			preInstallText.setOnClickListener(this);

			int color = Color.argb(0, 255, 255, 255);
			titleLayout.setBackgroundColor(color);

			scrollView.setScrollListener(new MyScrollView.OnScrollChangedListener() {

				@Override
				public void onScrollChanged2() {
					updateTitleBar();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * The response counts only when code is the string "200" and data holds exactly one object;
	 * otherwise gameInfo keeps its previous value. The first entry of imgs becomes coverUrl and
	 * the rest become screenshots. For example, imgs [a, b, c] gives cover a and screenshots [b,
	 * c]. Any JSON error resets gameInfo to null, which makes the loader report failure.
	 */
	private void parseGameInfo(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			if ("200".equals(jsonObject.getString("code"))) {
				JSONArray array = JsonUtils.getJsonArray("data", jsonObject);
				if (array != null && array.length() == 1) {
					JSONObject descObject = (JSONObject) array.opt(0);
					gameInfo = AppInfo.fromJson(TAG, descObject);
					JSONArray imgArray = JsonUtils.getJsonArray("imgs", descObject);
					gameInfo.screenshots = new ArrayList<String>();
					for (int i = 0; imgArray != null && i < imgArray.length(); i++) {
						String img = imgArray.get(i).toString();
						if (i == 0) { //封面
							coverUrl = img;
						} else {
							gameInfo.screenshots.add(img);
						}
					}
				}
			}
		} catch (Exception ex) {
			gameInfo = null;
			ex.printStackTrace();
		}
	}

	/**
	 * Sizes are scaled from a 720-pixel-wide reference. On a 1080-pixel screen widthRatio is 1.5,
	 * so portrait shots are 459x831. Top-chart games get full-width landscape slots: the screen
	 * width minus eight spaces, and 306 scaled pixels tall.
	 */
	private void showImageList() {
		try {
			int totalImages = maxPreviewCount;

			if (gameInfo != null && gameInfo.screenshots.size() > 0) {
				totalImages = gameInfo.screenshots.size();
			}

			// Rebuilding after a retry would otherwise append a second strip.
			if (imageList.getChildCount() > 0) { //先清空
				imageList.removeAllViews();
			}

			int[] size = DensityUtils.getScreenSize(getApplicationContext());
			float widthRatio = size[0] * 1.0f / 720;
			final int spaceSize = DensityUtils.dip2px(getApplicationContext(), 4);
			int width = DensityUtils.dip2px(getApplicationContext(), 153);
			int height = DensityUtils.dip2px(getApplicationContext(), 272);

			if (1 == gameInfo.topChart) {
				width = size[0] - (spaceSize * 4 * 2);
				if (widthRatio > 0) {
					height = (int)(306 * widthRatio);
				} else { //默认
					height = DensityUtils.dip2px(getApplicationContext(), 153);
				}
			} else {
				if (widthRatio > 0) {
					width = (int)(306 * widthRatio);
					height = (int)(554 * widthRatio);
				}
			}

			for (int i = 0; i < totalImages; i++) {
				ImageView imageView = new ImageView(this);
				android.widget.LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
				// The outer slots get a four-space edge margin. With a single image only the i ==
				// 0 branch applies, so its right margin stays one space.
				if (i == 0) {
					imageParams.setMargins(spaceSize * 4, 0, spaceSize, 0);
				} else if (i == totalImages - 1) {
					imageParams.setMargins(spaceSize, 0, spaceSize * 4, 0);
				} else {
					imageParams.setMargins(spaceSize, 0, spaceSize, 0);
				}
				imageView.setLayoutParams(imageParams);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				final int position = i;
				String uri = "";
				// without screenshots the default slots show the placeholder image
				if (gameInfo.screenshots != null && i < gameInfo.screenshots.size()) {
					uri = gameInfo.screenshots.get(i);
				}
				ImageLoader.getInstance().displayImage(uri, imageView, roundedImageOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {


					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {


					}
				});
				// Placeholder slots have no screenshot behind them, so the size check keeps their
				// clicks from opening an empty list.
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (gameInfo.screenshots != null && gameInfo.screenshots.size() > 0) {
								ImageListDetailActivity.start(TryPlayGameDetailActivity.this, gameInfo.screenshots, position);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				imageList.addView(imageView);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Request code 105 is the one onActivityResult checks, so a RESULT_CLOSE from the child
	 * finishes this page too. sName is only added when non-null.
	 */
	public static void launch(Activity context, String gameId, String sName) {
		try {
			Analytics.getInstance().onEvent("game_detail", gameId);
			Intent intent = new Intent(context, TryPlayGameDetailActivity.class);
			intent.putExtra("gameId", gameId);
			if (sName != null) {
				intent.putExtra("sName", sName);
			}
			context.startActivityForResult(intent, 105);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void launchFromInfo(Activity context, AppInfo appInfo) {
		launch(context, appInfo.id, appInfo.shortName);
	}

	private void showLoading() {
		if (loadView != null) {
			loadView.showLoading();
		}
	}
	private void hideLoading() {
		if (loadView != null) {
			loadView.hideLoading();
		}
	}
	/**
	 * The download button appears only when there is a download URL and downloads may be shown.
	 * The try-play button is visible in every case.
	 */
	private void updateButtons() {
		try {
			if (gameInfo.isSubscribed()) {
				if (!TextUtils.isEmpty(gameInfo.downloadUrl) && AppConfig.canShowDownload()) {
					downloadLayout.setVisibility(View.VISIBLE);
				} else {
					downloadLayout.setVisibility(View.GONE);
				}
				preInstallText.setVisibility(View.VISIBLE);
			} else {
				if (!TextUtils.isEmpty(gameInfo.downloadUrl) && AppConfig.canShowDownload()) {
					downloadLayout.setVisibility(View.VISIBLE);
				} else {
					downloadLayout.setVisibility(View.GONE);
				}
				preInstallText.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Called only from handleMessage after gameInfo is known to be non-null. Each step runs inside
	 * one try block, so an exception in an earlier step, such as a non-numeric score, skips the
	 * icon, screenshots and buttons that follow.
	 */
	private void bindGameInfo() {
		try {
			scrollView.setVisibility(View.VISIBLE);
			//顶部图
			DisplayImageOptions topImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_icon)
			.showImageForEmptyUri(R.drawable.default_icon)
			.showImageOnFail(R.drawable.default_icon)
			.showImageOnLoading(R.drawable.default_icon)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			ImageLoader.getInstance().displayImage(coverUrl, topShowImage, topImageOptions);
			gameName.setText(gameInfo.name);
			sName.setText(gameInfo.shortName);
			GameListAdapter2.setFileSize(getApplicationContext(), sizeText, gameInfo);

			// The count is shown in thousands or ten-thousands. 999 shows "<1" 千, 4500 shows "4"
			// 千+, and 25000 shows "2" 万+. An unparseable count stays 0 and shows "<1".
			int number = 0;
			try {
				number = Integer.parseInt(gameInfo.downloadCount);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (number < 1000) {
				downloadCountText.setText("<1");
				downloadCountUnitText.setText("千");
			} else if (number >= 1000 && number < 10000) {
				downloadCountText.setText(""+(number / 1000));
				downloadCountUnitText.setText("千+");
			} else {
				downloadCountText.setText(""+(number / 10000)); //>= 10000
				downloadCountUnitText.setText("万+");
			}

			descriptionText.setText(gameInfo.description);

			if (!TextUtils.isEmpty(gameInfo.score)) {
				scoreText.setText(gameInfo.score);
				// The score is truncated, not rounded, so "4.7" sets progress 4.
				int progress = (int) (Float.parseFloat(gameInfo.score));
				ratingBar.setProgress(progress);
			} else {
				scoreText.setText("0");
				ratingBar.setProgress(0);
			}
			ImageLoader.getInstance().displayImage(gameInfo.iconUrl, gameIcon, imageOptions);

			showImageList();

			updateButtons();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MSG_LOAD_SUCCESS: { //加载数据成功
				hideLoading();
				// The field is checked again here because it can change between posting and
				// handling. If it is null, the message is reposted as a failure so both paths end
				// the same way.
				if (gameInfo != null) {
					bindGameInfo();
				} else {
					handler.sendEmptyMessage(MSG_LOAD_FAIL);
				}
			}
			break;
			case MSG_LOAD_FAIL:
				hideLoading();
				// The fail view carries the retry listener set in initViews, which calls
				// loadGameData again.
				loadView.showFailView();
				Toast.makeText(this, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * DESC：点击返回、下载管理、下载、试玩
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.head_back: { //返回
				finish();
			}
			break;
			case R.id.head_right_image:
				HuangFileManagerActivity.startAtPage(TryPlayGameDetailActivity.this, 0);
				break;
			case R.id.download_lay:
				// The button only becomes visible after a successful bind, but a click during
				// loading would otherwise start a download with no data.
				if (gameInfo == null) {
					return;
				}
				startDownloadFromView(downloadLayout);
				break;
			case R.id.preInstall:
				try {
					//如果是第一次或者已经登录了，就可以试玩，否则提示登录
					if (TryPlayHelper.isFirstTryPlay(getApplicationContext()) || AppConstants.isLoggedIn()) {
						// The helper is created on the first try-play click and reused for later
						// clicks.
						if (preInstallHelper == null) {
							preInstallHelper = new TryPlayHelper(this);
						}
						preInstallHelper.loadEquipTerm(gameInfo);
					} else { //没有登录
						Logger.e(TAG, "非第一次玩且没有登录");
						DialogUtils.showTipDialog(TryPlayGameDetailActivity.this, getString(R.string.tryplay_more_times), null);
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//透明状态栏
		Window window = getWindow();
		// Together with the transparent title bar, this lets the cover image show behind the
		// status bar.
		window.setStatusBarColor(Color.TRANSPARENT);
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activtiy_tryplay_gamedetail);
		initData();
		initViews();
		// Must follow initViews, because showLoading does nothing while loadView is still null.
		loadGameData(gameId);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//游戏下载页面返回关闭页面
		if (requestCode == 105 && resultCode == RESULT_CLOSE) {
			try {
				// Passes the same result code and data on to this page's own caller before
				// closing.
				setResult(resultCode, data);
				finish();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// MobclickAgent.onPause here pairs with MobclickAgent.onResume in onResume, and isResumed
		// tracks whether the page is in the foreground.
		isResumed = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		isResumed = true;
	}
	

}
