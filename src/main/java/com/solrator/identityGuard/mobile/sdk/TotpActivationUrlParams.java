/*
 * Parses a TOTP launch URI into token settings: name, issuer, secret, algorithm, digits and
 * period. A link is rejected when its authority is not totp, when no name follows the leading
 * slash, when it has no secret, or when OneTimePasswordAlgorithm.toHmacAlgorithm refuses its
 * algorithm. Optional fields keep their defaults when they are absent or not acceptable. fromJSON
 * and toJSON carry the same fields on top of the scheme and action held by LaunchUrlParams.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.net.Uri;
import android.text.TextUtils;

import com.solrator.identityGuard.mobile.sdk.exception.InvalidLaunchLinkException;

import java.security.InvalidAlgorithmParameterException;

import org.json.JSONObject;

public class TotpActivationUrlParams extends LaunchUrlParams {

    public static final String OTP_SCHEME = "otpauth";

    /*
     * The name of the token.
     */
    private String name = "";

    /*
     * The issuing authority identified by the relying party that originally set up the token shared secret
     */
    private String issuer = "";

    /*
     * The shared secret
     */
    private String secret = "";

    /*
     * The HMAC algorithm to use.
     */
    private String algorithm = "HmacSHA1";

    // Possible values are 6 or 8
    private Integer digits = 6;
    
    /**
     * This default stays unless the link gives a period made only of digits.
     */
    private Integer period = 30;

    public TotpActivationUrlParams() {}
    /**
     * The checks run in order and the first failure throws, so a link missing both name and secret
     * reports only the missing name.
     */
    public TotpActivationUrlParams(Uri launchUri) throws InvalidLaunchLinkException {
        String launchUriPath = launchUri.getPath();
        // The comparison ignores case, so TOTP passes. A null authority fails the check and
        // appears as 'null' in the message.
        String otTokenType = launchUri.getAuthority();

        // Authority: Possible values are totp.
        if (!"totp".equalsIgnoreCase(otTokenType)) {
            throw new InvalidLaunchLinkException("Unsupported token type '" + otTokenType + "'. Only 'totp' is supported");
        }

        // User name appears as the path: "/UserName"
        name = extractName(launchUriPath);
        if (TextUtils.isEmpty(name)) {
            throw new InvalidLaunchLinkException("Missing user name in launch link");
        }

        // Secret: This field is compulsory.
        secret = launchUri.getQueryParameter("secret");
        if (TextUtils.isEmpty(secret)) {
            throw new InvalidLaunchLinkException("Missing secret in URI");
        }

        // Issuer: This field is optional.
        String issuerField = launchUri.getQueryParameter("issuer");
        if (!TextUtils.isEmpty(issuerField)) {
            issuer = issuerField;
        }

        // Algorithm: This field is optional.
        String algorithmField = launchUri.getQueryParameter("algorithm");
        if (!TextUtils.isEmpty(algorithmField)) {
            try {
                // The call only validates the value and its result is discarded, so the field
                // keeps the algorithm text exactly as the link spelled it.
                OneTimePasswordAlgorithm.toHmacAlgorithm(algorithmField);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidLaunchLinkException(e.getLocalizedMessage());
            }

            algorithm = algorithmField;
        }

        // Digits: This field is optional.
        String digitsField = launchUri.getQueryParameter("digits");
        // Any other value, such as "7" or "06", is ignored and the default of 6 stays.
        if ("6".equals(digitsField) || "8".equals(digitsField)) {
            digits = Integer.valueOf(digitsField);
        }

        // Period: This field is optional.
        String periodField = launchUri.getQueryParameter("period");
        // isDigitsOnly rejects signs and decimals, so "-30" keeps the default while "0" is
        // accepted. Integer.valueOf throws NumberFormatException for digit strings beyond int
        // range.
        if (!TextUtils.isEmpty(periodField) && TextUtils.isDigitsOnly(periodField)) {
            period = Integer.valueOf(periodField);
        }
    }

    /**
     * Returns the path after the leading slash, trimmed. For example, "/ alice " gives "alice".
     * Returns null for a null path, a path without a leading slash, or one that is empty after
     * trimming. Later slashes stay in the name.
     */
    private static String extractName(String uriPath) {
        String userNameSegment = "/";

        if (uriPath != null && uriPath.startsWith(userNameSegment)) {
            String name = uriPath.substring(userNameSegment.length()).trim();

            if (name.length() == 0) {
                return null;
            }

            return name;
        }

        return null;
    }

    /**
     * Unlike the URI constructor, nothing here is validated. Present keys overwrite the defaults
     * and absent keys keep them. From the base object, only the scheme and action are copied. A
     * value of the wrong type makes getString or getInt throw JSONException.
     */
    public static TotpActivationUrlParams fromJSON(JSONObject json) throws Exception {
        // Parse the base params
        LaunchUrlParams base = LaunchUrlParams.fromJSON(json);
        TotpActivationUrlParams totpParams = new TotpActivationUrlParams();
        totpParams.setScheme(base.getScheme());
        totpParams.setAction(base.getAction());

        // Parse the subclass params
        if (json.has("name")) {
            totpParams.setName(json.getString("name"));
        }
        if (json.has("issuer")) {
            totpParams.setIssuer(json.getString("issuer"));
        }
        if (json.has("secret")) {
            totpParams.setSecret(json.getString("secret"));
        }
        if (json.has("algorithm"))  {
            totpParams.setAlgorithm(json.getString("algorithm"));
        }
        if (json.has("digits")) {
            totpParams.setDigits(json.getInt("digits"));
        }
        if (json.has("period"))  {
            totpParams.setPeriod(json.getInt("period"));
        }
        return totpParams;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public Integer getDigits() {
        return digits;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getName() {
        return name;
    }

    public Integer getPeriod() {
        return period;
    }

    public String getSecret() {
        return secret;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setDigits(Integer digits) {
        this.digits = digits;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPeriod(Integer period) {
        this.period = period;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        // putOpt skips null values, so a field set to null through a setter is left out of the
        // JSON.
        JSONObject json = super.toJSON();
        json.putOpt("name", name);
        json.putOpt("issuer", issuer);
        json.putOpt("secret", secret);
        json.putOpt("algorithm", algorithm);
        json.putOpt("digits", digits);
        json.putOpt("period", period);

        return json;
    }

}
