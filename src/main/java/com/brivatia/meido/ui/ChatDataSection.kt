/*
 * Shows a section title above two buttons side by side; each button only writes a marker string,
 * "data" or "chat", into the shared confirm state, and whoever reads that state performs the
 * action.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class ChatDataSection(private val confirm: MutableState<String>) {
    @Composable
    operator fun invoke() {
    SectionTitle("Data")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keyed on confirm so the lambda is rebuilt only when a different state object is passed
        // in.
        OutlinedButton(onClick = remember(confirm) { { confirm.value = "data" } }) {
            Text("Hapus pesan")
        }
        TextButton(onClick = remember(confirm) { { confirm.value = "chat" } }) {
            Text("Hapus chat", color = MaterialTheme.colorScheme.error)
        }
    }
}
}
