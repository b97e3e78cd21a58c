package com.solrator.identityGuard.mobile.sdk.exception;

/**
 * This exception will be thrown if there is a DSKPP error during activation. A list of DSKPP's
 * error can be found in the DSKPP Specification.
 */
public class DskppActivationException extends IdentityGuardMobileException
{
    /**
     * The error code.
     */
    private final int errorCode;

    /**
     * Uses a generic message; the DSKPP code is kept apart and read through getCode().
     */
    public DskppActivationException(int errorCode)
    {
        this("DSKPP activation error", errorCode);
    }

    public DskppActivationException(final String message, final int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Get the DSKPP error code.
     */
    public int getCode()
    {
        // The raw DSKPP error code exactly as passed in, with no range check.
        return errorCode;
    }

}
