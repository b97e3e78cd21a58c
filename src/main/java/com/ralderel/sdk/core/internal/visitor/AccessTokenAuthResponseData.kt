/*
 * Carries the outcome of an access-token login: a success flag and the name-value cookies the
 * server set.
 */
package com.ralderel.sdk.core.internal.visitor

import com.ralderel.sdk.core.configuration.RalderelCookie

internal data class AccessTokenAuthResponseData(
        val wasSuccess: Boolean,
        val cookie: Set<RalderelCookie>,
)
