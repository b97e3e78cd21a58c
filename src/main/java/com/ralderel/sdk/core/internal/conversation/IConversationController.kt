/*
 * Declares what a conversation controller offers: reading and observing the open conversation,
 * opening one by id, deciding per request whether calls or co-browsing may start or stop, and a
 * maintainConversationOn hook for each lifecycle event of a Conversation. Callers get the outcome
 * of openConversation through callbacks rather than a return value.
 */
package com.ralderel.sdk.core.internal.conversation

import com.ralderel.sdk.core.callback.SuccessVoidCallback
import com.ralderel.sdk.core.conversation.RalderelConversation
import com.ralderel.sdk.core.errortype.OpenConversationErrorType
import com.ralderel.sdk.core.internal.module.conversation.IConversationInteractionFailedCallback

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.Optional

internal interface IConversationController {

  val mobileCoBrowsingLayerId: String?

  fun isAlreadyOpen(conversationId: String): Boolean

  /**
   * Emits Optional values, so subscribers can be told that no conversation is present as well as
   * which one is.
   */
  fun onOpenConversationChanged(): Observable<Optional<RalderelConversation>>

  fun checkCanStartMobileCoBrowsingRequest(request: ConversationRequests.StartMobileCoBrowsingRequest): Boolean

  fun checkCanStopMobileCoBrowsingRequest(request: ConversationRequests.StopMobileCoBrowsingRequest): Boolean

  fun checkCanStartVideoCallRequest(request: ConversationRequests.StartVideoCallRequest): Boolean

  fun checkCanStartAudioCallRequest(request: ConversationRequests.StartAudioCallRequest): Boolean

  fun addResource(disposable: Disposable)

  fun maintainConversationOnOpen(conversation: Conversation)

  fun maintainConversationOnClose(conversation: Conversation)

  fun maintainConversationOnStartAudioCall(conversation: Conversation)

  fun maintainConversationOnStartVideoCall(conversation: Conversation)

  fun maintainConversationOnStartMobileCoBrowsing(conversation: Conversation)

  fun maintainConversationOnStopMobileCoBrowsing(conversation: Conversation)

  fun maintainConversationOnCallUiClose(conversation: Conversation)

  /**
   * Returns a non-null Conversation for any id.
   */
  fun getOrCreateConversation(conversationId: String): Conversation

  fun clearOpenConversation()

  fun destroy()

  /**
   * Returns nothing; success and a typed failure arrive through the two callbacks.
   */
  fun openConversation(
    conversationId: String,
    successVoidCallback: SuccessVoidCallback,
    failure: IConversationInteractionFailedCallback<OpenConversationErrorType>,
  )

  val openConversationValue: RalderelConversation?
}
