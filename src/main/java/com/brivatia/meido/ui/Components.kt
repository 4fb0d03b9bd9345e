/*
 * Compact Compose pieces for showing labelled data in the current MaterialTheme: tinted chips, a
 * wrapping row of them, aligned label/value lines and section headings. None keeps state; each
 * reads only its arguments and the theme.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Chip label kecil; warna primaryContainer bila disorot. */
@Composable
fun Badge(text: String, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = if (highlighted) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Baris badge (hanya ditampilkan bila ada). */
@Composable
fun BadgeRow(items: List<Pair<String, Boolean>>) {
    // An empty list emits nothing, so the caller's layout gets no FlowRow and no stray spacing.
    if (items.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each pair is split into label text and highlight flag, e.g. ("VIP", true) gives a
        // primaryContainer chip.
        items.forEach { (text, hi) -> Badge(text, highlighted = hi) }
    }
}

/** Baris key-value; nilai null ditampilkan sebagai tanda pisah. */
@Composable
fun FieldRow(label: String, value: Any?) {
    Row(modifier = Modifier.padding(vertical = 2.dp)) {
        // The fixed 140 dp width lines values up in one column across stacked FieldRows.
        Text(
            label,
            modifier = Modifier.width(140.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Any non-null value prints through toString(); only null becomes the dash.
        Text(
            value?.toString() ?: "—",
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
}

/** Judul seksi kecil. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // Padding is chained after the caller's modifier, so a background passed in also covers the
    // padded area.
    Text(
        text,
        modifier = modifier.padding(top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}
