/*
 * Pins down the soft-token SDK's code rules through fixed examples. These cover check-digit
 * validation of serial numbers and activation codes, and how an activation code's leading digit
 * sets the PIN requirement and OTP length. They also cover the deterministic seed and registration
 * code, OCRA output for given inputs, Java serialization of a Transaction, and the confirmation
 * code computed over a transaction's signing bytes.
 */
package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import encoding.ByteCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules the soft-token jobs rest on: serial numbers and activation codes, the seed and registration code
 * derived from them, and the OCRA confirmation code.
 */
public class CodeRulesTest {

    /**
     * Worked check digit: for 123456789, doubling every second digit from the right (9, 7, 5, 3, 1
     * give 9, 5, 1, 6, 2 after digit sums) and adding the rest gives 43, and 10 − 3 = 7.
     */
    private static final String SERIAL = "12345-67897";                 // Luhn check digit 7
    private static final String ACTIVATION = "3123-4567-8901-2341";     // options 3, Luhn check digit 1

    @Test
    public void serialNumbersNeedTenDigitsAndTheirCheckDigit() {
        IdentityProvider.validateSerialNumber(SERIAL);
        IdentityProvider.validateSerialNumber("1234567897");
        // Only the last digit differs from SERIAL.
        assertThrows(IllegalArgumentException.class, () -> IdentityProvider.validateSerialNumber("12345-67898"));
        // SERIAL with its first digit dropped, leaving nine digits.
        assertThrows(IllegalArgumentException.class, () -> IdentityProvider.validateSerialNumber("2345-67897"));
        // A letter in place of a digit.
        assertThrows(IllegalArgumentException.class, () -> IdentityProvider.validateSerialNumber("12345-6789a"));
    }

    @Test
    public void activationCodesCarryTheirOptionsAndACheckDigit() {
        // Leading digit 3 gives both a PIN and an 8-digit OTP; leading digit 0 below gives no PIN
        // and a 6-digit OTP.
        RequestData both = CodeUtils.parseActivationCode(ACTIVATION);
        assertTrue(both.isPinRequired());
        assertEquals(8, both.getOtpLength());
        RequestData none = CodeUtils.parseActivationCode("0123456789012347");
        assertFalse(none.isPinRequired());
        assertEquals(6, none.getOtpLength());
        // Only the check digit differs from ACTIVATION.
        assertThrows(IllegalArgumentException.class, () -> IdentityProvider.validateActivationCode("3123-4567-8901-2342"));
        // Under the same check-digit rule, 9 fits these fifteen digits, so this case rests on the
        // leading digit 4.
        assertThrows(IllegalArgumentException.class, () -> IdentityProvider.validateActivationCode("4123-4567-8901-2349"));
        // Fifteen digits in all, one short of ACTIVATION.
        assertThrows(IllegalArgumentException.class, () -> IdentityProvider.validateActivationCode("123-4567-8901-2341"));
    }

    @Test
    public void theSeedAndRegistrationCodeFollowFromTheCodesAlone() throws Exception {
        Identity identity = IdentityProvider.generate("device", SERIAL, ACTIVATION);
        // The same codes without dashes must give the same seed and registration code, while each
        // generate call makes a new identity id.
        Identity again = IdentityProvider.generate("device", "1234567897", "3123456789012341");
        assertArrayEquals(identity.getSeed(), again.getSeed());
        assertEquals(32, identity.getSeed().length);
        assertEquals(identity.getRegistrationCode(), again.getRegistrationCode());
        assertNotEquals(identity.getIdentityId(), again.getIdentityId());
        assertEquals(8, identity.getOTPLength());
        String code = identity.getRegistrationCode();
        assertEquals(9, code.length());
        // The registration code is eight digits followed by the check digit that computeCheckDigit
        // gives for those eight.
        assertEquals(code.charAt(8) - '0', CodeUtils.computeCheckDigit(Long.parseLong(code.substring(0, 8)), 8));
        // Changing only the activation code changes the seed.
        assertFalse(java.util.Arrays.equals(identity.getSeed(),
                IdentityProvider.generate("device", SERIAL, "0123456789012347").getSeed()));
    }

    @Test
    public void ocraMatchesTheRfc6287Vectors() {
        // toByteArray adds a leading zero byte only when the top bit is set; the first byte here
        // is below 0x80, so the key stays 20 bytes.
        byte[] key = new BigInteger("3132333435363738393031323334353637383930", 16).toByteArray();
        // QN08 means a numeric challenge of up to eight digits, which is why each challenge goes
        // through decodeChallenge.
        OcraSpec spec = OcraSpec.parse("OCRA-1:HOTP-SHA1-6:QN08");
        assertEquals("237653", OneTimePasswordAlgorithm.computeOcra(spec, key, ByteCodec.decodeChallenge("00000000"), null));
        assertEquals("243178", OneTimePasswordAlgorithm.computeOcra(spec, key, ByteCodec.decodeChallenge("11111111"), null));
        assertEquals("653583", OneTimePasswordAlgorithm.computeOcra(spec, key, ByteCodec.decodeChallenge("22222222"), null));
        assertEquals("740991", OneTimePasswordAlgorithm.computeOcra(spec, key, ByteCodec.decodeChallenge("33333333"), null));
    }

    @Test
    public void ocraPlacesTheCounterAndAnyPasswordHashAsRfc6287Does() throws Exception {
        byte[] key = ByteCodec.toBytes("12345678901234567890123456789012");
        byte[] q = ByteCodec.decodeChallenge("12345678");
        // RFC 6287 vector for counter 0, the counter this method writes
        byte[] pin = MessageDigest.getInstance("SHA-1").digest(ByteCodec.toBytes("1234"));
        // PSHA1 feeds the 20-byte SHA-1 of the PIN in as the password, and the C in this suite
        // adds the counter.
        assertEquals("65347737", OneTimePasswordAlgorithm.computeOcra(OcraSpec.parse("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1"), key, q, pin));
        pin = MessageDigest.getInstance("SHA-256").digest(ByteCodec.toBytes("1234"));
        // PSHA256 takes a 32-byte SHA-256 digest instead, and this suite has no counter.
        assertEquals("29327768", OneTimePasswordAlgorithm.computeOcra(OcraSpec.parse("OCRA-1:HOTP-SHA256-8:QN08-PSHA256"), key, q, pin));
    }

    @Test
    public void aTransactionWithMutualAuthChoicesSurvivesJavaSerialization() throws Exception {
        // The choices arrive as a JSON array; writeObject fails with NotSerializableException if
        // any field holding them cannot be serialized.
        Transaction transaction = Transaction.fromJSON(new JSONObject("{\"transactionId\":\"T1\",\"mutualAuthChoices\":[\"12\",\"34\"]}"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(transaction);
        Transaction copy = (Transaction) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // toString of the restored choices is compact JSON, so the check covers both order and
        // values.
        assertEquals("[\"12\",\"34\"]", copy.getMutualAuthChoices().toString());
    }

    @Test
    public void theConfirmationCodeSignsTheResponseAndForAConfirmTheDetails() throws Exception {
        Identity identity = IdentityProvider.generate("device", SERIAL, ACTIVATION);
        Transaction transaction = new Transaction();
        transaction.setTransactionId("T1");
        transaction.setTransactionMode(TransactionMode.ONLINE);
        TransactionDetail amount = new TransactionDetail();
        amount.setDetail("Amt");
        amount.setValue("5");
        transaction.setDetails(new TransactionDetail[] {amount});

        // For CONFIRM, the signing bytes are the id, the response, then each detail name and
        // value, each followed by a colon.
        transaction.setTransactionResponse(TransactionResponse.CONFIRM);
        assertEquals("T1:CONFIRM:Amt:5:", new String(transaction.toSigningBytes(), "UTF-8"));
        String confirm = TransactionProvider.getConfirmationCode(identity, transaction);
        assertEquals(8, confirm.length());
        // The code is OCRA with the QA08 (alphanumeric challenge) suite over those bytes, keyed by
        // the identity's seed, with no password.
        assertEquals(OneTimePasswordAlgorithm.computeOcra(OcraSpec.parse("OCRA-1:HOTP-SHA256-8:QA08"), identity.getSeed(),
                ByteCodec.toBytes("T1:CONFIRM:Amt:5:"), null), confirm);

        // For CONCERN the details are left out, so both the bytes and the code differ.
        transaction.setTransactionResponse(TransactionResponse.CONCERN);
        assertEquals("T1:CONCERN:", new String(transaction.toSigningBytes(), "UTF-8"));
        assertNotEquals(confirm, TransactionProvider.getConfirmationCode(identity, transaction));
    }
}
