package com.ralderel.sdk.core.internal.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderel.sdk.core.internal.model.EDeviceApplicationState;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Derives the foreground/background state and the resumed activity from activity lifecycle
 * callbacks. Listeners are notified from a copy of the listener set.
 */
public class ApplicationStateProvider
    implements IApplicationStateProvider, Application.ActivityLifecycleCallbacks {

  /**
   * Holds the resumed activity. It is empty when none is resumed, including at start.
   */
  @NonNull
  private final BehaviorSubject<Optional<Activity>> activeActivity$ =
      BehaviorSubject.createDefault(Optional.ofNullable(null));

  /**
   * Emits on every started, resumed, paused, stopped and destroyed callback, even when nothing
   * else changed.
   */
  @NonNull
  private final BehaviorSubject<Optional<Activity>> activeActivityPropertyChanged$ =
      BehaviorSubject.createDefault(Optional.ofNullable(null));

  @NonNull private EDeviceApplicationState applicationState = EDeviceApplicationState.FOREGROUND;
  /**
   * The last paused activity that has not been resumed since. onActivityStopped uses it to tell a
   * real move to background from a switch between activities.
   */
  private Activity pausedActivity;
  @NonNull private final Set<IApplicationStateListener> stateListeners = new HashSet<>();
  @NonNull private final Set<IActiveActivityListener> activityListeners = new HashSet<>();

  public ApplicationStateProvider(@NonNull Application application) {
    application.registerActivityLifecycleCallbacks(this);
  }

  // region Application State Management
  @Override
  public synchronized void registerStateListener(@NonNull IApplicationStateListener listener) {
    stateListeners.add(listener);
  }

  @Override
  public synchronized void unregisterStateListener(@NonNull IApplicationStateListener listener) {
    stateListeners.remove(listener);
  }

  @Override
  public void updateApplicationState(@NonNull EDeviceApplicationState state) {
    List<IApplicationStateListener> listenersCopy;

    synchronized (this) {
      if (applicationState == state) {
        // Prevent setter from causing unnecessary work if we are already in the correct state
        return;
      }
      // don't override FOREGROUND
      if (state == EDeviceApplicationState.WILL_GO_FOREGROUND
          && applicationState == EDeviceApplicationState.FOREGROUND) {
        return;
      }

      applicationState = state;
      // A copy is needed because listeners may unregister themselves while being notified. The
      // one-shot wrapper in waitForActiveActivity does this.
      listenersCopy = new ArrayList<>(stateListeners);
    }
    for (IApplicationStateListener l : listenersCopy) {
      l.onApplicationStateChanged(state);
    }
  }

  // endregion

  // region Active Activity Management
  @Override
  public synchronized void waitForActiveActivity(@NonNull IActiveActivityListener listener) {
    // When an activity is present, the listener runs right away on the calling thread while this
    // lock is held.
    if (Objects.requireNonNull(activeActivity$.getValue()).isPresent()) {
      listener.onActiveActivityChanged(activeActivity$.getValue().get());
    } else {
      // One-shot wrapper: it ignores null (a pause) and removes itself on the first non-null
      // activity.
      registerActivityListener(
          new IActiveActivityListener() {
            @Override
            public void onActiveActivityChanged(@Nullable Activity activity) {
              if (activity != null) {
                unregisterActivityListener(this);
                listener.onActiveActivityChanged(activity);
              }
            }
          });
    }
  }

  @Override
  public synchronized void registerActivityListener(@NonNull IActiveActivityListener listener) {
    activityListeners.add(listener);
  }

  @Override
  public synchronized void unregisterActivityListener(@NonNull IActiveActivityListener listener) {
    activityListeners.remove(listener);
  }

  @Override
  public void updateActiveActivity(@Nullable Activity activity) {
    List<IActiveActivityListener> listenersCopy;

    synchronized (this) {
      // Compares by reference. Passing null matches an empty value, so clearing twice notifies
      // only once.
      if (activeActivity$.getValue().orElse(null) == activity) {
        // Prevent setter from causing unnecessary work if we are already in the correct state
        return;
      }

      activeActivity$.onNext(Optional.ofNullable(activity));
      listenersCopy = new ArrayList<>(activityListeners);
    }
    for (IActiveActivityListener l : listenersCopy) {
      l.onActiveActivityChanged(activity);
    }
  }

  @Override
  public synchronized @Nullable Activity getActiveActivityValue() {
    return activeActivity$.getValue().orElse(null);
  }

  @Override
  public synchronized Observable<Optional<Activity>> getActiveActivity() {
    return activeActivity$;
  }

  @Override
  public synchronized @NonNull EDeviceApplicationState getApplicationState() {
    return applicationState;
  }

  // endregion

  // region Application Lifecycle Callbacks
  @Override
  public synchronized void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState) {
    // NO OP
  }

  @Override
  public synchronized void onActivityStarted(Activity activity) {
    // Started comes before resumed. If another activity is still resumed, the state is FOREGROUND
    // and this call is dropped.
    updateApplicationState(EDeviceApplicationState.WILL_GO_FOREGROUND);
    activeActivityPropertyChanged$.onNext(Optional.of(activity));
  }

  @Override
  public synchronized void onActivityResumed(Activity activity) {
    // Clearing this means a later stop of the previous activity does not count as going to
    // background.
    pausedActivity = null;
    updateActiveActivity(activity);
    updateApplicationState(EDeviceApplicationState.FOREGROUND);
    activeActivityPropertyChanged$.onNext(Optional.of(activity));
  }

  @Override
  public synchronized void onActivityPaused(Activity activity) {
    pausedActivity = activity;
    updateActiveActivity(null);
    // A pause only announces the background: a switch to another activity of the app resumes that
    // one next, and onActivityStopped sets BACKGROUND only when no activity resumed in between.
    updateApplicationState(EDeviceApplicationState.WILL_GO_BACKGROUND);
    activeActivityPropertyChanged$.onNext(Optional.of(activity));
  }

  @Override
  public synchronized void onActivityStopped(Activity activity) {
    // If activity changes from activity A (paused) to activity B (started), the lifecycle order is:
    //    B.started(), A.paused(), A.stopped()
    // If application changes from foreground to background, the lifecycle order is:
    //    started(), resumed(), ..., paused(), stopped()
    // a foreground to background switch is only considered if the paused called that came before
    // the stopped call, was also the last paused activity.
    // The last paused activity reference is cleared in the resumed() lifecycle callback.
    if (activity != pausedActivity) {
      return;
    }
    pausedActivity = null;
    // The preceding pause set WILL_GO_BACKGROUND; no activity resumed since, so the app left the
    // foreground.
    updateApplicationState(EDeviceApplicationState.BACKGROUND);
    activeActivityPropertyChanged$.onNext(Optional.of(activity));
  }

  @Override
  public synchronized void onActivitySaveInstanceState(
      Activity activity, Bundle outState) {
    // NO OP
  }

  @Override
  public synchronized void onActivityDestroyed(Activity activity) {
    activeActivityPropertyChanged$.onNext(Optional.of(activity));
  }
  // endregion

  @Override
  public synchronized void onApplicationTermination() {
    pausedActivity = null;
    // Listeners see the activity cleared before WILL_TERMINATE. Observers get the empty value
    // before the subject completes.
    updateActiveActivity(null);
    updateApplicationState(EDeviceApplicationState.WILL_TERMINATE);

    activeActivity$.onComplete();
  }

  @Override
  public void destroy() {
    // Only drops listeners and the paused reference. The subjects and the current state are kept.
    pausedActivity = null;
    stateListeners.clear();
    activityListeners.clear();
  }

  @Override
  public Observable<Optional<Activity>> onActiveActivityPropertyChanged() {
    return activeActivityPropertyChanged$;
  }
}
