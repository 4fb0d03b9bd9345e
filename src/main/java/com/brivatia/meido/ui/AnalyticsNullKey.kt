/*
 * Returns null for any item; its argument is ignored.
 */
package com.brivatia.meido.ui

internal class AnalyticsNullKey {
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
