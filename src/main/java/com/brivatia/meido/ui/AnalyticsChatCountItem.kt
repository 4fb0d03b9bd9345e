/*
 * Draws one bar row per chat count in a lazy list, scaled against max; tapping a row passes its
 * count to onOpenChat.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.brivatia.meido.core.ChatCount
import com.brivatia.meido.data.ChatKind

internal class AnalyticsChatCountItem(
    private val items: List<ChatCount>,
    private val max: Int,
    private val onOpenChat: (ChatCount) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Group chats get an icon prefix; other kinds show the name alone.
        val label = (if (c.chat.kind == ChatKind.GROUP) "👥 " else "") + c.chat.displayName
        // Remembered per callback and item, so recomposition reuses the click object until either
        // changes.
        val open = remember(onOpenChat, c) { ChatCountOpen(onOpenChat, c) }
        BarRow(label, c.count, max, Modifier.clickable(onClick = open))
    }
}

/** Opens the chat of one bar. */
internal class ChatCountOpen(private val onOpenChat: (ChatCount) -> Unit, private val c: ChatCount) : () -> Unit {
    override fun invoke() = onOpenChat(c)
}
