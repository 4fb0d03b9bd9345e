/*
 * Shows the raw Notification.extras text under a title, with a filter chip that toggles line
 * wrapping. The wrap flag is a MutableState supplied by the caller and shared with RawExtrasText,
 * which reads it.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RawExtrasItem(rawPretty: String, wrapRaw: MutableState<Boolean>) {
    SectionTitle("Extras mentah (Notification.extras)")
    FilterChip(
        selected = wrapRaw.value,
        onClick = { wrapRaw.value = !wrapRaw.value },
        label = { Text("Bungkus baris") }
    )
    Spacer(Modifier.height(4.dp))
    // SelectionContainer lets the user select and copy the raw text.
    SelectionContainer {
        RawExtrasText(rawPretty, wrapRaw)
    }
}
