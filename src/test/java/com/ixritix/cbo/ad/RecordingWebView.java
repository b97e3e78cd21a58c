package com.ixritix.cbo.ad;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.ralderel.server.CollaborationPage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * WebView shadow (robolectric.properties) that keeps every reply the bridge sends to the web layer, not only the last
 * script: the payload of each window.Capacitor.fromNative(...) call, in order; and each WebView's loaded URLs. It hands
 * each URL and script to the attached collaboration page stand-in, which plays the page for the SDK's WebView.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    static final BlockingQueue<String> REPLIES = new LinkedBlockingQueue<>();
    final List<String> loadedUrls = new ArrayList<>();
    @RealObject WebView webView;

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        loadedUrls.add(url);
        CollaborationPage page = CollaborationPage.attached;
        if (page != null) {
            page.load(webView, url);
        }
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (script.startsWith(FROM_NATIVE)) {
            REPLIES.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
        } else if (CollaborationPage.attached != null) {
            CollaborationPage.attached.load(webView, "javascript:" + script);
        }
    }
}
