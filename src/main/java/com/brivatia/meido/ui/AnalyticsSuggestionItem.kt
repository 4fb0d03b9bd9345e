/*
 * Draws one suggestion card per lazy-list index and wires its two actions to the view model: the
 * primary accepts that suggestion, the secondary dismisses it.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brivatia.meido.core.Suggestion

internal class AnalyticsSuggestionItem(
    private val items: List<Suggestion>,
    private val vm: AnalyticsViewModel,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Both click objects are remembered per view model and suggestion, so recomposition reuses
        // them until either changes.
        val onPrimary = remember(vm, s) { SuggestionPrimaryClick(vm, s) }
        val onSecondary = remember(vm, s) { SuggestionSecondaryClick(vm, s) }
        SuggestionCard(s, onPrimary, onSecondary)
    }
}

/** Accepts the suggestion. */
internal class SuggestionPrimaryClick(private val vm: AnalyticsViewModel, private val s: Suggestion) : () -> Unit {
    override fun invoke() = vm.accept(s)
}

/** Dismisses the suggestion. */
internal class SuggestionSecondaryClick(private val vm: AnalyticsViewModel, private val s: Suggestion) : () -> Unit {
    override fun invoke() = vm.dismiss(s)
}
