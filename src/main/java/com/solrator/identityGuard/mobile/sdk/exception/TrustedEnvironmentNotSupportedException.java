/*
 * Signals that the trusted execution environment cannot be used, carrying an integer reason code
 * and its matching text. Instances come only from the static factory methods, each passing one of
 * the REASON_ constants to the private constructor. getReason looks that code up in REASON_TEXT,
 * so the array order must match the constant values.
 */
package com.solrator.identityGuard.mobile.sdk.exception;

import com.solrator.identityGuard.mobile.sdk.Logger;

public class TrustedEnvironmentNotSupportedException extends IdentityGuardMobileException
{
	public static final int REASON_UNKNOWN = 0;
	public static final int REASON_NO_HARDWARE = 1;
	public static final int REASON_NO_LICENSE = 2;
	public static final int REASON_NO_STORAGE = 3;
	public static final int REASON_NO_ACCEPT = 4;
	public static final int REASON_NO_SECURE_TRANSFER = 5;
	public static final int REASON_NO_SERVER_LICENSE = 6;

	/**
	 * Indexed by the REASON_ constants, so REASON_NO_STORAGE (3) maps to "no room in device
	 * storage"; adding a reason needs a new constant and an entry at that same index.
	 */
	public static final String[] REASON_TEXT = {"unknown",
												   "no hardware support",
												   "no license or license expired",
												   "no room in device storage",
												   "the user did not accept the license",
												   "no secure transfer support",
												   "the server did not return a license key and may not be licensed for TEE use"
	};

	/**
	 * Tag passed to Logger.error by the constructor.
	 */
	public static final String LOG_COMPONENT = "TrustedEnvironmentNotSupportedException";

	/**
	 * Always one of 0–6, because only the factory methods below create instances and each passes a
	 * REASON_ constant.
	 */
	private final int reasonCode;

	/**
	 * Creates new exception indicating Trusted Environment not supported on this device.
	 */
	private TrustedEnvironmentNotSupportedException( final int reason )
	{
		super( );
		
		int fixedReason = reason;

		if( reason < 0 && reason >= REASON_TEXT.length )
		{
			fixedReason = REASON_UNKNOWN;

			Logger.error( LOG_COMPONENT,
						  "Invalid reason code: {}",
						  reason );
		}
		else
			fixedReason = reason;

		reasonCode = fixedReason;
	}
	
	public static TrustedEnvironmentNotSupportedException noAccept( )
	{
		return new TrustedEnvironmentNotSupportedException( REASON_NO_ACCEPT );
	}
	
	
	public static TrustedEnvironmentNotSupportedException noHardware( )
	{
		return new TrustedEnvironmentNotSupportedException( REASON_NO_HARDWARE );
	}
	
	public static TrustedEnvironmentNotSupportedException noLicense( )
	{
		return new TrustedEnvironmentNotSupportedException( REASON_NO_LICENSE );
	}
	
	public static TrustedEnvironmentNotSupportedException noSecureTransfer( )
	{
		return new TrustedEnvironmentNotSupportedException( REASON_NO_SECURE_TRANSFER );
	}

	public static TrustedEnvironmentNotSupportedException noServerLicense( )
	{
		return new TrustedEnvironmentNotSupportedException( REASON_NO_SERVER_LICENSE );
	}

	public static TrustedEnvironmentNotSupportedException noStorage( )
	{
		return new TrustedEnvironmentNotSupportedException( REASON_NO_STORAGE );
	}
	
	public static TrustedEnvironmentNotSupportedException unknown( )
	{
		return new TrustedEnvironmentNotSupportedException( REASON_UNKNOWN );
	}
	
	public String getReason( )
	{
		// For example, noLicense() stores 2 and this returns "no license or license expired"; a
		// code outside the array would throw ArrayIndexOutOfBoundsException.
		return REASON_TEXT[reasonCode];
	}
	
	public int getReasonCode( )
	{
		return reasonCode;
	}
}
