/*
 * Displays the raw extras string in monospace, either wrapped to the available width or on
 * unwrapped lines that scroll horizontally, depending on the wrap state.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

@Composable
internal fun RawExtrasText(rawPretty: String, wrapRaw: MutableState<Boolean>) {
    // The scroll state is remembered only inside the unwrapped branch, so switching to wrapped and
    // back starts the scroll position over.
    val rawModifier = if (wrapRaw.value) {
        Modifier.fillMaxWidth()
    } else {
        Modifier.horizontalScroll(rememberScrollState())
    }
    Text(
        rawPretty,
        modifier = rawModifier,
        softWrap = wrapRaw.value,
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
    )
}
