package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * The TLS connection to the server failed.
 */
public class ServerSSLException extends IdentityGuardMobileException
{
    public ServerSSLException()
    {
        super("The TLS connection to the server failed");
    }
}
