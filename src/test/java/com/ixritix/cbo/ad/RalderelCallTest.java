/*
 * Tests the SDK's call module as a collaboration page drives it: the page calls native call
 * methods and sends participant events, and the tests check the replies, the video elements laid
 * over the WebView, and the errors handed back. TestCallProvider supplies a scripted session to
 * the module, and its PublishSubject carries stream, subscriber and publisher data from the
 * provider into the SDK. callPage attaches the page first and then builds a visitor client whose
 * configuration registers the given module, so the page's calls reach that module. The second test
 * instead joins a conversation with no module registered and checks how start-call requests are
 * refused.
 */
package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.callback.StartAudioCallExceptionCallback;
import com.ralderel.sdk.core.callback.StartVideoCallExceptionCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.conversation.RalderelConversation;
import com.ralderel.sdk.core.errortype.StartAudioCallErrorType;
import com.ralderel.sdk.core.errortype.StartVideoCallErrorType;
import com.ralderel.sdk.core.internal.call.CallProvider;
import com.ralderel.sdk.core.internal.call.CallSessionApi.CallSessionAction;
import com.ralderel.sdk.core.internal.call.bridge.BridgeEvent;
import com.ralderel.sdk.core.internal.call.model.CallPublisher;
import com.ralderel.sdk.core.internal.call.model.EAudioOutputDevice;
import com.ralderel.sdk.core.internal.call.model.MobileCallStream;
import com.ralderel.sdk.core.internal.call.ui.VideoElement;
import com.ralderel.sdk.core.internal.ui.utils.PermissionRequestActivity;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException;
import com.ralderel.sdk.core.module.call.CallModuleProviderFactory;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.sdk.core.visitor.RalderelVisitorClient;
import com.ralderel.sdk.module.call.CallModule;
import com.ralderel.server.CollaborationPage;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs under Robolectric so the Views, activities and WebView built by the SDK exist inside the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RalderelCallTest {

    /** A call provider as a caller hands one in: a session in which person p1 publishes stream s1. */
    static class TestCallProvider implements CallProvider.Vonage {
        /**
         * A PublishSubject hands values only to observers subscribed at that moment, so data
         * emitted before the SDK subscribes through observeCallProviderData is lost.
         */
        final PublishSubject<CallProviderData> data = PublishSubject.create();
        /**
         * Set by configureProvider; subscribeToStream and initPublisher build Views with it, so
         * they rely on configureProvider having run first.
         */
        Context context;
        /**
         * Set true by initSession and false by disconnectFromSession; read by callState and
         * isCallSessionRunning.
         */
        boolean running;

        /**
         * The provider never emits bridge events, so every event the page sees comes from the
         * SDK's own handling of the provider data.
         */
        @Override public Observable<BridgeEvent.EmitEvent> observeEvents() { return Observable.never(); }
        @Override public void configureProvider(Context applicationContext) { context = applicationContext; }
        @Override public Completable initSession(CallSessionAction.InitSession session) {
            // fromAction defers the assignment until the Completable is subscribed, so running
            // changes only when the SDK actually runs the action.
            return Completable.fromAction(() -> running = true);
        }
        @Override public Completable connectToSession(CallSessionAction.ConnectToSession connect) {
            // Each subscription announces stream s1 once; after an initSession, disconnect and
            // initSession with one connect, the third test expects exactly one stream event.
            return Completable.fromAction(() -> data.onNext(new CallProviderData.StreamReceived(new MobileCallStream("s1", true, true))));
        }
        @Override public Single<CallProviderActionResult> subscribeToStream(String streamId) {
            return Single.fromCallable(() -> {
                // Only s1 exists; any other id is answered with a VoidResult carrying a
                // WebViewApiException rather than an error signal, which the page sees as a
                // rejection (s9 in the third test).
                if (!streamId.equals("s1")) {
                    return new CallProviderActionResult.VoidResult(new WebViewApiException("No stream " + streamId));
                }
                // Subscribing reports person p1 as the owner of the stream with a fresh View,
                // which the first test later expects as the VideoElement's person id.
                data.onNext(new CallProviderData.StreamSubReceived("p1", streamId, new View(context), true, true));
                return new CallProviderActionResult.VoidResult(null);
            });
        }
        @Override public Single<Boolean> initPublisher(CallSessionAction.InitPublisher publisher) {
            return Single.fromCallable(() -> {
                // Echoes the publisher's requested name and audio/video flags back as a created
                // publisher with its own View.
                data.onNext(new CallProviderData.PublisherCreated(new CallPublisher(publisher.getPublisherName(), null, new View(context),
                        publisher.getPublishAudio(), publisher.getPublishVideo())));
                return true;
            });
        }
        @Override public Completable publishAudio(boolean publish) { return Completable.complete(); }
        @Override public Completable publishVideo(boolean publish) { return Completable.complete(); }
        @Override public Completable publishLocalSessionParticipant() { return Completable.complete(); }
        @Override public Completable unpublishLocalStreamFromSession() { return Completable.complete(); }
        @Override public Completable disconnectFromSession() { return Completable.fromAction(() -> running = false); }
        @Override public Single<CallProviderActionResult.OnSnapshotData> getSnapshotData() {
            return Single.just(new CallProviderActionResult.OnSnapshotData(null, null));
        }
        @Override public Single<CallProviderActionResult.AudioOutputChanged> changeAudioOutput(CallSessionAction.ChangeAudioOutput change) {
            return Single.just(new CallProviderActionResult.AudioOutputChanged(EAudioOutputDevice.SPEAKER, null));
        }
        /**
         * Observable.just captures running when callState is called, so a later change is not seen
         * by that observable.
         */
        @Override public Observable<Boolean> callState() { return Observable.just(running); }
        @Override public Observable<CallProviderData> observeCallProviderData() { return data; }
        @Override public Completable cycleVideo(CallSessionAction.CycleVideo cycle) {
            // There is no second camera, so the page's cycleVideo call is rejected.
            return Completable.error(new IllegalStateException("No other camera"));
        }
        /**
         * Completing the subject ends the SDK's data stream; any onNext after this is ignored by
         * the subject.
         */
        @Override public void onDestroy() { data.onComplete(); }
        @Override public boolean isCallSessionRunning() { return running; }
    }

    @Test
    public void thePageSetsUpACallWhoseParticipantsShowAsVideoElements() throws Exception {
        WebLayer web = new WebLayer();
        CallModule callModule = CallModuleProviderFactory.createDynamic(new TestCallProvider());
        CollaborationPage page = callPage(web, callModule);
        List<CompletableFuture<String>> replies = new ArrayList<>();

        // The event's argument array holds an empty object first and the participant list second;
        // p1 is named here so its video element can be matched later.
        replies.add(page.sendEvent("RalderelConversationModule", "participantsChanged", new JSONArray().put(new JSONObject())
                .put(new JSONObject().put("participants", new JSONArray().put(new JSONObject().put("id", "p1").put("displayName", "Ann Agent").put("nameInitials", "AA"))))));
        // The last two arguments are the string "null", not JSON null.
        replies.add(page.call("RalderelCallModule", "initSession", "api-key", "session-1", "null", "null"));
        replies.add(page.call("RalderelCallModule", "connectToSession", "token-1"));
        // Connecting emits s1 from the provider; the page learns of it through a
        // StreamRecivedEvent whose data carries the stream id.
        assertTrue(CollaborationPage.await(() -> page.events.stream().anyMatch(event -> event.optString("name").equals("StreamRecivedEvent")
                && event.optJSONObject("data").optString("streamId").equals("s1")), 10000));
        replies.add(page.call("RalderelCallModule", "subscribeToStream", "s1"));
        // Marking p1 as an active participant is what places a VideoElement for p1 over the
        // WebView.
        replies.add(page.sendEvent("RalderelCallModule", "otherActiveCallParticipantsChanged", new JSONArray().put("p1")));
        assertTrue(CollaborationPage.await(() -> videoElement(page) != null && videoElement(page).getPersonId().equals("p1"), 10000));
        // the page gives the participants' area (dp, here 1 px each): the one element fills it, within the ratios 0.4..0.7
        replies.add(page.call("RalderelCallModule", "adjustSubscriberContainerPosition", 0f, 0f, 360f, 640f));
        // With 1 px per dp the single element takes the full 360 x 640 area, a width-to-height
        // ratio of 0.5625, inside the 0.4..0.7 range.
        assertTrue(CollaborationPage.await(() -> videoElement(page).getLayoutParams() != null
                && videoElement(page).getLayoutParams().height == 640, 10000));
        assertEquals(360, videoElement(page).getLayoutParams().width);
        boolean[] active = {false};
        // The callback must run before the assertion below reads active[0]; the error callback is
        // null.
        callModule.isCallActive(value -> active[0] = value, null);
        assertTrue(active[0]);

        VideoElement element = videoElement(page);
        // A snapshot of the element's dp size while attached, compared after removal to show it
        // stopped updating.
        Object size = element.getVideoElementStatus$ad().getDpViewSize().getValue();

        replies.add(page.sendEvent("RalderelCallModule", "otherActiveCallParticipantsChanged", new JSONArray()));
        // An empty participant list together with hiding the inbound call UI removes the element.
        replies.add(page.call("RalderelCallModule", "hideInboundCallUi", "call-1"));
        assertTrue(CollaborationPage.await(() -> videoElement(page) == null, 10000));
        // the removed element no longer follows the window's layouts
        element.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        page.webView.getViewTreeObserver().dispatchOnGlobalLayout();
        // The size is unchanged after the forced measure and global layout, so the detached
        // element no longer reacts to the window.
        assertEquals(size, element.getVideoElementStatus$ad().getDpViewSize().getValue());
        // an event without a list clears the participants too
        replies.add(page.sendEvent("RalderelCallModule", "otherActiveCallParticipantsChanged", new JSONArray().put("p1")));
        assertTrue(CollaborationPage.await(() -> videoElement(page) != null, 10000));
        replies.add(page.sendEvent("RalderelCallModule", "otherActiveCallParticipantsChanged", null));
        assertTrue(CollaborationPage.await(() -> videoElement(page) == null, 10000));
        // Each page call and event is answered, and every answer is the empty string.
        assertTrue(CollaborationPage.await(() -> replies.stream().allMatch(CompletableFuture::isDone), 10000));
        for (CompletableFuture<String> reply : replies) {
            assertEquals("", reply.get());
        }
    }

    @Test
    public void aCallRequestWithoutAnExceptionCallbackLeavesLaterRequestsAnswered() throws Exception {
        WebLayer web = new WebLayer();
        // The page is attached before the client is created, as in callPage, but no module is
        // registered here.
        CollaborationPage page = CollaborationPage.attach("https://cobrowse.example.com", "key-1");
        List<Object> results = new CopyOnWriteArrayList<>();
        visitorClient(web, configuration(web, "key-1")).joinConversation(page.openConversation(), results::add, null);
        assertTrue(CollaborationPage.await(() -> !results.isEmpty(), 5000));
        // Removing the conversation leaves results holding only what the callbacks add afterwards.
        RalderelConversation conversation = (RalderelConversation) results.remove(0);

        // no call module is registered: each request is refused, the first one to nobody
        conversation.startVideoCall(null, null);
        conversation.startVideoCall(null, new StartVideoCallExceptionCallback() {
            @Override public void onUiWasNeverShown() { results.add("ui never shown"); }
            @Override public void onFailedToStartVideoCall(StartVideoCallErrorType type, String reason) { results.add(type); }
            @Override public void onNotInitialized() { results.add("not initialized"); }
        });
        conversation.startAudioCall(null, null);
        conversation.startAudioCall(null, new StartAudioCallExceptionCallback() {
            @Override public void onUiWasNeverShown() { results.add("ui never shown"); }
            @Override public void onFailedToStartAudioCall(StartAudioCallErrorType type, String reason) { results.add(type); }
            @Override public void onNotInitialized() { results.add("not initialized"); }
        });
        // The null-callback requests add nothing, and the others report
        // CALL_MODULE_NOT_REGISTERED, never ui never shown or not initialized.
        assertEquals(List.of(StartVideoCallErrorType.CALL_MODULE_NOT_REGISTERED, StartAudioCallErrorType.CALL_MODULE_NOT_REGISTERED), results);
    }

    @Test
    public void failedCallActionsAreAnsweredAsFailuresAndASessionJoinedAgainReportsEachStreamOnce() throws Exception {
        WebLayer web = new WebLayer();
        CollaborationPage page = callPage(web, CallModuleProviderFactory.createDynamic(new TestCallProvider()));
        // no LiveKit provider is configured: the page is told, and later actions are still answered
        RalderelPluginTest.assertRejected(page.call("RalderelCallModule", "initLiveKitSession", "wss://calls.example.com"));
        // replyOf returns the page's answer; an empty string means the action succeeded.
        assertEquals("", RalderelPluginTest.replyOf(page.call("RalderelCallModule", "initSession", "api-key", "session-1", "null", "null")));
        assertEquals("", RalderelPluginTest.replyOf(page.call("RalderelCallModule", "disconnectFromSession")));
        // A second session after disconnecting is accepted, showing the provider's running state
        // is reset by disconnect.
        assertEquals("", RalderelPluginTest.replyOf(page.call("RalderelCallModule", "initSession", "api-key", "session-2", "null", "null")));
        assertEquals("", RalderelPluginTest.replyOf(page.call("RalderelCallModule", "connectToSession", "token-2")));
        assertTrue(CollaborationPage.await(() -> streamEvents(page) > 0, 10000));
        // Waiting for the first event and then counting confirms it is not repeated.
        assertEquals(1, streamEvents(page));

        // a stream that isn't there, and a camera that can't be switched
        RalderelPluginTest.assertRejected(page.call("RalderelCallModule", "subscribeToStream", "s9"));
        // The provider's cycleVideo fails, and the page is told so.
        RalderelPluginTest.assertRejected(page.call("RalderelCallModule", "cycleVideo"));

        // the user denies the microphone and camera
        CompletableFuture<String> permissions = page.call("RalderelCallModule", "requestPublishingPermissions");
        // The SDK asks for permissions by starting PermissionRequestActivity from the app's
        // activity.
        assertTrue(CollaborationPage.await(() -> shadowOf(web.activity).peekNextStartedActivity() != null, 10000));
        Intent ask = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), ask.getComponent().getClassName());
        // setup drives the activity to resumed, where it makes its permission request.
        ActivityController<PermissionRequestActivity> prompt = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(prompt.get()).getLastRequestedPermission();
        // One denial per requested permission, in the same order as the request.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        prompt.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // The prompt is paused and stopped as when the system dialog closes.
        prompt.pause().stop();
        RalderelPluginTest.assertRejected(permissions);
    }

    /** The app's visitor client with the call module, on the collaboration page stand-in. */
    private static CollaborationPage callPage(WebLayer web, CallModule callModule) throws Exception {
        // The page must exist before the client is created, since the client connects to it during
        // creation.
        CollaborationPage page = CollaborationPage.attach("https://cobrowse.example.com", "key-1");
        // The returned client is not kept; the registered module is reached only through the
        // page's calls.
        visitorClient(web, configuration(web, "key-1").registerModule(callModule));
        return page;
    }

    /** The app's visitor client, once the SDK has handed it over. */
    static RalderelVisitorClient visitorClient(WebLayer web, RalderelClientConfiguration.Builder configuration) throws Exception {
        List<RalderelVisitorClient> clients = new ArrayList<>();
        // Resets ApplicationProviderUtil's instance flag before each creation, as every test
        // builds a new client in the same process.
        ApplicationProviderUtil.setInstanceCreated(false);
        Ralderel.createVisitorClient(web.activity.getApplication(), web.activity, configuration.build(),
                RalderelNotificationApi.createNotificationApi(), clients::add, null);
        // The client arrives through the callback; this waits up to 10 s and returns the first one
        // delivered.
        assertTrue(CollaborationPage.await(() -> !clients.isEmpty(), 10000));
        return clients.get(0);
    }

    private static long streamEvents(CollaborationPage page) {
        // Counts every StreamRecivedEvent the page has received so far, for any stream id.
        return page.events.stream().filter(event -> event.optString("name").equals("StreamRecivedEvent")).count();
    }

    static RalderelClientConfiguration.Builder configuration(WebLayer web, String apiKey) {
        // The builder is returned unbuilt so callers can register modules before build; the last
        // argument is null.
        return new RalderelClientConfiguration.Builder("https://cobrowse.example.com", apiKey,
                RalderelPreferencesStorage.createSharedPreferencesStorage(web.activity),
                RalderelDownloadHandler.createExternalStorageDownloadHandler(web.activity.getApplication()), null);
    }

    /** The VideoElement over the page's WebView, or null. */
    private static VideoElement videoElement(CollaborationPage page) {
        // Searches the view tree under the page's WebView for a VideoElement, returning null once
        // it has been removed.
        return (VideoElement) RalderelPluginTest.find(page.webView, "VideoElement");
    }
}
