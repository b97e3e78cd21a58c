/*
 * Keeps one Conversation per id and turns the requests each Conversation emits into calls on the
 * conversation API module from coreProvider. These requests are open, close, start audio or video
 * call, start or stop mobile co-browsing, and call UI closing. getOrCreateConversation builds each
 * Conversation and subscribes one handler per request stream. Each start or stop handler first
 * runs a checkCanStart/Stop method as a filter that reports rejections itself, and the start
 * handlers then open the conversation before acting. The open conversation lives in
 * openConversation$, which the handlers read and update and which the constructor's co-browsing
 * subscription reads to forward activity flags. Subscriptions sit in two composites:
 * per-conversation ones that clearOpenConversation disposes, and the global one that only destroy
 * disposes.
 */
package com.ralderel.sdk.core.internal.conversation;

import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.conversation.RalderelConversation;
import com.ralderel.sdk.core.errortype.MobileCoBrowsingErrorType;
import com.ralderel.sdk.core.errortype.OpenConversationErrorType;
import com.ralderel.sdk.core.errortype.OpenConversationOverviewErrorType;
import com.ralderel.sdk.core.errortype.StartAudioCallErrorType;
import com.ralderel.sdk.core.errortype.StartVideoCallErrorType;
import com.ralderel.sdk.core.errortype.StopLayerErrorType;
import com.ralderel.sdk.core.errortype.SwitchToLayerErrorType;
import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.bridge.CallModuleBridge;
import com.ralderel.sdk.core.internal.bridge.MobileCoBrowsingModuleBridge;
import com.ralderel.sdk.core.internal.module.conversation.IConversationInteractionFailedCallback;
import com.ralderel.sdk.core.internal.module.conversation.model.ELayerType;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.utils.OptionalHelper;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ConversationController implements IConversationController {

    /**
     * Guarded by this object's monitor in getOrCreateConversation, openConversation, destroy and
     * clearOpenConversation.
     */
    protected Map<String, Conversation> conversations = new HashMap<>();
    /**
     * Starts as Optional.empty() rather than null, so getValue returns an Optional until destroy
     * completes the subject; only Conversation instances are ever pushed into it, which is why
     * readers cast its value back to Conversation.
     */
    protected BehaviorSubject<Optional<RalderelConversation>> openConversation$ = BehaviorSubject.createDefault(Optional.empty());
    /**
     * Holds the subscriptions made for each cached conversation plus anything passed to
     * addResource; clearOpenConversation clears it and it stays usable, while destroy disposes it,
     * after which RxJava disposes any further addition at once.
     */
    protected final CompositeDisposable conversationResources = new CompositeDisposable();
    /**
     * Holds the constructor's co-browsing subscription, which outlives clearOpenConversation and
     * ends only in destroy.
     */
    protected final CompositeDisposable globalResources = new CompositeDisposable();
    private static final String TAG = ConversationController.class.getSimpleName();

    private final ICoreProvider coreProvider;
    /**
     * Empty when no call module is registered; the call checks reject requests in that case before
     * get() is reached.
     */
    private final Optional<CallModuleBridge> callModuleBridge;
    /**
     * Empty when no co-browsing module is registered; then the constructor subscribes nothing and
     * the co-browsing checks reject every request.
     */
    private final Optional<MobileCoBrowsingModuleBridge> coBrowsingModuleBridge;

    public ConversationController(final ICoreProvider coreProvider,
                                  Optional<CallModuleBridge> callModuleBridge,
                                  Optional<MobileCoBrowsingModuleBridge> coBrowsingModuleBridge) {
        this.coreProvider = coreProvider;
        this.callModuleBridge = callModuleBridge;
        this.coBrowsingModuleBridge = coBrowsingModuleBridge;

        // Forwards each co-browsing active flag from the bridge to whichever conversation is open
        // at the moment of emission; the filter drops flags while nothing is open, so
        // getOpenConversationValue cannot return null inside subscribe.
        this.coBrowsingModuleBridge.ifPresent(moduleBridge -> globalResources.add(moduleBridge.isMobileCoBrowsingActive()
                .doOnError(err -> Logger.e(TAG, "error onLayersChanged ", ": ", err.getMessage()))
                .filter(mobileCoBrowsingActive -> openConversation$.getValue().isPresent())
                .subscribe((isMobileCoBrowsingActive) -> ((Conversation) getOpenConversationValue()).emitMobileCoBrowsingActive(isMobileCoBrowsingActive))
        ));
    }

    /**
     * @return a particular Ralderel Conversation
     **/
    @Override
    synchronized public Conversation getOrCreateConversation(final String id) {
        // A cached id returns the existing instance, so each conversation gets its handlers
        // subscribed once; the method is synchronized so two threads asking for the same new id
        // cannot both build and wire one.
        if (conversations.containsKey(id)) {
            return conversations.get(id);
        }

        // The instance is cached and returned only after all seven handlers below are subscribed.
        final Conversation conversation = new Conversation(id, callModuleBridge, coBrowsingModuleBridge);
        maintainConversationOnOpen(conversation);
        maintainConversationOnClose(conversation);
        maintainConversationOnStartAudioCall(conversation);
        maintainConversationOnStartVideoCall(conversation);
        maintainConversationOnStartMobileCoBrowsing(conversation);
        maintainConversationOnStopMobileCoBrowsing(conversation);
        maintainConversationOnCallUiClose(conversation);
        conversations.put(id, conversation);

        return conversation;
    }


    @Override
    public void maintainConversationOnCallUiClose(Conversation conversation) {
        // skip(1) ignores the first value the stream emits and the filter keeps only false, so the
        // call action is cleared each later time the call UI reports closed; subscribeOn makes the
        // subscription happen on an IO thread.
        conversationResources.add(conversation.isCallUiOpen().skip(1)
                .filter(isCallUiOpen -> !isCallUiOpen)
                .subscribeOn(Schedulers.io())
                .subscribe(shouldClearCallAction -> ApiObservable.clearCallAction()));
    }

    @Override
    public void maintainConversationOnOpen(Conversation conversation) {
        // A request for the conversation that is already open reaches the handler too, which
        // reports success for it.
        conversationResources.add(conversation.onOpenConversation()
                .subscribe(request -> {
                            // Checked before the open-state test, so a deinitialized client fails
                            // even for the conversation that is already open.
                            if (coreProvider.isDeInitialized()) {
                                request.openConversationExceptionCallback.onFailedToOpen(OpenConversationErrorType.RALDEREL_CLIENT_NOT_INITIALIZED, "Ralderel is not initialized");
                                return;
                            }

                            // Snapshot taken before the asynchronous API call; the success lambda
                            // notifies this captured value, not whatever is open when the call
                            // returns.
                            final Optional<RalderelConversation> openedConversation = this.openConversation$.getValue();
                            // Identity comparison: with A open, a request on A reports success
                            // with null and makes no API call, while a request on B goes on to the
                            // API.
                            if (openedConversation.map(openConversation -> openConversation == conversation).orElse(false)) {
                                OptionalHelper.callIfPresent(request.success, null);
                                return;
                            }

                            coreProvider.getConversationApiModule().openConversation(conversation.getId(), data -> {
                                        // On success the order is: the previous conversation, if
                                        // any, is told it closed, openConversation$ switches to
                                        // this one, this one is told it opened, then the caller's
                                        // success receives the API data.
                                        openedConversation.ifPresent(openConversationValue -> ((Conversation) openConversationValue).emitOnConversationOpenChanged(false));
                                        openConversation$.onNext(Optional.of(conversation));
                                        conversation.emitOnConversationOpenChanged(true);
                                        OptionalHelper.callIfPresent(request.success, data);
                                    },
                                    (errorType, errorDetails) -> {
                                        // Failure leaves openConversation$ and the open flags
                                        // unchanged and hands the API's error type and details to
                                        // the request's callback, which is invoked without a null
                                        // check.
                                        Logger.e(TAG, "Failed to open overview", " ErrorType: ", errorType.toString(), ", ", errorDetails);
                                        request.openConversationExceptionCallback.onFailedToOpen(errorType, errorDetails);
                                    });
                        },
                        error -> Logger.d(TAG, "error mantaining ConversationOnOpen", ": ", error.getMessage())));
    }


    @Override
    public void maintainConversationOnClose(Conversation conversation) {
        conversationResources.add(conversation.onCloseConversation()
                .subscribe(request -> {
                            if (coreProvider.isDeInitialized()) {
                                request.openConversationOverviewExceptionCallback.onFailedToOpenOverview(OpenConversationOverviewErrorType.RALDEREL_CLIENT_NOT_INITIALIZED, "Ralderel is not initialized");
                                return;
                            }

                            // True only when some conversation other than this one is open;
                            // orElse(false) means that with nothing open the close still goes on
                            // to the overview call.
                            boolean isOtherConversationOpen = this.openConversation$.getValue().map(openConversation -> openConversation != conversation).orElse(false);
                            if (isOtherConversationOpen) {
                                // Closing a conversation that is not the open one succeeds at once
                                // with no API call, e.g. with A open, closing B changes nothing.
                                OptionalHelper.callIfPresent(request.success, null);
                                return;
                            }

                            // Captured before the API call so the success lambda compares against
                            // the conversation that was open when the close was requested.
                            RalderelConversation openConversation = this.openConversation$.getValue().isPresent() ? this.openConversation$.getValue().get() : null;

                            coreProvider.getConversationApiModule().openConversationOverview(
                                    data -> {
                                        // This conversation is always told it closed, but
                                        // openConversation$ is emptied only if it was the open
                                        // one; closing B while nothing is open opens the overview,
                                        // emits false on B and leaves the subject empty.
                                        conversation.emitOnConversationOpenChanged(false);
                                        if (openConversation == conversation) {
                                            openConversation$.onNext(Optional.empty());
                                        }
                                        OptionalHelper.callIfPresent(request.success, null);
                                    },
                                    (errorType, errorDetails) -> {
                                        Logger.e(TAG, "Failed to open overview", " ErrorType: ", errorType.toString(), ", ", errorDetails);
                                        request.openConversationOverviewExceptionCallback.onFailedToOpenOverview(errorType, errorDetails);
                                    }
                            );
                        },
                        error -> Logger.d(TAG, "error mantaining ConversationOnClose", ": ", error.getMessage())));
    }

    @Override
    public void maintainConversationOnStartAudioCall(Conversation conversation) {
        // Requests rejected by checkCanStartAudioCallRequest never reach subscribe, since the
        // check has already reported the reason to the request's callback.
        conversationResources.add(conversation.onStartAudioCall()
                .filter(this::checkCanStartAudioCallRequest)
                .subscribe(request -> {
                            // Two stages: openConversation first makes this conversation the open
                            // one, and only on its success is the audio call started, whose
                            // outcome goes to the request's callbacks.
                            openConversation(conversation.getId(), data -> coreProvider.getConversationApiModule().startAudioCall(conversation.getId(), result -> {
                                        OptionalHelper.callIfPresent(request.success, result);
                                    }, (type, details) -> {
                                        Logger.e(TAG, "Failed to start a video call.", " ConversationId: ", conversation.getId(),
                                                "; Error: ", type, "; Details: ", details);
                                        if (request.startAudioCallExceptionCallback != null) {
                                            request.startAudioCallExceptionCallback.onFailedToStartAudioCall(type, details);
                                        }
                                    }
                            ), (type, details) -> {
                                // An open failure is reported as UNEXPECTED_EXECUTION_ERROR with a
                                // fixed message; the error type and details from openConversation
                                // are not passed on.
                                if (request.startAudioCallExceptionCallback != null) {
                                    request.startAudioCallExceptionCallback.onFailedToStartAudioCall(StartAudioCallErrorType.UNEXPECTED_EXECUTION_ERROR, "Failed to open Conversation");
                                }
                            });
                        },
                        error -> Logger.d(TAG, "error mantaining ConversationOnStartAudio", ": ", error.getMessage())));
    }

    @Override
    public void maintainConversationOnStartVideoCall(Conversation conversation) {
        conversationResources.add(conversation.onStartVideoCall()
                .filter(this::checkCanStartVideoCallRequest)
                .subscribe(request -> {
                            // Same two-stage flow as the audio handler: open the conversation,
                            // then start the video call on success.
                            openConversation(conversation.getId(), data ->
                                            coreProvider.getConversationApiModule().startVideoCall(conversation.getId(), result -> {
                                                        OptionalHelper.callIfPresent(request.success, result);
                                                    }, (type, details) -> {
                                                        Logger.e(TAG, "Failed to start a video call.", " ConversationId: ", conversation.getId(),
                                                                "; Error: ", type, "; Details: ", details);
                                                        if (request.startVideoCallExceptionCallback != null) {
                                                            request.startVideoCallExceptionCallback.onFailedToStartVideoCall(type, details);
                                                        }
                                                    }
                                            ),
                                    (type, details) -> {
                                        // Open failures collapse to UNEXPECTED_EXECUTION_ERROR,
                                        // dropping the original error type and details.
                                        if (request.startVideoCallExceptionCallback != null) {
                                            request.startVideoCallExceptionCallback.onFailedToStartVideoCall(StartVideoCallErrorType.UNEXPECTED_EXECUTION_ERROR, "Unable to openConversation");
                                        }
                                    });
                        },
                        error -> Logger.d(TAG, "error mantaining onStartVideoCall", ": ", error.getMessage())));
    }

    @Override
    public void maintainConversationOnStartMobileCoBrowsing(Conversation conversation) {
        conversationResources.add(conversation.onStartMobileCoBrowsing()
                .filter(this::checkCanStartMobileCoBrowsingRequest)
                .subscribe(request -> {
                            // After opening the conversation, switches to the layer id looked up
                            // again at this point rather than the one the filter checked.
                            openConversation(conversation.getId(), data ->
                                            coreProvider.getConversationApiModule().switchToLayer(getMobileCoBrowsingLayerId(), result -> {
                                                        OptionalHelper.callIfPresent(request.success, result);
                                                        // The caller's success runs before the
                                                        // conversation's co-browsing flag is set to true.
                                                        conversation.emitMobileCoBrowsingActive(true);
                                                    }, (type, details) -> {
                                                        Logger.e(TAG, "Failed to start a video call.", " ConversationId: ",
                                                                conversation.getId(), "; Error: ", type, "; Details: ", details);
                                                        if (request.mobileCoBrowsingExceptionCallback != null) {
                                                            // Only UNEXPECTED_EXECUTION_ERROR keeps its meaning;
                                                            // every other SwitchToLayerErrorType becomes
                                                            // FATAL_ERROR.
                                                            request.mobileCoBrowsingExceptionCallback.actionExecutionFailed(type == SwitchToLayerErrorType.UNEXPECTED_EXECUTION_ERROR ?
                                                                    MobileCoBrowsingErrorType.UNEXPECTED_EXECUTION_ERROR : MobileCoBrowsingErrorType.FATAL_ERROR, details);
                                                        }
                                                    }
                                            ),
                                    (type, details) -> {
                                        if (request.mobileCoBrowsingExceptionCallback != null) {
                                            request.mobileCoBrowsingExceptionCallback.actionExecutionFailed(MobileCoBrowsingErrorType.UNEXPECTED_EXECUTION_ERROR,
                                                    "Unable to open conversation");
                                        }
                                    });
                        },
                        error -> Logger.d(TAG, "error mantaining OnStartMobileCoBrowsing", ": ", error.getMessage())));
    }


    /**
     * Runs as a filter: returns true only when all four checks pass, otherwise reports the first
     * failure to the request; the order matters because callModuleBridge.get() below is reached
     * only after the presence check.
     */
    @Override
    public boolean checkCanStartVideoCallRequest(ConversationRequests.StartVideoCallRequest startVideoCallRequest) {
        // The exception callback is optional, so every rejection tests it for null.
        if (coreProvider.isDeInitialized()) {
            if (startVideoCallRequest.startVideoCallExceptionCallback != null) {
                startVideoCallRequest.startVideoCallExceptionCallback.onFailedToStartVideoCall(StartVideoCallErrorType.RALDEREL_CLIENT_NOT_INITIALIZED, "Ralderel is not initialized");
            }
            return false;
        }

        if (!callModuleBridge.isPresent()) {
            if (startVideoCallRequest.startVideoCallExceptionCallback != null) {
                startVideoCallRequest.startVideoCallExceptionCallback.onFailedToStartVideoCall(StartVideoCallErrorType.CALL_MODULE_NOT_REGISTERED, "RalderelCallModule is not registered");
            }
            return false;
        }

        // This failure goes through onUiWasNeverShown instead of the error-type callback.
        if (coreProvider.wasUiNeverShown()) {
            Logger.e(TAG, "Failed to start video call. Ui was never shown! It needs to shown at least once.");
            if(startVideoCallRequest.startVideoCallExceptionCallback != null){
                startVideoCallRequest.startVideoCallExceptionCallback.onUiWasNeverShown();
            }
            return false;
        }

        // Reads the bridge's current call state synchronously; any call it reports as active
        // blocks a new video call.
        if (callModuleBridge.get().isCallActiveValue()) {
            if (startVideoCallRequest.startVideoCallExceptionCallback != null) {
                startVideoCallRequest.startVideoCallExceptionCallback.onFailedToStartVideoCall(StartVideoCallErrorType.CALL_ALREADY_ACTIVE, "A call is already active");
            }
            return false;
        }

        return true;
    }

    /**
     * Mirrors checkCanStartVideoCallRequest check for check, with the audio error types and
     * callback.
     */
    @Override
    public boolean checkCanStartAudioCallRequest(ConversationRequests.StartAudioCallRequest startAudioCallRequest) {
        if (coreProvider.isDeInitialized()) {
            if (startAudioCallRequest.startAudioCallExceptionCallback != null) {
                startAudioCallRequest.startAudioCallExceptionCallback.onFailedToStartAudioCall(StartAudioCallErrorType.RALDEREL_CLIENT_NOT_INITIALIZED, "Ralderel is not initialized");
            }
            return false;
        }

        if (!callModuleBridge.isPresent()) {
            if (startAudioCallRequest.startAudioCallExceptionCallback != null) {
                startAudioCallRequest.startAudioCallExceptionCallback.onFailedToStartAudioCall(StartAudioCallErrorType.CALL_MODULE_NOT_REGISTERED, "RalderelCallModule is not registered");
            }
            return false;
        }

        if (coreProvider.wasUiNeverShown()) {
            Logger.e(TAG, "Failed to start video call. Ui was never shown! The Ralderel UI needs to be attached at least once to a view and made visible.");
            if(startAudioCallRequest.startAudioCallExceptionCallback != null){
                startAudioCallRequest.startAudioCallExceptionCallback.onUiWasNeverShown();
            }
            return false;
        }

        if (callModuleBridge.get().isCallActiveValue()) {
            if (startAudioCallRequest.startAudioCallExceptionCallback != null) {
                startAudioCallRequest.startAudioCallExceptionCallback.onFailedToStartAudioCall(StartAudioCallErrorType.CALL_ALREADY_ACTIVE, "A call is already active");
            }
            return false;
        }

        return true;
    }

    /**
     * Checks run in order: deinitialized, module registered, session already active, co-browsing
     * layer found; starting needs getMobileCoBrowsingLayerId to find an activating or active layer
     * owned by this client, and null ends as CO_BROWSING_NOT_CONFIGURED.
     */
    @Override
    public boolean checkCanStartMobileCoBrowsingRequest(ConversationRequests.StartMobileCoBrowsingRequest startMobileCoBrowsingRequest) {
        if (coreProvider.isDeInitialized()) {
            if (startMobileCoBrowsingRequest.mobileCoBrowsingExceptionCallback != null) {
                startMobileCoBrowsingRequest.mobileCoBrowsingExceptionCallback.actionExecutionFailed(MobileCoBrowsingErrorType.RALDEREL_CLIENT_NOT_INITIALIZED,
                        "Ralderel is not initialized");
            }
            return false;
        }

        if (!coBrowsingModuleBridge.isPresent()) {
            if (startMobileCoBrowsingRequest.mobileCoBrowsingExceptionCallback != null) {
                startMobileCoBrowsingRequest.mobileCoBrowsingExceptionCallback.actionExecutionFailed(MobileCoBrowsingErrorType.CO_BROWSING_NOT_REGISTERED,
                        "RalderelCoBrowsingModule is not registered");
            }
            return false;
        }

        // A session the bridge already reports active rejects the start request.
        if (coBrowsingModuleBridge.get().isMobileCoBrowsingActiveValue()) {
            if (startMobileCoBrowsingRequest.mobileCoBrowsingExceptionCallback != null) {
                startMobileCoBrowsingRequest.mobileCoBrowsingExceptionCallback.actionExecutionFailed(MobileCoBrowsingErrorType.CO_BROWSING_NOT_ACTIVE,
                        "A co-browsing session is already in progress");
            }
            return false;
        }

        final String mobileCoBrowsingLayerId = getMobileCoBrowsingLayerId();
        if (mobileCoBrowsingLayerId == null) {
            if (startMobileCoBrowsingRequest.mobileCoBrowsingExceptionCallback != null) {
                startMobileCoBrowsingRequest.mobileCoBrowsingExceptionCallback.actionExecutionFailed(MobileCoBrowsingErrorType.CO_BROWSING_NOT_CONFIGURED,
                        "Unable to locate co-browsing layer. Check permissions to start co-browsing");
            }
            return false;
        }

        return true;
    }

    /**
     * Unlike the start checks, one case here returns false yet reports success.
     */
    @Override
    public boolean checkCanStopMobileCoBrowsingRequest(ConversationRequests.StopMobileCoBrowsingRequest stopMobileCoBrowsingRequest) {
        if (coreProvider.isDeInitialized()) {
            if (stopMobileCoBrowsingRequest.stopMobileCoBrowsingExceptionCallback != null) {
                stopMobileCoBrowsingRequest.stopMobileCoBrowsingExceptionCallback.actionExecutionFailed(MobileCoBrowsingErrorType.RALDEREL_CLIENT_NOT_INITIALIZED,
                        "Ralderel is not initialized");
            }
            return false;
        }

        if (!coBrowsingModuleBridge.isPresent()) {
            if (stopMobileCoBrowsingRequest.stopMobileCoBrowsingExceptionCallback != null) {
                stopMobileCoBrowsingRequest.stopMobileCoBrowsingExceptionCallback.actionExecutionFailed(MobileCoBrowsingErrorType.CO_BROWSING_NOT_REGISTERED,
                        "RalderelCoBrowsingModule is not registered");
            }
            return false;
        }

        // Stopping while the bridge reports no active session counts as done: success gets null
        // and false keeps the handler from calling stopLayer.
        if (!coBrowsingModuleBridge.get().isMobileCoBrowsingActiveValue()) {
            OptionalHelper.callIfPresent(stopMobileCoBrowsingRequest.success, null);
            return false;
        }

        final String mobileCoBrowsingLayerId = getMobileCoBrowsingLayerId();
        if (mobileCoBrowsingLayerId == null) {
            if (stopMobileCoBrowsingRequest.stopMobileCoBrowsingExceptionCallback != null) {
                stopMobileCoBrowsingRequest.stopMobileCoBrowsingExceptionCallback.actionExecutionFailed(MobileCoBrowsingErrorType.CO_BROWSING_NOT_CONFIGURED,
                        "Unable to locate co-browsing layer");
            }
            return false;
        }

        return true;
    }

    @Override
    public void maintainConversationOnStopMobileCoBrowsing(Conversation conversation) {
        // Reaches the API only for requests that passed checkCanStopMobileCoBrowsingRequest, and
        // does not open the conversation first as the start handlers do.
        conversationResources.add(conversation.onStopMobileCoBrowsing()
                .filter(this::checkCanStopMobileCoBrowsingRequest)
                .subscribe(request -> {
                            // Layer id looked up again here, not carried over from the filter.
                            coreProvider.getConversationApiModule().stopLayer(
                                    getMobileCoBrowsingLayerId(),
                                    result -> {
                                        OptionalHelper.callIfPresent(request.success, result);
                                        conversation.emitMobileCoBrowsingActive(false);
                                    }, (type, details) -> {
                                        Logger.e(TAG, "Failed to start a video call.", " ConversationId: ",
                                                conversation.getId(), "; Error: ", type, "; Details: ", details);
                                        if (request.stopMobileCoBrowsingExceptionCallback != null) {
                                            // Same mapping as the start handler:
                                            // UNEXPECTED_EXECUTION_ERROR stays unexpected, any
                                            // other StopLayerErrorType becomes FATAL_ERROR.
                                            request.stopMobileCoBrowsingExceptionCallback.actionExecutionFailed(type ==
                                                            StopLayerErrorType.UNEXPECTED_EXECUTION_ERROR
                                                            ? MobileCoBrowsingErrorType.UNEXPECTED_EXECUTION_ERROR : MobileCoBrowsingErrorType.FATAL_ERROR,
                                                    details);
                                        }
                                    });
                        },
                        error -> Logger.d(TAG, "error mantaining OnStopMobileCoBrowsing", ": ", error.getMessage())));
    }

    /**
     * First stage of the start handlers: on success it reads the cached conversation for
     * conversationId under the monitor, makes it the open one and calls success with null,
     * emitting no open-changed flag on any conversation; failures go straight to the given
     * callback.
     */
    @Override
    public void openConversation(String conversationId, SuccessVoidCallback success, IConversationInteractionFailedCallback<OpenConversationErrorType> openConversationExceptionCallback) {
        coreProvider.getConversationApiModule().openConversation(conversationId, (data) -> {
            final Conversation openedConversation;
            synchronized (this) {
                openedConversation = conversations.get(conversationId);
            }
            openConversation$.onNext(Optional.of(openedConversation));
            success.onSuccess(null);
        }, openConversationExceptionCallback);
    }


    /**
     * Get the layerId of the active mobile co-browsing layer owned by this client
     *
     * @return layerId or null if there is no such layer
     */
    @Override
    public String getMobileCoBrowsingLayerId() {
        // Returns the id of the first layer info that is mobile co-browsing, activating or active,
        // and owned by this client; with no such layer the result is null.
        return coreProvider.getConversationApiModule().getLayerInfos().stream()
                .filter(layer -> layer.type == ELayerType.MOBILE_COBROWSING && layer.state.isActivatingOrActive() && layer.myLayer)
                .findFirst()
                .map(layer -> layer.id)
                .orElse(null);
    }

    @Override
    public void destroy() {
        // Global subscription first, then per-conversation ones, so no handler is left to react
        // while the cache is cleared and the subject completed.
        this.globalResources.dispose();
        this.conversationResources.dispose();
        synchronized (this) {
            conversations.clear();
        }
        // After onComplete the subject's getValue returns null and later onNext calls are ignored,
        // so the Optional-based reads in this class expect destroy to be the last call.
        openConversation$.onComplete();
    }

    @Override
    public RalderelConversation getOpenConversationValue() {
        // Unwraps the Optional, giving null when nothing is open.
        return openConversation$.getValue().orElse(null);
    }

    @Override
    public void clearOpenConversation() {
        // clear disposes every per-conversation subscription but, unlike dispose, leaves the
        // composite accepting new ones, which getOrCreateConversation needs for the next
        // instances.
        conversationResources.clear();
        // Every cached conversation has just lost its handlers, so all leave the cache and a later
        // getOrCreateConversation builds and wires a fresh instance.
        synchronized (this) {
            conversations.clear();
        }
        // The conversation open before clearing is told it closed before the subject is emptied;
        // requireNonNull throws if destroy has already completed the subject.
        Objects.requireNonNull(openConversation$.getValue()).ifPresent(value -> {
            ((Conversation) value).emitOnConversationOpenChanged(false);
        });
        openConversation$.onNext(Optional.empty());
    }

    @Override
    public void addResource(Disposable resource) {
        // Tied to the per-conversation lifetime: disposed by clearOpenConversation as well as by
        // destroy.
        conversationResources.add(resource);
    }

    @Override
    public boolean isAlreadyOpen(final String id) {
        // Compares by id with Objects.equals; false when nothing is open.
        return getOpenConversationValue() != null && Objects.equals(id, getOpenConversationValue().getId());
    }

    @Override
    public Observable<Optional<RalderelConversation>> onOpenConversationChanged() {
        // Returned as the subject itself, so each new subscriber first receives the current
        // Optional, then every later change.
        return openConversation$;
    }

}
