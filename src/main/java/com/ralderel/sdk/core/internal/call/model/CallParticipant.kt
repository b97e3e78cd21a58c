/*
 * Concrete remote participant; the name argument becomes personId.
 */
package com.ralderel.sdk.core.internal.call.model

import com.ralderel.sdk.core.internal.model.ParticipantInfo

class CallParticipant(
    name: String,
    participantInfo: ParticipantInfo
) : RemoteCallParticipant(name, participantInfo)
