package com.brivatia.meido.core

import com.brivatia.meido.data.Chat

/**
 * Equality covers all five fields, including chat and action.
 */
data class Suggestion(
    val id: String,
    val chat: Chat,
    /** Text shown for the suggestion. */
    val message: String,
    /** Button label. */
    val actionLabel: String,
    val action: SuggestionAction,
)
