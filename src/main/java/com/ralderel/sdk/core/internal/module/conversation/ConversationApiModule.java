/*
 * Native side of the conversation bridge. handleEvent parses JS events for the open conversation,
 * layers, hide-UI requests, participants and custom actions, then passes the results to state held
 * here, to coreProvider or to ApiObservable. The public methods send conversation, call and layer
 * commands to JS and turn the replies into callbacks. The open conversation id and layer list are
 * cached so getters answer without a round trip, and participants are published through a
 * BehaviorSubject. Malformed payloads raise WebViewApiInvalidArgumentsException and unknown event
 * names raise WebViewApiUnknownEventException, except where an unknown enum value has a fallback.
 */
package com.ralderel.sdk.core.internal.module.conversation;

import android.webkit.WebView;

import com.google.gson.JsonSyntaxException;
import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.errortype.OpenConversationErrorType;
import com.ralderel.sdk.core.errortype.OpenConversationOverviewErrorType;
import com.ralderel.sdk.core.errortype.StartAudioCallErrorType;
import com.ralderel.sdk.core.errortype.StartVideoCallErrorType;
import com.ralderel.sdk.core.errortype.StopLayerErrorType;
import com.ralderel.sdk.core.errortype.SwitchToLayerErrorType;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.model.ParticipantInfo;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.module.conversation.model.ECustomActionStubType;
import com.ralderel.sdk.core.internal.module.conversation.model.ELayerState;
import com.ralderel.sdk.core.internal.module.conversation.model.ELayerType;
import com.ralderel.sdk.core.internal.module.conversation.model.LayerInfo;
import com.ralderel.sdk.core.internal.module.conversation.util.CustomActionInvocationParser;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.utils.JsonUtils;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.webview.WebViewController;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidArgumentsException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiUnknownEventException;
import com.ralderel.sdk.core.model.UiHideRequestModel;
import com.ralderel.sdk.core.observable.ErrorData;
import com.ralderel.sdk.core.ui.RalderelUiHideRequestReason;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationApiModule extends AbstractBaseModule implements
        IConversationApiModule,
        IConversationApiModule.IJsToNativeEventConversationApiModule {

    private static final String TAG = "ConversationApiModule";

    private static final String MODULE_NAME = "RalderelConversationModule";

    /**
     * Null means no conversation is open; only onOpenConversationChanged changes it.
     */
    private String openConversationId;

    /**
     * Starts empty and is replaced wholesale on each layers event, never edited in place.
     */
    private List<LayerInfo> layerInfos = new ArrayList<>();

    /**
     * Starts with an empty list, so a subscriber always gets a value at once, and later
     * subscribers receive the latest participant list.
     */
    private BehaviorSubject<List<ParticipantInfo>> onParticipantsChanged$ =
            BehaviorSubject.createDefault(Collections.emptyList());

    /**
     * coreProvider is assigned only after super(), which has already registered this module with
     * the controller.
     */
    public ConversationApiModule(ICoreProvider coreProvider, WebViewController webViewController) {
        super(webViewController);
        this.coreProvider = coreProvider;
    }

    /**
     * Dispatches on the exact event name. Each branch checks the payload type before casting, so a
     * payload of the wrong shape becomes an invalid-arguments exception rather than a
     * ClassCastException.
     */
    public <T> void handleEvent(String eventName, T payload) throws WebViewApiException {
        if (JsToNativeEventConversationApiConstants.OpenConversationChanged.NAME.equals(eventName)) {
            // A null payload is accepted and clears the open conversation.
            if (payload == null || payload instanceof String) {
                onOpenConversationChanged((String) payload);
            } else {
                throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, payload);
            }

        } else if (JsToNativeEventConversationApiConstants.LayersChanged.NAME.equals(eventName)) {
            List<LayerInfo> newLayerInfos;
            if (payload instanceof JSONArray) {
                JSONArray layersData = (JSONArray) payload;
                try {
                    // Conversion is all or nothing: one bad entry throws, the event is rejected,
                    // and the previously stored layers stay in place.
                    newLayerInfos = convertToLayerInfos(layersData);
                } catch (JSONException e) {
                    throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, payload);
                }
                onLayersChanged(newLayerInfos);

            } else {
                throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, payload);
            }

        } else if (JsToNativeEventConversationApiConstants.RequestHideUi.NAME.equals(eventName)) {
            // The payload is [reasonName, text]. For example, ["XYZ", "bye"] with no matching enum
            // constant gives reason OTHER, logs a warning, and passes text "bye".
            RalderelUiHideRequestReason reason;
            if (payload instanceof JSONArray) {
                try {
                    // valueOf needs the exact constant name. A missing element 0 or a name that
                    // matches nothing falls back to OTHER instead of rejecting the event.
                    reason = RalderelUiHideRequestReason.valueOf(((JSONArray) payload).getString(0));
                } catch (JSONException | IllegalArgumentException e) {
                    reason = RalderelUiHideRequestReason.OTHER;
                    Logger.w(TAG, String.format("Unknown %s. Falling back to %s;",
                            "RalderelUiHideRequestReason", RalderelUiHideRequestReason.OTHER.name()),
                            " Got: ", payload);
                }
                String text = JsonUtils.optString((JSONArray) payload, 1);
                onRequestHideUi(reason, text);
            } else {
                throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, payload);
            }

        } else if (JsToNativeEventConversationApiConstants.ParticipantsChanged.NAME.equals(eventName)) {
            List<ParticipantInfo> participantInfoList;
            if (payload instanceof JSONArray) {
                try {
                    // Only element 1 is read, and element 0 is ignored. Element 1 must be an
                    // object holding the participant array under VALUE_PARTICIPANTS; if any part
                    // is missing, the event is rejected.
                    participantInfoList = convertToParticipantList(((JSONArray) payload).getJSONObject(1).getJSONArray(JsToNativeEventConversationApiConstants.ParticipantsChanged.VALUE_PARTICIPANTS));
                } catch (JSONException e) {
                    throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, payload);
                }
                participantsChanged(participantInfoList);

            } else {
                throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, payload);
            }

        } else if (JsToNativeEventConversationApiConstants.OnCustomActionInvocation.NAME.equals(eventName)) {
            // The payload is [typeName, actionData]. Only a missing or mistyped element throws
            // here; an unknown type name is handled inside onCustomActionReceived.
            if (payload instanceof JSONArray) {
                try {
                    String type = ((JSONArray) payload).getString(0);
                    JSONObject actionData = ((JSONArray) payload).getJSONObject(1);
                    onCustomActionReceived(type, actionData);
                } catch (JSONException e) {
                    throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, payload);
                }
            } else {
                throw new WebViewApiInvalidArgumentsException(MODULE_NAME, eventName, payload);
            }
        } else {
            throw new WebViewApiUnknownEventException(MODULE_NAME, eventName);
        }
    }

    /**
     * Parse failures are not thrown back to JS. An unknown type name (from valueOf) or a
     * JsonSyntaxException from the parser is published on ApiObservable.onError as
     * INVALID_FUNCTION_ARGS, and coreProvider is not called.
     */
    private void onCustomActionReceived(String type, JSONObject invocation) {
        try {
            ECustomActionStubType customActionStubType = ECustomActionStubType.valueOf(type);
            coreProvider.onCustomActionInvoked(CustomActionInvocationParser.INSTANCE.parse(customActionStubType, invocation));
        } catch (IllegalArgumentException | JsonSyntaxException e) {
            //failed to parse data from JS layer
            ApiObservable.onError().onNext(new ErrorData(RalderelClientErrorType.INVALID_FUNCTION_ARGS, "Could not parse error type"));
        }
    }

    /**
     * Builds one LayerInfo per array entry, keeping array order. The id and the three booleans are
     * required and throw JSONException when absent. An unreadable type or state is logged and
     * replaced by UNKNOWN or INITIAL, so the layer is still kept. The owner person id is optional.
     */
    private static List<LayerInfo> convertToLayerInfos(JSONArray layersData) throws JSONException {
        List<LayerInfo> layerInfos = new ArrayList<>();
        for (int i = 0; i < layersData.length(); i++) {
            JSONObject layerData = layersData.getJSONObject(i);

            String layerId = layerData.getString(JsToNativeEventConversationApiConstants.LayersChanged.VALUE_ID);
            ELayerType type;
            try {
                type = ELayerType.valueOf(layerData.getString(JsToNativeEventConversationApiConstants.LayersChanged.VALUE_TYPE));
            } catch (JSONException | IllegalArgumentException e) {
                type = ELayerType.UNKNOWN;
                Logger.w(TAG, "Unknown layer type received.", " Fallback to: ",
                        ELayerType.UNKNOWN.name(), "; Received: ", layerData);
            }
            ELayerState state;
            try {
                state = ELayerState.valueOf(layerData.getString(JsToNativeEventConversationApiConstants.LayersChanged.VALUE_STATE));
            } catch (JSONException | IllegalArgumentException e) {
                state = ELayerState.INITIAL;
                Logger.w(TAG, "Unknown layer state received.", " Fallback to: ",
                        ELayerState.INITIAL.name(), "; Received: ", layerData);
            }
            String layerOwnerPersonId = JsonUtils.optString(layerData, JsToNativeEventConversationApiConstants.LayersChanged.VALUE_LAYER_OWNER_PERSON_ID);
            boolean myLayer = layerData.getBoolean(JsToNativeEventConversationApiConstants.LayersChanged.VALUE_MY_LAYER);
            boolean displayed = layerData.getBoolean(JsToNativeEventConversationApiConstants.LayersChanged.VALUE_DISPLAYED);
            boolean switchAllowed = layerData.getBoolean(JsToNativeEventConversationApiConstants.LayersChanged.VALUE_SWITCH_ALLOWED);

            layerInfos.add(new LayerInfo(layerId, type, state, layerOwnerPersonId, myLayer,
                    displayed, switchAllowed));
        }
        return layerInfos;
    }

    /**
     * Builds one ParticipantInfo per entry, keeping array order. Only the id is required; if it is
     * missing, JSONException is thrown and handleEvent rejects the event. Display name, initials,
     * avatar URL and background color are optional.
     */
    private static List<ParticipantInfo> convertToParticipantList(JSONArray participantsJson) throws JSONException {
        List<ParticipantInfo> participantInfoList = new ArrayList<>();
        for (int i = 0; i < participantsJson.length(); i++) {
            JSONObject participantsData = participantsJson.getJSONObject(i);

            String id = participantsData.getString(JsToNativeEventConversationApiConstants.ParticipantsChanged.VALUE_ID);
            String displayName = JsonUtils.optString(participantsData, JsToNativeEventConversationApiConstants.ParticipantsChanged.VALUE_DISPLAY_NAME);
            String nameInitials = JsonUtils.optString(participantsData, JsToNativeEventConversationApiConstants.ParticipantsChanged.VALUE_INITIALS);
            String avatarUrl = JsonUtils.optString(participantsData, JsToNativeEventConversationApiConstants.ParticipantsChanged.VALUE_AVATAR_URL);
            String avatarBackgroundColor = JsonUtils.optString(participantsData, JsToNativeEventConversationApiConstants.ParticipantsChanged.VALUE_BACKGROUND_COLOR);

            participantInfoList.add(new ParticipantInfo(id, displayName, nameInitials,
                    avatarUrl, avatarBackgroundColor));
        }
        return participantInfoList;
    }

    /**
     * Publishes to ApiObservable only when the id really changes, compared null-safely, so
     * repeating the same id, or null twice, sends nothing.
     */
    public void onOpenConversationChanged(String conversationId) {
        if (Objects.equals(this.openConversationId, conversationId)) {
            return;
        }
        this.openConversationId = conversationId;
        ApiObservable.setOpenConversationId(openConversationId);
    }

    /**
     * The same list instance is both stored and forwarded to coreProvider.
     */
    public void onLayersChanged(List<LayerInfo> newLayerInfos) {
        this.layerInfos = newLayerInfos;
        coreProvider.emitLayers(newLayerInfos);
    }

    /**
     * Pushes every list, even one equal to the previous list; unlike onOpenConversationChanged,
     * there is no deduplication here.
     */
    public void participantsChanged(List<ParticipantInfo> participants) {
        onParticipantsChanged$.onNext(participants);
    }

    public void onRequestHideUi(RalderelUiHideRequestReason reason, String message) {
        ApiObservable.emitUiHideRequest(new UiHideRequestModel(reason, message));
    }

    /**
     * The reply body is ignored and onSuccess receives null. A JS error of type EXECUTION maps to
     * UNEXPECTED_EXECUTION_ERROR and every other type maps to FATAL_ERROR, with the message passed
     * through. startAudioCall, startVideoCall, switchToLayer and stopLayer follow the same pattern
     * with their own error enums.
     */
    public void openConversation(String conversationId, final SuccessVoidCallback onSuccess,
                                 final IConversationInteractionFailedCallback<OpenConversationErrorType> onError) {
        callApiFunctionWithResponse(NativeToJsFunctionConversationApiConstants.FUNCTION_OPEN_CONVERSATION, new String[]{conversationId},
                response -> onSuccess.onSuccess(null),
                (error, message) -> onError.onFailed(
                        error == RalderelClientErrorType.EXECUTION
                                ? OpenConversationErrorType.UNEXPECTED_EXECUTION_ERROR
                                : OpenConversationErrorType.FATAL_ERROR,
                        message));
    }

    /**
     * Same error mapping as openConversation, but it uses the overload without parameters.
     */
    public void openConversationOverview(final SuccessVoidCallback onSuccess,
                                         final IConversationInteractionFailedCallback<OpenConversationOverviewErrorType> onError) {
        callApiFunctionWithResponse(NativeToJsFunctionConversationApiConstants.FUNCTION_OPEN_CONVERSATION_OVERVIEW,
                response -> onSuccess.onSuccess(null),
                (error, message) -> onError.onFailed(
                        error == RalderelClientErrorType.EXECUTION
                                ? OpenConversationOverviewErrorType.UNEXPECTED_EXECUTION_ERROR
                                : OpenConversationOverviewErrorType.FATAL_ERROR,
                        message));
    }

    /**
     * Sends [audio, video] through the Boolean-array overload. The outcome is only logged, and the
     * caller gets no callback.
     */
    public void acceptCall(Boolean audio, Boolean video) {
        callApiFunctionWithResponse(NativeToJsFunctionConversationApiConstants.FUNCTION_ACCEPT_CALL, new Boolean[]{audio, video},
                response -> Logger.d(TAG, ": Accepted call"),
                (error, message) -> Logger.e(TAG, ": Accept call failed", error.name(), " ", message));
    }

    /**
     * Sends no arguments and only logs the outcome; unlike the core module's declineCall, it takes
     * no caller id.
     */
    public void declineCall() {
        callApiFunctionWithResponse(NativeToJsFunctionConversationApiConstants.FUNCTION_DECLINE_CALL,
                response -> Logger.d(TAG, ": Declined call"),
                (error, message) -> Logger.e(TAG, ": Decline call failed", error.name(), " ", message));
    }


    public void startAudioCall(String conversationId, final SuccessVoidCallback onSuccess,
                               final IConversationInteractionFailedCallback<StartAudioCallErrorType> onError) {
        callApiFunctionWithResponse(NativeToJsFunctionConversationApiConstants.FUNCTION_START_AUDIO_CALL, new String[]{conversationId},
                response -> onSuccess.onSuccess(null),
                (error, message) -> onError.onFailed(
                        error == RalderelClientErrorType.EXECUTION
                                ? StartAudioCallErrorType.UNEXPECTED_EXECUTION_ERROR
                                : StartAudioCallErrorType.FATAL_ERROR,
                        message));
    }

    public void startVideoCall(String conversationId, final SuccessVoidCallback onSuccess,
                               final IConversationInteractionFailedCallback<StartVideoCallErrorType> onError) {
        callApiFunctionWithResponse(NativeToJsFunctionConversationApiConstants.FUNCTION_START_VIDEO_CALL, new String[]{conversationId},
                response -> onSuccess.onSuccess(null),
                (error, message) -> onError.onFailed(
                        error == RalderelClientErrorType.EXECUTION
                                ? StartVideoCallErrorType.UNEXPECTED_EXECUTION_ERROR
                                : StartVideoCallErrorType.FATAL_ERROR,
                        message));
    }

    public void switchToLayer(String layerId, final SuccessVoidCallback onSuccess,
                              final IConversationInteractionFailedCallback<SwitchToLayerErrorType> onError) {
        callApiFunctionWithResponse(NativeToJsFunctionConversationApiConstants.FUNCTION_SWITCH_TO_LAYER, new String[]{layerId},
                response -> onSuccess.onSuccess(null),
                (error, message) -> onError.onFailed(
                        error == RalderelClientErrorType.EXECUTION
                                ? SwitchToLayerErrorType.UNEXPECTED_EXECUTION_ERROR
                                : SwitchToLayerErrorType.FATAL_ERROR,
                        message));
    }

    public void stopLayer(String layerId, final SuccessVoidCallback onSuccess,
                          final IConversationInteractionFailedCallback<StopLayerErrorType> onError) {
        callApiFunctionWithResponse(NativeToJsFunctionConversationApiConstants.FUNCTION_STOP_LAYER, new String[]{layerId},
                response -> onSuccess.onSuccess(null),
                (error, message) -> onError.onFailed(
                        error == RalderelClientErrorType.EXECUTION
                                ? StopLayerErrorType.UNEXPECTED_EXECUTION_ERROR
                                : StopLayerErrorType.FATAL_ERROR,
                        message));
    }

    /**
     * Returns a shallow copy, so callers cannot change the stored list, though the LayerInfo
     * objects themselves are shared.
     */
    public List<LayerInfo> getLayerInfos() {
        return new ArrayList<>(layerInfos);
    }

    public String getOpenConversationId() {
        return this.openConversationId;
    }

    /**
     * Returns the subject itself, so each subscriber first receives the current list, which is
     * empty before any participants event.
     */
    @Override
    public Observable<List<ParticipantInfo>> getPersonInfoList() {
        return onParticipantsChanged$;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public String[] getCapabilities() {
        // This module reports no capabilities.
        return new String[0];
    }

    @Override
    protected void onDestroy() {
    }

    /**
     * Registers nothing; in this class, JS input reaches the module only through handleEvent.
     */
    @Override
    protected void doRegisterFunctionHandlers(WebView webView) {
    }

}
