/*
 * Forwards Android application lifecycle events to RalderelApplicationHelper, running the
 * superclass first on create and configuration change.
 */
package com.ralderel.sdk.core.application;

import android.app.Application;
import android.content.res.Configuration;

public class RalderelApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // Uses the overload that also initializes ApplicationProviderUtil with this application.
    RalderelApplicationHelper.onCreate(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    RalderelApplicationHelper.onConfigurationChanged(newConfig);
  }

  @Override
  public void onTerminate() {
    // Helper teardown runs before the superclass, reversing the order used on create.
    RalderelApplicationHelper.onTerminate();
    super.onTerminate();
  }
}
