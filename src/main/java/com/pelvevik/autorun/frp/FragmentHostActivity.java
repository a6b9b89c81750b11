package com.pelvevik.autorun.frp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.R;

/**
 * Shows one screen full size: the NPS window groups, the NPS clients and the paged box view, which are
 * not tabs of MainActivity. FrpBoxListFragment's top menu opens them here, the device list's try-play
 * cell the try-play games. The screen is shown to the user at once, as a pager does with its current page.
 */
public class FragmentHostActivity extends BaseSwipeBackActivity {
    private static final String KEY_FRAGMENT = "fragment";
    private static final String KEY_ARGS = "args";

    public static void start(Activity activity, Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(activity, FragmentHostActivity.class);
        intent.putExtra(KEY_FRAGMENT, fragmentClass.getName());
        intent.putExtra(KEY_ARGS, args);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frp_fragment_host);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Fragment fragment = Fragment.instantiate(this, intent.getStringExtra(KEY_FRAGMENT), intent.getBundleExtra(KEY_ARGS));
            fragment.setUserVisibleHint(true);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_host, fragment).commit();
        }
    }
}
