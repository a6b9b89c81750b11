/*
 * Hosts a QuestionFragment as the only content of the swipe-back screen. Back presses are passed
 * to that fragment instead of closing the activity. Umeng session tracking is paired in onPause
 * and onResume.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelvevik.autorun.fragment.QuestionFragment;
import com.umeng.analytics.MobclickAgent;

public class QuestionActivity extends BaseSwipeBackActivity {
    private final static String TAG = "QuestionActivity";

    private QuestionFragment fragment;
    private FragmentManager fragmentManager;

    private void addFragment() {
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment = new QuestionFragment();
        // replace removes anything already in contentLay, so calling this again in a later
        // onCreate still leaves one fragment.
        transaction.replace(R.id.contentLay, fragment);
        transaction.commit();
    }

    public static void start(Activity activity) {
        try {
            Intent intent = new Intent(activity, QuestionActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the default back handling never runs here. If
        // the fragment is null, pressing back does nothing.
        if (fragment != null) {
            fragment.handleBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_layout);
        addFragment();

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
