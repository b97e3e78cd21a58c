package com.solrator.identityGuard.mobile.sdk;

import android.net.Uri;
import android.text.TextUtils;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.InvalidLaunchLinkException;

import org.json.JSONObject;

/**
 * Mobile Activation Library company Activation Launch parameters.
 * <p>
 * The following parameters are found in a company activation launch.
 * </p>
 * <dl>
 * <dt>{@link ActivationLaunchUrlParams#getRegistrationPassword()}</dt>
 * <dd>Registration password generated in the activation profile.</dd>
 * <dt>{@link ActivationLaunchUrlParams#getRegistrationUrl()}</dt>
 * <dd>Registration URL pointing to the server in which activation profile will be downloaded.</dd>
 * <dt>{@link ActivationLaunchUrlParams#getSerialNumber()}</dt>
 * <dd>Device serial number, which identifies the target device of this activation link.</dd>
 * </dl>
 *
 */
public class ActivationLaunchUrlParams extends LaunchUrlParams
{
    private String registrationUrl;
    private String registrationPassword;
    private String serialNumber;

    /**
     * Creates an instance of ActivationLaunchUrlParams. 
     */
    public ActivationLaunchUrlParams() {
        super();
    }

    /**
     * Parse company activation launch, in which launchUri must carry the
     * regpwd, regurl and serialnum query parameters.
     *
     * @param launchUri the company activation launch link
     *
     * @throws IdentityGuardMobileException
     *             If launchUri is not a valid company activation launch.
     */
    public ActivationLaunchUrlParams(Uri launchUri) throws IdentityGuardMobileException
    {
        // TextUtils.isEmpty treats a missing parameter (null) and an empty one alike. The checks
        // run in order, password then URL then serial, so a link missing several parameters
        // reports only the first.
        String regPwd = launchUri.getQueryParameter("regpwd");
        String regUrl = launchUri.getQueryParameter("regurl");
        String serialNum = launchUri.getQueryParameter("serialnum");

        // Validate company activation launch link
        if (TextUtils.isEmpty(regPwd)) {
            throw new InvalidLaunchLinkException("The launch link provided is missing registration password parameter");
        }

        if (TextUtils.isEmpty(regUrl)) {
            throw new InvalidLaunchLinkException("The launch link provided is missing registration URL parameter");
        }

        if (TextUtils.isEmpty(serialNum)) {
            throw new InvalidLaunchLinkException("The launch link provided is missing serial number parameter");
        }

        // This runs only after the emptiness checks, so regPwd is non-null here. It throws the
        // base IdentityGuardMobileException, not InvalidLaunchLinkException. A 7-character
        // password fails; 8 passes.
        if (regPwd.length() < 8) {
            throw new IdentityGuardMobileException(
                    "Invalid registration password provided in the activation link: too short.");
        }

        // Hyphens are dropped, so "1234-5678" is stored as "12345678".
        if (serialNum.contains("-")) {
            serialNum = serialNum.replace("-", "");
        }

        // Fields are assigned only after every check passes, so a rejected link never leaves a
        // partly filled object.
        this.registrationPassword = regPwd;
        this.registrationUrl = regUrl;
        this.serialNumber = serialNum;
    }


    /**
     * Parses a JSON object that follows the same specification of the result of ActivationLaunchUrlParams#toJSON method.
     * 
     * @param json the JSONObject that is converted into an object of this class. It cannot be null.
     * @return an object of this class that contains the values of the corresponding JSON object.
     * @throws Exception if there is invalid content in the JSON object.
     *
     */
    public static ActivationLaunchUrlParams fromJSON(JSONObject json) throws Exception {
        // Only scheme and action are taken from the base parse. Unlike the Uri constructor,
        // nothing is validated: a short password or a hyphenated serial is kept as is. Keys absent
        // from json leave their fields null.
        LaunchUrlParams connect = LaunchUrlParams.fromJSON(json);
        ActivationLaunchUrlParams result = new ActivationLaunchUrlParams();
        result.setScheme(connect.getScheme());
        result.setAction(connect.getAction());
        if (json.has("regUrl")) {
            result.setRegistrationUrl(json.getString("regUrl"));
        }
        if (json.has("regPwd")) {
            result.setRegistrationPassword(json.getString("regPwd"));
        }
        if (json.has("serialNumber")) {
            result.setSerialNumber(json.getString("serialNumber"));
        }
        return result;
    }
    
    void setRegistrationUrl(String registrationUrl) {
        this.registrationUrl = registrationUrl;
    }

    void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** 
     * Registration password generated in the activation profile.
     * @return the registration password generated in the activation profile.
     */
    public String getRegistrationPassword()
    {
        return registrationPassword;
    }

    /**
     * Registration URL pointing to the server in which activation profile will be downloaded.
     * @return the registration URL.
     */
    public String getRegistrationUrl()
    {
        return registrationUrl;
    }

    /**
    * Device serial number, which identifies the target device of this activation link.
    * @return the serial number of the device.
    */
    public String getSerialNumber()
    {
        return serialNumber;
    }

    /** Returns a JSON object representing this object. */
    @Override
    public JSONObject toJSON() throws Exception
    {
        JSONObject json = super.toJSON();
        // putOpt skips null values, so an unset field writes no key. fromJSON then leaves it null,
        // and null survives a round trip. The key names must match those read in fromJSON.
        json.putOpt("regUrl", registrationUrl);
        json.putOpt("regPwd",  registrationPassword);
        json.putOpt("serialNumber", serialNumber);
        return json;
    }
}
