package com.ralderel.sdk.core.internal.agent;

import android.app.Activity;
import android.app.Application;

import com.ralderel.sdk.core.agent.RalderelAgentClient;
import com.ralderel.sdk.core.callback.InitializeExceptionCallback;
import com.ralderel.sdk.core.callback.InitializeSuccessCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.internal.RalderelCore;
import com.ralderel.sdk.core.internal.agent.webview.AgentApiDelegate;
import com.ralderel.sdk.core.internal.delegate.CoreApiDelegate;
import com.ralderel.sdk.core.internal.notification.NotificationApi;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;

/**
 * The constructor is private, so build() is the only way to create an agent client.
 */
public class AgentClient extends RalderelCore<CoreApiDelegate> implements RalderelAgentClient {

  private AgentClient(
      Application application,
      Activity activity,
      RalderelClientConfiguration configuration,
      RalderelNotificationApi ralderelNotificationApi,
      InitializeSuccessCallback successCallback,
      InitializeExceptionCallback exceptionCallback) {
    // Selects the agent delegate, which supplies the agent SPA entry path and back-button
    // handling.
    super(new AgentApiDelegate());
    setApplicationContext(application);
    configureApi(configuration);
    // The notification API is optional, and null is skipped. Only NotificationApi is accepted,
    // because it must be given this core through attachRalderelCore.
    if (ralderelNotificationApi != null) {
      if (ralderelNotificationApi instanceof NotificationApi) {
        ((NotificationApi) ralderelNotificationApi).attachRalderelCore(this);
        setNotificationApi(ralderelNotificationApi);
      } else {
        throw new IllegalStateException(
            "Invalid implementation of RalderelNotification. Class: "
                + ralderelNotificationApi.getClass().getName());
      }
    }
    internalPreferencesStorage = new SharedPreferencesStorage(application);
    // Initialization runs last, once context, configuration, notification API and preference
    // storage have all been set.
    initApi(
        activity,
        successCallback,
        exceptionCallback);
  }

  /**
   * Creates and configures the agent api. Only one instance may be created.
   *
   * @param application The application.
   * @param parentActivity The parent activity which calls the API.
   * @param clientConfiguration The configuration of the API.
   * @param notificationApi The notification api to attach (optional)
   * @param successCallback Called when the initialization succeeded
   * @param exceptionCallback Returned if an configuration exception happens
   */
  public static void build(
      final Application application,
      final Activity parentActivity,
      final RalderelClientConfiguration clientConfiguration,
      RalderelNotificationApi notificationApi,
      final InitializeSuccessCallback successCallback,
      final InitializeExceptionCallback exceptionCallback) {
    // A second call throws IllegalStateException when the check reports an existing client
    // instance.
    if (ApplicationProviderUtil.checkIfClientInstanceHasBeenCreated()) {
      throw new IllegalStateException("A RalderelAgentClient instance was already created");
    }
    // The constructor does the whole setup, so the new object is not kept here.
    new AgentClient(
        application,
        parentActivity,
        clientConfiguration,
        notificationApi,
        successCallback,
        exceptionCallback);
  }

  /**
   * Overridden only to make the call synchronized on this client.
   */
  @Override
  public synchronized void initApi(
      Activity parentActivity,
      final InitializeSuccessCallback successCallback,
      final InitializeExceptionCallback exceptionCallback) {
    super.initApi(
        parentActivity, successCallback, exceptionCallback);
  }
}
