/*
 * Compares each emitted list with the ids seen in the previous one, calling onCreate for every
 * newly appearing id and onRemove for every id that has disappeared. The map keeps only the last
 * list's ids, all reset to false between calls.
 */
package com.ralderel.sdk.core.internal.utils

import io.reactivex.rxjava3.functions.BiConsumer
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

class ObservableListSubscriber<T : Any, L: List<T>>(private val getId: Function<T, String>, private val onCreate: BiConsumer<L, T>, private val onRemove: Consumer<String>): Consumer<L> {

    private var itemIds = mutableMapOf<String, Boolean>()

    override fun accept(list: L) {
        val idList = list.map { getId.apply(it) }
        for (item in list) {
            val id = getId.apply(item)
            val itemWasNotPresent = itemIds.put(id, true) == null
            if (itemWasNotPresent) {
                onCreate.accept(list, item)
            }
        }
        for (id in itemIds.keys) {
            // Ids in the current list were just set to true, so only ids left over from the
            // previous list, still false, are reported as removed.
            val itemWasNotPresent = itemIds.put(id, false) != true
            if (itemWasNotPresent) {
                onRemove.accept(id)
            }
        }
        itemIds = itemIds.filter { idList.contains(it.key) }.toMutableMap()
    }
}
