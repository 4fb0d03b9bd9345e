package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.MessageItem(m: JSONObject) {
    // Current messages use the same MessageCard as historic ones.
    MessageCard(m)
}
