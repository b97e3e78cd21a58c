/*
 * Tests how the SDK turns the page's notification events and the host's push data into
 * notifications, channels and incoming-call screens, and how the user's answer goes back to the
 * page. Push data is sealed by push() with AES-GCM under the shared secret that setUp stores
 * before every test, so the SDK can only read it with that key. firebase() and call() build the
 * inner payloads; ring() pushes call data and runs the IncomingCallService the SDK starts, giving
 * tests its foreground notification. initializedPage runs the app's initRalderel against an
 * attached page whose answers map lets a test script what the page replies to native calls.
 */
package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;

import com.ralderel.sdk.core.internal.model.RalderelIncomingCallUiConfigurationStub;
import com.ralderel.sdk.core.internal.notification.NotificationConstants;
import com.ralderel.sdk.core.internal.notification.call.IncomingCallService;
import com.ralderel.sdk.core.internal.notification.call.activity.RalderelIncomingCallActivity;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.server.CollaborationPage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's notifications and incoming calls: from the page's events and from push data to the screen and back. */
@RunWith(RobolectricTestRunner.class)
public class RalderelNotificationTest {

    /**
     * Thirty-two ASCII characters give a 32-byte key, so push() seals with AES-256; the same value
     * is stored in setUp and given to the page.
     */
    private static final String SHARED_SECRET = "0123456789abcdef0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Passed to pushNotificationReceived on every push.
     */
    private final RalderelNotificationApi api = RalderelNotificationApi.createNotificationApi();

    @Before
    public void setUp() {
        FakeAndroidKeyStore.install();   // the SDK keeps its preferences in EncryptedSharedPreferences
        ApiObservable.clearCallAction();  // the SDK's observables are static and outlive a test
        // Each test starts with the secret stored; pushDataRules removes it, and this line
        // restores it for the next test.
        new SharedPreferencesStorage(app).put(NotificationConstants.INSTANCE.getRalderelSharedKey(), SHARED_SECRET);
    }

    @Test
    public void thePagesNotificationEventShowsOnTheChannelItsConfigurationCreated() throws Exception {
        // Three channel ids are configured; the SDK creates the channels during initRalderel with
        // its own names.
        CollaborationPage page = initializedPage(new JSONObject().put("newMessageNotificationChannelId", "chat")
                .put("incomingCallNotificationChannelId", "calls").put("missedCallNotificationChannelId", "missed"));
        assertEquals("New messages", notifications.getNotificationChannel("chat").getName().toString());
        assertEquals("Incoming calls", notifications.getNotificationChannel("calls").getName().toString());

        // With no channel given in the configuration check below, the event names channel chat
        // explicitly.
        notificationEvent(page, new JSONObject().put("tag", "MESSAGE").put("conversationId", "c1").put("channelId", "chat")
                .put("title", "Anna").put("body", "Hello"));
        // A message notification is posted with tag conversationId plus "-0" and id equal to that
        // tag's hashCode, here "c1-0".
        Notification shown = shadowOf(notifications).getNotification("c1-0", "c1-0".hashCode());
        assertEquals("chat", shown.getChannelId());
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TEXT));

        // a tag the SDK does not know is shown as a message
        notificationEvent(page, new JSONObject().put("tag", "SURVEY").put("conversationId", "c2").put("title", "Survey"));
        // c2 has no channelId and an unknown tag, and lands on the NEW_MESSAGES channel instead of
        // chat.
        assertEquals("NEW_MESSAGES", shadowOf(notifications).getNotification("c2-0", "c2-0".hashCode()).getChannelId());
    }

    @Test
    public void pushDataIsDecryptedWithTheStoredKeyAndShownAndAReadCancelsIt() throws Exception {
        // The ralderel key with an empty value marks the custom format; eventType selects what is
        // done with the data.
        assertTrue(push(Map.of("ralderel", "", "eventType", "push_notification.new_message", "conversationId", "c3",
                "notificationCount", "1", "title", "Ben", "body", "See you")));
        Notification shown = shadowOf(notifications).getNotification("c3-0", "c3-0".hashCode());
        assertEquals("See you", shown.extras.getString(Notification.EXTRA_TEXT));
        // a message in another conversation: each notification opens the app on its own conversation
        assertTrue(push(Map.of("ralderel", "", "eventType", "push_notification.new_message", "conversationId", "c6",
                "notificationCount", "1", "title", "Cleo", "body", "Hi")));
        Notification other = shadowOf(notifications).getNotification("c6-0", "c6-0".hashCode());
        // Each content intent keeps its own conversationId, so the second notification did not
        // replace the first one's extras.
        assertEquals("c6", shadowOf(other.contentIntent).getSavedIntent().getStringExtra("conversationId"));
        assertEquals("c3", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("conversationId"));

        // A read event for c3 with count 0 cancels that conversation's notification.
        assertTrue(push(Map.of("ralderel", "", "eventType", "push_notification.read_message", "conversationId", "c3",
                "notificationCount", "0")));
        assertNull(shadowOf(notifications).getNotification("c3-0", "c3-0".hashCode()));
    }

    @Test
    public void pushDataRules() throws Exception {
        // the Firebase format keeps the server's thread id; the custom format builds one from the conversation
        assertTrue(push(firebase("NEW_MESSAGE", "t-9", Map.of("notificationCount", "2", "body", "Firebase"))));
        assertNotNull(shadowOf(notifications).getNotification("t-9", "t-9".hashCode()));
        // a Firebase payload of another version, or a custom one of an unknown type, is the SDK's but shows nothing
        Map<String, String> otherVersion = firebase("NEW_MESSAGE", "t-10", Map.of("notificationCount", "2"));
        otherVersion.put("version", "2.0.0");
        // push still returns true: the data is recognised as the SDK's even though nothing is
        // shown.
        assertTrue(push(otherVersion));
        assertTrue(push(Map.of("ralderel", "", "eventType", "push_notification.poll", "conversationId", "c4")));
        // data in neither format is left to the app
        assertFalse(push(Map.of("title", "not ours")));
        // encrypted-format data without its encrypted part is no notification
        assertNull(RalderelNotificationApi.fromData(app, Map.of("version", "2")));
        // Of all pushes so far only t-9 produced a notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // without the shared secret nothing can be decrypted
        new SharedPreferencesStorage(app).put(NotificationConstants.INSTANCE.getRalderelSharedKey(), null);
        assertFalse(push(Map.of("ralderel", "", "eventType", "push_notification.new_message", "conversationId", "c5",
                "notificationCount", "1")));
    }

    @Test
    public void anIncomingCallRingsInAForegroundServiceUntilItIsRevoked() throws Exception {
        IncomingCallService service = ring(call("call-1", null));
        Notification ringing = shadowOf(service).getLastForegroundNotification();
        // The ringing notification is an ongoing call notification with Accept first and Decline
        // second.
        assertEquals(Notification.CATEGORY_CALL, ringing.category);
        assertTrue((ringing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Accept", ringing.actions[0].title.toString());
        assertEquals("Decline", ringing.actions[1].title.toString());
        assertEquals(RalderelIncomingCallActivity.class.getName(),
                shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        // dismissing the call notification stops the ringing
        Intent dismissed = shadowOf(ringing.deleteIntent).getSavedIntent();
        assertEquals(IncomingCallService.class.getName(), dismissed.getComponent().getClassName());
        // Delivering the delete intent to the running service, with start id 2, makes it stop
        // itself.
        service.onStartCommand(dismissed, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        service = ring(call("call-4", null));
        Map<String, String> revoke = call("call-4", null);
        // The same callId with callState IDLE revokes the ringing call instead of starting a new
        // one.
        revoke.put("callState", "IDLE");
        assertTrue(push(revoke));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theCallScreenShowsTheCallerWithTheAppsTextsAndAnswers() throws Exception {
        // The texts must be set before the push, since the notification below already shows them.
        RalderelNotificationApi.setRalderelIncomingCallUiConfiguration(app,
                new RalderelIncomingCallUiConfigurationStub.Builder().setAnswerText("Take call").setRejectText("Not now").build());
        Notification ringing = shadowOf(ring(call("call-2", null))).getLastForegroundNotification();
        assertEquals("Take call", ringing.actions[0].title.toString());

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The screen is opened as over a locked device, as the full-screen intent would be.
        shadowOf(keyguard).setKeyguardLocked(true);
        Intent fullScreen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        RalderelIncomingCallActivity screen = Robolectric.buildActivity(RalderelIncomingCallActivity.class, fullScreen).setup().get();
        // Idling the main looper lets the Compose content compose before its semantics are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity's content holds the Compose view first, whose first child is the Compose
        // root used for semantics.
        ViewGroup composeView = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        SemanticsNode answer = null;
        // Each node's configuration is appended with a separator so a failing assertion shows
        // everything that was on screen.
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(((RootForTest) composeView.getChildAt(0)).getSemanticsOwner(), true, true)) {
            shown.append(node.getConfig()).append('|');
            // The first clickable node is taken as the answer button, matching the order Accept
            // then Decline.
            if (answer == null && node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) {
                answer = node;   // the first button
            }
        }
        for (String text : new String[]{"Carla Caller", "CC", "Incoming video call", "Take call", "Not now"}) {
            assertTrue(text + " in " + shown, shown.toString().contains(text));
        }

        // Answering opens MainActivity and finishes the call screen.
        answer.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerOpensTheConversationAndAcceptsTheCallRejectPostsTheDeclineAndFallsBackToThePage() throws Exception {
        // No channel configuration is sent, so the SDK uses its default channels.
        CollaborationPage page = initializedPage(null);
        BlockingQueue<String> pageCalls = new LinkedBlockingQueue<>();
        // Answers are keyed "Module.method"; each records the call in pageCalls, in the order the
        // page receives them.
        page.answers.put("RalderelCoreModule.declineCall", params -> {
            pageCalls.add("declineCall");
            return null;
        });
        page.answers.put("RalderelConversationModule.openConversation", params -> {
            pageCalls.add("openConversation");
            return new JSONArray();
        });
        page.answers.put("RalderelConversationModule.acceptCall", params -> {
            pageCalls.add("acceptCall " + params);
            return null;
        });
        BlockingQueue<String> declines = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free local port, read back for the decline URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/decline", exchange -> {
            // Records the auth header and the body so the test can check what the SDK posted.
            declines.add(exchange.getRequestHeaders().getFirst("x-ralderel-auth-token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(503, -1);   // the server can't decline: the page does
            exchange.close();
        });
        server.start();
        try {
            String declineUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/decline";
            IncomingCallService service = ring(call("call-3", declineUrl));
            Notification ringing = shadowOf(service).getLastForegroundNotification();

            // actions[1] is Decline: it stops the service, posts to the server and, after the 503,
            // calls the page's declineCall.
            ringing.actions[1].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(service).isStoppedBySelf());
            // declineData holds backslash-escaped quotes in the payload, yet the server receives
            // plain JSON.
            assertEquals("token-1 {\"callId\":\"call-3\"}", declines.poll(10, TimeUnit.SECONDS));
            assertEquals("declineCall", next(pageCalls));

            // actions[0] is Answer: it starts an activity from the application, which is then run
            // as MainActivity.
            ringing.actions[0].actionIntent.send();
            Intent answer = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(MainActivity.class, answer).setup();
            assertEquals("openConversation", next(pageCalls));
            // The page gets openConversation first and then acceptCall with two true flags.
            assertEquals("acceptCall [true,true]", next(pageCalls));
        } finally {
            // Stops the server with no delay, even when an assertion failed.
            server.stop(0);
        }
    }

    /** Firebase-format call data (an incoming video call, CALLING), as the host's push service hands it on. */
    private static Map<String, String> call(String callId, String declineUrl) {
        // The thread id is the callId with "-t" appended; the fields describe a video call from
        // Carla Caller that is ringing.
        Map<String, String> data = firebase("CALL", callId + "-t", Map.of("callState", "CALLING", "callId", callId,
                "callType", "VIDEO", "callerPersonName", "Carla Caller", "callerPersonNameInitials", "CC",
                "callerAvatarBackgroundColor", "#3366cc", "title", "Carla Caller", "text", "Incoming video call"));
        // Decline details are added only when a URL is given, so only call-3 exercises the server
        // path.
        if (declineUrl != null) {
            data.put("declineUrl", declineUrl);
            // The decline data always names call-3, which matches the only caller that passes a
            // URL.
            data.put("declineData", "{\\\"callId\\\":\\\"call-3\\\"}");
            data.put("authToken", "token-1");
        }
        return data;
    }

    private static Map<String, String> firebase(String type, String threadId, Map<String, String> fields) {
        // A mutable copy, since Map.of is immutable and callers add or change keys afterwards, as
        // with version and callState.
        Map<String, String> data = new HashMap<>(fields);
        data.put("ralderel-token", "ralderel");
        data.put("version", "1.0.0");
        data.put("notificationType", type);
        // The puts below override any same-named field the caller passed.
        data.put("conversationId", "conv-" + threadId);
        data.put("threadId", threadId);
        return data;
    }

    /** Hands the call to the SDK as push data and runs the foreground service it starts. */
    private IncomingCallService ring(Map<String, String> data) throws Exception {
        assertTrue(push(data));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());
        // Creates the service and runs one start command with flags 0 and start id 1, returning
        // the live service.
        return Robolectric.buildService(IncomingCallService.class, started).create().startCommand(0, 1).get();
    }

    /** Encrypts the data as the server does (AES-GCM, 16-byte IV first, Base64) and hands it to the SDK. */
    private boolean push(Map<String, String> data) throws Exception {
        // A fresh random 16-byte IV for every push, sent in front of the ciphertext.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag; Java's GCM appends it to the ciphertext returned by doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SHARED_SECRET.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
        // The message is the IV followed by the ciphertext and tag, e.g. 16 + n + 16 bytes for n
        // bytes of JSON.
        byte[] message = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, message, 0, iv.length);
        System.arraycopy(sealed, 0, message, iv.length, sealed.length);
        // The sealed JSON goes in a version 2 wrapper; the SDK's return value says whether the
        // data was its own and readable.
        return RalderelNotificationApi.pushNotificationReceived(app, Map.of("version", "2",
                "encryptedData", Base64.getEncoder().encodeToString(message)), api);
    }

    /** The app's initRalderel against the collaboration page stand-in, with channels, if not null, in its configuration. */
    private static CollaborationPage initializedPage(JSONObject channels) throws Exception {
        WebLayer web = new WebLayer();
        CollaborationPage page = CollaborationPage.attach("https://cobrowse.example.com", "key-1");
        // putOpt with a null value leaves the key out, so the page sends no channel configuration.
        page.configuration.putOpt("notificationChannelConfiguration", channels);
        page.sharedSecret = SHARED_SECRET;   // the device stores it again once READY
        JSONObject options = new JSONObject().put("ralderelBaseUrl", "https://cobrowse.example.com").put("apiKey", "key-1");
        // The call must report initialized as true for the page to be usable.
        assertTrue(web.call("CapacitorRalderel", "initRalderel", options).getJSONObject("data").getBoolean("initialized"));
        return page;
    }

    /** The page sends a NotificationEvent; returns once the device has answered it. */
    private static void notificationEvent(CollaborationPage page, JSONObject data) throws Exception {
        CompletableFuture<String> reply = page.sendEvent("RalderelCoreModule", "NotificationEvent", data);
        // Waits up to 5 s for the device's answer; get then rethrows a failed answer.
        assertTrue(CollaborationPage.await(reply::isDone, 5000));
        reply.get();
    }

    /** The next native call the page answered (running the main looper while waiting). */
    private static String next(BlockingQueue<String> pageCalls) throws InterruptedException {
        // Waits up to 10 s, then returns the oldest recorded call.
        assertTrue(CollaborationPage.await(() -> !pageCalls.isEmpty(), 10000));
        return pageCalls.poll();
    }
}
