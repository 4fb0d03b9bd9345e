package com.brivatia.meido.core

import com.brivatia.meido.data.ChatMode

/** Actions Meido-chan can perform when a suggestion is accepted. */
sealed class SuggestionAction {
    /**
     * Sealed, so a when over actions needs no else branch.
     */
    data class SetMode(val mode: ChatMode) : SuggestionAction()
    data object StopLogging : SuggestionAction()
    data object MarkOffice : SuggestionAction()
}
