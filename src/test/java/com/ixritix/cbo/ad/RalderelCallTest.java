package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.internal.call.CallProvider;
import com.ralderel.sdk.core.internal.call.CallSessionApi.CallSessionAction;
import com.ralderel.sdk.core.internal.call.bridge.BridgeEvent;
import com.ralderel.sdk.core.internal.call.bridge.CallApiModule;
import com.ralderel.sdk.core.internal.call.model.CallPublisher;
import com.ralderel.sdk.core.internal.call.model.EAudioOutputDevice;
import com.ralderel.sdk.core.internal.call.model.MobileCallStream;
import com.ralderel.sdk.core.internal.call.ui.VideoElement;
import com.ralderel.sdk.core.internal.module.CoreApiModule;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.module.call.CallModuleProviderFactory;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.sdk.module.call.CallModule;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RalderelCallTest {

    /** A call provider as a caller hands one in: a session in which person p1 publishes stream s1. */
    static class TestCallProvider implements CallProvider.Vonage {
        final PublishSubject<CallProviderData> data = PublishSubject.create();
        Context context;
        boolean running;

        @Override public Observable<BridgeEvent.EmitEvent> observeEvents() { return Observable.never(); }
        @Override public void configureProvider(Context applicationContext) { context = applicationContext; }
        @Override public Completable initSession(CallSessionAction.InitSession session) {
            return Completable.fromAction(() -> running = true);
        }
        @Override public Completable connectToSession(CallSessionAction.ConnectToSession connect) {
            return Completable.fromAction(() -> data.onNext(new CallProviderData.StreamReceived(new MobileCallStream("s1", true, true))));
        }
        @Override public Single<CallProviderActionResult> subscribeToStream(String streamId) {
            return Single.fromCallable(() -> {
                data.onNext(new CallProviderData.StreamSubReceived("p1", streamId, new View(context), true, true));
                return new CallProviderActionResult.VoidResult(null);
            });
        }
        @Override public Single<Boolean> initPublisher(CallSessionAction.InitPublisher publisher) {
            return Single.fromCallable(() -> {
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
        @Override public Observable<Boolean> callState() { return Observable.just(running); }
        @Override public Observable<CallProviderData> observeCallProviderData() { return data; }
        @Override public Completable cycleVideo(CallSessionAction.CycleVideo cycle) { return Completable.complete(); }
        @Override public void onDestroy() { data.onComplete(); }
        @Override public boolean isCallSessionRunning() { return running; }
    }

    @Before
    public void keyStore() {
        FakeAndroidKeyStore.install();   // the SDK keeps its preferences in EncryptedSharedPreferences
    }

    @Test
    public void thePageSetsUpACallWhoseParticipantsShowAsVideoElements() throws Exception {
        WebLayer web = new WebLayer();
        CallModule callModule = CallModuleProviderFactory.createDynamic(new TestCallProvider());
        RalderelClientConfiguration config = new RalderelClientConfiguration.Builder("https://cobrowse.example.com", "key-1",
                RalderelPreferencesStorage.createSharedPreferencesStorage(web.activity),
                RalderelDownloadHandler.createExternalStorageDownloadHandler(web.activity.getApplication()), null).registerModule(callModule).build();
        ApplicationProviderUtil.setInstanceCreated(false);
        Ralderel.createVisitorClient(web.activity.getApplication(), web.activity, config, RalderelNotificationApi.createNotificationApi(),
                client -> { }, null);
        shadowOf(Looper.getMainLooper()).idle();
        WebView sdkWebView = RalderelPluginTest.findOtherWebView(web.activity.getWindow().getDecorView(), web.bridge.getWebView());
        RecordingWebView page = Shadow.extract(sdkWebView);
        CoreApiModule.JsToNativeFunctionApiModule core = (CoreApiModule.JsToNativeFunctionApiModule) page.getJavascriptInterface("RalderelCoreModule");
        CallApiModule.IJsToNativeFunctionApiCallModule call = (CallApiModule.IJsToNativeFunctionApiCallModule) page.getJavascriptInterface("RalderelCallModule");

        core.sendEvent("e1", "{\"module\":\"RalderelConversationModule\",\"name\":\"participantsChanged\",\"data\":[{},{\"participants\":[{\"id\":\"p1\",\"displayName\":\"Ann Agent\"}]}]}");
        call.initSession("c1", "api-key", "session-1", "null", "null");
        call.connectToSession("c2", "token-1");
        await(() -> page.loadedUrls.stream().anyMatch(url -> url.contains("StreamRecivedEvent") && url.contains("s1")));
        call.subscribeToStream("c3", "s1");
        core.sendEvent("e2", "{\"module\":\"RalderelCallModule\",\"name\":\"otherActiveCallParticipantsChanged\",\"data\":[\"p1\"]}");
        await(() -> findVideoElement(sdkWebView, "p1") != null);
        // the page gives the participants' area (dp, here 1 px each): the one element fills it, within the ratios 0.4..0.7
        call.adjustSubscriberContainerPosition("c4", 0, 0, 360, 640);
        await(() -> findVideoElement(sdkWebView, "p1").getLayoutParams() != null && findVideoElement(sdkWebView, "p1").getLayoutParams().height == 640);
        assertEquals(360, findVideoElement(sdkWebView, "p1").getLayoutParams().width);
        boolean[] active = {false};
        callModule.isCallActive(value -> active[0] = value, null);
        assertTrue(active[0]);

        core.sendEvent("e3", "{\"module\":\"RalderelCallModule\",\"name\":\"otherActiveCallParticipantsChanged\",\"data\":[]}");
        call.hideInboundCallUi("c5", "call-1");
        await(() -> findVideoElement(sdkWebView, "p1") == null);
        for (String id : new String[] {"e1", "c1", "c2", "c3", "e2", "c4", "e3", "c5"}) {
            await(() -> page.loadedUrls.contains("javascript:ralderelDeviceResponse.deviceResponseFunction('" + id + "', '')"));
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static VideoElement findVideoElement(View view, String personId) {
        if (view instanceof VideoElement && ((VideoElement) view).getPersonId().equals(personId)) {
            return (VideoElement) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoElement found = findVideoElement(((ViewGroup) view).getChildAt(i), personId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
