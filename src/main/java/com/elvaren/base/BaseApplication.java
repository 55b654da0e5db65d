package com.elvaren.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application base: follows the activities' lifecycle to tell whether the app is in the
 * foreground, in the background, or has just returned to the foreground, and hands each activity
 * step to {@link #onSetupActivity(ActivitySetup, Activity)}.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public enum AppStatus {
        FOREGROUND, BACKGROUND, RETURNED_TO_FOREGROUND
    }

    public enum ActivitySetup {
        CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    /**
     * Stays BACKGROUND until the first activity starts.
     */
    private AppStatus status = AppStatus.BACKGROUND;
    private boolean wasInBackground = false;
    /**
     * Counts started activities, not resumed ones. The next activity of the app starts before the
     * previous one stops, so moving between them never reaches 0.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public AppStatus getStatus() {
        return status;
    }

    /** Called for every lifecycle step of every activity of the app. */
    protected void onSetupActivity(ActivitySetup setup, Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        onSetupActivity(ActivitySetup.CREATED, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            // wasInBackground is never reset, so every return to the foreground after the first
            // time in the background reports RETURNED_TO_FOREGROUND.
            status = wasInBackground ? AppStatus.RETURNED_TO_FOREGROUND : AppStatus.FOREGROUND;
        }
        onSetupActivity(ActivitySetup.STARTED, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onSetupActivity(ActivitySetup.RESUMED, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onSetupActivity(ActivitySetup.PAUSED, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The status is updated before onSetupActivity, so the hook already sees BACKGROUND on the
        // last stop.
        if (--startedActivities == 0) {
            status = AppStatus.BACKGROUND;
            wasInBackground = true;
        }
        onSetupActivity(ActivitySetup.STOPPED, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onSetupActivity(ActivitySetup.DESTROYED, activity);
    }
}
