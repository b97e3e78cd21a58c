/*
 * Holds a device configuration read from a possibly partial JSON object, with fallbacks supplied
 * for whatever the JSON leaves out. parseJson reads each key with lenient lookups and feeds the
 * values into the nested Builder. Builder.build then swaps unset objects for INVALID constants or
 * empty defaults and calls the private constructor, so callers get final fields that can mostly be
 * dereferenced without null checks. toJson writes a subset of those fields back into a JSONObject.
 * Small nested value classes for version, compression range and resolution each carry their own
 * JSON keys, INVALID instance and isValid rule. A fourth nested class holds notification channel
 * ids and has its own builder.
 */
package com.ralderel.sdk.core.internal.model;

import com.ralderel.sdk.core.internal.utils.JsonUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a "stub" which contains only some device configuration values.
 *
 * It reads a possibly incomplete set of configurations from a {@link org.json.JSONObject} and writes them back to JSON.
 * Missing values are replaced by invalid or default values when building.
 */
public class DeviceConfigurationStub {
    /**
     * Keys of the top-level JSON object. Changing a value here changes the key parseJson looks up
     * and, where toJson uses the same constant, the key it writes. Changing one side only would
     * break a round trip through both methods.
     */
    private static final String JSON_VERSION = "version";
    private static final String JSON_INCOMING_CALL_UI_CONFIGURATION = "callUiConfiguration";
    private static final String JSON_MAX_RESOLUTION = "maxResolution";
    private static final String JSON_COMPRESSION_QUALITY = "compressionQuality";
    private static final String JSON_MAX_FPS_RATE = "maxFpsRate";
    private static final String JSON_IS_DO_CREATE_TILES = "isDoCreateTiles";
    private static final String JSON_MAX_PIXEL_PER_TILE_SIDE = "maxPixelPerTileSide";
    private static final String JSON_SECURE_FIELD_BACKGROUND_COLOR = "secureFieldBackgroundColor";
    private static final String JSON_SECURE_FIELD_BORDER_COLOR = "secureFieldBorderColor";
    private static final String JSON_LOADING_VIEW_BACKGROUND_COLOR = "loadingViewBackgroundColor";
    private static final String JSON_LOADING_VIEW_BUBBLE_COLOR = "loadingViewBubbleColor";
    private static final String JSON_DEVICE_IDENTIFIER = "deviceIdentifier";
    private static final String JSON_COOKIE_NAME_PREFIX = "cookieNamePrefix";
    private static final String JSON_DOWNLOADS_ENABLE = "downloadsEnabled";
    /**
     * Names a nested object whose three channel ids are read with the key constants declared on
     * NotificationChannelConfigurationStub, not with keys from this list.
     */
    private static final String JSON_NOTIFICATION_CHANNEL_CONFIGURATION = "notificationChannelConfiguration";
    /**
     * Despite the NOTIFICATION prefix, these four video colour keys are looked up directly on the
     * top-level object, not inside the notification channel object.
     */
    private static final String JSON_NOTIFICATION_COLOR_VIDEO_BACKGROUND = "colorVideoBackground";
    private static final String JSON_NOTIFICATION_COLOR_VIDEO_LABEL_BACKGROUND = "colorVideoLabelBackground";
    private static final String JSON_NOTIFICATION_COLOR_VIDEO_LABEL_FOREGROUND = "colorVideoLabelForeground";
    private static final String JSON_NOTIFICATION_COLOR_VIDEO_AUDIO_INDICATOR = "colorVideoAudioIndicator";
    /**
     * File chooser keys map onto differently named fields. The button background key fills
     * fileChooserButtonColor, and the button foreground key fills fileChooserIconColor.
     */
    private static final String FILE_CHOOSER_BACKGROUND_COLOR = "fileChooserBackgroundColor";
    private static final String FILE_CHOOSER_BUTTON_BACKGROUND_COLOR = "fileChooserButtonBackgroundColor";
    private static final String FILE_CHOOSER_BUTTON_FOREGROUND_COLOR = "fileChooserButtonForegroundColor";
    private static final String FILE_CHOOSER_BUTTON_BORDER_COLOR = "fileChooserButtonBorderColor";
    /**
     * Read as an int and widened to float before it is stored in the Float field.
     */
    private static final String FILE_CHOOSER_BUTTON_BORDER_WIDTH = "fileChooserButtonBorderWidth";
    private static final String FILE_CHOOSER_BUTTON_TITLE_TEXT_COLOR = "fileChooserTitleTextColor";
    /**
     * The camera button foreground key fills cameraActivityButtonIconColor. No field or setter
     * uses the word foreground.
     */
    private static final String CAMERA_ACTIVITY_BUTTON_BACKGROUND_COLOR = "cameraActivityButtonBackgroundColor";
    private static final String CAMERA_ACTIVITY_BUTTON_FOREGROUND_COLOR = "cameraActivityButtonForegroundColor";
    private static final String CAMERA_ACTIVITY_BUTTON_BORDER_COLOR = "cameraActivityButtonBorderColor";
    private static final String CAMERA_ACTIVITY_CAPTURE_BUTTON_COLOR = "cameraActivityCaptureButtonColor";
    /**
     * Every key from here through MOBILE_CO_BROWSING_FRAME_COLOR is looked up inside the nested
     * indicator configuration object, not on the top level.
     */
    private static final String MOBILE_CO_BROWSING_INDICATOR_FRAME_SHADOW_SIZE = "mobileCoBrowsingFrameShadowSize";
    private static final String MOBILE_CO_BROWSING_INDICATOR_FRAME_SHADOW_COLOR = "mobileCoBrowsingFrameShadowColor";
    private static final String MOBILE_CO_BROWSING_INDICATOR_BUTTON_SHADOW_COLOR = "mobileCoBrowsingIndicatorButtonShadowColor";
    private static final String MOBILE_CO_BROWSING_INDICATOR_BUTTON_SHADOW_SIZE = "mobileCoBrowsingIndicatorButtonShadowSize";
    private static final String MOBILE_CO_BROWSING_INDICATOR_BUTTON_INITIAL_POSITION = "mobileCoBrowsingIndicatorButtonInitialPosition";
    private static final String MOBILE_CO_BROWSING_POP_UP_MENU_TEXT_COLOR = "mobileCoBrowsingPopUpMenuTextColor";
    private static final String MOBILE_CO_BROWSING_POP_UP_MENU_BACKGROUND_COLOR = "mobileCoBrowsingPopUpMenuBackgroundColor";
    private static final String MOBILE_CO_BROWSING_FRAME_WIDTH = "mobileCoBrowsingFrameWidth";
    private static final String MOBILE_CO_BROWSING_INDICATOR_BUTTON_INITIAL_HORIZONTAL_MARGIN = "mobileCoBrowsingIndicatorButtonInitialHorizontalMargin";
    private static final String MOBILE_CO_BROWSING_INDICATOR_BUTTON_INITIAL_VERTICAL_MARGIN = "mobileCoBrowsingIndicatorButtonInitialVerticalMargin";
    private static final String MOBILE_CO_BROWSING_INDICATOR_BUTTON_BACKGROUND_COLOR = "mobileCoBrowsingIndicatorButtonBackgroundColor";
    private static final String MOBILE_CO_BROWSING_INDICATOR_BUTTON_ICON_COLOR = "mobileCoBrowsingIndicatorButtonIconColor";
    private static final String MOBILE_CO_BROWSING_INDICATOR_BUTTON_BORDER_COLOR = "mobileCoBrowsingIndicatorButtonBorderColor";
    private static final String MOBILE_CO_BROWSING_FRAME_COLOR = "mobileCoBrowsingFrameColor";
    /**
     * The two ENABLE_ keys are read from inside the nested permissions object named by
     * MOBILE_CO_BROWSING_PERMISSIONS.
     */
    private static final String ENABLE_MOBILE_CO_BROWSING_FRAME = "enableMobileCoBrowsingFrame";
    private static final String ENABLE_MOBILE_CO_BROWSING_INDICATOR_BUTTON = "enableMobileCoBrowsingIndicatorButton";
    private static final String JSON_MOBILE_COBROWSING_INDICATOR_CONFIGURATION = "mobileCoBrowsingIndicatorConfiguration";
    private static final String MOBILE_CO_BROWSING_PERMISSIONS = "mobileCoBrowsingPermissions";
    /**
     * A top-level boolean that defaults to false when absent.
     */
    private static final String ENABLE_VONAGE_IP_WHITELIST = "enableVonageIpWhitelist";

    /**
     * Every field is final and is set once by the private constructor, which only Builder.build
     * calls. Builder.build substitutes a fallback for each null object-typed value except
     * cookieNamePrefix, deviceIdentifier and fileChooserBorderWidth, which are passed through
     * unchanged.
     */
    public final DeviceResolutionApi maxResolution;
    public final DeviceCompressionQualityApi compressionQuality;
    /**
     * Holds -1.0 when parseJson finds no number under maxFpsRate. A Builder used directly and
     * never given a value leaves it at 0.0.
     */
    public final double maxFpsRate;
    public final boolean isDoCreateTiles;
    /**
     * Holds -1 when the key is absent and parseJson built the instance, but 0 when a Builder was
     * used without calling the setter.
     */
    public final int maxPixelPerTileSide;
    public final DeviceColorStub secureFieldBackgroundColor;
    public final DeviceColorStub secureFieldBorderColor;
    public final DeviceColorStub loadingViewBackgroundColor;
    public final DeviceColorStub loadingViewBubbleColor;
    /**
     * Not defaulted by the Builder, so this may be null. toJson then leaves the key out, because
     * JSONObject.put with a null value removes the key.
     */
    public final String cookieNamePrefix;
    public final String deviceIdentifier;
    public final DeviceApiVersionStub version;
    public final boolean downloadsEnabled;
    public final NotificationChannelConfigurationStub notificationChannelConfiguration;
    public final DeviceColorStub colorVideoAudioIndicator;
    public final DeviceColorStub colorVideoBackground;
    public final DeviceColorStub colorVideoLabelBackground;
    public final DeviceColorStub colorVideoLabelForeground;
    public final DeviceColorStub fileChooserBackgroundColor;
    /**
     * Filled from the Builder's fileChooserButtonBackgroundColor, which parseJson reads from the
     * fileChooserButtonBackgroundColor key.
     */
    public final DeviceColorStub fileChooserButtonColor;
    /**
     * Filled from the fileChooserButtonForegroundColor key.
     */
    public final DeviceColorStub fileChooserIconColor;
    public final DeviceColorStub fileChooserBorderColor;
    /**
     * A boxed Float that is null only when a directly used Builder never had its setter called.
     * parseJson always sets it, with 10.0f when the key is missing.
     */
    public final Float fileChooserBorderWidth;
    public final DeviceColorStub fileChooserTitleTextColor;
    /**
     * Filled from the cameraActivityButtonForegroundColor key.
     */
    public final DeviceColorStub cameraActivityButtonIconColor;
    public final DeviceColorStub cameraActivityButtonBackgroundColor;
    public final DeviceColorStub cameraActivityButtonBorderColor;
    public final DeviceColorStub cameraActivityCaptureButtonColor;
    public final IRalderelIncomingCallUiConfigurationStub ralderelIncomingCallUiConfigurationStub;
    public final MobileCoBrowsingIndicatorConfiguration mobileCoBrowsingIndicatorConfiguration;
    public final MobileCoBrowsingPermissions mobileCoBrowsingPermissions;
    /**
     * A boxed Boolean, but it is never null when built through the Builder, because the Builder
     * keeps a primitive boolean and autoboxes it.
     */
    public final Boolean enableVonageIpWhitelist;

    /**
     * The parameter order differs from the field declaration order, for example with the four
     * video colours and the file chooser colours. Many adjacent parameters share the
     * DeviceColorStub type, so swapping two arguments still compiles and silently assigns the
     * wrong colour.
     */
    private DeviceConfigurationStub(DeviceResolutionApi maxResolution, DeviceCompressionQualityApi compressionQuality, double maxFpsRate, boolean isDoCreateTiles, int maxPixelPerTileSide, DeviceColorStub secureFieldBackgroundColor, DeviceColorStub secureFieldBorderColor, DeviceColorStub loadingViewBackgroundColor, DeviceColorStub loadingViewBubbleColor, DeviceColorStub colorVideoBackground, DeviceColorStub colorVideoLabelBackground, DeviceColorStub colorVideoLabelForeground, DeviceColorStub colorVideoAudioIndicator, String cookieNamePrefix, String deviceIdentifier, DeviceApiVersionStub version, boolean downloadsEnabled, NotificationChannelConfigurationStub notificationChannelConfiguration, DeviceColorStub fileChooserBackgroundColor, DeviceColorStub fileChooserButtonColor, DeviceColorStub fileChooserIconColor, DeviceColorStub fileChooserBorderColor, Float fileChooserBorderWidth, DeviceColorStub fileChooserTitleTextColor, DeviceColorStub cameraActivityButtonIconColor, DeviceColorStub cameraActivityButtonBackgroundColor, DeviceColorStub cameraActivityButtonBorderColor, DeviceColorStub cameraActivityCaptureButtonColor, IRalderelIncomingCallUiConfigurationStub ralderelIncomingCallUiConfigurationStub, MobileCoBrowsingIndicatorConfiguration mobileCoBrowsingIndicatorConfiguration, MobileCoBrowsingPermissions mobileCoBrowsingPermissions, Boolean enableVonageIpWhitelist) {
        this.maxResolution = maxResolution;
        this.compressionQuality = compressionQuality;
        this.maxFpsRate = maxFpsRate;
        this.isDoCreateTiles = isDoCreateTiles;
        this.maxPixelPerTileSide = maxPixelPerTileSide;
        this.secureFieldBackgroundColor = secureFieldBackgroundColor;
        this.secureFieldBorderColor = secureFieldBorderColor;
        this.loadingViewBackgroundColor = loadingViewBackgroundColor;
        this.loadingViewBubbleColor = loadingViewBubbleColor;
        this.cookieNamePrefix = cookieNamePrefix;
        this.deviceIdentifier = deviceIdentifier;
        this.version = version;
        this.downloadsEnabled = downloadsEnabled;
        this.notificationChannelConfiguration = notificationChannelConfiguration;
        this.colorVideoAudioIndicator = colorVideoAudioIndicator;
        this.colorVideoBackground = colorVideoBackground;
        this.colorVideoLabelBackground = colorVideoLabelBackground;
        this.colorVideoLabelForeground = colorVideoLabelForeground;
        this.fileChooserBackgroundColor = fileChooserBackgroundColor;
        this.fileChooserButtonColor = fileChooserButtonColor;
        this.fileChooserIconColor = fileChooserIconColor;
        this.fileChooserBorderColor = fileChooserBorderColor;
        this. fileChooserBorderWidth = fileChooserBorderWidth;
        this.fileChooserTitleTextColor = fileChooserTitleTextColor;
        this.cameraActivityButtonIconColor = cameraActivityButtonIconColor;
        this.cameraActivityButtonBackgroundColor = cameraActivityButtonBackgroundColor;
        this.cameraActivityButtonBorderColor = cameraActivityButtonBorderColor;
        this.cameraActivityCaptureButtonColor = cameraActivityCaptureButtonColor;
        this.ralderelIncomingCallUiConfigurationStub = ralderelIncomingCallUiConfigurationStub;
        this.mobileCoBrowsingIndicatorConfiguration = mobileCoBrowsingIndicatorConfiguration;
        this.mobileCoBrowsingPermissions = mobileCoBrowsingPermissions;
        this.enableVonageIpWhitelist = enableVonageIpWhitelist;
    }

    /**
     * Builds a JSONObject from the resolution, compression, frame rate, tiling, secure field,
     * loading view, cookie prefix, device id, version, download flag, notification channel, video
     * colour, call UI and co-browsing values. Other fields are not part of the output.
     */
    public JSONObject toJson() {
        final JSONObject result = new JSONObject();

        try {
            // These toJson calls rely on non-null values. The Builder guarantees this by
            // substituting INVALID constants for unset resolution, compression, colour, version
            // and notification objects.
            result.put(JSON_MAX_RESOLUTION, maxResolution.toJson());
            result.put(JSON_COMPRESSION_QUALITY, compressionQuality.toJson());
            // JSONObject.put rejects non-finite doubles such as NaN or infinity with a
            // JSONException. The catch below turns that into an IllegalArgumentException.
            result.put(JSON_MAX_FPS_RATE, maxFpsRate);
            result.put(JSON_IS_DO_CREATE_TILES, isDoCreateTiles);
            result.put(JSON_MAX_PIXEL_PER_TILE_SIDE, maxPixelPerTileSide);
            result.put(JSON_SECURE_FIELD_BACKGROUND_COLOR, secureFieldBackgroundColor.toJson());
            result.put(JSON_SECURE_FIELD_BORDER_COLOR, secureFieldBorderColor.toJson());
            result.put(JSON_LOADING_VIEW_BACKGROUND_COLOR, loadingViewBackgroundColor.toJson());
            result.put(JSON_LOADING_VIEW_BUBBLE_COLOR, loadingViewBubbleColor.toJson());
            // If cookieNamePrefix or deviceIdentifier is null, put removes rather than stores the
            // key, so the output simply lacks it.
            result.put(JSON_COOKIE_NAME_PREFIX, cookieNamePrefix);
            result.put(JSON_DEVICE_IDENTIFIER, deviceIdentifier);
            result.put(JSON_VERSION, version.toJson());
            result.put(JSON_DOWNLOADS_ENABLE, downloadsEnabled);
            result.put(JSON_NOTIFICATION_CHANNEL_CONFIGURATION, notificationChannelConfiguration.toJson());
            result.put(JSON_NOTIFICATION_COLOR_VIDEO_BACKGROUND, colorVideoBackground.toJson());
            result.put(JSON_NOTIFICATION_COLOR_VIDEO_AUDIO_INDICATOR, colorVideoAudioIndicator.toJson());
            result.put(JSON_NOTIFICATION_COLOR_VIDEO_LABEL_BACKGROUND, colorVideoLabelBackground.toJson());
            result.put(JSON_NOTIFICATION_COLOR_VIDEO_LABEL_FOREGROUND, colorVideoLabelForeground.toJson());
            // The three nested configuration objects go through JsonUtils.toJson instead of their
            // own toJson methods.
            result.put(JSON_INCOMING_CALL_UI_CONFIGURATION, JsonUtils.toJson(ralderelIncomingCallUiConfigurationStub));
            result.put(JSON_MOBILE_COBROWSING_INDICATOR_CONFIGURATION, JsonUtils.toJson(mobileCoBrowsingIndicatorConfiguration));
            result.put(MOBILE_CO_BROWSING_PERMISSIONS, JsonUtils.toJson(mobileCoBrowsingPermissions));

            return result;
        } catch (JSONException e) {
            // Rethrown unchecked so toJson can keep a signature without throws; the original
            // JSONException stays as the cause.
            throw new IllegalArgumentException("No valid configuration!?!", e);
        }
    }

    /**
     * Parses a JSON string into a configuration. It throws JSONException when the text is not a
     * JSON object or when a present call UI block lacks one of its keys. A present co-browsing
     * indicator block with a missing colour throws NullPointerException instead. A bad position
     * name throws IllegalArgumentException. Other missing values fall back to the defaults noted
     * below or to the Builder's substitutes.
     */
    public static DeviceConfigurationStub parseJson(String jsonString) throws JSONException {
        // Throws JSONException when the string is not valid JSON or its top level is not an
        // object, for example a bare array.
        final JSONObject jsonObject = new JSONObject(jsonString);

        final Builder builder = new Builder();

        // parse values
        final JSONObject jsonVersion = jsonObject.optJSONObject(JSON_VERSION);
        // optJSONObject returns null both when the key is missing and when its value is not an
        // object. In either case the Builder's version stays null and build substitutes
        // DeviceApiVersionStub.INVALID.
        if (jsonVersion != null) {
            // optInt returns 0 for a missing key. So {"minor":3} yields version 0.3, whose isValid
            // is false because it needs major above 0.
            final int major = jsonVersion.optInt(DeviceApiVersionStub.JSON_MAJOR);
            final int minor = jsonVersion.optInt(DeviceApiVersionStub.JSON_MINOR);
            final DeviceApiVersionStub version =
                    new DeviceApiVersionStub(major, minor);
            builder.setVersion(version);
        }
        // When the object is present, every channel id is set. A missing id becomes the empty
        // string, because optString defaults to "". Only when the whole object is absent does the
        // Builder fall back to NotificationChannelConfigurationStub.INVALID.
        final JSONObject jsonNotificationChannel = jsonObject.optJSONObject(JSON_NOTIFICATION_CHANNEL_CONFIGURATION);
        if (jsonNotificationChannel != null) {
            final String newMessageNotificationChannelId = jsonNotificationChannel.optString(NotificationChannelConfigurationStub.JSON_NOTIFICATION_CHANNEL_NEW_MESSAGE);
            final String incomingCallNotificationChannelId = jsonNotificationChannel.optString(NotificationChannelConfigurationStub.JSON_NOTIFICATION_CHANNEL_INCOMING_CALLS);
            final String missedCallNotificationChannelId = jsonNotificationChannel.optString(NotificationChannelConfigurationStub.JSON_NOTIFICATION_CHANNEL_MISSED_CALLS);
            builder.setNotificationChannels(new NotificationChannelConfigurationStub.Builder()
                    .setIncomingCallsNotificationChannelId(incomingCallNotificationChannelId)
                    .setMissedCallNotificationChannelId(missedCallNotificationChannelId)
                    .setNewMessageNotificationChannelId(newMessageNotificationChannelId)
                    .build()
            );
        }

        // Unlike most blocks here, this one is strict once present. Each getJSONObject or
        // getString call throws JSONException for a missing key or wrong type, and that exception
        // aborts the whole parse.
        final JSONObject jsonCallUiConfiguration = jsonObject.optJSONObject(JSON_INCOMING_CALL_UI_CONFIGURATION);
        if (jsonCallUiConfiguration != null) {
            // All fourteen colours must be nested objects passed to DeviceColorStub.parseJson. The
            // answer and reject texts must be present, since getString throws on absence.
            final IRalderelIncomingCallUiConfigurationStub ralderelIncomingCallUiConfigurationStub = new RalderelIncomingCallUiConfigurationStub.Builder()
                    .setBackground(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("backgroundColor")))
                    .setCircleColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("circleColor")))
                    .setCircleBorder(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("circleBorderColor")))
                    .setInitialsColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("initialsTextColor")))
                    .setTextColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("textColor")))
                    .setAnswerCallButtonColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("answerCallButtonColor")))
                    .setAnswerCallButtonBorderColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("answerCallButtonBorderColor")))
                    .setAnswerCallIconColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("answerCallIconColor")))
                    .setRejectCallColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("rejectCallButtonColor")))
                    .setRejectCallBorderColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("rejectCallButtonBorderColor")))
                    .setRejectCallIconColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("rejectCallIconColor")))
                    .setBadgeColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("badgeColor")))
                    .setBadgeBorderColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("badgeBorderColor")))
                    .setBadgeIconColor(DeviceColorStub.parseJson(jsonCallUiConfiguration.getJSONObject("badgeIconColor")))
                    .setAnswerText(jsonCallUiConfiguration.getString("answerText"))
                    .setRejectText(jsonCallUiConfiguration.getString("rejectText"))
                    .build();
            builder.setIncomingCallUiConfiguration(ralderelIncomingCallUiConfigurationStub);
        }

        // Each video colour is read from the top level and set only when present. An absent colour
        // stays null in the Builder and becomes DeviceColorStub.INVALID at build time.
        final JSONObject jsonColorVideoAudioIndicator = jsonObject.optJSONObject(JSON_NOTIFICATION_COLOR_VIDEO_AUDIO_INDICATOR);
        if (jsonColorVideoAudioIndicator != null) builder.setColorVideoAudioIndicator(DeviceColorStub.parseJson(jsonColorVideoAudioIndicator));

        final JSONObject jsonColorVideoBackground = jsonObject.optJSONObject(JSON_NOTIFICATION_COLOR_VIDEO_BACKGROUND);
        if (jsonColorVideoBackground != null) builder.setColorVideoBackground(DeviceColorStub.parseJson(jsonColorVideoBackground));

        final JSONObject  jsonColorVideoLabelBackground = jsonObject.optJSONObject(JSON_NOTIFICATION_COLOR_VIDEO_LABEL_BACKGROUND);
        if (jsonColorVideoLabelBackground != null) builder.setColorVideoLabelBackground(DeviceColorStub.parseJson(jsonColorVideoLabelBackground));

        final JSONObject jsonColorVideoLabelForeground = jsonObject.optJSONObject(JSON_NOTIFICATION_COLOR_VIDEO_LABEL_FOREGROUND);
        if (jsonColorVideoLabelForeground != null) builder.setColorVideoLabelForeground(DeviceColorStub.parseJson(jsonColorVideoLabelForeground));


        // Both strings are set unconditionally with whatever JsonUtils.optString returns. build
        // passes them through as they are, without substituting a fallback.
        final String cookieNamePrefix = JsonUtils.optString(jsonObject, JSON_COOKIE_NAME_PREFIX);
        builder.setCookieNamePrefix(cookieNamePrefix);
        final String deviceIdentifier = JsonUtils.optString(jsonObject, JSON_DEVICE_IDENTIFIER);
        builder.setDeviceIdentifier(deviceIdentifier);

        // A present resolution object with a missing coordinate gets 0 from optInt. For example,
        // {"x":1280} gives (1280, 0), which fails isValid just like the INVALID fallback does.
        final JSONObject jsonMaxResolution = jsonObject.optJSONObject(JSON_MAX_RESOLUTION);
        if (jsonMaxResolution != null) {
            final int x = jsonMaxResolution.optInt(DeviceResolutionApi.JSON_X);
            final int y = jsonMaxResolution.optInt(DeviceResolutionApi.JSON_Y);
            builder.setMaxResolution(new DeviceResolutionApi(x, y));
        }


        // A missing rate defaults to -1.0 and is then narrowed to float. For example,
        // {"maxRate":0.8} gives minRate -1, so isValid is false even though the object was
        // present.
        final JSONObject jsonCompressionQuality = jsonObject.optJSONObject(JSON_COMPRESSION_QUALITY);
        if (jsonCompressionQuality != null) {
            final float minRate = (float) jsonCompressionQuality.optDouble(DeviceCompressionQualityApi.JSON_MIN_RATE, -1.0d);
            final float maxRate = (float) jsonCompressionQuality.optDouble(DeviceCompressionQualityApi.JSON_MAX_RATE, -1.0d);
            final DeviceCompressionQualityApi deviceCompressionQualityApi = new DeviceCompressionQualityApi(minRate,
                    maxRate);
            builder.setCompressionQuality(deviceCompressionQualityApi);
        }

        // A missing or non-numeric value becomes -1.0. Because the value is always set, the
        // Builder's own 0.0 default is never used on this path.
        final double maxFpsRate = jsonObject.optDouble(JSON_MAX_FPS_RATE, -1.0d);
        builder.setMaxFpsRate(maxFpsRate);

        // A missing key turns tiling off.
        final boolean isDoCreateTiles = jsonObject.optBoolean(JSON_IS_DO_CREATE_TILES, false);
        builder.setDoCreateTiles(isDoCreateTiles);

        // A missing key yields -1, which keeps the value apart from any real positive tile size.
        final int maxPixelPerTileSide = jsonObject.optInt(JSON_MAX_PIXEL_PER_TILE_SIDE, -1);
        builder.setMaxPixelPerTileSide(maxPixelPerTileSide);


        // Each colour below is set only when its key holds an object. Otherwise build substitutes
        // DeviceColorStub.INVALID.
        final JSONObject jsonSecureFieldBackgroundColor = jsonObject.optJSONObject(JSON_SECURE_FIELD_BACKGROUND_COLOR);
        if (jsonSecureFieldBackgroundColor != null) {
            builder.setSecureFieldBackgroundColor(DeviceColorStub.parseJson(jsonSecureFieldBackgroundColor));
        }
        final JSONObject jsonSecureFieldBorderColor = jsonObject.optJSONObject(JSON_SECURE_FIELD_BORDER_COLOR);
        if (jsonSecureFieldBorderColor != null) {
            builder.setSecureFieldBorderColor(DeviceColorStub.parseJson(jsonSecureFieldBorderColor));
        }

        final JSONObject jsonLoadingViewBackgroundColor = jsonObject.optJSONObject(JSON_LOADING_VIEW_BACKGROUND_COLOR);
        if (jsonLoadingViewBackgroundColor != null) {
            builder.setLoadingViewBackgroundColor(DeviceColorStub.parseJson(jsonLoadingViewBackgroundColor));
        }
        final JSONObject jsonLoadingViewBubbleColor = jsonObject.optJSONObject(JSON_LOADING_VIEW_BUBBLE_COLOR);
        if (jsonLoadingViewBubbleColor != null) {
            builder.setLoadingViewBubbleColor(DeviceColorStub.parseJson(jsonLoadingViewBubbleColor));
        }

        // A missing key leaves downloads disabled.
        final boolean downloadsEnabled = jsonObject.optBoolean(JSON_DOWNLOADS_ENABLE, false);
        builder.setDownloadsEnabled(downloadsEnabled);

        // Each file chooser colour is independent, so any subset may be present and the rest
        // become INVALID at build time.
        final JSONObject jsonFileChooserBackgroundColor = jsonObject.optJSONObject(FILE_CHOOSER_BACKGROUND_COLOR);
        if (jsonFileChooserBackgroundColor != null) {
            builder.setFileChooserBackgroundColor(DeviceColorStub.parseJson(jsonFileChooserBackgroundColor));
        }
        final JSONObject jsonFileChooserButtonBackgroundColor = jsonObject.optJSONObject(FILE_CHOOSER_BUTTON_BACKGROUND_COLOR);
        if (jsonFileChooserButtonBackgroundColor != null) {
            builder.setFileChooserButtonBackgroundColor(DeviceColorStub.parseJson(jsonFileChooserButtonBackgroundColor));
        }
        // Read from the foreground key but stored as the icon colour.
        final JSONObject jsonFileChooserButtonForegroundColor = jsonObject.optJSONObject(FILE_CHOOSER_BUTTON_FOREGROUND_COLOR);
        if (jsonFileChooserButtonForegroundColor != null) {
            builder.setFileChooserIconColor(DeviceColorStub.parseJson(jsonFileChooserButtonForegroundColor));
        }
        final JSONObject jsonFileChooserButtonBorderColor = jsonObject.optJSONObject(FILE_CHOOSER_BUTTON_BORDER_COLOR);
        if (jsonFileChooserButtonBorderColor != null) {
            builder.setFileChooserBorderColor(DeviceColorStub.parseJson(jsonFileChooserButtonBorderColor));
        }
        // The constant is named as a button key, but its value is fileChooserTitleTextColor.
        final JSONObject jsonFileChooserTitleTextColor = jsonObject.optJSONObject(FILE_CHOOSER_BUTTON_TITLE_TEXT_COLOR);
        if (jsonFileChooserTitleTextColor != null) {
            builder.setFileChooserTitleTextColor(DeviceColorStub.parseJson(jsonFileChooserTitleTextColor));
        }
        // Camera colours follow the same optional pattern as the file chooser colours above.
        final JSONObject jsonCameraActivityButtonBackgroundColor = jsonObject.optJSONObject(CAMERA_ACTIVITY_BUTTON_BACKGROUND_COLOR);
        if (jsonCameraActivityButtonBackgroundColor != null) {
            builder.setCameraActivityButtonBackgroundColor(DeviceColorStub.parseJson(jsonCameraActivityButtonBackgroundColor));
        }

        // Read from the foreground key but stored as the icon colour.
        final JSONObject jsonCameraActivityButtonForegroundColor = jsonObject.optJSONObject(CAMERA_ACTIVITY_BUTTON_FOREGROUND_COLOR);
        if (jsonCameraActivityButtonForegroundColor != null) {
            builder.setCameraActivityButtonIconColor(DeviceColorStub.parseJson(jsonCameraActivityButtonForegroundColor));
        }

        final JSONObject jsonCameraActivityButtonBorderColor = jsonObject.optJSONObject(CAMERA_ACTIVITY_BUTTON_BORDER_COLOR);
        if (jsonCameraActivityButtonBorderColor != null) {
            builder.setCameraActivityButtonBorderColor(DeviceColorStub.parseJson(jsonCameraActivityButtonBorderColor));
        }

        final JSONObject jsonCameraActivityCaptureButtonColor = jsonObject.optJSONObject(CAMERA_ACTIVITY_CAPTURE_BUTTON_COLOR);
        if (jsonCameraActivityCaptureButtonColor != null) {
            builder.setCameraActivityCaptureButtonColor(DeviceColorStub.parseJson(jsonCameraActivityCaptureButtonColor));
        }


        // A missing key gives 10. A fractional number is truncated by optInt, so 2.5 becomes 2 and
        // is stored as 2.0f.
        final int fileChooserBorderWidth = jsonObject.optInt(FILE_CHOOSER_BUTTON_BORDER_WIDTH, 10);
        builder.setFileChooserBorderWidth(((float) fileChooserBorderWidth));

        // When this object is present, all eight of its colour entries are mandatory. An absent
        // block leaves the Builder field null, and build then creates a default
        // MobileCoBrowsingIndicatorConfiguration.
        final JSONObject jsonObjectCoBrowsingIndicatorButton = jsonObject.optJSONObject(JSON_MOBILE_COBROWSING_INDICATOR_CONFIGURATION);
        if(jsonObjectCoBrowsingIndicatorButton != null) {
            // Each missing colour fails Objects.requireNonNull with a NullPointerException.
            // Margins, frame width and shadow sizes default to 0 through optInt. The initial
            // position defaults to TOP_RIGHT, but any other string must match an enum constant
            // name exactly, or valueOf throws IllegalArgumentException.
            final MobileCoBrowsingIndicatorConfiguration mobileCoBrowsingIndicatorConfiguration = new MobileCoBrowsingIndicatorConfiguration.Builder()
                    .setMobileCoBrowsingIndicatorButtonIconColor(DeviceColorStub.parseJson(Objects.requireNonNull(jsonObjectCoBrowsingIndicatorButton.optJSONObject(MOBILE_CO_BROWSING_INDICATOR_BUTTON_ICON_COLOR))))
                    .setMobileCoBrowsingIndicatorButtonBackgroundColor(DeviceColorStub.parseJson(Objects.requireNonNull(jsonObjectCoBrowsingIndicatorButton.optJSONObject(MOBILE_CO_BROWSING_INDICATOR_BUTTON_BACKGROUND_COLOR))))
                    .setMobileCoBrowsingIndicatorButtonBorderColor(DeviceColorStub.parseJson(Objects.requireNonNull(jsonObjectCoBrowsingIndicatorButton.optJSONObject(MOBILE_CO_BROWSING_INDICATOR_BUTTON_BORDER_COLOR))))
                    .setMobileCoBrowsingIndicatorButtonInitialHorizontalMargin(jsonObjectCoBrowsingIndicatorButton.optInt(MOBILE_CO_BROWSING_INDICATOR_BUTTON_INITIAL_HORIZONTAL_MARGIN))
                    .setMobileCoBrowsingIndicatorButtonInitialVerticalMargin(jsonObjectCoBrowsingIndicatorButton.optInt(MOBILE_CO_BROWSING_INDICATOR_BUTTON_INITIAL_VERTICAL_MARGIN))
                    .setMobileCoBrowsingFrameColor(DeviceColorStub.parseJson(Objects.requireNonNull(jsonObjectCoBrowsingIndicatorButton.optJSONObject(MOBILE_CO_BROWSING_FRAME_COLOR))))
                    .setMobileCoBrowsingFrameWidth(jsonObjectCoBrowsingIndicatorButton.optInt(MOBILE_CO_BROWSING_FRAME_WIDTH))
                    .setMobileCoBrowsingPopUpMenuBackgroundColor(DeviceColorStub.parseJson(Objects.requireNonNull(jsonObjectCoBrowsingIndicatorButton.optJSONObject(MOBILE_CO_BROWSING_POP_UP_MENU_BACKGROUND_COLOR))))
                    .setMobileCoBrowsingPopUpMenuTextColor(DeviceColorStub.parseJson(Objects.requireNonNull(jsonObjectCoBrowsingIndicatorButton.optJSONObject(MOBILE_CO_BROWSING_POP_UP_MENU_TEXT_COLOR))))
                    .setMobileCoBrowsingIndicatorButtonInitialPosition(MobileCobrowsingIndicatorPosition.valueOf(jsonObjectCoBrowsingIndicatorButton.optString(MOBILE_CO_BROWSING_INDICATOR_BUTTON_INITIAL_POSITION, MobileCobrowsingIndicatorPosition.TOP_RIGHT.name())))
                    .setMobileCoBrowsingShadowSize(jsonObjectCoBrowsingIndicatorButton.optInt(MOBILE_CO_BROWSING_INDICATOR_BUTTON_SHADOW_SIZE))
                    .setMobileCoBrowsingShadowColor(DeviceColorStub.parseJson(Objects.requireNonNull(jsonObjectCoBrowsingIndicatorButton.optJSONObject(MOBILE_CO_BROWSING_INDICATOR_BUTTON_SHADOW_COLOR))))
                    .setMobileCoBrowsingFrameShadowColor(DeviceColorStub.parseJson(Objects.requireNonNull(jsonObjectCoBrowsingIndicatorButton.optJSONObject(MOBILE_CO_BROWSING_INDICATOR_FRAME_SHADOW_COLOR))))
                    .setMobileCoBrowsingFrameShadowSize(jsonObjectCoBrowsingIndicatorButton.optInt(MOBILE_CO_BROWSING_INDICATOR_FRAME_SHADOW_SIZE))
                    .build();
            // Only reached after every mandatory entry above has parsed.
            builder.setMobileCoBrowsingIndicatorConfiguration(mobileCoBrowsingIndicatorConfiguration);
        }

        // Each flag defaults to false when its key is missing inside the object. An absent object
        // gives the same (false, false) result through the Builder fallback.
        final JSONObject jsonObjectCoBrowsingPermissions = jsonObject.optJSONObject(MOBILE_CO_BROWSING_PERMISSIONS);
        if(jsonObjectCoBrowsingPermissions != null) {
            // The constructor takes the indicator button flag first and the frame flag second.
            // Swapping them would still compile.
            final MobileCoBrowsingPermissions mobileCoBrowsingPermissions = new MobileCoBrowsingPermissions(jsonObjectCoBrowsingPermissions.optBoolean(ENABLE_MOBILE_CO_BROWSING_INDICATOR_BUTTON), jsonObjectCoBrowsingPermissions.optBoolean(ENABLE_MOBILE_CO_BROWSING_FRAME));
            builder.setMobileCoBrowsingPermissions(mobileCoBrowsingPermissions);
        }

        // Always set, so an absent key and an explicit false produce the same configuration.
        final boolean enableVonageIpWhitelist = jsonObject.optBoolean(ENABLE_VONAGE_IP_WHITELIST, false);
        builder.setEnableVonageIpWhiteList(enableVonageIpWhitelist);

        // Applies the fallbacks for every object left unset above.
        return builder.build();
    }

    /**
     * Collects values in mutable fields and turns them into a DeviceConfigurationStub in build.
     * The setters perform no validation, and a repeated call simply overwrites the previous value.
     * One Builder can build several instances, and each sees the values at the time of its build
     * call.
     */
    public static class Builder {
        private DeviceResolutionApi maxResolution;
        private DeviceCompressionQualityApi compressionQuality;
        /**
         * Primitive fields start at Java defaults: 0.0 for the frame rate, false for the flags and
         * 0 for the tile side. They are not the -1 defaults that parseJson applies.
         */
        private double maxFpsRate;
        private boolean isDoCreateTiles;
        private int maxPixelPerTileSide;
        private DeviceColorStub secureFieldBackgroundColor;
        private DeviceColorStub secureFieldBorderColor;
        private DeviceColorStub loadingViewBackgroundColor;
        private DeviceColorStub loadingViewBubbleColor;
        private String cookieNamePrefix;
        private String deviceIdentifier;
        private DeviceApiVersionStub version;
        private boolean downloadsEnabled;
        private NotificationChannelConfigurationStub notificationChannelConfigurationStub;
        private DeviceColorStub colorVideoBackground;
        private DeviceColorStub colorVideoLabelBackground;
        private DeviceColorStub colorVideoLabelForeground;
        private DeviceColorStub colorVideoAudioIndicator;
        private DeviceColorStub fileChooserBackgroundColor;
        private DeviceColorStub fileChooserButtonBackgroundColor;
        private DeviceColorStub fileChooserIconColor;
        private DeviceColorStub fileChooserBorderColor;
        /**
         * The only boxed number here. It is null until its setter runs, and build keeps that null.
         */
        private Float fileChooserBorderWidth;
        private DeviceColorStub fileChooserTitleTextColor;
        private DeviceColorStub cameraActivityButtonIconColor;
        private DeviceColorStub cameraActivityButtonBackgroundColor;
        private DeviceColorStub cameraActivityButtonBorderColor;
        private DeviceColorStub cameraActivityCaptureButtonColor;
        private IRalderelIncomingCallUiConfigurationStub ralderelIncomingCallUiConfigurationStub;
        private MobileCoBrowsingIndicatorConfiguration mobileCoBrowsingIndicatorConfiguration;
        private MobileCoBrowsingPermissions mobileCoBrowsingPermissions;
        /**
         * A primitive, so build always produces a non-null Boolean for the final field.
         */
        private boolean enableVonageIpWhiteList;

        public Builder setCookieNamePrefix(String cookieNamePrefix) {
            this.cookieNamePrefix = cookieNamePrefix;
            return this;
        }

        public Builder setLoadingViewBackgroundColor(DeviceColorStub loadingViewBackgroundColor) {
            this.loadingViewBackgroundColor = loadingViewBackgroundColor;
            return this;
        }

        public Builder setLoadingViewBubbleColor(DeviceColorStub loadingViewBubbleColor) {
            this.loadingViewBubbleColor = loadingViewBubbleColor;
            return this;
        }

        public Builder setSecureFieldBackgroundColor(DeviceColorStub secureFieldBackgroundColor) {
            this.secureFieldBackgroundColor = secureFieldBackgroundColor;
            return this;
        }

        public Builder setSecureFieldBorderColor(DeviceColorStub secureFieldBorderColor) {
            this.secureFieldBorderColor = secureFieldBorderColor;
            return this;
        }

        public Builder setMaxPixelPerTileSide(int maxPixelPerTileSide) {
            this.maxPixelPerTileSide = maxPixelPerTileSide;
            return this;
        }

        /**
         * The parameter is named doCreateTiles but fills the isDoCreateTiles field.
         */
        public Builder setDoCreateTiles(boolean doCreateTiles) {
            this.isDoCreateTiles = doCreateTiles;
            return this;
        }

        public Builder setMaxFpsRate(double maxFpsRate) {
            this.maxFpsRate = maxFpsRate;
            return this;
        }

        public Builder setCompressionQuality(DeviceCompressionQualityApi compressionQuality) {
            this.compressionQuality = compressionQuality;
            return this;
        }

        public Builder setMaxResolution(DeviceResolutionApi resolutionApi) {
            this.maxResolution = resolutionApi;
            return this;
        }

        public Builder setVersion(DeviceApiVersionStub versionStub) {
            this.version = versionStub;
            return this;
        }

        public Builder setDownloadsEnabled(boolean downloadsEnabled) {
            this.downloadsEnabled = downloadsEnabled;
            return this;
        }

        /**
         * Holds the channel configuration. If this is never called, or called with null, build
         * uses NotificationChannelConfigurationStub.INVALID.
         */
        public Builder setNotificationChannels(
                NotificationChannelConfigurationStub notificationChannelConfigurationStub) {
            this.notificationChannelConfigurationStub = notificationChannelConfigurationStub;
            return this;
        }

        public Builder setDeviceIdentifier(String deviceIdentifier) {
            this.deviceIdentifier = deviceIdentifier;
            return this;
        }

        public Builder setColorVideoAudioIndicator(DeviceColorStub colorVideoAudioIndicator) {
            this.colorVideoAudioIndicator = colorVideoAudioIndicator;
            return this;
        }

        public Builder setColorVideoBackground(DeviceColorStub colorVideoBackground) {
            this.colorVideoBackground = colorVideoBackground;
            return this;
        }

        public Builder setColorVideoLabelBackground(DeviceColorStub colorVideoLabelBackground) {
            this.colorVideoLabelBackground = colorVideoLabelBackground;
            return this;
        }

        public Builder setColorVideoLabelForeground(DeviceColorStub colorVideoLabelForeground) {
            this.colorVideoLabelForeground = colorVideoLabelForeground;
            return this;
        }

        public Builder setFileChooserBackgroundColor(DeviceColorStub fileChooserBackgroundColor) {
            this.fileChooserBackgroundColor = fileChooserBackgroundColor;
            return this;
        }

        /**
         * The value set here ends up in the outer class's fileChooserButtonColor field.
         */
        public Builder setFileChooserButtonBackgroundColor(DeviceColorStub fileChooserButtonBackgroundColor) {
            this.fileChooserButtonBackgroundColor = fileChooserButtonBackgroundColor;
            return this;
        }

        public Builder setFileChooserIconColor(DeviceColorStub fileChooserIconColor) {
            this.fileChooserIconColor = fileChooserIconColor;
            return this;
        }

        /**
         * Accepts null, and build passes null through to the final field unchanged.
         */
        public Builder setFileChooserBorderWidth(Float fileChooserBorderWidth) {
            this.fileChooserBorderWidth = fileChooserBorderWidth;
            return this;
        }

        public Builder setFileChooserBorderColor(DeviceColorStub fileChooserBorderColor) {
            this.fileChooserBorderColor = fileChooserBorderColor;
            return this;
        }

        public Builder setFileChooserTitleTextColor(DeviceColorStub fileChooserTitleTextColor) {
            this.fileChooserTitleTextColor = fileChooserTitleTextColor;
            return this;
        }

        public Builder setCameraActivityButtonBackgroundColor(DeviceColorStub cameraActivityButtonBackgroundColor) {
            this.cameraActivityButtonBackgroundColor = cameraActivityButtonBackgroundColor;
            return this;
        }

        public Builder setCameraActivityButtonIconColor(DeviceColorStub cameraActivityButtonIconColor) {
            this.cameraActivityButtonIconColor = cameraActivityButtonIconColor;
            return this;
        }

        public Builder setCameraActivityButtonBorderColor(DeviceColorStub cameraActivityButtonBorderColor) {
            this.cameraActivityButtonBorderColor = cameraActivityButtonBorderColor;
            return this;
        }

        public Builder setCameraActivityCaptureButtonColor(DeviceColorStub cameraActivityCaptureButtonColor) {
            this.cameraActivityCaptureButtonColor = cameraActivityCaptureButtonColor;
            return this;
        }

        /**
         * Leaving this unset makes build fall back to
         * RalderelIncomingCallUiConfigurationStub.empty().
         */
        public Builder setIncomingCallUiConfiguration(IRalderelIncomingCallUiConfigurationStub  ralderelIncomingCallUiConfigurationStub) {
            this.ralderelIncomingCallUiConfigurationStub = ralderelIncomingCallUiConfigurationStub;
            return this;
        }

        public Builder setMobileCoBrowsingIndicatorConfiguration(MobileCoBrowsingIndicatorConfiguration mobileCoBrowsingIndicatorConfiguration) {
            this.mobileCoBrowsingIndicatorConfiguration = mobileCoBrowsingIndicatorConfiguration;
            return this;
        }

        public Builder setMobileCoBrowsingPermissions(MobileCoBrowsingPermissions mobileCoBrowsingPermissions) {
            this.mobileCoBrowsingPermissions = mobileCoBrowsingPermissions;
            return this;
        }

        public Builder setEnableVonageIpWhiteList(boolean enableVonageIpWhiteList) {
            this.enableVonageIpWhiteList = enableVonageIpWhiteList;
            return this;
        }

        /**
         * Replaces each null object with its fallback, then calls the constructor. Colours and the
         * resolution and compression objects become their INVALID constants. The call UI stub
         * becomes empty(). The indicator configuration becomes a new default instance. The
         * permissions become (false, false). Cookie prefix, device id and border width pass
         * through unchanged.
         */
        public DeviceConfigurationStub build() {
            // The INVALID fallbacks for resolution and compression fail their own isValid checks,
            // so callers can tell a missing value from a supplied one.
            final DeviceResolutionApi resolutionApi = maxResolution != null ? maxResolution : DeviceResolutionApi.INVALID;
            final DeviceCompressionQualityApi deviceCompressionQualityApi = compressionQuality != null ? compressionQuality : DeviceCompressionQualityApi.INVALID;
            final DeviceColorStub secureFieldBackgroundColor = this.secureFieldBackgroundColor != null ? this.secureFieldBackgroundColor : DeviceColorStub.INVALID;
            final DeviceColorStub secureFieldBorderColor = this.secureFieldBorderColor != null ? this.secureFieldBorderColor : DeviceColorStub.INVALID;
            final DeviceColorStub loadingViewBackgroundColor = this.loadingViewBackgroundColor != null ? this.loadingViewBackgroundColor : DeviceColorStub.INVALID;
            final DeviceColorStub loadingViewBubbleColor = this.loadingViewBubbleColor != null ? this.loadingViewBubbleColor : DeviceColorStub.INVALID;
            final DeviceColorStub colorVideoBackground = this.colorVideoBackground != null ? this.colorVideoBackground : DeviceColorStub.INVALID;
            final DeviceColorStub colorVideoLabelBackground = this.colorVideoLabelBackground != null ? this.colorVideoLabelBackground : DeviceColorStub.INVALID;
            final DeviceColorStub colorVideoLabelForeground = this.colorVideoLabelForeground != null ? this.colorVideoLabelForeground : DeviceColorStub.INVALID;
            final DeviceColorStub colorVideoAudioIndicator = this.colorVideoAudioIndicator != null ? this.colorVideoAudioIndicator : DeviceColorStub.INVALID;
            final DeviceColorStub fileChooserBackgroundColor = this.fileChooserBackgroundColor != null? this.fileChooserBackgroundColor: DeviceColorStub.INVALID;
            final DeviceColorStub fileChooserButtonBackgroundColor = this . fileChooserButtonBackgroundColor != null? this. fileChooserButtonBackgroundColor: DeviceColorStub.INVALID;
            final DeviceColorStub fileChooserIconColor = this.fileChooserIconColor != null? this.fileChooserIconColor: DeviceColorStub.INVALID;
            final DeviceColorStub fileChooserBorderColor = this. fileChooserBorderColor != null? this. fileChooserBorderColor: DeviceColorStub.INVALID;
            // Left without a fallback, unlike the colour values around it.
            final Float fileChooserBorderWidth = this. fileChooserBorderWidth;
            final DeviceColorStub fileChooserTitleTextColor = this. fileChooserTitleTextColor != null? this. fileChooserTitleTextColor: DeviceColorStub.INVALID;
            final DeviceColorStub cameraActivityButtonIconColor = this.cameraActivityButtonIconColor != null? this.cameraActivityButtonIconColor: DeviceColorStub.INVALID;
            final DeviceColorStub cameraActivityButtonBackgroundColor = this.cameraActivityButtonBackgroundColor != null? this.cameraActivityButtonBackgroundColor: DeviceColorStub.INVALID;
            final DeviceColorStub cameraActivityButtonBorderColor = this.cameraActivityButtonBorderColor != null? this.cameraActivityButtonBorderColor: DeviceColorStub.INVALID;
            final DeviceColorStub cameraActivityCaptureButtonColor = this.cameraActivityCaptureButtonColor != null? this.cameraActivityCaptureButtonColor: DeviceColorStub.INVALID;
            final IRalderelIncomingCallUiConfigurationStub  ralderelIncomingCallUiConfigurationStub = this.ralderelIncomingCallUiConfigurationStub != null ? this.ralderelIncomingCallUiConfigurationStub : RalderelIncomingCallUiConfigurationStub.empty();
            // A fresh default instance is created on each build, so two built configurations never
            // share this fallback object.
            final MobileCoBrowsingIndicatorConfiguration mobileCoBrowsingIndicatorConfiguration = this.mobileCoBrowsingIndicatorConfiguration != null ? this.mobileCoBrowsingIndicatorConfiguration : new MobileCoBrowsingIndicatorConfiguration();
            final MobileCoBrowsingPermissions mobileCoBrowsingPermissions = this.mobileCoBrowsingPermissions != null ? this.mobileCoBrowsingPermissions : new MobileCoBrowsingPermissions(false, false);
            // Autoboxes the primitive flag. The result is never null.
            final Boolean enableVonageIpWhiteList = this.enableVonageIpWhiteList;
            // The arguments must follow the constructor's parameter order, not the field order.
            // The four video colours go background, label background, label foreground, then audio
            // indicator.
            return new DeviceConfigurationStub(
                    resolutionApi,
                    deviceCompressionQualityApi,
                    maxFpsRate,
                    isDoCreateTiles,
                    maxPixelPerTileSide,
                    secureFieldBackgroundColor,
                    secureFieldBorderColor,
                    loadingViewBackgroundColor,
                    loadingViewBubbleColor,
                    colorVideoBackground,
                    colorVideoLabelBackground,
                    colorVideoLabelForeground,
                    colorVideoAudioIndicator,
                    cookieNamePrefix,
                    deviceIdentifier,
                    version != null ? version : DeviceApiVersionStub.INVALID,
                    downloadsEnabled,
                    notificationChannelConfigurationStub != null
                    ? notificationChannelConfigurationStub
                    : NotificationChannelConfigurationStub.INVALID,
                    fileChooserBackgroundColor,
                    fileChooserButtonBackgroundColor,
                    fileChooserIconColor,
                    fileChooserBorderColor,
                    fileChooserBorderWidth,
                    fileChooserTitleTextColor,
                    cameraActivityButtonIconColor,
                    cameraActivityButtonBackgroundColor,
                    cameraActivityButtonBorderColor,
                    cameraActivityCaptureButtonColor,
                    ralderelIncomingCallUiConfigurationStub,
                    mobileCoBrowsingIndicatorConfiguration,
                    mobileCoBrowsingPermissions,
                    enableVonageIpWhiteList);
        }
    }

    /**
     * Holds three notification channel ids. The fields are non-final but are written only in the
     * constructors and through the nested Builder's private scratch instance.
     */
    public static class NotificationChannelConfigurationStub {
        public static final String JSON_NOTIFICATION_CHANNEL_NEW_MESSAGE = "newMessageNotificationChannelId";
        public static final String JSON_NOTIFICATION_CHANNEL_INCOMING_CALLS =
                "incomingCallNotificationChannelId";
        public static final String JSON_NOTIFICATION_CHANNEL_MISSED_CALLS =
                "missedCallNotificationChannelId";
        private String newMessageNotificationChannelId;
        private String incomingCallsNotificationChannelId;
        /**
         * Every id in INVALID is the empty string. The Builder in the outer class uses it when no
         * channel configuration was supplied.
         */
        public static final NotificationChannelConfigurationStub INVALID =
                new NotificationChannelConfigurationStub("", "", "");
        private String missedCallsNotificationChannelId;

        /**
         * Leaves all ids null. It is used only for the Builder's scratch instance, never for a
         * returned object.
         */
        private NotificationChannelConfigurationStub() {
        }

        public NotificationChannelConfigurationStub(String newMessageNotificationChannelId,
                                                    String incomingCallsNotificationChannelId,
                                                    String missedCallsNotificationChannelId) {
            this.newMessageNotificationChannelId = newMessageNotificationChannelId;
            this.incomingCallsNotificationChannelId = incomingCallsNotificationChannelId;
            this.missedCallsNotificationChannelId = missedCallsNotificationChannelId;
        }

        /**
         * If an id is null, put drops its key instead of writing it. The catch wraps any
         * JSONException as unchecked.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();

            try {
                result.put(JSON_NOTIFICATION_CHANNEL_NEW_MESSAGE,
                        newMessageNotificationChannelId);
                result.put(JSON_NOTIFICATION_CHANNEL_INCOMING_CALLS,
                        incomingCallsNotificationChannelId);
                result.put(JSON_NOTIFICATION_CHANNEL_MISSED_CALLS,
                        missedCallsNotificationChannelId);
                return result;
            } catch (JSONException e) {
                throw new IllegalArgumentException("No valid notificationChannelId", e);
            }
        }

        public String getIncomingCallsNotificationChannelId() {
            return incomingCallsNotificationChannelId;
        }

        public String getMissedCallsNotificationChannelId() {
            return missedCallsNotificationChannelId;
        }

        public String getNewMessageNotificationChannelId() {
            return newMessageNotificationChannelId;
        }


        /**
         * Writes each id into a private scratch instance, then copies the three values into a new
         * object on build.
         */
        public static class Builder {

            /**
             * Setters may be called in any order and each returns the same Builder for chaining.
             * An id left unset stays null in the built object.
             */
            public Builder setNewMessageNotificationChannelId(String newMessageNotificationChannelId) {
                this.notificationChannelConfigurationStub.newMessageNotificationChannelId = newMessageNotificationChannelId;
                return this;
            }

            public Builder setIncomingCallsNotificationChannelId(String incomingCallsNotificationChannelId) {
                this.notificationChannelConfigurationStub.incomingCallsNotificationChannelId = incomingCallsNotificationChannelId;
                return this;
            }

            public Builder setMissedCallNotificationChannelId(String missedCallsNotificationChannelId) {
                this.notificationChannelConfigurationStub.missedCallsNotificationChannelId = missedCallsNotificationChannelId;
                return this;
            }

            /**
             * The scratch instance is created when the Builder is constructed, before any setter
             * runs, even though it is declared after them.
             */
            private final NotificationChannelConfigurationStub notificationChannelConfigurationStub = new NotificationChannelConfigurationStub();
            /**
             * Copies the values into a new object, so later setter calls on this Builder do not
             * change instances already built.
             */
            public NotificationChannelConfigurationStub build() {
                return new NotificationChannelConfigurationStub(
                        notificationChannelConfigurationStub.newMessageNotificationChannelId,
                        notificationChannelConfigurationStub.incomingCallsNotificationChannelId,
                        notificationChannelConfigurationStub.missedCallsNotificationChannelId
                );
            }
        }
    }

    /**
     * A major/minor version pair. Only major affects validity.
     */
    public static class DeviceApiVersionStub {
        private static final String JSON_MAJOR = "major";
        private static final String JSON_MINOR = "minor";
        /**
         * Private, but the outer Builder can still reach it because nested classes share access
         * within the top-level class.
         */
        private static final DeviceApiVersionStub INVALID = new DeviceApiVersionStub(-1, -1);
        public final int major;
        public final int minor;

        public DeviceApiVersionStub(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put(JSON_MAJOR, major);
                result.put(JSON_MINOR, minor);

                return result;
            } catch (JSONException e) {
                throw new IllegalArgumentException("No valid device api version!?!", e);
            }
        }

        /**
         * Only major is checked. For example, version 1.0 is valid, while 0.9 and the INVALID (-1,
         * -1) are not.
         */
        public boolean isValid() {
            return major > 0;
        }
    }

    /**
     * A minimum and maximum compression rate read from the JSON as doubles and stored as floats.
     */
    public static class DeviceCompressionQualityApi {
        private static final String JSON_MIN_RATE = "minRate";
        private static final String JSON_MAX_RATE = "maxRate";

        /**
         * Both rates are -1, so this fallback always fails isValid.
         */
        private static final DeviceCompressionQualityApi INVALID = new DeviceCompressionQualityApi(-1f,
                -1f);
        public final float minRate;
        public final float maxRate;

        public DeviceCompressionQualityApi(float minRate, float maxRate) {
            this.minRate = minRate;
            this.maxRate = maxRate;
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();

            try {
                result.put(JSON_MIN_RATE, minRate);
                result.put(JSON_MAX_RATE, maxRate);

                return result;
            } catch (JSONException e) {
                throw new IllegalArgumentException("No valid device compression quality!?!", e);
            }
        }

        /**
         * Both rates must be non-negative and ordered. For example, (0.3, 0.8) and (0.5, 0.5)
         * pass, while (0.8, 0.3) and the INVALID (-1, -1) fail.
         */
        public boolean isValid() {
            return minRate >= 0 && maxRate >= 0 && minRate <= maxRate;
        }
    }

    /**
     * A maximum resolution in pixels per axis. parseJson reads x and y with optInt, so a missing
     * axis becomes 0.
     */
    public static class DeviceResolutionApi {
        private static final String JSON_X = "x";
        private static final String JSON_Y = "y";
        /**
         * The (0, 0) fallback fails isValid, as does any resolution with a zero or negative axis.
         */
        private static final DeviceResolutionApi INVALID = new DeviceResolutionApi(0, 0);
        public final int x;
        public final int y;

        public DeviceResolutionApi(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();

            try {
                // JSONObject does not keep insertion order as a contract, so writing y before x
                // has no effect on readers that look keys up by name.
                result.put(JSON_Y, y);
                result.put(JSON_X, x);

                return result;
            } catch (JSONException e) {
                throw new IllegalArgumentException("No valid device resolution!?!", e);
            }
        }

        /**
         * Both axes must be strictly positive. For example, (1280, 720) passes, while (1280, 0)
         * from a partial JSON object fails.
         */
        public boolean isValid() {
            return x > 0 && y > 0;
        }
    }
}
