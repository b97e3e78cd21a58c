/*
 * Starts the app's web layer under Robolectric and checks that the bridge has a WebView and all
 * three plugins by name. It then calls the first plugin's initialize method through the bridge,
 * which resolves when given a key and a reporting URL and rejects without the key.
 */
package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsWithTheBridgeAndItsPluginsAnswer() throws Exception {
        WebLayer web = new WebLayer();
        assertNotNull(web.bridge.getWebView());
        assertNotNull(web.bridge.getPlugin("Instana"));
        assertNotNull(web.bridge.getPlugin("CapacitorRalderel"));
        assertNotNull(web.bridge.getPlugin("Entrust"));
        // Any reply, success or failure, is enough here; the next test checks what a reply holds.
        JSONObject reply = web.call("Instana", "initialize", new JSONObject().put("key", "k").put("reportingUrl", "https://eum.example.com/mobile"));
        assertNotNull(reply);
    }

    @Test
    public void instanaInitializeResolvesWithKeyAndUrlAndRejectsWithoutKey() throws Exception {
        WebLayer web = new WebLayer();
        JSONObject ok = web.call("Instana", "initialize", new JSONObject().put("key", "abc").put("reportingUrl", "https://eum.example.com/mobile"));
        assertTrue(ok.toString(), ok.getBoolean("success"));

        JSONObject noKey = web.call("Instana", "initialize", new JSONObject().put("reportingUrl", "https://eum.example.com/mobile"));
        assertFalse(noKey.getBoolean("success"));
        // The failure carries its text under error.message, not at the top level.
        assertEquals("Error: Instana can't initialize", noKey.getJSONObject("error").getString("message"));
    }
}
