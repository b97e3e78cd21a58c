package com.ralderel.sdk.module.mobilecobrowsing.internal.exception

/**
 * An exception that is thrown if taking a screenshot failed
 */
class ScreenCapturingFailedException(cause: Exception) : RuntimeException(cause)
