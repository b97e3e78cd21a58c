package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * The SDK's checked exception: every failure it reports to its callers is this one or a subclass.
 */
public class IdentityGuardMobileException extends Exception
{
    public IdentityGuardMobileException()
    {
        super();
    }

    public IdentityGuardMobileException(final String message)
    {
        super(message);
    }
}
