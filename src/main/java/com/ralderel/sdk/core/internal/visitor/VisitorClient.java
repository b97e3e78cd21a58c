/*
 * Visitor-facing client that forwards conversation, agent-availability, interceptor, named-area
 * and person-info requests to the visitor core module. The constructor runs in a fixed order:
 * application context, configuration, optional notification API, preferences storage, and finally
 * initApi. Conversation ids returned from JavaScript are turned into conversation objects through
 * the conversation controller of the base core.
 */
package com.ralderel.sdk.core.internal.visitor;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderel.sdk.core.callback.InitializeExceptionCallback;
import com.ralderel.sdk.core.callback.InitializeSuccessCallback;
import com.ralderel.sdk.core.callback.NotInitializedExceptionCallback;
import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.configuration.RalderelClientConfiguration;
import com.ralderel.sdk.core.conversation.RalderelConversation;
import com.ralderel.sdk.core.internal.InitConversationExceptionCallback;
import com.ralderel.sdk.core.internal.RalderelCore;
import com.ralderel.sdk.core.internal.bridge.MobileCoBrowsingModuleBridge;
import com.ralderel.sdk.core.internal.model.NewConversationRecipientStub;
import com.ralderel.sdk.core.internal.notification.NotificationApi;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.utils.OptionalHelper;
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage;
import com.ralderel.sdk.core.internal.visitor.model.EInitialEngagementType;
import com.ralderel.sdk.core.model.ConversationRecipient;
import com.ralderel.sdk.core.model.PersonInfo;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;
import com.ralderel.sdk.core.visitor.ConversationInterceptorWithRecipient;
import com.ralderel.sdk.core.visitor.RalderelVisitorClient;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

public class VisitorClient extends RalderelCore<VisitorApiDelegate> implements RalderelVisitorClient {
    private static final String TAG = VisitorClient.class.getSimpleName();

    /**
     * Returns nothing; the caller gets the client only through the callbacks handed to initApi.
     */
    public static void build(
            @NonNull Application application,
            @NonNull Activity activity,
            @NonNull RalderelClientConfiguration configuration,
            @Nullable RalderelNotificationApi ralderelNotificationApi,
            @NonNull InitializeSuccessCallback<RalderelVisitorClient> initializeSuccessCallback,
            @Nullable InitializeExceptionCallback initializeErrorCallback) {
        // Throws instead of reusing when a client instance has already been created.
        if (ApplicationProviderUtil.checkIfClientInstanceHasBeenCreated()) {
            throw new IllegalStateException("A RalderelVisitorClient instance was already created");
        }

        new VisitorClient(application, activity, configuration, ralderelNotificationApi, initializeSuccessCallback, initializeErrorCallback);
    }

    private VisitorClient(@NonNull final Application application,
                          @NonNull final Activity activity,
                          @NonNull final RalderelClientConfiguration clientConfiguration,
                          @Nullable final RalderelNotificationApi ralderelNotificationApi,
                          @NonNull final InitializeSuccessCallback<RalderelVisitorClient> onSuccessCallback,
                          @Nullable final InitializeExceptionCallback onErrorCallback) {
        super(new VisitorApiDelegate());

        setApplicationContext(application);

        configureApi(clientConfiguration);

        // Attach the NotificationApi before initApi is called
        if (ralderelNotificationApi != null) {
            // Only the SDK's NotificationApi class is accepted, because it must be linked back to
            // this core through attachRalderelCore; other implementations fail at once.
            if (!(ralderelNotificationApi instanceof NotificationApi)) {
                throw new IllegalStateException("Invalid implementation of RalderelNotification. Class: " + ralderelNotificationApi.getClass().getName());
            }

            ((NotificationApi) ralderelNotificationApi).attachRalderelCore(this);

            setNotificationApi(ralderelNotificationApi);
        }

        internalPreferencesStorage = new SharedPreferencesStorage(application);

        // Called last, once configuration, the notification API and storage are in place.
        initApi(activity, onSuccessCallback, onErrorCallback);
    }

    // region RalderelVisitorClient implementation

    @Override
    public void startNewConversation(ConversationType conversationType, SuccessCallback<RalderelConversation> successCallback, InitConversationExceptionCallback failure) {
        startNewConversation(conversationType, null, successCallback, failure);
    }

    /**
     * @param conversationType Type of the conversation to be initiated
     * @param visitorData      Additional visitor data passed to create the conversation. It can contain any data.
     * @param recipient        the recipient (user or user group) to which the conversation request is targeted
     * @param success          Method called when initiation of conversation was successful
     * @param failure          Method called when initiation of conversation failed
     */
    @Override
    public void startNewConversation(final ConversationType conversationType, @Nullable final String visitorData, @Nullable final ConversationRecipient recipient, final SuccessCallback<RalderelConversation> success, final InitConversationExceptionCallback failure) {
        // The public ConversationType is mapped to an engagement type, and the recipient is
        // reduced to its type name and id; a null recipient is sent as null.
        getApiDelegate().getCoreApiModule().startConversation(EInitialEngagementType.from(conversationType), visitorData, recipient != null ? NewConversationRecipientStub.from(recipient.getType().name(), recipient.getId()) : null, (String conversationId) -> {
            // The id from the response is looked up in, or added to, the conversation controller
            // so the caller gets an RalderelConversation object.
            OptionalHelper.callIfPresent(success, getConversationController().getOrCreateConversation(conversationId));

        }, (errorType, errorDetails) -> {
            // Errors are logged even when no failure callback was given.
            Logger.e(TAG, "Failed to start conversation.", " Error: ", errorType, "; Details: ", errorDetails);

            if (failure != null) {
                failure.onFailedToInit(errorType, errorDetails);
            }
        });
    }

    /**
     * @param conversationId Id of the conversation that should be joined
     * @param success        Method called when initiation of conversation was successful
     * @param failure        Method called when initiation of conversation failed
     */
    @Override
    public void joinConversation(String conversationId, final SuccessCallback<RalderelConversation> success, final InitConversationExceptionCallback failure) {
        // The id returned in the response, not the requested conversationId, selects the
        // conversation object.
        getApiDelegate().getCoreApiModule().joinConversation(conversationId, (String createdConversationId) -> {
            if (success != null) {
                success.onSuccess(getConversationController().getOrCreateConversation(createdConversationId));
            }

        }, (errorType, errorDetails) -> {
            Logger.e(TAG, "Failed to join conversation.", " Error: ", errorType, "; Details: ", errorDetails);

            if (failure != null) {
                failure.onFailedToInit(errorType, errorDetails);
            }
        });
    }

    @Override
    public void isAgentAvailable(SuccessCallback<Boolean> success, NotInitializedExceptionCallback error) {
        // When deinitialised, the error callback is called and JavaScript is not contacted; error
        // must be non-null here.
        if (isDeInitialized()) {
            error.onNotInitialized();
            return;
        }
        // Failures of the check are only logged by the module, so success may never be called.
        getApiDelegate().getCoreApiModule().isAgentAvailable(success);
    }

    @Override
    public Observable<Boolean> isAgentAvailable() {
        // Unlike the callback form, this has no deinitialisation check and returns the module's
        // subject directly.
        return getApiDelegate().getCoreApiModule().isAgentAvailable();
    }

    @Override
    public void setConversationInterceptor(ConversationInterceptorWithRecipient conversationInterceptor) {
        // Stored on the module, which consults it each time JavaScript announces a new
        // conversation.
        getApiDelegate().getCoreApiModule().setConversationInterceptor(conversationInterceptor);
    }

    @Override
    synchronized public void initApi(@NonNull Activity activity, @NonNull InitializeSuccessCallback onSuccessCallback, @Nullable InitializeExceptionCallback onErrorCallback) {
        // Overridden only to add synchronized, so initApi on this client does not run at the same
        // time as setNamedArea.
        super.initApi(activity, onSuccessCallback, onErrorCallback);
    }

    @Override
    public synchronized void setNamedArea(String namedArea) {
        assertNotDeinitialized();
        // The configuration is rebuilt with the new named area so later reads see it, then the
        // module is told. Failures there are only logged, and the stored configuration keeps the
        // new value.
        this.ralderelClientConfiguration = new RalderelClientConfiguration.Builder(this.ralderelClientConfiguration).setNamedArea(namedArea).build();
        this.apiDelegate.getCoreApiModule().setNamedArea(namedArea, (result) -> Logger.d(TAG, "Named area set.", " Value: '", namedArea, "'"), (errorType, errorDetails) -> Logger.e(TAG, "Failed to set named area.", " Error: ", errorType, "; Reason: ", errorDetails));
    }

    /**
     * returns the visitor's person information if available or activates visitor session and returns the visitor's
     * person information in case of success or throws exception if the activation failed
     */
    @Override
    public Single<PersonInfo> getPersonInfoAsync() {

        // Each subscription may trigger visitor session activation when no person info is held
        // yet.
        return apiDelegate.getCoreApiModule().getPersonInfoAsync();
    }

    // endregion

    @Override
    public Observable<Boolean> isMobileCoBrowsing() {
        // Uses the first module factory that is a MobileCoBrowsingModuleBridge and returns its
        // activity stream; without one, an empty Observable completes with no value.
        return moduleFactories.stream()
                .filter(factory -> factory instanceof MobileCoBrowsingModuleBridge)
                .map(factory -> (MobileCoBrowsingModuleBridge) factory)
                .map(moduleBridge -> moduleBridge.isMobileCoBrowsingActive())
                .findFirst()
                .orElse(Observable.empty());
    }
}
