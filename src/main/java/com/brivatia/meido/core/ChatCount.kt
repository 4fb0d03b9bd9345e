/*
 * Pairs a chat with its message count for the per-chat ranking.
 */
package com.brivatia.meido.core

import com.brivatia.meido.data.Chat

data class ChatCount(val chat: Chat, val count: Int)
