/*
 * Holds one layout row: its tiles' aspect ratios, plus the row's width and height.
 */
package com.ralderel.sdk.core.internal.call.ui

internal class VideoLayoutRow {
    val ratios: ArrayList<Float> = ArrayList()
    var width = 0F
    var height = 0F
}
