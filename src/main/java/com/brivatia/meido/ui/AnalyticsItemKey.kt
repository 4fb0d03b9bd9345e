/*
 * Maps a list index to the key computed from that item.
 */
package com.brivatia.meido.ui

internal class AnalyticsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
