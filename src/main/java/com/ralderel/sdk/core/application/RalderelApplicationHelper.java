package com.ralderel.sdk.core.application;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralderel.sdk.core.internal.notification.RalderelNotificationListener;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;

public class RalderelApplicationHelper {

  /**
   * Holds one listener at a time, and each onCreate call replaces it.
   */
  private static RalderelNotificationListener notificationListener;

  /**
   * The constructor is protected so subclasses are possible, although every member is static.
   */
  protected RalderelApplicationHelper() {}

  /**
   * Call onCreate in the onCreate of your own RalderelApplication.
   * Only call this method if you want to create your own RalderelApplication object.
   */
  public static void onCreate() {
    // Unlike the overload below, this does not call ApplicationProviderUtil.initialize.
    notificationListener = new RalderelNotificationListener();
  }

  /**
   * Call onCreate in the onCreate of your own RalderelApplication.
   * Only call this method if you want to create your own RalderelApplication object.
   */
  public static void onCreate(Application application) {
    // This must run before the listener is created so that ApplicationProviderUtil is ready first.
    ApplicationProviderUtil.initialize(application);
    notificationListener = new RalderelNotificationListener();
  }

  /**
   * Call onConfigurationChanged in the onConfigurationChanged of your own RalderelApplication.
   * Only call this method if you want to create your own RalderelApplication object.
   *
   * @param newConfig Application configuration object.
   */
  public static void onConfigurationChanged(Configuration newConfig) {
    ApplicationProviderUtil.getOrientationProvider().onOrientationChanged(newConfig.orientation);
  }

  /**
   * Call onTerminate in the onTerminate of your own RalderelApplication.
   * Only call this method if you want to create your own RalderelApplication object.
   */
  public static void onTerminate() {
    // Requires an earlier onCreate call, because otherwise notificationListener is null and this
    // throws NullPointerException.
    notificationListener.destroy();
    ApplicationProviderUtil.onDestroy();
  }

  /**
   * Method expecting to be called each time the application receives a notification from the global onNewIntent of an
   * Android Activity.
   * Only call this method if you want to create your own RalderelApplication object.
   *
   * @param extras the extras of a notification triggered Intent.
   */
  public static void onNewIntent(Bundle extras) {
    ApplicationProviderUtil.getNotificationHandler().onNewIntent(extras);
  }
}
