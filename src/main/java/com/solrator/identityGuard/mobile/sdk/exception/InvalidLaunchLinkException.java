package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * A launch link lacks a parameter or has a wrong one.
 */
public class InvalidLaunchLinkException extends IdentityGuardMobileException
{
    public InvalidLaunchLinkException(final String message)
    {
        super(message);
    }
}
