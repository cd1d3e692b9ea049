/*
 * Static shortcuts for reading and writing single typed values in a named preference file opened
 * in private mode, where f is the file name and k the key. Each getter returns a fixed default
 * when the key is absent: an empty string, false, or zero. Each setter opens its own editor and
 * commits with apply, which updates memory at once and writes to disk in the background. putAll
 * batches many values into one editor and one apply.
 */
package com.pelmebex.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedPrefs {
    public static String getString(Context c, String f, String k) {
        return c.getSharedPreferences(f, Context.MODE_PRIVATE).getString(k, "");
    }

    public static void putString(Context c, String f, String k, String v) {
        SharedPreferences.Editor editor = c.getSharedPreferences(f, Context.MODE_PRIVATE).edit();
        editor.putString(k, v);
        editor.apply();
    }

    public static boolean getBoolean(Context c, String f, String k) {
        return c.getSharedPreferences(f, Context.MODE_PRIVATE).getBoolean(k, false);
    }

    public static void putBoolean(Context c, String f, String k, boolean v) {
        SharedPreferences.Editor editor = c.getSharedPreferences(f, Context.MODE_PRIVATE).edit();
        editor.putBoolean(k, v);
        editor.apply();
    }

    public static int getInt(Context c, String f, String k) {
        return c.getSharedPreferences(f, Context.MODE_PRIVATE).getInt(k, 0);
    }

    public static void putInt(Context c, String f, String k, int v) {
        SharedPreferences.Editor editor = c.getSharedPreferences(f, Context.MODE_PRIVATE).edit();
        editor.putInt(k, v);
        editor.apply();
    }

    public static long getLong(Context c, String f, String k) {
        return c.getSharedPreferences(f, Context.MODE_PRIVATE).getLong(k, 0L);
    }

    public static void putLong(Context c, String f, String k, long v) {
        SharedPreferences.Editor editor = c.getSharedPreferences(f, Context.MODE_PRIVATE).edit();
        editor.putLong(k, v);
        editor.apply();
    }

    public static float getFloat(Context c, String f, String k) {
        // The int literal 0 widens to 0.0f as the default.
        return c.getSharedPreferences(f, Context.MODE_PRIVATE).getFloat(k, 0);
    }

    public static void putFloat(Context c, String f, String k, float v) {
        SharedPreferences.Editor editor = c.getSharedPreferences(f, Context.MODE_PRIVATE).edit();
        editor.putFloat(k, v);
        editor.apply();
    }

    public static List<String> getStringList(Context c, String f, String k) {
        // Lists are stored as a string set, so order is not kept and an absent key reads back as
        // an empty list.
        Set<String> set = c.getSharedPreferences(f, Context.MODE_PRIVATE).getStringSet(k, new HashSet<String>());
        List<String> list = new ArrayList<>();
        list.addAll(set);
        return list;
    }

    public static void putStringList(Context c, String f, String k, List<String> list) {
        SharedPreferences.Editor editor = c.getSharedPreferences(f, Context.MODE_PRIVATE).edit();
        // Duplicates collapse here: writing [a, b, a] stores {a, b}, and reading returns those two
        // in HashSet order.
        Set<String> set = new HashSet<>();
        set.addAll(list);
        editor.putStringSet(k, set);
        editor.apply();
    }

    public static void putAll(Context c, String f, Map<String, Object> map) {
        SharedPreferences.Editor editor = c.getSharedPreferences(f, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> item : map.entrySet()) {
            String key = item.getKey();
            Object value = item.getValue();
            // Only these six types are written; any other value, including null, is skipped
            // without error. A Double is narrowed to float, so 0.1 is stored as 0.1f and reads
            // back through getFloat at float precision.
            if (value instanceof String)
                editor.putString(key, (String) value);
            else if (value instanceof Integer)
                editor.putInt(key, (int) value);
            else if (value instanceof Boolean)
                editor.putBoolean(key, (boolean) value);
            else if (value instanceof Long)
                editor.putLong(key, (long) value);
            else if (value instanceof Float)
                editor.putFloat(key, (float) value);
            else if (value instanceof Double)
                editor.putFloat(key, ((Double) value).floatValue());
        }
        // One apply commits every entry of the map together.
        editor.apply();
    }
}
