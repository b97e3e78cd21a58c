/*
 * Represents one conversation and turns each public action into a request object that is pushed
 * onto its own subject. Internal code subscribes through the on* streams, performs the action and
 * invokes the callbacks carried in the request. Open state and co-browsing state are held in
 * BehaviorSubjects that start at false and change only through the emit* methods. The call and
 * co-browsing value queries delegate to optional module bridges and report false when the bridge
 * is absent or the conversation is not open.
 */
package com.ralderel.sdk.core.internal.conversation;

import com.ralderel.sdk.core.callback.MobileCoBrowsingExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationOverviewExceptionCallback;
import com.ralderel.sdk.core.callback.StartAudioCallExceptionCallback;
import com.ralderel.sdk.core.callback.StartVideoCallExceptionCallback;
import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.conversation.RalderelConversation;
import com.ralderel.sdk.core.internal.bridge.CallModuleBridge;
import com.ralderel.sdk.core.internal.bridge.MobileCoBrowsingModuleBridge;
import com.ralderel.sdk.core.internal.conversation.ConversationRequests.CloseConversationRequest;
import com.ralderel.sdk.core.internal.conversation.ConversationRequests.OpenConversationRequest;
import com.ralderel.sdk.core.internal.conversation.ConversationRequests.StartAudioCallRequest;
import com.ralderel.sdk.core.internal.conversation.ConversationRequests.StartMobileCoBrowsingRequest;
import com.ralderel.sdk.core.internal.conversation.ConversationRequests.StartVideoCallRequest;
import com.ralderel.sdk.core.internal.conversation.ConversationRequests.StopMobileCoBrowsingRequest;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Optional;

public class Conversation implements RalderelConversation {

    private final String id;
    /**
     * When empty, every call query below answers false instead of reaching a module.
     */
    private final Optional<CallModuleBridge> callModuleBridge;
    /**
     * Each action subject keeps no history, so a request emitted while nothing subscribes is
     * dropped and its callbacks never run.
     */
    private final PublishSubject<OpenConversationRequest> openConversation$ = PublishSubject.create();
    private final PublishSubject<CloseConversationRequest> closeConversation$ = PublishSubject.create();
    private final PublishSubject<StartAudioCallRequest> startAudioCall$ = PublishSubject.create();
    private final PublishSubject<StartVideoCallRequest> startVideoCall$ = PublishSubject.create();
    private final PublishSubject<StartMobileCoBrowsingRequest> startMobileCoBrowsing$ = PublishSubject.create();
    private final PublishSubject<StopMobileCoBrowsingRequest> stopMobileCoBrowsing$ = PublishSubject.create();
    /**
     * Replays its latest value to each new subscriber, so isOpen() subscribers get the current
     * state at once.
     */
    private final BehaviorSubject<Boolean> onConversationOpen$ = BehaviorSubject.createDefault(false);
    /**
     * Holds the co-browsing state pushed in by emitMobileCoBrowsingActive; it is separate from the
     * bridge value read by isMobileCoBrowsingActiveValue.
     */
    private final BehaviorSubject<Boolean> mobileCoBrowsingActive$ = BehaviorSubject.createDefault(false);
    private final Optional<MobileCoBrowsingModuleBridge> coBrowsingModuleBridge;

    /**
     * Pass Optional.empty() rather than null for an absent module, since the call and co-browsing
     * queries call methods on these fields.
     */
    public Conversation(String id, Optional<CallModuleBridge> callModuleBridge, Optional<MobileCoBrowsingModuleBridge> coBrowsingModuleBridge) {
        this.id = id;
        this.callModuleBridge = callModuleBridge;
        this.coBrowsingModuleBridge = coBrowsingModuleBridge;
    }

    @Override
    public Boolean isOpenValue() {
        // Reads the latest emitted open state, which is false until emitOnConversationOpenChanged
        // is first called.
        return onConversationOpen$.getValue();
    }

    @Override
    public boolean isCallActiveValue() {
        // isPresent is checked first so get() never throws; for example, with a bridge reporting
        // an active call but the conversation closed, the result is false.
        return callModuleBridge.isPresent() && isOpenValue() && callModuleBridge.get().isCallActiveValue();
    }

    @Override
    public Observable<Boolean> isCallActive() {
        // With no bridge this emits a single false and completes; unlike the value form, the
        // stream is not combined with the open state.
        return callModuleBridge.<Observable<Boolean>>map(CallModuleBridge::isCallActive).orElse(Observable.just(false));
    }

    @Override
    public boolean isCallUiOpenValue() {
        // Uses the same presence-then-open gate as isCallActiveValue.
        return callModuleBridge.isPresent() && isOpenValue() && callModuleBridge.get().isCallUiOpenValue();
    }

    @Override
    public Observable<Boolean> isCallUiOpen() {
        return callModuleBridge.<Observable<Boolean>>map(CallModuleBridge::isCallUiOpen).orElse(Observable.just(false));
    }

    @Override
    public boolean isMobileCoBrowsingActiveValue() {
        // Consults the bridge, not mobileCoBrowsingActive$, so this value and the
        // isMobileCoBrowsingActive() stream come from different sources.
        return coBrowsingModuleBridge.isPresent()
            && isOpenValue()
            && coBrowsingModuleBridge.get().isMobileCoBrowsingActiveValue();
    }

    @Override
    public void open(SuccessVoidCallback successCallback, OpenConversationExceptionCallback exceptionCallback) {
        // Returns at once; success or failure is reported only when a subscriber of
        // onOpenConversation handles the request.
        openConversation$.onNext(new OpenConversationRequest(successCallback, exceptionCallback));
    }

    @Override
    public void close(SuccessVoidCallback successCallback, OpenConversationOverviewExceptionCallback exceptionCallback) {
        closeConversation$.onNext(new CloseConversationRequest(successCallback, exceptionCallback));
    }

    @Override
    public void startAudioCall(SuccessVoidCallback successCallback, StartAudioCallExceptionCallback exceptionCallback) {
        startAudioCall$.onNext(new StartAudioCallRequest(successCallback, exceptionCallback));
    }

    @Override
    public void startVideoCall(SuccessVoidCallback successCallback, StartVideoCallExceptionCallback exceptionCallback) {
        startVideoCall$.onNext(new StartVideoCallRequest(successCallback, exceptionCallback));
    }

    @Override
    public void startMobileCoBrowsing(SuccessVoidCallback successCallback, MobileCoBrowsingExceptionCallback exceptionCallback) {
        startMobileCoBrowsing$.onNext(new StartMobileCoBrowsingRequest(successCallback, exceptionCallback));
    }

    @Override
    public void stopMobileCoBrowsing(SuccessVoidCallback successCallback, MobileCoBrowsingExceptionCallback exceptionCallback) {
        stopMobileCoBrowsing$.onNext(new StopMobileCoBrowsingRequest(successCallback, exceptionCallback));
    }

    public void emitOnConversationOpenChanged(boolean isOpen) {
        // Besides updating isOpen(), this gates every value query above that requires an open
        // conversation.
        onConversationOpen$.onNext(isOpen);
    }

    public void emitMobileCoBrowsingActive(boolean isMobileCoBrowsingActive) {
        mobileCoBrowsingActive$.onNext(isMobileCoBrowsingActive);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Observable<Boolean> isMobileCoBrowsingActive() {
        // Emits the current state to each new subscriber at once, then every later
        // emitMobileCoBrowsingActive value.
        return mobileCoBrowsingActive$;
    }

    @Override
    public Observable<Boolean> isOpen() {
        return onConversationOpen$;
    }

    /**
     * Every current subscriber receives each close request, so more than one handler would each
     * act on it.
     */
    public Observable<CloseConversationRequest> onCloseConversation() {
        return closeConversation$;
    }

    public Observable<OpenConversationRequest> onOpenConversation() {
        return openConversation$;
    }

    public Observable<StartAudioCallRequest> onStartAudioCall() {
        return startAudioCall$;
    }

    public Observable<StartMobileCoBrowsingRequest> onStartMobileCoBrowsing() {
        return startMobileCoBrowsing$;
    }

    public Observable<StartVideoCallRequest> onStartVideoCall() {
        return startVideoCall$;
    }

    public Observable<StopMobileCoBrowsingRequest> onStopMobileCoBrowsing() {
        return stopMobileCoBrowsing$;
    }
}
