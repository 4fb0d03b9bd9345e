/*
 * Maps a list index to the key computed for that item.
 */
package com.brivatia.meido.ui

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.key(items[index])
    }
}
