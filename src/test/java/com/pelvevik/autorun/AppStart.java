package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app the way a phone does (the launcher activity, WelcomeActivity) against the backend
 * stand-in on this machine, follows the screens it opens and prints what each shows.
 * Run: see README ("Start the app"). Not a test: surefire does not pick this name up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer();
        System.out.println("backend stand-in: " + backend.start());
        backend.accounts.addUser("demo", "123456");
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        for (int i = 0; i < 5 && screen != null; i++) {
            print(screen);
            Intent next = null;
            for (int t = 0; t < 80 && next == null; t++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
                next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            System.out.println("-> opens " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(cls, next).setup().get();
        }
        backend.stop();
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        walk(a.getWindow().getDecorView(), "  ");
    }

    private static void walk(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), indent);
            }
        }
    }
}
