/*
 * Declares the conversation requests the native side sends toward JavaScript; it is
 * package-private and reached through IConversationApiModule, which extends it. Operations that
 * can fail take a SuccessVoidCallback plus an IConversationInteractionFailedCallback typed by that
 * operation's own error enum. acceptCall and declineCall take no callbacks. Participants come as
 * an Observable stream, while layers come back as a plain list.
 */
package com.ralderel.sdk.core.internal.module.conversation;

import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.errortype.OpenConversationErrorType;
import com.ralderel.sdk.core.errortype.OpenConversationOverviewErrorType;
import com.ralderel.sdk.core.errortype.StartAudioCallErrorType;
import com.ralderel.sdk.core.errortype.StartVideoCallErrorType;
import com.ralderel.sdk.core.errortype.StopLayerErrorType;
import com.ralderel.sdk.core.errortype.SwitchToLayerErrorType;
import com.ralderel.sdk.core.internal.model.ParticipantInfo;
import com.ralderel.sdk.core.internal.module.conversation.model.LayerInfo;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

/**
 * Provides api methods conversation module, which are called from native -> js
 */
interface INativeToJsFunctionConversationApiModule {

    void startVideoCall(String conversationId,
        SuccessVoidCallback onSuccess,
        IConversationInteractionFailedCallback<StartVideoCallErrorType> onFailed);

    void stopLayer(String layerId,
        SuccessVoidCallback onSuccess,
        IConversationInteractionFailedCallback<StopLayerErrorType> onFailed);

    /**
     * The elements are ParticipantInfo, the same type that
     * IJsToNativeEventConversationApiModule.participantsChanged receives.
     */
    Observable<List<ParticipantInfo>> getPersonInfoList();

    void openConversation(String conversationId,
                          SuccessVoidCallback onSuccess,
                          IConversationInteractionFailedCallback<OpenConversationErrorType> onFailed);

    void openConversationOverview(SuccessVoidCallback onSuccess,
                                  IConversationInteractionFailedCallback<OpenConversationOverviewErrorType> onFailed);

    void startAudioCall(String conversationId,
                        SuccessVoidCallback onSuccess,
                        IConversationInteractionFailedCallback<StartAudioCallErrorType> onFailed);

    /**
     * The parameters are boxed Boolean, so null can be passed as well as true or false.
     */
    void acceptCall(Boolean audioEnabled, Boolean videoEnabled);

    void declineCall();
    /**
     * Returns a list directly, unlike getPersonInfoList, which hands back an Observable.
     */
    List<LayerInfo> getLayerInfos();

    void switchToLayer(String layerId,
                       SuccessVoidCallback onSuccess,
                       IConversationInteractionFailedCallback<SwitchToLayerErrorType> onFailed);
}
