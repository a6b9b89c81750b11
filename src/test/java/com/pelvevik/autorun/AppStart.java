package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a phone does (the launcher activity, WelcomeActivity) against the backend
 * stand-in on this machine, goes from the first-run guide to the login screen, logs in and prints what
 * each screen shows.
 * Run: see README ("Start the app"). Not a test: surefire does not pick this name up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String ACCOUNT = "13800000000";
    static final String PASSWORD = "123456";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer();
        System.out.println("backend stand-in: " + backend.start());
        backend.accounts.addUser(ACCOUNT, PASSWORD);
        Screens screens = new Screens();
        print(screens.start(WelcomeActivity.class, new Intent()));
        // a first run: the splash opens the guide, whose pages lead to the login screen
        Activity guide = screens.next(WelcomeGuideActivity.class);
        print(guide);
        System.out.println("-> guide: go to login");
        Screens.click(guide, R.id.goLogin);
        Activity login = screens.next(LoginActivity.class);
        print(login);
        System.out.println("-> log in as " + ACCOUNT + " / " + PASSWORD);
        Screens.type(login, R.id.numberInput, ACCOUNT);
        Screens.type(login, R.id.pwdInput, PASSWORD);
        Screens.click(login, R.id.login);
        Activity main = screens.next(MainActivity.class);
        screens.idle(3000);
        print(main);
        screens.close();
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
