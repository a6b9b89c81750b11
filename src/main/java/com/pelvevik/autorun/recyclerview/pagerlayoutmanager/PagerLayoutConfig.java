package com.pelvevik.autorun.recyclerview.pagerlayoutmanager;

/**
 * Settings shared by the pager grid classes.
 */
public class PagerLayoutConfig {

    /** A fling past the last page goes on to the first page (and back from the first to the last). */
    private static boolean loopEnabled = false;

    private PagerLayoutConfig() {
    }

    public static void setLoopEnabled(boolean enabled) {
        loopEnabled = enabled;
    }

    public static boolean isLoopEnabled() {
        return loopEnabled;
    }
}
