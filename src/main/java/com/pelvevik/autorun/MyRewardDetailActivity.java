/*
 * Displays one set of reward figures taken from a PagedList passed in the launching intent. start
 * puts the object into the extra "info", and onCreate builds the header and then calls fillData,
 * which reads the same extra back. Four values fill the four text views, and when there is no
 * extra or it is null, each view shows "0".
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.autorun.bean.PagedList;
import com.umeng.analytics.MobclickAgent;

public class MyRewardDetailActivity extends BaseSwipeBackActivity {
    private static final String TAG = "MyRewardDetailActivity";
    private View backButton; // 返回键
    private TextView titleView;
    private TextView rightButton;

    private TextView invitedNum1View;
    private TextView invitedNum3View;
    private TextView voucherView;
    private TextView scoreView;

    /**
     * Stays null unless the intent carries the extra, which fillData uses to choose between real
     * values and the "0" placeholders.
     */
    private PagedList rewardInfo = null;

    // 初始化视图
    private void initViews() {
        try {
            backButton = findViewById(R.id.head_back);
            titleView = (TextView) findViewById(R.id.head_title);
            rightButton = (TextView) findViewById(R.id.head_button);

            invitedNum1View = (TextView) findViewById(R.id.invitedPeopleNum1);
            invitedNum3View = (TextView) findViewById(R.id.invitedPeopleNum3);
            voucherView = (TextView) findViewById(R.id.voucherValue);
            scoreView = (TextView) findViewById(R.id.scoreValue);

            titleView.setText(R.string.invite_awards3);

            rightButton.setVisibility(View.INVISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 跳转到该页面
    public static void start(Activity activity, PagedList info) {
        try {
            Intent intent = new Intent(activity, MyRewardDetailActivity.class);
            intent.putExtra("info", info);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 填充奖励内容
    private void fillData() {
        try {
            Intent intent = getIntent();
            // Without the extra, rewardInfo keeps its null default and the else branch fills every
            // view with "0".
            if (intent.hasExtra("info")) {
                rewardInfo = (PagedList) intent.getSerializableExtra("info");
            }
            if (rewardInfo != null) {
                // pageIndex goes through String.valueOf, while the other three fields are passed
                // to setText as they are.
                invitedNum1View.setText(String.valueOf(rewardInfo.pageIndex));
                invitedNum3View.setText(rewardInfo.title);
                voucherView.setText(rewardInfo.sortOrder);
                scoreView.setText(rewardInfo.total);
            } else {
                invitedNum1View.setText("0");
                invitedNum3View.setText("0");
                voucherView.setText("0");
                scoreView.setText("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_reward_detail);
        initViews();
        // fillData needs the views that initViews has just looked up, so the two calls must keep
        // this order.
        fillData();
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
