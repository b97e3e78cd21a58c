package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

/**
 * Sends the SDK's HTTP requests; DefaultCommCallback is the SDK's own.
 */
public interface CommCallback
{
    CommResult get(CommRequest request) throws IdentityGuardMobileException;

    CommResult post(CommRequest request) throws IdentityGuardMobileException;
}
