/*
 * Sets up the core API delegate for the visitor API type with a visitor WebView delegate, and
 * creates the visitor core module when the base delegate asks for one. The created module is kept
 * so getCoreApiModule can return it with its visitor-specific type instead of the base module
 * type.
 */
package com.ralderel.sdk.core.internal.visitor;

import android.app.Application;

import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.internal.IRalderelCoreApiDelegate;
import com.ralderel.sdk.core.internal.RalderelCore;
import com.ralderel.sdk.core.internal.delegate.CoreApiDelegate;
import com.ralderel.sdk.core.internal.module.CoreApiModule;
import com.ralderel.sdk.core.internal.module.IConfigurableModule;
import com.ralderel.sdk.core.internal.visitor.webview.WebViewVisitorDelegate;
import com.ralderel.sdk.core.internal.webview.WebViewController;

public class VisitorApiDelegate extends CoreApiDelegate {
    /**
     * Null until createCoreApiModule has run, so getCoreApiModule returns null before that point.
     */
    private CoreApiModuleVisitor coreApiModuleVisitor;

    public VisitorApiDelegate() {
        super(IRalderelCoreApiDelegate.RalderelApiType.VISITOR, new WebViewVisitorDelegate());
    }

    @Override
    protected CoreApiModule createCoreApiModule(RalderelClientConfiguration ralderelClientConfiguration, RalderelCore<? extends IRalderelCoreApiDelegate> coreProvider, WebViewController webViewController, Application application, IConfigurableModule[] configurableModules, String[] apiSupportedFeatureNames) {
        // The preferences storage is taken from the client configuration rather than passed in
        // directly.
        coreApiModuleVisitor = new CoreApiModuleVisitor(coreProvider, webViewController, application, ralderelClientConfiguration.getPreferencesStorage(), configurableModules, apiSupportedFeatureNames);
        return coreApiModuleVisitor;
    }

    @Override
    public ICoreApiModuleVisitor getCoreApiModule() {
        return coreApiModuleVisitor;
    }

}
