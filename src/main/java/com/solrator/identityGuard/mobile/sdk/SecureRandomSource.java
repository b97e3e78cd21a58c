/*
 * Fills byte buffers from the platform's strong SecureRandom instance.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

class SecureRandomSource implements RandomSource {
	private final SecureRandom random;
	
	public SecureRandomSource() {
		try {
			random = SecureRandom.getInstanceStrong();
		}
		catch (GeneralSecurityException e) {
			// The checked exception is rewrapped, so callers see only an unchecked failure.
			throw new RuntimeException("Unable to instantiate SecureRandom", e);
		}
	}
	
	@Override
	public void fillRandom(byte[] value) {
		// A null or empty buffer is left as it is.
		if (value == null || value.length == 0) {
			return;
		}
		
		this.random.nextBytes(value);
	}
}
