/*
 * Holds a remote call participant's id, info, stream id and reactive state. Audio and video flags
 * live in BehaviorSubjects, so a new subscriber gets the latest flag at once. The view and
 * audio-level streams use PublishSubjects, which deliver only values emitted after subscribing.
 */
package com.ralderel.sdk.core.internal.call.model

import android.view.View
import com.ralderel.sdk.core.internal.model.ParticipantInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

abstract class RemoteCallParticipant(val personId: String, val info: ParticipantInfo) {
    var streamId: String? = null

    private val view = PublishSubject.create<View>()
    private val videoSubject = BehaviorSubject.create<Boolean>()
    private val audioSubject = BehaviorSubject.create<Boolean>()
    /**
     * Each emission is itself a stream of level values, supplied through setAudioLevelObservable.
     */
    val audioLevelObservable = PublishSubject.create<Observable<Float>>()

    /**
     * Whether the participant has a video or not.
     */
    val video get() = videoSubject.value

    /**
     * Whether the participant has a audio or not.
     */
    val audio get() = audioSubject.value

    fun setHasAudio(value: Boolean) {
        audioSubject.onNext(value)
    }

    fun setHasVideo(value: Boolean) {
        videoSubject.onNext(value)
    }

    fun observeView(): Observable<View> {
        return view
    }

    fun observeAudio(): Observable<Boolean> {
        return audioSubject
    }

    fun observeVideo(): Observable<Boolean> {
        return videoSubject
    }

    fun setView(participantView: View) {
        this.view.onNext(participantView)
    }

    fun setAudioLevelObservable(audioLevelObservable: Observable<Float>) {
        this.audioLevelObservable.onNext(audioLevelObservable)
    }
}
