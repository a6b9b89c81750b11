package com.pelvevik.autorun;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Static state that libraries keep for the life of the process. On a phone that is the app's life; here one
 * JVM runs every test, each with its own files and main looper, so a test that depends on it starts it afresh.
 */
public final class LibraryState {
    private LibraryState() {
    }

    /**
     * FileProvider keeps the roots of its paths (resolved once, against the directories of the test that first
     * used it); forget them so they are resolved against this test's directories.
     */
    public static void forgetFileProviderRoots() {
        ((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
    }

    /**
     * The default EventBus keeps the subscribers of earlier tests' screens and, when a main-thread event was still
     * queued as a test ended, a poster that waits forever for its dropped message: start with a new one.
     */
    public static void newEventBus() {
        set(EventBus.class, "defaultInstance", null);
    }

    private static Object get(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
