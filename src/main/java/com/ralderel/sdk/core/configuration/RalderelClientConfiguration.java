package com.ralderel.sdk.core.configuration;

import com.ralderel.sdk.core.RalderelModule;
import com.ralderel.sdk.core.internal.configuration.ModuleRegistryUtil;
import com.ralderel.sdk.core.internal.model.AccessToken;
import com.ralderel.sdk.core.links.RalderelExternalLinkHandler;
import com.ralderel.sdk.core.notification.NotificationInterceptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds the settings for one client. Instances come from Builder; all upload and notification
 * flags start enabled.
 */
public class RalderelClientConfiguration {

    public static final class Builder {
        private final RalderelClientConfiguration configuration;

        /**
         * Copy constructor. The cookie, whitelist and module collections are copied, so editing
         * this builder leaves the source unchanged. Handlers, storage and the token object are
         * shared by reference.
         */
        public Builder(RalderelClientConfiguration configuration) {
            this.configuration = new RalderelClientConfiguration();
            this.configuration.apiKey = configuration.apiKey;
            this.configuration.videoUploadsEnabled = configuration.isVideoUploadsEnabled();
            this.configuration.photoUploadsEnabled = configuration.isPhotoUploadsEnabled();
            this.configuration.audioUploadsEnabled = configuration.isAudioUploadsEnabled();
            this.configuration.notificationsEnabled = configuration.isNotificationsEnabled();
            this.configuration.customCookies = new HashSet<>(configuration.customCookies);
            this.configuration.downloadHandler = configuration.downloadHandler;
            this.configuration.entryPath = configuration.entryPath;
            this.configuration.externalLinkHandler = configuration.externalLinkHandler;
            this.configuration.internalUrlPatternWhitelist = new ArrayList<>(configuration.getInternalUrlPatternWhitelist());
            this.configuration.language = configuration.language;
            this.configuration.modules = new HashSet<>(configuration.modules);
            this.configuration.namedArea = configuration.namedArea;
            this.configuration.oauthToken = configuration.oauthToken;
            this.configuration.preferencesStorage = configuration.preferencesStorage;
            this.configuration.ralderelBaseUrl = configuration.ralderelBaseUrl;
            this.configuration.notificationInterceptor = configuration.notificationInterceptor;
            this.configuration.accessToken = configuration.accessToken;
        }

        /**
         * Create a new Builder object for {@link RalderelClientConfiguration}
         * @param ralderelBaseUrl Base url of your ralderel installation.
         * @param apiKey Your ClientAPI key required to authenticate client calls
         * @param preferencesStorage Storage for UI state
         * @param downloadHandler Handler that gets triggered whenever the user wants to download a file.
         * @param externalLinkHandler Handler that gets triggered whenever the user interacts with a link that points to an external destination.
         */
        public Builder(String ralderelBaseUrl, String apiKey,
                       RalderelPreferencesStorage preferencesStorage,
                       RalderelDownloadHandler downloadHandler,
                       RalderelExternalLinkHandler externalLinkHandler) {
            this.configuration = new RalderelClientConfiguration();
            this.configuration.ralderelBaseUrl = ralderelBaseUrl;
            this.configuration.apiKey = apiKey;
            this.configuration.preferencesStorage = preferencesStorage;
            this.configuration.downloadHandler = downloadHandler;
            // The modules field has no initializer, so it is set here. registerModule,
            // unregisterModule and getModules all need a non-null set.
            this.configuration.modules = new HashSet<>();
            this.configuration.externalLinkHandler = externalLinkHandler;
        }

        /**
         * @param ralderelBaseUrl URL of your ralderel server.
         */
        public Builder setRalderelBaseUrl(String ralderelBaseUrl) {
            this.configuration.ralderelBaseUrl = ralderelBaseUrl;
            return this;
        }

        /**
         * @param apiKey Client API key for creating a new visitor.
         */
        public Builder setApiKey(String apiKey) {
            this.configuration.apiKey = apiKey;
            return this;
        }

        /**
         * A list of patterns that match all internal URLs which should not be forwarded to the external link handler.
         *
         * @param patterns A list which may only contain elements generated from regular expressions
         *
         * @see #setRalderelExternalLinkHandler(RalderelExternalLinkHandler)
         */
        public Builder setInternalUrlPatternWhitelist(List<Pattern> patterns) {
            // Copies the caller's list, so later changes to it do not reach the configuration.
            this.configuration.internalUrlPatternWhitelist = new ArrayList<>(patterns);
            return this;
        }

        /**
         * Optional. See {@link RalderelExternalLinkHandler} for more information.
         *
         * @param ralderelExternalLinkHandler the link handler to use
         */
        public Builder setRalderelExternalLinkHandler(RalderelExternalLinkHandler ralderelExternalLinkHandler) {
            // Only URLs not matched by the internal URL whitelist go to this handler.
            this.configuration.externalLinkHandler = ralderelExternalLinkHandler;
            return this;
        }

        /**
         * Optional. You can set a fixed entry URL for Ralderel to show after the user enters a chat.
         */
        public Builder setEntryPath(String entryPath) {
            this.configuration.entryPath = entryPath;
            return this;
        }

        /**
         * Optional. Token for an oauth2 authenticated call.
         *
         * @param oAuthToken OAuth token
         */
        public Builder setOAuthToken(String oAuthToken) {
            this.configuration.oauthToken = oAuthToken;
            return this;
        }

        /** Optional. Sets custom cookies which will be applied to requests made by the client */
        public Builder setCustomCookies(Set<RalderelCookie> cookies) {
            // Copies into a new set. Cookies with equal key, value and expiry end up as one entry.
            this.configuration.customCookies = new HashSet<>(cookies);
            return this;
        }

        /** Optional. Language in which the client will communicate with server. */
        public Builder setLanguage(String language) {
            this.configuration.language = language;
            return this;
        }

        /** Optional. Named Area used when creating a new visitor. */
        public Builder setNamedArea(String namedArea) {
            this.configuration.namedArea = namedArea;
            return this;
        }

        /** Optional. Set wether system notifications should be shown */
        public Builder setNotificationsEnabled(boolean notificationsEnabled) {
            this.configuration.notificationsEnabled = notificationsEnabled;
            return this;
        }

        /** Optional. This is a shortcut to call {@code #setPhotoUploadsEnabled} and {@code #setVideoUploadsEnabled} */
        public Builder setCameraUploadsEnabled(boolean cameraUploadsEnabled) {
            // Sets both flags to the same value. isCameraUploadsEnabled is true if either flag is
            // true.
            this.configuration.photoUploadsEnabled = cameraUploadsEnabled;
            this.configuration.videoUploadsEnabled = cameraUploadsEnabled;
            return this;
        }

        /** Optional. Used to decide wether camera video chat uploads are enabled */
        public Builder setVideoUploadsEnabled(boolean videoUploadsEnabled) {
            this.configuration.videoUploadsEnabled = videoUploadsEnabled;
            return this;
        }

        public Builder setAudioUploadsEnabled(boolean audioUploadsEnabled) {
            this.configuration.audioUploadsEnabled = audioUploadsEnabled;
            return this;
        }

        /** Optional. Used to decide wether camera photo chat uploads are enabled */
        public Builder setPhotoUploadsEnabled(boolean photoUploadsEnabled) {
            this.configuration.photoUploadsEnabled = photoUploadsEnabled;
            return this;
        }

        /** Optional. Used to persist client state */
        public Builder setPreferencesStorage(RalderelPreferencesStorage preferencesStorage) {
            this.configuration.preferencesStorage = preferencesStorage;
            return this;
        }

        /**
         * Optional. Set and register SDK module.
         *
         * @param module {@link RalderelModule}
         */
        @SuppressWarnings("unused")
        public Builder registerModule(RalderelModule module) {
            // Adding and any duplicate handling are left to ModuleRegistryUtil.
            ModuleRegistryUtil.addModule(configuration.modules, module);
            return this;
        }

        /**
         * Optional. Removes a registered module.
         *
         * @param module {@link RalderelModule}
         */
        @SuppressWarnings("unused")
        public Builder unregisterModule(RalderelModule module) {
            // Removal uses the module's equals and hashCode. Removing a module that was never
            // registered does nothing.
            configuration.modules.remove(module);
            return this;
        }

        /**
         * Optional. Set a custom notification interceptor.
         * See {@link NotificationInterceptor} for more information.
         */
        public Builder setNotificationInterceptor(NotificationInterceptor notificationInterceptor) {
            this.configuration.notificationInterceptor = notificationInterceptor;
            return this;
        }

        /**
         * Set a custom download handler, which should initiate the downloading of the passed file.
         * See {@link RalderelDownloadHandler} to see useful default implementations.
         *
         * @param downloadHandler the handler that is used for downloading files
         */
        public Builder setDownloadHandler(RalderelDownloadHandler downloadHandler) {
            this.configuration.downloadHandler = downloadHandler;
            return this;
        }

        /**
         * Optional. Provide your JWT access token.
         *
         * @param accessToken JWT access token
         */
        public Builder setAccessToken(String accessToken) {
            // Wraps the raw string in a JsonWebToken. getAccessToken returns null until this is
            // called.
            this.configuration.accessToken = new AccessToken.JsonWebToken(accessToken);
            return this;
        }

        /**
         * Builds a RalderelClientConfiguration
         * You can use this configuration to later build a new Ralderel
         */
        public RalderelClientConfiguration build() {
            return new Builder(this.configuration).configuration;
        }
    }

    private HashSet<RalderelModule> modules;
    private String ralderelBaseUrl;
    private String apiKey;
    private RalderelPreferencesStorage preferencesStorage;
    private String namedArea;
    private String oauthToken;
    private String language;
    /**
     * Defaults to empty, so a configuration that never sets cookies still yields an empty set.
     */
    private Set<RalderelCookie> customCookies = new HashSet<>();
    /**
     * Defaults to empty, so with no patterns set, no URL counts as internal.
     */
    private List<Pattern> internalUrlPatternWhitelist = new ArrayList<>();
    private String entryPath;
    private NotificationInterceptor notificationInterceptor;
    private RalderelExternalLinkHandler externalLinkHandler;
    /**
     * Notifications and all upload kinds default to true, and stay enabled unless the builder
     * turns them off.
     */
    private boolean notificationsEnabled = true;
    private boolean photoUploadsEnabled = true;
    private boolean videoUploadsEnabled = true;
    private boolean audioUploadsEnabled = true;
    private RalderelDownloadHandler downloadHandler;
    private AccessToken accessToken;

    /**
     * Protected, so code outside the package and its subclasses gets instances only through
     * Builder.
     */
    protected RalderelClientConfiguration() {
    }

    public String getAccessToken() {
        // Returns null when no access token was set; otherwise returns the wrapped token's value.
        return accessToken != null ? accessToken.getValue() : null;
    }

    public List<Pattern> getInternalUrlPatternWhitelist() {
        // Returns a copy; changes made by the caller do not alter the configuration.
        return new ArrayList<>(internalUrlPatternWhitelist);
    }

    public Set<RalderelCookie> getCustomCookies() {
        // Returns a copy; changes made by the caller do not alter the configuration.
        return new HashSet<>(customCookies);
    }

    public HashSet<RalderelModule> getModules() {
        // Returns a copy of the registered modules.
        return new HashSet<>(modules);
    }

    public String getApiKey() {
        return apiKey;
    }

    public RalderelDownloadHandler getDownloadHandler() {
        return downloadHandler;
    }

    public String getEntryPath() {
        return entryPath;
    }

    public RalderelExternalLinkHandler getExternalLinkHandler() {
        return externalLinkHandler;
    }

    public String getLanguage() {
        return language;
    }

    public String getNamedArea() {
        return namedArea;
    }

    public NotificationInterceptor getNotificationInterceptor() {
        return notificationInterceptor;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public RalderelPreferencesStorage getPreferencesStorage() {
        return preferencesStorage;
    }

    public String getRalderelBaseUrl() {
        return ralderelBaseUrl;
    }

    public boolean isAudioUploadsEnabled() {
        return audioUploadsEnabled;
    }

    public boolean isCameraUploadsEnabled() {
        // Derived from the two flags, e.g. photo true and video false gives true. Only both false
        // gives false.
        return photoUploadsEnabled || videoUploadsEnabled;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isPhotoUploadsEnabled() {
        return photoUploadsEnabled;
    }

    public boolean isVideoUploadsEnabled() {
        return videoUploadsEnabled;
    }
}
