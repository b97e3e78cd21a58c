/*
 * Routes activity results back to callers through one shared instance holding a set of listeners.
 * launchAndGetActivityResult waits for the first present active activity, registers a wrapper that
 * passes on only the result with its own request code and then removes itself, and starts
 * ActivityResultLauncherActivity with the target Intent and code. That activity calls
 * onActivityResult, which hands the result to every registered listener. Two pending launches with
 * the same request code both fire on one result.
 */
package com.ralderel.sdk.core.internal.ui.utils;

import android.app.Activity;
import android.content.Intent;

import com.ralderel.sdk.core.internal.utils.IApplicationStateProvider;
import com.ralderel.sdk.core.internal.utils.Logger;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Internal class to dispatch Android Activity Results to the appropriate Listeners
 */
public class ActivityResultUtil {

  private static ActivityResultUtil instance;

  /**
   * Lazy creation under the class lock means every caller shares one listener set, however many
   * threads ask first.
   */
  public synchronized static ActivityResultUtil getInstance() {
    if (instance == null) {
      instance = new ActivityResultUtil();
    }
    return instance;
  }

  /**
   * Guarded by this instance's monitor: the register and unregister methods are synchronized, and
   * onActivityResult copies the set under the same lock.
   */
  private Set<IActivityResultListener> activityResultListeners = new HashSet<>();

  private ActivityResultUtil (){}

  public Disposable launchAndGetActivityResult(
      IApplicationStateProvider applicationStateProvider,
      Intent intentToLaunch,
      int requestCode,
      IActivityResultListener activityResultListener
  ) {
    // Empty Optionals are skipped and take(1) ends the subscription after the first present
    // activity, so one call launches at most once; disposing before an activity appears means
    // nothing is registered or started.
    return applicationStateProvider.getActiveActivity()
        .filter(Optional::isPresent)
        .map(Optional::get)
        .take(1)
        .doOnDispose(()-> Logger.w(getClass().getSimpleName(), "Activity result util disposed."))
        .subscribe((activeActivity -> {

          // The wrapper removes itself on the first result with its own request code; results with
          // other codes leave it registered.
          registerActivityResultListener(new IActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCodeFromResult, int resultCode, Intent data) {
              if (requestCodeFromResult != requestCode) return;
              unregisterActivityResultListener(this);
              activityResultListener.onActivityResult(activity, requestCodeFromResult, resultCode, data);
            }
          });

          // The target Intent and code travel as extras and are read back in
          // ActivityResultLauncherActivity.onCreate.
          Intent startActivityIntent = new Intent(activeActivity, ActivityResultLauncherActivity.class);
          startActivityIntent.putExtra(ActivityResultLauncherActivity.EXTRA_INTENT_TO_LAUNCH_WITH_RESULT, intentToLaunch);
          startActivityIntent.putExtra(ActivityResultLauncherActivity.EXTRA_REQUEST_CODE_TO_LAUNCH_WITH_RESULT, requestCode);
          activeActivity.startActivity(startActivityIntent);

        }));
  }

  private synchronized void registerActivityResultListener(IActivityResultListener activityResultListener) {
    activityResultListeners.add(activityResultListener);
  }

  private synchronized void unregisterActivityResultListener(IActivityResultListener activityResultListener) {
    activityResultListeners.remove(activityResultListener);
  }

  /**
   * Listeners run on a copy taken under the lock, so a wrapper can unregister itself during the
   * loop without touching the set being iterated.
   */
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    List<IActivityResultListener> listenersToInform;
    synchronized (ActivityResultUtil.this) {
      listenersToInform = new ArrayList<>(activityResultListeners);
    }
    for (IActivityResultListener activityResultListener : listenersToInform) {
      activityResultListener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }


}
