/*
 * Adds an edit icon button to a row; tapping it only sets the shared renaming flag to true, and
 * nothing in this code sets the flag back.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.brivatia.meido.data.Chat

internal class RenameButton(private val chat: Chat?, private val renaming: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
    // With no chat there is nothing to rename, so the button is left out entirely.
    if (chat != null) {
        IconButton(onClick = remember(renaming) { { renaming.value = true } }) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Nama tampilan"
            )
        }
    }
}
}
