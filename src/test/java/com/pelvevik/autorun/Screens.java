package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.SettingsPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app's screens the way a user does: opens what the app starts, types, clicks, and lets the main
 * looper and the app's own threads (which call the backend stand-in for real) run, with a bounded wait.
 * It starts, and close() ends, with the app's static login state cleared; close() destroys what was opened.
 */
public class Screens {
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Starts as the app's process does: no one logged in and a new EventBus, whatever earlier tests left. */
    public Screens() {
        clearLogin();
        LibraryState.newEventBus();
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Opens the screen the app asked for with this intent. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Runs the app until it starts another screen; returns that intent. */
    public Intent next() {
        final Intent[] found = new Intent[1];
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                found[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // a runtime permission request is not a screen of the app
                while (found[0] != null && PERMISSION_REQUEST.equals(found[0].getAction())) {
                    found[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Runs the app until it starts the given screen and opens it. */
    public <T extends Activity> T next(Class<T> expected) throws ClassNotFoundException {
        Intent intent = next();
        assertNotNull("no screen was started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /** Starts the app with this account saved: the splash logs in and opens the main screen, shown at this tab. */
    public MainActivity loggedIn(String account, String password, int tab) throws ClassNotFoundException {
        UserInfo.saveCredentials(RuntimeEnvironment.getApplication(), account, password);
        SettingsPrefs.setFirstRunGuide(RuntimeEnvironment.getApplication(), false);
        start(WelcomeActivity.class, new Intent());
        MainActivity main = next(MainActivity.class);
        ((ViewGroup) main.findViewById(R.id.menu_layout)).getChildAt(tab).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        return main;
    }

    /** Runs the main looper (and its clock) while the app's threads work, until cond holds (10 s at most). */
    public boolean waitFor(BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets this much time pass on the main looper's clock (the login button, for one, takes one click a second). */
    public void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a toast with this text. */
    public void waitForToast(final String text) {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished and destroyed by the app
            }
        }
        clearLogin();
    }

    private static void clearLogin() {
        AppConstants.currentUser = null;
        UserInfo.cachedSession = null;
    }
}
