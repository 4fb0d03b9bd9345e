package com.brivatia.meido.data

/** Per-chat message count since an arbitrary time. */
data class ChatCountSince(
    val chatId: Long,
    val chatName: String,
    val count: Int,
)
