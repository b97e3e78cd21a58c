package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.nio.charset.StandardCharsets;

/**
 * Serial numbers and activation codes are digit strings, shown in dashed groups, whose last digit is a Luhn check
 * digit. A serial number has 10 digits. An activation code has 16, the first holding its options (1: a PIN is
 * required, 2: OTPs have 8 digits, else 6). The seed and the registration code are derived from both, so the
 * transaction server derives the same ones.
 */
final class CodeUtils {

    private static final int SERIAL_NUMBER_DIGITS = 10;
    private static final int ACTIVATION_CODE_DIGITS = 16;
    private static final int OPTION_PIN_REQUIRED = 1;
    private static final int OPTION_OTP_8_DIGITS = 2;
    private static final int SEED_ITERATIONS = 10000;
    private static final int SEED_LENGTH = 32;

    /**
     * Puts separator after every group characters but the last: ("1234567890", 5, '-') gives "12345-67890".
     */
    static String formatCode(String code, int group, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code.length(); i += group) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(code, i, Math.min(code.length(), i + group));
        }
        return sb.toString();
    }

    static int computeCheckDigit(long value, int digits) {
        return OneTimePasswordAlgorithm.luhnCheckDigit(value, digits);
    }

    static void validateSerialNumber(String serialNumber) {
        checkedDigits(serialNumber, SERIAL_NUMBER_DIGITS, "serial number");
    }

    static RequestData parseActivationCode(String activationCode) {
        String digits = checkedDigits(activationCode, ACTIVATION_CODE_DIGITS, "activation code");
        int options = digits.charAt(0) - '0';
        if (options > (OPTION_PIN_REQUIRED | OPTION_OTP_8_DIGITS)) {
            throw new IllegalArgumentException("Unknown activation code options " + options);
        }
        RequestData requestData = new RequestData();
        requestData.setData(digits.getBytes(StandardCharsets.UTF_8));
        requestData.setPinRequired((options & OPTION_PIN_REQUIRED) != 0);
        requestData.setOtpLength((options & OPTION_OTP_8_DIGITS) != 0 ? 8 : 6);
        return requestData;
    }

    /**
     * The seed is PBKDF2-HMAC-SHA256 of the activation code's digits, salted with the serial number's digits; the
     * registration code is the seed's HOTP for counter 0, 8 digits and a check digit. Both are derived, not drawn
     * from random, so that the server can repeat them.
     */
    static SessionState createSessionState(String serialNumber, RequestData requestData, RandomSource random)
            throws IdentityGuardMobileException {
        byte[] salt = checkedDigits(serialNumber, SERIAL_NUMBER_DIGITS, "serial number").getBytes(StandardCharsets.UTF_8);
        byte[] seed = new Pbkdf2().deriveKey(requestData.getData(), salt, SEED_ITERATIONS, SEED_LENGTH);
        SessionState sessionState = new SessionState();
        sessionState.setKey(seed);
        sessionState.setToken(OneTimePasswordAlgorithm.generateHotpWithOptions("HmacSHA256", seed, 0, 8, true, -1));
        return sessionState;
    }

    /**
     * The digits of a code given with or without dashes and spaces, once their count and check digit are right.
     */
    private static String checkedDigits(String code, int length, String name) {
        String digits = code.replaceAll("[-\\s]", "");
        if (!digits.matches("\\d{" + length + "}")) {
            throw new IllegalArgumentException("A " + name + " has " + length + " digits");
        }
        if (computeCheckDigit(Long.parseLong(digits.substring(0, length - 1)), length - 1) != digits.charAt(length - 1) - '0') {
            throw new IllegalArgumentException("The " + name + "'s check digit is wrong");
        }
        return digits;
    }
}
