package com.solrator.identityGuard.mobile.sdk;

/**
 * Whether a security policy's "trustedExecution" lets tokens be kept in a trusted execution environment.
 */
public enum TeePolicy {
    NOT_ALLOWED,
    ALLOWED,
    REQUIRED
}
