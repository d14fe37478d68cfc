/*
 * Turns objects into JSON through one shared Gson instance, which Gson allows because it is
 * thread-safe.
 */
package com.torbelor.bipark.njnagarden.utils;

import com.google.gson.Gson;

/**
 * description：json工具
 */
public class GsonUtil {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
