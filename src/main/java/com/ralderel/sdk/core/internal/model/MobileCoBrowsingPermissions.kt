/*
 * Mutable pair of visual flags; noVisualsAllowed is true only when both are false.
 */
package com.ralderel.sdk.core.internal.model

class MobileCoBrowsingPermissions(
  var enableMobileCoBrowsingIndicatorButton: Boolean,
  var enableMobileCoBrowsingFrame: Boolean,
) {
  fun noVisualsAllowed(): Boolean = !this.enableMobileCoBrowsingFrame && !this.enableMobileCoBrowsingIndicatorButton
}
