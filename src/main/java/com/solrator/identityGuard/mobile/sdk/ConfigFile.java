/*
 * Turns a downloaded config document into a display profile. parse decodes the result bytes as
 * UTF-8 JSON and hands them to the private constructor. The constructor reads the transaction URL
 * and colour, then picks a localized label and logo entry by walking keys from a LocaleIterator
 * built on the device's default locale and "default". Each logo size is fetched through the
 * caller's CommCallback. JSON and encoding errors are logged and give null, while errors from the
 * callback's downloads are not caught here.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFile {
    String configURL;
    String transactionURL;
    String color;
    String name;
    byte[] smallGraphic;
    byte[] mediumGraphic;
    byte[] largeGraphic;
    byte[] xLargeGraphic;

    /**
     * Leaves every field null so callers can fill the object through the setters.
     */
    ConfigFile() {
    }

    private ConfigFile(String configURL, CommCallback commCallback, JSONObject json) throws IdentityGuardMobileException {
        this.configURL = configURL;

        // optString gives an empty string for a missing key, which trimToNull then turns into
        // null, so absent and blank values look the same.
        transactionURL = trimToNull(json.optString("transactionurl"));
        color = trimToNull(json.optString("color"));

        // Only a non-blank colour gets the prefix, e.g. "1A2B3C" becomes "#1A2B3C".
        if (color != null) {
            color = "#" + color;
        }

        JSONObject jsonLabel = json.optJSONObject("label");

        if (jsonLabel != null) {
            // A label whose chosen localized value is only spaces stops the locale search and
            // still ends as a null name.
            name = trimToNull(getLocalizedString(jsonLabel));
        }

        JSONObject jsonLogo = json.optJSONObject("logo");

        if (jsonLogo != null) {
            // From here on the variable holds the per-locale object whose keys are the size names,
            // or null if no locale key matched.
            jsonLogo = getLocalizedObject(jsonLogo);

            if (jsonLogo != null) {
                // The four downloads run one after another on the calling thread, and a size with
                // no URL stays null.
                smallGraphic = downloadGraphic(jsonLogo, commCallback, "small");
                mediumGraphic = downloadGraphic(jsonLogo, commCallback, "medium");
                largeGraphic = downloadGraphic(jsonLogo, commCallback, "large");
                xLargeGraphic = downloadGraphic(jsonLogo, commCallback, "xlarge");
            }
        }
    }

    /**
     * Returns null instead of throwing when the bytes cannot be decoded or are not a JSON object,
     * so callers must check for null.
     */
    static ConfigFile parse(CommCallback commCallback, String configURL, CommResult commResult)
            throws IdentityGuardMobileException {
        ConfigFile configFile = null;

        String logMessage = "There was a problem parsing the JSON objects in the config file";

        try {
            configFile = new ConfigFile(configURL, commCallback, new JSONObject(new String(commResult.getData(),
                "UTF-8")));
        } catch (UnsupportedEncodingException ex) {
            // The message is swapped so the log names the decoding step, while JSON errors keep
            // the default message.
            logMessage = "There was a problem processing the config file";
            Logger.error(ex, "ConfigFile", logMessage);
        } catch (JSONException ex) {
            Logger.error(ex, "ConfigFile", logMessage);
        }

        return configFile;
    }

    /**
     * For example "  " gives null and " a " gives "a".
     */
    private static String trimToNull(String s) {
        if (s == null) {
            return s;
        }

        s = s.trim();

        if (s.length() == 0) {
            s = null;
        }

        return s;
    }

    /**
     * The first key, in iterator order, whose value is a JSON object wins.
     */
    private static JSONObject getLocalizedObject(JSONObject jsonObject) {
        Iterator<String> iterator = new LocaleIterator(Locale.getDefault(), "default");

        while (iterator.hasNext()) {
            JSONObject jsonLocalized = jsonObject.optJSONObject(iterator.next());

            if (jsonLocalized != null) {
                return jsonLocalized;
            }
        }

        return null;
    }

    private byte[] downloadGraphic(JSONObject jsonGraphic, CommCallback commCallback, String name)
            throws IdentityGuardMobileException {
        byte[] graphic = null;

        String url = jsonGraphic.optString(name);

        url = trimToNull(url);

        CommResult commResult;

        if (url != null) {
            CommRequest commRequest = new CommRequest();
            commRequest.setURL(url);
            // Each graphic request is capped at 1,000,000 bytes; how the cap is applied is left to
            // the callback.
            commRequest.setMaximumResponseSize(1000000);
            commResult = commCallback.get(commRequest);
            // The graphic is whatever data the result carries, which may itself be null.
            graphic = commResult.getData();
        }

        return graphic;
    }

    private static String getLocalizedString(JSONObject jsonObject) {
        String s = null;
        Iterator<String> iterator = new LocaleIterator(Locale.getDefault(), "default");

        while (iterator.hasNext()) {
            s = jsonObject.optString(iterator.next());

            // Empty values, including missing keys, are skipped, but a whitespace-only value is
            // returned as is.
            if (s.length() > 0) {
                return s;
            }
        }

        return null;
    }

    /**
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * @return the configURL
     */
    public String getConfigURL() {
        return configURL;
    }

    /**
     * @return the largeGraphic
     */
    public byte[] getLargeGraphic() {
        return largeGraphic;
    }

    /**
     * @return the mediumGraphic
     */
    public byte[] getMediumGraphic() {
        return mediumGraphic;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the smallGraphic
     */
    public byte[] getSmallGraphic() {
        return smallGraphic;
    }

    /**
     * @return the transactionURL
     */
    public String getTransactionURL() {
        return transactionURL;
    }

    /**
     * @return the xLargeGraphic
     */
    public byte[] getXLargeGraphic() {
        return xLargeGraphic;
    }

    /**
     * @param color
     *            the color to set
     */
    public void setColor(String color) {
        // Stores the value as given, without the "#" prefix that the JSON path adds.
        this.color = color;
    }

    /**
     * @param configURL
     *            the configURL to set
     */
    public void setConfigURL(String configURL) {
        this.configURL = configURL;
    }

    /**
     * @param largeGraphic
     *            the largeGraphic to set
     */
    public void setLargeGraphic(byte[] largeGraphic) {
        this.largeGraphic = largeGraphic;
    }

    /**
     * @param mediumGraphic
     *            the mediumGraphic to set
     */
    public void setMediumGraphic(byte[] mediumGraphic) {
        this.mediumGraphic = mediumGraphic;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param smallGraphic
     *            the smallGraphic to set
     */
    public void setSmallGraphic(byte[] smallGraphic) {
        this.smallGraphic = smallGraphic;
    }

    /**
     * @param transactionURL
     *            the transactionURL to set
     */
    public void setTransactionURL(String transactionURL) {
        this.transactionURL = transactionURL;
    }

    /**
     * @param xLargeGraphic
     *            the xLargeGraphic to set
     */
    public void setXLargeGraphic(byte[] xLargeGraphic) {
        this.xLargeGraphic = xLargeGraphic;
    }
}
