/*
 * Reads typed values from an org.json JSONObject without throwing. Every getter goes through
 * value, which turns a null object, a null key, a missing key or JSON null into Java null. The
 * getter then converts according to the runtime type of what is stored and falls back to a default
 * when the type does not fit. The many other names are aliases of getString, getInt, getLong,
 * getDouble, getBoolean, getJSONObject and getJSONArray.
 */
package com.pelvevik.autorun.tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 取值工具。所有方法都不抛异常：对象为空、键不存在或类型不对时返回默认值
 * （字符串 ""，数字 0，布尔 false，对象/数组 null，或调用方传入的默认值）。
 */
public class JsonUtils {

    private static Object value(String key, JSONObject json) {
        // json.isNull is true both for a missing key and for JSONObject.NULL, so both map to null
        // here and then to the caller's default.
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    public static String getString(String key, JSONObject json, String defValue) {
        Object v = value(key, json);
        // Any stored value is stringified, e.g. 5 gives "5" and a nested object gives its JSON
        // text; defValue comes back only when the value is absent or JSON null.
        return v != null ? String.valueOf(v) : defValue;
    }

    public static String getString(String key, JSONObject json) {
        return getString(key, json, "");
    }

    public static String optString(String key, JSONObject json, String defValue) {
        return getString(key, json, defValue);
    }

    public static String optString(String key, JSONObject json) {
        return getString(key, json);
    }

    public static String getStringOrDefault(String key, JSONObject json, String defValue) {
        return getString(key, json, defValue);
    }

    public static String getStringFieldOrDefault(String key, JSONObject json, String defValue) {
        return getString(key, json, defValue);
    }

    public static String getStringSafe(String key, JSONObject json) {
        return getString(key, json);
    }

    public static String getStringValue(String key, JSONObject json) {
        return getString(key, json);
    }

    public static String getValueAsString(String key, JSONObject json) {
        return getString(key, json);
    }

    public static String getStringField(String key, JSONObject json) {
        return getString(key, json);
    }

    public static String getJsonString(String key, JSONObject json) {
        return getString(key, json);
    }

    public static String getJsonValue(String key, JSONObject json) {
        return getString(key, json);
    }

    public static int getInt(String key, JSONObject json, int defValue) {
        // Reads through getLong and then narrows, so values outside int range wrap, e.g.
        // 4294967297 gives 1, and "3.9" gives 3.
        return (int) getLong(key, json, defValue);
    }

    public static int getInt(String key, JSONObject json) {
        return getInt(key, json, 0);
    }

    public static int getIntOrDefault(String key, JSONObject json, int defValue) {
        return getInt(key, json, defValue);
    }

    public static long getLong(String key, JSONObject json, long defValue) {
        Object v = value(key, json);
        if (v instanceof Number) {
            // longValue truncates fractions toward zero, e.g. 3.9 gives 3 and -3.9 gives -3.
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                // Whole-number strings parse directly. On failure the string is tried as a double
                // and truncated, e.g. " 7.8 " gives 7, while "abc" gives defValue. Booleans and
                // nested objects also give defValue.
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(((String) v).trim());
                } catch (NumberFormatException e2) {
                    return defValue;
                }
            }
        }
        return defValue;
    }

    public static long getLong(String key, JSONObject json) {
        return getLong(key, json, 0L);
    }

    public static double getDouble(String key, JSONObject json, double defValue) {
        Object v = value(key, json);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                // Numeric strings such as "2.5" parse; any other type or text gives defValue.
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    public static double getDouble(String key, JSONObject json) {
        return getDouble(key, json, 0);
    }

    public static boolean getBoolean(String key, JSONObject json, boolean defValue) {
        Object v = value(key, json);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // intValue truncates first, so 0.5 counts as false and 2 as true.
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            // After trimming, only true or false in any case and 1 or 0 are recognised; "yes"
            // gives defValue.
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                return false;
            }
        }
        return defValue;
    }

    public static boolean getBoolean(String key, JSONObject json) {
        return getBoolean(key, json, false);
    }

    public static JSONObject getJSONObject(String key, JSONObject json) {
        Object v = value(key, json);
        // A value of another type, such as a string holding JSON text, gives null rather than
        // being parsed.
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public static JSONObject getJsonObject(String key, JSONObject json) {
        return getJSONObject(key, json);
    }

    public static JSONObject getObject(String key, JSONObject json) {
        return getJSONObject(key, json);
    }

    public static JSONObject getJsonObjectSafe(String key, JSONObject json) {
        return getJSONObject(key, json);
    }

    public static JSONObject optJSONObject(String key, JSONObject json) {
        return getJSONObject(key, json);
    }

    public static JSONArray getJSONArray(String key, JSONObject json) {
        Object v = value(key, json);
        // Same rule as getJSONObject: only a stored JSONArray is returned.
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    public static JSONArray getJsonArray(String key, JSONObject json) {
        return getJSONArray(key, json);
    }

    public static JSONArray getArray(String key, JSONObject json) {
        return getJSONArray(key, json);
    }

    public static JSONArray optJSONArray(String key, JSONObject json) {
        return getJSONArray(key, json);
    }
}
