/*
 * Renders the chat's display name on a single line, ellipsized when too long, or the fallback
 * "Chat" while chat is null.
 */
package com.brivatia.meido.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.brivatia.meido.data.Chat

internal class ChatTitle(private val chat: Chat?) {
    @Composable
    operator fun invoke() {
    Text(
        text = chat?.displayName ?: "Chat",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
}
