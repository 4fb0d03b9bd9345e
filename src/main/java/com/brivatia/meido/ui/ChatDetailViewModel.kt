/*
 * Exposes one chat row, its latest 200 messages and its message count as state flows keyed by the
 * saved id, and writes setting changes by re-reading the row and updating a modified copy.
 */
package com.brivatia.meido.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatMode
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatDetailViewModel(app: Application, handle: SavedStateHandle) : AndroidViewModel(app) {
    private val repo = MeidoRepository.get(app)
    private val dao = repo.db.chatDao()

    /**
     * The id may arrive as any numeric type, so it is cast to Number before conversion; a missing
     * id throws at construction.
     */
    val chatId: Long = (checkNotNull(handle.get<Any>("id")) as Number).toLong()

    // null until the first emission; afterwards wraps the (possibly missing) chat
    val chat = dao.observeById(chatId)
        .map { Loaded(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val recent = repo.db.chatMessageDao().observeRecent(chatId, 200)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val count = repo.db.chatMessageDao().observeCount(chatId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * If the chat row no longer exists, the edit is silently skipped.
     */
    private fun edit(block: (Chat) -> Chat) {
        viewModelScope.launch {
            val c = dao.getById(chatId) ?: return@launch
            dao.update(block(c))
        }
    }

    fun setMode(mode: ChatMode) = edit { it.copy(mode = mode) }
    fun setVip(v: Boolean) = edit { it.copy(isVip = v) }
    fun setLogged(v: Boolean) = edit { it.copy(isLogged = v) }
    fun setOffice(v: Boolean) = edit { it.copy(isOfficeContact = v) }
    fun setAnnounce(v: Boolean) = edit { it.copy(announce = v) }
    /**
     * Blank names leave the row unchanged; others are trimmed, so "  Team " is stored as "Team".
     */
    fun rename(name: String) = edit { if (name.isBlank()) it else it.copy(displayName = name.trim()) }

    fun deleteData() {
        viewModelScope.launch { repo.deleteChatData(chatId) }
    }

    fun deleteChat(onDone: () -> Unit) {
        viewModelScope.launch {
            repo.deleteChat(chatId)
            // Runs only after the repository delete completes.
            onDone()
        }
    }
}
