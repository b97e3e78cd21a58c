/*
 * Names the strings that link native conversation calls and events with the JavaScript side, and
 * declares the conversation module's contract. The FUNCTION_* constants name calls made toward
 * JavaScript, and the JsToNative nested classes name incoming events together with the payload
 * keys to read. IJsToNativeEventConversationApiModule receives the decoded results: LayerInfo
 * lists, ParticipantInfo lists, an open conversation id, and hide-UI requests.
 */
package com.ralderel.sdk.core.internal.module.conversation;

import com.ralderel.sdk.core.internal.model.ParticipantInfo;
import com.ralderel.sdk.core.internal.module.conversation.model.LayerInfo;
import com.ralderel.sdk.core.ui.RalderelUiHideRequestReason;

import java.util.List;

public interface IConversationApiModule extends INativeToJsFunctionConversationApiModule {

    String getOpenConversationId();

    /**
     * Most of these strings equal a method name in INativeToJsFunctionConversationApiModule (for
     * example startVideoCall). stopAudioCall has no matching method there.
     */
    class NativeToJsFunctionConversationApiConstants {

        static final String FUNCTION_START_VIDEO_CALL = "startVideoCall";
        static final String FUNCTION_START_AUDIO_CALL = "startAudioCall";
        static final String FUNCTION_STOP_AUDIO_CALL = "stopAudioCall";
        static final String FUNCTION_SWITCH_TO_LAYER = "switchToLayer";
        static final String FUNCTION_STOP_LAYER = "stopLayer";
        static final String FUNCTION_OPEN_CONVERSATION = "openConversation";
        static final String FUNCTION_OPEN_CONVERSATION_OVERVIEW = "openConversationOverview";
        static final String FUNCTION_ACCEPT_CALL = "acceptCall";
        static final String FUNCTION_DECLINE_CALL = "declineCall";

        private NativeToJsFunctionConversationApiConstants() {
        }
    }

    class JsToNativeEventConversationApiConstants {

        private JsToNativeEventConversationApiConstants() {
        }

        /**
         * The seven layer keys correspond one-to-one with LayerInfo's fields: id, type, state,
         * layerOwnerPersonId, myLayer, displayed and switchAllowed.
         */
        static class LayersChanged {

            static final String NAME = "layersChanged";

            /*
             * layer properties:
             */
            static final String VALUE_STATE = "state";
            static final String VALUE_DISPLAYED = "displayed";
            static final String VALUE_MY_LAYER = "myLayer";
            static final String VALUE_TYPE = "type";
            static final String VALUE_ID = "id";
            static final String VALUE_LAYER_OWNER_PERSON_ID = "layerOwnerPersonId";
            static final String VALUE_SWITCH_ALLOWED = "switchAllowed";

            private LayersChanged() {
            }
        }

        /**
         * VALUE_PARTICIPANTS is the key of the list, and the other keys belong to each participant
         * entry. Some key strings differ from their constant names, for example VALUE_INITIALS is
         * "nameInitials", so match payloads by the string value.
         */
        static class ParticipantsChanged {

            static final String NAME = "participantsChanged";

            /*
             * participants properties:
             */
            static final String VALUE_PARTICIPANTS = "participants";
            static final String VALUE_ID = "id";
            static final String VALUE_DISPLAY_NAME = "displayName";
            static final String VALUE_AVATAR_URL = "avatarUrl";
            static final String VALUE_INITIALS = "nameInitials";
            static final String VALUE_BACKGROUND_COLOR = "avatarBackgroundColor";

            private ParticipantsChanged() {
            }
        }

        static class OpenConversationChanged {

            static final String NAME = "openConversationChanged";

            private OpenConversationChanged() {
            }
        }

        /**
         * This is the same string as IUiApiModule.JsToNativeEventApiUiConstants.REQUEST_HIDE_UI,
         * which UiApiModule handles.
         */
        static class RequestHideUi {

            static final String NAME = "requestHideUI";

            private RequestHideUi() {
            }
        }

        static class OnCustomActionInvocation {

            static final String NAME = "onCustomActionInvocation";

            private OnCustomActionInvocation() {
            }
        }
    }

    /**
     * The onRequestHideUi signature has the same reason and text parameters as
     * INativeToJsFunctionUiApiModule.onRequestHideUi.
     */
    interface IJsToNativeEventConversationApiModule {

        void onLayersChanged(List<LayerInfo> layerInfoList);

        void participantsChanged(List<ParticipantInfo> participantInfoList);

        void onOpenConversationChanged(String conversationId);

        void onRequestHideUi(RalderelUiHideRequestReason reason, String message);
    }
}
