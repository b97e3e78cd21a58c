/*
 * Adapts Application.ActivityLifecycleCallbacks to a single action. onActivityDestroyed runs the
 * Runnable given at construction, and every other callback is left empty.
 */
package com.ralderel.sdk.core.internal.ui.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Lifecycle callbacks that an SDK activity registers on itself: the given action runs when the
 * activity is destroyed.
 */
public class ActivityLifecycleCallbackForCustomActivity implements Application.ActivityLifecycleCallbacks {

    private final Runnable onDestroyed;

    public ActivityLifecycleCallbackForCustomActivity(Runnable onDestroyed) {
        this.onDestroyed = onDestroyed;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The activity argument is not checked, so the action runs once for each destroy event
        // that reaches this callback.
        onDestroyed.run();
    }

    /**
     * The remaining lifecycle events are not needed here.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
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
