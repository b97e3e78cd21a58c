/*
 * Shows one incoming call as a foreground notification and keeps the service alive until that
 * call's id is published on the shared subject. onStartCommand reads a JSON payload from the start
 * intent, decodes it into incomingCallNotification and builds the notification through
 * CallNotificationHelper. It then checks the active notifications for the same id, calls
 * startForeground, and subscribes to stopServiceObserver. onDestroy disposes that subscription.
 */
package com.ralderel.sdk.core.internal.notification.call

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.service.notification.StatusBarNotification
import com.google.gson.Gson
import com.ralderel.sdk.core.internal.notification.IncomingCallNotification
import com.ralderel.sdk.core.internal.utils.Logger
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Foreground service that shows the incoming-call notification for one call and stops when
 * its call id is emitted on stopServiceObserver.
 */
internal class IncomingCallService : Service() {

    companion object {
        @JvmField
        var NOTIFICATION = "notification"
        const val INCOMING_CALL_SERVICE_ID = 789
        /**
         * Shared by all instances. An emitted call id stops a running service that rings for that
         * call.
         */
        val stopServiceObserver: PublishSubject<String> = PublishSubject.create()
    }

    private var onCallStop: Disposable? = null
    private var incomingCallNotification: IncomingCallNotification? = null


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = intent?.extras?.getString(NOTIFICATION)

        // With no payload there is nothing to show, so the service stops itself and asks not to be
        // restarted.
        if (notification == null) {
            Logger.e("IncomingCallService", "No notification provided to service, intent extras are null")
            stopSelf()
            return START_NOT_STICKY
        }

        incomingCallNotification = Gson().fromJson(notification, IncomingCallNotification::class.java)

        val foregroundNotification = CallNotificationHelper.createCustomNotificationForCall(applicationContext, incomingCallNotification!!)

        // Deriving the id from callId.hashCode() gives repeated starts for one call the same id,
        // which the active-notification check below relies on.
        val notificationId: Int = incomingCallNotification!!.callId.hashCode()
        if (serviceRunningForSameCallId(notificationId))
            return START_NOT_STICKY

        startForeground(notificationId, foregroundNotification)

        // Subscribes at most once per instance. The lambda reads the field at emission time, so
        // after a later start it compares against the newest call id.
        if (onCallStop == null || onCallStop?.isDisposed == true) {
            onCallStop = stopServiceObserver.subscribe({ if (it == incomingCallNotification?.callId) stopSelf() })
        }
        return START_NOT_STICKY
    }


    /**
     * Scans the notifications this app currently has posted and stops at the first one whose id
     * matches.
     */
    private fun serviceRunningForSameCallId(notificationId: Int): Boolean {
        var running = false
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val activeNotifications: Array<StatusBarNotification> = notificationManager.activeNotifications
        for (activeNotification: StatusBarNotification in activeNotifications) {
            if (activeNotification.id == notificationId) {
                running = true
                break
            }
        }
        return running
    }


    /**
     * Disposing releases the shared static subject's reference to this destroyed service instance.
     */
    override fun onDestroy() {
        onCallStop?.dispose()
        onCallStop = null
        super.onDestroy()
    }
}
