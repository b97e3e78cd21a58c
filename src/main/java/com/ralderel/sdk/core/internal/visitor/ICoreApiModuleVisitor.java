/*
 * Visitor API of the core module. It combines the base module contract with the
 * native-to-JavaScript calls and holds the string names used on both sides of the bridge. The
 * function names identify JavaScript functions called from native code, and the AgentAvailable
 * event name is matched in handleEvent.
 */
package com.ralderel.sdk.core.internal.visitor;

import com.ralderel.sdk.core.internal.module.ICoreApiModule;
import com.ralderel.sdk.core.model.PersonInfo;
import com.ralderel.sdk.core.visitor.ConversationInterceptorWithRecipient;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

public interface ICoreApiModuleVisitor extends ICoreApiModule, INativeToJsFunctionCoreApiModuleVisitor {


    Single<PersonInfo> getPersonInfoAsync();

    Observable<Boolean> isAgentAvailable();

    void setConversationInterceptor(ConversationInterceptorWithRecipient conversationInterceptor);

    /**
     * Events pushed from JavaScript into native code.
     */
    interface IJsToNativeEventApiModule {
        void isAgentAvailable(boolean isAgentAvailable);
    }

    class NativeToJsFunctionApiConstants {
        static final String FUNCTION_START_CONVERSATION = "startConversation";
        static final String FUNCTION_JOIN_CONVERSATION = "joinConversation";
        static final String FUNCTION_IS_AGENT_AVAILABLE = "isAgentAvailable";
        static final String FUNCTION_ACTIVATE_VISITOR_SESSION = "activateVisitorSession";

        private NativeToJsFunctionApiConstants() {
        }
    }

    class JsToNativeEventApiConstants {
        private JsToNativeEventApiConstants() {
        }

        static class AgentAvailable {
            static final String NAME = "AgentAvailable";

            private AgentAvailable() {
            }
        }
    }
}
