/*
 * Carries one incoming call's caller, avatar, decline request and display text, stored as JSON in
 * notification intent extras.
 */
package com.ralderel.sdk.core.internal.notification.call

data class IncomingCallDataModel(
    var initials: String,
    var callerName: String,
    var callId: String,
    var avatarBackgroundColor: String,
    var avatarUrl: String,
    var callType: String,
    val declineUrl: String?,
    val declineData: String?,
    val authToken: String?,
    var conversationId: String,
    var title: String,
    var body: String
)
