package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RalderelPluginTest {

    @Before
    public void keyStore() {
        FakeAndroidKeyStore.install();   // the SDK keeps its preferences in EncryptedSharedPreferences
    }

    @Test
    public void initRalderelBuildsTheVisitorClientWhoseWebViewLoadsTheVisitorPage() throws Exception {
        WebLayer web = new WebLayer();
        JSONObject options = new JSONObject().put("ralderelBaseUrl", "https://cobrowse.example.com").put("apiKey", "key-1");
        // The page's READY never comes under Robolectric (issue 5), so the call is left unanswered.
        web.call(new JSONObject().put("pluginId", "CapacitorRalderel").put("methodName", "initRalderel").put("options", options), 500);
        shadowOf(Looper.getMainLooper()).idle();

        WebView sdkWebView = findOtherWebView(web.activity.getWindow().getDecorView(), web.bridge.getWebView());
        assertNotNull("the SDK's WebView is attached to the activity", sdkWebView);
        RecordingWebView shadow = Shadow.extract(sdkWebView);
        // then only "javascript:" messages to the page follow
        assertEquals("https://cobrowse.example.com/ralderel/visitor-mobile?x-ralderel-apikey=key-1&lang=es",
                shadow.loadedUrls.get(0));
    }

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
