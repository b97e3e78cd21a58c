package com.ralderel.sdk.core;

/**
 * A provider handed to a module when it is created, such as a call provider.
 */
public interface RalderelProvider {
}
