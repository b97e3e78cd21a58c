package com.ralderel.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the collaboration server and its visitor page (outside, can't be had; under Robolectric no WebView runs
 * JavaScript). It plays the page for the SDK's WebView: RecordingWebView hands it every loadUrl/evaluateJavascript;
 * a load of {@code <base>/ralderel/visitor-mobile?x-ralderel-apikey=K} (or the agent page {@code <base>/app/agent-mobile?..})
 * runs the page (initialize, READY), any other
 * URL loads a page without the device API. It reads the "javascript:ralderelDeviceResponse.fn('..', ..)" messages
 * native code sends and answers on its own thread, as page JavaScript does, through the WebView's registered
 * JavaScript interfaces (window.RalderelCoreModule, window.RalderelCapturingModule, ...).
 * Its agent side opens conversations with PINs ({@link #openConversation}); a visitor joining by PIN gets a mobile
 * co-browsing layer, and switching to it starts a captureScreen loop whose tiles are kept in {@link #tiles}.
 */
public class CollaborationPage {

    /** The page RecordingWebView hands WebView traffic to, or null. */
    public static volatile CollaborationPage attached;

    /** A native call the page answers: its params in, the callResponse data out (null leaves it unanswered). */
    public interface Answer {
        JSONArray answer(JSONArray params) throws PageError;
    }

    /** Answered as the page does on failure: an Error event {type, message, native call id}. */
    public static class PageError extends Exception {
        public final String type;
        public PageError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    public static final class Conversation {
        public final String id;
        public final String pin;
        public final Map<String, JSONObject> layers = new LinkedHashMap<>();
        public volatile boolean joined;
        Conversation(String id, String pin) {
            this.id = id;
            this.pin = pin;
        }
    }

    /** A tile the device sent for captureScreen; jpegWidth/jpegHeight are -1 unless data decodes as an image. */
    public static final class Tile {
        public final String id;
        public final int x, y, width, height, jpegWidth, jpegHeight;
        public final byte[] jpeg;
        Tile(JSONObject json) throws JSONException {
            id = json.getString("id");
            x = json.getInt("posX");
            y = json.getInt("posY");
            width = json.getInt("width");
            height = json.getInt("height");
            jpeg = Base64.decode(json.getString("data"), Base64.DEFAULT);
            BufferedImage image = image();
            jpegWidth = image == null ? -1 : image.getWidth();
            jpegHeight = image == null ? -1 : image.getHeight();
        }
        public BufferedImage image() {
            try {
                return ImageIO.read(new ByteArrayInputStream(jpeg));
            } catch (Exception e) {
                return null;
            }
        }
        @Override public String toString() {
            return id + " at " + x + "," + y + " " + width + "x" + height + ", " + jpeg.length + " bytes"
                + (jpegWidth < 0 ? " (not an image)" : ", JPEG " + jpegWidth + "x" + jpegHeight);
        }
    }

    private static final Pattern CALL = Pattern.compile("^javascript:ralderelDeviceResponse\\.(\\w+)\\((.*)\\)$", Pattern.DOTALL);
    private static final Pattern STRING = Pattern.compile("'((?:[^'\\\\]++|\\\\.)*+)'");
    private static final Pattern TIMEOUT = Pattern.compile("^javascript:setTimeout\\(function\\(\\) \\{if\\(window\\['ralderelDeviceResponse'\\] == null\\) \\{.*?(\\w+)\\.sendEvent\\('([^']*)','(.*)'\\);\\}\\}, (\\d+)\\);$", Pattern.DOTALL);

    public final String baseUrl;
    private final Set<String> apiKeys;
    public final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    public final List<Tile> tiles = new CopyOnWriteArrayList<>();
    /** Every message native code sent to the page, as sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The events native code emitted (emitEvent's JSON). */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /** What the page's initialize hands the device; a test may add to it before the page loads. */
    public final JSONObject configuration;
    public volatile WebView webView;
    public volatile String pushToken;
    /** What the server hands a device that registers its push token: the secret its push data is encrypted with. */
    public volatile String sharedSecret = "";
    public volatile Boolean hidden;
    public volatile int tileSets;
    /** Set while a co-browsing layer is shown: the page asks for the screen again after each tile set. */
    public volatile boolean capturing;
    private volatile boolean deviceApi;
    private volatile Conversation open;
    private final Map<String, CompletableFuture<String>> pageCalls = new ConcurrentHashMap<>();
    private final Set<String> captureCalls = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger loads = new AtomicInteger();
    private static final String PAGE_THREAD = "collaboration-page";
    private final Handler pageThread;

    /** Serves the visitor page under baseUrl for the given API keys, from now on. */
    public static CollaborationPage attach(String baseUrl, String... apiKeys) {
        CollaborationPage page = new CollaborationPage(baseUrl, apiKeys);
        attached = page;
        return page;
    }

    private CollaborationPage(String baseUrl, String... apiKeys) {
        this.baseUrl = baseUrl;
        this.apiKeys = Set.of(apiKeys);
        HandlerThread thread = new HandlerThread(PAGE_THREAD);   // as a WebView's JavaBridge thread, it has a looper
        thread.setDaemon(true);
        thread.start();
        pageThread = new Handler(thread.getLooper());
        try {
            configuration = new JSONObject(CONFIGURATION);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answers.put("RalderelCoreModule.joinConversation", this::joinConversation);
        answers.put("RalderelCoreModule.registerPushNotificationToken", params -> {
            pushToken = params.optString(0, null);
            return new JSONArray().put(sharedSecret);
        });
        answers.put("RalderelConversationModule.openConversation", params -> {
            open = joined(params.optString(0));
            return new JSONArray();
        });
        answers.put("RalderelConversationModule.switchToLayer", params -> layer(params.optString(0), "ACTIVE"));
        answers.put("RalderelConversationModule.stopLayer", params -> layer(params.optString(0), null));
    }

    /** The agent side opens a conversation: returns its PIN. */
    public String openConversation() {
        String pin;
        do {
            pin = String.valueOf(10000000 + new SecureRandom().nextInt(90000000));
        } while (byPin(pin) != null);
        Conversation conversation = new Conversation("conversation-" + (conversations.size() + 1), pin);
        conversations.put(conversation.id, conversation);
        return pin;
    }

    public Conversation byPin(String pin) {
        return conversations.values().stream().filter(c -> c.pin.equals(pin)).findFirst().orElse(null);
    }

    /** The page calls window.RalderelCoreModule.sendEvent(id, {module, name, data}); completes with the device's reply. */
    public CompletableFuture<String> sendEvent(String module, String name, Object data) {
        JSONObject event = new JSONObject();
        try {
            event.put("module", module).put("name", name).putOpt("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return call("RalderelCoreModule", "sendEvent", event.toString());
    }

    /**
     * The page calls window.[module].[method](id, args...) on its thread (at once when called there); completes with the device's
     * deviceResponseFunction for id, or exceptionally with its deviceResponseExceptionFunction message. Args are strings,
     * or numbers (Float) and booleans where the method takes them, as the WebView's bridge converts JavaScript values.
     */
    public CompletableFuture<String> call(String module, String method, Object... args) {
        String id = "page-" + ids.incrementAndGet();
        CompletableFuture<String> reply = new CompletableFuture<>();
        pageCalls.put(id, reply);
        Object[] idAndArgs = new Object[args.length + 1];
        idAndArgs[0] = id;
        System.arraycopy(args, 0, idAndArgs, 1, args.length);
        Runnable script = () -> {
            try {
                invoke(module, method, idAndArgs);
            } catch (Exception e) {
                reply.completeExceptionally(e);
            }
        };
        if (Thread.currentThread().getName().equals(PAGE_THREAD)) {
            script.run();   // page JavaScript calls the bridge synchronously
        } else {
            onPage(script);
        }
        return reply;
    }

    /** Waits on the test's (main) thread, running the main looper, until the condition holds; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    // page JavaScript: an error in a script ends that script only
    private void onPage(Runnable script) {
        pageThread.post(() -> {
            try {
                script.run();
            } catch (RuntimeException e) {
                System.err.println("collaboration page: " + e);
                e.printStackTrace();
            }
        });
    }

    /** From RecordingWebView: a WebView loads a URL or runs a script. */
    public void load(WebView view, String url) {
        if (url.startsWith("javascript:")) {
            if (view == webView) {
                received.add(url);
                onPage(() -> run(url));
            }
        } else if (shadowOf(view).getJavascriptInterface("RalderelCoreModule") != null) {
            webView = view;
            deviceApi = false;
            loads.incrementAndGet();
            new Handler(Looper.getMainLooper()).post(() -> navigate(view, url));
        }
    }

    // The browser's part: page start, the page's script, page finished.
    private void navigate(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        String visitorPage = baseUrl + "/ralderel/visitor-mobile?";
        if (url.startsWith(visitorPage) || url.startsWith(baseUrl + "/app/agent-mobile?")) {
            deviceApi = true;
            String apiKey = android.net.Uri.parse(url).getQueryParameter("x-ralderel-apikey");
            onPage(() -> start(apiKey));
        }
        client.onPageFinished(view, url);
    }

    private void start(String apiKey) {
        if (!apiKeys.contains(apiKey)) {
            sendEvent("RalderelCoreModule", "Error", new JSONArray().put("AUTHENTICATION").put("Unknown API key"));
            return;
        }
        call("RalderelCoreModule", "initialize", configuration.toString());
        call("RalderelCoreModule", "updateRalderelApiState", "READY");
    }

    // One message from native code, on the page's thread
    private void run(String script) {
        Matcher timeout = TIMEOUT.matcher(script);
        if (timeout.matches()) {
            // the device API check: after its delay, a page (still loaded) without ralderelDeviceResponse reports the error
            int load = loads.get();
            new Handler(Looper.getMainLooper()).postDelayed(() -> onPage(() -> {
                if (load == loads.get() && !deviceApi) {
                    invoke(timeout.group(1), "sendEvent", timeout.group(2), StringEscapeUtils.unescapeEcmaScript(timeout.group(3)));
                }
            }), Long.parseLong(timeout.group(4)));
            return;
        }
        if (script.startsWith("javascript:document.hidden = ")) {
            hidden = script.contains("true");
            return;
        }
        Matcher call = CALL.matcher(script);
        if (!deviceApi || !call.matches()) {
            return;   // TypeError/ReferenceError in the page: nothing happens
        }
        List<String> args = new ArrayList<>();
        Matcher string = STRING.matcher(call.group(2));
        while (string.find()) {
            args.add(StringEscapeUtils.unescapeEcmaScript(string.group(1)));
        }
        try {
            switch (call.group(1)) {
                case "callWithResponse":
                    answer(args.get(0), args.get(1) + "." + args.get(2), new JSONArray(args.get(3)));
                    break;
                case "emitEvent":
                    events.add(new JSONObject(args.get(0)));
                    break;
                case "deviceResponseFunction":
                    if (captureCalls.remove(args.get(0))) {
                        receiveTiles(new JSONArray(args.get(1)));
                    }
                    complete(args.get(0), args.get(1), false);
                    break;
                case "deviceResponseExceptionFunction":
                    complete(args.get(0), args.get(1), true);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException("page can't read " + script, e);
        }
    }

    private void answer(String nativeId, String function, JSONArray params) {
        Answer answer = answers.get(function);
        if (answer == null) {
            return;   // the page has no such function: the call stays unanswered
        }
        try {
            JSONArray result = answer.answer(params);
            if (result != null) {
                call("RalderelCoreModule", "callResponse", nativeId, result.toString());
            }
        } catch (PageError e) {
            sendEvent("RalderelCoreModule", "Error", new JSONArray().put(e.type).put(e.getMessage()).put(nativeId));
        }
    }

    private void complete(String id, String payload, boolean failed) {
        CompletableFuture<String> reply = pageCalls.remove(id);
        if (reply != null && failed) {
            reply.completeExceptionally(new PageError("EXECUTION", payload));
        } else if (reply != null) {
            reply.complete(payload);
        }
    }

    private JSONArray joinConversation(JSONArray params) throws PageError {
        Conversation conversation = byPin(params.optString(0));
        if (conversation == null) {
            throw new PageError("EXECUTION", "No conversation with PIN " + params.optString(0));
        }
        conversation.joined = true;
        try {
            String layerId = conversation.id + "-layer-" + (conversation.layers.size() + 1);
            conversation.layers.put(layerId, new JSONObject().put("id", layerId).put("type", "MOBILE_COBROWSING")
                .put("state", "ACTIVATING").put("myLayer", true).put("displayed", false).put("switchAllowed", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        layersChanged(conversation);
        return new JSONArray().put(conversation.id);
    }

    private Conversation joined(String conversationId) throws PageError {
        Conversation conversation = conversations.get(conversationId);
        if (conversation == null || !conversation.joined) {
            throw new PageError("EXECUTION", "Not in conversation " + conversationId);
        }
        return conversation;
    }

    // switchToLayer (state ACTIVE: it is displayed and its capture loop starts) and stopLayer (state null: it ends)
    private JSONArray layer(String layerId, String state) throws PageError {
        Conversation conversation = open;
        JSONObject layer = conversation == null ? null : conversation.layers.get(layerId);
        if (layer == null) {
            throw new PageError("EXECUTION", "No layer " + layerId + " in the open conversation");
        }
        if (state == null) {
            conversation.layers.remove(layerId);
            capturing = false;
            call("RalderelCapturingModule", "stopCapturing");
        } else {
            try {
                layer.put("state", state).put("displayed", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // capturing from before the reply; after it: the layers as they are now, then the page asks for the screen
        boolean startCapture = state != null && !capturing;
        capturing |= startCapture;
        onPage(() -> {
            layersChanged(conversation);
            if (startCapture) {
                captureScreen();
            }
        });
        return new JSONArray();
    }

    private void layersChanged(Conversation conversation) {
        sendEvent("RalderelConversationModule", "layersChanged", new JSONArray(conversation.layers.values()));
    }

    private void captureScreen() {
        String id = "capture-" + ids.incrementAndGet();
        captureCalls.add(id);
        invoke("RalderelCapturingModule", "captureScreen", id);
    }

    private void receiveTiles(JSONArray set) throws JSONException {
        List<Tile> received = new ArrayList<>();
        for (int i = 0; i < set.length(); i++) {
            received.add(new Tile(set.getJSONObject(i)));
        }
        tiles.addAll(received);
        tileSets++;
        if (capturing) {
            captureScreen();
        }
    }

    // window.<module>.<method>(args): only what the WebView registered, and only its @JavascriptInterface methods
    private Object invoke(String module, String method, Object... args) {
        Object bridge = shadowOf(webView).getJavascriptInterface(module);
        if (bridge == null) {
            System.err.println("collaboration page: ReferenceError: " + module + " is not defined");
            return null;
        }
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(bridge, (Object[]) args);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(module + "." + method + " threw", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("TypeError: " + module + "." + method + " is not a function");
    }

    private static JSONObject color(int r, int g, int b) throws JSONException {
        return new JSONObject().put("r", r).put("g", g).put("b", b).put("a", 1);
    }

    private static final String CONFIGURATION;
    static {
        try {
            CONFIGURATION = new JSONObject()
                .put("version", new JSONObject().put("major", 6).put("minor", 0))
                .put("isDoCreateTiles", true)
                .put("maxFpsRate", 5)
                .put("mobileCoBrowsingPermissions", new JSONObject()
                    .put("enableMobileCoBrowsingIndicatorButton", true).put("enableMobileCoBrowsingFrame", true))
                .put("mobileCoBrowsingIndicatorConfiguration", new JSONObject()
                    .put("mobileCoBrowsingIndicatorButtonIconColor", color(255, 255, 255))
                    .put("mobileCoBrowsingIndicatorButtonBackgroundColor", color(0, 120, 215))
                    .put("mobileCoBrowsingIndicatorButtonBorderColor", color(255, 255, 255))
                    .put("mobileCoBrowsingFrameColor", color(0, 120, 215))
                    .put("mobileCoBrowsingFrameWidth", 4)
                    .put("mobileCoBrowsingPopUpMenuBackgroundColor", color(255, 255, 255))
                    .put("mobileCoBrowsingPopUpMenuTextColor", color(0, 0, 0))
                    .put("mobileCoBrowsingIndicatorButtonInitialPosition", "BOTTOM_RIGHT")
                    .put("mobileCoBrowsingIndicatorButtonInitialVerticalMargin", 32)
                    .put("mobileCoBrowsingIndicatorButtonInitialHorizontalMargin", 16)
                    .put("mobileCoBrowsingIndicatorButtonShadowColor", color(0, 0, 0))
                    .put("mobileCoBrowsingIndicatorButtonShadowSize", 4)
                    .put("mobileCoBrowsingFrameShadowColor", color(0, 0, 0))
                    .put("mobileCoBrowsingFrameShadowSize", 2))
                .put("callUiConfiguration", new JSONObject()
                    .put("backgroundColor", color(32, 33, 36))
                    .put("circleColor", color(0, 120, 215))
                    .put("circleBorderColor", color(255, 255, 255))
                    .put("initialsTextColor", color(255, 255, 255))
                    .put("textColor", color(255, 255, 255))
                    .put("answerCallButtonColor", color(46, 160, 67))
                    .put("answerCallButtonBorderColor", color(255, 255, 255))
                    .put("answerCallIconColor", color(255, 255, 255))
                    .put("rejectCallButtonColor", color(211, 47, 47))
                    .put("rejectCallButtonBorderColor", color(255, 255, 255))
                    .put("rejectCallIconColor", color(255, 255, 255))
                    .put("badgeColor", color(0, 120, 215))
                    .put("badgeBorderColor", color(255, 255, 255))
                    .put("badgeIconColor", color(255, 255, 255))
                    .put("answerText", "Answer")
                    .put("rejectText", "Reject"))
                .toString();
        } catch (JSONException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
