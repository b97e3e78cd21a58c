/*
 * Replaces any module of the same runtime class before adding, so the set keeps at most one module
 * per class name.
 */
package com.ralderel.sdk.core.internal.configuration

import com.ralderel.sdk.core.RalderelModule

import java.util.HashSet

internal object ModuleRegistryUtil {
  @JvmStatic
  fun addModule(modules: HashSet<RalderelModule>, module: RalderelModule) {
    val name = module.javaClass.name
    modules.removeIf { it.javaClass.name == name }
    modules.add(module)
  }
}
