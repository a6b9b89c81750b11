/*
 * Shows the user's score history together with the user's name and current score value.
 * loadScoreData builds a signed request, fetches and parses it on a worker thread, and posts the
 * outcome as a Handler message. handleMessage, running on the main thread, puts the parsed list
 * into a ScoreDetailAdapter or shows the empty or failure state of CommonLoadAnimView. The worker
 * and the main thread share scoreList, which is written before the success message is sent.
 * onCreate must create the handler before initViews and loadScoreData, because both can reach it.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.ScoreDetailAdapter;
import com.pelvevik.autorun.bean.ScoreChangeInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the back button and the score-help link.
 */
public class MyScoreDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    private static final int MSG_LOAD_SUCCESS = 1;
    private static final int MSG_EMPTY = 2;
    private static final String TAG = MyScoreDetailActivity.class.getSimpleName();
    private static final int MSG_ERROR = 3;

    private View backButton; // 返回键
    private TextView titleView;
    private TextView rightButton;

    private TextView userNameView, scoreView, scoreHelpView;

    private CommonLoadAnimView loadAnimView;
    private ListView listView;
    private ScoreDetailAdapter adapter;
    private Handler handler;
    /**
     * Rebuilt on the worker thread for each successful response and read by the handler only after
     * MSG_LOAD_SUCCESS arrives.
     */
    private List<ScoreChangeInfo> scoreList;

    private void initHandler() {
        // The no-argument Handler binds to the looper of the creating thread, which is the main
        // thread because onCreate calls this method, so handleMessage can touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // A message can arrive after the screen is closed, since the worker thread is
                    // not cancelled, so it is dropped when the activity is already destroyed.
                    if (NetworkUtils.isActivityDestroyed(MyScoreDetailActivity.this)) {
                        return;
                    }
                    hideLoading();
                    switch (msg.what) {
                        case MSG_LOAD_SUCCESS:
                            // A 200 response with no usable entries still sends MSG_LOAD_SUCCESS,
                            // so the emptiness check here forwards it as MSG_EMPTY.
                            if (scoreList != null && scoreList.size() > 0) {
                                adapter = new ScoreDetailAdapter(getApplicationContext(), scoreList);
                                listView.setAdapter(adapter);
                                // The score header is refreshed after the list loads, alongside
                                // the queryMyScore call the worker makes before sending success.
                                updateUserScore();
                            } else {
                                handler.sendEmptyMessage(MSG_EMPTY);
                            }
                            break;
                        case MSG_ERROR:
                            loadAnimView.showFailView();
                            // Only the non-200 branch attaches text; network-level failures and
                            // exceptions send MSG_ERROR with no object, so no toast is shown for
                            // them.
                            if (msg.obj != null) {
                                Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case MSG_EMPTY:
                            loadAnimView.showEmpty();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void initViews() {
        try {
            titleView = (TextView) findViewById(R.id.head_title);
            backButton = findViewById(R.id.head_back); // 返回键
            rightButton = (TextView) findViewById(R.id.head_button);
            userNameView = (TextView) findViewById(R.id.userName);
            scoreView = (TextView) findViewById(R.id.scoreView);
            scoreHelpView = (TextView) findViewById(R.id.scoreHelp);
            listView = (ListView) findViewById(R.id.listView);
            loadAnimView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Retry reruns the whole load, including the network check.
            loadAnimView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadScoreData();
                }
            });

            titleView.setText(R.string.center_score_detail);
            rightButton.setVisibility(View.INVISIBLE);

            backButton.setOnClickListener(this);
            scoreHelpView.setOnClickListener(this);
            updateUserScore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加载积分明细数据
    private void loadScoreData() {
        // Offline, the user gets a toast and the failure view straight away, without starting a
        // thread.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_ERROR);
            return;
        }
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<>();
                    // The timestamp, uid and token are both encoded into the query and signed; the
                    // signature uses AppConstants.SIGN_SALT with "#" as the separator and is
                    // appended as _sign.
                    params.put("_ts", "" + System.currentTimeMillis());
                    params.put("uid", AppConstants.getCurrentUserAccount());
                    params.put("token", AppConstants.getCurrentUserName());
                    String query = NetworkUtils.buildQueryString(params, null);
                    String sign = NetworkUtils.sign(params, AppConstants.SIGN_SALT, "#");
                    String currentRequestUrl = AppConstants.getBaseUrl() + AppConstants.GET_SCORE_DETAIL_API + query + "&_sign=" + sign;
                    // the full url carries the user token, so only the endpoint is logged
                    Logger.debug(TAG, "get score change url=" + AppConstants.getBaseUrl() + AppConstants.GET_SCORE_DETAIL_API);
                    String respContent = NetworkUtils.decodeResponse(NetworkUtils.fetchString(currentRequestUrl));
                    Logger.debug(TAG, "get score change data=" + respContent);
                    if (!TextUtils.isEmpty(respContent)) {
                        JSONObject json = new JSONObject(respContent);
                        // getString throws if "code" is missing, which ends in the generic
                        // MSG_ERROR below.
                        String code = json.getString("code");
                        if ("200".equals(code)) {
                            // A fresh list is made for each successful response, so a retry
                            // replaces the old entries instead of adding to them.
                            scoreList = new ArrayList<>();
                            JSONArray arr = JsonUtils.getJSONArray("data", json);
                            if (arr != null && arr.length() > 0) {
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = (JSONObject) arr.opt(i);
                                    ScoreChangeInfo info = ScoreChangeInfo.parseScoreChange(TAG, obj);
                                    // Entries that parseScoreChange returns as null are skipped,
                                    // so the list can be shorter than the array.
                                    if (info != null) {
                                        scoreList.add(info);
                                    }
                                }
                            }
                            MyCenterFragment.queryMyScore(TAG);
                            handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                            return;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_ERROR;
                            msg.obj = getString(R.string.login_invalid);
                            handler.sendMessage(msg);
                            // Any code other than "200" is shown as the login-invalid message, and
                            // the code is then handed to UserInfo for the redirect decision.
                            UserInfo.redirectOnLoginCodeAlt(MyScoreDetailActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the response is empty or any step throws; both cases end in a plain
                // failure view.
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }).start();
    }

    public static void start(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, MyScoreDetailActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        if (loadAnimView != null) {
            loadAnimView.showLoading();
        }
    }

    private void hideLoading() {
        if (loadAnimView != null) {
            loadAnimView.hideLoading();
        }
    }

    /**
     * Without a current user, the name is cleared and the score shows "0". Otherwise the name
     * comes from MyCenterFragment.showUserName and the score from
     * AppConstants.getCurrentUserLevel(). It runs once during initViews and again after each
     * successful load.
     */
    private void updateUserScore() {
        try {
            if (AppConstants.currentUser == null) {
                userNameView.setText("");
                scoreView.setText("0");
            } else {
                MyCenterFragment.showUserName(userNameView);
                Logger.debug(TAG, "user score=" + AppConstants.getCurrentUserLevel());
                scoreView.setText(String.valueOf(AppConstants.getCurrentUserLevel()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.head_back:
                    finish();
                    break;
                case R.id.scoreHelp:
                    // Opens the score help page, the base URL plus SCORE_INDEX_PAGE, in
                    // WebViewActivity with the help title.
                    WebViewActivity.start(this, AppConstants.getBaseUrl() + AppConstants.SCORE_INDEX_PAGE, getString(R.string.score_detail_help));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_detail);
        // initHandler comes first because loadScoreData may send a message before any thread
        // starts.
        initHandler();
        initViews();
        loadScoreData();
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
