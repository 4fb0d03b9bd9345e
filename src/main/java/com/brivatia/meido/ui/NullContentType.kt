/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.brivatia.meido.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
