package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory;

import encoding.ByteCodec;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Identity represents an identity that is used for a transaction, and for OTP generation.
 * <p/>
 * Modifying the contents of the Identity instance does not persist the value.
 */
@SuppressWarnings("WeakerAccess")
public class Identity {

    /**
     * Token manager class name applied to identities that have TEE tokens but no stored token manager.
     */
    public static final String DEFAULT_TEE_PROVIDER = null;

    /**
     * Passed to Logger as the component, so entries from this class are prefixed with "Identity".
     */
    public static final String LOG_COMPONENT = Identity.class.getSimpleName();

    /**
     * Default OTP interval in seconds. getOTP scales any period below 1000 up to milliseconds.
     */
    public static final long OTP_VALIDITY_PERIOD = 30L;

    private boolean allowFaceRecognition = false;
    private boolean allowUnsecuredDevice = false;
    private String deviceId;
    private String hmacAlgorithm = "HmacSHA256";
    private String identityId;
    private int otpLength;
    private String ocraTokenId = null;
    /**
     * Normally stored in seconds. getOTP treats a value of 1000 or more as already being in
     * milliseconds.
     */
    private long period = OTP_VALIDITY_PERIOD;
    private boolean pinRequired;
    private boolean faceRecognitionLicenseAvailable;
    private String registrationCode;
    private boolean registeredForTransactions;
    private boolean registeredForNotifications;
    /**
     * This instance owns the array. setSeed zeroes the previous array before replacing it, and
     * getSeed returns this same array, not a copy.
     */
    private byte[] seed;
    private String serialNumber;
    /**
     * When non-null, OTP, OCRA and offline-transaction work goes to the named token manager
     * instead of the seed.
     */
    private String tokenManagerClassName = null;
    private String totpTokenId = null;
    private boolean registeredForOnlineTransactions;
    private boolean registeredForOfflineTransactions;

    /**
     * The constructor of Identity.
     */
    public Identity() {

    }

    /**
     * This version of the constructor of Identity is called when deserializing from JSON.
     *
     * @param json The identity contents in a JSONObject.
     * @throws Exception An Exception is thrown if unable to set values normally obtained from JSONObject data.
     */
    public Identity(JSONObject json) throws Exception {

        // Every key is optional, and an absent key keeps the field default, so a missing
        // hmacAlgorithm stays "HmacSHA256" and a missing period stays 30. Key names must match
        // those written by toJSON, including "tokenManager", "totpId" and "ocraId".
        if (json.has("identityId")) {
            setIdentityId(json.getString("identityId"));
        }

        if (json.has("serialNumber")) {
            setSerialNumber(json.getString("serialNumber"));
        }

        if (json.has("deviceId")) {
            setDeviceId(json.getString("deviceId"));
        }

        if (json.has("tokenManager")) {
            setTokenManagerClassName(json.getString("tokenManager"));
        }

        if (json.has("seed")) {
            // The seed text must be in the form written by ByteCodec.encode in toJSON.
            setSeed(ByteCodec.decode(json.getString("seed")));
        }

        if (json.has("registrationCode")) {
            setRegistrationCode(json.getString("registrationCode"));
        }

        if (json.has("registeredForTransactions")) {
            setRegisteredForTransactions(json.getBoolean("registeredForTransactions"));
        }

        if (json.has("registeredForNotifications")) {
            setRegisteredForNotifications(json.getBoolean("registeredForNotifications"));
        }

        if (json.has("pinRequired")) {
            setPINRequired(json.getBoolean("pinRequired"));
        }

        if (json.has("hmacAlgorithm")) {
            // This goes through setHmacAlgorithm, so an unrecognised algorithm name makes the
            // whole constructor throw.
            setHmacAlgorithm(json.getString("hmacAlgorithm"));
        }

        if (json.has("period")) {
            setPeriod(json.getLong("period"));
        }

        setAllowFaceRecognition(json.optBoolean("allowFaceRecognition", false));
        // The key is spelled "Licence" here and in toJSON. Changing only one side makes the flag
        // reload as false.
        setFaceLicenseAvailable(json.optBoolean("faceRecognitionLicenceAvailable", false));

        if (json.has("otpLength")) {
            setOTPLength(json.getInt("otpLength"));
        }
        if (json.has("registeredForOnlineTransactions")) {
            setRegisteredForOnlineTransactions(json.getBoolean("registeredForOnlineTransactions"));
        }
        if (json.has("registeredForOfflineTransactions")) {
            setRegisteredForOfflineTransactions(json.getBoolean("registeredForOfflineTransactions"));
        }
        if (json.has("totpId")) {
            setTotpTokenId(json.getString("totpId"));
        }
        if (json.has("ocraId")) {
            setOcraTokenId(json.getString("ocraId"));
        }

        setAllowUnsecuredDevice(json.optBoolean("allowUnsecuredDevice", false));

        if (getTotpTokenId() != null && getTokenManagerClassName() == null) {
            Logger.info(LOG_COMPONENT, "Identity {} has TEE tokens but no 3rd party manager" +
                    " ... setting pre-3.1.0 path 3rd party manager to {}", getIdentityId(), DEFAULT_TEE_PROVIDER);
            setTokenManagerClassName(DEFAULT_TEE_PROVIDER);
        }
    }

    /**
     * Creates the unformatted challenge used to confirm an unlock of the identity.  The returned string can be
     * formatted for display by calling {@link CodeUtils#formatCode(String, int, char)}
     *
     * @return An unformatted string of 9 digits, with a trailing check digit.
     */
    public static String getUnlockChallenge() {
        // Eight random digits plus one check digit. A challenge below 100,000,000, times 10 plus
        // one digit, stays below 1,000,000,000 and fits in an int.
        int challenge = OtpGenerator.nextRandomInt(PlatformDelegate.getRandomSource(), 100000000);
        int checkDigit = CodeUtils.computeCheckDigit(challenge, 8);
        StringBuilder sb = new StringBuilder(Integer.toString(challenge * 10 + checkDigit));
        // Integer.toString drops leading zeros, so they are restored: challenge 42 with check
        // digit 7 gives 427, padded to "000000427".
        while (sb.length() < 9) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    /**
     * Set whether face recognition is allowed within the identity.
     *
     * @param allowed If true, face ID is allowed.  If false, face ID is not allowed.
     */
    protected void setAllowFaceRecognition(boolean allowed) {
        allowFaceRecognition = allowed;
    }

    /**
     * Get whether face recognition is allowed within the identity.
     *
     * @return If true, face ID is allowed.
     */
    protected boolean isAllowFaceRecognition() {
        return allowFaceRecognition;
    }

    /**
     * Clears the activation (registration) code from the identity.
     */
    public void clearRegistrationCode() {
        registrationCode = null;
    }

    /**
     * Checks if the OCRA response from the user matches the expected OCRA calculated by the Identity.  If the
     * identity has a third-party token manager, it generates the response; otherwise the seed is used.
     *
     * @param encodedChallenge The encoded OCRA challenge to use in the OCRA calculation.
     * @param ocraResponse     The OCRA response entered by the user.
     * @return If true, the OCRA response is valid.  If false, the OCRA response is not valid or there was an
     * exception thrown.
     */
    public boolean confirmUnlockCode(String encodedChallenge, String ocraResponse) {

        // Any exception from the provider, the challenge decoding or the OCRA calculation is
        // logged and reported as false, so a failure looks the same as a wrong response.
        String calculatedOcra;
        try {
            //Check if the 3rd party OCRA response should be sent if the identity has been registered
            ThirdPartyTokenManager provider = getTokenManagerInstance();
            if (provider != null) {
                calculatedOcra = provider.getOTPProvider().generateOcraResponse(this, encodedChallenge, null);
            } else {//fall back to calculating it using the seed
                // The seed path always uses this fixed suite: an 8-digit HOTP-SHA256 response over
                // a numeric challenge.
                OcraSpec spec = OcraSpec.parse("OCRA-1:HOTP-SHA256-8:QN08");
                byte[] challenge = ByteCodec.decodeChallenge(encodedChallenge);
                calculatedOcra = OneTimePasswordAlgorithm.computeOcra(spec, getSeed(), challenge, null);
            }
        } catch (Exception e) {
            Logger.error(e, LOG_COMPONENT, "Could not confirm the unlock code due to an exception");
            return false;
        }
        // This is an exact string comparison. Spaces or separators in ocraResponse are not
        // stripped, so the user's entry must be unformatted.
        return calculatedOcra.equals(ocraResponse);
    }

    /**
     * The unique identifier of the device that was passed to {@link IdentityProvider#generate(String, String, String)}.
     *
     * @return Stable identifier for the device.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The HMAC algorithm used to compute the HOTPs for this Identity.
     *
     * @return e.g. <code>"HmacSHA256"</code>
     */
    public String getHmacAlgorithm() {
        return hmacAlgorithm;
    }

    /**
     * Returns the identity ID, which is an opaque string that uniquely identifies this Identity on this device.
     *
     * @return the identity ID
     */
    public String getIdentityId() {
        return identityId;
    }

    /**
     * Gets the current OTP for this identity.
     *
     * @return the current OTP
     */
    public String getOTP() throws IdentityGuardMobileException {
        return getOTP(System.currentTimeMillis());
    }

    /**
     * Gets the OTP for this identity, at the given time.
     *
     * @param ts timestamp to get OTP for; the current time if null
     * @return OTP for time {@code ts}
     */
    public String getOTP(Long ts) throws IdentityGuardMobileException {

        // With a token manager set, the provider produces the OTP and ts is ignored. Only the seed
        // path uses the timestamp.
        ThirdPartyTokenManager provider = getTokenManagerInstance();
        if (provider != null) {
            return provider.getOTPProvider().getOtp(this);
        } else {

            if (ts == null) {
                ts = System.currentTimeMillis();
            }
            long period = getPeriod();
            // Example: a stored period of 30 becomes 30,000 ms, and ts = 1,000,000,000,000 gives
            // counter 33,333,333. A period of 0 stays 0, and the division below throws
            // ArithmeticException.
            if (period < 1000L) {
                // The stored period is in seconds, so we need to scale it
                // by a factor of 1000.
                period = period * 1000L;
            }
            // The counter is the number of whole periods since the epoch, so the OTP changes at
            // each period boundary.
            return OneTimePasswordAlgorithm.generateHotp(getHmacAlgorithm(), getSeed(), ts / period, getOTPLength());
        }
    }

    /**
     * Get the OTP length for this identity
     *
     * @return the OTP length
     */
    public int getOTPLength() {

        return otpLength;
    }

    /**
     * Get the stored ID of the TEE OCRA token on the device.  If the ID is non-null, then TEE tokens exist on the
     * device.
     *
     * @return If not null, identifies the entry in the secured flash containing the OCRA token associated with this
     * Identity, and indicates that TEE tokens are installed on the device.
     */
    public String getOcraTokenId() {
        return ocraTokenId;
    }

    /**
     * Returns a {@link Transaction} from the parameters of a scanned offline transaction.
     *
     * @return the transaction represented by the encrypted parameters, or null if they belong to another identity
     */
    public Transaction getOfflineTransactionFromUrlParams(Context context,
                                                          OfflineTransactionUrlParams offlineParams)
            throws IdentityGuardMobileException {

        Transaction transaction = new Transaction();

        // Serial numbers are compared with dashes removed, so "1234-5678" matches "12345678". A
        // mismatch returns null instead of throwing.
        if (!offlineParams.getSerialNumber().replace("-", "")
                .equals(this.getSerialNumber().replace("-", ""))) {
            // Belongs to a different identity, so skip it.
            return null;
        }

        byte[] keyBytes = null;
        // Keys come from the token manager when one is set, otherwise from the seed. Both the MAC
        // check and the decryption below use them.
        ThirdPartyTokenManager provider = getTokenManagerInstance();
        if (provider != null) {
            keyBytes = MessageCrypto.deriveKeysFromProvider(this,
                    provider.getOTPProvider(),
                    offlineParams.getEncryptedMessage());
        } else {
            keyBytes = MessageCrypto.deriveKeysFromSeed(getSeed(),
                    offlineParams.getEncryptedMessage());
        }

        if (keyBytes == null) {
            throw new IdentityGuardMobileException("Failed to derive transaction encryption and MACing keys");
        }

        byte[] hmac = offlineParams.getMac();
        String stringToHmac = MessageCrypto.getMacInput(offlineParams);
        // verifyMac runs before the message is decrypted or parsed.
        MessageCrypto.verifyMac(keyBytes, stringToHmac, hmac);

        byte[] decryptedBytes = MessageCrypto.decrypt(keyBytes,
                offlineParams.getEncryptedMessage());

        // A null result from decrypt is reported as the message belonging to an identity that is
        // not on this device.
        if (decryptedBytes == null) {
            throw new IdentityGuardMobileException("The scanned transaction is protected by an identity " +
                    "that does not exist on this device.");
        }

        String transactionJsonString = Utils.decompressGzip(decryptedBytes);
        try {
            JSONObject transactionJson = new JSONObject(transactionJsonString);
            // A missing "s" gives an empty summary. A missing "t" or "d" raises JSONException,
            // which is rethrown below as IdentityGuardMobileException.
            String summary = transactionJson.optString("s");
            String transactionId = transactionJson.getString("t");
            JSONArray details = transactionJson.getJSONArray("d");

            // Track the timestamp when the transaction was read.
            Date date = new Date();
            TransactionDetail[] detailsArray = Utils.parseDetails(details);

            transaction.setDate(date);
            transaction.setDetails(detailsArray);
            transaction.setSummary(summary);
            transaction.setTransactionId(transactionId);
            transaction.setTransactionMode(TransactionMode.OFFLINE);
            transaction.setIdentityId(getIdentityId());

        } catch (JSONException jse) {
            throw new IdentityGuardMobileException(
                    "Malformed JSON in transaction message:  "
                            + jse.getMessage());
        }

        return transaction;
    }

    /**
     * Returns a {@link Transaction} from the parameters of a scanned offline transaction, using the seed.
     *
     * @return the transaction represented by the encrypted parameters, or null if they belong to another identity
     */
    public Transaction getOfflineTransactionFromUrlParams(OfflineTransactionUrlParams offlineParams)
            throws IdentityGuardMobileException {

        // Same steps as the Context overload, but this one never consults the token manager and
        // works only from the seed.
        Transaction transaction = new Transaction();

        if (!offlineParams.getSerialNumber().replace("-", "")
                .equals(this.getSerialNumber().replace("-", ""))) {
            // Belongs to a different identity, so skip it.
            return null;
        }

        byte[] keyBytes = null;
        // Identities whose tokens are held by a token manager have no seed, so they must use the
        // Context overload.
        if (getSeed() == null) {
            throw new IdentityGuardMobileException(
                    "Must pass Context when getting an offline transaction for tokens stored in the secure storage.");
        }

        keyBytes = MessageCrypto.deriveKeysFromSeed(getSeed(),
                offlineParams.getEncryptedMessage());

        if (keyBytes == null) {
            throw new IdentityGuardMobileException("Failed to derive transaction encryption and MACing keys");
        }

        byte[] hmac = offlineParams.getMac();
        String stringToHmac = MessageCrypto.getMacInput(offlineParams);
        MessageCrypto.verifyMac(keyBytes, stringToHmac, hmac);

        byte[] decryptedBytes = MessageCrypto.decrypt(keyBytes,
                offlineParams.getEncryptedMessage());

        if (decryptedBytes == null) {
            throw new IdentityGuardMobileException(
                    "The scanned transaction is protected by an identity "
                            + "that does not exist on this device.");
        }

        String transactionJsonString = Utils.decompressGzip(decryptedBytes);
        try {
            JSONObject transactionJson = new JSONObject(transactionJsonString);
            String summary = transactionJson.optString("s");
            String transactionId = transactionJson.getString("t");
            JSONArray details = transactionJson.getJSONArray("d");

            // Track the timestamp when the transaction was read.
            Date date = new Date();
            TransactionDetail[] detailsArray = Utils.parseDetails(details);

            transaction.setDate(date);
            transaction.setDetails(detailsArray);
            transaction.setSummary(summary);
            transaction.setTransactionId(transactionId);
            transaction.setTransactionMode(TransactionMode.OFFLINE);
            transaction.setIdentityId(getIdentityId());

        } catch (JSONException jse) {
            throw new IdentityGuardMobileException(
                    "Malformed JSON in transaction message: "
                            + jse.getMessage());
        }

        return transaction;
    }

    /**
     * Get the period used to divide the current time into discrete "intervals"
     * for HOTP generation.
     *
     * @return The number of seconds per interval when generating the OTP.  The
     * default is {@link #OTP_VALIDITY_PERIOD}.
     */
    public long getPeriod() {
        return period;
    }

    /**
     * The activation code to be used in the Connected activation protocol.  The activation code
     * should be cleared from the identity using {@link #clearRegistrationCode()} when its use is complete.
     *
     * @return The activation code as a string, or null if it has been cleared.
     */
    public String getRegistrationCode() {
        return registrationCode;
    }

    /**
     * Convenience method that wraps a call to {@link Identity#getRegistrationCode()}.  If the
     * registrationCode is null, then returns the given OTP.
     *
     * @return The Connected activation code, or the OTP if the Connected activation code is null.
     */
    public String getRegistrationCodeOrOTP(String seedDerivedOTP) {
        if (registrationCode != null) {
            return registrationCode;
        } else {
            return seedDerivedOTP;
        }
    }

    /**
     * The seed to be used to initialize the HOTP generator for getting an OTP
     * for this identity.
     *
     * @return The seed bytes, or null if the identity uses a third-party token manager.
     */
    public byte[] getSeed() {
        return seed;
    }

    /**
     * The serial number of the matching activation entry.
     *
     * @return The serial number.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The class name of a third-party provider.
     *
     * @return Fully-qualified class name of a {@link ThirdPartyTokenManager} implementation class.
     */
    public String getTokenManagerClassName() {
        return tokenManagerClassName;
    }

    /**
     * Fetches an instance of the third-party provider class, returning null if the identity has not been
     * registered with a provider.
     *
     * @return An instance of the provider class, if the identity has already been registered.  If null,
     * it indicates the identity has not been registered with a provider.
     * @throws IdentityGuardMobileException if the provider could not be obtained.
     */
    public ThirdPartyTokenManager getTokenManagerInstance() throws IdentityGuardMobileException {
        // A null class name selects the seed path. A set name is resolved through the factory on
        // every call, and that lookup may throw.
        if (getTokenManagerClassName() != null) {
            return ThirdPartyTokenManagerFactory.getProvider(getTokenManagerClassName());
        } else {
            return null;
        }
    }

    /**
     * Get the stored ID of the TEE TOTP token on the device.  If the ID is non-null, then TEE tokens exist on the
     * device.
     *
     * @return If not null, identifies the entry in the secured flash containing the TOTP token associated with this
     * Identity, and indicates that TEE tokens are installed on the device.
     */
    public String getTotpTokenId() {
        return totpTokenId;
    }

    public boolean isActivationOrUsageAllowed() {
        return MobileSecurityPolicy.isAllowedOnDevice(allowUnsecuredDevice);
    }

    public boolean isAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    public boolean isFaceRecognitionLicenseAvailable() {
        return faceRecognitionLicenseAvailable;
    }

    /**
     * Checks if this identity is registered for any transactions:  online, offline, or push-based.
     *
     * @return true if the identity does not have the capability for any transactions.  false if any transactions
     * have been registered.
     */
    public boolean isNotRegisteredForAnyTransactions() {
        // Push notifications are not counted, so an identity registered only for notifications
        // still returns true.
        return !(registeredForTransactions
                || registeredForOnlineTransactions
                || registeredForOfflineTransactions);
    }

    /**
     * Returns true if the identity was activated using a system that requires a PIN to
     * validate that the end-user is the owner of the identity.
     *
     * @return <code>true</code> if pin is required
     */
    public boolean isPINRequired() {
        return pinRequired;
    }

    /**
     * Returns whether the {@code Identity} has the ability to receive push
     * notifications.
     */
    public boolean isRegisteredForNotifications() {
        return registeredForNotifications;
    }

    /**
     * Indicates whether the identity has been set to be used for offline transactions.
     *
     * @return <code>true</code> if configured for offline transactions, otherwise <code>false</code>
     */
    public boolean isRegisteredForOfflineTransactions() {
        return registeredForOfflineTransactions;
    }

    /**
     * Indicates whether the identity has been configured for online transactions.
     *
     * @return <code>true</code> if configured for online transactions, otherwise <code>false</code>
     */
    public boolean isRegisteredForOnlineTransactions() {
        return registeredForOnlineTransactions;
    }

    /**
     * Returns whether the {@code Identity} has the ability to receive push
     * transactions.
     */
    public boolean isRegisteredForTransactions() {
        return registeredForTransactions;
    }

    /**
     * Set whether the identity is allowed for use on rooted devices.
     *
     * @param allowed If true, use on a rooted device is allowed.
     */
    public void setAllowUnsecuredDevice(boolean allowed) {
        allowUnsecuredDevice = allowed;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFaceLicenseAvailable(boolean available) {
        faceRecognitionLicenseAvailable = available;
    }

    public void setHmacAlgorithm(String hmacAlgorithm)
            throws InvalidAlgorithmParameterException {
        // The name is normalised by toHmacAlgorithm before it is stored. An unsupported name
        // throws and leaves the previous value in place.
        this.hmacAlgorithm = OneTimePasswordAlgorithm
                .toHmacAlgorithm(hmacAlgorithm);
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    /**
     * Set or overwrite the Identity's Mobile Security Policy
     *
     * @param policy The mobile security policy containing the security parameters.
     */
    public void setMobilePolicy(MobileSecurityPolicy policy) {

        // A null policy leaves both flags unchanged. Only the unsecured-device and
        // face-recognition flags are copied.
        if (policy != null) {
            allowUnsecuredDevice = policy.isAllowUnsecuredDevice();
            allowFaceRecognition = policy.isAllowFaceRecognition();
        }
    }

    /**
     * Set the length of the OTP.
     *
     * @param otpLength The length of the string that is an OTP.
     */
    public void setOTPLength(int otpLength) {

        this.otpLength = otpLength;
    }

    /**
     * Set the stored ID of the TEE OCRA token on the device.
     *
     * @param ocraTokenId If not null, identifies the entry in the secured flash containing the OCRA token associated
     *                    with this Identity, and indicates that TEE tokens are installed on the device.
     */
    public void setOcraTokenId(String ocraTokenId) {
        this.ocraTokenId = ocraTokenId;
    }

    public void setPINRequired(boolean pinRequired) {
        this.pinRequired = pinRequired;
    }

    /**
     * Sets the number of seconds per interval, which may be something other
     * than the default {@link #OTP_VALIDITY_PERIOD}, when generating the OTP.
     *
     * @param period The number of seconds per interval.
     */
    public void setPeriod(long period) {
        this.period = period;
    }

    public void setRegisteredForNotifications(boolean registeredForNotifications) {
        this.registeredForNotifications = registeredForNotifications;
    }

    public void setRegisteredForOfflineTransactions(boolean registeredForOfflineTransactions) {
        this.registeredForOfflineTransactions = registeredForOfflineTransactions;
    }

    public void setRegisteredForOnlineTransactions(boolean registeredForOnlineTransactions) {
        this.registeredForOnlineTransactions = registeredForOnlineTransactions;
    }

    public void setRegisteredForTransactions(boolean registeredForTransactions) {
        this.registeredForTransactions = registeredForTransactions;
    }

    /**
     * Sets the Connected activation code to be used to register this identity for
     * transaction support.
     *
     * @param code The new code.  Set to null to clear the reference.
     */
    public void setRegistrationCode(String code) {
        registrationCode = code;
    }

    public void setSeed(byte[] seed) {
        // The previous seed is zeroed in place, so anyone still holding it, for example from
        // getSeed, sees it wiped. Passing back the array already held wipes it as well. The new
        // array is stored as given.
        if (this.seed != null) {
            Arrays.fill(this.seed, (byte) 0x0);
        }
        this.seed = seed;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Set the class that has been used to generate the Identity's token data if one has been
     * used.
     *
     * @param className The fully-qualified name of the third-party provider class.
     */
    public void setTokenManagerClassName(String className) {
        this.tokenManagerClassName = className;
    }

    /**
     * Set the stored ID of the TEE TOTP token on the device.
     *
     * @param totpTokenId If not null, identifies the entry in the secured flash containing the TOTP token associated
     *                    with this Identity, and indicates that TEE tokens are installed on the device.
     */
    public void setTotpTokenId(String totpTokenId) {
        this.totpTokenId = totpTokenId;
    }

    /**
     * Outputs the Identity contents in a JSONObject.
     *
     * @return JSONObject version of the Identity, with all runtime data available in the class.
     * @throws Exception If unable to generate the JSONObject for whatever reason.
     */
    @SuppressWarnings("WeakerAccess")
    public JSONObject toJSON() throws Exception {
        JSONObject json = new JSONObject();
        // In org.json, put with a null value removes the key, so a null identityId or serialNumber
        // is left out and reads back as null.
        json.put("identityId", getIdentityId());
        json.put("serialNumber", getSerialNumber());

        if (getDeviceId() != null) {
            json.put("deviceId", getDeviceId());
        }

        if (getTokenManagerClassName() != null) {
            json.put("tokenManager", getTokenManagerClassName());
        }

        if ((getSeed() != null)) {
            // Must stay decodable by ByteCodec.decode in the JSON constructor.
            json.put("seed", ByteCodec.encode(getSeed(), false, 75));
        }

        if (getRegistrationCode() != null) {
            json.put("registrationCode", getRegistrationCode());
        }

        // The flags, otpLength, hmacAlgorithm and period are always written, so a reload restores
        // them even when they hold their defaults.
        json.put("registeredForTransactions", isRegisteredForTransactions());
        json.put("registeredForNotifications", isRegisteredForNotifications());
        json.put("pinRequired", isPINRequired());
        json.put("allowFaceRecognition", isAllowFaceRecognition());
        json.put("faceRecognitionLicenceAvailable", isFaceRecognitionLicenseAvailable());
        json.put("otpLength", getOTPLength());
        json.put("registeredForOnlineTransactions", isRegisteredForOnlineTransactions());
        json.put("registeredForOfflineTransactions", isRegisteredForOfflineTransactions());
        json.put("allowUnsecuredDevice", isAllowUnsecuredDevice());
        json.put("hmacAlgorithm", getHmacAlgorithm());
        json.put("period", getPeriod());

        //Third-party secured data
        if (getTotpTokenId() != null) {
            json.put("totpId", getTotpTokenId());
        }
        if (getOcraTokenId() != null) {
            json.put("ocraId", getOcraTokenId());
        }

        return json;
    }
}
