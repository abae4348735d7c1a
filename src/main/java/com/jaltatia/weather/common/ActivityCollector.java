/*
 * Process-wide list of open activities, created lazily by getInstance, so finishAll can close
 * every activity added and not yet removed.
 */
package com.jaltatia.weather.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityCollector {
    private List<Activity> activities = new ArrayList<>();

    private static ActivityCollector instance = null;

    private ActivityCollector() {}

    public synchronized static ActivityCollector getInstance() {
        if (instance == null) {
            instance = new ActivityCollector();
        }

        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Activities stay listed until they remove themselves, as BaseActivity does in onDestroy.
     */
    public void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
