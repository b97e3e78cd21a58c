/*
 * Bridges the native side and a JavaScript client running in a WebView: it exposes the inner
 * JsToNativeFunctionApiModule to the page under MODULE_NAME, dispatches JavaScript-sent events
 * through handleEvent, and emits native events and function calls back to JavaScript. The page
 * typically calls initialize with a JSON configuration, which is applied to preference storage,
 * the notification API, loading-view and file-chooser styling and to every IConfigurableModule.
 * getConfiguration reverses that path and rebuilds the same configuration from the stored state.
 * Incoming notification, person, unread-count and error events are converted and forwarded to the
 * ICoreProvider and the WebViewController. The instance registers for orientation and
 * application-state changes when constructed, and onDestroy must be called to unregister it.
 */
package com.ralderel.sdk.core.internal.module;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.ralderel.sdk.core.R;
import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.IRalderelApiErrorCallback;
import com.ralderel.sdk.core.internal.camera.FileUploadIntentChooserWidget;
import com.ralderel.sdk.core.internal.model.DeviceColorStub;
import com.ralderel.sdk.core.internal.model.DeviceConfigurationStub;
import com.ralderel.sdk.core.internal.model.DeviceInformationStub;
import com.ralderel.sdk.core.internal.model.EDeviceApplicationState;
import com.ralderel.sdk.core.internal.model.EDeviceCategory;
import com.ralderel.sdk.core.internal.model.EDeviceOrientation;
import com.ralderel.sdk.core.internal.model.ERalderelClientState;
import com.ralderel.sdk.core.internal.model.EventDataStub;
import com.ralderel.sdk.core.internal.model.IRalderelIncomingCallUiConfigurationStub;
import com.ralderel.sdk.core.internal.model.MobileDeviceNotificationEventStub;
import com.ralderel.sdk.core.internal.notification.NotificationConstants;
import com.ralderel.sdk.core.internal.notification.NotificationHelper;
import com.ralderel.sdk.core.internal.notification.RalderelNotificationHelper;
import com.ralderel.sdk.core.internal.notification.call.CallAction;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.ui.utils.LoadingViewHelper;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.IApplicationStateListener;
import com.ralderel.sdk.core.internal.utils.IOrientationChangedListener;
import com.ralderel.sdk.core.internal.utils.JsonUtils;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.utils.ScreenUtils;
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage;
import com.ralderel.sdk.core.internal.utils.Size;
import com.ralderel.sdk.core.internal.utils.RalderelStorageHelper;
import com.ralderel.sdk.core.internal.webview.WebViewController;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidArgumentException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidArgumentsException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidResponseCallMissingCallId;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidResponseCallNoCallbackFound;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiUnknownEventException;
import com.ralderel.sdk.core.model.PersonInfo;
import com.ralderel.sdk.core.notification.NotificationInterceptor;
import com.ralderel.sdk.core.notification.RalderelNotification;
import com.ralderel.sdk.core.notification.RalderelNotificationTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for the core bridge module. The cached fields below are written from JavaScript
 * callbacks and read by the getters, so their values reflect the most recent event or initialize
 * call rather than any fixed setup.
 */
@SuppressWarnings({"RedundantSuppression", "unused"})
public abstract class CoreApiModule extends AbstractBaseModule implements ICoreApiModule, ICoreApiModule.IJsToNativeEventApiModule, IOrientationChangedListener, IApplicationStateListener {
    // Name under which the JavaScript interface is registered and which is reported in argument
    // and unknown-event exceptions.
    protected static final String MODULE_NAME = "RalderelCoreModule";

    private static final String SYSTEM_NAME_ANDROID = "Android";
    private static final String TAG = "CoreApiModule";

    private final Application application;
    private final RalderelPreferencesStorage preferencesStorage;

    // Modules that receive every applied configuration and text set, and that each extend the
    // builder in getConfiguration, in array order.
    private final IConfigurableModule[] configurableModules;
    // Capability list computed once in the constructor and returned unchanged by every
    // getCapabilities(id) call from JavaScript.
    private final JSONArray modulesCapabilities;
    // Stays null until the first PersonChanged event is handled.
    private PersonInfo personInfo;
    // Both version parts stay 0 until initialize receives a configuration whose version is valid;
    // an invalid version leaves the previous values in place.
    private int jsApiMajorVersion = 0;
    private int jsApiMinorVersion = 0;
    // Last unread count reported by JavaScript, kept so repeated identical values are not
    // forwarded again.
    private int unreadMessagesCount = 0;

    protected CoreApiModule(ICoreProvider coreProvider, WebViewController webViewController, Application application, RalderelPreferencesStorage preferencesStorage, IConfigurableModule[] configurableModules, String[] additionalCapabilities) {
        super(webViewController);
        this.coreProvider = coreProvider;
        this.application = application;
        this.preferencesStorage = preferencesStorage;
        this.configurableModules = configurableModules;
        // getCapabilities is virtual and runs here during construction, so a subclass override
        // executes before the subclass's own fields are assigned.
        this.modulesCapabilities = new JSONArray(getAllCapabilities(additionalCapabilities));

        // From here on every orientation or application-state change is emitted to JavaScript,
        // until onDestroy undoes both registrations.
        ApplicationProviderUtil.getApplicationStateProvider().registerStateListener(this);
        ApplicationProviderUtil.getOrientationProvider().registerListener(this);
    }

    // Places the caller-supplied capabilities first and appends this module's own; for additional
    // {"A"} the result is ["A", "NativeNotifications"].
    private ArrayList<String> getAllCapabilities(String[] additionalCapabilities) {
        ArrayList<String> allCapabilities = new ArrayList<String>(Arrays.asList(additionalCapabilities));
        allCapabilities.addAll(Arrays.asList(this.getCapabilities()));
        return allCapabilities;
    }

    @Override
    public String[] getCapabilities() {
        // The core module advertises exactly one capability, native notifications.
        String[] constants = new String[1];
        constants[0] = CapabilityConstants.NATIVE_NOTIFICATIONS;
        return constants;
    }

    @Override
    public void doRegisterFunctionHandlers(WebView webView) {
        // A new inner-class instance is bound to this module, so the JavaScript object named after
        // MODULE_NAME calls straight into this module's state and controller.
        webView.addJavascriptInterface(this.new JsToNativeFunctionApiModule(), getModuleName());
    }

    @Override
    public <T> void handleEvent(String event, T data) throws WebViewApiException {
        switch (event) {
            case JsToNativeEventApiConstants.PersonChanged.NAME: {
                if (data instanceof JSONObject) {
                    // Both id and display name are required; a missing key fails here with an
                    // invalid-argument exception naming that key, and the person is not changed.
                    final String id = getStringOrThrow((JSONObject) data, JsToNativeEventApiConstants.PersonChanged.VALUE_ID, event);
                    final String displayName = getStringOrThrow((JSONObject) data, JsToNativeEventApiConstants.PersonChanged.VALUE_DISPLAY_NAME, event);
                    PersonInfo personInfo = new PersonInfo(id, displayName);
                    this.onPersonChanged(personInfo);
                    break;
                } else {
                    throw new WebViewApiInvalidArgumentsException(MODULE_NAME, event, data);
                }
            }
            case JsToNativeEventApiConstants.PersonActivity.NAME: {
                if (data instanceof Long) {
                    this.onPersonActivity((Long) data);
                } else {
                    throw new WebViewApiInvalidArgumentsException(MODULE_NAME, event, data);
                }
                break;
            }
            case JsToNativeEventApiConstants.Notification.NAME: {
                if (data instanceof JSONObject) {
                    this.onNotificationReceived((JSONObject) data);
                } else {
                    throw new WebViewApiInvalidArgumentsException(MODULE_NAME, event, data);
                }
                break;
            }
            case JsToNativeEventApiConstants.Error.NAME: {
                // The error payload is an array whose first two entries must exist and be
                // non-null: error type and message; an optional third entry is the callback id of
                // the call that failed.
                if (data instanceof JSONArray && ((JSONArray) data).length() >= 2 && !((JSONArray) data).isNull(0) && !((JSONArray) data).isNull(1)) {
                    final String callbackId = JsonUtils.optString(((JSONArray) data), 2);
                    try {
                        // A JSONException while reading the entries is reported as invalid
                        // arguments for the whole event.
                        this.onApiError(((JSONArray) data).getString(0), JsonUtils.optString(((JSONArray) data), 1), callbackId);
                    } catch (JSONException e) {
                        throw new WebViewApiInvalidArgumentsException(MODULE_NAME, event, data);
                    }
                } else {
                    throw new WebViewApiInvalidArgumentsException(MODULE_NAME, event, data);
                }
                break;
            }
            // Carries no payload that is checked, so any data is accepted and ignored.
            case JsToNativeEventApiConstants.UiReady.NAME:
                this.onUiReady();
                break;
            case JsToNativeEventApiConstants.UnreadMessagesCountChanged.NAME: {
                if (data instanceof Integer) {
                    this.onUnreadMessagesCountChanged((Integer) data);
                } else {
                    throw new WebViewApiInvalidArgumentsException(MODULE_NAME, event, data);
                }
                break;
            }

            // Like UiReady, the payload is not inspected.
            case JsToNativeEventApiConstants.UiPreloaded.NAME: {
                this.onUiPreloaded();
                break;
            }

            default:
                throw new WebViewApiUnknownEventException(MODULE_NAME, event);
        }
    }

    // Reads a required string field; a JSONException from getString is turned into an
    // invalid-argument exception naming the key, with no value attached.
    private String getStringOrThrow(JSONObject jsonObject, String key, String event) throws WebViewApiInvalidArgumentException {
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            throw new WebViewApiInvalidArgumentException(MODULE_NAME, event, key, null);
        }
    }

    @Override
    public void onUiReady() {
        coreProvider.emitOnUiReady(true);
    }

    @Override
    public void onUiPreloaded() {
        coreProvider.emitOnUiPreloaded();
    }

    @Override
    public void onNotificationReceived(JSONObject notificationPayload) {
        Gson gson = new Gson();
        // The payload is round-tripped through the stub and back into a map, so the map only holds
        // the fields the stub knows how to serialize.
        MobileDeviceNotificationEventStub mobileDeviceNotificationEventStub = gson.fromJson(notificationPayload.toString(), MobileDeviceNotificationEventStub.class);
        HashMap notificationMap = gson.fromJson(mobileDeviceNotificationEventStub.toJsonString(), HashMap.class);
        Logger.d(TAG, "Local Notification received.", " ", notificationMap.get(JsToNativeEventApiConstants.Notification.VALUE_TAG));

        RalderelNotificationTag tag;
        try {
            // An unrecognised tag string falls back to UNKNOWN with a warning instead of failing
            // the whole notification.
            tag = RalderelNotificationTag.valueOf(mobileDeviceNotificationEventStub.tag);
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "Unknown notification tag!", " Value: ", mobileDeviceNotificationEventStub.tag);
            tag = RalderelNotificationTag.UNKNOWN;
        }

        // Both keys are added before the conversion, so ralderelNotificationFrom sees them.
        notificationMap.put("ralderel", "");
        notificationMap.put("eventType", NotificationHelper.convertTagToENotificationTypeString(tag));

        // Built from the map after the extra keys were added, so the converter sees the event type
        // derived from the tag.
        RalderelNotification notification = RalderelNotificationHelper.ralderelNotificationFrom(notificationMap, coreProvider.getContext());

        final NotificationInterceptor cachedInterceptor = this.coreProvider.getNotificationInterceptor();

        if (cachedInterceptor != null) {
            // The interceptor may replace the notification; a null result means nothing is shown.
            notification = cachedInterceptor.onIntercept(notification, tag);
        }

        // A call notification is discarded while the current call action is an answer, and this
        // check runs after the interceptor, so the interceptor still sees such notifications.
        if (tag == RalderelNotificationTag.CALL && ApiObservable.callActionValue() instanceof CallAction.CallActionAnswer) {
            return;
        }

        if (notification != null) {
            this.coreProvider.getNotificationApi().onMessageReceived(notification, this.application);
        }
    }

    @Override
    public void onApiError(String errorTypeString, String message, String callbackId) {
        RalderelClientErrorType errorTypeValue;
        try {
            errorTypeValue = RalderelClientErrorType.valueOf(errorTypeString);
        } catch (IllegalArgumentException e) {
            errorTypeValue = RalderelClientErrorType.INTERNAL;
            Logger.w(TAG, "Unknown error type. Falling back to INTERNAL.", " ErrorType: ", errorTypeString);
        }

        if (callbackId != null) {
            // A callback id ties the error to a pending native-to-JavaScript call; its error
            // callback is resolved here.
            try {
                this.webViewController.jsToNativeHandler.handleErrorResponse(callbackId, errorTypeValue, message);
            } catch (WebViewApiInvalidResponseCallNoCallbackFound callNoCallbackFound) {
                // If no pending callback matches the id, the lookup failure is sent back to
                // JavaScript under that same id.
                sendExceptionAsResponseToJavascript(callbackId, callNoCallbackFound);
            }
        }

        // EXECUTION errors only fail the individual call; any other type moves the client into the
        // ERROR state.
        if (errorTypeValue != RalderelClientErrorType.EXECUTION) {
            this.webViewController.updateRalderelApiState(ERalderelClientState.ERROR);
        }

        this.webViewController.postError(errorTypeValue, message);
    }

    @Override
    public void onUnreadMessagesCountChanged(int unreadMessagesCount) {
        // Repeated identical counts are ignored: receiving 3 and then 3 again forwards the value
        // to the provider only once.
        if (this.unreadMessagesCount == unreadMessagesCount) return;

        this.unreadMessagesCount = unreadMessagesCount;
        this.coreProvider.setUnreadMessagesCount(unreadMessagesCount);
    }

    @Override
    public void onPersonActivity(Long timestamp) {
        this.coreProvider.onPersonActivity(timestamp);
    }

    @Override
    public void onPersonChanged(PersonInfo personInfo) {
        this.personInfo = personInfo;
        this.coreProvider.setPersonChanged(personInfo);
    }

    @Override
    public void setNamedArea(String namedArea, SuccessVoidCallback success, IRalderelApiErrorCallback<RalderelClientErrorType> error) {
        // The response array is ignored; success is reported with null, and failures are passed
        // through to the error callback unchanged.
        this.callApiFunctionWithResponse(NativeToJsFunctionApiConstants.FUNCTION_SET_NAMED_AREA, new String[]{namedArea}, response -> success.onSuccess(null), error::onError);
    }

    @Override
    public void emitOrientationChanged(EDeviceOrientation orientation) {
        // Orientation is sent as a one-element array holding the enum name, the same shape
        // getDeviceOrientation returns.
        JSONArray orientationArray = new JSONArray();
        orientationArray.put(orientation.name());
        emitApiEvent(NativeToJsEventApiConstants.EVENT_ORIENTATION_CHANGED, orientationArray);
    }

    @Override
    public void emitApplicationStateChanged(EDeviceApplicationState state) {
        // Application state is sent as the bare enum name, not wrapped in an array.
        emitApiEvent(NativeToJsEventApiConstants.EVENT_APPLICATION_STATE_CHANGED, state.name());
    }

    @Override
    public void registerPushNotificationToken(String firebaseToken) {
        // Sends the push token together with the notification version; the response's first
        // element is kept as the secret used for incoming push notifications.
        this.callApiFunctionWithResponse(NativeToJsFunctionApiConstants.FUNCTION_REGISTER_PUSH_NOTIFICATION_TOKEN, new String[]{firebaseToken, String.valueOf(NotificationConstants.INSTANCE.getNotificationVersion())}, response -> {
            Log.d(TAG, "Received shared secret to decrypt incoming push notifications");
            // JSONArray.optString yields an empty string when the response has no first element,
            // so an empty secret is stored in that case.
            final String sharedSecret = response.optString(0);
            // Stored in a SharedPreferencesStorage made from the provider's context, not in
            // preferencesStorage or the internal preference storage.
            final SharedPreferencesStorage preferencesStorage = new SharedPreferencesStorage(this.coreProvider.getContext());
            preferencesStorage.put(NotificationConstants.INSTANCE.getRalderelSharedKey(), sharedSecret);
        }, (errorType, message) -> Logger.d(TAG, errorType.toString(), ": ", message));
    }

    @Override
    public void declineCall(String personId) {
        // Failures are only logged; the caller is never told whether the decline succeeded.
        this.callApiFunctionWithResponse(NativeToJsFunctionApiConstants.FUNCTION_DECLINE_CALL, new String[]{personId}, array -> Logger.d(TAG, ": Declined call with id ", personId), (errorType, errorMessage) -> Logger.e(TAG, ": Decline call failed with id ", personId, " ", errorType.name(), " ", errorMessage));
    }

    @Override
    public void onOrientationChanged(EDeviceOrientation orientation) {
        emitOrientationChanged(orientation);
    }

    @Override
    public void onApplicationStateChanged(EDeviceApplicationState state) {
        this.emitApplicationStateChanged(state);
    }

    // Serialized with Gson under a fixed key, so each initialize call carrying this configuration
    // overwrites the previous one.
    private void saveIncomingCallUiConfiguration(IRalderelIncomingCallUiConfigurationStub config) {
        final Gson gson = new Gson();
        this.coreProvider.getInternalPreferenceStorage().put(SharedPreferencesStorage.KEY_INCOMING_CALL_UI_CONFIGURATION, gson.toJson(config));
    }

    protected Application getApplication() {
        return application;
    }

    @Override
    public int getJsApiMajorVersion() {
        return this.jsApiMajorVersion;
    }

    @Override
    public int getJsApiMinorVersion() {
        return this.jsApiMinorVersion;
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public PersonInfo getPersonInfo() {
        return personInfo;
    }

    @Override
    public int getUnreadMessagesCount() {
        return this.unreadMessagesCount;
    }

    @Override
    public void onDestroy() {
        ApplicationProviderUtil.getApplicationStateProvider().unregisterStateListener(this);
        ApplicationProviderUtil.getOrientationProvider().unregisterListener(this);
    }

    private static class CapabilityConstants {
        private static final String NATIVE_NOTIFICATIONS = "NativeNotifications";
    }

    // Methods annotated with JavascriptInterface are invoked by the WebView on its own background
    // thread, not on the main thread, and each one either returns a JSON string or answers through
    // the response helpers using the given id.
    public class JsToNativeFunctionApiModule implements ICoreApiModule.IJsToNativeFunctionApiModule {

        @JavascriptInterface
        @Override
        public void sendEvent(String id, String json) {
            EventDataStub event;
            try {
                event = EventDataStub.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                sendExceptionAsResponseToJavascript(id, new WebViewApiException("Invalid event received. Details: " + e.getMessage(), e));
                return;
            }

            webViewController.jsToNativeHandler.handleEvent(id, event);
        }

        @JavascriptInterface
        @Override
        public void callResponse(String callbackId, String args) {
            // The second argument is passed on as the callback name with no payload, so the
            // success response is handled with null data.
            this.callResponse(callbackId, args, null);
        }

        @JavascriptInterface
        @Override
        public void callResponse(String responseId, String callbackName, String json) {
            if (responseId == null) {
                // Without a response id there is nothing to answer to, so the exception is sent
                // with a null id and carries the raw JSON.
                sendExceptionAsResponseToJavascript(null, new WebViewApiInvalidResponseCallMissingCallId(json));
                return;
            }

            // A null json leaves data as null and is still treated as a successful response.
            JSONArray data = null;
            if (json != null) {
                try {
                    data = new JSONArray(json);
                } catch (JSONException e) {
                    sendExceptionAsResponseToJavascript(responseId, new WebViewApiException("Could not parse arguments for callback. Callback will not be responded!", e));
                    return;
                }
            }

            try {
                CoreApiModule.this.webViewController.jsToNativeHandler.handleSuccessResponse(callbackName, data);
            } catch (WebViewApiInvalidResponseCallNoCallbackFound callNoCallbackFound) {
                sendExceptionAsResponseToJavascript(responseId, callNoCallbackFound);
                return;
            }

            sendResponseToJavascript(responseId);
        }

        @JavascriptInterface
        @Override
        public String getDeviceInformation(String id) {
            // Use device_name because we don't have any API to get an "human-readable" name.
            String name = Settings.System.getString(application.getContentResolver(), Settings.Global.DEVICE_NAME);

            // So we follow the API rules and fallback to device model names
            if (name == null) {
                name = Build.MODEL;
            }

            // Is the device a tablet?
            EDeviceCategory deviceCategory = EDeviceCategory.PHONE;
            // Tablet detection relies on a boolean resource, so it follows whatever resource
            // qualifiers the library defines for ralderel_is_tablet.
            if (application.getResources().getBoolean(R.bool.ralderel_is_tablet)) {
                deviceCategory = EDeviceCategory.TABLET;
            }

            // Use actual human readable names by fetching them from the labelRes
            int labelRes = application.getApplicationInfo().labelRes;
            // A labelRes of 0 means the app label is a literal string rather than a resource, so
            // the non-localized label is used instead.
            String displayName = labelRes == 0 ? application.getApplicationInfo().nonLocalizedLabel.toString() : application.getString(labelRes);

            String applicationVersionName = "";
            try {
                // A missing package leaves the version name as an empty string and only logs a
                // warning.
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                applicationVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.w(TAG, "Could not get version name!", e);
            }

            String applicationVersionCode = "";
            try {
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                // The version code is read through a second package lookup and turned into a
                // string; on failure it also stays empty.
                applicationVersionCode = String.valueOf(packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.w(TAG, "Could not get version name!", e);
            }

            String deviceUuid = RalderelStorageHelper.getDeviceUuid(preferencesStorage);
            // The first call generates a random UUID and persists it, so later calls and later app
            // launches report the same device id.
            if (deviceUuid == null) {
                deviceUuid = UUID.randomUUID().toString();
                RalderelStorageHelper.setDeviceUuid(preferencesStorage, deviceUuid);
            }

            DeviceInformationStub deviceInformation = new DeviceInformationStub.Builder()
                    .setName(name)
                    .setModel(Build.MODEL)
                    .setSystemName(SYSTEM_NAME_ANDROID)
                    .setSystemVersion(Build.VERSION.RELEASE)
                    .setDeviceUuid(deviceUuid)
                    .setDeviceCategory(deviceCategory)
                    .setApplicationName(application.getPackageName())
                    .setApplicationDisplayName(displayName)
                    .setApplicationVersion(applicationVersionName)
                    .setApplicationVersionCode(applicationVersionCode)
                    .setSdkVersion("4.7.11")
                    .build();

            return deviceInformation.toJson().toString();
        }

        @JavascriptInterface
        @Override
        public void initialize(String id, String configuration) {
            Logger.d(TAG, "Initialize called", " Configuration: ", configuration);
            DeviceConfigurationStub configurationStub;
            try {
                configurationStub = DeviceConfigurationStub.parseJson(configuration);
            } catch (JSONException e) {
                sendExceptionAsResponseToJavascript(id, new WebViewApiException(e));
                return;
            }

            // Version parts are taken only when valid, so a later invalid version keeps the values
            // from an earlier call.
            if (configurationStub.version.isValid()) {
                jsApiMajorVersion = configurationStub.version.major;
                jsApiMinorVersion = configurationStub.version.minor;
            }

            if (configurationStub.notificationChannelConfiguration != null) {
                // All three channel ids are set together whenever the channel block is present.
                coreProvider.getNotificationApi().setNewMessagesNotificationChannelId(application.getApplicationContext(), configurationStub.notificationChannelConfiguration.getNewMessageNotificationChannelId());
                coreProvider.getNotificationApi().setIncomingCallsNotificationChannelId(application.getApplicationContext(), configurationStub.notificationChannelConfiguration.getIncomingCallsNotificationChannelId());
                coreProvider.getNotificationApi().setMissedCallsNotificationChannelId(application.getApplicationContext(), configurationStub.notificationChannelConfiguration.getMissedCallsNotificationChannelId());
            }

            if (configurationStub.cookieNamePrefix != null) {
                // The cookie prefix is written both to the public preferences and to the internal
                // preference storage under a literal key.
                RalderelStorageHelper.setCookieNamePrefix(preferencesStorage, configurationStub.cookieNamePrefix);
                coreProvider.getInternalPreferenceStorage().put("cookieNamePrefix", configurationStub.cookieNamePrefix);
            }

            if (configurationStub.deviceIdentifier != null) {
                String prevDeviceIdentifier = RalderelStorageHelper.getDeviceIdentifier(preferencesStorage);
                // A change of device identifier is only logged; the new value is stored either
                // way.
                if (!Objects.equals(prevDeviceIdentifier, configurationStub.deviceIdentifier)) {
                    Logger.d(TAG, "Device identifier changed.", " Prev: ", prevDeviceIdentifier, "; New: ", configurationStub.deviceIdentifier);
                }
                RalderelStorageHelper.setDeviceIdentifier(preferencesStorage, configurationStub.deviceIdentifier);
                coreProvider.getInternalPreferenceStorage().put("deviceIdentifier", configurationStub.deviceIdentifier);
            }

            // Loading view configuration
            if (configurationStub.loadingViewBackgroundColor.isValid()) {
                LoadingViewHelper.setLoadingViewBackgroundColor(configurationStub.loadingViewBackgroundColor.toInt());
            }

            if (configurationStub.loadingViewBubbleColor.isValid()) {
                LoadingViewHelper.setLoadingViewBubbleColor(configurationStub.loadingViewBubbleColor.toInt());
            }

            // Downloads?
            webViewController.setDownloadsEnabled(configurationStub.downloadsEnabled);

            // Configurable modules receive the configuration before the file chooser settings are
            // built, in array order.
            for (IConfigurableModule module : configurableModules) {
                module.onConfigurationChange(configurationStub);
            }

            // FileChooser UI config
            FileUploadIntentChooserWidget.UiConfig fileChooserUiConfig = new FileUploadIntentChooserWidget.UiConfig();
            if (configurationStub.fileChooserBackgroundColor.isValid()) {
                fileChooserUiConfig.setBackgroundColor(configurationStub.fileChooserBackgroundColor.toInt());
            }

            if (configurationStub.fileChooserButtonColor.isValid()) {
                fileChooserUiConfig.setButtonColor(configurationStub.fileChooserButtonColor.toInt());
            }

            if (configurationStub.fileChooserIconColor.isValid()) {
                fileChooserUiConfig.setIconColor(configurationStub.fileChooserIconColor.toInt());
            }

            if (configurationStub.fileChooserBorderColor.isValid()) {
                fileChooserUiConfig.setBorderColor(configurationStub.fileChooserBorderColor.toInt());
            }

            if (configurationStub.fileChooserBorderWidth != null) {
                // The border width from the configuration goes through ScreenUtils.pxToDip with
                // the application context before it is set.
                fileChooserUiConfig.setBorderWidth(ScreenUtils.pxToDip(configurationStub.fileChooserBorderWidth, application));
            }

            if (configurationStub.fileChooserTitleTextColor.isValid()) {
                fileChooserUiConfig.setTitleTextColor(configurationStub.fileChooserTitleTextColor.toInt());
            }

            if (configurationStub.cameraActivityButtonBackgroundColor.isValid()) {
                fileChooserUiConfig.setCameraActivityButtonColor(configurationStub.cameraActivityButtonBackgroundColor.toInt());
            }

            if (configurationStub.cameraActivityButtonBorderColor.isValid()) {
                fileChooserUiConfig.setCameraActivityButtonBorderColor(configurationStub.cameraActivityButtonBorderColor.toInt());
            }

            if (configurationStub.cameraActivityButtonIconColor.isValid()) {
                fileChooserUiConfig.setCameraActivityButtonIconColor(configurationStub.cameraActivityButtonIconColor.toInt());
            }

            if (configurationStub.cameraActivityCaptureButtonColor.isValid()) {
                fileChooserUiConfig.setCameraActivityCaptureButtonColor(configurationStub.cameraActivityCaptureButtonColor.toInt());
            }

            webViewController.setFileChooserUiConfig(fileChooserUiConfig);

            if (configurationStub.ralderelIncomingCallUiConfigurationStub != null) {
                saveIncomingCallUiConfiguration(configurationStub.ralderelIncomingCallUiConfigurationStub);
            }

            // Acknowledged only after every step above has run without throwing.
            sendResponseToJavascript(id);
        }

        @JavascriptInterface
        @Override
        public void setLocalizedTexts(String id, String json) {
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                sendExceptionAsResponseToJavascript(id, new WebViewApiException(e));
                return;
            }

            // Loading-view and blocked-link texts are set from whatever JsonUtils.optString
            // returns for each key, without a null check.
            LoadingViewHelper.setTextLoadingUiTitle(JsonUtils.optString(jsonObject, JsonConstants.TEXT_DEVICE_LOADING_UI_TITLE));
            LoadingViewHelper.setTextLoadingUiMessage(JsonUtils.optString(jsonObject, JsonConstants.TEXT_DEVICE_LOADING_UI_MESSAGE));

            webViewController.setBlockedLinkAlertTitle(JsonUtils.optString(jsonObject, JsonConstants.TEXT_PROPERTY_BLOCKED_LINK_ALERT_TITLE));
            webViewController.setBlockedLinkAlertMessage(JsonUtils.optString(jsonObject, JsonConstants.TEXT_PROPERTY_BLOCKED_LINK_ALERT_MESSAGE));
            webViewController.setBlockedLinkAlertActionTitle(JsonUtils.optString(jsonObject, JsonConstants.TEXT_PROPERTY_BLOCKED_LINK_ALERT_ACTION_TITLE));

            // The text properties are changed in place on the controller's current file chooser
            // config.
            FileUploadIntentChooserWidget.UiConfig.FileChooserTextProperties textProperties = webViewController.getUiConfig().getTextProperties();

            final String audio = JsonUtils.optString(jsonObject, JsonConstants.KEY_TEXT_FILE_CHOOSER_AUDIO);
            // Each file chooser text is changed only when present, so keys missing here keep the
            // text they had.
            if (audio != null) {
                textProperties.setOptionAudio(audio);
            }

            final String video = JsonUtils.optString(jsonObject, JsonConstants.KEY_TEXT_FILE_CHOOSER_VIDEO);
            if (video != null) {
                textProperties.setOptionVideo(video);
            }

            final String photo = JsonUtils.optString(jsonObject, JsonConstants.KEY_TEXT_FILE_CHOOSER_PHOTO);
            if (photo != null) {
                textProperties.setOptionPhoto(photo);
            }

            final String doc = JsonUtils.optString(jsonObject, JsonConstants.KEY_TEXT_FILE_CHOOSER_DOC);
            if (doc != null) {
                textProperties.setOptionDoc(doc);
            }

            final String retry = JsonUtils.optString(jsonObject, JsonConstants.KEY_TEXT_FILE_CHOOSER_RETRY);
            if (retry != null) {
                textProperties.setRetry(retry);
            }

            final String send = JsonUtils.optString(jsonObject, JsonConstants.KEY_TEXT_FILE_CHOOSER_SEND);
            if (send != null) {
                textProperties.setSend(send);
            }

            final String title = JsonUtils.optString(jsonObject, JsonConstants.KEY_TEXT_FILE_CHOOSER_TITLE);
            if (title != null) {
                textProperties.setMenuTitle(title);
            }

            // Every configurable module receives the whole parsed object, including keys handled
            // above.
            for (IConfigurableModule module : configurableModules) {
                module.onTextPropertyChange(jsonObject);
            }

            sendResponseToJavascript(id);
        }

        @JavascriptInterface
        @Override
        public String getCapabilities(String id) {
            // The id is unused; the list is fixed at construction.
            return modulesCapabilities.toString();
        }

        @JavascriptInterface
        @Override
        public String getDeviceResolution(String id) {
            // The resolution is returned as a one-element array holding a single resolution
            // object.
            Size screenRes = ScreenUtils.getScreenResolution(coreProvider.getContext());
            DeviceConfigurationStub.DeviceResolutionApi deviceResolution = new DeviceConfigurationStub.DeviceResolutionApi(screenRes.getWidth(), screenRes.getHeight());

            final JSONArray resolutionArray = new JSONArray();
            resolutionArray.put(deviceResolution.toJson());
            return resolutionArray.toString();
        }

        @JavascriptInterface
        @Override
        public void updateRalderelApiState(String id, String state) {
            // Sets the client state from its enum name and answers the call; the invalid-argument
            // reply names FUNCTION_UPDATE_RALDEREL_API_STATE and carries the rejected value.
            try {
                // The name must match an ERalderelClientState constant exactly. An unknown name gets
                // an invalid-argument reply naming "state".
                final ERalderelClientState stateValue = ERalderelClientState.valueOf(state);
                webViewController.updateRalderelApiState(stateValue);
                sendResponseToJavascript(id);
            } catch (IllegalArgumentException e) {
                sendExceptionAsResponseToJavascript(id, new WebViewApiInvalidArgumentException(MODULE_NAME, JsToNativeFunctionApiConstants.FUNCTION_UPDATE_RALDEREL_API_STATE, "state", state));
            }
        }

        @JavascriptInterface
        @Override
        public String getConfiguration(String id) {
            // Loading-view colors are read back from LoadingViewHelper, where initialize put them.
            DeviceColorStub loadingViewBackgroundColor = DeviceColorStub.fromInt(LoadingViewHelper.getLoadingViewBackgroundColor());
            DeviceColorStub loadingViewBubbleColor = DeviceColorStub.fromInt(LoadingViewHelper.getLoadingViewBubbleColor());

            DeviceConfigurationStub.Builder configurationBuilder = new DeviceConfigurationStub.Builder()
                    .setNotificationChannels(new DeviceConfigurationStub.NotificationChannelConfigurationStub(
                            coreProvider.getNotificationApi().getNewMessagesNotificationChannelId(),
                            coreProvider.getNotificationApi().getIncomingCallsNotificationChannelId(),
                            coreProvider.getNotificationApi().getMissedCallsNotificationChannelId()
                    ))
                    .setVersion(new DeviceConfigurationStub.DeviceApiVersionStub(jsApiMajorVersion, jsApiMinorVersion))
                    .setCookieNamePrefix(RalderelStorageHelper.getCookieNamePrefix(preferencesStorage))
                    .setDeviceIdentifier(RalderelStorageHelper.getDeviceIdentifier(preferencesStorage))
                    .setLoadingViewBackgroundColor(loadingViewBackgroundColor)
                    .setLoadingViewBubbleColor(loadingViewBubbleColor);

            // Each module receives the builder returned by the previous one, so later modules can
            // extend or replace what earlier ones set.
            for (IConfigurableModule configurableModule : configurableModules) {
                configurationBuilder = configurableModule.buildConfiguration(configurationBuilder);
            }

            DeviceConfigurationStub configurationStub = configurationBuilder.build();
            return configurationStub.toJson().toString();
        }

        @JavascriptInterface
        @Override
        public String getDebugProperties(String id) {
            // Always returns an empty JSON object.
            return new JSONObject().toString();
        }

        @JavascriptInterface
        @Override
        public String getDeviceOrientation(String id) {
            // Reads the orientation the provider currently reports and wraps its enum name in a
            // one-element array.
            final String orientation = ApplicationProviderUtil.getOrientationProvider().getOrientationValue().name();
            final JSONArray orientationArray = new JSONArray();
            orientationArray.put(orientation);
            return orientationArray.toString();
        }
    }

    // Keys looked up in the localized-texts JSON passed to setLocalizedTexts.
    private static class JsonConstants {
        static final String TEXT_DEVICE_LOADING_UI_TITLE = "deviceLoadingUiTitle";
        static final String TEXT_DEVICE_LOADING_UI_MESSAGE = "deviceLoadingUiMessage";
        static final String TEXT_PROPERTY_BLOCKED_LINK_ALERT_TITLE = "blockedLinkAlertTitle";
        static final String TEXT_PROPERTY_BLOCKED_LINK_ALERT_MESSAGE = "blockedLinkAlertMessage";
        static final String TEXT_PROPERTY_BLOCKED_LINK_ALERT_ACTION_TITLE = "blockedLinkAlertActionTitle";
        /**
         * File chooser text keys; a missing key leaves the matching text unchanged.
         */
        static final String KEY_TEXT_FILE_CHOOSER_AUDIO = "audioButton";
        static final String KEY_TEXT_FILE_CHOOSER_VIDEO = "videoButton";
        static final String KEY_TEXT_FILE_CHOOSER_PHOTO = "photoButton";
        static final String KEY_TEXT_FILE_CHOOSER_DOC = "docButton";
        static final String KEY_TEXT_FILE_CHOOSER_RETRY = "retryButton";
        static final String KEY_TEXT_FILE_CHOOSER_SEND = "sendButton";
        static final String KEY_TEXT_FILE_CHOOSER_TITLE = "titleText";
    }
}
