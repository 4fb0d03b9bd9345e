/*
 * Feeds the analytics screen by merging message stats, all chats, the selected range and the
 * dismissed suggestion ids into one computed result that is refreshed on every change. Setting
 * `range` from the UI is the only way to change the period, and it recomputes the result without
 * re-querying. `accept` applies a suggestion's action to its chat and then dismisses it, while
 * `dismiss` only records the dismissal.
 */
package com.brivatia.meido.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivatia.meido.core.Analytics
import com.brivatia.meido.core.AnalyticsRange
import com.brivatia.meido.core.AnalyticsResult
import com.brivatia.meido.core.MeidoPrefs
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.core.Suggestion
import com.brivatia.meido.core.SuggestionAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AnalyticsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = MeidoRepository.get(app)
    val range = MutableStateFlow(AnalyticsRange.WEEK)

    /**
     * Computed once, when the view model is created, and always from the MONTH start, so stats
     * cover that window whatever range is picked; the chosen range is applied only inside
     * `compute`.
     */
    private val since = Analytics.rangeStart(AnalyticsRange.MONTH, System.currentTimeMillis())
    /**
     * Starts as null until the first emission; `compute` runs on the Default dispatcher, and the
     * upstream flows stay collected for 5 seconds after the last subscriber leaves.
     */
    val result: StateFlow<AnalyticsResult?> = combine(
        repo.db.chatMessageDao().observeStatsSince(since),
        repo.db.chatDao().observeAll(),
        range,
        repo.prefs.observe(MeidoPrefs.KEY_DISMISSED) { s -> s.dismissedSuggestions },
    ) { stats, chats, r, dismissed -> Analytics.compute(stats, chats, r, dismissed) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun accept(s: Suggestion) {
        viewModelScope.launch {
            // Re-reads the chat so the change is applied to the current row; if the chat no longer
            // exists, nothing is updated and the suggestion stays undismissed.
            val chat = repo.db.chatDao().getById(s.chat.id) ?: return@launch
            val updated = when (val a = s.action) {
                is SuggestionAction.SetMode -> chat.copy(mode = a.mode)
                SuggestionAction.MarkOffice -> chat.copy(isOfficeContact = true)
                SuggestionAction.StopLogging -> chat.copy(isLogged = false)
            }
            repo.db.chatDao().update(updated)
            // Runs after the update, and because `result` observes the dismissed set, it
            // recomputes without this suggestion.
            repo.prefs.dismissSuggestion(s.id)
        }
    }

    fun dismiss(s: Suggestion) {
        repo.prefs.dismissSuggestion(s.id)
    }
}
