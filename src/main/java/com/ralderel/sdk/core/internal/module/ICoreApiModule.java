/*
 * Contract of the core bridge module: its module name, the string names used on both sides of the
 * JS bridge for functions and events, and the methods JS calls directly. It also lists the JS
 * events the module reacts to, and accessors for the JS API version, the current person and the
 * unread message count. It joins the native-to-JS function and event contracts of the two
 * package-private interfaces it extends. The string constants are compared as plain strings
 * against what JS sends or expects, so they must match the JS side exactly.
 */
package com.ralderel.sdk.core.internal.module;

import com.ralderel.sdk.core.model.PersonInfo;

import org.json.JSONObject;

public interface ICoreApiModule extends INativeToJsFunctionCoreApiModule, INativeToJsEventCoreApiModule {

    class Constants {
        public static final String MODULE_NAME = "RalderelCoreModule";

        private Constants() {
        }
    }

    class NativeToJsFunctionApiConstants {
        static final String FUNCTION_REGISTER_PUSH_NOTIFICATION_TOKEN = "registerPushNotificationToken";
        static final String FUNCTION_DECLINE_CALL = "declineCall";
        static final String FUNCTION_SET_NAMED_AREA = "setNamedArea";

        /**
         * Public, unlike the other function names above, so code outside this package can address
         * the generic call-with-response and emit-event functions.
         */
        public static final String FUNCTION_CALL_WITH_RESPONSE = "callWithResponse";
        public static final String FUNCTION_EMIT_EVENT = "emitEvent";

        private NativeToJsFunctionApiConstants() {
        }
    }

    /**
     * Methods JS invokes directly; each takes the JS call id first, and the String-returning ones
     * hand their result back as the return value.
     */
    interface IJsToNativeFunctionApiModule {

        void initialize(String callId, String bridgeServiceToken);

        String getCapabilities(String callId);

        String getDeviceInformation(String callId);

        String getConfiguration(String callId);

        String getDeviceResolution(String callId);

        String getDeviceOrientation(String callId);

        String getDebugProperties(String callId);

        void setLocalizedTexts(String callId, String localizedTexts);

        /**
         * Two overloads, without and with a result, keyed by a callback id rather than a call id.
         */
        void callResponse(String callbackId, String error);

        void callResponse(String callbackId, String error, String result);

        void sendEvent(String callId, String json);

        void updateRalderelApiState(String callId, String state);
    }

    class JsToNativeFunctionApiConstants {
        static final String FUNCTION_INITIALIZE = "initialize";
        static final String FUNCTION_GET_CAPABILITIES = "getCapabilities";
        static final String FUNCTION_GET_DEVICE_INFORMATION = "getDeviceInformation";
        /**
         * The JS-side name is buildConfiguration, not getConfiguration, so compare against this
         * value, not the constant's name.
         */
        static final String FUNCTION_GET_CONFIGURATION = "buildConfiguration";
        static final String FUNCTION_GET_DEVICE_RESOLUTION = "getDeviceResolution";
        static final String FUNCTION_GET_DEVICE_ORIENTATION = "getDeviceOrientation";
        static final String FUNCTION_GET_DEBUG_PROPERTIES = "getDebugProperties";
        static final String FUNCTION_SET_LOCALIZED_TEXTS = "setLocalizedTexts";
        static final String FUNCTION_UPDATE_RALDEREL_API_STATE = "updateRalderelApiState";

        public static final String FUNCTION_CALL_RESPONSE = "callResponse";
        public static final String FUNCTION_SEND_EVENT = "sendEvent";

        private JsToNativeFunctionApiConstants() {}
    }

    interface IJsToNativeEventApiModule {

        void onApiError(String errorType, String message, String callbackId);

        void onUiPreloaded();

        void onUiReady();

        void onPersonChanged(PersonInfo personInfo);

        void onPersonActivity(Long timestamp);

        void onNotificationReceived(JSONObject notification);

        void onUnreadMessagesCountChanged(int count);
    }

    class JsToNativeEventApiConstants {

        /**
         * Public, unlike the other event classes, so the Error event name can be used outside this
         * package.
         */
        public static class Error {
            public static final String NAME = "Error";

            Error() {}
        }

        static class UiPreloaded {
            static final String NAME = "UiPreloaded";
        }

        static class UiReady {
            /**
             * Spelled with an upper-case UI, unlike the class name; event names are matched
             * exactly.
             */
            static final String NAME = "UIReady";
        }

        /**
         * VALUE_ID and VALUE_DISPLAY_NAME are the JSON keys for the person's id and display name.
         */
        static class PersonChanged {
            static final String NAME = "personChanged";
            static final String VALUE_ID = "id";
            static final String VALUE_DISPLAY_NAME = "displayName";
        }

        static class PersonActivity {
            static final String NAME = "personActivity";
        }

        static class UnreadMessagesCountChanged {
            static final String NAME = "unreadMessagesCountChanged";
        }

        static class Notification {
            static final String NAME = "NotificationEvent";
            static final String VALUE_TAG = "tag";
            static final String VALUE_CONVERSATION_ID = "conversationId";
        }

        private JsToNativeEventApiConstants() {}
    }

    int getJsApiMajorVersion();

    int getJsApiMinorVersion();

    PersonInfo getPersonInfo();

    int getUnreadMessagesCount();

    /**
     * Names of events that native code sends to JS.
     */
    class NativeToJsEventApiConstants {
        static final String EVENT_APPLICATION_STATE_CHANGED = "applicationStateChanged";
        static final String EVENT_ORIENTATION_CHANGED = "orientationChanged";

        private NativeToJsEventApiConstants() {}
    }
}
