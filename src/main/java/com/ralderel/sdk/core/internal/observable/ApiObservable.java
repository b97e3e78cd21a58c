package com.ralderel.sdk.core.internal.observable;

import com.ralderel.sdk.core.agent.RalderelAgentClient;
import com.ralderel.sdk.core.internal.agent.AgentClient;
import com.ralderel.sdk.core.internal.notification.call.CallAction;
import com.ralderel.sdk.core.internal.visitor.VisitorClient;
import com.ralderel.sdk.core.model.UiHideRequestModel;
import com.ralderel.sdk.core.model.UiVisibilityRequestModel;
import com.ralderel.sdk.core.observable.ErrorData;
import com.ralderel.sdk.core.visitor.RalderelVisitorClient;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Optional;

/**
 * Class to interact with {@link Observable}s. Some define state of the SDK, other control the flow.
 */
public class ApiObservable {

    /**
     * Static subjects shared by the whole process. Publish subjects do not replay, so an event
     * emitted before someone subscribes is lost. RxJava subjects expect onNext calls one at a
     * time, so emitters must not call them concurrently.
     */
    private static final PublishSubject<UiVisibilityRequestModel> onUiVisibilityRequest$ = PublishSubject.create();
    private static final PublishSubject<UiHideRequestModel> onUiHideRequest$ = PublishSubject.create();
    /**
     * Behavior subject that starts with an empty Optional, so every new subscriber immediately
     * gets the latest conversation id or "none".
     */
    private static final BehaviorSubject<Optional<String>> openConversationId$ = BehaviorSubject.createDefault(Optional.empty());
    private static final PublishSubject<RalderelAgentClient> onAgentInitialized$ = PublishSubject.create();
    private static final PublishSubject<RalderelVisitorClient> onVisitorInitialized$ = PublishSubject.create();
    private static final PublishSubject<ErrorData> onError$ = PublishSubject.create();
    /**
     * Starts at None and replays the latest action to new subscribers until clearCallAction resets
     * it.
     */
    private static final BehaviorSubject<CallAction> onCallAction$ = BehaviorSubject.createDefault(CallAction.None);

    private ApiObservable() {

    }

    /**
     * Emits a uiVisibilityRequest to notify every listener that UI should be shown.
     *
     * @param uiVisibilityRequest event to set.
     */
    public static void emitUiVisibilityRequest(UiVisibilityRequestModel uiVisibilityRequest) {
        ApiObservable.onUiVisibilityRequest$.onNext(uiVisibilityRequest);
    }

    /**
     * Emits a uiHideRequest to notify every listener that the UI should be hidden.
     *
     * @param uiHideRequest event to set.
     */
    public static void emitUiHideRequest(UiHideRequestModel uiHideRequest) {
        ApiObservable.onUiHideRequest$.onNext(uiHideRequest);
    }

    /**
     * It sets the conversationId which should be opened next
     *
     * @param conversationId set which conversation should be opened next time, or null for none
     */
    public static void setOpenConversationId(String conversationId) {
        // Optional cannot hold null, so a null id is stored as empty.
        Optional<String> conversationIdOpt = conversationId == null ? Optional.empty() : Optional.of(conversationId);
        ApiObservable.openConversationId$.onNext(conversationIdOpt);
    }

    /**
     * Emits the {@link AgentClient} as {@link RalderelAgentClient} to expose it to the outside
     */
    public static void emitAgentAvailable(AgentClient agentClient) {
        // Subscribers that are not yet subscribed when this runs never see the client.
        ApiObservable.onAgentInitialized$.onNext(agentClient);
    }

    /**
     * Emits the {@link VisitorClient} as {@link RalderelVisitorClient} to expose it to the outside
     */
    public static void emitVisitorAvailable(VisitorClient visitorClient) {
        ApiObservable.onVisitorInitialized$.onNext(visitorClient);
    }

    public static void emitCallActionClicked(CallAction callAction) {
        ApiObservable.onCallAction$.onNext(callAction);
    }

    public static CallAction callActionValue() {
        // Never null: the subject has a default value, and RxJava rejects null in onNext.
        return ApiObservable.onCallAction$.getValue();
    }

    public static void clearCallAction() {
        ApiObservable.onCallAction$.onNext(CallAction.None);
    }

    /**
     * @return Observable that emits a value once the SDK was initialized as an agent.
     */
    public static Observable<RalderelAgentClient> onAgentInitialized() {
        return ApiObservable.onAgentInitialized$;
    }

    /**
     * @return Observable that emits when a call action is made by the user.
     * Use callActionValue() to find out which call action has been clicked.
     * It starts with {@link CallAction#None} and is reset to it by clearCallAction().
     */
    public static Observable<CallAction> onCallAction() {
        return ApiObservable.onCallAction$;
    }

    /**
     * @return Subject that emits ErrorData.
     */
    public static PublishSubject<ErrorData> onError() {
        // Returns the subject itself rather than an Observable, so callers can also push errors
        // into it.
        return ApiObservable.onError$;
    }

    public static Observable<Optional<String>> onOpenConversation() {
        return ApiObservable.openConversationId$;
    }

    public static Observable<UiHideRequestModel> onUiHideRequest() {
        return ApiObservable.onUiHideRequest$;
    }

    /**
     *
     * @return observable that emits when the UI should be shown
     */
    public static Observable<UiVisibilityRequestModel> onUiVisibilityRequest() {
        return ApiObservable.onUiVisibilityRequest$;
    }

    /**
     * @return Observable that emits a value once the SDK was initialized as a visitor.
     */
    public static Observable<RalderelVisitorClient> onVisitorInitialized() {
        return ApiObservable.onVisitorInitialized$;
    }
}
