/*
 * Declares the contract through which modules reach shared SDK services: the conversation
 * controller, the core, UI and conversation modules, the main view, the Android context,
 * notification handling and internal preference storage. Alongside those getters it accepts layer,
 * API-state, person, unread-count, UI-readiness and activity updates. Person, API-state and layer
 * updates can be read back as RxJava Observable streams that modules subscribe to instead of
 * polling.
 */
package com.ralderel.sdk.core.internal;

import android.content.Context;

import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.conversation.customaction.RalderelCustomActionInvocation;
import com.ralderel.sdk.core.internal.conversation.IConversationController;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.module.ICoreApiModule;
import com.ralderel.sdk.core.internal.module.conversation.IConversationApiModule;
import com.ralderel.sdk.core.internal.module.conversation.model.LayerInfo;
import com.ralderel.sdk.core.internal.module.ui.IUiApiModule;
import com.ralderel.sdk.core.internal.observable.ApiState;
import com.ralderel.sdk.core.internal.ui.IMainView;
import com.ralderel.sdk.core.model.PersonInfo;
import com.ralderel.sdk.core.notification.NotificationInterceptor;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

/**
 * Central access point handed to every module factory in IRalderelCoreApiDelegate.createModules. The
 * set, emit and on...Invoked methods push state in. onPersonChanged, onApiStateChanged and
 * onLayersChanged return streams of that state.
 */
public interface ICoreProvider {
  IConversationController getConversationController();

  /**
   * Takes the whole layer list at once, and onLayersChanged streams lists of the same LayerInfo
   * type.
   */
  void emitLayers(List<LayerInfo> layers);

  void setApiStateChanged(ApiState state);

  void setPersonChanged(PersonInfo person);

  void onCustomActionInvoked(RalderelCustomActionInvocation invocation);

  void setUnreadMessagesCount(Integer count);

  void emitOnUiReady(boolean canShowUi);

  void emitOnUiPreloaded();

  void onPersonActivity(Long activityTime);

  void clearFileChoosing();

  Observable<PersonInfo> onPersonChanged();

  Observable<ApiState> onApiStateChanged();

  Observable<List<LayerInfo>> onLayersChanged();

  IConversationApiModule getConversationApiModule();

  IUiApiModule getUiApiModule();

  ICoreApiModule getCoreApiModule();

  IMainView getMainView();

  <M extends AbstractBaseModule> M getModule(Class<M> moduleClass);

  Context getContext();

  /**
   * A boolean query, so callers can check teardown state before touching the other members.
   */
  boolean isDeInitialized();

  RalderelNotificationApi getNotificationApi();

  NotificationInterceptor getNotificationInterceptor();

  boolean wasUiNeverShown();

  RalderelPreferencesStorage getInternalPreferenceStorage();
}
