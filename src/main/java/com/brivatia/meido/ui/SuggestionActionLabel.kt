/*
 * Shows the suggestion's action label as plain text in a row; the row scope argument itself goes
 * unused.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brivatia.meido.core.Suggestion

internal class SuggestionActionLabel(private val s: Suggestion) {
    @Composable operator fun invoke(scope: RowScope) = Text(s.actionLabel)
}
