package com.pelvevik.autorun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import backend.AccountApi;
import backend.BackendServer;

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the payment and wallet tests: a logged-in user, a screen to start others from, list clicks. */
final class PayTests {
    private PayTests() {
    }

    /** A user of the backend stand-in, logged in on the app. */
    static AccountApi.User login(BackendServer backend, String account) {
        AccountApi.User user = backend.accounts.addUser(account, "123456");
        user.token = "tok" + user.uid;
        UserInfo info = new UserInfo();
        info.uid = user.uid;
        info.token = user.token;
        info.userName = account;
        AppConstants.setCurrentUser(info, account, "123456");
        return user;
    }

    /** Clears what the pay and share screens leave in the app's static state. */
    static void reset() {
        AppConstants.needRefresh = false;
        AppConstants.isDownloadRunning = false;
    }

    /** A plain screen that starts the one under test, as the app's own screens do. */
    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Waits until the adapter view (by id, in the screen or its shown fragment) has more than position rows. */
    static AdapterView<?> waitForRows(Screens screens, final Activity a, final int id, final int position) {
        final AdapterView<?>[] list = new AdapterView<?>[1];
        screens.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                list[0] = find(a, id);
                return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > position;
            }
        });
        assertNotNull("no list " + id, list[0]);
        assertTrue("list has no row " + position, list[0].getAdapter().getCount() > position);
        return list[0];
    }

    /** Clicks row position once the list has it. */
    static void clickRow(Screens screens, Activity a, int id, int position) {
        AdapterView<?> list = waitForRows(screens, a, id, position);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }

    /** The view with this id in a shown fragment of the screen, else in the screen. */
    static AdapterView<?> find(Activity a, int id) {
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f.getView() != null && f.isVisible() && f.getView().findViewById(id) != null) {
                    return (AdapterView<?>) f.getView().findViewById(id);
                }
            }
        }
        return (AdapterView<?>) a.findViewById(id);
    }

    /** True while the screen's latest dialog (a progress dialog, a confirm dialog) is up. */
    static boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }
}
