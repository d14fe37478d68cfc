/*
 * Process-wide registry of live activities. Each activity adds itself on creation and removes
 * itself on destroy, so AppExit can finish every activity still open.
 */
package com.torbelor.bipark.njnagarden.app;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * description：Activity管理，退出应用时关闭所有Activity
 */
public class AppManager {

    private static final AppManager manager = new AppManager();

    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return manager;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void AppExit(Context context) {
        // The loop walks a copy, so removeActivity calls made while activities finish cannot
        // change the list being iterated.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
