package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * The server's answer is not the one the protocol expects.
 */
public class BadServerResponseException extends IdentityGuardMobileException
{
    public BadServerResponseException(final String message)
    {
        super(message);
    }
}
