/*
 * Builds the agent-side core module by passing every constructor argument unchanged to
 * CoreApiModule and adding no behaviour of its own. Implementing ICoreApiModuleAgent only marks it
 * as the agent variant of that API.
 */
package com.ralderel.sdk.core.internal.agent;

import android.app.Application;

import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.internal.RalderelCore;
import com.ralderel.sdk.core.internal.delegate.CoreApiDelegate;
import com.ralderel.sdk.core.internal.module.CoreApiModule;
import com.ralderel.sdk.core.internal.module.IConfigurableModule;
import com.ralderel.sdk.core.internal.webview.WebViewController;

/**
 * Agent-side core module: the shared core module as is.
 */
public class CoreApiModuleAgent extends CoreApiModule implements ICoreApiModuleAgent {

    public CoreApiModuleAgent(RalderelCore<CoreApiDelegate> ralderelCore, WebViewController webViewController, Application application, RalderelPreferencesStorage preferencesStorage, IConfigurableModule[] configurableModules, String[] apiBackendSupportedFeatures) {
        // All setup, including the configurable modules and the backend's supported features,
        // happens in the superclass; this constructor does nothing after it.
        super(ralderelCore, webViewController, application, preferencesStorage, configurableModules, apiBackendSupportedFeatures);
    }
}
