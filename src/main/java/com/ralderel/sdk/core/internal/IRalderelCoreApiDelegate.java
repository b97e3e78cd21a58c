package com.ralderel.sdk.core.internal;

import android.app.Application;

import com.ralderel.sdk.core.callback.BackButtonCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.module.IConfigurableModule;
import com.ralderel.sdk.core.internal.module.ICoreApiModule;
import com.ralderel.sdk.core.internal.module.IRalderelModuleFactory;
import com.ralderel.sdk.core.internal.module.conversation.IConversationApiModule;
import com.ralderel.sdk.core.internal.module.ui.IUiApiModule;
import com.ralderel.sdk.core.internal.webview.IWebViewDelegate;
import com.ralderel.sdk.core.internal.webview.WebViewController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Strategy for one API type, VISITOR or AGENT. It builds the WebViewController and exposes the
 * modules and web view delegate used with it.
 */
public interface IRalderelCoreApiDelegate {
  /** Callback for a successful de-initialization of the web view. */
  interface VoidCallback {
    /** Called when the action was successful */
    void call();
  }

  /** Callback for a failed de-initialization of the web view. */
  interface DeinitErrorCallback {
    void call(String reason);
  }

  enum RalderelApiType {
    VISITOR,
    AGENT
  }

  /**
   * Create a {@link WebViewController} instance.
   *
   * @param ralderelCore instance to be used to construct the attached {@link WebViewController} for
   *     this API instance
   * @param application The application
   * @param clientConfiguration {@link RalderelClientConfiguration} as entry point for optional
   *     configuration
   * @param downloadHandler {@link RalderelDownloadHandler} callback to start downloads (optional)
   * @param clearCache whether the web view cache is cleared
   * @param backButtonCallback The {@link BackButtonCallback} callback on the Back button was
   *     pressed (optional)
   * @param moduleFactories factories of the modules to create
   * @return the created WebView controller
   */
  WebViewController create(
      RalderelCore<? extends IRalderelCoreApiDelegate> ralderelCore,
      Application application,
      RalderelClientConfiguration clientConfiguration,
      RalderelDownloadHandler downloadHandler,
      boolean clearCache,
      BackButtonCallback backButtonCallback,
      List<IRalderelModuleFactory> moduleFactories);

  /** @return an instance of the core api module handler */
  ICoreApiModule getCoreApiModule();

  /** @return an instance of the ui api module handler */
  IUiApiModule getUiApiModule();

  /** @return an instance of the conversation api module handler */
  IConversationApiModule getConversationApiModule();

  AbstractBaseModule[] getModules();

  IWebViewDelegate getWebViewDelegate();

  /**
   * On web view de init.
   *
   * @param onSuccessCallback the on success callback
   * @param onErrorCallback the on error callback
   */
  void onWebViewDeinit(
      VoidCallback onSuccessCallback,
      IRalderelCoreApiDelegate.DeinitErrorCallback onErrorCallback);

  /**
   * Creates one module per factory, in list order. Each module is appended to modulesList and, if
   * configurable, also to configurableModulesList. Both lists are changed in place. An empty
   * factory list leaves them unchanged and returns an empty set.
   */
  static Set<String> createModules(
      ICoreProvider coreProvider,
      List<AbstractBaseModule> modulesList,
      List<IConfigurableModule> configurableModulesList,
      List<IRalderelModuleFactory> moduleFactories,
      WebViewController webViewController,
      Application application) {
    // A set, so a capability declared by several modules appears only once.
    Set<String> capabilities = new HashSet<>();
    for (IRalderelModuleFactory moduleFactory : moduleFactories) {
      // Every module receives the same provider, controller and application.
      AbstractBaseModule abstractBaseModule =
          moduleFactory.createModule(coreProvider, webViewController, application);
      modulesList.add(abstractBaseModule);
      if (abstractBaseModule instanceof IConfigurableModule) {
        configurableModulesList.add((IConfigurableModule) abstractBaseModule);
      }
      // A module with an empty capabilities array adds nothing here.
      capabilities.addAll(Arrays.asList(abstractBaseModule.getCapabilities()));
    }
    return capabilities;
  }
}
