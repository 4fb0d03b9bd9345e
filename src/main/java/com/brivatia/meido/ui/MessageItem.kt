/*
 * Gives two ways to fill a lazy list slot with a message: by index into a ChatMessage list,
 * rendered with the chat's kind, or directly from a JSONObject.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatMessage
import org.json.JSONObject

class MessageItem(private val items: List<ChatMessage>, private val chat: Chat) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val message = items[index]
        MessageRow(message, chat.kind)
    }
}

@Composable
internal fun LazyItemScope.MessageItem(m: JSONObject) {
    MessageCard(m)
}
