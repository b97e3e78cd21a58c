package com.ixritix.cbo.ad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapConfig;
import com.getcapacitor.MessageHandler;
import com.ralderel.server.CollaborationPage;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web layer's part as Capacitor's JavaScript does: starts MainActivity, posts plugin calls to the bridge's
 * "androidBridge" interface and reads the replies the bridge sends back, including those that other threads send later.
 */
public class WebLayer {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    private static int nextCallbackId = 1;   // unique in a run, as a page's are: a late reply to an earlier app matches no call

    public WebLayer() {
        this(null, null);
    }

    /**
     * Starts MainActivity with launchIntent, if not null, and with the capacitor.config.json in configDir, if not
     * null, in place of the app's (as BridgeActivity's config field allows).
     */
    public WebLayer(Intent launchIntent, String configDir) {
        // Bridge.isMinimumWebViewInstalled() reads the WebView package, which Robolectric leaves null
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        FakeAndroidKeyStore.install();   // the co-browsing SDK keeps its preferences in EncryptedSharedPreferences
        RecordingWebView.REPLIES.clear();
        CollaborationPage.attached = null;
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent);
        if (configDir != null) {
            ReflectionHelpers.setField(controller.get(), "config", CapConfig.loadFromFile(RuntimeEnvironment.getApplication(), configDir));
        }
        activity = controller.setup().get();
        bridge = activity.getBridge();
    }

    /** Posts {"pluginId","methodName","options"} (callbackId added) and returns its reply, or null after the timeout. */
    public JSONObject call(JSONObject message, long timeoutMillis) throws JSONException, InterruptedException {
        return reply(post(message), timeoutMillis);
    }

    /** Posts {"pluginId","methodName","options"} and returns the callbackId it added. */
    public String post(JSONObject message) throws JSONException {
        String callbackId = String.valueOf(nextCallbackId++);
        message.put("callbackId", callbackId);
        MessageHandler androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(message.toString());
        return callbackId;
    }

    /** The reply to callbackId, or null after the timeout. */
    public JSONObject reply(String callbackId, long timeoutMillis) throws JSONException, InterruptedException {
        long lastStep = System.currentTimeMillis();
        long deadline = lastStep + timeoutMillis;
        while (System.currentTimeMillis() < deadline) {
            // replies reach the WebView through webView.post; the main looper's clock runs as a device's does
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
            lastStep = now;
            String reply = RecordingWebView.REPLIES.poll(20, TimeUnit.MILLISECONDS);
            if (reply != null) {
                JSONObject json = new JSONObject(reply);
                if (callbackId.equals(json.optString("callbackId"))) {
                    return json;
                }
            }
        }
        return null;
    }

    public JSONObject call(String pluginId, String methodName, JSONObject options) throws JSONException, InterruptedException {
        return call(new JSONObject().put("pluginId", pluginId).put("methodName", methodName).put("options", options), 30000);
    }

    /** The first WebView under view other than the bridge's: the co-browsing SDK's. */
    static WebView findOtherWebView(View view, WebView bridgeWebView) {
        if (view instanceof WebView && view != bridgeWebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findOtherWebView(((ViewGroup) view).getChildAt(i), bridgeWebView);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
