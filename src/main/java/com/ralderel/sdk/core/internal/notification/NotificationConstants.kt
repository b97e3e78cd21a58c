package com.ralderel.sdk.core.internal.notification

object NotificationConstants {
  /**
   * Mutable globals. ralderelSharedKey is the storage key under which the shared secret is read.
   */
  var NOTIFICATION_REQUEST_CODE = 1777
  var ralderelSharedKey = "sharedKey"
  var notificationVersion = 2
}
