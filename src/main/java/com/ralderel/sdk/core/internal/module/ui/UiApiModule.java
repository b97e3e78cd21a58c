/*
 * Bridges UI state between native code and the WebView's JavaScript. Native visibility changes of
 * the main view are pushed to JavaScript as visibilityChanged events. callUiOpenChanged events
 * from JavaScript are cached in a BehaviorSubject, and requestHideUI events become
 * UiHideRequestModel emissions on ApiObservable. The constructor's subscriptions live in resources
 * until onDestroy disposes them.
 */
package com.ralderel.sdk.core.internal.module.ui;

import android.webkit.WebView;

import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.model.ERalderelClientState;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.utils.JsonUtils;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.webview.WebViewController;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidArgumentsException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiUnknownEventException;
import com.ralderel.sdk.core.model.UiHideRequestModel;
import com.ralderel.sdk.core.ui.RalderelUiHideRequestReason;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.json.JSONArray;
import org.json.JSONException;

public class UiApiModule extends AbstractBaseModule implements IUiApiModule, IUiApiModule.IJsToNativeEventApiModule {

    private static final String TAG = "UiApiModule";
    private static final String MODULE_NAME = "RalderelUiModule";
    private final CompositeDisposable resources = new CompositeDisposable();

    /**
     * Starts at false, so isCallUiOpenValue returns false before JavaScript sends any
     * callUiOpenChanged event.
     */
    private final BehaviorSubject<Boolean> callUiOpen$ = BehaviorSubject.createDefault(false);

    public UiApiModule(ICoreProvider coreProvider, WebViewController webViewController) {
        super(webViewController);
        this.coreProvider = coreProvider;

        // On reaching READY, a currently visible UI is sent again. This lets JavaScript learn it
        // even if that value already passed the distinct stream below. A hidden UI is not re-sent.
        resources.add(this.coreProvider.onApiStateChanged()
                .subscribe(apiState -> {
                    if (apiState.getNewState() == ERalderelClientState.READY) {
                        if (coreProvider.getMainView().getIsUiVisibleValue()) {
                            emitVisibilityChanged(true);
                        }
                    }
                }, e -> Logger.e(TAG, "error apiState$ : " + e.getMessage())));

        // distinctUntilChanged drops repeated values. For example, true, true, false sends only
        // true, then false.
        resources.add(coreProvider.getMainView().isUiVisible()
                .distinctUntilChanged()
                .doOnError(e -> Logger.e(TAG, "error onUiIsVisible : " + e.getMessage()))
                .subscribe(isVisible -> {
                    emitVisibilityChanged(isVisible);
                }));
    }

    /**
     * This module registers no function handlers of its own.
     */
    @Override
    protected void doRegisterFunctionHandlers(WebView webView) { }

    @Override
    public <T> void handleEvent(String eventName, T eventData)
            throws WebViewApiException {
        // The payload must be a Boolean; any other type throws
        // WebViewApiInvalidArgumentsException.
        if (JsToNativeEventApiUiConstants.EVENT_CALL_UI_OPEN_CHANGED.equals(eventName)) {
            if (eventData instanceof Boolean) {
                emitCallUiOpen((Boolean) eventData);
            } else {
                throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, eventData);
            }

        } else if (JsToNativeEventApiUiConstants.REQUEST_HIDE_UI.equals(eventName)) {
            // The payload is expected to be an array of the form [reasonName, text].
            if (eventData instanceof JSONArray) {
                RalderelUiHideRequestReason reason;
                try {
                    // A missing element or unknown name at index 0 falls back to OTHER with a
                    // warning. For example, ["FOO", "x"] gives reason OTHER and text "x".
                    reason = RalderelUiHideRequestReason.valueOf(((JSONArray) eventData).getString(0));
                } catch (JSONException | IllegalArgumentException e) {
                    reason = RalderelUiHideRequestReason.OTHER;
                    Logger.w(TAG, String.format("Unknown %s. Falling back to %s;",
                            "RalderelUiHideRequestReason",
                            RalderelUiHideRequestReason.OTHER.name()),
                            " Got: ", eventData);
                }
                onRequestHideUi(reason, JsonUtils.optString((JSONArray) eventData, 1));
            } else {
                throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, eventData);
            }

        } else {
            // Any event name other than the two above is rejected.
            throw new WebViewApiUnknownEventException(MODULE_NAME, eventName);
        }
    }

    @Override
    public void emitCallUiOpen(boolean isOpen) {
        callUiOpen$.onNext(isOpen);
    }

    @Override
    public void isCallUiOpen(SuccessCallback<Boolean> success) {
        // Takes element 0 of the response as a boolean, using false when it is absent or not a
        // boolean. On failure the error is only logged and success is never called.
        callApiFunctionWithResponse(NativeToJsFunctionApiConstants.FUNCTION_IS_CALL_UI_OPEN, responseArray -> success.onSuccess(responseArray.optBoolean(0, false)),
                (errorType, reason) -> Logger.e(TAG, "Failed to check if call Ui is open.", " Error: ", errorType, "; Reason: ", reason));
    }

    @Override
    public void onRequestHideUi(RalderelUiHideRequestReason requestReason, String requestText) {
        // Hands the request to the static ApiObservable rather than to a subscriber held by this
        // module.
        ApiObservable.emitUiHideRequest(new UiHideRequestModel(requestReason, requestText));
    }

    @Override
    public void emitVisibilityChanged(boolean isVisible) {
        emitApiEvent(NativeToJsEventApiConstants.EVENT_VISIBILITY_CHANGED, isVisible);
    }

    @Override
    public Observable<Boolean> isCallUiOpen() {
        // Returns the subject itself, so each new subscriber immediately receives the latest
        // value.
        return callUiOpen$;
    }

    @Override
    public boolean isCallUiOpenValue() {
        // Once onDestroy has completed the subject, getValue yields null, and unboxing it here
        // would throw. Call this only before destroy.
        return callUiOpen$.getValue();
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are disposed first, and then the subject completes so that isCallUiOpen
        // subscribers receive onComplete.
        resources.dispose();
        callUiOpen$.onComplete();
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public String[] getCapabilities() {
        // The module advertises no capabilities.
        return new String[0];
    }
}
