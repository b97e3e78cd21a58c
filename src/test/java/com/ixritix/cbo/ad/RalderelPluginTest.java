/*
 * Robolectric tests that drive the co-browsing SDK through its plugin bridge and check what a
 * collaboration page sees in return. Each test builds plugin calls as JSON envelopes with call and
 * sends them through the WebLayer in web. The CollaborationPage in page, attached in start, opens
 * conversations, answers module calls, sends module events and records tiles, events and messages.
 * The helpers init, connectToPin and coBrowse chain these steps: the page opens a conversation,
 * the app initializes with a key, then joins by PIN. Other tests use SDK singletons directly, such
 * as wake locks, orientation, the main view and screenshots.
 */
package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralderel.sdk.core.R;
import com.ralderel.sdk.core.application.RalderelApplicationHelper;
import com.ralderel.sdk.core.conversation.RalderelConversation;
import com.ralderel.sdk.core.internal.model.EDeviceOrientation;
import com.ralderel.sdk.core.internal.ui.MainView;
import com.ralderel.sdk.core.internal.ui.MainViewController;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.IApplicationStateProvider;
import com.ralderel.sdk.core.internal.utils.IOrientationChangedListener;
import com.ralderel.sdk.core.internal.utils.OrientationProvider;
import com.ralderel.sdk.core.internal.utils.RalderelWakeLockHelper;
import com.ralderel.sdk.core.visitor.RalderelVisitorClient;
import com.ralderel.sdk.module.mobilecobrowsing.MobileCoBrowsingModuleProvider;
import com.ralderel.sdk.module.mobilecobrowsing.internal.InternalMobileCoBrowsingModule;
import com.ralderel.sdk.module.mobilecobrowsing.internal.OverlayContainer;
import com.ralderel.sdk.module.mobilecobrowsing.internal.screenshot.ScreenshotTaker;
import com.ralderel.server.CollaborationPage;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RalderelPluginTest {

    /**
     * The page attaches at this URL; any other base URL given to initRalderel has no page behind
     * it.
     */
    private static final String BASE_URL = "https://cobrowse.example.com";

    /**
     * Rebuilt before each test; it owns the activity and its controller, posts plugin calls and
     * hands back their replies by callback id.
     */
    private WebLayer web;
    /**
     * Attached with key-1 before each test, so initRalderel with key-1 succeeds and other keys get
     * the page's authentication error.
     */
    private CollaborationPage page;

    @Before
    public void start() {
        // Built before the page, so the activity exists when the page attaches.
        web = new WebLayer();
        page = CollaborationPage.attach(BASE_URL, "key-1");
    }

    @Test
    public void initRalderelResolvesOnReadyAndASecondCallReusesTheClient() throws Exception {
        assertEquals(true, init(BASE_URL, "key-1").getBoolean("initialized"));
        WebView sdkWebView = page.webView;
        // The WebView's shadow records each URL loaded into it, in order.
        RecordingWebView shadow = Shadow.extract(sdkWebView);
        assertEquals(BASE_URL + "/ralderel/visitor-mobile?x-ralderel-apikey=key-1&lang=es", shadow.loadedUrls.get(0));

        // A second init with the same key must reuse the client, so the page still holds the very
        // same WebView.
        assertEquals(true, init(BASE_URL, "key-1").getBoolean("initialized"));
        assertSame(sdkWebView, page.webView);
    }

    @Test
    public void isRalderelInitializedFollowsInitRalderel() throws Exception {
        // Before any initRalderel call the bridge reports not initialized.
        assertFalse(isRalderelInitialized());
        init(BASE_URL, "key-1");
        assertTrue(isRalderelInitialized());
    }

    @Test
    public void initRalderelResolvesFalseWhenThePageReportsAnErrorOrIsUnreachable() throws Exception {
        assertEquals(false, init(BASE_URL, "unknown-key").getBoolean("initialized"));   // the page's AUTHENTICATION error
        assertFalse(isRalderelInitialized());

        // a page without the device API: the check injected on page load reports SERVER_UNREACHABLE after 30 s (the web
        // layer's waiting moves the clock on as it runs on a device)
        String callbackId = web.post(call("initRalderel", new JSONObject().put("ralderelBaseUrl", "https://elsewhere.example.com").put("apiKey", "key-1")));
        // No reply within 300 ms; waiting 35000 ms covers the 30 s check, whose reply reports
        // initialized false.
        assertNull(web.reply(callbackId, 300));
        assertEquals(false, web.reply(callbackId, 35000).getJSONObject("data").getBoolean("initialized"));
    }

    @Test
    public void connectToPinJoinsAConversationItsAgentOpenedAndStartsCoBrowsing() throws Exception {
        // The conversation is opened before init so its PIN exists when the app joins.
        String pin = page.openConversation();
        init(BASE_URL, "key-1");

        // A PIN of no opened conversation gives connected false and must not start capture on the
        // page.
        assertEquals(false, connectToPin("00000000").getBoolean("connected"));
        assertFalse(page.capturing);

        assertEquals(true, connectToPin(pin).getBoolean("connected"));
        CollaborationPage.Conversation conversation = page.byPin(pin);
        // The joined conversation's single layer has reached ACTIVE; at least one tile set must
        // then reach the page within 10 s.
        assertEquals("ACTIVE", conversation.layers.values().iterator().next().getString("state"));
        assertTrue(CollaborationPage.await(() -> page.tileSets >= 1, 10000));

        // the co-browsing frame and its indicator over the app; a marker the agent sets shows in a window of its own
        View decor = web.activity.getWindow().getDecorView();
        assertNotNull(find(decor, "CobrowsingFrameLayout"));
        assertNotNull(find(decor, "CoBrowsingIndicator"));
        JSONObject marker = new JSONObject("{\"isPoint\":true,\"posX\":100,\"posY\":200,\"width\":0,\"height\":0,\"markerId\":\"m1\","
            + "\"color\":{\"r\":255,\"g\":0,\"b\":0,\"a\":1}}");
        // An empty reply means the module acknowledged the event.
        assertEquals("", replyOf(page.sendEvent("RalderelCapturingModule", "MarkerEvent", marker)));
        // The length check guards the stream; the marker is found by the overlay id of its own
        // root view, not inside the activity's decor.
        assertTrue(CollaborationPage.await(() -> WindowManagerGlobal.getInstance().getViewRootNames().length > 0
            && java.util.Arrays.stream(WindowManagerGlobal.getInstance().getViewRootNames())
                .anyMatch(name -> WindowManagerGlobal.getInstance().getRootView(name).getId() == R.id.marker_overlay), 5000));
    }

    /**
     * Depth-first, parent before children and children in index order; returns the first view
     * whose class simple name matches, or null. Matching by simple name means the SDK's view
     * classes need not be visible here.
     */
    static View find(View view, String simpleClassName) {
        if (view.getClass().getSimpleName().equals(simpleClassName)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), simpleClassName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void captureSendsTilesOfTheAppsScreen() throws Exception {
        // A 100 px high red band across the content, so the tiles must show red in one known
        // strip.
        View band = new View(web.activity);
        band.setBackgroundColor(Color.RED);
        web.activity.addContentView(band, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        coBrowse(2);   // a set, then the same screen at high quality

        View decor = web.activity.getWindow().getDecorView();
        int right = 0, bottom = 0;
        // Each tile's JPEG must be as big as the area it covers, and the furthest right and bottom
        // edges of all tiles must equal the decor's size, so the tiles reach the whole window.
        for (CollaborationPage.Tile tile : page.tiles) {
            assertEquals(tile.width, tile.jpegWidth);   // each tile is a JPEG of its size
            assertEquals(tile.height, tile.jpegHeight);
            right = Math.max(right, tile.x + tile.width);
            bottom = Math.max(bottom, tile.y + tile.height);
        }
        assertEquals(decor.getWidth(), right);
        assertEquals(decor.getHeight(), bottom);
        int[] bandLocation = new int[2];
        band.getLocationInWindow(bandLocation);
        // mid-width: the indicator starts at the top left corner and slides to its own after the first captures
        int inBand = pixel(decor.getWidth() / 2, bandLocation[1] + 50);
        int belowBand = pixel(decor.getWidth() / 2, bandLocation[1] + 150);
        // Thresholds rather than exact values allow for JPEG loss; the hex of the sample is the
        // failure message.
        assertTrue(Integer.toHexString(inBand), red(inBand) > 200 && green(inBand) < 60 && blue(inBand) < 60);
        assertFalse(Integer.toHexString(belowBand), red(belowBand) > 200 && green(belowBand) < 60);
    }

    @Test
    public void theBridgeAnswersWaitingCallsAndRejectsUnknownOnes() throws Exception {
        init(BASE_URL, "key-1");
        // a callResponse for no waiting native call, and an event for an unknown module, get exception replies
        assertRejected(page.call("RalderelCoreModule", "callResponse", "no-such-call", "[]"));
        assertRejected(page.sendEvent("NoSuchModule", "personChanged", null));
        // the events a module knows are acknowledged
        assertEquals("", replyOf(page.sendEvent("RalderelConversationModule", "layersChanged", new JSONArray())));
    }

    @Test
    public void anErrorEventOfTypeExecutionKeepsTheClientAndAnyOtherEndsIt() throws Exception {
        init(BASE_URL, "key-1");
        WebView first = page.webView;
        // replyOf waits until the event is handled, so the following init sees its effect.
        replyOf(page.sendEvent("RalderelCoreModule", "Error", new JSONArray().put("EXECUTION").put("a recoverable failure")));
        init(BASE_URL, "key-1");
        assertSame(first, page.webView);

        // Any other error type ends the client; the test waits until no client instance exists,
        // and the next init must build a new client with a new WebView.
        page.sendEvent("RalderelCoreModule", "Error", new JSONArray().put("INTERNAL").put("the session ended"));
        assertTrue(CollaborationPage.await(() -> !ApplicationProviderUtil.checkIfClientInstanceHasBeenCreated(), 5000));
        assertEquals(true, init(BASE_URL, "key-1").getBoolean("initialized"));
        assertNotSame("a new client, with a new WebView", first, page.webView);
    }

    @Test
    public void coBrowsingStartsOnlyWithAnActivatingMobileCoBrowsingLayerOfMyOwn() throws Exception {
        init(BASE_URL, "key-1");
        // Each layer breaks exactly one condition: not my layer, wrong type, state APPROVING, or
        // already ACTIVE.
        String[] refused = {
            "{\"id\":\"L\",\"type\":\"MOBILE_COBROWSING\",\"state\":\"ACTIVATING\",\"myLayer\":false,\"displayed\":true,\"switchAllowed\":true}",
            "{\"id\":\"L\",\"type\":\"WEB_COBROWSING\",\"state\":\"ACTIVATING\",\"myLayer\":true,\"displayed\":true,\"switchAllowed\":true}",
            "{\"id\":\"L\",\"type\":\"MOBILE_COBROWSING\",\"state\":\"APPROVING\",\"myLayer\":true,\"displayed\":true,\"switchAllowed\":true}",
            // already active: co-browsing runs, it is not started again
            "{\"id\":\"L\",\"type\":\"MOBILE_COBROWSING\",\"state\":\"ACTIVE\",\"myLayer\":true,\"displayed\":true,\"switchAllowed\":true}",
        };
        // A fresh conversation per layer, so each round joins by a new PIN.
        for (String layer : refused) {
            String pin = page.openConversation();
            String conversationId = page.byPin(pin).id;
            JSONArray layers = new JSONArray("[" + layer + "]");
            // Answers are keyed by module and method; this one marks the conversation joined and
            // sends layersChanged with the one layer before replying with the conversation id, so
            // the SDK sees the layer while joining.
            page.answers.put("RalderelCoreModule.joinConversation", params -> {
                page.byPin(pin).joined = true;
                page.sendEvent("RalderelConversationModule", "layersChanged", layers);
                return new JSONArray().put(conversationId);
            });
            boolean connected = connectToPin(pin).getBoolean("connected");
            // The page's received messages build up across rounds, so a switchToLayer sent in any
            // round fails this and every later round.
            assertFalse(layer, page.received.stream().anyMatch(message -> message.contains("'switchToLayer'")));
            // For the ACTIVE layer co-browsing is already running, so its connected value is not
            // checked.
            if (!layer.contains("\"ACTIVE\"")) {
                assertFalse(layer, connected);   // co-browsing did not start
            }
        }
    }

    @Test
    public void withoutTheIndicatorSectionTheFrameTakesItsOpaqueDefaultColour() throws Exception {
        // Removed before init, so the SDK reads a configuration without the indicator section.
        page.configuration.remove("mobileCoBrowsingIndicatorConfiguration");
        String pin = page.openConversation();
        init(BASE_URL, "key-1");
        assertEquals(true, connectToPin(pin).getBoolean("connected"));
        View decor = web.activity.getWindow().getDecorView();
        assertTrue(CollaborationPage.await(() -> find(decor, "CobrowsingFrameLayout") != null, 5000));
        View top = find(decor, "CobrowsingFrameLayout").findViewById(com.ralderel.sdk.module.mobilecobrowsing.R.id.top);
        // Color.rgb sets alpha to 255, so this also proves the default colour is opaque.
        assertEquals(Color.rgb(0, 204, 102), ((ColorDrawable) top.getBackground()).getColor());
    }

    @Test
    public void openRequestsOfJoinedConversationsAreAlwaysAnswered() throws Exception {
        // The visitor client is made by RalderelCallTest's helpers from the web layer and a key-1
        // configuration, without the initRalderel plugin call.
        RalderelVisitorClient client = RalderelCallTest.visitorClient(web, RalderelCallTest.configuration(web, "key-1"));
        String first = page.openConversation();
        String second = page.openConversation();
        // A thread-safe list, since callbacks may add from another thread while await polls it.
        List<Object> results = new CopyOnWriteArrayList<>();
        client.joinConversation(first, results::add, null);
        client.joinConversation(second, results::add, null);
        assertTrue(CollaborationPage.await(() -> results.size() == 2, 5000));
        RalderelConversation conversation = (RalderelConversation) results.get(1);
        results.clear();

        conversation.open(done -> results.add("opened"), null);
        assertTrue(CollaborationPage.await(() -> results.size() == 1, 5000));
        // Opening the conversation that is already open succeeds at once, so both results arrive
        // in order with no wait.
        conversation.open(done -> results.add("already open"), null);   // the open conversation: success at once
        assertEquals(List.of("opened", "already open"), results);

        // the overview clears the open conversation; a conversation joined before is fetched again and opens
        page.answers.put("RalderelConversationModule.openConversationOverview", params -> new JSONArray());
        client.openConversationOverview(done -> results.add("overview"), null);
        assertTrue(CollaborationPage.await(() -> results.size() == 3, 5000));
        // The first conversation is joined again and opened from within the join callback.
        client.joinConversation(first, joined -> joined.open(done -> results.add("opened again"), null), null);
        assertTrue(CollaborationPage.await(() -> results.size() == 4, 5000));
        assertEquals("opened again", results.get(3));
    }

    @Test
    public void initRalderelStartsWithACookieWithoutAnEqualsSignInTheWebView() throws Exception {
        // A cookie set for the base URL with no equals sign must not stop initRalderel from
        // resolving true.
        CookieManager.getInstance().setCookie(BASE_URL, "consent");
        assertEquals(true, init(BASE_URL, "key-1").getBoolean("initialized"));
    }

    @Test
    public void thePageHearsOfTheBackgroundWhenTheAppLeavesNotWhenItSwitchesActivities() throws Exception {
        init(BASE_URL, "key-1");
        // Pausing the first activity, starting a second and only then stopping the first keeps a
        // visible activity the whole time, so FOREGROUND is reported and BACKGROUND is not.
        web.controller.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        web.controller.stop();
        assertTrue(CollaborationPage.await(() -> applicationStates().contains("FOREGROUND"), 5000));
        assertFalse(applicationStates().toString(), applicationStates().contains("BACKGROUND"));

        // Stopping the last visible activity sends the app to the background.
        other.pause().stop();
        assertTrue(CollaborationPage.await(() -> applicationStates().contains("BACKGROUND"), 5000));
    }

    /**
     * Collects the data of applicationStateChanged events in the order the page recorded them;
     * optString gives an empty string for a missing name, so such events are skipped.
     */
    private List<String> applicationStates() {
        List<String> states = new ArrayList<>();
        for (JSONObject event : page.events) {
            if (event.optString("name").equals("applicationStateChanged")) {
                states.add(event.optString("data"));
            }
        }
        return states;
    }

    @Test
    public void theLoadingViewGoesWhenTheUiIsReadyRightAfterItsControllerIsMade() {
        // View::new supplies the loading view, so the container starts showing a plain view.
        MainView mainView = new MainView(web.activity, View::new);   // a still loading view of the host's
        // Called before the view is attached or shown, the switch must still take effect once it
        // is.
        new MainViewController(mainView).switchFromLoadingToNormalUi();   // before the loading view is shown
        web.activity.addContentView(mainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Running the main looper for a second lets posted and delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, mainView.getUiLoadingContainer().getVisibility());
    }

    @Test
    public void theUiVisibilityIsKnownAfterTheSdkIsTornDownAndStartedAgain() {
        // After teardown the UI counts as not visible; after onCreate and attaching a 10 by 10
        // MainView it must count as visible again.
        RalderelApplicationHelper.onTerminate();
        assertFalse(ApplicationProviderUtil.isUiVisible());
        RalderelApplicationHelper.onCreate(web.activity.getApplication());
        web.activity.addContentView(new MainView(web.activity, null), new ViewGroup.LayoutParams(10, 10));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ApplicationProviderUtil.isUiVisible());
    }

    @Test
    public void wakeLocksKeepTheScreenOnInEachActivityThatBecomesActive() {
        IApplicationStateProvider provider = ApplicationProviderUtil.getApplicationStateProvider();
        RalderelWakeLockHelper locks = RalderelWakeLockHelper.getInstance();
        web.controller.pause();
        // Added while the only activity is paused, the lock must still reach the activity that
        // resumes.
        locks.addWakeLock(provider);   // while no activity is active
        web.controller.resume();
        assertTrue(keepsScreenOn(web.activity));
        // With two locks held, a newly created activity must also keep the screen on.
        locks.addWakeLock(provider);   // two locks held, then another activity
        web.controller.pause();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(keepsScreenOn(other));
        // One remove for each add, so the static lock count returns to where it began.
        locks.removeWakeLock(provider);
        locks.removeWakeLock(provider);
    }

    /**
     * True when the window's flags carry the keep-screen-on bit.
     */
    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void orientationListenersMayUnregisterThemselvesWhenNotified() {
        OrientationProvider orientations = ApplicationProviderUtil.getOrientationProvider();
        List<EDeviceOrientation> heard = new ArrayList<>();
        // Two listeners that each unregister themselves while being notified; both must still hear
        // the change exactly once.
        for (int i = 0; i < 2; i++) {
            orientations.registerListener(new IOrientationChangedListener() {
                @Override
                public void onOrientationChanged(EDeviceOrientation orientation) {
                    heard.add(orientation);
                    orientations.unregisterListener(this);
                }
            });
        }
        // ORIENTATION_LANDSCAPE must reach each listener as EDeviceOrientation.LANDSCAPE.
        orientations.onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(List.of(EDeviceOrientation.LANDSCAPE, EDeviceOrientation.LANDSCAPE), heard);
    }

    @Test
    public void stopCapturingIsAnsweredBeforeAnyCaptureAndEndsATileRequestWaitingForANewScreen() throws Exception {
        init(BASE_URL, "key-1");
        // stopCapturing before any capture must still be acknowledged with an empty reply.
        assertEquals("", replyOf(page.call("RalderelCapturingModule", "stopCapturing")));

        String pin = page.openConversation();
        connectToPin(pin);
        assertTrue(CollaborationPage.await(() -> page.tileSets >= 2, 10000));
        int sets = -1;
        // Polls once a second until no new set arrives in a second; await with a condition that
        // never holds serves as a one-second wait that runs the looper.
        while (sets != page.tileSets) {   // until the screen stands still: the page's next request waits for a new one
            sets = page.tileSets;
            CollaborationPage.await(() -> false, 1000);
        }
        // Thread.sleep does not run the main looper, unlike await.
        Thread.sleep(500);   // the main looper stands, so the capture loop waits for its next frame
        page.capturing = false;
        CompletableFuture<String> stopped = page.call("RalderelCapturingModule", "stopCapturing");
        Thread.sleep(200);   // stopped on the page's thread while the looper still stands
        assertEquals("", replyOf(stopped));
        int setsBeforeStop = sets;
        // The request that waited for a new screen must be answered by stopCapturing, adding
        // exactly one set.
        assertTrue("the waiting request is answered", CollaborationPage.await(() -> page.tileSets == setsBeforeStop + 1, 5000));
        // After stopping, captureScreen must still answer with a non-empty array.
        assertTrue(new JSONArray(replyOf(page.call("RalderelCapturingModule", "captureScreen"))).length() > 0);
    }

    @Test
    public void aSmallerMaxResolutionSetWhileCapturingScalesTheTiles() throws Exception {
        coBrowse(1);
        View decor = web.activity.getWindow().getDecorView();
        // Halves the window size; for a 480 by 800 window the last tile must end at 240, 400.
        page.configuration.put("maxResolution", new JSONObject().put("x", decor.getWidth() / 2).put("y", decor.getHeight() / 2));
        // The changed configuration is sent again through initialize while capture runs.
        assertEquals("", replyOf(page.call("RalderelCoreModule", "initialize", page.configuration.toString())));
        int sets = page.tileSets;
        // Two further sets, so the last tile comes from a set captured after the new limit.
        assertTrue(CollaborationPage.await(() -> page.tileSets >= sets + 2, 20000));
        // Taken as the bottom right tile of its set, since a set's tiles are recorded in order.
        CollaborationPage.Tile last = page.tiles.get(page.tiles.size() - 1);   // a set's bottom right tile
        assertEquals(decor.getWidth() / 2, last.x + last.width);
        assertEquals(decor.getHeight() / 2, last.y + last.height);
    }

    @Test
    public void aClientThatEndsReleasesItsWakeLockAndAddsNoTouchWindowLater() throws Exception {
        // ended by the page's error before the touch window's delay ran out (await runs the looper, not its clock)
        String callbackId = web.post(call("initRalderel", new JSONObject().put("ralderelBaseUrl", BASE_URL).put("apiKey", "unknown-key")));
        // Waits until the web view has recorded a reply, so the client has ended before the touch
        // window's delay runs out.
        assertTrue(CollaborationPage.await(() -> !RecordingWebView.REPLIES.isEmpty(), 5000));
        assertEquals(false, web.reply(callbackId, 1000).getJSONObject("data").getBoolean("initialized"));
        // Running the looper for a second passes that delay; no touch window may appear for the
        // ended client.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, touchWindows());

        // The static count before co-browsing, to compare with after the client ends.
        int locks = ReflectionHelpers.getStaticField(RalderelWakeLockHelper.class, "lockCount");
        coBrowse(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One touch window while co-browsing runs.
        assertEquals(1, touchWindows());
        page.sendEvent("RalderelCoreModule", "Error", new JSONArray().put("INTERNAL").put("the session ended"));
        assertTrue(CollaborationPage.await(() -> !ApplicationProviderUtil.checkIfClientInstanceHasBeenCreated(), 5000));
        // Once the client has ended, the wake lock count must fall back to the value recorded
        // before co-browsing.
        assertTrue(CollaborationPage.await(() -> locks == (int) ReflectionHelpers.getStaticField(RalderelWakeLockHelper.class, "lockCount"), 5000));
    }

    /**
     * Counts root windows whose view is a LinearLayout with type TYPE_APPLICATION_PANEL.
     */
    private static int touchWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        return (int) Arrays.stream(windows.getViewRootNames()).map(windows::getRootView)
            .filter(view -> view instanceof LinearLayout && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL)
            .count();
    }

    @Test
    public void aMarkerWhileTheAppIsInTheBackgroundShowsNothing() throws Exception {
        coBrowse(1);
        // Pausing and stopping the only activity puts the app in the background before the marker
        // arrives.
        web.controller.pause().stop();
        JSONObject marker = new JSONObject("{\"isPoint\":true,\"posX\":100,\"posY\":200,\"width\":0,\"height\":0,\"markerId\":\"m1\","
            + "\"color\":{\"r\":255,\"g\":0,\"b\":0,\"a\":1}}");
        assertEquals("", replyOf(page.sendEvent("RalderelCapturingModule", "MarkerEvent", marker)));
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The marker is acknowledged, yet no root window with the marker overlay id appears.
        assertFalse(Arrays.stream(windows.getViewRootNames()).anyMatch(name -> windows.getRootView(name).getId() == R.id.marker_overlay));
    }

    @Test
    public void theCoBrowsingModuleKeepsPrivateViewsAndIsInactiveBeforeAClientUsesIt() {
        // Private view ids and named private areas are kept on the module itself; before any
        // client uses it, both its plain value and its observable's first value report inactive.
        InternalMobileCoBrowsingModule module = (InternalMobileCoBrowsingModule) MobileCoBrowsingModuleProvider.create();
        module.addPrivateView(7);
        module.setPrivateArea("card", 0, 0, 10, 10);
        assertEquals(Set.of(7), module.getPrivateViews());
        assertEquals(Set.of("card"), module.getPrivateAreas().keySet());
        assertFalse(module.isMobileCoBrowsingActiveValue());
        assertEquals(false, module.isMobileCoBrowsingActive().blockingFirst());
    }

    @Test
    public void aScreenshotHoldsEachWindowOnceAndInPlace() throws Exception {
        // Robolectric's SurfaceView holder has no Surface: this one has one not yet valid, as before a GL thread draws
        GLSurfaceView gl = new GLSurfaceView(web.activity) {
            // A Surface created here has not been made valid, as a GL surface is before its thread
            // draws.
            final Surface surface = new Surface();
            @Override public SurfaceHolder getHolder() {
                SurfaceHolder holder = super.getHolder();
                // A proxy holder that returns that surface for getSurface and forwards every other
                // call to the real holder.
                return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
            }
        };
        web.activity.addContentView(gl, new ViewGroup.LayoutParams(50, 50));
        Dialog dialog = new Dialog(web.activity);
        dialog.setContentView(new View(web.activity));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.GREEN));
        // Without dimming, pixels beside the dialog are not darkened in the screenshot.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.START);
        dialog.getWindow().setLayout(100, 100);
        WindowManager.LayoutParams position = dialog.getWindow().getAttributes();
        // Top-start gravity makes x and y offsets from the top left, so the dialog sits at 60, 150
        // with a 100 by 100 size.
        position.x = 60;
        position.y = 150;
        dialog.getWindow().setAttributes(position);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        int[] dialogLocation = new int[2];
        dialog.getWindow().getDecorView().getLocationOnScreen(dialogLocation);
        // A positive location proves the offset was applied.
        assertTrue(dialogLocation[0] > 0 && dialogLocation[1] > 0);

        ScreenshotTaker taker = new ScreenshotTaker();
        List<Bitmap> screenshots = new CopyOnWriteArrayList<>();
        taker.getCapturingObservable().subscribe(screenshots::add);
        // A 1 by 1 bitmap serves as the overlay.
        taker.createScreenshotBitmap(new OverlayContainer(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), web.activity);
        assertTrue(CollaborationPage.await(() -> !screenshots.isEmpty(), 5000));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, still exactly one bitmap, so no second screenshot followed.
        assertEquals(1, screenshots.size());
        Bitmap screenshot = screenshots.get(0);
        // With the dialog at 60, 150 the pixel at 110, 200 must be green, so the dialog is drawn
        // in its own place.
        assertEquals(Color.GREEN, screenshot.getPixel(dialogLocation[0] + 50, dialogLocation[1] + 50));
        // The pixel at 170, 350 must not be green, so the dialog's offset was not applied twice.
        assertFalse(screenshot.getPixel(2 * dialogLocation[0] + 50, 2 * dialogLocation[1] + 50) == Color.GREEN);
    }

    // the screen's pixel at x, y in the last tiles that hold it
    private int pixel(int x, int y) {
        // Searches newest first, so a later set, such as a high-quality one of the same screen,
        // wins over an older tile.
        for (int i = page.tiles.size() - 1; i >= 0; i--) {
            CollaborationPage.Tile tile = page.tiles.get(i);
            if (x >= tile.x && x < tile.x + tile.width && y >= tile.y && y < tile.y + tile.height) {
                // The tile image's pixel at coordinates relative to the tile, as an RGB int.
                return tile.image().getRGB(x - tile.x, y - tile.y);
            }
        }
        // Fails the test when no tile covers the point.
        throw new AssertionError("no tile holds " + x + "," + y);
    }

    /**
     * Fails when the reply is not done within 5 s; get rethrows a page error as an
     * ExecutionException.
     */
    static String replyOf(CompletableFuture<String> reply) throws Exception {
        assertTrue(CollaborationPage.await(reply::isDone, 5000));
        return reply.get();
    }

    static void assertRejected(CompletableFuture<String> reply) throws Exception {
        try {
            replyOf(reply);
            // An AssertionError is not an ExecutionException, so an accepted call escapes the
            // catch and fails the test.
            throw new AssertionError("accepted");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof CollaborationPage.PageError);
        }
    }

    /**
     * Waits up to 10 s for the plugin reply and returns its data object.
     */
    private JSONObject init(String baseUrl, String apiKey) throws Exception {
        return web.call(call("initRalderel", new JSONObject().put("ralderelBaseUrl", baseUrl).put("apiKey", apiKey)), 10000)
            .getJSONObject("data");
    }

    // the page's agent opens a conversation, the app joins it by PIN and the page has had its first tile sets
    private void coBrowse(int tileSets) throws Exception {
        // The conversation is opened before init and connectToPin, so the PIN exists when the app
        // joins.
        String pin = page.openConversation();
        init(BASE_URL, "key-1");
        connectToPin(pin);
        assertTrue(CollaborationPage.await(() -> page.tileSets >= tileSets, 10000));
    }

    private JSONObject connectToPin(String pin) throws Exception {
        return web.call(call("connectToPin", new JSONObject().put("pin", pin)), 10000).getJSONObject("data");
    }

    private boolean isRalderelInitialized() throws Exception {
        return web.call(call("isRalderelInitialized", new JSONObject()), 10000).getJSONObject("data").getBoolean("initialized");
    }

    /**
     * The envelope the bridge expects: plugin id, method name and options.
     */
    private static JSONObject call(String method, JSONObject options) throws Exception {
        return new JSONObject().put("pluginId", "CapacitorRalderel").put("methodName", method).put("options", options);
    }

    /**
     * Bits 16 to 23 of the pixel; for 0xFFFF0000 red is 255, while green and blue are 0.
     */
    private static int red(int rgb) { return (rgb >> 16) & 0xff; }
    private static int green(int rgb) { return (rgb >> 8) & 0xff; }
    private static int blue(int rgb) { return rgb & 0xff; }
}
