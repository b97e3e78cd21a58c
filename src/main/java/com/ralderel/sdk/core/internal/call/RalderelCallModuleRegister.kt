package com.ralderel.sdk.core.internal.call

import com.ralderel.sdk.core.RalderelProvider

/**
 * Utility class to help with the provider registration for the [RalderelModule]s.
 */
internal class RalderelCallModuleRegister {
  companion object {
    /**
     * Every element must be a non-null CallProvider, or the cast throws.
     */
    fun create(modules: Array<RalderelProvider?>): List<CallProvider> = modules.map { it as CallProvider }
  }
}
