/*
 * Visitor-side bridge between native code and the JavaScript running in a WebView. Native calls
 * such as starting or joining a conversation go out through callApiFunctionWithResponse, and their
 * JSON array responses are mapped onto success and error callbacks. Events from JavaScript arrive
 * in handleEvent, where the agent-available flag is pushed into a BehaviorSubject that later
 * subscribers read. A JavaScript-callable object registered under the module name asks an optional
 * interceptor to adjust new-conversation data before replying under the callback id it was given.
 */
package com.ralderel.sdk.core.internal.visitor;

import android.app.Application;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.ralderel.sdk.core.callback.GetPersonInfoAsyncErrorCallback;
import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.errortype.InitConversationErrorType;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.IRalderelApiErrorCallback;
import com.ralderel.sdk.core.internal.model.NewConversationInterceptorResultStub;
import com.ralderel.sdk.core.internal.model.NewConversationRecipientStub;
import com.ralderel.sdk.core.internal.module.CoreApiModule;
import com.ralderel.sdk.core.internal.module.IConfigurableModule;
import com.ralderel.sdk.core.internal.utils.JsonUtils;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.visitor.model.EInitialEngagementType;
import com.ralderel.sdk.core.internal.webview.WebViewController;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidArgumentsException;
import com.ralderel.sdk.core.model.ConversationRecipient;
import com.ralderel.sdk.core.model.PersonInfo;
import com.ralderel.sdk.core.visitor.ConversationInterceptorWithRecipient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.json.JSONException;

public class CoreApiModuleVisitor extends CoreApiModule implements ICoreApiModuleVisitor, ICoreApiModuleVisitor.IJsToNativeEventApiModule {
    private static final String TAG = CoreApiModuleVisitor.class.getSimpleName();

    /**
     * Starts at FALSE and replays the latest value to each new subscriber, so observers of
     * isAgentAvailable() see the current state at once.
     */
    private final BehaviorSubject<Boolean> agentAvailable$ = BehaviorSubject.createDefault(Boolean.FALSE);
    /**
     * Optional; while null, new conversations announced by JavaScript are answered with their data
     * unchanged.
     */
    private ConversationInterceptorWithRecipient conversationInterceptor;

    /**
     * JavaScript passes the literal text null for absent arguments; it is compared
     * case-insensitively in onNewConversation.
     */
    private static final String NULL_STRING = "null";

    public CoreApiModuleVisitor(ICoreProvider coreProvider, WebViewController webViewController, Application application, RalderelPreferencesStorage preferencesStorage, IConfigurableModule[] configurableModules, String[] apiBackendSupportedFeatures) {
        super(coreProvider, webViewController, application, preferencesStorage, configurableModules, apiBackendSupportedFeatures);
    }

    @Override
    public void doRegisterFunctionHandlers(final WebView webView) {
        // The module name is the object name JavaScript uses to reach the @JavascriptInterface
        // methods of the function module.
        webView.addJavascriptInterface(new JsToNativeFunctionApiModuleVisitor(), getModuleName());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void handleEvent(final String eventName, final T eventParameters) throws WebViewApiException {
        // Only the AgentAvailable event is handled here, and every other name falls through to the
        // base module. A non-Boolean payload, such as the string "true", raises an
        // invalid-arguments exception instead of being converted.
        if (ICoreApiModuleVisitor.JsToNativeEventApiConstants.AgentAvailable.NAME.equals(eventName)) {
            if (!(eventParameters instanceof Boolean)) {
                throw new WebViewApiInvalidArgumentsException("RalderelCoreModule", eventName, eventParameters);
            }

            isAgentAvailable((Boolean) eventParameters);
        } else {
            super.handleEvent(eventName, eventParameters);
        }
    }

    @Override
    public void isAgentAvailable(boolean isAgentAvailable) {
        // Pushes the new state to current subscribers and keeps it for later ones.
        agentAvailable$.onNext(isAgentAvailable);
    }

    @Override
    public void startConversation(EInitialEngagementType engagementType, String visitorData, NewConversationRecipientStub recipient, final SuccessCallback<String> successCallback, final IRalderelApiErrorCallback<InitConversationErrorType> errorCallback) {
        // Gson serialises a null recipient as the JSON text null, and that text is sent as the
        // third argument.
        final String recipientString = new Gson().toJson(recipient);

        // The first element of the response is taken as the new conversation id. An empty response
        // array makes getString throw, which is reported as UNEXPECTED_EXECUTION_ERROR and success
        // is not called.
        callApiFunctionWithResponse(ICoreApiModuleVisitor.NativeToJsFunctionApiConstants.FUNCTION_START_CONVERSATION, new String[]{engagementType.name(), visitorData, recipientString}, (response) -> {
            String conversationId;
            try {
                conversationId = response.getString(0);
            } catch (JSONException e) {
                Logger.e(TAG, "started new conversation but received no conversationId as response!", " Args: ", response);
                errorCallback.onError(InitConversationErrorType.UNEXPECTED_EXECUTION_ERROR, "No conversationId in the response");
                return;
            }
            successCallback.onSuccess(conversationId);
        }, (errorType, errorDetails) -> {
            // EXECUTION errors become UNEXPECTED_EXECUTION_ERROR; any other client error type
            // becomes FATAL_ERROR.
            errorCallback.onError(errorType == RalderelClientErrorType.EXECUTION ? InitConversationErrorType.UNEXPECTED_EXECUTION_ERROR : InitConversationErrorType.FATAL_ERROR, errorDetails);
        });
    }

    @Override
    public void joinConversation(String conversationId, final SuccessCallback<String> successCallback, final IRalderelApiErrorCallback<InitConversationErrorType> errorCallback) {
        callApiFunctionWithResponse(ICoreApiModuleVisitor.NativeToJsFunctionApiConstants.FUNCTION_JOIN_CONVERSATION, new String[]{conversationId}, (response) -> {
            // The id is read with JsonUtils.optString rather than a throwing getter, so unlike
            // startConversation there is no separate missing-id error path.
            successCallback.onSuccess(JsonUtils.optString(response, 0));
        }, (errorType, errorDetails) -> {
            errorCallback.onError(errorType == RalderelClientErrorType.EXECUTION ? InitConversationErrorType.UNEXPECTED_EXECUTION_ERROR : InitConversationErrorType.FATAL_ERROR, errorDetails);
        });
    }

    @Override
    public void isAgentAvailable(final SuccessCallback<Boolean> successCallback) {
        // optBoolean(0, false) yields false when the first element is absent or cannot be read as
        // a boolean. Errors are only logged, so successCallback is not called on failure.
        callApiFunctionWithResponse(ICoreApiModuleVisitor.NativeToJsFunctionApiConstants.FUNCTION_IS_AGENT_AVAILABLE, (res) -> successCallback.onSuccess(res.optBoolean(0, false)), (errorType, errorDetails) -> {
            Logger.e(TAG, "Failed to check if agent is available:", " Error: ", errorType, "; Details: ", errorDetails);
        });
    }

    /**
     * returns the visitors details or activates it, if it's not yet activated
     */
    @Override
    public Single<PersonInfo> getPersonInfoAsync() {
        // The body runs again for each subscription: a PersonInfo already held by the base module
        // is emitted at once; otherwise the visitor session is activated first.
        return Single.create((final SingleEmitter<PersonInfo> emitter) -> {
            final PersonInfo initPersonInfo = super.getPersonInfo();
            if (initPersonInfo != null) {
                emitter.onSuccess(initPersonInfo);
            } else {
                activateVisitorSession(activated -> {
                    // The subscriber may have disposed while activation was pending; in that case
                    // no person listener is attached.
                    if (!emitter.isDisposed()) {
                        Logger.d(TAG, "Activated visitor session");
                        // The first person emitted after activation completes the Single.
                        // setDisposable ties the onPersonChanged subscription to the Single, so
                        // disposing the Single also unsubscribes from person changes.
                        emitter.setDisposable(coreProvider.onPersonChanged()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(person -> {
                                    Logger.d(TAG, "Emitted person Info");
                                    emitter.onSuccess(person);
                                }));
                    }
                }, (errorType, errorDetails) -> {
                    // Activation failures reach the subscriber as an IllegalStateException whose
                    // message joins the error type and details, e.g. "EXECUTION: timeout".
                    emitter.onError(new IllegalStateException(String.valueOf(errorType) + ": " + errorDetails));
                });
            }
        });
    }

    @Override
    public void activateVisitorSession(final SuccessCallback<Boolean> successCallback, final GetPersonInfoAsyncErrorCallback getPersonInfoAsyncErrorCallback) {
        // The response content is ignored; any successful reply reports true.
        callApiFunctionWithResponse(ICoreApiModuleVisitor.NativeToJsFunctionApiConstants.FUNCTION_ACTIVATE_VISITOR_SESSION, (res) -> successCallback.onSuccess(true), (errorType, errorDetails) -> {
            Logger.e(TAG, "Failed to activate visitor session", " Error: ", errorType, "; Details: ", errorDetails);
            getPersonInfoAsyncErrorCallback.onError(errorType, errorDetails);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Observable<Boolean> isAgentAvailable() {
        // Returns the subject itself as an Observable, so callers get the last value first and
        // then each change.
        return agentAvailable$;
    }

    @Override
    public void setConversationInterceptor(ConversationInterceptorWithRecipient conversationInterceptor) {
        // Replaces any earlier interceptor; setting null restores the pass-through reply in
        // onNewConversation.
        this.conversationInterceptor = conversationInterceptor;
    }

    /**
     * Calls JavaScript can make on this module in addition to those of the base function module.
     */
    protected interface IJsToNativeFunctionApiModuleVisitor {
        void onNewConversation(String callbackId, String type, String visitorData, final String recipient);
    }

    /**
     * Inner class, so its methods can read conversationInterceptor of the enclosing module.
     */
    public class JsToNativeFunctionApiModuleVisitor extends JsToNativeFunctionApiModule implements IJsToNativeFunctionApiModuleVisitor {
        @Override
        @JavascriptInterface
        public void onNewConversation(String callbackId, String conversationType, String visitorData, String recipientJsonString) {
            // Both strings are expected to be non-null; the text null in any case becomes a real
            // null before the interceptor sees it.
            visitorData = visitorData.equalsIgnoreCase(NULL_STRING) ? null : visitorData;
            final ConversationRecipient recipient = recipientJsonString.equalsIgnoreCase(NULL_STRING) ? null : ConversationRecipient.parse(recipientJsonString);
            // Without an interceptor, the parsed data is echoed back under the same callbackId, so
            // JavaScript continues with its original values.
            if (conversationInterceptor == null) {
                sendResponseToJavascript(callbackId, new Gson().toJson(new NewConversationInterceptorResultStub(visitorData, recipient != null ? NewConversationRecipientStub.from(recipient) : null)));
            } else {
                // conversationType must match a ConversationType constant exactly, or valueOf
                // throws IllegalArgumentException. The reply is sent only when the interceptor
                // invokes its callback, possibly later than this call returns.
                conversationInterceptor.onNewConversation(ConversationType.valueOf(conversationType), visitorData, recipient, (newVisitorData, newRecipient) -> {
                    Logger.d(TAG, "onNewConversation", " visitorData: ", newVisitorData);
                    sendResponseToJavascript(callbackId, new Gson().toJson(new NewConversationInterceptorResultStub(newVisitorData, newRecipient != null ? NewConversationRecipientStub.from(newRecipient) : null)));
                });
            }
        }
    }

}
