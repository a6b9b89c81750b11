/*
 * Shows a reward prompt described by a JSON string passed in the launching intent, and reports the
 * user's button choice to a server. start puts the JSON into the intent. onCreate parses it into a
 * RewardInfo and finishes at once if nothing was parsed; otherwise it inflates the layout, sizes
 * the scroll area and binds the title, text, optional picture, optional toggle option and up to
 * three buttons. A button tap runs submitReward, which sends a signed GET request on a worker
 * thread and posts the outcome to the main-thread handler. The handler dismisses the progress
 * dialog, toasts the server message or a fallback, and closes the screen in both cases.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.RewardInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardActivity extends Activity {

    private static final String TAG = "RewardActivity";

    /**
     * Intent extra key under which start stores the JSON string and parseIntentData reads it back.
     */
    private static final String EXTRA_DATA = "intent_data";

    private ImageView headImage;//头像
    private TextView titleView;//标题
    private ScrollView scrollView;
    private TextView contentView;//正文
    private View imageLayout;
    private ImageView imageView;//配图
    private ProgressBar progressBar;
    private LinearLayout radioLayout;
    private ImageView radioImage;
    private TextView radioText;
    private LinearLayout buttonLayout;
    /**
     * Children of buttonLay in layout order; slot i is bound to entry i of rewardInfo.buttons, so
     * the layout needs at least as many TextView children as buttons shown.
     */
    private TextView[] buttonViews;

    /**
     * Stays null unless parseIntentData gets far enough to create it; a null value makes onCreate
     * finish before any view is inflated.
     */
    private RewardInfo rewardInfo;
    /**
     * Opened by submitReward and dismissed by the handler when the server result arrives.
     */
    private AlertDialog loadingDialog;

    /**
     * Message codes the worker thread posts to handler; both lead to a toast followed by finish.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAILURE = 2;
    /**
     * Built in onCreate on the main thread, so the no-argument Handler constructor ties it to the
     * main looper and handleMessage may touch views.
     */
    private Handler handler;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The portrait lock is requested on every API level except Android 8.0 (O), and before
        // super.onCreate runs.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // The handler is built before anything else so it exists for any later submit; parsing
        // must come before initViews, which reads rewardInfo.hasHeadImage.
        initHandler();
        parseIntentData();
        // rewardInfo is null when the extra is missing, empty, or not valid JSON.
        if (rewardInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_reward);
        initViews();
        bindData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        if (handler != null) {
            // Dropping queued result messages keeps a late server reply from showing a toast or
            // calling finish after the screen is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initViews() {
        try {
            headImage = findViewById(R.id.headImage);
            titleView = findViewById(R.id.titleView);
            scrollView = findViewById(R.id.scrollView);
            contentView = findViewById(R.id.contentView);
            imageLayout = findViewById(R.id.imageLay);
            imageView = findViewById(R.id.imageView);
            progressBar = findViewById(R.id.progressBar);
            radioLayout = findViewById(R.id.radioLay);
            radioImage = findViewById(R.id.radioImage);
            radioText = findViewById(R.id.radioText);
            // The option starts unchecked; its selected state is the flag that submitReward later
            // sends as option 1 or 0.
            radioImage.setSelected(false);

            radioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere in the option row toggles the check image.
                    radioImage.setSelected(!radioImage.isSelected());
                }
            });

            buttonLayout = findViewById(R.id.buttonLay);
            int btnCount = buttonLayout.getChildCount();
            // The array size comes from the layout's child count, not from the number of buttons
            // in the JSON.
            buttonViews = new TextView[btnCount];
            collectButtonViews(btnCount);

            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // The scroll area gets two thirds of the screen height minus dp2px(200) with a head
            // image, or minus dp2px(70) without one; for example, 1920 px high with dp2px(200) =
            // 600 gives 1280 - 600 = 680.
            int screenHeight = metrics.heightPixels;
            ViewGroup.LayoutParams svParams = scrollView.getLayoutParams();
            int maxHeight = 0;
            if (rewardInfo.hasHeadImage()) {
                maxHeight = screenHeight * 2 / 3 - DensityUtils.dp2px(getApplicationContext(), 200);
            } else {
                maxHeight = screenHeight * 2 / 3 - DensityUtils.dp2px(getApplicationContext(), 70);
            }
            // On short screens the subtraction can reach zero or below, so a fixed dp2px(200)
            // height is used instead.
            if (maxHeight <= 0) {
                maxHeight = DensityUtils.dp2px(getApplicationContext(), 200);
            }
            svParams.height = maxHeight;
            scrollView.setLayoutParams(svParams);

        } catch (Exception e) {
            // Failures here are only printed; onCreate still calls bindData, which uses whatever
            // views were found.
            e.printStackTrace();
        }
    }

    private void collectButtonViews(int count) {
        try {
            for (int i = 0; i < count; i++) {
                // A child that is not a TextView throws ClassCastException, which ends the loop
                // and leaves the remaining slots null.
                TextView btnView = (TextView) buttonLayout.getChildAt(i);
                buttonViews[i] = btnView;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseIntentData() {
        try {
            Intent intent = getIntent();
            if (!intent.hasExtra(EXTRA_DATA)) {
                return;
            }
            String data = intent.getStringExtra(EXTRA_DATA);
            if (TextUtils.isEmpty(data)) {
                return;
            }
            // Malformed JSON throws here, before rewardInfo is assigned, so it stays null and
            // onCreate finishes.
            JSONObject jsonObject = new JSONObject(data);
            // From here on, an exception leaves a partly filled but non-null rewardInfo, which the
            // screen still shows.
            rewardInfo = new RewardInfo();
            rewardInfo.id = JsonUtils.getString("id", jsonObject);
            rewardInfo.headImg = JsonUtils.getString("headimg", jsonObject);
            rewardInfo.title = JsonUtils.getString("title", jsonObject);
            rewardInfo.content = JsonUtils.getString("content", jsonObject);
            rewardInfo.pic = JsonUtils.getString("pic", jsonObject);
            rewardInfo.option = JsonUtils.getString("option", jsonObject);
            // The report URL is read from the key respons_url exactly as spelled; submitReward
            // sends its request to this address.
            rewardInfo.responseUrl = JsonUtils.getString("respons_url", jsonObject);
            JSONArray btnArray = JsonUtils.getJsonArray("btn", jsonObject);
            // A missing or empty btn array leaves buttons unset.
            if (btnArray != null && btnArray.length() > 0) {
                List<RewardInfo.ButtonInfo> btnList = new ArrayList<>();
                for (int i = 0; i < btnArray.length(); i++) {
                    JSONObject itemObj = btnArray.optJSONObject(i);
                    String btnId = JsonUtils.getString("id", itemObj);
                    String btnText = JsonUtils.getString("text", itemObj);
                    // List order follows the JSON array, and bindData pairs entry i with button
                    // view i.
                    btnList.add(new RewardInfo.ButtonInfo(btnId, btnText));
                }
                rewardInfo.buttons = btnList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindData() {
        try {
            if (rewardInfo == null) {
                finish();
                return;
            }
            // Only visibility is toggled; nothing is loaded into headImage here.
            if (rewardInfo.hasHeadImage()) {
                headImage.setVisibility(View.VISIBLE);
            } else {
                headImage.setVisibility(View.GONE);
            }

            titleView.setText(rewardInfo.getTitle());
            contentView.setText(rewardInfo.getContent());

            // Without a picture, the image block is removed and the text gets a minimum height of
            // dp2px(100) instead.
            if (!rewardInfo.hasPic()) {
                imageLayout.setVisibility(View.GONE);
                contentView.setMinHeight(DensityUtils.dp2px(getApplicationContext(), 100));
            } else {
                imageLayout.setVisibility(View.VISIBLE);
                // With memory and disk caching off, each display fetches the picture again;
                // default_icon is shown for an empty URI or a failed load, and RGB_565 stores each
                // pixel in two bytes.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.default_icon)
                        .showImageOnFail(R.drawable.default_icon)
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // The progress bar is visible from the start of the load until any end callback,
                // whether completed, failed or cancelled.
                ImageLoader.getInstance().displayImage(rewardInfo.pic, imageView, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            // The option row appears only when there is option text, and that text becomes its
            // label.
            if (!rewardInfo.hasOption()) {
                radioLayout.setVisibility(View.GONE);
            } else {
                radioLayout.setVisibility(View.VISIBLE);
                radioText.setText(rewardInfo.option);
            }

            // At most three buttons are shown; five entries in the JSON still give btnSize 3.
            int btnSize = rewardInfo.getButtonCount();
            if (btnSize > 3) {
                btnSize = 3;
            }
            Logger.debug(TAG, "button num=" + btnSize);
            if (btnSize > 0) {
                if (btnSize > 1) {
                    //按钮数大于1且不超过3
                    int itemWidth = DensityUtils.dp2px(RewardActivity.this, 80);
                    int validWidth = DensityUtils.dp2px(RewardActivity.this, 270);
                    // The gap spreads the leftover width evenly between the buttons. For example,
                    // if dp2px returns 160 for 80 and 540 for 270, three buttons give (540 - 480)
                    // / 2 = 30 px, and two give (540 - 320) / 1 = 220 px.
                    int interval = (validWidth - itemWidth * btnSize) / (btnSize - 1);
                    Logger.debug(TAG, "childWidth=" + itemWidth + ", margin=" + interval);

                    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                    for (int i = 0; i < btnSize; i++) {
                        final int position = i;
                        TextView btn = buttonViews[i];
                        LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                        btnParams.width = itemWidth;
                        // Only buttons after the first get the gap as a left margin, so the row
                        // starts flush.
                        if (i >= 1) {
                            btnParams.leftMargin = interval;
                        }
                        RewardInfo.ButtonInfo btnInfo = rewardInfo.buttons.get(i);
                        btn.setText(btnInfo.text);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The captured position and ButtonInfo tie each view to its own
                                // JSON entry; only the button id reaches the request.
                                submitReward(position, btnInfo);
                            }
                        });
                        btn.setVisibility(View.VISIBLE);
                    }
                } else {
                    //按钮数等于1
                    buttonLayout.setOrientation(LinearLayout.VERTICAL);
                    // A single button uses the first child slot, dp2px(100) wide and centred
                    // horizontally in a vertical layout.
                    TextView btn = buttonViews[0];
                    LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
                    btnParams.width = DensityUtils.dp2px(RewardActivity.this, 100);
                    btnParams.gravity = Gravity.CENTER_HORIZONTAL;
                    RewardInfo.ButtonInfo btnInfo = rewardInfo.buttons.get(0);
                    btn.setText(btnInfo.text);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitReward(0, btnInfo);
                        }
                    });
                    btn.setVisibility(View.VISIBLE);
                }

            } else {
                // With no buttons, the whole row is hidden and the screen offers no way to report.
                buttonLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitReward(int index, final RewardInfo.ButtonInfo btnInfo) {
        try {
            // Without a network, only a toast is shown; no dialog is opened and no thread is
            // started.
            if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            loadingDialog = DialogUtils.showProgress(RewardActivity.this, R.string.deal_with_ing);

            // The toggle state is read here on the main thread, before the worker starts, so later
            // taps do not change what is sent.
            final int option = radioImage.isSelected() ? 1 : 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<>();
                        // The millisecond timestamp is sent as _ts and is also part of the signed
                        // parameters.
                        String ts = "" + System.currentTimeMillis();
                        params.put("_ts", ts);
                        params.put("id", AppConstants.getCurrentUserAccount());
                        params.put("token", AppConstants.getCurrentUserName());
                        params.put("spid", AppConstants.getChannelId(getApplicationContext()));
                        params.put("btnid", btnInfo.id);
                        params.put("option", String.valueOf(option));

                        String query = NetworkUtils.buildQueryString(params, null);
                        // The signature is computed over the same parameter map with the salt and
                        // "#" as arguments; _sign itself is not in the map and is appended after
                        // the query.
                        String sign = NetworkUtils.buildSign(params, AppConstants.SIGN_SALT, "#");
                        String url = rewardInfo.responseUrl + "?" + query + "&_sign=" + sign;
                        //不记录带token的参数
                        Logger.debug(TAG, "report reward url=" + rewardInfo.responseUrl);

                        // The raw response goes through decryptResponse before it is parsed as
                        // JSON.
                        String res = NetworkUtils.httpGet(url);
                        res = NetworkUtils.decryptResponse(res);
                        Logger.debug(TAG, "report reward data=" + res);

                        // An empty response, or an exception anywhere above, falls through to the
                        // generic failure message at the end.
                        if (!TextUtils.isEmpty(res)) {
                            JSONObject jsonObject = new JSONObject(res);
                            String code = JsonUtils.getString("code", jsonObject);
                            // The code is compared as the string "200". getString throws when msg
                            // is absent, so a reply without msg ends in the generic failure
                            // instead of this branch.
                            if ("200".equals(code)) {
                                //上报成功
                                String tips = jsonObject.getString("msg");
                                Message success = handler.obtainMessage();
                                success.what = MSG_SUCCESS;
                                success.obj = tips;
                                handler.sendMessage(success);
                            } else {
                                String tips = jsonObject.getString("msg");
                                //上报失败
                                Message failure = handler.obtainMessage();
                                failure.what = MSG_FAILURE;
                                failure.obj = tips;
                                handler.sendMessage(failure);
                                // Runs after the failure message is queued, passing the server's
                                // code on for handling.
                                UserInfo.redirectOnLoginCodeAlt(RewardActivity.this, code);//处理异常code
                            }
                            // Returning here stops the generic failure message below from being
                            // sent a second time.
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(TAG, e);
                    }
                    //上报失败
                    handler.sendEmptyMessage(MSG_FAILURE);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Results that arrive after the screen has finished are dropped without
                    // touching the dialog or views.
                    if (NetworkUtils.isActivityFinished(RewardActivity.this)) {
                        Logger.debug(TAG, "Activity finished");
                        return;
                    }
                    // The progress dialog is dismissed before either result is shown.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    switch (msg.what) {
                        case MSG_SUCCESS: {
                            Toast toast = null;
                            // A null or empty server message falls back to the deal_with_succ
                            // string.
                            if (msg.obj == null) {
                                toast = Toast.makeText(getApplicationContext(), R.string.deal_with_succ, Toast.LENGTH_SHORT);
                            } else {
                                String data = (String) msg.obj;
                                if (TextUtils.isEmpty(data)) {
                                    toast = Toast.makeText(getApplicationContext(), R.string.deal_with_succ, Toast.LENGTH_SHORT);
                                } else {
                                    toast = Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT);
                                }
                            }
                            toast.show();
                            // The screen closes after a success toast.
                            finish();
                        }
                        break;
                        case MSG_FAILURE: {
                            Toast toast = null;
                            if (msg.obj == null) {
                                toast = Toast.makeText(getApplicationContext(), R.string.deal_with_fail, Toast.LENGTH_SHORT);
                            } else {
                                String data = (String) msg.obj;
                                if (TextUtils.isEmpty(data)) {
                                    toast = Toast.makeText(getApplicationContext(), R.string.deal_with_fail, Toast.LENGTH_SHORT);
                                } else {
                                    toast = Toast.makeText(getApplicationContext(), data, Toast.LENGTH_SHORT);
                                }
                            }
                            toast.show();
                            // The screen also closes after a failure, so each screen sends at most
                            // one report that gets an answer.
                            finish();
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // The analytics session is paused here and resumed in onResume, so the two calls stay
        // paired.
        MobclickAgent.onPause(this);
        Logger.debug(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        Logger.debug(TAG, "onResume");
    }

    /**
     * 启动本页面
     *
     * @param activity
     * @param data     JSON字符串
     */
    public static void start(Activity activity, String data) {
        // Launch helper: the JSON string is passed unchanged as the intent extra, and a failed
        // start is only printed.
        try {
            Intent intent = new Intent(activity, RewardActivity.class);
            intent.putExtra(EXTRA_DATA, data);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
