package com.ralderel.sdk.core;

import android.app.Application;
import android.view.View;

import com.ralderel.sdk.core.callback.BackButtonCallback;
import com.ralderel.sdk.core.callback.DeinitializeExceptionCallback;
import com.ralderel.sdk.core.callback.NotInitializedExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationOverviewExceptionCallback;
import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.configuration.RalderelCookie;
import com.ralderel.sdk.core.conversation.RalderelConversation;
import com.ralderel.sdk.core.conversation.customaction.RalderelCustomConversationActionInvocation;
import com.ralderel.sdk.core.conversation.customaction.RalderelMessageCustomActionInvocation;
import com.ralderel.sdk.core.conversation.customaction.RalderelPersonCustomActionInvocation;
import com.ralderel.sdk.core.model.BackButtonPressTriggerEvent;
import com.ralderel.sdk.core.model.PersonInfo;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.sdk.core.ui.ICustomLoadingViewCreator;

import io.reactivex.rxjava3.core.Observable;

import java.util.Optional;
import java.util.Set;

/**
 * Common interface of the visitor and the agent client.
 */
public interface RalderelClient {

  /**
   * returns the view that can be added into a view group. This view will hold the dialog and the launcher layout
   * (depending on the widget type).
   * The view can be null if initializing the client failed.
   */
  View getMainView();

  /**
   * Replaces the Application the client works with, and this interface offers no matching getter.
   */
  void setApplicationContext(Application application);

  /**
   * sets the access token for the authentication
   *
   * @param accessToken new access token for the authentication
   */
  void setAccessToken(String accessToken);

  /**
   * indicates if the client has been deinitialized. Note that this value is tied to the current view. If you create
   * a new view using getMainView, this value turns to false again.
   */
  boolean isDeInitialized();

  /**
   * indicates if the client is in an error state. Note that this value is tied to the current view. If you create
   * a new view using getMainView, this value turns to false again.
   */
  boolean isInErrorState();

  /**
   * Failures arrive through the exception callback, which also inherits onNotInitialized from
   * NotInitializedExceptionCallback.
   */
  void openConversationOverview(
      SuccessVoidCallback successCallback,
      OpenConversationOverviewExceptionCallback exceptionCallback
  );

  void openConversation(
      String sessionId,
      SuccessVoidCallback successCallback,
      OpenConversationExceptionCallback exceptionCallback
  );

  /**
   * The outcome is reported only through the two callbacks, since the method returns nothing.
   */
  void deinitClient(
      SuccessVoidCallback successCallback,
      DeinitializeExceptionCallback exceptionCallback
  );

  /**
   * This is the stream form of the callback-based isCallUiOpen overload below.
   */
  Observable<Boolean> isCallUiOpen();

  /**
   * An Optional<Void> can only be empty. It is used because RxJava 3 streams cannot emit null, so
   * these events signal without carrying a value.
   */
  Observable<Optional<Void>> onUiPreloaded();

  Observable<Optional<Void>> onApiDeInitialized();

  Observable<Optional<Void>> onUiReady();

  Observable<RalderelCustomConversationActionInvocation> onCustomConversationActionInvocationReceived();

  Observable<RalderelMessageCustomActionInvocation> onMessageCustomActionInvocationReceived();

  Observable<RalderelPersonCustomActionInvocation> onPersonCustomActionInvocationReceived();

  Observable<Long> onPersonActivityChanged();

  /**
   * This is wrapped in Optional because RxJava 3 streams cannot emit null, and
   * getOpenConversationValue is the direct-read counterpart.
   */
  Observable<Optional<RalderelConversation>> getOpenConversation();

  RalderelConversation getOpenConversationValue();

  Observable<PersonInfo> onPersonChanged();

  PersonInfo getPersonInfo();

  Observable<Integer> onUnreadMessagesCount();

  int getUnreadMessagesCount();

  void setBackButtonCallback(BackButtonCallback backButtonCallback);

  void setBackButtonPressTriggerEvent(BackButtonPressTriggerEvent backButtonPressTriggerEvent);

  // Adds the custom cookies to the http service used internally
  void setCustomCookies(Set<RalderelCookie> customCookies);

  /**
   * This is the callback form of isCallUiOpen, where the exception callback covers a client that
   * is not initialized.
   */
  void isCallUiOpen(SuccessCallback<Boolean> result, NotInitializedExceptionCallback exceptionCallback);

  /**
   * Sets the autoHideUi flag. If this flag is true, you need to
   * register a UiHideRequest listener and hide the Ui on receiving an event.
   *
   * @param autoHideUi Whether the library should automatically ask to hide the Ui on a back button press.
   */
  void setAutoHideUiOnBack(boolean autoHideUi);

  /**
   * Gets the notification API through which
   * notifications can be sent to the collaboration center.
   *
   * @return The notification API.
   */
  RalderelNotificationApi getNotificationApi();


  void setCustomLoadingViewCreator(ICustomLoadingViewCreator customLoadingViewCreator);

  ICustomLoadingViewCreator getCustomLoadingViewCreator();
}
