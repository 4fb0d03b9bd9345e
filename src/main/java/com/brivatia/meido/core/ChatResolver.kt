package com.brivatia.meido.core

import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatDao
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.NotificationLog

/**
 * Chat-identity logic: the rules that decide which conversation a
 * notification belongs to.
 */
object ChatResolver {

    private val JID_REGEX =
        Regex("""[0-9A-Za-z.\-]+@(s\.whatsapp\.net|g\.us|c\.us|lid|broadcast|newsletter)""")
    // Titles may carry a count suffix like "Chat Name (3 messages)"; the
    // wording varies, so the whole " (3 messages)" part is stripped.
    private val COUNT_SUFFIX = Regex("""\s*\(\d+\s+[^()]+\)\s*$""")
    // Categories that count as conversations when the notification has no
    // messaging style.
    private val CHAT_CATEGORIES = setOf("msg", "call", "missed_call")
    /**
     * An optional "+" then at least seven digits, spaces, hyphens or parentheses, so "+62
     * 812-3456" counts as a phone number.
     */
    private val PHONE_LIKE = Regex("""^\+?[\d\s\-()]{7,}$""")

    /** First WhatsApp-style JID found in any of the given strings. */
    fun findJid(vararg candidates: String?): String? {
        for (candidate in candidates) {
            // Null candidates are skipped, and the first match in argument order wins, so
            // shortcutId takes precedence over tag.
            JID_REGEX.find(candidate ?: continue)?.value?.let { return it }
        }
        return null
    }

    /** 1:1 JIDs carry the phone number: "15550100@s.whatsapp.net". */
    fun phoneFromJid(jid: String?): String? {
        if (jid == null) return null
        // Only one-to-one domains carry a number; group, lid, broadcast and newsletter JIDs give
        // null.
        if (!jid.endsWith("@s.whatsapp.net") && !jid.endsWith("@c.us")) return null
        val local = jid.substringBefore("@")
        return local.takeIf { it.all(Char::isDigit) }
    }

    fun isPhoneLike(name: String): Boolean = name.trim().matches(PHONE_LIKE)

    /** Conversation title with the unread-count suffix removed; null when
     *  there is nothing usable. */
    fun chatName(log: NotificationLog, isGroup: Boolean): String? {
        // The conversation title is preferred; the plain notification title is
        // the fallback.
        val raw = log.conversationTitle ?: log.title ?: return null
        // "Family (3 messages)" becomes "Family"; a title that is empty after stripping gives
        // null, and resolve then creates no chat.
        return raw.replace(COUNT_SUFFIX, "").trim().takeIf { it.isNotEmpty() }
    }

    /**
     * The name is trimmed and lowercased, so "Alice" and " alice" share "pkg|p:name:alice"; the
     * g/p marker keeps a group and a person with the same name apart.
     */
    fun nameKey(pkg: String, kind: ChatKind, name: String): String =
        "$pkg|${if (kind == ChatKind.GROUP) "g" else "p"}:name:${name.trim().lowercase()}"

    /**
     * Carries no kind marker because the JID domain already separates groups from people.
     */
    fun jidKey(pkg: String, jid: String): String = "$pkg|jid:$jid"

    /**
     * The chat this notification belongs to. Lookup order: the most specific
     * identity (JID) first, so a renamed contact still resolves to the same
     * chat; the name fallback covers apps that expose no JID.
     */
    suspend fun resolve(dao: ChatDao, log: NotificationLog, now: Long): Chat? {
        // Group summaries only bundle other notifications and are not conversations themselves.
        if (log.isGroupSummary) return null
        // Only real conversation notifications create a chat.
        if (!log.hasMessagingStyle && log.category !in CHAT_CATEGORIES) return null

        val jid = findJid(log.shortcutId, log.tag)
        val isGroup = log.isGroupConversation == true || jid?.endsWith("@g.us") == true
        val kind = if (isGroup) ChatKind.GROUP else ChatKind.PRIVATE
        val name = chatName(log, isGroup) ?: return null

        // A JID hit wins regardless of the current name, so a renamed contact stays on one row.
        jid?.let { dao.getByKey(jidKey(log.packageName, it))?.let { hit -> return hit } }

        dao.getByKey(nameKey(log.packageName, kind, name))?.let { hit ->
            // A chat first created name-only gets the JID merged into the
            // existing row, so renaming the contact never splits the history.
            if (jid != null) {
                // Never erase phone data that is already known.
                val merged = hit.copy(
                    chatKey = jidKey(log.packageName, jid),
                    jid = jid,
                    phoneNumber = hit.phoneNumber ?: phoneFromJid(jid),
                )
                // If the merge update throws, the unmerged row is still returned so this
                // notification resolves.
                try { dao.update(merged) } catch (e: Throwable) { return hit }
                return merged
            }
            return hit
        }

        // One private conversation has one name. A notification whose tag
        // carries no JID must not split a chat whose history already exists
        // under a JID key - reuse the existing private row.
        if (kind == ChatKind.PRIVATE) {
            // Groups are not matched by name alone; only private chats reuse a row found this way.
            dao.findPrivateByName(log.packageName, name)?.let { return it }
        }

        val chat = Chat(
            chatKey = jid?.let { jidKey(log.packageName, it) } ?: nameKey(log.packageName, kind, name),
            packageName = log.packageName,
            displayName = name,
            kind = kind,
            jid = jid,
            phoneNumber = phoneFromJid(jid) ?: if (kind == ChatKind.PRIVATE && isPhoneLike(name)) name else null,
            source = "notification",
            createdAt = now,
        )
        // When the insert yields no id the row already exists; re-read so both
        // paths land on the same row.
        val id = dao.insert(chat)
        // The re-read can still return null if no row exists under that key.
        return if (id > 0) chat.copy(id = id) else dao.getByKey(chat.chatKey)
    }
}
