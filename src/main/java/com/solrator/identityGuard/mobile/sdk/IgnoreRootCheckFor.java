package com.solrator.identityGuard.mobile.sdk;

/**
 * Enum listing the different checks that can be ignored when determining if a device is rooted.
 */
public enum IgnoreRootCheckFor {
    /**
     * A basic check for whether it is possible to elevate privileges on the device.
     */
    BASIC,
    /**
     * A more complete check for whether it is possible to elevate privileges on the device.
     */
    STANDARD,
    /**
     * Checks for installed apps that use or request root access.
     */
    INSTALLED_ROOTED_APPS,
    /**
     * Checks performed by the RootBeer library.
     */
    ROOTBEER_LIB
}
