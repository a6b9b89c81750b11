/*
 * Flags at class load whether SurfaceTexture declares a no-argument release method, and holds a
 * shared log tag.
 */
package com.pelvevik.media.player.util;

public class utils {
    public static final String TAG = "IJKVR";

    public static final boolean HAS_RELEASE_SURFACE_TEXTURE = hasMethod("android.graphics.SurfaceTexture", "release");

    /**
     * Any Throwable, such as a missing class or a missing method, makes this return false.
     */
    private static boolean hasMethod(String clazz, String name, Class<?>... parameterTypes) {
        try {
            Class.forName(clazz).getDeclaredMethod(name, parameterTypes);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void log(String text) {
    }
}
