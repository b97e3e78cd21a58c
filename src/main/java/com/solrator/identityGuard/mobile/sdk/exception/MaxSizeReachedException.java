package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * The server's answer is longer than the request allows.
 */
public class MaxSizeReachedException extends IdentityGuardMobileException
{
    public MaxSizeReachedException()
    {
        super("The server's answer is longer than the request allows");
    }
}
