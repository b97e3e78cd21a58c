package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * The request could not be sent or its answer not read.
 */
public class ConnectionFailedException extends IdentityGuardMobileException
{
    public ConnectionFailedException()
    {
        super("The request could not be sent or its answer not read");
    }
}
