/*
 * Reads and writes int values in one private SharedPreferences file reached through App's static
 * instance.
 */
package com.torbelor.bipark.njnagarden.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbelor.bipark.njnagarden.app.App;

/**
 * description：SharedPreferences工具
 */
public class SpUtil {

    private static SharedPreferences preferences() {
        // This needs App.onCreate to have set the instance; called earlier, getInstance returns
        // null and this throws.
        return App.getInstance().getSharedPreferences("njnagarden", Context.MODE_PRIVATE);
    }

    public static void setInt(String key, int value) {
        // apply writes asynchronously, but the in-memory value is visible to getInt at once.
        preferences().edit().putInt(key, value).apply();
    }

    public static int getInt(String key) {
        // A missing key reads as 0.
        return preferences().getInt(key, 0);
    }
}
