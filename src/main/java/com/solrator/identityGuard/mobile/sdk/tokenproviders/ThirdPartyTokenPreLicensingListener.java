package com.solrator.identityGuard.mobile.sdk.tokenproviders;

/**
 * Handed to every ThirdPartyTokenManager the factory creates, to hear of its licensing before tokens are made.
 */
public interface ThirdPartyTokenPreLicensingListener
{
}
