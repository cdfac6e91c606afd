/*
 * Keeps one process-wide list of the SDK's live activities so any of them can be finished by class
 * name from elsewhere; IntlFaceBaseActivity adds itself in onCreate and removes itself in
 * onDestroy.
 */
package com.alrodor.identity.platform;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's open screens.
 */
public class IDActivityLifeCircle {

    private static final IDActivityLifeCircle INSTANCE = new IDActivityLifeCircle();
    /**
     * Copy-on-write, so the loop in finishActivity walks a snapshot and an add or remove during it
     * does not throw.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();

    public static IDActivityLifeCircle getInstance() {
        return INSTANCE;
    }

    void add(Activity activity) {
        activities.add(activity);
    }

    void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes the open screens of the named class.
     */
    public void finishActivity(String className) {
        for (Activity activity : activities) {
            // Compares the exact class name, so a subclass of the named class is not matched;
            // every match is finished, not just the first.
            if (activity.getClass().getName().equals(className)) {
                activity.finish();
            }
        }
    }
}
