/*
 * Bridges call actions coming from a web page to a native call provider and sends each result back
 * as a response tied to the action's callId. The init block subscribes to the action stream and
 * picks a provider on InitSession or InitLiveKitSession. Other actions then run against that
 * provider, and provider data is applied to the call UI and the participant list on the main
 * thread. Responses and emitted events go through onSessionEvent, which observeEvents merges with
 * every provider's own events. Person info and active person ids keep the participant list
 * current, the proximity wake lock follows the audio route, and destroy ends every subscription.
 */
package com.ralderel.sdk.core.internal.call.session

import android.content.Context
import android.os.PowerManager
import android.view.ViewGroup
import com.ralderel.sdk.core.internal.call.CallProvider
import com.ralderel.sdk.core.internal.call.CallProvider.CallProviderData
import com.ralderel.sdk.core.internal.call.CallSessionApi
import com.ralderel.sdk.core.internal.call.CallSessionApi.CallSessionAction
import com.ralderel.sdk.core.internal.call.bridge.BridgeEvent
import com.ralderel.sdk.core.internal.call.model.CallParticipant
import com.ralderel.sdk.core.internal.call.model.CallUiProperties
import com.ralderel.sdk.core.internal.call.model.EAudioOutputDevice
import com.ralderel.sdk.core.internal.call.model.MobileCallStream
import com.ralderel.sdk.core.internal.call.model.NoCallSessionPresentException
import com.ralderel.sdk.core.internal.call.model.RemoteCallParticipant
import com.ralderel.sdk.core.internal.call.ui.CallUi
import com.ralderel.sdk.core.internal.call.ui.CallUiApi
import com.ralderel.sdk.core.internal.model.ParticipantInfo
import com.ralderel.sdk.core.internal.observable.ApiObservable
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.ObservableListSubscriber
import com.ralderel.sdk.core.internal.utils.RalderelWakeLockHelper
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import org.json.JSONArray

/**
 * Only the action, person info and active id streams passed in here drive this class; the
 * container is handed to each CallUi that setCallUi creates.
 */
internal class CallSession(
    private val applicationContext: Context,
    private val container: ViewGroup,
    private var callUiProperties: CallUiProperties,
    private val callProviders: List<CallProvider>,
    callSessionActionObservable: Observable<CallSessionAction>,
    personInfoList: Observable<List<ParticipantInfo>>,
    activeCallPersonIds: BehaviorSubject<List<String>>
) : CallSessionApi {

    /**
     * Tag passed to every Logger call in this class.
     */
    private val LOG_TAG = "CallSessionApi"
    /**
     * Carries every response and session event this class produces. A PublishSubject does not
     * replay, so events sent before observeEvents is subscribed are lost.
     */
    private val onSessionEvent = PublishSubject.create<BridgeEvent>()
    /**
     * Starts false. The only other use in this class is completing it in destroy.
     */
    var callUiVisibility = BehaviorSubject.createDefault(false)
    /**
     * Set to true once initSession or createRoom succeeds and to false once a disconnect
     * completes. The init block reacts to changes after the first value, and isCallActive and
     * isCallActiveValue read it.
     */
    val callActiveObservable = BehaviorSubject.createDefault(false)
    /**
     * Reassigning this field does not move the init block's subscription, which was made to the
     * subject passed at construction. InitLiveKitSession reads whatever the field holds at that
     * moment.
     */
    var activeCallPersonIds = activeCallPersonIds

    /**
     * Starts with an empty list, so the value!! reads in observableListSubscriber always find a
     * list. setCallUi hands this subject to the UI.
     */
    private val onRemoteCallParticipantChange = BehaviorSubject.createDefault<List<RemoteCallParticipant>>(ArrayList())
    /**
     * Replaced whole on each personInfoList emission. The add callback looks ids up here.
     */
    private var participantInfo: List<ParticipantInfo> = ArrayList()

    /**
     * Set by configWakeLock, which the init block calls first, so it is ready before any action is
     * handled.
     */
    private lateinit var powerManager: PowerManager

    /**
     * Both acquire and release go through setProximitySensor, which checks isHeld first, so
     * repeated calls do not stack.
     */
    lateinit var proximityWakeLock: PowerManager.WakeLock

    /**
     * Null until an init succeeds and null again right after a disconnect. Every use goes through
     * ?., so UI work requested while it is null is skipped.
     */
    private var callUi: CallUiApi? = null

    /**
     * Holds the subscriptions that live as long as the session object. Only destroy clears it.
     */
    val callSessionCompositeDisposable = CompositeDisposable()

    /**
     * Must be set by InitSession or InitLiveKitSession before any other action touches it; reading
     * an unset lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var callProvider: CallProvider

    /**
     * Holds per-call work: provider calls and the provider data subscription. It is cleared when a
     * disconnect completes and again in destroy.
     */
    val completableDisposable = CompositeDisposable()

    /**
     * Fed with id lists through accept. The second lambda gets an added id and the third a removed
     * id; both copy the subject's current list, change the copy and push it back.
     */
    val observableListSubscriber = ObservableListSubscriber<String, List<String>>(
        { it },
        { original, addedItem ->
            val list = onRemoteCallParticipantChange.value!!.toMutableList()
            // The added id needs an entry in participantInfo, because first throws
            // NoSuchElementException when none matches. Person info must therefore arrive before
            // the ids that refer to it.
            val info = participantInfo.first { it.id == addedItem }
            // The participant is built from the id and its matching info, so info.id is what the
            // removal filter compares.
            list.add(CallParticipant(info.id, info))
            onRemoteCallParticipantChange.onNext(list)
        },
        { removedItem ->
            val list = onRemoteCallParticipantChange.value!!.toMutableList()
            // Removes every participant whose info.id equals the removed id. Removing ["b"] from
            // the participants a and b leaves only a.
            onRemoteCallParticipantChange.onNext(list.filter { it.info.id != removedItem })
        }
    )

    /**
     * configWakeLock runs before the subscriptions because actions and destroy call
     * setProximitySensor, which reads the lateinit wake lock.
     */
    init {
        configWakeLock()

        callSessionCompositeDisposable.addAll(
            callSessionActionObservable.subscribe { callSessionEvent ->
                Logger.d(LOG_TAG, " CallSessionEvent: $callSessionEvent")
                // Each branch answers with the action's callId, so the page can match a reply to
                // its request.
                when (callSessionEvent) {
                    is CallSessionAction.AdjustPublisherContainerPosition -> {
                        // With no call UI yet, the request gets no reply at all.
                        callUi?.let {
                            completableDisposable.add(
                                it.updatePublisher(
                                    callSessionEvent.x,
                                    callSessionEvent.y,
                                    callSessionEvent.width,
                                    callSessionEvent.height
                                ).subscribe(
                                    {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.EmptyResponse(
                                                callSessionEvent.callId
                                            )
                                        )
                                    }, {
                                        // Every failure is logged, but only a WebViewApiException
                                        // is sent back to the page; other errors leave the request
                                        // unanswered.
                                        Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                        if (it is WebViewApiException) {
                                            onSessionEvent.onNext(
                                                BridgeEvent.ResponseEvent.ExceptionResponse(
                                                    callSessionEvent.callId,
                                                    it
                                                )
                                            )
                                        }
                                    }
                                )
                            )
                        }
                    }
                    is CallSessionAction.AdjustSubscriberContainerPosition -> {
                        // Same shape as the publisher branch, applied to the participant container
                        // bounds.
                        callUi?.let {
                            completableDisposable.add(
                                it.updateParticipantContainerBounds(
                                    callSessionEvent.x,
                                    callSessionEvent.y,
                                    callSessionEvent.width,
                                    callSessionEvent.height
                                ).subscribe(
                                    {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.EmptyResponse(
                                                callSessionEvent.callId
                                            )
                                        )
                                    },
                                    {
                                        Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                        if (it is WebViewApiException) {
                                            onSessionEvent.onNext(
                                                BridgeEvent.ResponseEvent.ExceptionResponse(
                                                    callSessionEvent.callId,
                                                    it
                                                )
                                            )
                                        }
                                    }
                                )
                            )
                        }
                    }
                    is CallSessionAction.ChangeBackground -> {
                        // Answered at once with an empty response; nothing else is done for this
                        // action.
                        onSessionEvent.onNext(BridgeEvent.ResponseEvent.EmptyResponse(callSessionEvent.callId))
                    }
                    is CallSessionAction.ChangeAudioOutput -> {
                        // The provider result holds either an output device or an error. The
                        // device's name is returned as a string response.
                        completableDisposable.add(
                            callProvider.changeAudioOutput(callSessionEvent).subscribe({ changeAudioOutputResponse ->
                                if (changeAudioOutputResponse.outputDevice != null) {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.StringResponse(
                                            callSessionEvent.callId,
                                            changeAudioOutputResponse.outputDevice!!.name
                                        )
                                    )
                                    // The proximity lock is held for every device except SPEAKER
                                    // and released for SPEAKER, so the screen only turns off near
                                    // the face when audio is not on the loudspeaker.
                                    setProximitySensor(changeAudioOutputResponse.outputDevice != EAudioOutputDevice.SPEAKER)
                                } else {
                                    // A result with neither a device nor an error sends nothing.
                                    changeAudioOutputResponse.error?.let {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.ExceptionResponse(
                                                callSessionEvent.callId,
                                                it
                                            )
                                        )
                                    }
                                }
                            }, {
                                Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                if (it is WebViewApiException) {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.ExceptionResponse(
                                            callSessionEvent.callId,
                                            it
                                        )
                                    )
                                }
                            })
                        )
                    }
                    is CallSessionAction.ConnectToSession -> {
                        // Connecting needs callProvider to be set by an earlier init action.
                        completableDisposable.add(
                            callProvider.connectToSession(callSessionEvent).subscribe({
                                onSessionEvent.onNext(BridgeEvent.ResponseEvent.EmptyResponse(callSessionEvent.callId))
                            }, {
                                Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                if (it is WebViewApiException) {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.ExceptionResponse(
                                            callSessionEvent.callId,
                                            it
                                        )
                                    )
                                }
                            })
                        )
                    }
                    is CallSessionAction.CycleVideo -> {
                        // When no call session is running, checkSessionNotPresent has already
                        // replied with NoCallSessionPresentException, so the provider is not
                        // called.
                        if (!checkSessionNotPresent(callSessionEvent.callId)) {
                            completableDisposable.add(
                                callProvider.cycleVideo(callSessionEvent).subscribe(
                                    {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.EmptyResponse(
                                                callSessionEvent.callId
                                            )
                                        )
                                    },
                                    {
                                        Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                        // Unlike the other branches, every error is sent back; one
                                        // that is not a WebViewApiException is first wrapped in
                                        // one.
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.ExceptionResponse(
                                                callSessionEvent.callId,
                                                it as? WebViewApiException ?: WebViewApiException(it)
                                            )
                                        )
                                    }
                                )
                            )
                        }
                    }
                    is CallSessionAction.DisconnectFromSession -> {
                        // Local teardown runs at once, before the provider confirms the
                        // disconnect: the UI is cleared, the wake lock released and the
                        // participant list emptied.
                        callUi?.clear()
                        setProximitySensor(false)
                        // Emptying the subject first means a later removal callback finds nothing
                        // left to filter.
                        onRemoteCallParticipantChange.onNext(emptyList())
                        // Feeds an empty id list, so that later id lists are compared against
                        // nothing.
                        observableListSubscriber.accept(emptyList())
                        completableDisposable.add(
                            callProvider.disconnectFromSession()
                                .subscribe({
                                    // On success the page gets the SessionDisconnected event
                                    // before the response to its request.
                                    onSessionEvent.onNext(BridgeEvent.EmitEvent.SessionEvent.SessionDisconnected)
                                    onSessionEvent.onNext(BridgeEvent.ResponseEvent.EmptyResponse(callSessionEvent.callId))
                                    // Pushing false here lets the init block's call-state
                                    // subscriber remove the wake lock kept by the wake lock
                                    // helper.
                                    callActiveObservable.onNext(false)

                                    // Disposes every per-call subscription, including the provider
                                    // data stream that an init action started. That ends the data
                                    // flow until the next init.
                                    completableDisposable.clear()
                                }, {
                                    Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                    if (it is WebViewApiException) {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.ExceptionResponse(
                                                callSessionEvent.callId,
                                                it
                                            )
                                        )
                                    }
                                })
                        )

                        // Set right after the disconnect is subscribed, so later UI actions are
                        // skipped even while the provider is still disconnecting.
                        callUi = null
                    }
                    is CallSessionAction.InitSession -> {
                        // The first Vonage provider in the list is used. If there is none, the
                        // page is answered with the exception.
                        val vonage = callProviders.filterIsInstance<CallProvider.Vonage>().firstOrNull() ?: return@subscribe onSessionEvent.onNext(
                            BridgeEvent.ResponseEvent.ExceptionResponse(callSessionEvent.callId, WebViewApiException("Mobile CallProvider is not present"))
                        )
                        // Stored before the data subscription below so that later actions in the
                        // session use this provider.
                        callProvider = vonage

                        // observeOn moves provider data to the main thread, because
                        // handleProviderData adds and removes views in the call UI. Disconnect
                        // ends this subscription with the session's other operations.
                        completableDisposable.add(callProvider.observeCallProviderData()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ data ->
                                handleProviderData(data)
                            }, { throwable ->
                                Logger.e(LOG_TAG, "Error data from CallProvider", throwable)
                            })
                        )
                        // On success the UI is created, the call is marked active and only then is
                        // the page answered, so follow-up position actions find a UI.
                        completableDisposable.add(
                            vonage.initSession(callSessionEvent).subscribe({
                                setCallUi()
                                callActiveObservable.onNext(true)
                                onSessionEvent.onNext(BridgeEvent.ResponseEvent.EmptyResponse(callSessionEvent.callId))
                            }, {
                                Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                if (it is WebViewApiException) {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.ExceptionResponse(
                                            callSessionEvent.callId,
                                            it
                                        )
                                    )
                                }
                            })
                        )
                    }
                    is CallSessionAction.InitPublisher -> {
                        // Runs against whichever provider the last init action chose.
                        completableDisposable.add(callProvider.initPublisher(callSessionEvent)
                            .subscribe({
                                onSessionEvent.onNext(BridgeEvent.ResponseEvent.EmptyResponse(callSessionEvent.callId))
                                // A publisher without video is treated as an audio call and holds
                                // the proximity lock, but only once a call UI exists.
                                if (!callSessionEvent.publishVideo && callUi != null) {
                                    setProximitySensor(true)
                                }
                            }, {
                                Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                if (it is WebViewApiException) {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.ExceptionResponse(
                                            callSessionEvent.callId,
                                            it
                                        )
                                    )
                                }
                            })
                        )
                    }
                    is CallSessionAction.PublishAudio -> {
                        // The publish flag is passed straight to the provider; the reply does not
                        // carry any state back.
                        completableDisposable.add(
                            callProvider.publishAudio(callSessionEvent.publish).subscribe(
                                {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.EmptyResponse(
                                            callSessionEvent.callId
                                        )
                                    )
                                },
                                {
                                    Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                    if (it is WebViewApiException) {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.ExceptionResponse(
                                                callSessionEvent.callId,
                                                it
                                            )
                                        )
                                    }
                                }
                            )
                        )
                    }
                    is CallSessionAction.PublishLocalStreamToSession -> {
                        // Works only when callProvider holds a CallProvider.Vonage, as InitSession
                        // sets it; otherwise the cast throws ClassCastException.
                        completableDisposable.add(
                            (callProvider as CallProvider.Vonage).publishLocalSessionParticipant().subscribe(
                                {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.EmptyResponse(
                                            callSessionEvent.callId
                                        )
                                    )
                                },
                                {
                                    Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                    if (it is WebViewApiException) {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.ExceptionResponse(
                                                callSessionEvent.callId,
                                                it
                                            )
                                        )
                                    }
                                }
                            )
                        )
                    }
                    is CallSessionAction.PublishVideo -> {
                        // Same as the audio branch, applied to the video flag.
                        completableDisposable.add(
                            callProvider.publishVideo(callSessionEvent.publish).subscribe(
                                {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.EmptyResponse(
                                            callSessionEvent.callId
                                        )
                                    )
                                },
                                {
                                    Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                    if (it is WebViewApiException) {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.ExceptionResponse(
                                                callSessionEvent.callId,
                                                it
                                            )
                                        )
                                    }
                                }
                            )
                        )
                    }
                    is CallSessionAction.SubscribeToStream -> {
                        // The provider is addressed by stream id only; person matching happens
                        // later, when StreamSubReceived data arrives.
                        completableDisposable.add(
                            callProvider.subscribeToStream(callSessionEvent.streamId).subscribe(
                                { result ->
                                    // A failed subscription carries its error in the result.
                                    val error = (result as? CallProvider.CallProviderActionResult.VoidResult)?.error
                                    // Exactly one reply is sent: an exception response when the
                                    // result carries an error, otherwise an empty response.
                                    onSessionEvent.onNext(
                                        if (error != null) BridgeEvent.ResponseEvent.ExceptionResponse(callSessionEvent.callId, error)
                                        else BridgeEvent.ResponseEvent.EmptyResponse(
                                            callSessionEvent.callId
                                        )
                                    )
                                },
                                {
                                    Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                    if (it is WebViewApiException) {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.ExceptionResponse(
                                                callSessionEvent.callId,
                                                it
                                            )
                                        )
                                    }
                                }
                            )
                        )
                    }
                    is CallSessionAction.SubscriberSnapshots -> {
                        // The session check runs only after the snapshot data arrives, so a
                        // session that ended in the meantime is answered with
                        // NoCallSessionPresentException instead of data.
                        completableDisposable.add(
                            callProvider.getSnapshotData().subscribe(
                                { response ->
                                    if (!checkSessionNotPresent(callSessionEvent.callId)) {
                                        // The single object from toJson is wrapped in a
                                        // one-element JSONArray. With no data, nothing is built
                                        // and no array response is sent.
                                        val jsonArrayResponse = response.data?.let { JSONArray().put(it.toJson()) }
                                        jsonArrayResponse?.let {
                                            onSessionEvent.onNext(
                                                BridgeEvent.ResponseEvent.JsonArrayResponse(
                                                    callSessionEvent.callId,
                                                    it
                                                )
                                            )
                                        }
                                        // The error is checked separately from the data, so a
                                        // response holding both sends two replies with the same
                                        // callId.
                                        response.error?.let {
                                            onSessionEvent.onNext(
                                                BridgeEvent.ResponseEvent.ExceptionResponse(
                                                    callSessionEvent.callId,
                                                    it
                                                )
                                            )
                                        }
                                    }
                                },
                                {
                                    Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                    if (it is WebViewApiException) {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.ExceptionResponse(
                                                callSessionEvent.callId,
                                                it
                                            )
                                        )
                                    }
                                }
                            )
                        )
                    }
                    is CallSessionAction.UnpublishLocalStreamFromSession -> {
                        // The session check runs before the cast and the provider call. The cast
                        // needs a CallProvider.Vonage provider, as in the publish branch.
                        if (!checkSessionNotPresent(callSessionEvent.callId)) {
                            completableDisposable.add(
                                (callProvider as CallProvider.Vonage).unpublishLocalStreamFromSession().subscribe(
                                    {
                                        onSessionEvent.onNext(
                                            BridgeEvent.ResponseEvent.EmptyResponse(
                                                callSessionEvent.callId
                                            )
                                        )
                                    },
                                    {
                                        Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                        if (it is WebViewApiException) {
                                            onSessionEvent.onNext(
                                                BridgeEvent.ResponseEvent.ExceptionResponse(
                                                    callSessionEvent.callId,
                                                    it
                                                )
                                            )
                                        }
                                    }
                                )
                            )
                        }
                    }
                    is CallSessionAction.InitLiveKitSession -> {
                        // The first CallProvider.LiveKit in the list is used. If there is none,
                        // the page is answered with the exception and nothing else happens.
                        callProvider = callProviders.filterIsInstance<CallProvider.LiveKit>().firstOrNull()
                            ?: return@subscribe onSessionEvent.onNext(
                                BridgeEvent.ResponseEvent.ExceptionResponse(callSessionEvent.callId, WebViewApiException("Mobile CallProvider is not present"))
                            )

                        // Provider data is moved to the main thread before it touches the UI. This
                        // subscription is cleared with the other per-call work on disconnect.
                        completableDisposable.add(callProvider.observeCallProviderData()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ data ->
                                observableListSubscriber.accept(
                                    this.activeCallPersonIds.value ?: emptyList()
                                )
                                handleProviderData(data)
                            }, { throwable ->
                                Logger.e(LOG_TAG, "Error data from CallProvider", throwable)
                            })
                        )

                        // The cast holds because callProvider was just set to a
                        // CallProvider.LiveKit above.
                        completableDisposable.add(
                            (callProvider as CallProvider.LiveKit).createRoom(callSessionEvent).subscribe({
                                // On success the UI is created and the call marked active, but
                                // this branch sends no reply from here.
                                setCallUi()
                                callActiveObservable.onNext(true)
                            }, {
                                Logger.e(LOG_TAG, callSessionEvent::class.java.simpleName, it)
                                if (it is WebViewApiException) {
                                    onSessionEvent.onNext(
                                        BridgeEvent.ResponseEvent.ExceptionResponse(
                                            callSessionEvent.callId,
                                            it
                                        )
                                    )
                                }
                            })
                        )

                        // The page is answered at once, without waiting for createRoom. The UI and
                        // the active state follow later, when createRoom succeeds.
                        onSessionEvent.onNext(BridgeEvent.ResponseEvent.EmptyResponse(callSessionEvent.callId))
                    }
                }
            }
        )

        // These subscriptions live until destroy and do not depend on which provider is chosen.
        callSessionCompositeDisposable.addAll(
            // Observe person data from App
            personInfoList.subscribe { participantList ->
                participantInfo = participantList
            },
            // Observe active call person ids
            this.activeCallPersonIds.subscribe({ idList ->
                observableListSubscriber.accept(idList ?: emptyList())
            }, {
                // Only the error's cause and message are logged, not its stack trace.
                Logger.e(LOG_TAG, "activeCallPersonIds list error: ${it.cause}: ${it.message}")
            }),
            // call is active
            callActiveObservable
                .skip(1)
                .subscribe({ callActive ->
                    if (callActive) {
                        // A call turning active clears the pending call action held by
                        // ApiObservable.
                        ApiObservable.clearCallAction()
                    } else {
                        // A call turning inactive removes the wake lock held through the helper.
                        // This is separate from proximityWakeLock.
                        RalderelWakeLockHelper.getInstance().removeWakeLock(ApplicationProviderUtil.getApplicationStateProvider())
                    }
                }, {
                    Logger.e(LOG_TAG, "error observing call state", it)
                })
        )
    }

    /**
     * Creates the lock but does not acquire it; setProximitySensor decides when it is held.
     */
    private fun configWakeLock() {
        powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while the proximity sensor reports
        // something near, and ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "RalderelCallApiModule:ProximityWakeLock")
    }

    /**
     * Idempotent: isHeld is checked before each change, so repeated calls with the same value do
     * nothing.
     */
    fun setProximitySensor(active: Boolean) {
        Logger.d(LOG_TAG, "setProximitySensor, sensor: $active")
        if (!active) {
            if (proximityWakeLock.isHeld) {
                proximityWakeLock.release()
            }
        } else {
            if (!proximityWakeLock.isHeld) {
                // The timeout is in milliseconds, so 600000 lets the system release the lock after
                // ten minutes even if nothing releases it.
                proximityWakeLock.acquire(600000)
            }
        }
    }

    /**
     * Runs on the main thread through the observeOn in both init branches. UI calls use ?., so
     * data that arrives before setCallUi changes only the participant list.
     */
    private fun handleProviderData(providerData: CallProviderData) {
        when (providerData) {
            is CallProviderData.PublisherCreated -> {
                // The publisher view is added only when a UI exists; there is no later retry.
                callUi?.addPublisher(providerData.callPublisher)
            }
            is CallProviderData.StreamDropped -> {
                // Removes the person's view, then tells the page that the stream id was dropped.
                // The stream is sent with two false flags.
                callUi?.removeParticipant(providerData.personId)
                onSessionEvent.onNext(
                    BridgeEvent.EmitEvent.RemoteStreamEvent.Dropped(
                        MobileCallStream(
                            providerData.streamId,
                            false,
                            false
                        )
                    )
                )
            }
            is CallProviderData.StreamReceived -> {
                // Passed to the page unchanged; the page answers with SubscribeToStream if it
                // wants the stream.
                onSessionEvent.onNext(BridgeEvent.EmitEvent.RemoteStreamEvent.Received(providerData.mobileCallStream))
            }
            is CallProviderData.StreamSubReceived -> {
                // Only a participant already in the list is updated, matched by personId. Data for
                // an unknown person is ignored.
                getRemoteCallParticipants().firstOrNull { it.personId == providerData.personId }?.let {
                    // A null view keeps the participant's current view.
                    providerData.view?.let { textureView ->
                        it.setView(textureView)
                    }
                    it.setHasAudio(providerData.hasAudio)
                    it.setHasVideo(providerData.hasVideo)
                    // Stores the stream id so the participant can be tied to its stream.
                    it.streamId = providerData.streamId
                }
            }
            is CallProviderData.StreamStateAudioChanged -> {
                // The audio flag is updated in place on the matching participant; the list subject
                // does not emit again.
                Logger.d(LOG_TAG, "StreamStateAudioChanged: ${providerData.hasAudio} for person: ${providerData.personId}")
                getRemoteCallParticipants().firstOrNull { it.personId == providerData.personId }?.let {
                    it.setHasAudio(providerData.hasAudio)
                }
            }
            is CallProviderData.StreamStateVideoChanged -> {
                // Same as the audio case, applied to the video flag.
                Logger.d(LOG_TAG, "StreamStateVideoChanged: ${providerData.hasVideo} for person: ${providerData.personId}")
                getRemoteCallParticipants().firstOrNull { it.personId == providerData.personId }?.let {
                    it.setHasVideo(providerData.hasVideo)
                }
            }
            is CallProviderData.StreamStateAudioLevelReceived -> {
                // The participant gets the whole audio level observable rather than a single
                // level.
                Logger.d(LOG_TAG, "StreamStateAudioLevelReceived for person: ${providerData.personId}")
                getRemoteCallParticipants().firstOrNull { it.personId == providerData.personId }?.let {
                    it.setAudioLevelObservable(providerData.audioLevelObservable)
                }
            }
        }
    }

    /**
     * The fallback only matters after the subject has no value; it is created with an empty list.
     */
    private fun getRemoteCallParticipants() = onRemoteCallParticipantChange.value ?: emptyList()

    /**
     * Order matters: the UI is cleared and the wake lock released first, then the subjects
     * complete so their subscribers see the end. Only after that are all subscriptions disposed.
     */
    override fun destroy() {
        callUi?.clear()
        setProximitySensor(false)
        // Once completed, these subjects ignore later onNext calls, and callActiveObservable's
        // value turns null.
        callUiVisibility.onComplete()
        callActiveObservable.onComplete()
        callSessionCompositeDisposable.clear()
        completableDisposable.clear()
    }

    /**
     * Only stored. The next setCallUi uses it; a CallUi that already exists keeps the old
     * properties.
     */
    override fun updateCallUiProperties(callUiProperties: CallUiProperties) {
        this.callUiProperties = callUiProperties
    }

    /**
     * Returns true after it has already replied with NoCallSessionPresentException, so callers
     * only need to skip their work. Needs callProvider to be set.
     */
    private fun checkSessionNotPresent(callId: String): Boolean {
        if (!callProvider.isCallSessionRunning()) {
            onSessionEvent.onNext(
                BridgeEvent.ResponseEvent.ExceptionResponse(
                    callId,
                    NoCallSessionPresentException()
                )
            )
            return true
        }
        return false
    }

    /**
     * Every provider in the list contributes events, not only the chosen one. Their events are
     * cast to BridgeEvent and merged with this session's own responses and events.
     */
    override fun observeEvents(): Observable<BridgeEvent> {
        return Observable.merge((callProviders.map { it.observeEvents().map { event -> event as BridgeEvent } } + onSessionEvent).toMutableList())
    }

    /**
     * Builds a new CallUi on each call. The UI observes the participant subject directly, so later
     * list changes reach it without further calls.
     */
    fun setCallUi() {
        callUi = CallUi(applicationContext, container, callUiProperties).also {
            it.observeParticipants(onRemoteCallParticipantChange)
        }
    }

    /**
     * Repeated values are dropped, so subscribers see only real changes of the active state,
     * starting with the current one.
     */
    fun isCallActive() = callActiveObservable.distinctUntilChanged()

    /**
     * Comparing with true also gives false when the subject has completed and its value is null.
     */
    fun isCallActiveValue() = callActiveObservable.value == true
}
