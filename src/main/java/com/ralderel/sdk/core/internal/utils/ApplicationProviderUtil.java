package com.ralderel.sdk.core.internal.utils;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderel.sdk.core.internal.notification.NotificationClickedHandler;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Static holder for the providers built by initialize. The getters return null until initialize
 * has run.
 */
public class ApplicationProviderUtil {

  private static IApplicationStateProvider applicationStateProvider;
  private static NotificationClickedHandler notificationHandler;
  private static OrientationProvider orientationProvider;
  /**
   * Defaults to false, so isUiVisible is false until the first emit.
   */
  private static BehaviorSubject<Boolean> uiVisible$ = BehaviorSubject.createDefault(false);
  private static boolean clientInstanceHasBeenCreated = false;

  public static void initialize(@NonNull Application application) {
    applicationStateProvider = new ApplicationStateProvider(application);
    // A fresh subject, as onDestroy completes the one of an earlier start.
    uiVisible$ = BehaviorSubject.createDefault(false);
    orientationProvider = new OrientationProvider(application);
    // The notification handler is given the state provider, so it has to be created after it.
    notificationHandler = new NotificationClickedHandler(applicationStateProvider);
  }

  /**
   * Requires initialize to have run first. Completing the subject ends every UI-visibility
   * subscription, and later emits are not delivered until initialize runs again.
   */
  public static void onDestroy() {
    uiVisible$.onComplete();
    applicationStateProvider.destroy();
    orientationProvider.destroy();
    notificationHandler = null;
  }

  public static void emitUiVisible(boolean uiVisible) {
    uiVisible$.onNext(uiVisible);
  }

  public static boolean isUiVisible() {
    // A completed subject (after onDestroy) holds no value: the UI counts as not visible.
    return Boolean.TRUE.equals(uiVisible$.getValue());
  }

  public static boolean checkIfClientInstanceHasBeenCreated() {
    return clientInstanceHasBeenCreated;
  }

  public static @NonNull IApplicationStateProvider getApplicationStateProvider() {
    return applicationStateProvider;
  }

  public static @Nullable NotificationClickedHandler getNotificationHandler() {
    return notificationHandler;
  }

  public static @NonNull OrientationProvider getOrientationProvider() {
    return orientationProvider;
  }

  public static void setInstanceCreated(boolean clientInstanceHasBeenCreated) {
    ApplicationProviderUtil.clientInstanceHasBeenCreated = clientInstanceHasBeenCreated;
  }
}
