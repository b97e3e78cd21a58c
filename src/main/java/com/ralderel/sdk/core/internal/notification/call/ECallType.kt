/*
 * Lists the two media types a call can be answered with.
 */
package com.ralderel.sdk.core.internal.notification.call

internal enum class ECallType {
    AUDIO, VIDEO
}
