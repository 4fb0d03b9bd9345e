/*
 * Adapts ChatDataSection to a lazy list item slot, passing the shared confirm state straight
 * through unchanged.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatDataItem(private val confirm: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ChatDataSection(confirm)()
    }
}
