/*
 * Builds ThirdPartyTokenManager implementations from a class name by reflection, keeping a static
 * cache of instances keyed by that name. setContext must be called before getProvider, which
 * otherwise throws a RuntimeException. Each newly built instance receives the stored context and
 * pre-licensing listener. setPreLicensingManager replaces the stored listener and pushes it into
 * every cached manager.
 */
package com.solrator.identityGuard.mobile.sdk.tokenproviders;

import android.content.Context;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class ThirdPartyTokenManagerFactory
{
	public static final String CLASS_NAME = "com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManagerFactory";

	/**
	 * Handed to each manager that getProvider builds.
	 */
	private static Context context;

	private static ThirdPartyTokenPreLicensingListener preLicensingListener;

	// Cache for instance lookups
	private final static Map<String, ThirdPartyTokenManager> managerCache = new TreeMap<String, ThirdPartyTokenManager>( );

	// Private constructor prevents instantiation
	private ThirdPartyTokenManagerFactory( )
	{
	}

	/**
	 * Later getProvider calls build new instances; the stored context and listener are kept.
	 */
	public static void clearCache( )
	{
		managerCache.clear( );
	}

	public static ThirdPartyTokenManager getProvider( final String thirdPartyManagerClass )
		throws IdentityGuardMobileException
	{
		// Defaults to caching the new instance when the manager allows it.
		return getProvider( thirdPartyManagerClass, true );
	}

	public static ThirdPartyTokenManager getProvider( final String thirdPartyManagerClass,
													  boolean cached )
		throws IdentityGuardMobileException
	{

		ThirdPartyTokenManager instance = null;

		if( context == null )
			throw new RuntimeException( "You must set the context from your application first." );

		// Returning before the lookup matters, because TreeMap.get with a null key throws
		// NullPointerException.
		if( thirdPartyManagerClass == null )
			return null;

		// Check for already cached instance
		instance = managerCache.get( thirdPartyManagerClass );
		// A cached hit is returned even when cached is false; that flag only decides whether a
		// newly built instance is stored.
		if( instance != null )
			return instance;

		try
		{

			final Class<?> thirdPartyManagerCls = Class.forName( thirdPartyManagerClass );

			if( ThirdPartyTokenManager.class.isAssignableFrom( thirdPartyManagerCls ) == false )
				throw new IdentityGuardMobileException( "Class [" + thirdPartyManagerClass
														+ "] does not implement "
														+ ThirdPartyTokenManager.class.getName( ) );

			// Requires an accessible no-argument constructor; any failure here falls to the
			// generic catch below.
			instance = (ThirdPartyTokenManager) thirdPartyManagerCls.newInstance( );
			instance.setContext( context );
			instance.setPreLicensingListener( preLicensingListener );

			// Stored only when both the caller and the instance allow it, so uncached instances
			// miss later listener updates.
			if( cached && instance.isInstanceCachingAllowed( ) )
				managerCache.put( thirdPartyManagerClass, instance );

		}
		catch( final ClassNotFoundException e )
		{
			throw new IdentityGuardMobileException( "Could not find class [" + thirdPartyManagerClass
													+ "]" );
		}
		catch( Exception e )
		{
			throw new IdentityGuardMobileException( "Could not instantiate class [" + thirdPartyManagerClass
													+ "]" );
		}

		return instance;

	}

	/**
	 * Managers already cached keep the context they were given.
	 */
	public static void setContext( final Context context )
	{
		ThirdPartyTokenManagerFactory.context = context;
	}

	public static void setPreLicensingManager( final ThirdPartyTokenPreLicensingListener preLicensingListener )
	{
		ThirdPartyTokenManagerFactory.preLicensingListener = preLicensingListener;

		// Only cached managers are updated; instances built with cached false keep their old
		// listener.
		final Collection<ThirdPartyTokenManager> cached = managerCache.values( );
		for( final ThirdPartyTokenManager manager : cached )
			manager.setPreLicensingListener( preLicensingListener );
	}
}
