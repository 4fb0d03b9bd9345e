package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brivatia.meido.data.Chat

internal class ChatSettingsItem(private val chat: Chat?, private val vm: ChatDetailViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // chat may be null; nothing is shown then.
        chat?.let { ChatSettings(it, vm) }
    }
}
