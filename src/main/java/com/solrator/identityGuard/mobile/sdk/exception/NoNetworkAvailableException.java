package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * The device has no connected network.
 */
public class NoNetworkAvailableException extends IdentityGuardMobileException
{
    public NoNetworkAvailableException()
    {
        super("The device has no connected network");
    }
}
