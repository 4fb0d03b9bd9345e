/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.brivatia.meido.ui

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
