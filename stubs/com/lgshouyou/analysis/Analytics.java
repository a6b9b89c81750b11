// Stand-in for the com.lgshouyou.analysis statistics client, for which no library is served. No
// statistics server is reached: events are logged and the latest ones kept in memory.
package com.lgshouyou.analysis;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

    private static final String TAG = "Analytics";
    private static final int MAX_EVENTS = 200;

    private static Analytics instance;

    private final List<String> events = new ArrayList<String>();

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void onEvent(String name, String value) {
        synchronized (events) {
            if (events.size() >= MAX_EVENTS) {
                events.remove(0);
            }
            events.add(name + "=" + value);
        }
        Log.d(TAG, "event " + name + "=" + value);
    }

    public void trackEvent(String name, String value) {
        onEvent(name, value);
    }

    public void record(String name, String value) {
        onEvent(name, value);
    }

    public void logEvent(String name, String value) {
        onEvent(name, value);
    }
}
