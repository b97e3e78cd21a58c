package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import org.json.JSONObject;

/**
 * Exchanges tokens with a ThirdPartyTokenManager.
 */
public class TokenExchangeProvider
{
	/**
	 * A token secured by the manager: its id there, and the instructions that came with it (e.g. "pin_required").
	 */
	public static class SecuredTokenInfo
	{
		public String tokenId;
		public JSONObject instructions;
	}
}
