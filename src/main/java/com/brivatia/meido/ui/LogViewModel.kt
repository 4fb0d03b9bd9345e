/*
 * Exposes the notification log table to the UI as live streams, runs delete and JSON export
 * actions, and reports their outcome as short status strings through messages. The logs and
 * summary properties each collect observeAll separately. Each stays active five seconds after its
 * last subscriber leaves and starts as null, so null means not yet loaded rather than empty.
 * Export reads three tables, builds the summary from the notifications, and writes one UTF-8 JSON
 * document to the chosen URI.
 */
package com.brivatia.meido.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.core.ResearchSummary
import com.brivatia.meido.data.NotificationLog
import com.brivatia.meido.export.JsonExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LogViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = MeidoRepository.get(app)
    private val dao = repo.db.notificationLogDao()

    val logs: StateFlow<List<NotificationLog>?> =
        dao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Ringkasan penelitian, di-hitung ulang setiap tabel berubah. Komputasinya
     * dijalankan di Dispatchers.Default.
     */
    val summary: StateFlow<List<ResearchSummary.Section>?> =
        dao.observeAll()
            .map { ResearchSummary.compute(it) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * With no replay, a message emitted while nobody collects is dropped. The four extra slots let
     * emit return without suspending while up to four messages wait for slow collectors.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages

    fun observe(id: Long): Flow<NotificationLog?> = dao.observeById(id)

    fun deleteAll() {
        viewModelScope.launch {
            dao.deleteAll()
            // The message is emitted only after deleteAll has finished.
            _messages.emit("Semua log notifikasi dihapus")
        }
    }

    /**
     * Mengekspor log notifikasi, chat, pesan chat, dan ringkasan penelitian
     * sebagai JSON ke [uri]. Semua kerjanya jalan di Dispatchers.IO; hasilnya
     * dilaporkan lewat [messages].
     */
    fun exportTo(uri: Uri) {
        viewModelScope.launch {
            // Any exception inside the block becomes a failure message instead of crashing,
            // including the error thrown when no output stream opens.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val notifications = dao.getAll()
                    val chats = repo.db.chatDao().getAll()
                    // This local messages shadows the messages property inside this block.
                    val messages = repo.db.chatMessageDao().getAll()
                    val summary = ResearchSummary.toJson(
                        ResearchSummary.compute(notifications)
                    )
                    val json = JsonExporter.export(notifications, chats, messages, summary)

                    // Mode "wt" truncates the target, so a shorter export leaves no stale bytes
                    // from an earlier file.
                    getApplication<Application>().contentResolver
                        .openOutputStream(uri, "wt")
                        ?.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                        ?: error("Tidak bisa membuka file tujuan")
                    // Only notifications are counted, so 120 rows reports "Ekspor selesai: 120
                    // notifikasi".
                    notifications.size
                }
            }
            _messages.emit(
                result.fold(
                    onSuccess = { "Ekspor selesai: $it notifikasi" },
                    onFailure = { "Ekspor gagal: ${it.message}" }
                )
            )
        }
    }
}
