/*
 * Reads and writes SharedPreferences in two ways: typed put and get pairs on the app's default
 * preferences file, and Object-typed put and get plus contains, remove, clear and getAll on a
 * named private file. The typed setters use apply, which writes in the background and returns
 * nothing, while every named-file write uses commit and reports whether it succeeded. A value
 * written through put must be read back with a default of the same type, because get chooses the
 * getter from the default value's class.
 */
package com.pelvevik.autorun.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences 工具。三参数的方法读写默认配置文件，带 fileName 的方法读写指定文件。
 * get/getValue 按默认值的类型取值。
 */
public class PrefUtils {

    /**
     * The default file is separate from any named file, so a key written here is not seen by the
     * fileName methods.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences prefs(Context context, String fileName) {
        // MODE_PRIVATE keeps the file to this app; each method reopens it by name.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once, so a read right after sees the new value
        // even before the disk write finishes.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    @SuppressWarnings("unchecked")
    public static boolean put(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, fileName).edit();
        // The runtime class picks the setter: an Integer 5 is stored as an int, while a Double 1.5
        // falls through and is stored as the String "1.5".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            // A null value writes a null String, which SharedPreferences treats as removing the
            // key.
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // commit writes synchronously and returns false if the write failed.
        return editor.commit();
    }

    public static boolean putValue(Context context, String fileName, String key, Object value) {
        return put(context, fileName, key, value);
    }

    @SuppressWarnings("unchecked")
    public static Object get(Context context, String fileName, String key, Object defValue) {
        SharedPreferences sp = prefs(context, fileName);
        try {
            // The default value picks the getter, so an int stored through put(..., 5) read with
            // the default 0L makes getLong throw ClassCastException, caught below.
            if (defValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defValue);
            } else if (defValue instanceof Integer) {
                return sp.getInt(key, (Integer) defValue);
            } else if (defValue instanceof Long) {
                return sp.getLong(key, (Long) defValue);
            } else if (defValue instanceof Float) {
                return sp.getFloat(key, (Float) defValue);
            } else if (defValue instanceof Set) {
                return sp.getStringSet(key, (Set<String>) defValue);
            }
            // A null default and all other types read as a String, so a Double default of 1.5
            // comes back as the String "1.5" when the key is absent.
            return sp.getString(key, defValue == null ? null : String.valueOf(defValue));
        } catch (ClassCastException e) {
            // A type mismatch gives the default instead of an exception.
            return defValue;
        }
    }

    public static Object getValue(Context context, String fileName, String key, Object defValue) {
        return get(context, fileName, key, defValue);
    }

    public static boolean contains(Context context, String fileName, String key) {
        return prefs(context, fileName).contains(key);
    }

    public static boolean hasKey(Context context, String fileName, String key) {
        return contains(context, fileName, key);
    }

    public static boolean remove(Context context, String fileName, String key) {
        return prefs(context, fileName).edit().remove(key).commit();
    }

    public static boolean clear(Context context, String fileName) {
        // Empties only this named file, never the default file.
        return prefs(context, fileName).edit().clear().commit();
    }

    public static Map<String, ?> getAll(Context context, String fileName) {
        // Callers must not modify the returned map, as the SharedPreferences contract forbids it.
        return prefs(context, fileName).getAll();
    }
}
