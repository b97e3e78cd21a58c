/*
 * Declares what the call UI offers its callers: placing and resizing the local publisher's view,
 * taking a stream of remote participant lists, dropping one participant by id, moving the
 * participant container, and tearing everything down. ContainerBounds pairs an origin with a size,
 * and its two data classes tag which area a rectangle describes.
 */
package com.ralderel.sdk.core.internal.call.ui

import com.ralderel.sdk.core.internal.call.model.CallPublisher
import com.ralderel.sdk.core.internal.call.model.RemoteCallParticipant
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal interface CallUiApi {

    interface ContainerBounds {
        val x: Float
        val y: Float
        val width: Float
        val height: Float

        data class Publisher(
            override val x: Float,
            override val y: Float,
            override val width: Float,
            override val height: Float,
        ) : ContainerBounds

        data class SubContainer(
            override val x: Float,
            override val y: Float,
            override val width: Float,
            override val height: Float,
        ) : ContainerBounds
    }

    fun updatePublisher(x: Float, y: Float, width: Float, height: Float): Completable
    fun addPublisher(publisher: CallPublisher)
    fun observeParticipants(remoteCallParticipants: Observable<List<RemoteCallParticipant>>)

    fun removeParticipant(participantId: String)

    fun updateParticipantContainerBounds(x: Float, y: Float, width: Float, height: Float): Completable

    fun clear()

}
