/*
 * Renders a toolbar-style back icon button that calls the supplied onBack on tap, using the
 * auto-mirrored arrow so it flips in right-to-left layouts.
 */
package com.brivatia.meido.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Kembali"
        )
    }
}
}
