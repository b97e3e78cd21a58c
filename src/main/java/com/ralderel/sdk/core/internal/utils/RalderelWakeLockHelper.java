package com.ralderel.sdk.core.internal.utils;

import android.app.Activity;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * Use this class to obtain / remove wake locks.
 */
public class RalderelWakeLockHelper implements IActiveActivityListener {

    private static final String TAG = RalderelWakeLockHelper.class.getSimpleName();
    /**
     * lockCount counts outstanding addWakeLock calls and is shared by the whole process.
     */
    private static int lockCount = 0;
    private static boolean hasScreenWakeLockSetByUser;
    private static RalderelWakeLockHelper instance;
    private Activity previousActivity = null;

    public static synchronized RalderelWakeLockHelper getInstance() {
        if (instance == null) {
            instance = new RalderelWakeLockHelper();
        }
        return instance;
    }

    /**
     * Add a lock to use wakelocks. If the first lock obtained, asume state from activity
     *
     * @param applicationProvider the provider for active activity and for future view changes.
     */
    public synchronized void addWakeLock(@NonNull IApplicationStateProvider applicationProvider) {
        Activity activeActivity = applicationProvider.getActiveActivityValue();
        // The count rises even without an active activity; then no flag is set for this call, and
        // the listener sets it on the next activity that becomes active.
        lockCount++;
        if (activeActivity == null) {
            applicationProvider.registerActivityListener(this);
            return;
        }
        boolean wakeLockIsSet = (activeActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        if (lockCount == 1) {
            applicationProvider.registerActivityListener(this);
            // Remember whether the flag was already on, so the final removal leaves a flag the app
            // set itself.
            hasScreenWakeLockSetByUser = wakeLockIsSet;
        }
        if (!wakeLockIsSet) {
            // Posted to the decor view so the window flag changes on its UI thread.
            activeActivity.getWindow().getDecorView().post(() -> activeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    /**
     * Remove a lock to use wakelocks. If the last lock removed, deactivates it.
     *
     * @param applicationProvider the provider for the active activity.
     */
    public synchronized void removeWakeLock(@NonNull IApplicationStateProvider applicationProvider) {
        Activity activeActivity = applicationProvider.getActiveActivityValue();
        // An unbalanced removal is ignored, so the count never goes negative.
        if (lockCount == 0) {
            Logger.w(TAG, "lockcount is already 0, but has been requested new lock removal");
            return;
        }
        lockCount--;
        if (lockCount == 0) {
            if (activeActivity != null && !hasScreenWakeLockSetByUser) {
                activeActivity.getWindow().getDecorView().post(() -> activeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
            }
            // The listener is dropped only when the last lock is released.
            applicationProvider.unregisterActivityListener(this);
        }
    }

    /**
     * If the active activity changes, apply the wake lock state to it.
     *
     * @param activity The activity
     */
    @Override
    public synchronized void onActiveActivityChanged(Activity activity) {
        if (activity == null) {
            return;
        }
        boolean wakeLockIsSet = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        // The original flag state is captured only the first time an activity is seen. Seeing it
        // again does not mistake a flag added here for the app's own.
        if (previousActivity != activity) {
            previousActivity = activity;
            hasScreenWakeLockSetByUser = wakeLockIsSet;
        }
        // set or clear FLAG_KEEP_SCREEN_ON on the new activity depending on the lock count
        if (lockCount > 0 && !wakeLockIsSet) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (!hasScreenWakeLockSetByUser && wakeLockIsSet && lockCount == 0) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
