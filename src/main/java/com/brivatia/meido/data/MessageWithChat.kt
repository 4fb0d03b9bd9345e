/*
 * Holds a message's columns, flattened by Embedded, beside its chat's name and kind.
 */
package com.brivatia.meido.data

import androidx.room.Embedded

data class MessageWithChat(
    @Embedded val message: ChatMessage,
    val chatName: String,
    val chatKind: ChatKind,
)
