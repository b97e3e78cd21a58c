/*
 * Holds the call providers and, once createModule runs, the core provider and the CallApi it
 * builds. Call-state queries go to that CallApi, and call-UI queries go to the core provider's UI
 * module. Until createModule has run, the value getters return false and the observable getters
 * return an empty Observable. Equality and hash use only the core provider and the api, so the
 * provider list plays no part.
 */
package com.ralderel.sdk.core.internal.call

import android.app.Application
import com.ralderel.sdk.core.RalderelModule
import com.ralderel.sdk.core.callback.NotInitializedExceptionCallback
import com.ralderel.sdk.core.callback.SuccessCallback
import com.ralderel.sdk.core.internal.ICoreProvider
import com.ralderel.sdk.core.internal.bridge.CallModuleBridge
import com.ralderel.sdk.core.internal.module.AbstractBaseModule
import com.ralderel.sdk.core.internal.module.IRalderelModuleFactory
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.webview.WebViewController
import com.ralderel.sdk.module.call.CallModule

import io.reactivex.rxjava3.core.Observable

import java.util.Objects

internal class InternalCallModule(
  /**
   * List of [CallProvider]s which should be used by the SDK call module to get user information if a call is incoming.
   */
  var callProviders: List<CallProvider>,
) : RalderelModule, IRalderelModuleFactory, CallModule, CallModuleBridge {

  /**
   * Null until createModule assigns it; the call-state methods below treat null as "no call".
   */
  private var api: CallApi? = null
  private var coreProvider: ICoreProvider? = null

  override fun getProviders(): List<CallProvider> = callProviders

  override fun createModule(
    coreProvider: ICoreProvider,
    webViewController: WebViewController,
    application: Application,
  ): AbstractBaseModule {
      // Set before CallApi is built, so if that constructor throws, coreProvider is set but api
      // stays null and isCallActive(success, failure) reaches the final failure branch; a second
      // createModule call replaces both fields.
      this.coreProvider = coreProvider
      return CallApi(coreProvider, webViewController, callProviders, application.applicationContext)
          .also { api = it }
  }

  override fun isCallActiveValue(): Boolean = api?.isCallActiveValue() ?: false

  /**
   * An empty Observable completes without emitting, so subscribers get no value at all, not false,
   * before initialization.
   */
  override fun isCallActive(): Observable<Boolean> = api?.isCallActive() ?: Observable.empty()

  // Returns whether a call UI is currently open.
  override fun isCallUiOpenValue(): Boolean = coreProvider?.uiApiModule?.isCallUiOpenValue() ?: false

  // Emits whether a call UI is currently open.
  override fun isCallUiOpen(): Observable<Boolean> = coreProvider?.uiApiModule?.isCallUiOpen() ?: Observable.empty()

  companion object {
    private const val TAG = "InternalCallModule"
  }

  /**
   * callProviders is not compared, so two instances that have not run createModule are equal even
   * with different providers.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as InternalCallModule

    if (coreProvider != other.coreProvider) return false
    if (api != other.api) return false

    return true
  }

  override fun hashCode(): Int {
    return Objects.hash(coreProvider, api)
  }

  /**
   * Reports failure, not false, when uninitialized; success is only called once both coreProvider
   * and api are non-null.
   */
  override fun isCallActive(success: SuccessCallback<Boolean>, failure: NotInitializedExceptionCallback?) {
    if (coreProvider == null ) {
      Logger.e(TAG, "Failed to check if there is a call is active. Api is not initialized!")
      failure?.onNotInitialized()
      return
    }

    if (api != null) {
      success.onSuccess(isCallActiveValue())
      return
    }
    failure?.onNotInitialized()
  }
}
