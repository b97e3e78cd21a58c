/*
 * Decrypts AES-GCM messages whose first 16 bytes are the IV, using a key made from the shared
 * secret's UTF-8 bytes.
 */
package com.ralderel.sdk.core.internal.notification

import java.nio.charset.Charset
import java.security.spec.AlgorithmParameterSpec

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESWithStaticKeyAndRandomIV(sharedSecret: String) {

  private val IV_LEN = 16
  private val secretKeySpec: SecretKeySpec

  init {
    // The secret's byte length must be 16, 24 or 32, or cipher.init in decrypt throws.
    secretKeySpec = buildSecretKey(sharedSecret.toByteArray(Charset.forName("UTF-8")))
  }

  private fun buildSecretKey(encryptionKey: ByteArray): SecretKeySpec {
    return SecretKeySpec(encryptionKey, "AES")
  }

  @Throws(Exception::class)
  fun decrypt(cipherMessage: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val spec: AlgorithmParameterSpec = GCMParameterSpec(128, cipherMessage, 0, IV_LEN)
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, spec)
    // A 60-byte message gives 44 input bytes including the 16-byte tag, so 28 plaintext bytes; a
    // tag mismatch throws.
    return cipher.doFinal(cipherMessage, IV_LEN, cipherMessage.size - IV_LEN)
  }
}
