/*
 * Unchecked exception signalling that an activity is not usable, with an optional message.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.exception

@Suppress("MemberVisibilityCanBePrivate")
class ActivityNotRunningException : RuntimeException {
    constructor() : super()
    constructor(message: String) : super(message)
}
