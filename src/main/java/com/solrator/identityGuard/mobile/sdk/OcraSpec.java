package com.solrator.identityGuard.mobile.sdk;

import encoding.ByteCodec;

/**
 * A class representing an OCRA suite, as defined in RFC 6287
 */
class OcraSpec {
	String suite; // the suite string
	String algorithm; // the HMAC algorithm
	byte[] suiteBytes; // the suite string as bytes, placed at the start of the OCRA message

	int passwordLength; // length of P (psha) field, in bytes
	int counterLength; // length of C (counter) field
	int challengeLength; // length of Q (challenge) field
	int sessionLength; // length of S (static data) field
	int timeLength; // length of T (time) field

	int digits; // the number of OCRA output digits

	/**
	 * Parse an OCRA suite string.
	 * @param suite the OCRA suite string
	 * @return an OcraSpec object representing the suite
	 */
    public static OcraSpec parse(String suite) {
	    OcraSpec out = new OcraSpec();

	    out.suite = suite;
	    out.suiteBytes = ByteCodec.stringToBytes(suite);

	    // expected format: ocra-1:hotp-<algorithm>-<digits>:<cdata>

		String suite_lc = out.suite.toLowerCase();
		// The suite needs at least two ':' separators. With fewer, indexOf returns -1 and these
		// substring calls throw StringIndexOutOfBoundsException instead of
		// IllegalArgumentException.
		int sep1 = suite_lc.indexOf(':');
		String version = suite_lc.substring(0, sep1);
		String fn = suite_lc.substring(sep1 + 1, suite_lc.indexOf(':', sep1 + 1));
		String data = suite_lc.substring(suite_lc.indexOf(':', sep1 + 1) + 1);

		if (!version.equals("ocra-1")) {
			throw new IllegalArgumentException("Unknown OCRA version; only version 1 is supported");
		}
		
		// The tag must start past index 1, so the function part must begin with a name, e.g.
		// "hotp-sha1-6" has "-sha1-" at index 4.
		if (fn.indexOf("-sha1-") > 1) {
			out.algorithm = "HmacSHA1";
		}
		else if (fn.indexOf("-sha256-") > 1) {
			out.algorithm = "HmacSHA256";
		}
		else {
			throw new IllegalArgumentException("Unknown crypto function for use in OCRA: " + fn);
		}
		
		// format digits
		int p = fn.lastIndexOf('-');
		String digits_s = fn.substring(p + 1, fn.length());
		out.digits = Integer.parseInt(digits_s);
		// The limit of 8 matches POWERS_OF_TEN in OneTimePasswordAlgorithm, which only has entries
		// up to 10^8.
		if (out.digits > 8) {
			throw new IllegalArgumentException(
					"This HOTP implementation only supports up to 8 digits");
		}

		// parse the suite data
		// [C][Q][P][S][T]
		if (data.startsWith("c-")) {
			out.counterLength = 8;
		}
		// A challenge is required. Its length is always 128 bytes, whatever the suite's Q part
		// names.
		if (data.startsWith("q") || data.startsWith("c-q")) {
			out.challengeLength = 128;
		}
		else {
			throw new IllegalArgumentException("Invalid OCRA data input specification: " + data);
		}
		// The password field is as long as its hash: 20, 32 or 64 bytes.
		if (data.indexOf("-psha1") > 1) {
			out.passwordLength = 20;
		}
		else if (data.indexOf("-psha256") > 1) {
			out.passwordLength = 32;
		}
		else if (data.indexOf("-psha512") > 1) {
			out.passwordLength = 64;
		}
		if (data.indexOf("-s") > 1) {
			out.sessionLength = 64;
		}
		if (data.indexOf("-t") > 1) {
			out.timeLength = 8;
		}
		
		// we don't handle options for now...
		return out;
	}

	/**
	 * Get a default OCRA suite string.
	 * @param digits number of digits (only 6 and 8 supported)
	 * @return the default OCRA suite string
	 */
	public static String defaultSuite(int digits) {
		switch (digits) {
		case 6:
			return "OCRA-1:HOTP-SHA256-6:QA08";
		case 8:
			return "OCRA-1:HOTP-SHA256-8:QA08";
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @return the OCRA suite string used to create this object
	 */
	@Override
	public String toString() {
		return this.suite;
	}
}
