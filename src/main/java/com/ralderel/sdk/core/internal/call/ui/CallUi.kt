/*
 * Places one MultiVideoElementLayout in a parent view and feeds it participant videos, the
 * publisher video and container bounds. Bounds requests go into two PublishSubjects. Sub-container
 * bounds are debounced by 500 ms and applied on the Android main thread, while publisher bounds
 * are applied on whatever thread emits them. Participant lists are matched by person id, and each
 * addition or removal is posted to the layout. Every subscription is kept in one
 * CompositeDisposable, which clear empties after it clears the layout.
 */
package com.ralderel.sdk.core.internal.call.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.ralderel.sdk.core.internal.call.model.CallPublisher
import com.ralderel.sdk.core.internal.call.model.CallUiProperties
import com.ralderel.sdk.core.internal.call.model.RemoteCallParticipant
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.ObservableListSubscriber
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class CallUi(
    var applicationContext: Context,
    var parentView: ViewGroup,
    var callUiProperties: CallUiProperties
) : CallUiApi {

    private val LOG_TAG = "CallUi"

    private var resources = CompositeDisposable()
    private var updateSubBoundsObservable: PublishSubject<CallUiApi.ContainerBounds.SubContainer> = PublishSubject.create()
    private var updatePubBoundsObservable: PublishSubject<CallUiApi.ContainerBounds.Publisher> = PublishSubject.create()
    private var callUIElement: MultiVideoElementLayout?

    init {
        callUIElement = MultiVideoElementLayout(applicationContext)
        // Posted so the parent's children are replaced on its own thread after the current work,
        // and any children it already has are removed first.
        parentView.post {
            parentView.removeAllViews()
            parentView.addView(callUIElement)
        }
        resources.addAll(
            updateSubBoundsObservable
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { container ->
                    callUIElement?.let {
                        // The layout is made visible only when a width above zero arrives, and a
                        // zero width does not hide it.
                        if (container.width > 0.0) {
                            callUIElement?.setVisibility(View.VISIBLE)
                        }
                    }

                    callUIElement?.updateSubContainerBounds(
                        container.x,
                        container.y,
                        container.width,
                        container.height
                    )
                },
            updatePubBoundsObservable.subscribe { publisher ->
                callUIElement?.updatePublisherBounds(
                    publisher.x,
                    publisher.y,
                    publisher.width,
                    publisher.height
                )
            }
        )
    }


    override fun removeParticipant(participantId: String) {
        // Throws if callUIElement is null; this class sets it only in init.
        callUIElement!!.removeVideoElementByPersonId(participantId)
    }

    override fun clear() {
        // Failures are logged rather than rethrown, and if the layout's clear throws,
        // resources.clear is skipped.
        try {
            callUIElement?.let {
                callUIElement!!.clear()
            }
            // Clearing the CompositeDisposable instead of disposing it keeps it usable, so
            // observeParticipants can add subscriptions again afterwards.
            resources.clear()
        } catch (e: Exception) {
            Logger.e(LOG_TAG, e.message.toString())
        }
    }

    override fun updateParticipantContainerBounds(
        x: Float,
        y: Float,
        width: Float,
        height: Float
    ): Completable {
        // The bounds are emitted only when the returned Completable is subscribed, so calling this
        // method alone does nothing.
        return Completable.fromAction {
            // When several calls come within 500 ms, only the last one reaches the layout, e.g.
            // calls at 0, 200 and 400 ms are applied once, at about 900 ms.
            updateSubBoundsObservable.onNext(CallUiApi.ContainerBounds.SubContainer(x, y, width, height))
        }
    }

    override fun updatePublisher(x: Float, y: Float, width: Float, height: Float): Completable {
        return Completable.fromAction {
            // Has no debounce or thread switch, so updatePublisherBounds runs immediately on the
            // thread that subscribes to the Completable.
            updatePubBoundsObservable.onNext(CallUiApi.ContainerBounds.Publisher(x, y, width, height))
        }
    }

    override fun addPublisher(publisher: CallPublisher) {
        callUIElement?.addPublisherVideoElement(publisher)
    }

    override fun observeParticipants(remoteCallParticipants: Observable<List<RemoteCallParticipant>>) {
        // Participants are matched by person id; additions and removals are posted to the view's
        // thread, in the order they come.
        val subscriber = ObservableListSubscriber({ participant: RemoteCallParticipant -> participant.personId },
            added@{ list: List<RemoteCallParticipant>, participant: RemoteCallParticipant ->
                Logger.d(
                    LOG_TAG,
                    "added " + participant.info.displayName + " " + participant.personId
                )
                if (callUIElement == null) return@added

                // The VideoElement is built inside the posted runnable, so it is created on the
                // layout's thread.
                callUIElement?.let {
                    it.post(Runnable {
                        callUIElement!!.addVideoElement(VideoElement(applicationContext, participant, callUiProperties))
                    })
                }
            }, removed@{ personId: String ->
                callUIElement?.let {
                    it.post(Runnable { it.removeVideoElementByPersonId(personId) })
                }
            })
        // Stored in resources so that clear disposes it; an error is logged and ends the
        // subscription.
        resources.add(remoteCallParticipants.subscribe(subscriber::accept,
            { e -> Logger.e(LOG_TAG, "Error mananging remote call participants") }))
    }
}
