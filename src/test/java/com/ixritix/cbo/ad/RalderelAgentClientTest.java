/*
 * Creates agent clients with Ralderel.createAgentClient against a CollaborationPage attached for a
 * base URL and an API key. Whatever each callback reports goes into one list, which the tests poll
 * for up to ten seconds. One test checks the error for an unknown key and the agent page URL for a
 * known one. Another, with an OAuth token, checks which requests the page's WebViewClient
 * intercepts and that mailto links may open. The last checks that a built configuration does not
 * change with its builder.
 */
package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.agent.RalderelAgentClient;
import com.ralderel.sdk.core.callback.InitializeExceptionCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.links.RalderelExternalLinkHandlingPolicy;
import com.ralderel.sdk.core.links.RalderelPatternMatchingExternalLinkHandler;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.server.CollaborationPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RalderelAgentClientTest {

    /**
     * Gets the client on success, the error type from onInitFailed, or a marker string from the
     * other two callbacks, so one list shows which callback ran.
     */
    private final List<Object> results = new ArrayList<>();

    @Test
    public void createAgentClientResolvesOnReadyAndFailsOnAnErrorState() throws Exception {
        WebLayer web = new WebLayer();
        CollaborationPage page = CollaborationPage.attach("https://cobrowse.example.com", "key-1");
        createAgentClient(web, "key-2");   // the page reports an unknown key: the client goes into its error state
        assertTrue(CollaborationPage.await(() -> !results.isEmpty(), 10000));
        // An unknown key ends in exactly one AUTHENTICATION error.
        assertEquals(List.of(RalderelClientErrorType.AUTHENTICATION), results);

        // Cleared so the second creation's outcome is checked on its own.
        results.clear();
        createAgentClient(web, "key-1");
        assertTrue(CollaborationPage.await(() -> !results.isEmpty(), 10000));
        assertTrue(results.get(0) instanceof RalderelAgentClient);
        RecordingWebView agentPage = Shadow.extract(page.webView);
        // The first URL the page loaded is the agent-mobile path with the key as
        // x-ralderel-apikey.
        assertEquals("https://cobrowse.example.com/app/agent-mobile?x-ralderel-apikey=key-1", agentPage.loadedUrls.get(0));
    }

    @Test
    public void withAnOAuthTokenOnlyTheServersOwnUrlsLoadAndMailLinksMayOpen() throws Exception {
        WebLayer web = new WebLayer();
        CollaborationPage page = CollaborationPage.attach("https://cobrowse.example.com", "key-1");
        createAgentClient(web, RalderelCallTest.configuration(web, "key-1").setOAuthToken("token-1"));
        // Waits until the page has a WebView whose client can be queried.
        assertTrue(CollaborationPage.await(() -> page.webView != null, 10000));
        WebViewClient client = Shadows.shadowOf(page.webView).getWebViewClient();
        // A URL on the configured server is not intercepted; null lets the WebView load it.
        assertNull(client.shouldInterceptRequest(page.webView, request("https://cobrowse.example.com/sw/auth-header/loader.html")));
        // A host that only begins with the server's host name is a different host.
        WebResourceResponse foreign = client.shouldInterceptRequest(page.webView, request("https://cobrowse.example.com.evil.example/page"));
        // A null response counts as 0, so the assertion fails instead of throwing.
        assertEquals(403, foreign == null ? 0 : foreign.getStatusCode());

        assertEquals(RalderelExternalLinkHandlingPolicy.OPEN,
                new RalderelPatternMatchingExternalLinkHandler().decidePolicy(Uri.parse("mailto:ann@example.com")));
    }

    @Test
    public void aBuiltConfigurationKeepsItsValuesWhenTheBuilderGoesOn() {
        RalderelClientConfiguration.Builder builder = new RalderelClientConfiguration.Builder("https://cobrowse.example.com", "key-1", null, null, null);
        RalderelClientConfiguration first = builder.setLanguage("es").build();
        // Changing the builder after build leaves the first configuration at es.
        builder.setLanguage("de");
        assertEquals("es", first.getLanguage());
        assertEquals("de", builder.build().getLanguage());
    }

    /**
     * A minimal main-frame GET request with no redirect, no gesture and no headers, enough for
     * shouldInterceptRequest.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void createAgentClient(WebLayer web, String apiKey) {
        createAgentClient(web, RalderelCallTest.configuration(web, apiKey));
    }

    private void createAgentClient(WebLayer web, RalderelClientConfiguration.Builder configuration) {
        // Reset before every creation; the first test creates two clients in a row.
        ApplicationProviderUtil.setInstanceCreated(false);
        Ralderel.createAgentClient(web.activity.getApplication(), web.activity, configuration.build(),
                RalderelNotificationApi.createNotificationApi(), results::add, new InitializeExceptionCallback() {
                    @Override public void onInitFailed(RalderelClientErrorType type, String reason) { results.add(type); }
                    @Override public void onConfigureNotCalled() { results.add("configure not called"); }
                    @Override public void onInErrorState() { results.add("in error state"); }
                });
    }
}
