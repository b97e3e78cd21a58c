/*
 * Turns push payload maps into Notification objects for the SDK's notification API.
 * onNotificationReceived accepts only maps carrying both version and encryptedData;
 * parseNotification then either decrypts encryptedData with the stored shared secret and reads the
 * result as a string map, or, for a missing or "1."-prefixed version, uses the map as is. Both
 * paths end in ralderelNotificationFrom, which picks title, body, sound and channel and resolves
 * the icon.
 */
package com.ralderel.sdk.core.internal.notification

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralderel.sdk.core.errortype.RalderelClientErrorType
import com.ralderel.sdk.core.internal.observable.ApiObservable
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage
import com.ralderel.sdk.core.internal.visitor.TAG
import com.ralderel.sdk.core.notification.RalderelNotification
import com.ralderel.sdk.core.notification.RalderelNotificationApi
import com.ralderel.sdk.core.observable.ErrorData

import kotlin.jvm.JvmStatic

internal object RalderelNotificationHelper {

  const val KEY_VERSION = "version"
  const val KEY_ENCRYPTED_DATA = "encryptedData"

  @JvmStatic
  fun ralderelNotificationFrom(data: Map<String, String>?, context: Context): Notification {
    // A null map still yields a Notification, with only the icon set and empty data.
    if (data == null) {
      Logger.d("RalderelNotificationHelper", "null data to parse notification")
      return Notification(null, null, getNotificationIcon(context), null, null, HashMap<String, String>())
    }
    val title = data[Notification.KEY_TITLE]
    // A text entry wins over a body entry; with neither the body is null.
    val messageBody = if (data[Notification.KEY_TEXT] != null) data[Notification.KEY_TEXT] else data[Notification.KEY_BODY]
    val sound = data[Notification.KEY_ANDROID_SOUND]
    val icon = getNotificationIcon(context)
    val channelId = data[Notification.KEY_CHANNEL_ID]
    return Notification(title, messageBody, icon, sound, channelId, data)
  }

  @JvmStatic
  fun getNotificationIcon(context: Context): Int {
    // The application icon is the fallback when there is no manifest meta-data or no default-icon
    // entry, since getInt returns it as the default.
    var iconResId = context.applicationInfo.icon

    val applicationInfo = try {
      context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA
      )
    } catch (e: PackageManager.NameNotFoundException) {
      null
    }

    // metaData is null when the manifest declares no meta-data
    if (applicationInfo != null && applicationInfo.metaData != null) {
      iconResId = applicationInfo.metaData.getInt(
        "com.google.firebase.messaging.default_notification_icon",
        iconResId
      )
    }

    return iconResId
  }

  @JvmStatic
  fun convertExtrasToNotificationData(extras: Bundle): Map<String, String> {
    val pushData = HashMap<String, String>()
    for (key in extras.keySet()) {
      // Null values are dropped and the rest stringified, so an Int 5 becomes "5".
      val value = extras[key]
      if (value != null) {
        pushData[key] = value.toString()
      }
    }
    return pushData
  }

  @JvmStatic
  private fun parseNotification(context: Context, data: Map<String, String>): Notification? {
    // Version "2" takes the encrypted branch; "1.4" or no version falls through to the plaintext
    // build below.
    if (data[KEY_VERSION] != null && !data[KEY_VERSION]!!.startsWith("1.")) {
      // data is encrypted
      val encryptedData = data[KEY_ENCRYPTED_DATA] ?: return null
      val sharedSecret = getSharedSecret(context)
      if (sharedSecret == null) {
        Logger.e(TAG, "The shared Secret is missing, can't show push notification")
        return null
      }

      val jsonString = CypherUtil.decrypt(encryptedData, sharedSecret)
      if (jsonString.isNullOrEmpty()) {
        Logger.e(TAG, "decrypted data is invalid, can't show push notification")
        return null
      }

      // Logs the received map, not the decrypted one; reduce never sees an empty map here because
      // the version entry is present.
      Logger.d(
        TAG,
        "onMessageReceived push: {${data.entries
          .map { "\"${it.key}\": \"${it.value}\"" }
          .reduce { one, other -> "$one,$other" }
        }}"
      )

      var notification: Notification? = null
      val gson = Gson()
      try {
        // Any parse failure is reported on the ApiObservable error stream as INTERNAL and yields
        // null; decrypted text "null" gives a null map, which builds the empty notification.
        val decryptedData = gson.fromJson<Map<String, String>>(jsonString, object : TypeToken<Map<String, String>>() {}.type)
        notification = ralderelNotificationFrom(decryptedData, context)
      } catch (e: Exception) {
        Logger.e(TAG, "Couldn't not show notification: ${e.message}")
        ApiObservable.onError().onNext(ErrorData(RalderelClientErrorType.INTERNAL, e.message))
      }
      return notification
    }

    return ralderelNotificationFrom(data, context)
  }

  @JvmStatic
  private fun getSharedSecret(context: Context): String? {
    // The secret is read on every call under NotificationConstants.ralderelSharedKey, which is
    // mutable, so changing it changes the lookup.
    val storage = SharedPreferencesStorage(context)
    return storage.get(NotificationConstants.ralderelSharedKey)
  }

  // ---------------------------------------------------------------- //
  // --------------------------- extensions ------------------------- //
  // ---------------------------------------------------------------- //
  @JvmStatic
  fun Map<String, String>.onNotificationReceived(context: Context, ralderelNotificationApi: RalderelNotificationApi): Boolean {
    // The encrypted check runs first, so a "1."-prefixed payload that also has encryptedData is
    // still handed to parseNotification, which then builds it from the raw map.
    if (this[KEY_VERSION] != null && this[KEY_ENCRYPTED_DATA] != null) {
      // A null parse result returns false before the API is called; otherwise the API's own answer
      // is returned.
      return ralderelNotificationApi.onMessageReceived(
        parseNotification(context, this.toMutableMap()) ?: return false,
        context
      )
    } else if (this[KEY_VERSION] != null && this[KEY_VERSION]!!.startsWith("1.")) {
      Logger.d("RalderelNotificationHelper:", "Incompatible data received. Ignoring notification.")
    }
    return false
  }

  @JvmStatic
  fun getNotification(context: Context, pushData: Map<String, String>): RalderelNotification? {
    // No filtering here: a map without version is built directly as plaintext.
    return parseNotification(context, pushData)
  }
}
