package com.brivatia.meido.data

import androidx.room.Embedded

/** A chat joined with how many messages it has. Built from a SQL
 *  count in [ChatDao.observeWithStats]. */
data class ChatWithStats(
    @Embedded val chat: Chat,
    val messageCount: Int,
)
