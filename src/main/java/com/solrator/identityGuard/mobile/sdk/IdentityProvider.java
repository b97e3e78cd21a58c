package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenExchangeProvider;

import encoding.ByteCodec;

/**
 * Builds new Identity instances, either around a token manager that holds the tokens or from an
 * activation code that yields a seed.
 */
public class IdentityProvider {

    public static final String IS_PIN_REQUIRED = "pin_required";

    public static String formatCode(String code, int digits, char separator) {
        return CodeUtils.formatCode(code, digits, separator);
    }

    public static Identity generate(ThirdPartyTokenManager provider,
                                    String deviceId,
                                    String serialNumber,
                                    TokenExchangeProvider.SecuredTokenInfo totpData,
                                    TokenExchangeProvider.SecuredTokenInfo OCRAData,
                                    MobileSecurityPolicy policy)
            throws Exception {
        // Both secured tokens are required. Each supplies the token ID and the instructions read
        // below.
        if (totpData == null) {
            throw new IdentityGuardMobileException("The secured TOTP token cannot be null");
        }
        if (OCRAData == null) {
            throw new IdentityGuardMobileException("The secured OCRA token cannot be null");
        }

        //Make sure the format is correct for the serial number
        CodeUtils.validateSerialNumber(serialNumber);

        Identity identity = new Identity();

        //Set the random identity ID
        byte[] identityIdBytes = new byte[8];
        // Eight random bytes form the opaque identity ID, encoded the same way Identity.toJSON
        // encodes seeds.
        PlatformDelegate.getRandomSource().fillRandom(identityIdBytes);
        identity.setIdentityId(ByteCodec.encode(identityIdBytes, false, 75));

        //Serial number, device id
        identity.setDeviceId(deviceId);
        identity.setSerialNumber(serialNumber);

        //Third party token data
        identity.setTokenManagerClassName(provider.getClass().getName());
        // No seed is kept. OTPs and OCRA responses for this identity come from the token manager
        // named on the line above.
        identity.setSeed(null);
        identity.setRegisteredForTransactions(false);
        identity.setRegisteredForNotifications(false);
        identity.setMobilePolicy(policy);
        identity.setTotpTokenId(totpData.tokenId);
        identity.setOcraTokenId(OCRAData.tokenId);
        // A PIN is required if either token's instructions set pin_required. A missing flag counts
        // as false.
        identity.setPINRequired(totpData.instructions.optBoolean(IS_PIN_REQUIRED, false) || OCRAData.instructions.optBoolean(IS_PIN_REQUIRED, false));
        identity.setRegistrationCode(null);
        // The OTP length is learned by generating one OTP, so "12345678" gives 8. This runs last
        // so the provider receives a fully populated identity.
        identity.setOTPLength(provider.getOTPProvider().getOtp(identity).length());

        return identity;
    }

    /**
     * Generates an Identity instance based on the passed-in values, using a default mobile security policy.
     * <p/>
     * If it is not possible to generate a valid Identity from the provided information, an exception is thrown.
     *
     * @param deviceId       The String representation of a stable identifier for the device.
     * @param serialNumber   The unique identifier associated with the identity, and which links the identity to the
     *                       user and subscription.
     * @param activationCode The activation code for the identity.
     * @return A fully initialized Identity instance.
     * @throws Exception If the input parameters are invalid, an exception is thrown.
     */
    public static Identity generate(String deviceId,
                                    String serialNumber,
                                    String activationCode)
            throws Exception {

        // A new policy carries the defaults: unsecured devices are not allowed, and face
        // recognition is allowed.
        return IdentityProvider.generate(deviceId, serialNumber, activationCode, new MobileSecurityPolicy());
    }

    /**
     * Generates an Identity instance based on the passed-in values and the given mobile security policy.
     * Throws an exception if it is not possible to generate a valid Identity from the provided information.
     * <p/>
     *
     * @param deviceId       The String representation of a stable identifier for the device.
     * @param serialNumber   The unique identifier associated with the identity, and which links the identity to the
     *                       user and subscription.
     * @param activationCode The activation code for the identity.
     * @param policy         Security/behaviour parameters for the identity.
     * @return A fully initialized Identity instance.
     * @throws Exception If the input parameters are invalid, or there is an unexpected error.
     */
    public static Identity generate(String deviceId,
                                    String serialNumber,
                                    String activationCode,
                                    MobileSecurityPolicy policy)
            throws Exception {

        CodeUtils.validateSerialNumber(serialNumber);

        //Get the session state ready using all the params
        RequestData requestData = CodeUtils.parseActivationCode(activationCode);
        // policy must not be null. Its security policy is attached before the session state is
        // built from requestData.
        requestData.setSecurityPolicy(policy.getSecurityPolicy());
        SessionState sessionState = CodeUtils.createSessionState(serialNumber, requestData, PlatformDelegate.getRandomSource());


        Identity identity = new Identity();

        //Set the random identity ID
        byte[] identityIdBytes = new byte[8];
        PlatformDelegate.getRandomSource().fillRandom(identityIdBytes);
        identity.setIdentityId(ByteCodec.encode(identityIdBytes, false, 75));

        //Seed and security
        identity.setDeviceId(deviceId);
        identity.setSerialNumber(serialNumber);
        // The seed comes from the session state. No token manager is set, so this identity always
        // takes the seed path.
        identity.setSeed(sessionState.getSeed());
        identity.setPINRequired(requestData.isPinRequired());
        identity.setOTPLength(requestData.getOtpLength());
        identity.setRegisteredForTransactions(false);
        identity.setRegisteredForNotifications(false);
        identity.setRegistrationCode(sessionState.getToken());
        identity.setMobilePolicy(policy);

        return identity;
    }

    /**
     * Checks the validity of an activation code.
     *
     * @param activationCode The input activation code, or confirmation string.
     */
    public static void validateActivationCode(String activationCode) {
        // Validity is signalled only through exceptions from parsing. The parsed result is
        // discarded.
        CodeUtils.parseActivationCode(activationCode);
    }

    /**
     * Checks the serial number and verifies that the format and check digit are correct.
     *
     * @param serialNumber A pretty-formatted or plain serial number.
     * @throws IllegalArgumentException If the serial number is invalid in any way, an exception is thrown.
     */
    public static void validateSerialNumber(String serialNumber)
            throws IllegalArgumentException {

        CodeUtils.validateSerialNumber(serialNumber);
    }
}
