package com.ralderel.sdk.core.internal.utils;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderel.sdk.core.internal.model.EDeviceApplicationState;

import io.reactivex.rxjava3.core.Observable;

import java.util.Optional;

/**
 * Tracks the application state and the active activity from activity lifecycle callbacks.
 * Listeners are called on the thread that delivers the update. waitForActiveActivity may call its
 * listener before returning.
 */
public interface IApplicationStateProvider {

  /**
   * Registers the listener and will call all registered listener on Application lifecycle
   * callbacks.
   *
   * @see ActivityLifecycleCallbacks
   * @param listener to be registered
   */
  void registerStateListener(@NonNull IApplicationStateListener listener);

  /**
   * Unregisters the listener to no longer be called on Application lifecycle callbacks.
   *
   * @param listener to be unregistered
   */
  void unregisterStateListener(@NonNull IApplicationStateListener listener);

  /**
   * Updates the application state and notifies all registered listeners.<br/>
   * WILL_GO_FOREGROUND is ignored if the current state is already FOREGROUND.
   *
   * @param state The new state.
   */
  void updateApplicationState(@NonNull EDeviceApplicationState state);

  /** Checks if `activeActivity` property in `ApplicationStateProvider` was set. If so, immediately
   * calls listener with it. If not, registers listener so it is called once `activeActivity` is
   * set.
   *
   * @param listener to be called once there is an active activity
   */
  void waitForActiveActivity(@NonNull IActiveActivityListener listener);

  /**
   * Registers the listener and will call all registered listener on active Activity changes. Can
   * also return `null`, when no activity is present in foreground.
   *
   * @param listener to be registered
   * @see ActivityLifecycleCallbacks
   */
  void registerActivityListener(@NonNull IActiveActivityListener listener);

  /**
   * Unregisters the listener to no longer be called on active Activity changes.
   *
   * @param listener to be unregistered
   */
  void unregisterActivityListener(@NonNull IActiveActivityListener listener);

  /**
   * Updates the active activity and triggers all registered listeners.
   *
   * @param activity or null, if no activity is in the foreground (anymore)
   */
  void updateActiveActivity(@Nullable Activity activity);

  /**
   * Enables external callers to put the state provider in a clean state.
   */
  void onApplicationTermination();

  /**
   * In ApplicationStateProvider this only removes registered listeners and the paused-activity
   * reference. Observables and the current state are left as they are, and the lifecycle callbacks
   * stay registered.
   */
  void destroy();

  /**
   * Returns the current active activity, if any. Otherwise return null.
   *
   * @return The active activity.
   */
  @Nullable
  Activity getActiveActivityValue();

  /**
   * Returns an observable of the active activity.
   * @return The active activity.
   */
  Observable<Optional<Activity>> getActiveActivity();

  /**
   * Returns the current application state.
   * @return The application state.
   */
  @NonNull
  EDeviceApplicationState getApplicationState();

    /** This property is an Observable that emits for all ApplicationStateProvider lifecycle
     * callbacks: onActivityDestroyed, onActivityPaused, onActivityResumed, onActivityStarted,
     * and onActivityStopped and provides reactive way to use ActivityLifecycleCallbacks */
    Observable<Optional<Activity>> onActiveActivityPropertyChanged();
}
