/*
 * Pairs a tile's size and big flag with an id hashed from personId.
 */
package com.ralderel.sdk.core.internal.call.model

class VideoLayoutElement(val size: Size, var big: Boolean, personId: String) {

    val id: Int = personId.hashCode()
}
