package com.anthonycr.grant;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the com.anthonycr.grant permissions library (see PermissionsManager): hears
 * onGranted once every permission asked for is granted, or onDenied with the first one refused.
 */
public abstract class PermissionsResultAction {

    final Set<String> missing = new HashSet<>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
