/*
 * Backs a settings screen by exposing the retention preference and storage counts as StateFlows
 * and running cleanup, suggestion reset and full deletion through the repository. Each action
 * reports its result as a one-off text on messages. Both StateFlows stop their upstream five
 * seconds after the last collector leaves.
 */
package com.brivatia.meido.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivatia.meido.core.MeidoPrefs
import com.brivatia.meido.core.MeidoRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Preferensi retensi data + info statistik singkat + aksi hapus-semua. Statistik dari sini cuma
 * VOLUME — nampilin "ada 12 chat tersimpan" bukan "isi chat-nya apa".
 */
class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = MeidoRepository.get(app)

    val retentionDays = repo.prefs.observe(MeidoPrefs.KEY_RETENTION) { it.retentionDays }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), repo.prefs.retentionDays)

    /**
     * Stays null until chats, message total and log count have each emitted once; chats is the
     * list size, so 12 stored chats give chats = 12.
     */
    val stats = combine(
        repo.db.chatDao().observeAll(),
        repo.db.chatMessageDao().observeTotal(),
        repo.db.notificationLogDao().observeCount(),
    ) { c, m, n -> StorageStats(c.size, m, n) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Four extra buffer slots let tryEmit succeed while a collector lags; with no collector and no
     * replay, texts are dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages

    fun setRetention(days: Int) {
        repo.prefs.setRetentionDays(days)
        // Runs after the write, so the message check in cleanupNow reads the new retention value.
        cleanupNow()
    }

    /** Bersihin data ke-purge sesuai retensi sekarang juga. */
    fun cleanupNow() {
        viewModelScope.launch {
            val removed = repo.maybeCleanup(force = true)
            _messages.emit(
                if (repo.prefs.retentionDays == 0) "Retensi: simpan selamanya"
                else "$removed data lama dihapus"
            )
        }
    }

    fun resetSuggestions() {
        repo.prefs.resetDismissedSuggestions()
        _messages.tryEmit("Saran yang pernah ditolak akan muncul lagi")
    }

    fun deleteEverything() {
        viewModelScope.launch {
            repo.deleteEverything()
            _messages.emit("Semua data sudah dihapus, Ef-sama")
        }
    }
}
