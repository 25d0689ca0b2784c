/*
 * Counts started activities and records the last resumed one through the lifecycle callbacks. Each
 * start adds one and each stop removes one, so zero means nothing is started. A resume sets both
 * the current activity and the main-page flag, a pause of a main page clears that flag, and a
 * destroy clears the current reference only when it is that same activity.
 */
package com.renrafen.vending.manager.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.ui.activity.MainPageActivity;

/**
 * Follows the app's activities (registered by SmartVendingApplication): the current one (the last
 * resumed, kept while the app is in the background), whether the main page is on screen and
 * whether no activity is started.
 */
public class LifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static LifecycleManager instance;

    private final SmartVendingApplication application;
    private Activity mCurrentActivity;
    private boolean mainPageActivityVisible;
    private int startedActivities;

    private LifecycleManager(SmartVendingApplication application) {
        this.application = application;
    }

    /** The one of this application. */
    public static synchronized LifecycleManager get(SmartVendingApplication application) {
        // A different application object replaces the instance, so its count and references begin
        // empty again.
        if (instance == null || instance.application != application) instance = new LifecycleManager(application);
        return instance;
    }

    public Activity getmCurrentActivity() {
        return mCurrentActivity;
    }

    public boolean isMainPageActivityVisible() {
        return mainPageActivityVisible;
    }

    public boolean isInBackground() {
        // Example: A starts (1), B starts (2), A stops (1), so not in background; B stops (0), so
        // background. The count is also zero before any activity starts.
        return startedActivities == 0;
    }

    private static boolean isMainPage(Activity activity) {
        return activity instanceof MainPageActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
        // Resuming any activity that is not a main page sets the flag false, so the flag reflects
        // only the latest resume.
        mainPageActivityVisible = isMainPage(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMainPage(activity)) mainPageActivityVisible = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying some other activity leaves the reference alone, so the last resumed activity
        // stays current.
        if (mCurrentActivity == activity) mCurrentActivity = null;
    }
}
