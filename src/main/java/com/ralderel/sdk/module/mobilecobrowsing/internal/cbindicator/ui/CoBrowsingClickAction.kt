/*
 * A sealed click action type with a singleton StopCoBrowsing case.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.ui

internal sealed class CoBrowsingClickAction {
  object StopCoBrowsing : CoBrowsingClickAction()
}
