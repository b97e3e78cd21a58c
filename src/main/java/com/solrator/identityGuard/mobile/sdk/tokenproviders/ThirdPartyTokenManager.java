package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.Identity;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * A manager of tokens held outside the SDK (e.g. in a trusted environment). An identity names its implementation
 * by class name; ThirdPartyTokenManagerFactory creates it through its public no-argument constructor.
 */
public interface ThirdPartyTokenManager
{
	/**
	 * Computes OTPs and OCRA responses with the tokens the manager holds for an identity.
	 */
	interface OtpProvider
	{
		String getOtp(Identity identity) throws IdentityGuardMobileException;

		String generateOcraResponse(Identity identity, String challenge, byte[] password)
			throws IdentityGuardMobileException;
	}

	OtpProvider getOTPProvider();

	void setContext(Context context);

	void setPreLicensingListener(ThirdPartyTokenPreLicensingListener listener);

	boolean isInstanceCachingAllowed();
}
