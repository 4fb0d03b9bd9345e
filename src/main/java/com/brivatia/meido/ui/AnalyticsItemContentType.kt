/*
 * Looks up the item at an index and returns contentType applied to it.
 */
package com.brivatia.meido.ui

internal class AnalyticsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
