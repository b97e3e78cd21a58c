package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.agent.RalderelAgentClient;
import com.ralderel.sdk.core.callback.InitializeExceptionCallback;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.server.CollaborationPage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RalderelAgentClientTest {

    private final List<Object> results = new ArrayList<>();

    @Test
    public void createAgentClientResolvesOnReadyAndFailsOnAnErrorState() throws Exception {
        WebLayer web = new WebLayer();
        CollaborationPage page = CollaborationPage.attach("https://cobrowse.example.com", "key-1");
        createAgentClient(web, "key-2");   // the page reports an unknown key: the client goes into its error state
        assertTrue(CollaborationPage.await(() -> !results.isEmpty(), 10000));
        assertEquals(List.of(RalderelClientErrorType.AUTHENTICATION), results);

        results.clear();
        createAgentClient(web, "key-1");
        assertTrue(CollaborationPage.await(() -> !results.isEmpty(), 10000));
        assertTrue(results.get(0) instanceof RalderelAgentClient);
        RecordingWebView agentPage = Shadow.extract(page.webView);
        assertEquals("https://cobrowse.example.com/app/agent-mobile?x-ralderel-apikey=key-1", agentPage.loadedUrls.get(0));
    }

    private void createAgentClient(WebLayer web, String apiKey) {
        ApplicationProviderUtil.setInstanceCreated(false);
        Ralderel.createAgentClient(web.activity.getApplication(), web.activity, RalderelCallTest.configuration(web, apiKey).build(),
                RalderelNotificationApi.createNotificationApi(), results::add, new InitializeExceptionCallback() {
                    @Override public void onInitFailed(RalderelClientErrorType type, String reason) { results.add(type); }
                    @Override public void onConfigureNotCalled() { results.add("configure not called"); }
                    @Override public void onInErrorState() { results.add("in error state"); }
                });
    }
}
