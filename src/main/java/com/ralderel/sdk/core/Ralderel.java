package com.ralderel.sdk.core;

import android.app.Activity;
import android.app.Application;

import com.ralderel.sdk.core.agent.RalderelAgentClient;
import com.ralderel.sdk.core.callback.InitializeExceptionCallback;
import com.ralderel.sdk.core.callback.InitializeSuccessCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.debug.LogLevel;
import com.ralderel.sdk.core.internal.agent.AgentClient;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.visitor.VisitorClient;
import com.ralderel.sdk.core.model.UiHideRequestModel;
import com.ralderel.sdk.core.model.UiVisibilityRequestModel;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.sdk.core.observable.ErrorData;
import com.ralderel.sdk.core.visitor.RalderelVisitorClient;

import io.reactivex.rxjava3.core.Observable;

/**
 * Static entry point of the SDK. It creates visitor or agent clients and exposes global event
 * streams, and it holds no per-client state.
 */
public class Ralderel {

  // Defines the log level of the SDK
  private static LogLevel logLevel = LogLevel.VERBOSE;

  /**
   * Public mutable flag, off by default, read and written directly with no accessor.
   */
  public static boolean enableCapturingPerformanceLogging = false;

  // Defines if the SDK prints out debug messages
  public static boolean enableDebugOutput;

  /**
   * All members are static, so no instance is ever needed.
   */
  private Ralderel() {}

  /**
   * Creates a visitor client
   *
   * @param application          the application the client should be initialized with.
   * @param clientConfiguration  the configuration of the ralderel client
   * @param notificationApi      an implementation of the notification API
   * @param successCallback      callback which is invoked with the client instance.
   * @param exceptionCallback    callback which is invoked if the initializing failed.
   */
  public static void createVisitorClient(Application application,
                                         RalderelClientConfiguration clientConfiguration,
                                         RalderelNotificationApi notificationApi,
                                         InitializeSuccessCallback<RalderelVisitorClient> successCallback,
                                         InitializeExceptionCallback exceptionCallback) {
    // This overload passes null as the activity. The client reaches the caller only through one of
    // the two callbacks, never as a return value.
    VisitorClient.build(application, null, clientConfiguration, notificationApi, successCallback, exceptionCallback);
  }

  /**
   * Creates an agent client
   *
   * @param application          the application the client should be initialized with.
   * @param clientConfiguration  the configuration of the ralderel client
   * @param notificationApi      an implementation of the notification API
   * @param successCallback      callback which is invoked with the client instance.
   * @param exceptionCallback    callback which is invoked if the initializing failed.
   */
  public static void createAgentClient(Application application,
                                       RalderelClientConfiguration clientConfiguration,
                                       RalderelNotificationApi notificationApi,
                                       InitializeSuccessCallback<RalderelAgentClient> successCallback,
                                       InitializeExceptionCallback exceptionCallback) {
    // This mirrors the visitor overload above but builds an agent client, again with null as the
    // activity.
    AgentClient.build(application, null, clientConfiguration, notificationApi, successCallback, exceptionCallback);
  }

  /**
   * Creates a visitor client
   *
   * @param application          the application the client should be initialized with.
   * @param activity             the activity the client should be initialized with.
   * @param clientConfiguration  the configuration of the ralderel client
   * @param notificationApi      an implementation of the notification API
   * @param successCallback      callback which is invoked with the client instance.
   * @param exceptionCallback    callback which is invoked if the initializing failed.
   */
  public static void createVisitorClient(Application application,
                                         Activity activity,
                                         RalderelClientConfiguration clientConfiguration,
                                         RalderelNotificationApi notificationApi,
                                         InitializeSuccessCallback<RalderelVisitorClient> successCallback,
                                         InitializeExceptionCallback exceptionCallback) {
    // The activity is forwarded as given to VisitorClient.build, together with every other
    // argument.
    VisitorClient.build(application, activity, clientConfiguration, notificationApi, successCallback, exceptionCallback);
  }

  /**
   * Creates an agent client
   *
   * @param application          the application the client should be initialized with.
   * @param activity             the activity the client should be initialized with.
   * @param clientConfiguration  the configuration of the ralderel client
   * @param notificationApi      an implementation of the notification API
   * @param successCallback      callback which is invoked with the client instance.
   * @param exceptionCallback    callback which is invoked if the initializing failed.
   */
  public static void createAgentClient(Application application,
                                       Activity activity,
                                       RalderelClientConfiguration clientConfiguration,
                                       RalderelNotificationApi notificationApi,
                                       InitializeSuccessCallback<RalderelAgentClient> successCallback,
                                       InitializeExceptionCallback exceptionCallback) {
    // The activity is forwarded as given to AgentClient.build, together with every other argument.
    AgentClient.build(application, activity, clientConfiguration, notificationApi, successCallback, exceptionCallback);
  }

  /**
   * Each stream is obtained from ApiObservable on every call, and nothing is cached here.
   */
  public static Observable<UiVisibilityRequestModel> onUiVisibilityRequest() {
    return ApiObservable.onUiVisibilityRequest();
  }

  public static Observable<UiHideRequestModel> onUiHideRequest() {
    return ApiObservable.onUiHideRequest();
  }

  /**
   * Because this is static, it can be subscribed to before any client has been created.
   */
  public static Observable<ErrorData> onError() {
    return ApiObservable.onError();
  }

  /**
   * This is static, so subscribers can attach before createAgentClient is called.
   */
  public static Observable<RalderelAgentClient> onAgentInitialized() {
    return ApiObservable.onAgentInitialized();
  }

  public static Observable<RalderelVisitorClient> onVisitorInitialized() {
    return ApiObservable.onVisitorInitialized();
  }

  /**
   * Returns current log level of the SDK.
   */
  public static LogLevel getLogLevel() {
    // This returns VERBOSE until setLogLevel is called.
    return logLevel;
  }

  /**
   * Sets log level for the SDK.
   */
  public static void setLogLevel(LogLevel logLevel) {
    // The value is stored as given with no null check, and getLogLevel returns exactly this value.
    Ralderel.logLevel = logLevel;
  }
}
