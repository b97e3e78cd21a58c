/*
 * Builds one module from the core provider, the shared WebViewController and the Android
 * Application.
 */
package com.ralderel.sdk.core.internal.module;

import android.app.Application;

import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.webview.WebViewController;

public interface IRalderelModuleFactory {

    AbstractBaseModule createModule(ICoreProvider coreProvider, WebViewController webViewController, Application application);

}
