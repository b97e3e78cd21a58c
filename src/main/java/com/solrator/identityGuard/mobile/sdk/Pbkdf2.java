package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An implementation of PBKDF2 using HMAC-SHA-256.
 */
class Pbkdf2 {
	
	/**
	 * Every deriveKey call on an instance re-initialises and drives this one Mac, so one instance
	 * must not run two derivations at once.
	 */
	private Mac mac;
	
	public Pbkdf2() throws IdentityGuardMobileException {
		try {
			this.mac = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			throw new IdentityGuardMobileException("Invalid algorithm: " + e.getMessage());
		}
	}
	
	/**
	 * Expects the Mac to be already keyed with the password by deriveKey. U_1 = HMAC(salt ||
	 * INT(i)).
	 */
	private byte[] computeBlock(byte[] password, byte[] salt, int c, int i) {
		// compute the HMAC
        this.mac.update(salt, 0, salt.length);
        
        // NB: the block index is a big-endian value
		for (int shift = 3; shift >= 0; shift--) {
			this.mac.update((byte)((i >> (shift << 3)) & 0xff));
		}
		
		// t <- u_1 ^ ... ^ u_c
		byte[] t = this.mac.doFinal();
		// u starts as the same array as t. t is only changed after u has been fed to the Mac and
		// replaced by a new doFinal array.
		byte[] u = t;
		// For c <= 1 the block is just U_1.
		for (int j = 2; j <= c; j++) {
			this.mac.update(u, 0, u.length);
			u = this.mac.doFinal();
			
			// Exclusive or buffer u into t
			for (int k = 0; k < t.length; k++) {
				t[k] ^= u[k];
			}
		}
		
		return t;
	}
	
	/**
	 * computes the derived key
	 * @param password the secret to derive the key from
	 * @param salt the salt for the derivation
	 * @param c the number of iterations to perform
	 * @param length the desired length of the derived key material
	 * @return the derived key material
	 * @throws IdentityGuardMobileException
	 */
	public byte[] deriveKey(byte[] password, byte[] salt, int c, int length)
			throws IdentityGuardMobileException {
		
        // this sanity bound prevents users from allocating unrealistic memory
		if (length > 100000) {
			throw new RuntimeException("Too much data requested from KDF");
		}

		if (password == null) {
			throw new InvalidParameterException("Password is null");
		}
		if (salt == null) {
			throw new InvalidParameterException("Salt is null");
		}
		
		int kLen = this.mac.getMacLength();
		
		// l is the block count, rounded up; r is the byte count used from the last block. Example:
		// length 40 with kLen 32 gives l = 2, r = 8. Length 0 gives l = 1, r = 0, and the result
		// is an empty array.
		int l = (length - 1) / kLen + 1;
		int r = length - (l - 1) * kLen;

		byte[] outputData = new byte[length];
		
		SecretKeySpec key = new SecretKeySpec(password, "HmacSHA256");

        try {
			this.mac.init(key);
		} catch (InvalidKeyException e) {
			throw new IdentityGuardMobileException("Invalid HMAC key: " + e.getMessage());
		}
        
		for (int outOfs = 0, i = 1; i <= l; outOfs += kLen, i++) {
			byte[] block = this.computeBlock(password, salt, c, i);
			int len;
			if (i ==  l) {
				len = r;
			} else {
				len = block.length;
			}
            System.arraycopy(block, 0, outputData, outOfs, len);
		}
		
		return outputData;
	}
}
