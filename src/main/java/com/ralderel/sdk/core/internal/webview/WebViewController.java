/*
 * Hosts the single-page app in an Android WebView and connects it to native modules, cookies,
 * downloads, file uploads and the back key. The constructor derives the URLs and URL patterns and
 * wires RxJava subscriptions for activity changes, UI visibility, back requests, service worker
 * events and token updates, all kept in one CompositeDisposable that destroy disposes. Modules
 * registered before setUp get their function handlers there, and setUp then configures the
 * WebView, sets cookies and starts loading. RalderelWebViewClient filters loads against the
 * whitelist and maps load errors. NativeToJsHandler sends calls as javascript: URLs and parks
 * response callbacks by request id until JsToNativeHandler receives the answer.
 */
package com.ralderel.sdk.core.internal.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewAssetLoader.AssetsPathHandler;
import androidx.webkit.WebViewAssetLoader.ResourcesPathHandler;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralderel.sdk.core.callback.BackButtonCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.configuration.RalderelCookie;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.IRalderelCoreApiDelegate;
import com.ralderel.sdk.core.internal.camera.FileUploadIntentChooserWidget;
import com.ralderel.sdk.core.internal.model.ERalderelClientState;
import com.ralderel.sdk.core.internal.model.EventDataStub;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.networking.RequestHelper;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.observable.ApiState;
import com.ralderel.sdk.core.internal.ui.MainView;
import com.ralderel.sdk.core.internal.ui.utils.ActivityResultUtil;
import com.ralderel.sdk.core.internal.ui.utils.PermissionRequestUtil;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.CookieUtils;
import com.ralderel.sdk.core.internal.utils.IApplicationStateProvider;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.utils.ScreenUtils;
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiCallRejectedException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidResponseCallNoCallbackFound;
import com.ralderel.sdk.core.internal.webview.model.ServiceWorker;
import com.ralderel.sdk.core.internal.webview.model.ServiceWorkerData;
import com.ralderel.sdk.core.internal.webview.model.ServiceWorkerData.ServiceWorkerEvent;
import com.ralderel.sdk.core.internal.webview.model.ServiceWorkerData.ServiceWorkerState;
import com.ralderel.sdk.core.links.RalderelExternalLinkHandler;
import com.ralderel.sdk.core.links.RalderelExternalLinkHandlingPolicy;
import com.ralderel.sdk.core.model.BackButtonPressTriggerEvent;
import com.ralderel.sdk.core.model.UiHideRequestModel;
import com.ralderel.sdk.core.observable.ErrorData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.TextStringBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one WebView that runs the Ralderel single-page app and bridges calls between native code and
 * JavaScript in both directions. With an OAuth token in the configuration, the WebView first loads
 * an auth-header service worker loader page, and loads the app only after the worker reports the
 * token as committed. Without a token, it loads the app directly. While the UI is hidden, the
 * WebView stays parked at 1x1 pixels in the active activity. The constructor creates the WebView,
 * so it must run on the main thread.
 */
public class WebViewController {

    private static final String ANDROID_APP = "androidApp";

    private final IWebViewDelegate webViewDelegate;
    private final RalderelClientConfiguration configuration;
    /**
     * Base URL plus entry path; webViewUrl, the whitelist prefix pattern and both download
     * patterns are built from it, and the service worker root path is set to it.
     */
    private final @NonNull Uri basePath;
    /**
     * Full app URL: loaded directly in setUp without a token, or once the service worker state
     * becomes Active with one.
     */
    private final String webViewUrl;
    private final @NonNull Pattern fileDownloadUrlPattern;
    private final @NonNull Pattern conversationsExportUrlPattern;
    /**
     * Checked in order by matchesInternalUrlPatternWhiteList; a URL matching any one of them
     * counts as internal. Holds the configured patterns, the base URL pattern in token mode and
     * the basePath prefix pattern, which is added last.
     */
    private final @NonNull Pattern[] internalUrlPatternWhitelist;
    private final @NonNull RalderelExternalLinkHandler externalLinkHandler;
    private final Application application;
    private final ICoreProvider coreProvider;
    private final @NonNull RalderelDownloadHandler downloadHandler;
    private final @NonNull IApplicationStateProvider applicationStateProvider;
    /**
     * Pending native-to-JS calls keyed by their request UUID. Every access synchronizes on the map
     * itself, since callers of NativeToJsHandler add entries and JsToNativeHandler removes them,
     * possibly on other threads. An entry stays until a response for its id arrives.
     */
    private final @NonNull Map<String, Pair<IDeviceApiSuccessCallback, IDeviceApiErrorCallback>> waitingApiCallbacks;
    /**
     * Modules keyed by getModuleName; a second module with the same name replaces the first, and
     * JsToNativeHandler looks events up here by the event's module name.
     */
    private final @NonNull Map<String, AbstractBaseModule> modules;

    /**
     * Activity the WebView is parked in while the UI is hidden, and the context for link intents,
     * dialogs and permission requests; set in setUp and by the active-activity subscription, and
     * may be null.
     */
    private Activity activeActivity;
    private FileUploadIntentChooserWidget.UiConfig uiConfig;
    private Gson gson;
    /**
     * Set to null by destroy; several callbacks check it for null before use.
     */
    protected @org.jetbrains.annotations.Nullable WebView webView;
    /**
     * Replaced on each initWebView call; clearFileChooser reads its current FileChooserHandler.
     */
    private @NonNull RalderelWebChromeClient ralderelWebChromeClient;
    /**
     * One-shot flags consumed in onPageStarted: the first is set by loadInitialServiceWorker and
     * injects the initial message channel into the loader page, the second is set when the app URL
     * is loaded and injects the service worker error listener into the app page.
     */
    private boolean openInitialSwMessageChannel = false;
    private boolean openSwMessageChannel = false;

    /**
     * Holds every subscription the controller creates, including pending script builds and file
     * chooser waits; destroy disposes them all at once, and a CompositeDisposable disposes
     * anything added after that immediately.
     */
    private final CompositeDisposable resources = new CompositeDisposable();

    /**
     * Key action that triggers back handling in handleWebViewKeyPress; DOWN by default, so the
     * release of the same press is ignored.
     */
    @NonNull
    private BackButtonPressTriggerEvent backButtonMotionEvent = BackButtonPressTriggerEvent.DOWN;
    /**
     * Changed only through updateRalderelApiState so each real change is reported;
     * shouldOverrideUrlLoading steers navigation only once this is READY, and onPageFinished skips
     * the device api check in ERROR.
     */
    private ERalderelClientState ralderelApiState = ERalderelClientState.INIT;
    /**
     * When set, a back press with nothing left to go back to emits a UI hide request instead of
     * doing nothing.
     */
    private boolean autoHideUiOnBackKey = false;
    /**
     * Read by shouldOverrideUrlLoading; when false, download links clicked in the ready app are
     * dropped.
     */
    private boolean downloadsEnabled = false;
    /**
     * Cleared by navigateBack on its first run, which then steps back twice instead of once.
     */
    private boolean firstTimeBackButtonUsed = true;
    @NonNull
    private String blockedLinkAlertTitle = "Link blocked";
    @NonNull
    private String blockedLinkAlertMessage = "Access to the link you clicked has been blocked";
    @NonNull
    private String blockedLinkAlertActionTitle = "OK";
    /**
     * Optional; when present it may take over back presses through handlePress, see
     * doHandleKeyPress.
     */
    private BackButtonCallback backButtonCallback;
    public final @NonNull NativeToJsHandler nativeToJsHandler;
    public final @NonNull JsToNativeHandler jsToNativeHandler;

    /**
     * Latest OAuth token. As a BehaviorSubject it has no value until a token is configured or set,
     * which is what the hasValue checks test; new values come from setAccessToken.
     */
    private final BehaviorSubject<String> $currentOAuthToken = BehaviorSubject.create();
    /**
     * Non-null only when a non-empty token was configured; it marks token mode for onPageStarted,
     * onPageFinished, setServiceWorkerActive and destroy.
     */
    private String bootstrapServiceWorkerUrl = null;
    /**
     * Moves from Inactive to Active on TokenCommitted, from Active to Working once setUp schedules
     * the app URL, and back to Inactive on Failed.
     */
    private BehaviorSubject<ServiceWorkerState> $serviceWorkerState = BehaviorSubject.createDefault(ServiceWorkerState.Inactive);
    /**
     * Events parsed from the strings page scripts pass to updateServiceWorkerState; handled by the
     * switch in the constructor.
     */
    private PublishSubject<ServiceWorkerEvent> $serviceWorkerEvents = PublishSubject.create();

    /**
     * Posts to the WebView's thread because the token subscription may fire on any thread, then
     * runs the update snippet with the escaped token; the result only decides the log line.
     */
    private void passTokenToServiceWorker(String token) {
        webView.post(() -> webView.evaluateJavascript(injectToken(token),
            s -> {
                if (s == null) {
                    Logger.e(Constants.TAG_JS, "Failed to token update");
                } else {
                    Logger.d(Constants.TAG_JS, "Token updated");

                }
            }));
    }

    /**
     * Escapes the token as the body of an ECMAScript string before placing it in the snippet, so
     * quotes or backslashes in it cannot end the string; for example a double quote is inserted as
     * backslash plus quote.
     */
    private String injectToken(String token) {
        return ServiceWorker.JsSnippet.updateOAuthToken
            .replace("<TOKEN>", StringEscapeUtils.escapeEcmaScript(token));
    }

    /**
     * Sets window.loader.rootPath in the loader page to basePath; runs on the Pooling event. The
     * log lines show the loader URL, not the path that was set.
     */
    private void sendTheRootUrlToServiceWorker() {
        webView.post(() -> webView.evaluateJavascript("window.loader.rootPath=\"" + basePath + "\"",
            s -> {
                if (s == null) {
                    Logger.e(Constants.TAG_JS, "Failed to set root url : ", bootstrapServiceWorkerUrl);
                } else {
                    Logger.d(Constants.TAG_JS, "Set root url done ", bootstrapServiceWorkerUrl);
                }
            }));
    }

    /**
     * Runs on the Active event and does nothing without a token. The snippet is built from the
     * token current at that moment; a later token reaches the worker only through
     * passTokenToServiceWorker.
     */
    private void initOAuthToken() {
        if ($currentOAuthToken.hasValue()) {
            String initTokenScript = ServiceWorker.JsSnippet.INSTANCE.getInitOAuthToken($currentOAuthToken.getValue());
            Logger.w(Constants.TAG_JS, "initToken js prepared");
            webView.post(() -> webView.evaluateJavascript(initTokenScript,
                s -> {
                    if (s == null) {
                        Logger.e(Constants.TAG_JS, "Failed to init token");
                    } else {
                        Logger.w(Constants.TAG_JS, "initToken js evaluated");
                    }
                }));
        }
    }

    /**
     * Moves the state to Active only from Inactive and only in token mode. Because setUp loads the
     * app URL on each Active value, this guard keeps a repeated TokenCommitted while Working from
     * reloading the app; after Failed resets the state to Inactive, a new TokenCommitted activates
     * it again.
     */
    private void setServiceWorkerActive() {
        if (bootstrapServiceWorkerUrl != null && $serviceWorkerState.getValue() == ServiceWorkerState.Inactive) {
            $serviceWorkerState.onNext(ServiceWorkerState.Active);
        }
    }


    public WebViewController(final @NonNull IRalderelCoreApiDelegate.RalderelApiType apiType,
                             final @NonNull ICoreProvider coreProvider,
                             final @NonNull Application application,
                             final @NonNull IWebViewDelegate webViewDelegate,
                             final @NonNull RalderelClientConfiguration configuration,
                             final @NonNull RalderelDownloadHandler downloadHandler,
                             final BackButtonCallback backButtonCallback) {

        this.coreProvider = coreProvider;
        this.application = application;
        this.webViewDelegate = webViewDelegate;
        this.configuration = configuration;
        this.downloadHandler = downloadHandler;
        this.backButtonCallback = backButtonCallback;
        this.uiConfig = new FileUploadIntentChooserWidget.UiConfig();
        this.gson = new Gson();
        // basePath is the base URL with the entry path appended. webViewUrl adds the SPA entry as
        // one encoded path segment, plus the query, e.g.
        // "<basePath>/<spa>?x-ralderel-apikey=<key>&lang=<lang>&namedarea=<area>". Language and named
        // area are added only when set.
        this.basePath = Uri.parse(configuration.getRalderelBaseUrl() + RequestHelper.getEntryPath(apiType, configuration.getEntryPath()));
        Uri.Builder builder = this.basePath.buildUpon()
            .appendPath(webViewDelegate.getSpaEntryPath())
            .appendQueryParameter(Constants.PARAM_API_KEY, configuration.getApiKey());
        if (configuration.getLanguage() != null) {
            builder.appendQueryParameter(Constants.PARAM_LANGUAGE, configuration.getLanguage());
        }
        if (configuration.getNamedArea() != null) {
            builder.appendQueryParameter(Constants.PARAM_NAMED_AREA, configuration.getNamedArea());
        }
        this.webViewUrl = builder.build().toString();
        // Copies the configured list, so the patterns added below do not change the
        // configuration's own list.
        var patterns = new ArrayList<>(configuration.getInternalUrlPatternWhitelist());
        final var token = configuration.getOauthToken();
        // An empty token counts as none: no loader URL, no stored token, and setUp loads the app
        // directly.
        if (token != null && !token.isEmpty()) {
            // Example: base URL B with entry path P gives B + P + "/sw/auth-header/loader.html",
            // the page loaded with the auth header before the app.
            bootstrapServiceWorkerUrl = configuration.getRalderelBaseUrl() + RequestHelper.getEntryPath(apiType, configuration.getEntryPath()) + "/sw/auth-header/loader.html";
            $currentOAuthToken.onNext(token);
            // Ralderel root url pattern .*
            try {
                // The base URL is quoted, and only a path, query or fragment may follow it, so a
                // host whose name merely starts with the base URL's text does not match.
                patterns.add(Pattern.compile("^" + Pattern.quote(configuration.getRalderelBaseUrl()) + "([/?#].*)?$"));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("Given ralderel server url is invalid! Could not build base path url pattern. Input: " + this.basePath);
            }
        }
        this.fileDownloadUrlPattern = Pattern.compile(
            "^" + Pattern.quote(this.basePath.toString()) + "(" + Pattern.quote(Constants.RALDEREL_NODE_PATH_SEGMENT)
                + "[\\w-]+)?" + Pattern.quote(Constants.RALDEREL_FILE_DOWNLOAD_PATH_SEGMENT) + "[^\\s]+"
        );
        // Same shape as the download pattern with /conversations/export/ in place of
        // /fileDownload/; isFileDownloadUrl accepts either.
        this.conversationsExportUrlPattern = Pattern.compile(
            "^" + Pattern.quote(this.basePath.toString()) + "(" + Pattern.quote(Constants.RALDEREL_NODE_PATH_SEGMENT)
                + "[\\w-]+)?" + Pattern.quote(Constants.RALDEREL_CONVERSATIONS_EXPORT_PATH_SEGMENT) + "[^\\s]+"
        );
        patterns.add(Pattern.compile("^" + Pattern.quote(this.basePath.toString()) + ".*"));
        this.internalUrlPatternWhitelist = patterns.toArray(new Pattern[0]);
        this.externalLinkHandler = configuration.getExternalLinkHandler();
        // Both handlers exist before the WebView is created; createDeviceToJsHandler is protected,
        // so a subclass can return its own NativeToJsHandler.
        this.jsToNativeHandler = new JsToNativeHandler();
        this.nativeToJsHandler = createDeviceToJsHandler();
        this.webView = new WebView(application);
        this.applicationStateProvider = ApplicationProviderUtil.getApplicationStateProvider();
        this.waitingApiCallbacks = new HashMap<>();
        this.modules = new HashMap<>();

        // Moves the parked WebView when another activity becomes active. distinctUntilChanged and
        // skip(1) drop repeats and the first emission, which setUp covers by reading
        // getActiveActivityValue; the filter leaves the WebView alone while the main view shows
        // it, while the new activity is finishing, or once the WebView is gone.
        resources.add(
            ApplicationProviderUtil.getApplicationStateProvider().getActiveActivity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .skip(1)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(a -> !a.isFinishing()
                    && webView != null
                    && !coreProvider.getMainView().getUiState().equals(MainView.UiState.ATTACHED)
                )
                .subscribe((Activity a) -> {
                    // Removal comes first because a view can have only one parent; adding it to
                    // the new window while it is still attached elsewhere would throw.
                    this.activeActivity = a;
                    removeWebViewFromUi();
                    attachWebViewToActivity();
                })
        );

        // Follows the main view's visibility on the main thread, ignoring repeats. Showing
        // attaches first and then marks the document visible; hiding marks it hidden first and
        // then parks the WebView at 1x1.
        resources.add(
            coreProvider.getMainView().isUiVisible()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(visible -> {
                    if (visible) {
                        attachUi();
                        setWebViewJsDocumentHidden(false);
                        webView.requestFocus();
                    } else {
                        setWebViewJsDocumentHidden(true);
                        detachUi();
                    }
                })
        );

        // The callback gets true when this controller used the back request and false when nothing
        // could happen, the inverse of doHandleKeyPress.
        resources.add(
            coreProvider.getMainView().onGoBackRequested()
                .subscribe(callback -> callback.invoke(!doHandleKeyPress()))
        );
        // Events come from @JavascriptInterface calls, which WebView runs on a background thread,
        // so each handler that touches the WebView posts to it. Pooling sets the root path, Active
        // sends the initial token, and TokenCommitted activates the state so setUp's subscription
        // loads the app.
        resources.add(
            $serviceWorkerEvents.subscribe(serviceWorkerEvent -> {
                switch (serviceWorkerEvent) {
                    case Active:
                        initOAuthToken();
                        Logger.d(Constants.TAG_JS, "Service worker init");
                        break;
                    case TokenCommitted:
                        setServiceWorkerActive();
                        Logger.d(Constants.TAG_JS, "Service worker active");
                        break;
                    case Pooling:
                        sendTheRootUrlToServiceWorker();
                        Logger.d(Constants.TAG_JS, "Service worker pooling");
                        break;
                    // Resets to Inactive so the app URL is not loaded, and reports an
                    // AUTHORIZATION error.
                    case Failed:
                        Logger.e(Constants.TAG_JS, "Failed to register service worker.");
                        this.$serviceWorkerState.onNext(ServiceWorkerState.Inactive);
                        postError(RalderelClientErrorType.AUTHORIZATION, "\u0421onfig contains auth token but service worker is not available");
                        break;
                    // Reports the error but leaves the worker state unchanged.
                    case SwError:
                        Logger.e(Constants.TAG_JS, "Service worker has encontered an error.");
                        postError(RalderelClientErrorType.INTERNAL, "Service worker has encontered an error.");
                        break;
                    default:
                        break;
                }
            })
        );

        // skip(1) drops the value the BehaviorSubject replays on subscription, the configured
        // token; when none was configured nothing is replayed and the first setAccessToken value
        // is dropped instead. Later tokens go to the worker only while it is Active or Working;
        // otherwise they just become the current value used by downloads and initOAuthToken.
        resources.add(
            $currentOAuthToken.skip(1).subscribe(newToken -> {
                var currentState = $serviceWorkerState.getValue().name();
                boolean checkActiveWorker = currentState.equals(ServiceWorkerState.Active.name())
                    || currentState.equals(ServiceWorkerState.Working.name());
                if (checkActiveWorker) {
                    Logger.d(Constants.TAG_JS, "Updating token");
                    passTokenToServiceWorker(newToken);
                }
            })
        );
    }

    /**
     * Only modules registered before setUp get their function handlers on the WebView, since
     * initWebView is where registerFunctionHandlers runs. A module with a name already in use
     * replaces the earlier one.
     */
    public void registerModule(@NonNull final AbstractBaseModule module) {
        this.modules.put(module.getModuleName(), module);
    }

    /**
     * Removes by name, so it also removes a different module instance registered under the same
     * name.
     */
    public void removeModule(@NonNull final AbstractBaseModule module) {
        this.modules.remove(module.getModuleName());
    }

    /**
     * Sets up ralderel webView.
     *
     * @param onWebViewInitializedListener Callback giving the opportunity for interception before initialization takes place.
     * @param clearCache                   whether the webView cache should be cleared.
     */
    public void setUp(final Consumer<WebView> onWebViewInitializedListener,
                      final boolean clearCache) {

        // Stored custom cookies from earlier are deleted first and their record cleared;
        // setCustomCookies below then records only the names set now.
        this.deleteCookies();

        // The listener gets the WebView before initWebView applies its settings, so any setting it
        // changes that initWebView also sets, such as JavaScript, zoom or mixed content, is
        // overwritten.
        onWebViewInitializedListener.accept(this.webView);

        // Reads the activity active right now, which the constructor's activity subscription
        // skips.
        this.activeActivity = this.applicationStateProvider.getActiveActivityValue();
        initWebView();

        // Passing true also removes the cache files on disk.
        if (clearCache) {
            this.webView.clearCache(true);
        }

        // Set the configured custom cookies.
        this.setCustomCookies(this.configuration.getRalderelBaseUrl(), this.configuration.getCustomCookies());

        // Store the base url.
        this.coreProvider.getInternalPreferenceStorage().put(SharedPreferencesStorage.KEY_INCOMING_BASE_URL, this.configuration.getRalderelBaseUrl());

        // In token mode the app waits for the service worker: when the state becomes Active the
        // subscription sets the flag that makes onPageStarted inject the error listener, loads
        // webViewUrl on the WebView's thread and marks the state Working. The JavaScript interface
        // is added before the loader page loads so that page can report worker states.
        if ($currentOAuthToken.hasValue()) {
            resources.add($serviceWorkerState.filter(s -> s.getState().equals(ServiceWorkerState.Active.getState()))
                .subscribe(state -> {
                    openSwMessageChannel = true;
                    this.webView.post(() -> this.webView.loadUrl(webViewUrl));
                    $serviceWorkerState.onNext(ServiceWorkerState.Working);
                }));
            this.webView.addJavascriptInterface(this, ANDROID_APP);
            loadInitialServiceWorker();
        } else {
            // Without a token the app loads at once and no JavaScript interface is added.
            this.webView.loadUrl(this.webViewUrl);
        }
    }

    /**
     * Sets the one-shot flag before loading so onPageStarted injects the initial message channel
     * into the loader page. The token travels as a request header on this load only: AUTH_HEADER
     * with TOKEN_PREFIX followed by the token.
     */
    private void loadInitialServiceWorker() {
        openInitialSwMessageChannel = true;
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put(ServiceWorker.AUTH_HEADER, ServiceWorker.TOKEN_PREFIX + $currentOAuthToken.getValue());
        this.webView.loadUrl(bootstrapServiceWorkerUrl, headers);
    }

    /**
     * Unregisters every service worker registration visible to the current page; destroy calls it
     * in token mode. The result callback only logs.
     */
    private void uninstallServiceWorker() {
        this.webView.evaluateJavascript(
            "navigator.serviceWorker.getRegistrations().then(function(registrations) {" +
                "for(let registration of registrations) {" +
                "registration.unregister();" +
                "}" +
                "});",
            s -> {
                if (s == null) {
                    Logger.e(Constants.TAG_JS, "ServiceWorker failed to uninstall");
                } else {
                    Logger.d(Constants.TAG_JS, "ServiceWorker uninstalled");
                }
            }
        );
    }

    /**
     * Sets document.hidden in the current page and, once evaluated, emits the visibility change as
     * the inverse of hide whatever the script returned. Example: hide true runs document.hidden =
     * true; and emits false.
     */
    public void setWebViewJsDocumentHidden(boolean hide) {
        final var setHiddenScript = "document.hidden = " + hide + ";";

        this.webView.post(() -> this.webView.evaluateJavascript(setHiddenScript,
            v -> {
                Logger.d(Constants.TAG_JS, "received setWebViewJsDocumentHidden value: ", v);
                coreProvider.getUiApiModule().emitVisibilityChanged(!hide);
            }));
    }

    /**
     * Called from page scripts through androidApp on a WebView background thread; the string is
     * parsed into an event and handled by the constructor's switch.
     */
    @JavascriptInterface
    public void updateServiceWorkerState(final String state) {
        Logger.d(Constants.TAG_JS, "received ServiceWorkerState: ", state);
        $serviceWorkerEvents.onNext(ServiceWorkerData.INSTANCE.eventFromString(state));
    }

    /**
     * Two-argument form for page scripts; the message is only logged.
     */
    @JavascriptInterface
    public void updateServiceWorkerState(final String state, final String message) {
        Logger.i(Constants.TAG_JS, "Received ServiceWorker state", ": ", state, "message: ", message);
        $serviceWorkerEvents.onNext(ServiceWorkerData.INSTANCE.eventFromString(state));
    }

    /**
     * Factory for nativeToJsHandler, called once from the constructor before the WebView exists.
     */
    protected @NonNull NativeToJsHandler createDeviceToJsHandler() {
        return new NativeToJsHandler();
    }

    /**
     * Configures the WebView on each setUp. Attaching to the activity first gives the page a
     * window right away; with no active activity, attachment waits for the activity subscription.
     */
    private void initWebView() {
        if (this.activeActivity != null) {
            this.attachWebViewToActivity();
        }

        final String currentUserAgent = webView.getSettings().getUserAgentString();
        // Example: "<default agent> RalderelMobileSDK/14.0".
        webView.getSettings().setUserAgentString(currentUserAgent + " " + Constants.RALDEREL_USER_AGENT_POSTFIX);

        // Modules add their handlers here, before JavaScript is enabled and before any page loads.
        for (AbstractBaseModule module : this.modules.values()) {
            module.registerFunctionHandlers(this.webView);
        }

        // Settings for the app: JavaScript and DOM storage on, windows may open without a gesture,
        // zoom off, media may play without a gesture, content and file URLs readable, and HTTP
        // content inside HTTPS pages always blocked.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.setLongClickable(true);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(false);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.webView.getSettings().setAllowContentAccess(true);
        this.webView.getSettings().setAllowFileAccess(true);
        // Cookies, third-party ones included for this WebView, are accepted; CookieManager is
        // process-wide, so setAcceptCookie affects every WebView in the app.
        this.getCookieManager().setAcceptCookie(true);
        this.getCookieManager().setAcceptThirdPartyCookies(webView, true);
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Remote debugging is turned on only for debuggable builds; the switch is static and
        // applies to all WebViews in the process.
        if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // A new chrome client replaces the earlier one, along with its reference to any open file
        // chooser.
        this.webView.setWebChromeClient(ralderelWebChromeClient = new RalderelWebChromeClient());
        this.webView.setWebViewClient(new RalderelWebViewClient());
        // Hands each download to the download handler together with the cookies stored for its URL
        // and the current token, or null when no token is set.
        this.webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
            downloadHandler.onDownloadStart(
                ApplicationProviderUtil.getApplicationStateProvider(),
                url,
                userAgent,
                contentDisposition,
                mimetype,
                contentLength,
                this.getCookieManager().getCookie(url), $currentOAuthToken.hasValue() ? $currentOAuthToken.getValue() : null));

        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // Back key events reaching the focused WebView go through the same logic as back requests
        // from the main view.
        this.webView.setOnKeyListener((v, keyCode, event) -> handleWebViewKeyPress(keyCode, event));

        downloadHandler.onWebViewInitialize();
    }

    /**
     * Returns true, consuming the key, only when the action matches backButtonMotionEvent, the key
     * is Back and doHandleKeyPress reports the press used. Example: with the default DOWN, Back's
     * ACTION_DOWN is handled and its ACTION_UP returns false.
     */
    private boolean handleWebViewKeyPress(int keyCode, KeyEvent event) {
        BackButtonPressTriggerEvent keyEvent = parseKeyEvent(event.getAction());

        if (keyEvent == this.backButtonMotionEvent && keyCode == KeyEvent.KEYCODE_BACK) {
            return !doHandleKeyPress();
        }

        return false;
    }

    /**
     * Returns true when nothing was done and false when the press was used; a hidden UI returns
     * true at once. Example: the delegate answers NAVIGATE_BACK and the WebView can go back, so
     * canSomethingHappen is true; if handlePress(true) returns true the callback owns the press
     * and nothing else runs, otherwise navigateBack runs and false is returned.
     */
    private boolean doHandleKeyPress() {

        if (!coreProvider.getMainView().getIsUiVisibleValue()) {
            return true;
        }

        Pair<EBackButtonAction, Uri> backButtonPressResult = webViewDelegate.onBackButtonPressed(Uri.parse(this.webView.getUrl()));

        // NAVIGATE_STACK_EMPTY never counts here, even when auto-hide then emits a hide request.
        boolean canSomethingHappen = backButtonPressResult.first == EBackButtonAction.NAVIGATE_TO
            || (backButtonPressResult.first == EBackButtonAction.NAVIGATE_BACK && this.webView.canGoBack());

        if (backButtonCallback != null && backButtonCallback.handlePress(canSomethingHappen)) {
            return false;
        }

        handleBackButtonPress(backButtonPressResult.first, backButtonPressResult.second);
        return !canSomethingHappen;
    }

    /**
     * Acts on the delegate's decision; an action not listed throws. NAVIGATE_BACK without history
     * behaves like an empty stack.
     */
    private synchronized void handleBackButtonPress(EBackButtonAction action, Uri uri) {
        switch (action) {
            case NAVIGATE_STACK_EMPTY:
                if (this.autoHideUiOnBackKey) {
                    ApiObservable.emitUiHideRequest(UiHideRequestModel.createOnUserInteraction());
                }
                break;
            case NAVIGATE_TO:
                this.webView.loadUrl(uri.toString());
                break;
            case NAVIGATE_BACK:
                if (this.webView.canGoBack()) {
                    navigateBack();
                } else if (this.autoHideUiOnBackKey) {
                    ApiObservable.emitUiHideRequest(UiHideRequestModel.createOnUserInteraction());
                }
                break;
            default:
                throw new IllegalStateException("Unknown EBackButtonAction received! " + action);
        }
    }

    /**
     * goBack runs once, or twice on the first use only; nothing in the controller sets the flag
     * back to true.
     */
    private void navigateBack() {
        this.webView.goBack();
        if (this.firstTimeBackButtonUsed) {
            this.firstTimeBackButtonUsed = false;
            this.webView.goBack();
        }
    }

    /**
     * Expires stored custom cookies for every URL recorded in preferences, plus the base URL even
     * when nothing is recorded for it. Per URL the names to match are the recorded ones plus the
     * cookieNamePrefix value from internal storage, if any; each match is overwritten with a
     * deletion cookie and the store is flushed. Finally the record is cleared by storing null.
     */
    private void deleteCookies() {
        final CookieManager cookieManager = getCookieManager();
        final Map<String, Set<String>> cookies = getStoredCookies();
        cookies.putIfAbsent(this.configuration.getRalderelBaseUrl(), Collections.emptySet());

        cookies.forEach((url, cookieNames) -> {
            final String cookieString = cookieManager.getCookie(url);
            final Set<String> cookieNamesToDelete = new HashSet<>(cookieNames);
            Optional.ofNullable(this.coreProvider.getInternalPreferenceStorage().get("cookieNamePrefix"))
                .ifPresent(cookieNamesToDelete::add);
            final List<String> matchingCookies = CookieUtils.INSTANCE.findCookiesStartingWith(cookieString, cookieNamesToDelete);
            Logger.d(Constants.TAG, "deleting cookies.", " from: ", url, " cookies: ", matchingCookies);
            matchingCookies.stream()
                .map(CookieUtils.INSTANCE::createDeletionCookie)
                .forEach(c -> cookieManager.setCookie(url, c));
            cookieManager.flush();
        });

        this.configuration.getPreferencesStorage().put(Constants.RALDEREL_CUSTOM_COOKIES, null);
    }

    /**
     * The given set is first extended by CookieUtils, then each cookie string is built with the
     * secure attribute chosen from the URL and set asynchronously, flushing after each result. The
     * names are recorded even when setting fails or the set is empty, merged into the URL's
     * existing record, so deleteCookies can find them later.
     */
    public void setCustomCookies(final String url, final Set<RalderelCookie> cookies) {
        final Set<RalderelCookie> enhancedCookies = CookieUtils.enhanceCookiesWithDeviceIdentifier(this.configuration.getPreferencesStorage(), cookies);
        if (!enhancedCookies.isEmpty()) {
            final boolean isUrlSecure = CookieUtils.checkIfSecureUrl(url);
            for (final RalderelCookie cookie : enhancedCookies) {
                final String cookieString = CookieUtils.createCookieString(cookie, isUrlSecure);
                this.getCookieManager().setCookie(url, cookieString, isSuccess -> {
                    if (!Boolean.TRUE.equals(isSuccess)) {
                        Logger.e(Constants.TAG, "Could not set custom cookie!", " Url: ", url, "; Value: ", cookieString);
                    }
                    this.getCookieManager().flush();
                });
            }
        }

        final Set<String> enhancedCookieNames = enhancedCookies.stream().map(RalderelCookie::getKey).collect(Collectors.toSet());
        this.configuration.getPreferencesStorage().put(Constants.RALDEREL_CUSTOM_COOKIES, this.gson.toJson(this.getCookiesToStore(url, enhancedCookieNames)));
    }

    /**
     * Adds the given cookie names to the cookie names stored for the given url and returns all stored cookie names.
     *
     * @param url url to retrieve the stored cookies from.
     * @param cookieKeysToStore names of the cookies which should get persisted.
     * @return the stored cookie names per url.
     */
    private synchronized Map<String, Set<String>> getCookiesToStore(final String url, final Set<String> cookieKeysToStore) {
        Map<String, Set<String>> cookies;
        try {
            cookies = this.getStoredCookies();
        } catch (Exception e) {
            // In case of exception start with an empty cookie map
            Logger.w(Constants.TAG, e.getMessage());
            cookies = new HashMap<>();
        }
        // Example: record u to {a} plus names {b} for u gives u to {a, b}; a URL not yet recorded
        // starts from an empty set.
        final Set<String> existingCookies = cookies.getOrDefault(url, new HashSet<>());
        if (existingCookies != null) {
            existingCookies.addAll(cookieKeysToStore);
            cookies.put(url, existingCookies);
            Logger.d(Constants.TAG, "Storing cookies.", " from: ", url, " cookies: ", existingCookies);
        }

        return cookies;
    }

    /**
     * Ignores a state equal to the current one, so coreProvider hears only real transitions with
     * old and new state; repeated onPageStarted calls in INIT report nothing.
     */
    public void updateRalderelApiState(final ERalderelClientState state) {
        if (state == this.ralderelApiState) {
            return;
        }

        final ERalderelClientState oldState = this.ralderelApiState;
        this.ralderelApiState = state;

        this.coreProvider.setApiStateChanged(new ApiState(oldState, this.ralderelApiState));
    }

    /**
     * Publishes the error on the shared ApiObservable error stream; it does not change
     * ralderelApiState itself.
     */
    public void postError(final @NonNull RalderelClientErrorType errorType, final String errorDetails) {
        Logger.d(Constants.TAG, "Received error in webView.", " ErrorType: ", errorType.name(), "; Details: ", errorDetails);

        ApiObservable.onError().onNext(new ErrorData(errorType, errorDetails));
    }

    /**
     * Parses the JSON map stored under RALDEREL_CUSTOM_COOKIES, or returns a new empty map when
     * the stored value parses to null, as with nothing stored. Each call returns newly parsed
     * objects that callers may modify.
     */
    private Map<String, Set<String>> getStoredCookies() {
        Type type = new TypeToken<HashMap<String, Set<String>>>() {
        }.getType();
        return this.gson.fromJson(this.configuration.getPreferencesStorage().get(Constants.RALDEREL_CUSTOM_COOKIES), type) != null ?
            this.gson.fromJson(this.configuration.getPreferencesStorage().get(Constants.RALDEREL_CUSTOM_COOKIES), type)
            : new HashMap<>();
    }

    /**
     * Moves the WebView from where it is parked into the main view's container, filling it;
     * returns early when the container already has any child. The first attach after creation or
     * destroy emits onUiReady once, and the delegate flag stops repeats.
     */
    public synchronized void attachUi() {
        ViewGroup ralderelContainer = this.coreProvider.getMainView().getRalderelContainer();
        int uiWebViewContainerViewCount = ralderelContainer.getChildCount();

        if (uiWebViewContainerViewCount > 0) {
            return;
        }

        this.removeWebViewFromUi();

        ralderelContainer.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (this.webViewDelegate.wasUiNeverShown()) {
            this.coreProvider.emitOnUiReady(false);
            this.webViewDelegate.setUiWasShown();
        }
    }

    /**
     * Takes the WebView out of the container and parks it in the active activity's window; with no
     * active activity it stays detached.
     */
    public synchronized void detachUi() {
        this.removeWebViewFromUi();
        this.attachWebViewToActivity();
    }

    /**
     * Adds the WebView at 1x1 pixels to the activity's content. Before the UI has ever been shown,
     * the document hidden state is left as it is.
     */
    private void attachWebViewToActivity() {
        if (this.activeActivity != null && webView != null) {
            this.activeActivity.getWindow().addContentView(webView, new LayoutParams(1, 1));

            // Update document hidden state again, as the webView was just (re-)attached
            if (!this.webViewDelegate.wasUiNeverShown()) {
                this.setWebViewJsDocumentHidden(true);
            }
        }
    }

    private void removeWebViewFromUi() {
        if (this.webView == null) {
            return;
        }

        // A view can have only one parent, so every move detaches first; adding a view that still
        // has a parent throws.
        ViewParent parent = this.webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(this.webView);
        }
    }

    /**
     * Ends an open file chooser, delivering null to the WebView's callback if it is still waiting.
     */
    public void clearFileChooser() {
        RalderelWebChromeClient.FileChooserHandler fileChooserHandler = ralderelWebChromeClient.getFileChooserHandler();
        if (fileChooserHandler != null) {
            fileChooserHandler.cleanup();
        }
    }

    /**
     * Publishes a new token; it reaches the worker only through the constructor's token
     * subscription, and the download listener reads the latest value.
     */
    public void setAccessToken(String token) {
        $currentOAuthToken.onNext(token);
    }

    /*********  Ralderel WebView BEGIN  ********/

    private class RalderelWebViewClient extends WebViewClient {

        /**
         * Built when initWebView creates this client, from the activity active then. Serves app
         * assets and resources for /assets/ and /res/ paths on the loader's domain and returns
         * null for every other URL.
         */
        private final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
            .addPathHandler(
                "/assets/",
                new AssetsPathHandler(activeActivity))
            .addPathHandler(
                "/res/",
                new ResourcesPathHandler(activeActivity))
            .build();

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Download URLs do not start a new page, so they must not reset the API state to INIT.
            if (isFileDownloadUrl(url)) {
                return;
            }

            updateRalderelApiState(ERalderelClientState.INIT);

            // With no loader URL, or on the loader page, only the initial channel can be injected;
            // any other page in token mode may get the error listener. Each flag is cleared before
            // injecting, so each snippet goes in once per load that set it.
            if (bootstrapServiceWorkerUrl == null || url.contains(bootstrapServiceWorkerUrl)) {
                if (openInitialSwMessageChannel) {
                    openInitialSwMessageChannel = false;
                    Logger.d(Constants.TAG, "PageStarted inject openInitialSwMessageChannel");
                    injectInitialSwMessageChannel(view);
                }
            } else {
                if (openSwMessageChannel) {
                    openSwMessageChannel = false;
                    injectSwMessageChannel(view);
                }
            }
        }

        /**
         * Runs the snippet that listens for service worker error messages in the app page; its
         * result only decides the log line.
         */
        private void injectSwMessageChannel(WebView view) {
            var injectSwMessageChannelSnippet = ServiceWorker.JsSnippet.listenSwErrorMessages;
            view.evaluateJavascript(injectSwMessageChannelSnippet,
                s -> {
                    if (s == null) {
                        Logger.e(Constants.TAG_JS, "Failed to  inject openSwMessageChannel");
                    } else {
                        Logger.d(Constants.TAG_JS, " inject openSwMessageChannel");
                    }
                });
        }

        /**
         * Called on a WebView background thread for every request, subresources included.
         * Whitelisted URLs go to the asset loader, whose null answer lets the WebView fetch
         * normally; all others get a 403 plain text response and never reach the network.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            Logger.d(Constants.TAG, "shouldInterceptRequest triggered. will try to match URL to the internal URL pattern whitelist", "; URL: ", uri);

            if (matchesInternalUrlPatternWhiteList(uri)) {
                // Is allowed, because it matches the internal URL pattern whitelist, now we serve the file.
                Logger.d(Constants.TAG, "URL allowed as it matches the internal URL pattern whitelist", "; URL: ", uri);
                return this.assetLoader.shouldInterceptRequest(request.getUrl());
            } else {
                // Not allowed, because it doesn't match the internal URL pattern whitelist.
                Logger.e(Constants.TAG, "Forbidden SDK URL; It doesn't match the internal URL pattern whitelist", "; URL: ", uri);
                return new WebResourceResponse("text/plain", "UTF-8", HttpURLConnection.HTTP_FORBIDDEN, "Forbidden SDK URL; It doesn't match the internal URL pattern whitelist", null, null);
            }
        }

        @Override
        public void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
            Logger.d(Constants.TAG, "doUpdateVisitedHistory triggered.", " Url: " + url);
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        /**
         * Returns false to let the WebView load the URL and true to stop it. Internal URLs load
         * when redirected, while the API is not READY, or when equal to the current URL; once
         * READY a download URL loads only with downloads enabled, and other internal URLs load.
         * External URLs never load here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            final Uri url = request.getUrl();
            Logger.d(Constants.TAG, "shouldOverrideUrlLoading triggered.", " Url: " + url);

            if (matchesInternalUrlPatternWhiteList(url)) {
                // Is allowed, because it matches the internal URL pattern whitelist, now we check if we need to change it.
                if (request.isRedirect()
                    || ralderelApiState != ERalderelClientState.READY
                    || webView.getUrl().equals(url.toString())) {
                    // ... but should be allowed to be load.
                    this.logUrlRequest(request);
                    return false;
                }

                // ... and we may need to change it.
                if (isFileDownloadUrl(url.toString())) {
                    if (downloadsEnabled) {
                        // ... and should be loaded to get a download
                        Logger.d(Constants.TAG, "Opening url in current webView to trigger file download.", " Url: ", url);
                        return false;
                    } else {
                        // ... but should be dropped
                        Logger.w(Constants.TAG, "File download is disabled. Ignoring download. ", "Url: ", url);
                        return true;
                    }
                }

                return false;
            }

            // Example: policy OPEN with an active activity starts an ACTION_VIEW intent so another
            // app shows the link; BLOCK shows the alert with the configured texts; any other
            // policy only logs.
            final RalderelExternalLinkHandlingPolicy policy = decideExternalLinkHandlingPolicy(url);

            if (policy.equals(RalderelExternalLinkHandlingPolicy.OPEN)) {
                Logger.d(Constants.TAG, "Opening link in browser as the RalderelClient API is in ready state and the Link Handling Policy allows.", " Url: ", url);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                if (activeActivity != null) {
                    activeActivity.startActivity(intent);
                }
            } else if (policy.equals(RalderelExternalLinkHandlingPolicy.BLOCK)) {
                Logger.i(Constants.TAG, "Link not opened in the browser because external link handler did not allow it. Displaying alert...", " Url: ", url);
                ScreenUtils.showCustomMessageDialog(activeActivity, blockedLinkAlertTitle, blockedLinkAlertMessage, blockedLinkAlertActionTitle);
            } else {
                Logger.i(Constants.TAG, "Link not opened in the browser because external link handler did not allow it.", " Url: ", url);
            }

            // Link is always blocked from loading in webView
            return true;
        }

        /**
         * Posts the loader page snippet to the view's thread, so it runs after onPageStarted
         * returns.
         */
        private void injectInitialSwMessageChannel(WebView view) {
            view.post(() -> view.evaluateJavascript(ServiceWorker.JsSnippet.openInitialSwMessageChannel,
                s -> {
                    if (s == null) {
                        Logger.e(Constants.TAG, "Failed to  inject openInitialSwMessageChannel");
                    } else {
                        Logger.d(Constants.TAG, " inject openInitialSwMessageChannel");
                    }
                }));
        }

        /**
         * Logs which of the three load conditions applied, checked in the same order as in
         * shouldOverrideUrlLoading.
         */
        private void logUrlRequest(final WebResourceRequest request) {
            final Uri url = request.getUrl();

            // ... but should be loaded to follow redirect.
            if (request.isRedirect()) {
                Logger.d(Constants.TAG, "Following redirect in current webView.", " Url: ", request.getUrl());
            } else if (ralderelApiState != ERalderelClientState.READY) {
                Logger.d(Constants.TAG, "Opening url in current webView as the RalderelClient API is not ready. Likely to be a redirect.", " Url: ", url);
            } else if (webView.getUrl().equals(url.toString())) {
                // ... but should be loaded since ready with the same URL
                Logger.d(Constants.TAG, "Opening url in current webView as it is completely the same as already open (Assuming reload).", " Url: ", url);
            }
        }

        /**
         * Uses matches(), so a pattern must cover the whole URL, not just part of it.
         */
        private boolean matchesInternalUrlPatternWhiteList(final Uri uri) {
            final String url = uri.buildUpon()
                .fragment("") // Clear the fragment before matching
                .toString();
            for (final Pattern pattern : internalUrlPatternWhitelist) {
                if (pattern.matcher(url).matches()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Takes the URL as a string and accepts either the file download or the conversations
         * export pattern.
         */
        private boolean isFileDownloadUrl(final String uri) {
            return fileDownloadUrlPattern.matcher(uri).matches() || conversationsExportUrlPattern.matcher(uri).matches();
        }

        /**
         * Synchronized on this client. In token mode the device api check waits until the worker
         * is Working, so the loader page never gets it; the check runs on the controller's
         * webView, not the view argument.
         */
        @Override
        public synchronized void onPageFinished(final WebView view, final String url) {
            if (ralderelApiState == ERalderelClientState.ERROR) {
                Logger.d(Constants.TAG, "Api is in error state. No check for device api will be made in the page.");
                return;
            }
            if (bootstrapServiceWorkerUrl == null || $serviceWorkerState.getValue() == ServiceWorkerState.Working) {
                this.injectPageDeviceApiCheck(webView);
            }
        }

        /**
         * Loading a javascript: URL runs the script in the current page without navigating. The
         * check is scheduled anew after each finished page, fires after TEST_RALDEREL_PAGE_DELAY
         * milliseconds, and sends its error event through RalderelCoreModule.sendEvent with
         * request id -1.
         */
        private void injectPageDeviceApiCheck(final WebView webView) {
            // Installs dummy callbacks and reports the server as unreachable if the page did not provide the device api in time
            final String jsFallbackInjection = "javascript:setTimeout(" +
                "function() {" +
                "if(window['" + WebViewApiConstants.OBJECT_DEVICE_RESPONSE + "'] == null) {" +
                "window['" + WebViewApiConstants.OBJECT_DEVICE_RESPONSE + "'] = {" +
                "'" + ECoreFunction.DEVICE_RESPONSE.getJsName() + "': function(){console.debug('Only dummy callback called. Arguments:', arguments)}," +
                "'" + ECoreFunction.DEVICE_RESPONSE_EXCEPTION.getJsName() + "': function(){console.debug('Only dummy exception callback called. Arguments:', arguments)}," +
                "'callWithResponse': function(){console.debug('Only dummy callWithResponse callback called. Arguments:', arguments)}," +
                "'emitEvent': function(){console.debug('Only dummy emitEvent callback called. Arguments:', arguments)}};" +
                "RalderelCoreModule.sendEvent('-1','{\"module\":\"RalderelCoreModule\",\"name\":\"Error\",\"data\":[\"" + RalderelClientErrorType.SERVER_UNREACHABLE.name() + "\",\"Could not load server page!\"]}');" +
                "}}, " + Constants.TEST_RALDEREL_PAGE_DELAY + ");";
            if (webView != null) {
                webView.loadUrl(jsFallbackInjection);
            }
        }

        /**
         * Reached only on API 23 and later; the status code and reason phrase come from the error
         * response.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
            // Only errors of the main frame are handled
            if (request.isForMainFrame()) {
                this.handleWebViewError(errorResponse.getStatusCode(), true, errorResponse.getReasonPhrase(), request.getUrl().toString());
            } else {
                Logger.w(Constants.TAG, "Received HTTP error on request which is ignored because it was not for the main frame.",
                    " HttpCode: ", errorResponse.getStatusCode(), "; Description: ", errorResponse.getReasonPhrase(), "; Request: ", request.getUrl());
            }
        }

        /**
         * Legacy callback without request details, so every error here is handled like a main
         * frame error.
         */
        @Override
        @Deprecated
        @SuppressWarnings("deprecation")
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            this.handleWebViewError(errorCode, false, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // Only errors of the main frame are handled
            if (request.isForMainFrame()) {
                this.handleWebViewError(error.getErrorCode(), false, error.getDescription() != null ? error.getDescription().toString() : null, request.getUrl().toString());
            } else {
                Logger.w(Constants.TAG, "Received error on request which is ignored because it was not for the main frame.",
                    " ErrorCode: ", error.getErrorCode(), "; Description: ", error.getDescription(), "; Request: ", request.getUrl());
            }
        }

        /**
         * WebViewClient error codes are negative and HTTP status codes positive, so only network
         * errors on download URLs are ignored; an HTTP error on a download is still reported. Any
         * other error sets ERROR and posts one mapped SDK error. Example: HTTP 404 posts INTERNAL
         * with HttpErrorCode true, HTTP 401 posts AUTHORIZATION and HTTP 403 posts AUTHENTICATION.
         */
        private void handleWebViewError(final int errorCode, final boolean isHttpError, final String details, final String failingUrl) {
            if (this.isFileDownloadUrl(failingUrl) && errorCode < 0) {
                Logger.d(Constants.TAG, "Ignoring error on file download.", " isHttpErrorCode: ", isHttpError, "; Code: ", errorCode, "; Details: ",
                    details, "; Url: ", failingUrl);
                return; // Errors on file downloads are not handled.
            }

            if (isHttpError) {
                Logger.e(Constants.TAG, "Received http error in webView.", " HttpCode: ", errorCode, "; Details: ", details, "; Url: ", failingUrl);
            } else {
                Logger.e(Constants.TAG, "Received error in webView.", " ErrorCode: ", errorCode, "; Details: ", details, "; Url: ", failingUrl);
            }

            // Update SDK api state of ralderel.
            updateRalderelApiState(ERalderelClientState.ERROR);
            if (!isHttpError && WebViewClient.ERROR_AUTHENTICATION == errorCode) {
                postError(RalderelClientErrorType.AUTHENTICATION, "Ralderel SDK could not connect to the Ralderel collaboration server due to an " +
                    "authentication issue Details: " + details + "; Url: " + failingUrl);
            } else if (isHttpError && HttpURLConnection.HTTP_UNAUTHORIZED == errorCode) {
                postError(RalderelClientErrorType.AUTHORIZATION, "Ralderel SDK could not connect to the Ralderel collaboration server due to an " +
                    "authorization issue. Details: " + details + "; Url: " + failingUrl);
            } else if (isHttpError && HttpURLConnection.HTTP_FORBIDDEN == errorCode) {
                postError(RalderelClientErrorType.AUTHENTICATION, "Ralderel SDK could not connect to the Ralderel collaboration server due to an " +
                    "authentication issue. Details: " + details + "; Url: " + failingUrl);
            } else {
                postError(RalderelClientErrorType.INTERNAL, "Ralderel-WebViewController; Error while loading content: " + details + "; ErrorCode: "
                    + errorCode + "; HttpErrorCode: " + isHttpError + "; Url: " + failingUrl);
            }

        }

    }

    /**
     * Routes page console output to Logger, logs alerts and permission requests, and runs the file
     * chooser for file inputs.
     */
    private class RalderelWebChromeClient extends WebChromeClient {

        /**
         * At most one chooser is open at a time; a new request cleans up the previous one.
         */
        private FileChooserHandler fileChooserHandler;

        public boolean onConsoleMessage(ConsoleMessage cm) {
            final String message = String.format(Locale.ENGLISH, "%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId());
            switch (cm.messageLevel()) {
                case LOG:
                    Logger.i(Constants.TAG_JS, message);
                    break;
                case TIP:
                    Logger.i(Constants.TAG_JS, message);
                    break;
                case DEBUG:
                    Logger.d(Constants.TAG_JS, message);
                    break;
                case WARNING:
                    Logger.w(Constants.TAG_JS, message);
                    break;
                case ERROR:
                    Logger.e(Constants.TAG_JS, message);
                    break;
                default:
                    Logger.d(Constants.TAG_JS, message);
            }
            return super.onConsoleMessage(cm);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.d(Constants.TAG, "JavaScript alert in Ralderel webView.", " Url: ", url, "; Message: ", message);
            // Keeps the default handling of the alert.
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * Only logs the requested resources; neither grant nor deny is called on the request.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Logger.d(Constants.TAG, "New permission request.", " Resources: ", Arrays.toString(request.getResources()));
        }

        /**
         * Returning true means the chooser flow below owns filePathCallback; with no activity it
         * returns false, leaving the request to the WebView's default handling.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // no context, cannot do anything
            if (activeActivity == null) {
                return false;
            }

            // launch the file/camera/media chooser
            createFileChooserHandler(filePathCallback);
            return true;
        }

        /**
         * Cleaning up the old handler first delivers null to its pending callback, so the earlier
         * request ends before the new one starts.
         */
        private void createFileChooserHandler(ValueCallback<Uri[]> filePathsMultipleCallback) {

            if (fileChooserHandler != null) {
                fileChooserHandler.cleanup();
            }

            fileChooserHandler = new FileChooserHandler(filePathsMultipleCallback);
            fileChooserHandler.startIntent();
        }

        public FileChooserHandler getFileChooserHandler() {
            return fileChooserHandler;
        }

        /**
         * Lives from onShowFileChooser until a picker result or cleanup; both clear
         * fileChooserHandler, so clearFileChooser then finds nothing to end.
         */
        class FileChooserHandler {

            private ValueCallback<Uri[]> callbackMultiple;
            private FileUploadIntentChooserWidget bottomSheetDialog;

            private FileChooserHandler(
                ValueCallback<Uri[]> callbackMultiple) {

                this.callbackMultiple = callbackMultiple;
            }

            /**
             * Checks camera permission only when photo or video uploads are enabled; API 33 and
             * later check media permissions, older versions storage permissions. With neither
             * upload enabled the chooser opens with both camera options off.
             */
            @TargetApi(Build.VERSION_CODES.KITKAT)
            private void startIntent() {
                if (activeActivity == null) {
                    cleanup();
                    return;
                }

                boolean requestsCamera = configuration.isPhotoUploadsEnabled() || configuration.isVideoUploadsEnabled();

                // Check the camera permission only if the camera could be used.
                if (requestsCamera) {
                    boolean hasCameraPermission = ContextCompat.checkSelfPermission(activeActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        handlePermissions(hasCameraPermission);
                    } else {
                        handlePermissionsLegacy(hasCameraPermission);
                    }
                } else {
                    startFileChooserIntent(configuration.isPhotoUploadsEnabled(), configuration.isVideoUploadsEnabled());
                }
            }


            /**
             * Handles the camera and storage permissions below Android 13.
             *
             * @param hasCameraPermission boolean that indicates whether the Camera is given.
             */
            @SuppressLint("InlinedApi")
            private void handlePermissionsLegacy(boolean hasCameraPermission) {
                // Check if read / write permission was denied.
                boolean writeStorageDenied = ContextCompat.checkSelfPermission(activeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
                boolean readStorageDenied = ContextCompat.checkSelfPermission(activeActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;

                // All permissions granted, no request needed.
                if (hasCameraPermission && !writeStorageDenied && !readStorageDenied) {
                    startFileChooserIntent(configuration.isPhotoUploadsEnabled(), configuration.isVideoUploadsEnabled());
                } else {
                    // Request permission if needed. If permission is granted start file chooser intent later on.
                    PermissionRequestUtil.getInstance().requestPermissions(
                        activeActivity,
                        new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        RequestCodeConstants.CAMERA,
                        (requestCode, permissions, grantResults) -> {
                            // The result arrays follow the request order, so indexes 0 to 2 are
                            // camera, write and read. Any denial turns off both camera options,
                            // but the chooser still opens. Example: camera granted and write
                            // denied gives startFileChooserIntent(false, false).
                            boolean permissionsGranted = permissions[0].equals(Manifest.permission.CAMERA)
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                                && permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                                && permissions[2].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                                && grantResults[2] == PackageManager.PERMISSION_GRANTED;
                            startFileChooserIntent(
                                permissionsGranted && configuration.isPhotoUploadsEnabled(),
                                permissionsGranted && configuration.isVideoUploadsEnabled()
                            );
                        }
                    );
                }
            }

            /**
             * Same flow for API 33 and later with READ_MEDIA_IMAGES and READ_MEDIA_VIDEO, each
             * deciding one camera option on its own.
             */
            @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
            private void handlePermissions(final boolean hasCameraPermission) {

                boolean readStorageDenied = ContextCompat.checkSelfPermission(activeActivity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED;
                boolean readVideoDenied = ContextCompat.checkSelfPermission(activeActivity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_DENIED;

                // All permissions granted, no request needed.
                if (hasCameraPermission && !readStorageDenied && !readVideoDenied) {
                    startFileChooserIntent(configuration.isPhotoUploadsEnabled(), configuration.isVideoUploadsEnabled());
                } else {
                    // Request permission if needed. If permission is granted start file chooser intent later on.

                    String[] mediaPermissions;
                    // On API 34 and later READ_MEDIA_VISUAL_USER_SELECTED is requested as a fourth
                    // entry; the result check reads only the first three.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        mediaPermissions = new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                        };
                    } else {
                        mediaPermissions = new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO
                        };
                    }

                    PermissionRequestUtil.getInstance().requestPermissions(
                        activeActivity,
                        mediaPermissions,
                        RequestCodeConstants.CAMERA,
                        (requestCode, permissions, grantResults) -> {
                            // Example: camera and images granted, video denied, both uploads
                            // enabled gives startFileChooserIntent(true, false); a camera denial
                            // turns off both.
                            boolean cameraGranted = permissions[0].equals(Manifest.permission.CAMERA)
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                            boolean imageStorageGranted = permissions[1].equals(Manifest.permission.READ_MEDIA_IMAGES)
                                && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                            boolean videoStorageGranted = permissions[2].equals(Manifest.permission.READ_MEDIA_VIDEO)
                                && grantResults[2] == PackageManager.PERMISSION_GRANTED;
                            startFileChooserIntent(
                                cameraGranted && configuration.isPhotoUploadsEnabled() && imageStorageGranted,
                                cameraGranted && configuration.isVideoUploadsEnabled() && videoStorageGranted
                            );
                        }
                    );
                }

            }

            /**
             * Start the chooser for selecting new images/videos or taking a photo/video.
             *
             * @param enableCamera        boolean to enable the camera option.
             * @param enableCameraVideo   boolean to enable the camera video option.
             */
            private void startFileChooserIntent(final boolean enableCamera,
                                                final boolean enableCameraVideo) {

                // Wait for the first active activity
                resources.add(applicationStateProvider.getActiveActivity()
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .take(1)
                    .subscribe(activity -> {
                        // Builds the chooser sheet with audio taken from the configuration and the
                        // two camera flags. Choosing an option launches the pick intent for a
                        // result; the result clears fileChooserHandler, passes the URIs on and
                        // dismisses the sheet.
                        bottomSheetDialog = new FileUploadIntentChooserWidget(
                            activity,
                            configuration.isAudioUploadsEnabled(),
                            enableCamera,
                            enableCameraVideo,
                            pickIntent ->
                                resources.add(ActivityResultUtil.getInstance().launchAndGetActivityResult(
                                    applicationStateProvider,
                                    pickIntent,
                                    RequestCodeConstants.FILE_CHOOSER,
                                    (resultActivity, requestCode, resultCode, data) -> {
                                        // Cleared before extraction, so a new chooser request no
                                        // longer finds this handler.
                                        fileChooserHandler = null;
                                        extractFileUris(
                                            resultActivity,
                                            resultCode,
                                            data,
                                            uris -> {
                                                if (callbackMultiple != null) {
                                                    callbackMultiple.onReceiveValue(uris);
                                                    callbackMultiple = null;
                                                }
                                                // cleanup may have closed the sheet while the
                                                // picker was open.
                                                if (bottomSheetDialog != null) {
                                                    bottomSheetDialog.dismiss();
                                                }
                                            }
                                        );
                                    }
                                )),
                            uiConfig
                        );

                        // Any dismissal, by the user or after a result, cancels the dialog and
                        // runs cleanup, which delivers null only if the callback is still waiting.
                        bottomSheetDialog.setOnDismissListener(dialog -> {
                            dialog.cancel();
                            cleanup();
                        });
                        // Opened fully expanded and not draggable, so it cannot be dragged between
                        // states.
                        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                        bottomSheetDialog.getBehavior().setDraggable(false);

                        bottomSheetDialog.show();
                    })
                );
            }

            /**
             * Collects URIs from parseResult, which yields null for a result it cannot parse,
             * falling back to the intent's single data URI. Each URI starts FileUploadService with
             * read permission granted. The callback then gets the URIs if there are any and null
             * at the end in every case. Example: two picked files deliver both URIs and clear
             * callbackMultiple, so the trailing null delivers nothing; a cancel delivers only
             * null.
             */
            private void extractFileUris(
                Activity activity,
                int resultCode, Intent data,
                ValueCallback<Uri[]> callback) {

                // Start the upload service for each selected file.
                ArrayList<Uri> uris = new ArrayList<>();

                Uri[] fileUris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                if (fileUris != null) {
                    uris.addAll(Arrays.asList(fileUris));
                } else if (data != null && data.getData() != null) {
                    uris.add(data.getData());
                }

                for (Uri uri : uris) {
                    Intent fileUploadServiceIntent = new Intent(activity.getApplicationContext(), FileUploadService.class);
                    fileUploadServiceIntent.setData(uri);
                    fileUploadServiceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    activity.startService(fileUploadServiceIntent);
                }

                if (!uris.isEmpty()) {
                    callback.onReceiveValue(uris.toArray(new Uri[]{}));
                }

                if (resultCode == Activity.RESULT_OK) {
                    Logger.d(Constants.TAG, "URI Was returned with success");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Logger.d(Constants.TAG, "Canceled to select file for upload.");
                } else {
                    Logger.w(Constants.TAG, "Received unknown result code for file upload.", " Code: ", resultCode);
                }

                callback.onReceiveValue(null);
            }

            /**
             * Delivering null is required once onShowFileChooser has returned true: the WebView
             * waits for exactly one value before it opens another chooser. callbackMultiple is
             * cleared after that delivery, so a later cleanup or picker result delivers nothing.
             */
            private void cleanup() {
                // Remove this instance and clean up related values
                fileChooserHandler = null;
                // hide, unlike dismiss, does not fire the dismiss listener, so cleanup is not
                // entered again from there.
                if (bottomSheetDialog != null) {
                    bottomSheetDialog.hide();
                    bottomSheetDialog = null;
                }

                if (callbackMultiple != null) {
                    callbackMultiple.onReceiveValue(null);
                    callbackMultiple = null;
                }

            }
        }
    }

    /*********  Ralderel WebView END  ********/


    /*********  Api Communication BEGIN  ********/

    public class NativeToJsHandler {

        /**
         * Builds the script on the io scheduler and runs it on the main thread. Example: params
         * {"a", "b'c"} give "javascript:ralderelDeviceResponse.<jsName>('a', 'b\'c')"; null or empty
         * params give "()". Pending calls are dropped when destroy disposes resources.
         */
        protected void callApiFunction(final @NonNull ECoreFunction function, final String[] params) {
            WebViewController.this.resources.add(
                Observable.fromCallable(() -> {
                        String paramLine = "";
                        if (params != null && params.length != 0) {
                            final TextStringBuilder paramsStringBuilder = new TextStringBuilder();
                            // Join the escaped params as quoted, comma separated list
                            for (final String param : params) {
                                // appendSeparator adds ", " only when the builder already has
                                // content, so the first parameter gets no leading separator.
                                paramsStringBuilder.appendSeparator(", ").append("'").append(StringEscapeUtils.escapeEcmaScript(param)).append("'");
                            }
                            paramLine = paramsStringBuilder.toString();
                        }
                        return "javascript:" + WebViewApiConstants.OBJECT_DEVICE_RESPONSE + "." + function.getJsName() + "(" + paramLine
                            + ")";
                    }
                ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        script -> {
                            // Runs on the main thread; once destroy has cleared the WebView, the
                            // script is only logged.
                            if (WebViewController.this.webView != null) {
                                try {
                                    webView.loadUrl(script);
                                } catch (Exception e) {
                                    Logger.e(Constants.TAG, "Failed to execute javascript.", e, " JS: ", script);
                                }
                            } else {
                                Logger.d(Constants.TAG, "WebView to post to is null! May the api was stopped.");
                            }
                        },
                        e -> Logger.e(Constants.TAG, "WebView to post to is null! May the api was stopped.")
                    )
            );
        }

        /**
         * No-parameter form; the page receives "[]" as the parameter array.
         */
        public void callApiFunctionWithResponse(final String module,
                                                final String name,
                                                final IDeviceApiSuccessCallback successCallback,
                                                final IDeviceApiErrorCallback errorCallback) {
            this.callApiFunctionWithResponse(module, name, null, successCallback, errorCallback);
        }

        /**
         * Sends CALL_WITH_RESPONSE with four string arguments: a fresh UUID, module, name and the
         * params as a JSON array string, e.g. params {"a"} give ["a"]. The callbacks are stored
         * before the call is sent, so even an immediate answer finds them; JsToNativeHandler
         * removes them when it arrives.
         */
        public void callApiFunctionWithResponse(final String module,
                                                final String name,
                                                final String[] params,
                                                final IDeviceApiSuccessCallback successCallback,
                                                final IDeviceApiErrorCallback errorCallback) {
            final String requestId = UUID.randomUUID().toString();
            String[] requestParams = params;

            if (requestParams == null) {
                requestParams = new String[0];
            }

            final JSONArray requestParamsJSONArray = new JSONArray();
            for (final String str : requestParams) {
                requestParamsJSONArray.put(str);
            }

            final String[] jsCallbackParams = new String[]{requestId, module, name, requestParamsJSONArray.toString()};

            synchronized (waitingApiCallbacks) {
                waitingApiCallbacks.put(requestId, Pair.create(successCallback, errorCallback));
            }

            this.callApiFunction(ECoreFunction.CALL_WITH_RESPONSE, jsCallbackParams);
        }

        /**
         * Same as callApiFunctionWithResponse with JSON booleans, e.g. {true, false} give
         * [true,false].
         */
        public void callApiFunctionWithBooleanParamsAndResponse(final String module,
                                                                final String name,
                                                                Boolean[] params,
                                                                final IDeviceApiSuccessCallback successCallback,
                                                                final IDeviceApiErrorCallback errorCallback) {
            final String requestId = UUID.randomUUID().toString();
            if (params == null) {
                params = new Boolean[0];
            }

            final JSONArray requestParamsJSONArray = new JSONArray();
            for (final boolean bool : params) {
                requestParamsJSONArray.put(bool);
            }

            final String[] jsCallbackParams = new String[]{requestId, module, name, requestParamsJSONArray.toString()};

            synchronized (waitingApiCallbacks) {
                waitingApiCallbacks.put(requestId, Pair.create(successCallback, errorCallback));
            }

            this.callApiFunction(ECoreFunction.CALL_WITH_RESPONSE, jsCallbackParams);
        }

        /**
         * Success with an empty string as the response.
         */
        public void sendResponseToJavascript(final String requestId) {
            this.sendResponseToJavascript(requestId, "", true);
        }

        public void sendResponseToJavascript(final String requestId, final String response) {
            this.sendResponseToJavascript(requestId, response, true);
        }


        public void sendResponseToJavascript(final String requestId, final JSONArray response) {
            this.sendResponseToJavascript(requestId, response.toString(), true);
        }

        public void sendResponseToJavascript(final String requestId, final JSONObject response) {
            this.sendResponseToJavascript(requestId, response.toString(), true);
        }

        /**
         * Rejected calls count as expected outcomes and are not logged as errors; every
         * exception's message goes to the page's exception callback.
         */
        public void sendExceptionAsResponseToJavascript(final String requestId, final WebViewApiException e) {
            if (!isBusinessException(e)) {
                Logger.e(Constants.TAG, "Sending exception back to javascript", e);
            }
            this.sendResponseToJavascript(requestId, e.getMessage(), false);
        }

        private boolean isBusinessException(final WebViewApiException e) {
            return e instanceof WebViewApiCallRejectedException;
        }

        /**
         * Example: ("id1", "ok", true) loads javascript:ralderelDeviceResponse. followed by
         * DEVICE_RESPONSE's JS name and ('id1', 'ok').
         */
        private void sendResponseToJavascript(final String requestId, final String responseStr, final boolean success) {
            ECoreFunction function = ECoreFunction.DEVICE_RESPONSE;
            if (!success) {
                function = ECoreFunction.DEVICE_RESPONSE_EXCEPTION;
            }
            final String[] response = new String[]{requestId, responseStr};
            WebViewController.this.nativeToJsHandler.callApiFunction(function, response);
        }

        /**
         * Every overload passes its data to emitGenericApiEvent; this one sends null data.
         */
        public void emitApiEvent(final String module,
                                 final String name) {
            this.emitGenericApiEvent(module, name, null);
        }

        public void emitApiEvent(final String module,
                                 final String name,
                                 final boolean data) {
            this.emitGenericApiEvent(module, name, data);
        }

        public void emitApiEvent(final String module,
                                 final String name,
                                 final int data) {
            this.emitGenericApiEvent(module, name, data);
        }

        public void emitApiEvent(final String module,
                                 final String name,
                                 final float data) {
            this.emitGenericApiEvent(module, name, data);
        }

        public void emitApiEvent(final String module,
                                 final String name,
                                 final String data) {
            this.emitGenericApiEvent(module, name, data);
        }

        public void emitApiEvent(final String module,
                                 final String name,
                                 final JSONObject data) {
            this.emitGenericApiEvent(module, name, data);
        }

        public void emitApiEvent(final String module,
                                 final String name,
                                 final JSONArray data) {
            this.emitGenericApiEvent(module, name, data);
        }

        /**
         * The stub is serialised to one JSON string and sent as the only EMIT_EVENT argument.
         */
        private <T> void emitGenericApiEvent(final String module, final String name, final T data) {
            final EventDataStub<T> eventDataStub = new EventDataStub<>(module, name, data);
            this.callApiFunction(ECoreFunction.EMIT_EVENT, new String[]{eventDataStub.toJson().toString()});
        }

    }

    /**
     * Handles events and responses coming from the page's JavaScript.
     */
    public class JsToNativeHandler {

        /**
         * Sends one answer for requestId: an exception for an unknown module or for a
         * WebViewApiException thrown by the module, otherwise an empty success. Other exception
         * types from the module are not caught here.
         */
        public void handleEvent(final String requestId, final EventDataStub<?> eventDataStub) {
            AbstractBaseModule module = modules.get(eventDataStub.module);
            if (module == null) {
                final WebViewApiException e = new WebViewApiException("Could not find module to handle event. Module: "
                    + eventDataStub.module + "; EventName: " + eventDataStub.name + "; Data: " + eventDataStub.data);
                WebViewController.this.nativeToJsHandler.sendExceptionAsResponseToJavascript(requestId, e);
            } else {
                try {
                    module.handleEvent(eventDataStub.name, eventDataStub.data);
                } catch (WebViewApiException e) {
                    // Report the exception back to javascript.
                    WebViewController.this.nativeToJsHandler.sendExceptionAsResponseToJavascript(requestId, e);
                    return;
                }
                WebViewController.this.nativeToJsHandler.sendResponseToJavascript(requestId);
            }
        }

        /**
         * Removes the entry before use, so a second response with the same id throws. An entry
         * without a success callback throws as well, and its error callback is gone with it.
         */
        public void handleSuccessResponse(final String requestId, final JSONArray response)
            throws WebViewApiInvalidResponseCallNoCallbackFound {
            final Pair<IDeviceApiSuccessCallback, IDeviceApiErrorCallback> callbacks;
            synchronized (waitingApiCallbacks) {
                callbacks = waitingApiCallbacks.remove(requestId);
            }

            if (callbacks == null) {
                throw new WebViewApiInvalidResponseCallNoCallbackFound(requestId, response);
            } else if (callbacks.first == null) {
                throw new WebViewApiInvalidResponseCallNoCallbackFound(requestId, response);
            } else {
                callbacks.first.call(response);
            }
        }

        /**
         * Mirror of handleSuccessResponse for the error callback; the exception carries the error
         * type and details as a two-element JSON array.
         */
        public void handleErrorResponse(final String requestId,
                                        final RalderelClientErrorType errorType,
                                        final String details) throws WebViewApiInvalidResponseCallNoCallbackFound {
            final Pair<IDeviceApiSuccessCallback, IDeviceApiErrorCallback> callbacks;
            synchronized (waitingApiCallbacks) {
                callbacks = waitingApiCallbacks.remove(requestId);
            }

            if (callbacks == null) {
                throw new WebViewApiInvalidResponseCallNoCallbackFound(requestId, new JSONArray().put(errorType).put(details));
            } else if (callbacks.second == null) {
                throw new WebViewApiInvalidResponseCallNoCallbackFound(requestId, new JSONArray().put(errorType).put(details));
            } else {
                callbacks.second.call(errorType, details);
            }
        }

    }

    /*********  Api Communication END  ********/


    /*********  Accessor START  ********/

    protected CookieManager getCookieManager() {
        // Protected, so a subclass can supply another CookieManager; every cookie operation in the
        // controller goes through it.
        return CookieManager.getInstance();
    }

    /**
     * Called by shouldOverrideUrlLoading for URLs outside the whitelist.
     */
    public @NonNull RalderelExternalLinkHandlingPolicy decideExternalLinkHandlingPolicy(final @NonNull Uri url) {
        return this.externalLinkHandler.decidePolicy(url);
    }

    /**
     * Disposing first stops all subscriptions, so no event or pending script reaches the WebView
     * during teardown. FileUploadService is stopped once an activity is active. Modules are
     * destroyed from a copied list, so a module that removes itself does not disturb the loop.
     * Cookies are deleted, then the service worker is unregistered before the WebView leaves the
     * view tree and is destroyed.
     */
    public synchronized void destroy() {
        this.resources.dispose();

        this.applicationStateProvider.waitForActiveActivity(activity ->
            activity.stopService(new Intent(activity.getApplicationContext(), FileUploadService.class))
        );

        if (!this.modules.isEmpty()) {
            for (final AbstractBaseModule module : new ArrayList<>(this.modules.values())) {
                Logger.w(Constants.TAG, "Removing module in webview#onDeInit. This should only happen if API is in error state!",
                    " Module: ", module.getModuleName());
                module.destroy();
            }
        }

        this.deleteCookies();

        this.downloadHandler.onWebViewDestroy();

        this.webViewDelegate.resetUiWasShown();

        if (webView != null) {
            // Uninstall the service worker if one was used
            if (bootstrapServiceWorkerUrl != null) {
                uninstallServiceWorker();
            }

            this.removeWebViewFromUi();

            // Destroyed after the WebView was removed from the view system.
            webView.destroy();
            webView = null;
        }

        this.gson = null;
    }

    /**
     * ACTION_UP gives UP; every other action, ACTION_MULTIPLE included, gives DOWN.
     */
    private @NonNull BackButtonPressTriggerEvent parseKeyEvent(int keyAction) {
        if (keyAction == KeyEvent.ACTION_UP) {
            return BackButtonPressTriggerEvent.UP;
        } else {
            return BackButtonPressTriggerEvent.DOWN;
        }
    }

    public FileUploadIntentChooserWidget.UiConfig getUiConfig() {
        return this.uiConfig;
    }

    public ERalderelClientState getRalderelApiState() {
        return this.ralderelApiState;
    }

    /*********  Accessor END ********/

    /*********  Config settings START  ********/

    public void setAutoHideUiOnBackKey(boolean autoHideUiOnBackKey) {
        this.autoHideUiOnBackKey = autoHideUiOnBackKey;
    }

    public void setBackButtonCallback(BackButtonCallback backButtonCallback) {
        this.backButtonCallback = backButtonCallback;
    }

    /**
     * Applies from the next key event on the WebView; back requests from the main view do not
     * check it.
     */
    public void setBackButtonMotionEvent(@NonNull final BackButtonPressTriggerEvent backButtonMotionEvent) {
        this.backButtonMotionEvent = backButtonMotionEvent;
    }

    public void setBlockedLinkAlertActionTitle(@Nullable final String blockedLinkAlertActionTitle) {
        // A null value keeps the current text, the default or an earlier one.
        if (blockedLinkAlertActionTitle == null) {
            return;
        }
        this.blockedLinkAlertActionTitle = blockedLinkAlertActionTitle;
    }

    public void setBlockedLinkAlertMessage(@Nullable final String blockedLinkAlertBody) {
        // A null value keeps the current message.
        if (blockedLinkAlertBody == null) {
            return;
        }
        this.blockedLinkAlertMessage = blockedLinkAlertBody;
    }

    public void setBlockedLinkAlertTitle(@Nullable final String blockedLinkAlertTitle) {
        // A null value keeps the current title.
        if (blockedLinkAlertTitle == null) {
            return;
        }
        this.blockedLinkAlertTitle = blockedLinkAlertTitle;
    }

    /**
     * Applies to download links clicked once the API is READY; before that
     * shouldOverrideUrlLoading lets them load regardless.
     */
    public void setDownloadsEnabled(boolean downloadsEnabled) {
        this.downloadsEnabled = downloadsEnabled;
    }

    /**
     * Used by the next chooser sheet; a sheet already open keeps the config it was built with.
     */
    public void setFileChooserUiConfig(FileUploadIntentChooserWidget.UiConfig config) {
        this.uiConfig = config;
    }

    /*********  Config settings END  ********/


    /*********  Helper START  ********/

    public interface IDeviceApiSuccessCallback {
        /**
         * Receives the JSON array the page answered with.
         */
        void call(JSONArray data);
    }

    public interface IDeviceApiErrorCallback {
        void call(RalderelClientErrorType errorType, String details);
    }

    /*********  Helper END  ********/

    private static class WebViewApiConstants {

        static final String OBJECT_DEVICE_RESPONSE = "ralderelDeviceResponse";

    }

    private static class Constants {

        static final String TAG = "WebViewController";
        static final String TAG_JS = TAG + ".Javascript";

        static final int WEBVIEW_API_MAJOR_VERSION = 14;
        static final int WEBVIEW_API_MINOR_VERSION = 0;
        static final String RALDEREL_USER_AGENT_POSTFIX = "RalderelMobileSDK/" + WEBVIEW_API_MAJOR_VERSION + "." + WEBVIEW_API_MINOR_VERSION;

        // Delay after which the fallback device api check reports the server page as unreachable.
        static final long TEST_RALDEREL_PAGE_DELAY = 30000;

        /**
         * Preference key of the JSON map from URL to custom cookie names, written by
         * setCustomCookies and cleared by deleteCookies.
         */
        static final String RALDEREL_CUSTOM_COOKIES = "customCookies";

        static final String RALDEREL_FILE_DOWNLOAD_PATH_SEGMENT = "/fileDownload/";
        static final String RALDEREL_NODE_PATH_SEGMENT = "/node/";
        static final String RALDEREL_CONVERSATIONS_EXPORT_PATH_SEGMENT = "/conversations/export/";

        // URL parameter
        static final String PARAM_API_KEY = "x-ralderel-apikey";
        static final String PARAM_LANGUAGE = "lang";
        static final String PARAM_NAMED_AREA = "namedarea";
    }

    private static class RequestCodeConstants {

        /**
         * Request codes passed with the camera permission request and the picker launch.
         */
        static final int CAMERA = 1045;
        static final int FILE_CHOOSER = 1043;
    }
}
