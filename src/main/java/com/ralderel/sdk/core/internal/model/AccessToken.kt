/*
 * The JsonWebToken subtype holds the raw token string in value.
 */
package com.ralderel.sdk.core.internal.model

sealed class AccessToken(val value: String) {
  class JsonWebToken(value: String) : AccessToken(value)
}
