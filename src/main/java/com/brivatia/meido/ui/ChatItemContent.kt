/*
 * Draws one chat list entry: the item at the index becomes a ChatRow whose callback passes that
 * item to onOpen, then a divider follows.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.brivatia.meido.data.ChatWithStats

class ChatItemContent(private val items: List<ChatWithStats>, private val onOpen: (ChatWithStats) -> Unit){
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int){
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        items[index].let { stats ->
            ChatRow(stats, { onOpen(stats) })
            HorizontalDivider()
        }
    }
}
