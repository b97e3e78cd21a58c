/*
 * Native-to-JavaScript calls of the visitor module, each answered asynchronously through callbacks
 * instead of a return value. The interface is package-private, so only code in this package refers
 * to it directly.
 */
package com.ralderel.sdk.core.internal.visitor;

import com.ralderel.sdk.core.callback.GetPersonInfoAsyncErrorCallback;
import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.errortype.InitConversationErrorType;
import com.ralderel.sdk.core.internal.IRalderelApiErrorCallback;
import com.ralderel.sdk.core.internal.model.NewConversationRecipientStub;
import com.ralderel.sdk.core.internal.visitor.model.EInitialEngagementType;

interface INativeToJsFunctionCoreApiModuleVisitor {
    /**
     * recipient may be null; it is serialised as JSON before it crosses the bridge.
     */
    void startConversation(EInitialEngagementType engagementType, String visitorData, NewConversationRecipientStub recipient, final SuccessCallback<String> successCallback, final IRalderelApiErrorCallback<InitConversationErrorType> errorCallback);

    void joinConversation(final String conversationId, final SuccessCallback<String> successCallback, final IRalderelApiErrorCallback<InitConversationErrorType> errorCallback);

    /**
     * Has only a success callback; in CoreApiModuleVisitor failures are logged and this callback
     * is not called.
     */
    void isAgentAvailable(final SuccessCallback<Boolean> successCallback);

    void activateVisitorSession(final SuccessCallback<Boolean> successCallback, final GetPersonInfoAsyncErrorCallback getPersonInfoAsyncErrorCallback);
}
