package com.ralderel.sdk.core;

/**
 * A module that can be registered in the client configuration, such as the mobile co-browsing or
 * the call module.
 */
public interface RalderelModule {
}
