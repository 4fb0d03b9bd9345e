package com.brivatia.meido.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily

/**
 * A diagnostic line: [label], and when tapped open the app's stored preferences, one per line.
 * The open state is kept under [id].
 */
@Composable
fun PrefsDump(label: String, modifier: Modifier, id: String, initiallyExpanded: Boolean) {
    val context = LocalContext.current
    var expanded by rememberSaveable(key = id) { mutableStateOf(initiallyExpanded) }
    val style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace)
    Column(modifier.clickable { expanded = !expanded }) {
        Text((if (expanded) "▼ " else "▶ ") + label, style = style, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (expanded) {
            context.getSharedPreferences("meido_prefs", Context.MODE_PRIVATE).all.toSortedMap()
                .forEach { (k, v) -> Text("$k = $v", style = style) }
        }
    }
}
