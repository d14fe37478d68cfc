/*
 * Shows a short toast for the given message in the given context.
 */
package com.torbelor.bipark.njnagarden.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * description：Toast工具
 */
public class ToastUtil {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
