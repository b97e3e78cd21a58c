/*
 * Base for modules that link one named JS-side module to native code. Each module registers itself
 * with a shared WebViewController when constructed and receives a WebView through
 * registerFunctionHandlers. After that, all outgoing traffic goes through the controller's
 * nativeToJsHandler. Function calls and events carry getModuleName() so the JS side can route
 * them, while responses are addressed only by the JS call id. Subclasses supply the name,
 * capabilities, handler registration, incoming event handling and teardown, and destroy() ties the
 * teardown steps together.
 */
package com.ralderel.sdk.core.internal.module;

import android.webkit.WebView;

import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.webview.WebViewController;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Boilerplate for all Ralderel API modules. Those modules contain mechanisms for communication between native code and JS
 */

public abstract class AbstractBaseModule {

    /**
     * Not set here; subclasses assign it, as ConversationApiModule does in its constructor after
     * super returns.
     */
    protected ICoreProvider coreProvider;

    protected final WebViewController webViewController;

    private WebView webView;

    /**
     * registerModule receives this before the subclass constructor body runs, so subclass fields
     * such as coreProvider are still unassigned at that moment.
     */
    protected AbstractBaseModule(WebViewController webViewController) {
        this.webViewController = webViewController;
        webViewController.registerModule(this);
    }

    public void onWebViewCreated(WebView webView) {
    }

    public abstract String getModuleName();

    public abstract String[] getCapabilities();

    protected abstract void doRegisterFunctionHandlers(WebView webView);

    /**
     * This method is called whenever an event without response is received from JS
     *
     * @param eventName The name of the event
     * @param payload   The parameters of the event
     */
    public abstract <T> void handleEvent(String eventName, T payload) throws WebViewApiException;

    protected abstract void onDestroy();

    /**
     * Final, so the WebView is always stored before the subclass hook runs. destroy later uses
     * this stored reference, so this must be called before destroy.
     */
    public final void registerFunctionHandlers(WebView webView) {
        this.webView = webView;
        doRegisterFunctionHandlers(webView);
    }

    /**
     * Every overload prefixes the call with this module's name. The overloads differ only in the
     * parameter type.
     */
    protected void callApiFunctionWithResponse(String function, WebViewController.IDeviceApiSuccessCallback onSuccess, WebViewController.IDeviceApiErrorCallback onError) {
        webViewController.nativeToJsHandler.callApiFunctionWithResponse(getModuleName(), function, onSuccess, onError);
    }

    protected void callApiFunctionWithResponse(String function, String[] parameters, WebViewController.IDeviceApiSuccessCallback onSuccess, WebViewController.IDeviceApiErrorCallback onError) {
        webViewController.nativeToJsHandler.callApiFunctionWithResponse(getModuleName(), function, parameters, onSuccess, onError);
    }

    /**
     * Boolean parameters go through a separate handler method, not the String array path above.
     */
    protected void callApiFunctionWithResponse(String function, Boolean[] parameters, WebViewController.IDeviceApiSuccessCallback onSuccess, WebViewController.IDeviceApiErrorCallback onError) {
        webViewController.nativeToJsHandler.callApiFunctionWithBooleanParamsAndResponse(getModuleName(), function, parameters, onSuccess, onError);
    }

    /**
     * Responses carry no module name, so callId must be the id that came with the JS request being
     * answered.
     */
    protected void sendResponseToJavascript(String callId) {
        webViewController.nativeToJsHandler.sendResponseToJavascript(callId);
    }

    protected void sendResponseToJavascript(String callId, String response) {
        webViewController.nativeToJsHandler.sendResponseToJavascript(callId, response);
    }

    protected void sendResponseToJavascript(String callId, JSONArray response) {
        webViewController.nativeToJsHandler.sendResponseToJavascript(callId, response);
    }

    protected void sendResponseToJavascript(String callId, JSONObject response) {
        webViewController.nativeToJsHandler.sendResponseToJavascript(callId, response);
    }

    protected void sendExceptionAsResponseToJavascript(String callId, WebViewApiException apiException) {
        webViewController.nativeToJsHandler.sendExceptionAsResponseToJavascript(callId, apiException);
    }

    /**
     * Events, unlike responses, are tagged with the module name; the overloads vary only the
     * payload type.
     */
    protected void emitApiEvent(String eventName) {
        webViewController.nativeToJsHandler.emitApiEvent(getModuleName(), eventName);
    }

    protected void emitApiEvent(String eventName, boolean data) {
        webViewController.nativeToJsHandler.emitApiEvent(getModuleName(), eventName, data);
    }

    protected void emitApiEvent(String eventName, int data) {
        webViewController.nativeToJsHandler.emitApiEvent(getModuleName(), eventName, data);
    }

    protected void emitApiEvent(String eventName, float data) {
        webViewController.nativeToJsHandler.emitApiEvent(getModuleName(), eventName, data);
    }

    protected void emitApiEvent(String eventName, String data) {
        webViewController.nativeToJsHandler.emitApiEvent(getModuleName(), eventName, data);
    }

    protected void emitApiEvent(String eventName, JSONObject data) {
        webViewController.nativeToJsHandler.emitApiEvent(getModuleName(), eventName, data);
    }

    protected void emitApiEvent(String eventName, JSONArray data) {
        webViewController.nativeToJsHandler.emitApiEvent(getModuleName(), eventName, data);
    }

    /**
     * The order is subclass cleanup first, then removal of the JS interface named after
     * getModuleName() from the WebView stored by registerFunctionHandlers, then unregistering from
     * the controller.
     */
    public final void destroy() {
        onDestroy();
        webView.removeJavascriptInterface(getModuleName());
        webViewController.removeModule(this);
    }
}
