/*
 * Insertion-ordered string set capped at 1,000 entries, dropping the oldest.
 */
package com.brivatia.meido.core

internal class RecentFingerprints : LinkedHashSet<String>() {
    fun addBounded(value: String): Boolean {
        val added = add(value)
        if (size > 1_000) remove(first())
        return added
    }
}
