/*
 * Base64-decodes the text, decrypts it with the shared secret and returns UTF-8 text, or logs and
 * returns null on any exception.
 */
package com.ralderel.sdk.core.internal.notification

import com.ralderel.sdk.core.internal.utils.Logger

import java.nio.charset.Charset
import java.util.Base64

internal object CypherUtil {
  fun decrypt(text: String, sharedSecret: String): String? {
    try {
      val aes = AESWithStaticKeyAndRandomIV(sharedSecret)
      // Uses the basic Base64 alphabet, so URL-safe input fails here.
      val cipherMessage = Base64.getDecoder().decode(text.toByteArray(Charsets.UTF_8))
      return String(aes.decrypt(cipherMessage), Charset.forName("UTF-8"))
    } catch (e: Exception) {
      Logger.e("CypherUtil", "sharedSecret data is invalid, can't show push notification", e)
      return null
    }
  }
}
