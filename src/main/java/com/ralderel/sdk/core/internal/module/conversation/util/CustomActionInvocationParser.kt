/*
 * Maps a custom action payload to the stub class chosen by the stub type, by turning the
 * JSONObject back into JSON text and letting Gson bind it.
 */
package com.ralderel.sdk.core.internal.module.conversation.util

import com.google.gson.Gson
import com.ralderel.sdk.core.conversation.customaction.RalderelCustomActionInvocation
import com.ralderel.sdk.core.internal.module.conversation.model.CustomConversationActionInvocationStub
import com.ralderel.sdk.core.internal.module.conversation.model.CustomMessageActionInvocationStub
import com.ralderel.sdk.core.internal.module.conversation.model.CustomPersonActionInvocationStub
import com.ralderel.sdk.core.internal.module.conversation.model.ECustomActionStubType

import org.json.JSONObject

object CustomActionInvocationParser {

  /**
   * Gson errors on malformed or mismatched JSON propagate to the caller.
   */
  fun parse(customActionType: ECustomActionStubType, data: JSONObject): RalderelCustomActionInvocation {
    val gson = Gson()
    // The when has no else, so a new enum constant fails compilation until it gets a branch.
    return when (customActionType) {
      ECustomActionStubType.CONVERSATION -> gson.fromJson(data.toString(), CustomConversationActionInvocationStub::class.java)
      ECustomActionStubType.PERSON -> gson.fromJson(data.toString(), CustomPersonActionInvocationStub::class.java)
      ECustomActionStubType.MESSAGE -> gson.fromJson(data.toString(), CustomMessageActionInvocationStub::class.java)
    }
  }
}
