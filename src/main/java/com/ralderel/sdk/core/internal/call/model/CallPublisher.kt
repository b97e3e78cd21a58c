/*
 * Holds a locally published stream's id, view and audio and video flags, which subscribers read
 * from BehaviorSubjects starting at false.
 */
package com.ralderel.sdk.core.internal.call.model

import android.view.View
import io.reactivex.rxjava3.subjects.BehaviorSubject

class CallPublisher(val name: String, var streamId: String?, var view: View?) {
    val audio: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val video: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * Emits the given flags right after construction, replacing the false defaults.
     */
    constructor(name: String, streamId: String?, view: View?, hasAudio: Boolean, hasVideo: Boolean) : this(name, streamId, view) {
        audio.onNext(hasAudio)
        video.onNext(hasVideo)
    }

    fun setHasAudio(value: Boolean) {
        audio.onNext(value)
    }

    fun setHasVideo(value: Boolean) {
        video.onNext(value)
    }
}
