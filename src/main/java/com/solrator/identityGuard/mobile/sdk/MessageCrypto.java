package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;

import encoding.ByteCodec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects offline transaction messages: salt (16 bytes) | IV (16 bytes) | AES-CBC ciphertext of the gzipped
 * transaction. The AES key and the HMAC-SHA256 key (32 bytes each) are derived with PBKDF2 from the identity's
 * seed and the salt.
 */
final class MessageCrypto {

    private static final int SALT_LENGTH = 16;
    private static final int KEY_LENGTH = 32;
    private static final int ITERATIONS = 1000;

    static byte[] deriveKeysFromSeed(byte[] seed, byte[] message) throws IdentityGuardMobileException {
        return new Pbkdf2().deriveKey(seed, Arrays.copyOf(message, SALT_LENGTH), ITERATIONS, 2 * KEY_LENGTH);
    }

    /**
     * For tokens a manager holds: its OCRA response over the salt takes the place of the seed.
     */
    static byte[] deriveKeysFromProvider(Identity identity, ThirdPartyTokenManager.OtpProvider provider, byte[] message)
            throws IdentityGuardMobileException {
        String challenge = ByteCodec.encode(Arrays.copyOf(message, SALT_LENGTH), false, 0);
        return deriveKeysFromSeed(ByteCodec.toBytes(provider.generateOcraResponse(identity, challenge, null)), message);
    }

    static String getMacInput(OfflineTransactionUrlParams params) {
        return params.getSerialNumber() + ":" + ByteCodec.encode(params.getEncryptedMessage(), false, 0);
    }

    static void verifyMac(byte[] keys, String macInput, byte[] mac) throws IdentityGuardMobileException {
        byte[] expected = OneTimePasswordAlgorithm.hmac("HmacSHA256", Arrays.copyOfRange(keys, KEY_LENGTH, 2 * KEY_LENGTH),
                ByteCodec.stringToBytes(macInput));
        if (mac == null || !MessageDigest.isEqual(expected, mac)) {
            throw new IdentityGuardMobileException("The transaction's MAC does not match");
        }
    }

    /**
     * @return the gzipped transaction, or null if the keys do not open the message
     */
    static byte[] decrypt(byte[] keys, byte[] message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, 0, KEY_LENGTH, "AES"),
                    new IvParameterSpec(message, SALT_LENGTH, SALT_LENGTH));
            return cipher.doFinal(message, 2 * SALT_LENGTH, message.length - 2 * SALT_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
