/*
 * Produces one-time passwords and random integers for the SDK. generateOtp uses the identity's
 * third-party OTP provider when one exists. Otherwise it computes a time-based HOTP with
 * HMAC-SHA256 from the identity's seed and OTP length. nextRandomInt draws bounded integers from a
 * RandomSource by rejection sampling.
 */
package com.solrator.identityGuard.mobile.sdk;

import encoding.ByteCodec;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates one-time passwords.
 * Time-based One Time Passwords are generated using HMAC based on SHA-256.
 */
class OtpGenerator
{
    /**
     * A shared scratch buffer, created on first use; nextRandomInt is synchronized because every
     * call writes into it.
     */
    static private byte[] randomBuffer = null;

	static public synchronized int nextRandomInt(RandomSource rand, final int limit) {
        // For a limit of 0 or 1, the only possible result is 0, so no random bytes are drawn.
        if (limit <= 1) {
            return 0;
        }

        if (null == randomBuffer) {
            randomBuffer = new byte[4];
        }

        // Finds the smallest all-ones mask covering limit - 1; limit 10 gives mask 15 and limit 8
        // gives mask 7.
        int mask = 0;
        for(int n = 1; n < limit; n <<= 1, mask = (mask << 1) | 1) {
            // no-op
        }

        rand.fillRandom(randomBuffer);
        int k = ByteCodec.bytesToInt(randomBuffer, 0);

        // Masked values at or above limit are redrawn, so each result in [0, limit) is equally
        // likely; with limit 10, draws of 10 to 15 are retried.
        for (;;) {
            final int w = k & mask;

            if (w < limit) {
                return w;
            }
            rand.fillRandom(randomBuffer);
            k = ByteCodec.bytesToInt(randomBuffer, 0);
        }
    }

    static public String generateOtp(Identity identity) throws IdentityGuardMobileException {
        ThirdPartyTokenManager tpManager = identity.getTokenManagerInstance();

        // A provider takes precedence over the local seed.
        if (null != tpManager && null != tpManager.getOTPProvider()) {
            return tpManager.getOTPProvider().getOtp(identity);
        } else {
            return generateTimeOtp(identity.getSeed(), identity.getOTPLength());
        }
    }

    static public String computeHmacSha256(String message, byte[] key) throws IdentityGuardMobileException {
        byte[] messageBytes = ByteCodec.stringToBytes(message);

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA256");
            mac.init(keySpec);
            mac.update(messageBytes, 0, messageBytes.length);

            // The MAC bytes are converted to text by ByteCodec.bytesToString; both JCE failures
            // are rewrapped as IdentityGuardMobileException.
            return ByteCodec.bytesToString(mac.doFinal(), false, 0);
        } catch (NoSuchAlgorithmException e) {
            throw new IdentityGuardMobileException("Invalid algorithm: " + e.getMessage());
        } catch (InvalidKeyException e) {
            throw new IdentityGuardMobileException("Invalid HMAC key: " + e.getMessage());
        }
    }

	/**
	 * generates a time based OTP.
	 * @param seedBytes MAC key
	 * @param otpLength number of digits to generate, usually 6 or 8
	 * @return the string containing the OTP value (0-padded to otpLength chars)
	 */
	static public String generateTimeOtp(byte[] seedBytes, int otpLength) throws IdentityGuardMobileException
	{
		// The counter is the number of 30-second periods since the epoch, minus one. At 90,000 ms
		// that is 3, so counter 2 is used.
		long elapsedSeconds = System.currentTimeMillis() / (30 * 1000); // number of 30s periods since epoch time
		long otpValue = elapsedSeconds - 1; // one period back

        return OneTimePasswordAlgorithm.generateHotp("HmacSHA256", seedBytes, otpValue, otpLength);
	}
}
