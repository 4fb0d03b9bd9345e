package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.MessagingStyleHeaderItem(messages: List<JSONObject>) {
    // The title carries the message count, and an empty list shows (0).
    SectionTitle("Pesan MessagingStyle (${messages.size})")
}
