/*
 * Static helpers for the files folder path, network state, reading a device id behind a permission
 * check, and starting installation of a downloaded package.
 */
package com.torbelor.bipark.njnagarden.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torbelor.bipark.njnagarden.callback.ICheckDeviceIDCallback;

import java.io.File;

/**
 * description：通用工具
 */
public class CommonUtil {

    /**
     * @return 运行目录（网页、安装包），以分隔符结尾
     */
    public static String getFilePath(Context context) {
        // The trailing separator lets callers append a name directly, as in getFilePath(ctx) +
        // "dist".
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    public static boolean isNetSystemUsable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network, as in airplane mode, counts as unusable.
        return info != null && info.isConnected();
    }

    /**
     * 有读取手机状态权限时返回设备ID，否则deny
     */
    public static void checkDeviceId(Context context, ICheckDeviceIDCallback callback) {
        // checkSelfPermission requires API 23 or later; without the permission only deny is
        // called.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            callback.deny();
            return;
        }
        String id;
        try {
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            // Android 10 起普通应用不能读取IMEI
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        callback.granted(id);
    }

    /**
     * 安装运行目录下的安装包；Android O起没有安装权限时打开未知来源设置（requestCode 4629）
     */
    public static void installApk(Context context, String fileName) {
        // From Android O, installing requires the user's unknown-sources permission; without it
        // the settings screen opens and no install starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, 4629);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://" + context.getPackageName() + ".apk/" + fileName), "application/vnd.android.package-archive");
        // The read grant lets the installer open the provider's URI, and NEW_TASK allows starting
        // from a context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
