/*
 * Backs a chat list screen: the UI writes the search text and selected kind into query and tab,
 * and chats recombines them with the DAO's stats stream whenever any of the three changes. Short
 * user-facing notices from contact import, manual adds and permission refusal all flow through one
 * messages stream. A repository cleanup is started once, when the model is created.
 */
package com.brivatia.meido.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivatia.meido.core.ChatResolver
import com.brivatia.meido.core.ContactsImporter
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatWithStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatsViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = MeidoRepository.get(app)
    private val dao = repo.db.chatDao()

    /**
     * Public and mutable so the screen can write to it directly; each new value re-runs the filter
     * below.
     */
    val query = MutableStateFlow("")
    val tab = MutableStateFlow(ChatKind.PRIVATE)

    // Chats of the selected tab, matched by name or, failing that, by the query's digits in the phone number
    val chats: StateFlow<List<ChatWithStats>?> = combine(
        dao.observeWithStats(), query, tab
    ) { list, q, kind ->
        val needle = q.trim()
        // Example: the query "0812-3" keeps chats whose number contains "628123", while "budi"
        // keeps chats whose name contains it, in any case.
        list.filter { it.chat.kind == kind }
            .filter {
                // A blank query keeps every chat; a query without digits is matched against the
                // number as typed. A leading 0 becomes 62, as numbers are stored.
                if (needle.isEmpty()) true
                else it.chat.displayName.contains(needle, ignoreCase = true) ||
                        (it.chat.phoneNumber != null && it.chat.phoneNumber.contains(
                            needle.filter { ch -> ch.isDigit() }
                                .let { d -> if (d.startsWith("0")) "62" + d.drop(1) else d }.ifEmpty { needle }))
            }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * With no replay, a notice sent while nothing collects is dropped; the extra buffer lets
     * tryEmit succeed while up to four notices wait for a slow collector.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages

    init {
        // Cleanup errors are swallowed so they cannot crash the model at startup.
        viewModelScope.launch(Dispatchers.IO) { runCatching { repo.maybeCleanup() } }
    }

    fun importContacts() {
        viewModelScope.launch {
            // The importer runs on the IO dispatcher; its count or its exception becomes a single
            // notice.
            val result = runCatching {
                withContext(Dispatchers.IO) { ContactsImporter.import(getApplication(), dao) }
            }
            val msg = result.fold(
                onSuccess = {
                    if (it == 0) "Meido-chan tidak menemukan kontak berakun WhatsApp"
                    else "Beres! $it kontak sudah Meido-chan catat"
                },
                onFailure = { "Impor kontak gagal: ${it.message}" }
            )
            _messages.emit(msg)
        }
    }

    fun permissionDenied() {
        // tryEmit does not suspend, so this can be called from a plain permission callback.
        _messages.tryEmit("Izin kontak ditolak. Bisa diizinkan lewat Pengaturan → Info aplikasi.")
    }

    fun addManual(name: String, kind: ChatKind, packageName: String, number: String) {
        viewModelScope.launch {
            // Normalised as in the search, so "0812-345" becomes "62812345".
            val digits = number.filter { it.isDigit() }
                .let { if (it.startsWith("0")) "62" + it.drop(1) else it }
            val jid = if (kind == ChatKind.PRIVATE && digits.length >= 7) "$digits@s.whatsapp.net" else null
            val key = jid?.let { ChatResolver.jidKey(packageName, it) }
                ?: ChatResolver.nameKey(packageName, kind, name)
            val chat = Chat(
                chatKey = key,
                packageName = packageName,
                displayName = name.trim(),
                kind = kind,
                jid = jid,
                phoneNumber = digits.ifEmpty { null },
                source = "manual",
                createdAt = System.currentTimeMillis(),
            )
            // A positive id is reported as a new chat; any other value is reported as an existing
            // one.
            val id = dao.insert(chat)
            _messages.emit(
                if (id > 0) "Chat \"${chat.displayName}\" sudah ditambahkan, Goshujin-sama"
                else "Chat itu sudah ada kok, Goshujin-sama",
            )
        }
    }
}
