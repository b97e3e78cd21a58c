package com.ralderel.sdk.core.links;

/**
 * How an external link is handled: opened in another app, blocked with an alert, or dropped silently.
 */
public enum RalderelExternalLinkHandlingPolicy {
    OPEN,
    BLOCK,
    DROP
}
