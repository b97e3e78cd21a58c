package com.ralderel.sdk.module.mobilecobrowsing.internal.exception

/**
 * An exception that is thrown if the activity width or height are <= 0
 */
class IllegalScreenSizeException : Exception("Activity width or height are <= 0")
