/*
 * Holds the intent action and extra-key strings used by call notification intents.
 */
package com.ralderel.sdk.core.internal.notification.call

internal object CallConstants {

    var ACTION_ANSWER = "answer"
    var ACTION = "action"
    var ACTION_REJECT = "reject"

}
