// Replaces com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager (QMUI's arch module, not served here);
// a replacement written from the app's callers (App.java: init(Application)).
package com.qmuiteam.qmui.arch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stack of live activities, so that a swipe back only closes a screen that has another
 * screen under it (the first screen of the task is not swiped away).
 */
public final class QMUISwipeBackActivityManager implements Application.ActivityLifecycleCallbacks {

    private static QMUISwipeBackActivityManager sInstance;

    private final List<Activity> mActivities = new ArrayList<>();

    private QMUISwipeBackActivityManager() {
    }

    public static void init(Application application) {
        sInstance = new QMUISwipeBackActivityManager();
        application.registerActivityLifecycleCallbacks(sInstance);
    }

    /** False only for the first live activity (the screen at the bottom of the stack). */
    static boolean canSwipeBack(Activity activity) {
        return sInstance == null || sInstance.mActivities.indexOf(activity) != 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
