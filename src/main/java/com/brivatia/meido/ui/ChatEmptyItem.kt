/*
 * Fills a lazy list slot with a small hint for a chat that has no messages; the wording depends on
 * whether the chat is logged. NoMessagesHint is public and top-level, so it can be called outside
 * a lazy list too.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brivatia.meido.data.Chat

internal class ChatEmptyItem(private val chat: Chat) {
    @Composable
    operator fun LazyItemScope.invoke() {
        NoMessagesHint(chat)
    }
}

@Composable
fun NoMessagesHint(chat: Chat) {
    Text(
        text = if (chat.isLogged) "Belum ada pesan tercatat." else "Chat ini tidak dicatat.",
        style = MaterialTheme.typography.bodySmall,
    )
}
