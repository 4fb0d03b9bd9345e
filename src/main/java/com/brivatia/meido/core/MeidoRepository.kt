/*
 * Turns each incoming status-bar notification into stored chat history, spoken announcements and
 * VIP alerts, all under one coroutine mutex so dedup checks and chat ids stay consistent across
 * concurrent calls. ingest parses the notification and resolves its chat. It logs the raw
 * notification, stores messages and bumps the chat's time. It then announces and alerts only for
 * messages that are neither already stored nor recently seen. Throttled retention cleanup runs at
 * the end of every ingest, and a single shared instance is built from the application context.
 */
package com.brivatia.meido.core

import android.content.Context
import android.service.notification.StatusBarNotification
import android.util.Log
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatMessage
import com.brivatia.meido.data.MeidoDatabase
import com.brivatia.meido.listener.NotificationParser
import com.brivatia.meido.listener.NotificationParser.ParsedMessage
import com.brivatia.meido.voice.MeidoVoice
import com.brivatia.meido.voice.VoiceLines
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Titik ingest tunggal untuk notifikasi: semua pemanggil melewati [ingest].
 * Lock supaya konkuren aman untuk dedup & chat.id.
 */
class MeidoRepository private constructor(private val context: Context) {

    val db = MeidoDatabase.get(context)
    val prefs = MeidoPrefs(context)
    private val mutex = Mutex()

    /** Sidik jari pesan yang baru diproses, supaya pesan yang sama tidak diumumkan dua kali. */
    private val recentFingerprints = RecentFingerprints()

    suspend fun ingest(sbn: StatusBarNotification, source: String) {
        mutex.withLock {
            val parsed = NotificationParser.parse(sbn, source)
            val now = System.currentTimeMillis()
            val notifDao = db.notificationLogDao()

            // chatId ditetapkan DULU, baru insert SEKALI.
            val chat = try {
                // If resolution throws, chat is null: the notification is still logged without a
                // chat id, and message handling stops at the early return below.
                ChatResolver.resolve(db.chatDao(), parsed.log, now)
            } catch (t: Throwable) {
                Log.e(TAG, "Gagal menentukan chat", t)
                null
            }
            // Chat yang tidak di-log tidak dicatat; replay dengan hash yang sama dilewati.
            if (chat == null || chat.isLogged) {
                // Skips the insert when the last stored hash for this notification key equals the
                // new one, so a repost with identical content adds no row.
                if (notifDao.lastHashForKey(parsed.log.notificationKey) != parsed.log.contentHash) {
                    notifDao.insert(parsed.log.copy(chatId = chat?.id))
                }
            }

            if (chat == null) return@withLock

            val fresh = mutableListOf<ParsedMessage>()
            var maxTs = 0L
            for (m in parsed.messages) {
                val identity = NotificationParser.sha1(
                    listOf(chat.chatKey, m.timestamp, m.senderName,
                           m.text, m.mimeType)
                        .joinToString("\u0001")
                )

                // Pesan dianggap baru bila insert berhasil (chat tidak di-log: selalu baru).
                val inserted = if (chat.isLogged) {
                    // Only a result greater than 0 counts as a newly stored row.
                    db.chatMessageDao().insert(
                        ChatMessage(
                            chatId = chat.id,
                            senderName = if (m.isFromSelf) null else m.senderName,
                            senderKey = m.senderKey,
                            text = m.text,
                            timestamp = m.timestamp,
                            mimeType = m.mimeType,
                            dataUri = m.dataUri,
                            isFromSelf = m.isFromSelf,
                            receivedAt = now,
                            fingerprint = identity,
                        )
                    ) > 0L
                } else {
                    true
                }
                // Selalu dicatat di cache, walau pesannya sudah ada.
                val firstSeen = recentFingerprints.addBounded(identity)
                // A message is fresh only when both the insert and the in-memory cache report it
                // as new; for unlogged chats the cache alone decides.
                if (!inserted || !firstSeen) continue

                fresh.add(m)
                maxTs = maxOf(maxTs, m.timestamp)
            }

            // maxTs stays 0 when nothing is fresh, and then the chat is touched only if the
            // notification carried no messages at all.
            if (maxTs > 0L) {
                db.chatDao().touch(chat.id, maxTs)
            } else if (parsed.messages.isEmpty()) {
                // Notifikasi tanpa pesan: tetap perbarui waktu chat.
                db.chatDao().touch(chat.id, parsed.log.postTime)
            }

            // Own messages are stored and move the chat's time, but are never announced or
            // alerted.
            val incoming = fresh.filter { !it.isFromSelf }

            announce(chat, incoming, source)

            if (chat.isVip && source == "posted" && incoming.isNotEmpty()) {
                val latest = incoming.maxBy { it.timestamp }
                // Example: three incoming messages whose newest text is "hi" give "hi  (+2 pesan
                // lain)"; a single media message gives its mime type in parentheses, or null if
                // that is absent too.
                val body = if (incoming.size > 1) {
                    "${latest.text ?: "(media)"}  (+${incoming.size - 1} pesan lain)"
                } else {
                    latest.text ?: latest.mimeType?.let { "($it)" }
                }
                VipAlerter.alert(context, chat, latest.senderName, body, sbn.notification.contentIntent)
            }

            maybeCleanup(now)
        }
    }

    private fun announce(chat: Chat, incoming: List<ParsedMessage>, source: String) {
        if (source != "posted" || incoming.isEmpty()) return
        // Announces only for VIP chats, chats flagged to announce, or logged chats when the
        // announce-all preference is on.
        if (!chat.isVip && !chat.announce && !(prefs.announceAll && chat.isLogged)) return
        val isGroup = chat.kind == ChatKind.GROUP
        // Three or more messages get a count summary; one or two are read as the newest message
        // only.
        val line = if (incoming.size > 2) {
            VoiceLines.manyMessages(chat.displayName, incoming.size, chat.isVip)
        } else {
            val latest = incoming.maxBy { it.timestamp }
            VoiceLines.newMessage(
                chat.displayName,
                latest.senderName,
                isGroup,
                latest.text ?: latest.mimeType?.let { "kiriman $it" },
                prefs.readContent,
                chat.isVip,
            )
        }
        MeidoVoice.announce(context, line, chat.isVip)
    }

    /** Cleanup log hanya dengan interval 6 jam, kecuali forced. */
    suspend fun maybeCleanup(now: Long = System.currentTimeMillis(), force: Boolean = false): Int {
        // Example: last cleanup at 10:00 and a call at 15:00 returns 0; from 16:00 on it runs. The
        // timestamp is saved before the retention check, so retention of zero or less still
        // restarts the interval.
        if (!force && now - prefs.lastCleanupAt < HOUR_MS * 6) return 0
        prefs.lastCleanupAt = now
        val days = prefs.retentionDays
        if (days <= 0) return 0
        val cutoff = now - days * 24 * HOUR_MS
        val messages = db.chatMessageDao().deleteOlderThan(cutoff)
        val notifications = db.notificationLogDao().deleteOlderThan(cutoff)
        // Combined count of rows deleted from both tables.
        return messages + notifications
    }

    suspend fun deleteChatData(chatId: Long) {
        db.chatMessageDao().deleteForChat(chatId)
        db.notificationLogDao().deleteForChat(chatId)
    }

    suspend fun deleteChat(chatId: Long) {
        deleteChatData(chatId)
        // Rows that reference the chat are removed before the chat itself.
        db.chatDao().delete(chatId)
    }

    suspend fun deleteEverything() {
        db.chatMessageDao().deleteAll()
        db.notificationLogDao().deleteAll()
        db.chatDao().deleteAll()
    }

    companion object {
        private const val TAG = "MeidoRepo"
        private const val HOUR_MS = 3_600_000L

        @Volatile private var instance: MeidoRepository? = null
        /**
         * The volatile read skips locking once an instance exists; the second check inside
         * synchronized keeps two racing callers from each building one.
         */
        fun get(context: Context): MeidoRepository = instance ?: synchronized(this) {
            instance ?: MeidoRepository(context.applicationContext).also { instance = it }
        }
    }
}
