package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * The server speaks an API version older than the SDK needs.
 */
public class UnsupportedApiVersionException extends IdentityGuardMobileException
{
    public UnsupportedApiVersionException()
    {
        super("Unsupported API version");
    }

    public UnsupportedApiVersionException(final String message)
    {
        super(message);
    }
}
