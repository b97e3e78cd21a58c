package com.solrator.identityGuard.mobile.sdk;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class OneTimePasswordAlgorithm {

    /**
     * Luhn doubling with digits summed, e.g. 5 -> 10 -> 1 and 9 -> 18 -> 9.
     */
    static private final int[] DOUBLED_DIGITS = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};
    /**
     * Index is the digit count, so digit counts are limited to 0..8.
     */
    static private final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    /**
     * Walks from the rightmost digit and doubles it first, because the check digit is appended to
     * its right. Example: token 12 with 2 digits gives 4 + 1 = 5, so the check digit is 5 (125).
     */
    static int luhnCheckDigit(long token, int digits) {
        // calculate Luhn check digit
        int sum = 0;
        boolean second = true;
        while (digits --> 0) {
            int n = (int)(token % 10);
            token /= 10;
            sum += second ? DOUBLED_DIGITS[n] : n;
            second ^= true;
        }
        int mod = sum % 10;
        return mod > 0 ? 10 - mod : mod;
    }

    /**
     * Compute the OCRA for the given data, as specified in RFC 6287
     * @param spec the application definition parsed by OcraSpec
     * @param key the HMAC key
     * @param challenge the challenge value (copied up to the spec's challenge length)
     * @param password the password value (copied up to the spec's password length)
     * @return the OCRA string
     */
    public static String computeOcra(OcraSpec spec, byte[] key, byte[] challenge, byte[] password) throws IllegalArgumentException {
        byte[] hmac = null;

        // The +1 is a zero byte that separates the suite bytes from the data fields. The fields
        // follow in RFC 6287 order: C, Q, P, S, T. No counter, session or time value is passed
        // in, so the C, S and T fields stay zero.
        int length = spec.suiteBytes.length + spec.counterLength + spec.challengeLength + spec.passwordLength
                + spec.sessionLength + spec.timeLength + 1;
        byte[] message = new byte[length];
        int index = 0;
        System.arraycopy(spec.suiteBytes, 0, message, index, spec.suiteBytes.length);
        index += spec.suiteBytes.length + 1 + spec.counterLength;
        // A null or empty value leaves zeros in its field. A longer value is cut to the field
        // length.
        if(null != challenge && challenge.length > 0) {
            System.arraycopy(challenge, 0, message, index, Math.min(spec.challengeLength, challenge.length));
        }
        index += spec.challengeLength;
        if(null != password && password.length > 0) {
            System.arraycopy(password, 0, message, index, Math.min(spec.passwordLength, password.length));
        }
        hmac = hmac(spec.algorithm, key, message);
        // Dynamic truncation: the low nibble of the last byte gives an offset of 0..15, so offset
        // + 3 stays inside even a 20-byte SHA-1 output. The 0x7f mask clears the sign bit, so the
        // token is never negative.
        int token, offset = hmac[hmac.length - 1] & 0xf;
        token = (hmac[offset] & 0x7f) << 24 | (hmac[offset + 1] & 0xff) << 16 | (hmac[offset + 2] & 0xff) << 8 |
                (hmac[offset + 3] & 0xff);

        // Example: token 12345 with 8 digits is padded to "00012345".
        token %= POWERS_OF_TEN[spec.digits];
        StringBuilder sb = new StringBuilder(Integer.toString(token));
        while(sb.length() < spec.digits) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }


    /**
     * Accepts either the short hash name or the full Mac name, in any case, and returns the Mac
     * name with canonical casing.
     */
    public static String toHmacAlgorithm(String algorithm) 
                                        throws InvalidAlgorithmParameterException {

        switch (algorithm.toUpperCase()) {
            case "SHA1": 
                return ("HmacSHA1");
                
            case "SHA256":
                return ("HmacSHA256");

            case "SHA512":
                return ("HmacSHA512");

            default: 
                if ("HmacSHA1".equalsIgnoreCase(algorithm)) {
                    return ("HmacSHA1");

                } else if ("HmacSHA256".equalsIgnoreCase(algorithm)) {
                    return ("HmacSHA256");

                } else if ("HmacSHA512".equalsIgnoreCase (algorithm)) {
                    return ("HmacSHA512");
                }
        }
        throw new InvalidAlgorithmParameterException("Invalid HMAC Algorithm '" + algorithm + "'");
    }
    
    public static String generateHotp(String algorithm, byte[] key, long counter, int digits)
                                                            throws IllegalArgumentException {
        // An offset of -1 selects RFC 4226 dynamic truncation; there is no check digit.
        return (generateHotpWithOptions (algorithm, key, counter, digits, false, -1));
    }

    public static String generateHotpWithOptions(String algorithm, byte[] secret, long counter, 
                                                 int digits, boolean checkDigit, int offset )
                                                            throws IllegalArgumentException {
        // The check digit adds one character to the output length.
        int length = checkDigit ? digits + 1 : digits;
        
        // the counter value as a big-endian 8-byte array
        byte[] cv = new byte[8];
        long value = counter;
        for (int i = 7; i >= 0; i--) {
            cv[i] = (byte) (value & 0xFF);
            value = value >> 8;
        }

        // compute the HMAC value
        byte[] hmac = hmac(algorithm, secret, cv);

        // generate the OTP value from the last byte of the HMAC
        // use the low nibble of the last byte as the default offset (RFC 4226) unless user wants customization
        int lastByteOffset = hmac[hmac.length - 1] & 0xf;
        // A caller offset must leave 4 bytes to read, e.g. 0..15 for a 20-byte HMAC. An
        // out-of-range offset falls back to dynamic truncation without error.
        int hmac_offset = (offset >= 0) && (offset < hmac.length - 4) 
                                        ? offset : lastByteOffset;

        int code;
        code = (hmac[hmac_offset] & 0x7f) << 24
                | (hmac[hmac_offset + 1] & 0xff) << 16
                | (hmac[hmac_offset + 2] & 0xff) << 8
                | (hmac[hmac_offset + 3] & 0xff);

        code %= POWERS_OF_TEN[digits]; // truncate the code for the desired number of digits

        int luhnCheckDigit;
        if (checkDigit) {
            // Computed over all `digits` positions, leading zeros included. The result is at most
            // 999,999,999, so it fits in an int.
            luhnCheckDigit = luhnCheckDigit(code, digits);
            code = code * 10 + luhnCheckDigit;
        }

        StringBuilder sb = new StringBuilder(Integer.toString(code));

        // if leading digits of the code are 0, they will be stripped in the string representation
        // to ensure that the OTP is the correct number of digits and the 0s are included, we
        // add more to the front of the string one at a time.
        while(sb.length() < length) {
            sb.insert(0, "0");
        }

        return sb.toString();
    }

    /**
     * Compute the OCRA for the given data, as specified in RFC 6287
     * @param suite the suite definition (cipher suite, digits, data input layout)
     * @param key the key used for this OCRA
     * @param challenge the challenge value
     * @param password the password value
     * @return the OCRA string
     */
    public static String computeOcraFromSuite(String suite, byte[] key, byte[] challenge, byte[] password)
                                                            throws IllegalArgumentException {
        return computeOcra(OcraSpec.parse(suite), key, challenge, password);
    }

    /**
     * Perform an HMAC calculation.
     * @param algorithm one of the Mac algorithms supported by Android
     * @param key the HMAC key
     * @param data the value to calculate the HMAC of
     * @return the HMAC of the input byte array
     */
    public static byte[] hmac(String algorithm, byte[] key, byte[] data)
                                                    throws IllegalArgumentException {

        // Failures are logged and rethrown as IllegalArgumentException without the cause attached.
        try {            
            // get the HMAC key and value
            Mac mac = Mac.getInstance(algorithm);
            SecretKeySpec macKey = new SecretKeySpec(key, algorithm);
            mac.init(macKey);
            mac.update(data, 0, data.length);

            return mac.doFinal();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Logger.error ("OneTimePasswordAlgorithm", "Error performing HMAC", e);
            throw new IllegalArgumentException("Invalid HMAC");
        }
    }
}
