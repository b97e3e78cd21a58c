/*
 * Declares a module that exposes its list of call providers.
 */
package com.ralderel.sdk.core.internal.call

import com.ralderel.sdk.core.RalderelModule

internal interface RalderelCallModule : RalderelModule {
    fun getProviders(): List<CallProvider>
}
