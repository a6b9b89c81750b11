/*
 * Shows the detail page for one game whose id arrives in the launching intent, fetched from the
 * server on a background thread. onCreate runs initData, then initViews, then loadGame, in that
 * order, because loadGame reads the gameId set by initData and drives the load view found by
 * initViews. The worker thread fills gameInfo and recommendList through parseResponse and then
 * posts a success or failure code to the handler; handleMessage binds the data into the views or
 * shows the retry view. The download and pre-install buttons open a GamePlatformDialog, and the
 * download path either starts, installs or launches the chosen platform's package. The title bar
 * fades in as the scroll view scrolls.
 */
package com.pelvevik.autorun.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.ImageListDetailActivity;
import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.GamePlatformDialog;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.fragment.GameFragment;
import com.pelvevik.autorun.game.adapter.GameListAdapter2;
import com.pelvevik.autorun.tools.DensityUtils;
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.WeakHandler;
import app.callbacks.MessageListener;
import app.download.AppInfo;

public class GameDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageListener
{
    private static final String TAG = GameDetailActivity.class.getSimpleName();
    
    /**
     * Written by the loader thread in parseResponse and read afterwards by the UI code; it stays
     * null until a response with code "200" and exactly one game entry has been parsed.
     */
    private AppInfo gameInfo = null;
    private List<AppInfo> recommendList; //推荐游戏
    
    private Intent intent;
    private String gameId, shortName;
    private DisplayImageOptions iconOptions, imageOptions;
    /**
     * Number of placeholder screenshot slots drawn when the game has no screenshot URLs, so the
     * image strip is never empty.
     */
    private final int defaultImageCount = 4;
    
    private static final int MSG_LOAD_SUCCESS = 101;
    private static final int MSG_LOAD_FAILED = 102;
    /**
     * Result code that, returned from a child started with request code 105, makes this page pass
     * the same result back and close (see onActivityResult).
     */
    private static final int RESULT_CODE_EXIT = 103;
    /**
     * Built with this activity as its MessageListener, so the load result codes posted from the
     * worker thread reach handleMessage.
     */
    private Handler handler = new WeakHandler(this);
    
    private View titleLayout;
    private View backButton;
    private TextView titleText;
    private View rightIconLayout;
    private ImageView rightIcon;
    private LinearLayout topItem;
    private ImageView gameIcon;
    private TextView gameName;
    private TextView downloadNum;
    private TextView size;
    private RatingBar ratingBar;
    private MyScrollView scrollView;
    private LinearLayout imageList;
    private TextView description;
    private TextView downloadButton;
    private TextView preInstallButton;
    private CommonLoadAnimView loadView;
    
    /**
     * True between onResume and onPause, i.e. while this page is in the foreground.
     */
    private boolean resumed = false;
    
    private final String keyPrefix = "gamedetail_";
    
    /**
     * Opens the platform picker; the chosen AppInfo is matched against any existing download task,
     * looked up by the id with the package prefix added. With no task a new download starts, and
     * the anchor's on-screen position and size are passed along so the download can be animated
     * from the button. With a task, an installed package is launched, a finished download is
     * installed, and anything else only shows a "downloading" toast.
     */
    private void showDownloadMenu(final View anchor)
    {
        try
        {
            GamePlatformDialog dialog = new GamePlatformDialog(this);
            dialog.setListener(new GamePlatformDialog.PlatformClickListener()
            {
                @Override
                public void onPlatformClick(View view, AppInfo appInfo)
                {
                    try
                    {
                        DownLoadTask task = GameFragment.findDownloadTask(getApplicationContext(),
                                AppInfo.addPackPrefix(appInfo.id));
                        // The found task (or null) is stored on the AppInfo so the download code
                        // below works with the same task state the dialog was matched against.
                        appInfo.downloadTask = task;
                        if (task == null)
                        {
                            // getLocationOnScreen fills x at index 0 and y at index 1; the width
                            // and height follow in the same order in the second array.
                            int[] location = new int[2];
                            anchor.getLocationOnScreen(location);
                            int[] size = new int[]
                                    { anchor.getWidth(), anchor.getHeight() };
                            GameListAdapter2.startDownloadWithView(getApplicationContext(), appInfo,
                                    anchor, adapterListener, true, location, size);
                        }
                        else
                        {
                            if (NetworkUtils.isAppInstalled(getApplicationContext(),
                                    task.gamepack))
                            {
                                NetworkUtils.launchApp(getApplicationContext(), task.gamepack);
                            }
                            else
                            {
                                // state 8: download finished, ready to install
                                if (8 == task.state)
                                {
                                    task.install(getApplicationContext());
                                }
                                else
                                {
                                    Toast.makeText(getApplicationContext(), R.string.downloading,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            // The dialog title uses getDisplayName, which needs gameInfo when no short name came
            // in the intent; onClick only calls this after gameInfo is set.
            dialog.show(getDisplayName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the loading animation, then queries the server off the main thread, since ServerApi
     * performs network work. The id is sent as a one-element JSON array, e.g. id "123" becomes
     * ["123"]. Success is only reported when parseResponse leaves gameInfo non-null; a null
     * response, a parse miss or any exception all fall through to the single MSG_LOAD_FAILED send
     * at the end.
     */
    private void loadGame(final String gameId)
    {
        try
        {
            showLoading();
            new Thread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    try
                    {
                        JSONArray array = new JSONArray();
                        array.put(gameId);
                        Logger.e(TAG, "search id=" + array.toString());
                        String data = ServerApi.getGameInfo(array.toString(),
                                getApplicationContext());
                        Logger.e(TAG, "data=" + data);
                        if (data != null)
                        {
                            parseResponse(data);
                            if (gameInfo != null)
                            {
                                Logger.e(TAG, "gameInfo != null");
                                handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                                // Returning here keeps the failure message below from also being
                                // sent after a success.
                                return;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
            }).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    // Fades the title bar in while the content scrolls up
    private void updateTitleBar()
    {
        try
        {
            int scrollY = scrollView.getScrollY();
            int t = DensityUtils.dp2px(getApplicationContext(), 80);
            // Past 2*t scrollY is held at 2*t. Alpha is already clamped to 255 from t onward, so
            // the bar ends fully opaque with the title shown.
            if (scrollY > t * 2)
            {
                scrollY = t * 2;
            }
            
            float r = scrollY * 1.0f / t;
            int a = (int) (255 * r);
            // Guards against negative scroll values, which would otherwise give a negative alpha
            // for Color.argb.
            if (a < 0)
            {
                a = 0;
            }
            if (a > 255)
            {
                a = 255;
            }
            int color = Color.argb(a, 255, 255, 255);
            titleLayout.setBackgroundColor(color);
            titleText.setText(scrollY >= t / 2 ? getDisplayName() : "");
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the image options for the icon and the screenshots (placeholder on loading, empty URI
     * and failure, disk cache only, RGB_565 bitmaps to halve memory per pixel), then reads the
     * launch extras. gameId is required by loadGame; sName is optional and, when present,
     * overrides the server's short name in getDisplayName.
     */
    private void initData()
    {
        try
        {
            iconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_icon)
                    .showImageForEmptyUri(R.drawable.default_icon)
                    .showImageOnFail(R.drawable.default_icon)
                    .showImageOnLoading(R.drawable.default_icon).cacheInMemory(false)
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
            
            imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_icon)
                    .showImageForEmptyUri(R.drawable.default_icon)
                    .showImageOnFail(R.drawable.default_icon).cacheInMemory(false).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            
            intent = getIntent();
            gameId = intent.getStringExtra("gameId");
            if (intent.hasExtra("sName"))
            {
                shortName = intent.getStringExtra("sName");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Looks up every view and wires the listeners; must run before loadGame so showLoading and the
     * retry listener have a load view to work with.
     */
    private void initViews()
    {
        try
        {
            titleLayout = findViewById(R.id.titleLay);
            backButton = findViewById(R.id.head_back);
            titleText = (TextView) findViewById(R.id.head_title);
            rightIconLayout = findViewById(R.id.head_right_image);
            rightIcon = (ImageView) findViewById(R.id.head_right_imageview);
            topItem = (LinearLayout) findViewById(R.id.top_item);
            gameIcon = (ImageView) findViewById(R.id.gameIcon);
            gameName = (TextView) findViewById(R.id.gameName);
            downloadNum = (TextView) findViewById(R.id.gamedetail_downNum);
            size = (TextView) findViewById(R.id.gamedetail_size);
            ratingBar = (RatingBar) findViewById(R.id.ratingBar);
            scrollView = (MyScrollView) findViewById(R.id.scrollView);
            imageList = (LinearLayout) findViewById(R.id.imageList);
            description = (TextView) findViewById(R.id.gamedetail_text);
            downloadButton = (TextView) findViewById(R.id.download_lay);
            preInstallButton = (TextView) findViewById(R.id.preInstall);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            
            // Retry re-runs the whole load for the same gameId read in initData.
            loadView.setRetryListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    loadGame(gameId);
                }
            });
            
            backButton.setOnClickListener(this);
            rightIcon.setImageResource(R.drawable.fragment_game_top_head_download_img);
            // When downloads may not be shown the right icon is made INVISIBLE rather than GONE,
            // so it keeps its space in the title bar and gets no click listener.
            if (AppConfig.canShowDownload())
            {
                rightIconLayout.setVisibility(View.VISIBLE);
                rightIconLayout.setOnClickListener(this);
            }
            else
            {
                rightIconLayout.setVisibility(View.INVISIBLE);
            }
            downloadButton.setOnClickListener(this);
            preInstallButton.setOnClickListener(this);
            
            // The title bar starts fully transparent, which matches what updateTitleBar computes
            // for scrollY 0.
            int color = Color.argb(0, 255, 255, 255);
            titleLayout.setBackgroundColor(color);
            
            scrollView.setScrollListener(new MyScrollView.OnScrollChangedListener()
            {
                
                @Override
                public void onScrollChanged2()
                {
                    updateTitleBar();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills gameInfo only when the JSON has code "200" and its "data" array holds exactly one
     * game; any other code or count leaves gameInfo as it was. Screenshot URLs from "imgs" are
     * copied into a fresh list, which is empty when "imgs" is missing. Recommended games from
     * "recom" are parsed in their own try, so a missing or bad "recom" only sets recommendList to
     * null and keeps the game itself. Any exception in the outer block, including one raised while
     * filling screenshots, sets gameInfo to null so the loader reports failure.
     */
    private void parseResponse(String data)
    {
        JSONObject json = null;
        JSONArray array = null;
        JSONObject jObj = null;
        try
        {
            json = new JSONObject(data);
            String code = json.getString("code");
            if ("200".equals(code))
            {
                array = JsonUtils.getJSONArray("data", json);
                if (array != null)
                {
                    if (array.length() == 1)
                    {
                        // 获取一个游戏信息
                        jObj = (JSONObject) array.opt(0);
                        gameInfo = AppInfo.fromJson(TAG, jObj);
                        JSONArray imagesArray = JsonUtils.getJSONArray("imgs", jObj);
                        gameInfo.screenshots = new ArrayList<String>();
                        for (int i = 0; imagesArray != null && i < imagesArray.length(); i++)
                        {
                            String url = imagesArray.get(i).toString();
                            gameInfo.screenshots.add(url);
                        }
                        
                        // 解析推荐游戏
                        try
                        {
                            JSONArray recommendArray = jObj.getJSONArray("recom");
                            AppInfo appInfo = null;
                            recommendList = new ArrayList<AppInfo>();
                            JSONObject obj = null;
                            for (int i = 0; i < recommendArray.length(); i++)
                            {
                                obj = (JSONObject) recommendArray.opt(i);
                                appInfo = new AppInfo();
                                appInfo.id = JsonUtils.getString("id", obj);
                                appInfo.name = JsonUtils.getString("name", obj);
                                appInfo.shortName = JsonUtils.getString("sname", obj);
                                appInfo.iconUrl = JsonUtils.getString("icon", obj);
                                appInfo.downloadUrl = JsonUtils.getString("down_url", obj);
                                appInfo.description = JsonUtils.getString("des", obj);
                                appInfo.packageSize = JsonUtils.getString("bsize", obj);
                                // displayName and shortName are both taken from "sname" for
                                // recommended entries.
                                appInfo.displayName = JsonUtils.getString("sname", obj);
                                appInfo.downloadCount = JsonUtils.getString("down_num", obj);
                                appInfo.versionTag = JsonUtils.getString("v_tag", obj);
                                appInfo.score = JsonUtils.getString("g_score", obj);
                                recommendList.add(appInfo);
                            }
                        }
                        catch (Exception e)
                        {
                            recommendList = null;
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            gameInfo = null;
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the horizontal screenshot strip: one ImageView per screenshot URL, or
     * defaultImageCount placeholders when the list is empty. Each view starts at a fixed 101×180
     * dp; the first has only a 5 dp right margin and the rest 5 dp on both sides, so neighbouring
     * images end up 10 dp apart. Placeholders get an empty URL, which imageOptions turns into the
     * default icon.
     */
    private void populateImages()
    {
        try
        {
            int count = defaultImageCount;
            if (gameInfo != null && gameInfo.screenshots.size() > 0)
            {
                count = gameInfo.screenshots.size();
            }
            
            LinearLayout.LayoutParams params = null;
            
            // Clearing old children keeps a repeated bind from appending a second set of images.
            if (imageList.getChildCount() > 0)
            {
                imageList.removeAllViews();
            }
            
            for (int i = 0; i < count; i++)
            {
                final ImageView imageView = new ImageView(this);
                params = new LinearLayout.LayoutParams(DensityUtils.dp2px(this, 101),
                        DensityUtils.dp2px(this, 180));
                if (i == 0)
                {
                    params.setMargins(0, 0, DensityUtils.dp2px(this, 5), 0);
                }
                else
                {
                    params.setMargins(DensityUtils.dp2px(this, 5), 0, DensityUtils.dp2px(this, 5), 0);
                }
                
                imageView.setLayoutParams(params);
                
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                String url = "";
                if (gameInfo.screenshots != null && i < gameInfo.screenshots.size())
                {
                    url = gameInfo.screenshots.get(i);
                }
                ImageLoader.getInstance().displayImage(url, imageView, imageOptions,
                        new ImageLoadingListener()
                        {
                            
                            @Override
                            public void onLoadingStarted(String arg0, View arg1)
                            {
                                
                            }
                            
                            @Override
                            public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
                            {
                                
                            }
                            
                            @Override
                            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2)
                            {
                                // Once a real bitmap has loaded, the fixed placeholder size is
                                // replaced by wrap_content so the screenshot's own size decides
                                // the view size; failed or empty loads keep the 101×180 dp box.
                                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                params2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                                params2.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                imageView.setLayoutParams(params2);
                            }
                            
                            @Override
                            public void onLoadingCancelled(String arg0, View arg1)
                            {
                                
                            }
                        });
                
                // Captured copy of the loop index so each click listener opens the viewer at its
                // own screenshot.
                final int position = i;
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Placeholder images have no screenshot behind them, so clicks on them
                            // do nothing.
                            if (gameInfo.screenshots == null)
                                return;
                            if (gameInfo.screenshots.size() <= 0)
                                return;
                            ImageListDetailActivity.start(GameDetailActivity.this,
                                    gameInfo.screenshots, position);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                imageList.addView(imageView);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Records a "game_detail" analytics event with the id, then starts the page for a result with
     * request code 105, the same code onActivityResult checks when passing an exit result upward.
     * sName is only added when non-null, so initData leaves shortName unset otherwise.
     */
    public static void launch(Activity activity, String gameId, String shortName)
    {
        try
        {
            Analytics.getInstance().onEvent("game_detail", gameId);
            Intent intent = new Intent(activity, GameDetailActivity.class);
            intent.putExtra("gameId", gameId);
            if (shortName != null)
            {
                intent.putExtra("sName", shortName);
            }
            activity.startActivityForResult(intent, 105);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Shortcut that opens the detail page from an existing AppInfo using its id and short name.
     */
    public static void launchWithInfo(Activity activity, AppInfo info)
    {
        launch(activity, info.id, info.shortName);
    }
    
    /**
     * Null checks keep these helpers harmless if called before initViews has found the load view.
     */
    private void showLoading()
    {
        if (loadView != null)
        {
            loadView.showLoading();
        }
    }
    
    private void hideLoading()
    {
        if (loadView != null)
        {
            loadView.hideLoading();
        }
    }
    
    /**
     * The download button follows the same rule in both branches: visible only when the game has a
     * download URL and downloads may be shown. Only the subscription state decides the pre-install
     * button, which appears just for subscribed games.
     */
    private void updateButtons()
    {
        try
        {
            if (gameInfo.isSubscribed())
            {
                if (!TextUtils.isEmpty(gameInfo.downloadUrl) && AppConfig.canShowDownload())
                {
                    downloadButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    downloadButton.setVisibility(View.GONE);
                }
                preInstallButton.setVisibility(View.VISIBLE);
            }
            else
            {
                if (!TextUtils.isEmpty(gameInfo.downloadUrl) && AppConfig.canShowDownload())
                {
                    downloadButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    downloadButton.setVisibility(View.GONE);
                }
                preInstallButton.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Called on the main thread after a successful load. It shows the scroll view, fills name,
     * download count, size and description, and sets the rating bar from the score string
     * truncated to an integer, e.g. "4.7" gives progress 4 and an empty score gives 0. It then
     * rebuilds the screenshots and the buttons.
     */
    private void bindGameInfo()
    {
        try
        {
            scrollView.setVisibility(View.VISIBLE);
            gameName.setText(getDisplayName());
            String des = String.format(getString(R.string.game_download_num_des),
                    gameInfo.downloadCount);
            downloadNum.setText(des);
            // 设置游戏大小
            GameListAdapter2.setFileSize(getApplicationContext(), size, gameInfo);
            description.setText(gameInfo.description);
            if (!TextUtils.isEmpty(gameInfo.score))
            {
                int s = (int) Float.parseFloat(gameInfo.score);
                ratingBar.setProgress(s);
            }
            else
            {
                ratingBar.setProgress(0);
            }
            ImageLoader.getInstance()
                    .displayImage(gameInfo.iconUrl, gameIcon, iconOptions);
            populateImages();
            updateButtons();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Prefers the short name passed in the launch intent; without one it reads gameInfo.shortName,
     * so callers must not reach this before gameInfo is set unless the intent carried a name.
     */
    public String getDisplayName()
    {
        if (!TextUtils.isEmpty(shortName))
        {
            return shortName;
        }
        else
        {
            return gameInfo.shortName;
        }
    }
    
    @Override
    public void handleMessage(Message msg)
    {
        try
        {
            switch (msg.what)
            {
                case MSG_LOAD_SUCCESS:
                {
                    hideLoading();
                    if (gameInfo != null)
                    {
                        bindGameInfo();
                    }
                    else
                    {
                        handler.sendEmptyMessage(MSG_LOAD_FAILED);
                    }
                    break;
                }
                case MSG_LOAD_FAILED:
                {
                    hideLoading();
                    loadView.showFailView();
                    Toast.makeText(GameDetailActivity.this, R.string.load_data_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass the exit result on to the caller and close
        if (requestCode == 105)
        {
            if (resultCode == RESULT_CODE_EXIT)
            {
                try
                {
                    setResult(resultCode, data);
                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.download_lay:
                {
                    if (gameInfo == null)
                        return;
                    showDownloadMenu(downloadButton);
                    break;
                }
                case R.id.head_back:
                {
                    finish();
                    break;
                }
                case R.id.head_right_image:
                {
                    HuangFileManagerActivity.startAtPage(GameDetailActivity.this, 0);
                    break;
                }
                case R.id.preInstall:
                {
                    if (!AppConstants.isLoggedIn())
                    {
                        LoginActivity.launch(GameDetailActivity.this, false);
                        return;
                    }
                    GamePlatformDialog dialog = new GamePlatformDialog(GameDetailActivity.this);
                    dialog.showWithOptions(getDisplayName(), true,gameInfo.subscription);
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The order initData, initViews, loadGame is required: the load needs the gameId from the
     * intent and the load view from the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamedetail);
        initData();
        initViews();
        loadGame(gameId);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        // resumed is cleared after the analytics pause call, mirroring onResume, so it tracks
        // whether the page is in the foreground.
        super.onPause();
        MobclickAgent.onPause(this);
        resumed = false;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        resumed = true;
    }
    
    /**
     * Passed to GameListAdapter2 when a download starts from the dialog. onPrepare shows a
     * transparent loading overlay while the download is set up, and onTaskCreated hides it again
     * once the task exists; onStarted is left empty, so the icon position and size it receives go
     * unused here.
     */
    private GameListAdapter2.DownloadProgressListener adapterListener = new GameListAdapter2.DownloadProgressListener()
    {
        @Override
        public void onTaskCreated()
        {
            if (loadView != null)
            {
                loadView.hideLoading();
            }
        }
        
        @Override
        public void onStarted(AppInfo appInfo, int[] iconToLogoLocation,
                int[] fromLayoutSize)
        {
        }
        
        @Override
        public void onPrepare()
        {
            if (loadView != null)
            {
                loadView.showLoadingTransparent(true);
            }
        }
    };
}
