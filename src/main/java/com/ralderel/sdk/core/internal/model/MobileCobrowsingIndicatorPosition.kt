/*
 * Four screen-corner positions, listed clockwise from top left.
 */
package com.ralderel.sdk.core.internal.model

enum class MobileCobrowsingIndicatorPosition {
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_RIGHT,
  BOTTOM_LEFT,
}
