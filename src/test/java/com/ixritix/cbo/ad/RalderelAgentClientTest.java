package com.ixritix.cbo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.agent.RalderelAgentClient;
import com.ralderel.sdk.core.callback.InitializeExceptionCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.module.CoreApiModule;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class RalderelAgentClientTest {

    private final List<Object> results = new ArrayList<>();

    @Before
    public void keyStore() {
        FakeAndroidKeyStore.install();   // the SDK keeps its preferences in EncryptedSharedPreferences
    }

    @Test
    public void createAgentClientResolvesOnReadyAndFailsOnAnErrorState() throws Exception {
        WebLayer web = new WebLayer();
        CoreApiModule.JsToNativeFunctionApiModule page = createAgentClient(web);
        page.sendEvent("e1", "{\"module\":\"RalderelCoreModule\",\"name\":\"Error\",\"data\":[\"AUTHENTICATION\",\"Unknown API key\"]}");
        await(() -> !results.isEmpty());
        assertEquals(List.of(RalderelClientErrorType.AUTHENTICATION), results);

        results.clear();
        page = createAgentClient(web);
        page.updateRalderelApiState("s1", "READY");
        await(() -> !results.isEmpty());
        assertTrue(results.get(0) instanceof RalderelAgentClient);
    }

    /** Builds the agent client and returns the core module the agent page in its WebView calls. */
    private CoreApiModule.JsToNativeFunctionApiModule createAgentClient(WebLayer web) {
        RalderelClientConfiguration config = new RalderelClientConfiguration.Builder("https://cobrowse.example.com", "key-1",
                RalderelPreferencesStorage.createSharedPreferencesStorage(web.activity),
                RalderelDownloadHandler.createExternalStorageDownloadHandler(web.activity.getApplication()), null).build();
        ApplicationProviderUtil.setInstanceCreated(false);
        Ralderel.createAgentClient(web.activity.getApplication(), web.activity, config, RalderelNotificationApi.createNotificationApi(),
                results::add, new InitializeExceptionCallback() {
                    @Override public void onInitFailed(RalderelClientErrorType type, String reason) { results.add(type); }
                    @Override public void onConfigureNotCalled() { results.add("configure not called"); }
                    @Override public void onInErrorState() { results.add("in error state"); }
                });
        shadowOf(Looper.getMainLooper()).idle();
        WebView agentWebView = RalderelPluginTest.findOtherWebView(web.activity.getWindow().getDecorView(), web.bridge.getWebView());
        RecordingWebView shadow = Shadow.extract(agentWebView);
        assertEquals("https://cobrowse.example.com/app/agent-mobile?x-ralderel-apikey=key-1", shadow.loadedUrls.get(0));
        return (CoreApiModule.JsToNativeFunctionApiModule) shadow.getJavascriptInterface("RalderelCoreModule");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
