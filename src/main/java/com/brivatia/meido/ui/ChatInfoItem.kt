/*
 * Shows ChatInfo for a non-null chat; reading count.value during composition makes the item
 * recompose whenever the count changes.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.brivatia.meido.data.Chat

internal class ChatInfoItem(private val chat: Chat?, private val count: State<Int>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        chat?.let { ChatInfo(it, count.value) }
    }
}
