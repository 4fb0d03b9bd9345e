/*
 * Plain pair of a chat id and a timestamp, with no Room entity annotation.
 */
package com.brivatia.meido.data

data class MessageStat(
    val chatId: Long,
    val timestamp: Long,
)
