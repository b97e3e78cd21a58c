/*
 * Tracks the screen orientation as PORTRAIT or LANDSCAPE. The constructor seeds the value from the
 * display's real size and registers for activity lifecycle callbacks. Each callback reads the
 * activity's configuration orientation and passes it to onOrientationChanged. That method stores
 * the value only when it differs, then notifies registered listeners and after them the
 * orientationChanged$ subject. The listener set and the change check are guarded by the instance
 * lock.
 */
package com.ralderel.sdk.core.internal.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderel.sdk.core.internal.model.EDeviceOrientation;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Provides callbacks for screen orientation changes */

public class OrientationProvider implements Application.ActivityLifecycleCallbacks {

  private static final String TAG = "OrientationProvider";

  /**
   * A PublishSubject emits only changes made after subscription and replays no current value;
   * getOrientationValue supplies that instead.
   */
  private PublishSubject<EDeviceOrientation> orientationChanged$ = PublishSubject.create();

  @NonNull private Set<IOrientationChangedListener> listeners = new HashSet<>();

  @NonNull private EDeviceOrientation orientation;

  public OrientationProvider(Application application) {

    WindowManager wm =
        (WindowManager) application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    // Construction fails with IllegalStateException when the window service is unavailable, so an
    // instance is never left without an initial orientation.
    if (wm == null) {
      throw new IllegalStateException("Window manager not available?!!");
    }

    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
    // A real size of 1080x2400 gives PORTRAIT, 2400x1080 gives LANDSCAPE, and equal sides count as
    // PORTRAIT.
    if (size.x > size.y) {
      orientation = EDeviceOrientation.LANDSCAPE;
    } else {
      orientation = EDeviceOrientation.PORTRAIT;
    }

    // Registration comes after the initial value is set, so the first callback is compared against
    // it.
    application.registerActivityLifecycleCallbacks(this);
  }

  public synchronized void onOrientationChanged(int configOrientation) {
    EDeviceOrientation hint;
    switch (configOrientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        hint = EDeviceOrientation.PORTRAIT;
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        hint = EDeviceOrientation.LANDSCAPE;
        break;
      // Any other value, such as Configuration.ORIENTATION_UNDEFINED, is logged and treated as
      // portrait.
      default:
        Logger.d(
            TAG,
            "Unknown  orientation change; Assuming portrait as default.",
            " Got: ",
            configOrientation);
        hint = EDeviceOrientation.PORTRAIT;
        break;
    }

    // Prevent callback from getting triggered when the orientation was already set correctly.
    if (hint == orientation) {
      return;
    }

    orientation = hint;
    Logger.d(TAG, "Orientation change.", " Value: ", hint);
    // Listeners run under this lock, before the observable emits. A copy is iterated because
    // listeners may unregister themselves while being notified.
    for (IOrientationChangedListener l : new ArrayList<>(listeners)) {
      l.onOrientationChanged(orientation);
    }
    orientationChanged$.onNext(orientation);
  }

  /**
   * Registers the listener and will call on every screen orientation event change.
   *
   * @param listener to be registered
   */
  public synchronized void registerListener(IOrientationChangedListener listener) {
    listeners.add(listener);
  }

  /**
   * Unregisters the listener to no longer be called on orientation changes.
   *
   * @param listener to be unregistered
   */
  public synchronized void unregisterListener(IOrientationChangedListener listener) {
    listeners.remove(listener);
  }

  /**
   * Every lifecycle callback re-reads the activity's configuration, so a rotation is noticed at
   * the next event of any activity. Repeated identical values stop at the equality check without
   * notifying anyone.
   */
  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    onOrientationChanged(activity.getResources().getConfiguration().orientation);
  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {
    onOrientationChanged(activity.getResources().getConfiguration().orientation);
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    onOrientationChanged(activity.getResources().getConfiguration().orientation);
  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {
    onOrientationChanged(activity.getResources().getConfiguration().orientation);
  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {
    onOrientationChanged(activity.getResources().getConfiguration().orientation);
  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    onOrientationChanged(activity.getResources().getConfiguration().orientation);
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    onOrientationChanged(activity.getResources().getConfiguration().orientation);
  }

  /**
   * Only the listener set is cleared; subscribers of getOrientation are not affected.
   */
  public synchronized void destroy() {
    listeners.clear();
  }

  public Observable<EDeviceOrientation> getOrientation() {
    return orientationChanged$;
  }

  public EDeviceOrientation getOrientationValue() {
    return orientation;
  }
}
