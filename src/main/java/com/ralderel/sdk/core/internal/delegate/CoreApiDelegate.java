/*
 * Builds the WebView controller for one SDK session and owns the modules attached to it. `create`
 * builds the controller and then the conversation and UI modules. It then builds the modules
 * produced by the supplied factories and passes their configurable subset and names to the
 * subclass through `createCoreApiModule`, and only then calls `setUp` on the controller. The
 * shared `modules` list is read and changed only under its own lock, so `getModules`,
 * `onWebViewCreated` and `onWebViewDeinit` can run on different threads. `onWebViewDeinit` tears
 * everything down and leaves the delegate ready for another `create`.
 */
package com.ralderel.sdk.core.internal.delegate;

import android.app.Application;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderel.sdk.core.callback.BackButtonCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.internal.IRalderelCoreApiDelegate;
import com.ralderel.sdk.core.internal.RalderelCore;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.module.CoreApiModule;
import com.ralderel.sdk.core.internal.module.IConfigurableModule;
import com.ralderel.sdk.core.internal.module.IRalderelModuleFactory;
import com.ralderel.sdk.core.internal.module.conversation.ConversationApiModule;
import com.ralderel.sdk.core.internal.module.conversation.IConversationApiModule;
import com.ralderel.sdk.core.internal.module.ui.IUiApiModule;
import com.ralderel.sdk.core.internal.module.ui.UiApiModule;
import com.ralderel.sdk.core.internal.webview.IWebViewDelegate;
import com.ralderel.sdk.core.internal.webview.WebViewController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class CoreApiDelegate implements IRalderelCoreApiDelegate {

    /**
     * Modules made from the factories; this list object is also the lock for every read and change
     * of it.
     */
    private final List<AbstractBaseModule> modules = new ArrayList<>();

    /**
     * The three built-in modules below are null before `create` and again after `onWebViewDeinit`,
     * which is what the nullable getters report.
     */
    @Nullable
    private ConversationApiModule conversationApiModule;

    @Nullable
    private UiApiModule uiApiModule;

    @Nullable
    private CoreApiModule coreApiModule;

    /**
     * Handed to the controller and available to subclasses when they build the core module.
     */
    protected final RalderelApiType ralderelApiType;

    private final IWebViewDelegate webViewDelegate;

    protected CoreApiDelegate(@NonNull RalderelApiType ralderelApiType, @NonNull IWebViewDelegate webViewDelegate) {
        this.ralderelApiType = ralderelApiType;
        this.webViewDelegate = webViewDelegate;
    }

    @Override
    @NonNull
    public AbstractBaseModule[] getModules() {
        // Returns a copy taken under the lock, so callers can iterate it while modules are added
        // or cleared.
        synchronized (modules) {
            return modules.toArray(new AbstractBaseModule[0]);
        }
    }

    @Override
    @NonNull
    public WebViewController create(
        RalderelCore<? extends IRalderelCoreApiDelegate> ralderelCore,
        Application application,
        RalderelClientConfiguration configuration,
        @Nullable RalderelDownloadHandler downloadHandler,
        boolean clearCache,
        BackButtonCallback backButtonCallback,
        @NonNull List<IRalderelModuleFactory> moduleFactories
    ) {
        final WebViewController webViewController = new WebViewController(ralderelApiType, ralderelCore, application, webViewDelegate, configuration, downloadHandler, backButtonCallback);

        // Built before the factory modules, so they exist even when `moduleFactories` is empty.
        conversationApiModule = new ConversationApiModule(ralderelCore, webViewController);
        uiApiModule = new UiApiModule(ralderelCore, webViewController);

        final List<IConfigurableModule> configurableModules = new ArrayList<>();
        final Set<String> modulesJSNames;
        // The shared list and the empty configurable list are handed over under the lock and read
        // back afterwards, so whatever this call adds reaches the core module.
        synchronized (modules) {
            modulesJSNames = IRalderelCoreApiDelegate.createModules(ralderelCore, modules, configurableModules, moduleFactories, webViewController, application);
        }

        // Runs after the factory modules are built, because it needs their configurable subset and
        // their names converted to arrays.
        coreApiModule = createCoreApiModule(
            configuration,
            ralderelCore,
            webViewController,
            application,
            configurableModules.toArray(new IConfigurableModule[0]),
            modulesJSNames.toArray(new String[0])
        );

        // Set up last, so that `onWebViewCreated` sees the filled module list when the controller
        // calls it back.
        webViewController.setUp(this::onWebViewCreated, clearCache);
        return webViewController;
    }

    /**
     * Passes the new WebView to each factory module in list order, holding the lock so a
     * concurrent deinit cannot clear the list mid-loop.
     */
    protected void onWebViewCreated(WebView webView) {
        synchronized (modules) {
            for (final AbstractBaseModule module : modules) {
                module.onWebViewCreated(webView);
            }
        }
    }

    /**
     * Destroys the core module first, then the conversation and UI modules, then each factory
     * module. Each field is nulled, so a second call skips what is already gone.
     */
    @Override
    public void onWebViewDeinit(VoidCallback completed, DeinitErrorCallback errorCallback) {
        if (coreApiModule != null) {
            coreApiModule.destroy();
            coreApiModule = null;
        }
        if (conversationApiModule != null) {
            conversationApiModule.destroy();
            conversationApiModule = null;
        }
        if (uiApiModule != null) {
            uiApiModule.destroy();
            uiApiModule = null;
        }

        synchronized (modules) {
            for (final AbstractBaseModule module : modules) {
                module.destroy();
            }
            // Clearing the list lets a later `create` start with no stale modules.
            modules.clear();
        }
        // Signals completion only after every destroy call has returned.
        completed.call();
    }

    /**
     * Subclass hook that builds the core module; `moduleNames` holds the names returned when the
     * factory modules were built.
     */
    @NonNull
    protected abstract CoreApiModule createCoreApiModule(
        RalderelClientConfiguration configuration,
        RalderelCore<? extends IRalderelCoreApiDelegate> ralderelCore,
        WebViewController webViewController,
        Application application,
        IConfigurableModule[] configurableModules,
        String[] moduleNames
    );



    @Override
    @Nullable
    public IConversationApiModule getConversationApiModule() {
        return conversationApiModule;
    }

    @Override
    @Nullable
    public IUiApiModule getUiApiModule() {
        return uiApiModule;
    }

    @Override
    public IWebViewDelegate getWebViewDelegate() {
        return webViewDelegate;
    }
}
