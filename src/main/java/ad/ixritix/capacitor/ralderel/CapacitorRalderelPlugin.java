/*
 * Bridges a Capacitor web layer to the Ralderel visitor SDK so that a page can start mobile
 * co-browsing. initRalderel builds a client configuration and asks the SDK to create a visitor
 * client asynchronously. connectToPin then uses that client to join a conversation by pin and
 * start co-browsing inside it. isRalderelInitialized reports whether a client is held. The client
 * field is the only state these calls share, so initRalderel must succeed before connectToPin is
 * called. Every callback shown resolves the call with a boolean flag, named initialized or
 * connected, and none of them rejects.
 */
package ad.ixritix.capacitor.ralderel;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.callback.InitializeExceptionCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.errortype.InitConversationErrorType;
import com.ralderel.sdk.core.errortype.OpenConversationErrorType;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.InitConversationExceptionCallback;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.links.RalderelExternalLinkHandler;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.sdk.core.visitor.RalderelVisitorClient;
import com.ralderel.sdk.module.mobilecobrowsing.MobileCoBrowsingModule;
import com.ralderel.sdk.module.mobilecobrowsing.MobileCoBrowsingModuleProvider;

@CapacitorPlugin(name = "CapacitorRalderel")
public class CapacitorRalderelPlugin extends Plugin {

    private CapacitorRalderel implementation = new CapacitorRalderel();
    /**
     * Set only by the SDK's success callback in initRalderel. It is reset to null on every failure
     * path and when a stale client is detected, so a non-null value means creation succeeded.
     */
    private RalderelVisitorClient client;

    /**
     * Handed to the configuration builder. Its body is empty, so any download the SDK passes here
     * goes nowhere.
     */
    private RalderelDownloadHandler downloadHandler = (applicationStateProvider, url, userAgent, contentDisposition, mimeType, contentLength, filename) -> {
        // downloads are not handled
    };

    /**
     * Returns null for every URI it receives; it goes to the configuration builder next to the
     * download handler.
     */
    private RalderelExternalLinkHandler externalLinkHandler = uri -> null;

    @PluginMethod
    public void initRalderel(PluginCall call){
        JSObject ret = new JSObject();

        // The field and the SDK's created flag must both hold to reuse a client. If the field is
        // set but the SDK reports no instance, the field is dropped and a new client is built
        // below.
        if (this.client != null && ApplicationProviderUtil.checkIfClientInstanceHasBeenCreated()) {
            ret.put("initialized", true);
            call.resolve(ret);
            return;
        } else this.client = null;

        // Capacitor returns null for an absent key, and these values go into the configuration
        // builder without any check.
        String baseUrl = call.getString("ralderelBaseUrl");
        String apiKey = call.getString("apiKey");

        RalderelClientConfiguration config = this.getRalderelClientConfiguration(baseUrl, apiKey);

        RalderelNotificationApi notifier = RalderelNotificationApi.createNotificationApi();

        try{
            // Resets the SDK's created flag before each creation attempt so that the reuse check
            // above starts from a known state.
            ApplicationProviderUtil.setInstanceCreated(false);
            // Creation is asynchronous: the call is resolved from whichever callback the SDK
            // invokes. initialized is true only on success, which is also the only place the new
            // client is stored.
            Ralderel.createVisitorClient(getActivity().getApplication(), getActivity(), config, notifier, (client)->{
                this.client = client;
                ret.put("initialized", true);
                call.resolve(ret);
            }, new InitializeExceptionCallback() {
                @Override public void onConfigureNotCalled() {
                    CapacitorRalderelPlugin.this.client = null;
                    ret.put("initialized", false);
                    call.resolve(ret);
                }
                @Override public void onInErrorState() {
                    CapacitorRalderelPlugin.this.client = null;
                    ret.put("initialized", false);
                    call.resolve(ret);
                }
                @Override public void onInitFailed(RalderelClientErrorType errorType, String description) {
                    CapacitorRalderelPlugin.this.client = null;
                    ret.put("initialized", false);
                    call.resolve(ret);
                }
            });
        } catch(IllegalStateException ill){
            CapacitorRalderelPlugin.this.client = null;
            ret.put("initialized", false);
            call.resolve(ret);
        }
    }

    /**
     * Configures the client with Spanish as the language, the mobile co-browsing module
     * registered, preferences kept in shared-preferences storage from the plugin context, and the
     * two handler fields.
     */
    private RalderelClientConfiguration getRalderelClientConfiguration(String baseUrl, String apiKey) {
        MobileCoBrowsingModule mobileCoBrowsingModule = MobileCoBrowsingModuleProvider.create();
        RalderelPreferencesStorage sharedPreferencesStorage = RalderelPreferencesStorage.createSharedPreferencesStorage(this.getContext());

        RalderelClientConfiguration.Builder configBuilder = new RalderelClientConfiguration.Builder(baseUrl, apiKey, sharedPreferencesStorage, downloadHandler, externalLinkHandler);
        configBuilder.setLanguage("es");
        configBuilder.registerModule(mobileCoBrowsingModule);

        return configBuilder.build();
    }


    @PluginMethod
    public void connectToPin(PluginCall call){
        // An absent pin arrives here as null and is passed to joinConversation unchanged.
        String pin = call.getString("pin");
        JSObject ret = new JSObject();

        // Requires a client from a successful initRalderel, because client is used without a null
        // check. A failure to join or open the conversation or to start co-browsing, or a client
        // the SDK reports as not initialized, resolves connected false.
        this.client.joinConversation(pin, (conversation) -> {
            // Co-browsing starts only after the conversation has been joined, and connected
            // becomes true only when that start succeeds.
            conversation.startMobileCoBrowsing((result) -> {
                ret.put("connected", true);
                call.resolve(ret);
            }, (errorType, errorMessage) -> {
                ret.put("connected", false);
                call.resolve(ret);
            });
        }, new InitConversationExceptionCallback() {
            @Override public void onFailedToInit(InitConversationErrorType errorType, String errorMessage) {
                ret.put("connected", false);
                call.resolve(ret);
            }
            @Override public void onFailedToOpen(OpenConversationErrorType errorType, String errorMessage) {
                ret.put("connected", false);
                call.resolve(ret);
            }
            @Override public void onNotInitialized() {
                ret.put("connected", false);
                call.resolve(ret);
            }
        });
    }

    @PluginMethod
    public void isRalderelInitialized(PluginCall call){
        JSObject ret = new JSObject();

        // Checks only the field, not the SDK's created flag that initRalderel also tests.
        if (this.client != null) {
            ret.put("initialized", true);
        } else {
            ret.put("initialized", false);
        }
        call.resolve(ret);
    }
}
