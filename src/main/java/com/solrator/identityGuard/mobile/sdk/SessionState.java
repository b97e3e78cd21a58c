/*
 * Holds a session's token, key, count and data, storing each array reference exactly as given.
 */
package com.solrator.identityGuard.mobile.sdk;

class SessionState {
	private String token;
	private byte[] key;
	private int count;
	private byte[] data;
	
	public SessionState() {
		
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setToken(String token) {
		this.token = token;		
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	public byte[] getData() {
		return this.data;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	/**
	 * @return the key: the identity's seed
	 */
	public byte[] getSeed() {
		// Returns the array stored by setKey, not a copy.
		return key;
	}
}
