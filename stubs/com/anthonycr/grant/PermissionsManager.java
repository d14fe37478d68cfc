package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the com.anthonycr.grant permissions library, which no registry here serves.
 * Own code with only the members the app calls: permissions the manifest requests are checked and,
 * where missing, requested; a name the manifest does not request (a permission group) needs no grant.
 */
public class PermissionsManager {

    private static PermissionsManager instance;

    private final List<PermissionsResultAction> pending = new ArrayList<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
        List<String> requested;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (String permission : permissions) {
            if (requested.contains(permission) && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                action.missing.add(permission);
            }
        }
        if (action.missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pending.add(action);
        activity.requestPermissions(action.missing.toArray(new String[0]), 1);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        for (Iterator<PermissionsResultAction> it = pending.iterator(); it.hasNext(); ) {
            PermissionsResultAction action = it.next();
            for (int i = 0; i < permissions.length; i++) {
                if (action.missing.remove(permissions[i]) && results[i] != PackageManager.PERMISSION_GRANTED) {
                    it.remove();
                    action.onDenied(permissions[i]);
                    break;
                }
                if (action.missing.isEmpty()) {
                    it.remove();
                    action.onGranted();
                    break;
                }
            }
        }
    }
}
