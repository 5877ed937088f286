/*
 * Stores string settings in one private SharedPreferences file. init must run first, because
 * getString and put both use the static sp field, which is null until then.
 */
package com.dranerix.mojiewang.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SpUtil {
    private static final String NAME = "mojiewang";
    private static SharedPreferences sp;

    private SpUtil() {
    }

    public static void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public static void put(String key, String value) {
        // apply writes to disk in the background, but a following getString already sees the
        // value.
        sp.edit().putString(key, value).apply();
    }
}
