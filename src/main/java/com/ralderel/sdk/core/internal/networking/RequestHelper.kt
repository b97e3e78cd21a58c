package com.ralderel.sdk.core.internal.networking

import com.ralderel.sdk.core.internal.IRalderelCoreApiDelegate

import kotlin.jvm.JvmStatic

internal class RequestHelper {

  companion object {
    @JvmStatic
    fun getEntryPath(
      ralderelApiType: IRalderelCoreApiDelegate.RalderelApiType,
      configuredEntryPath: String?,
    ): String {
      // A configured path always wins. Otherwise VISITOR maps to "/ralderel" and every other API type
      // to "/app".
      return configuredEntryPath ?: if (ralderelApiType == IRalderelCoreApiDelegate.RalderelApiType.VISITOR) "/ralderel" else "/app"
    }
  }
}
