package com.brivatia.meido.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A conversation the app knows about — a private 1:1 chat or a group.
 *
 * The user's routing intent lives on the chat itself as a single [mode]: either a one-on-one chat
 * or a group takes exactly one role — ignored, auto-busy, or office task.
 */
@Entity(
    tableName = "chats",
    indices = [Index(value = ["chatKey"], unique = true)],
)
/**
 * chatKey is unique, so inserting a second chat with an existing key is ignored (insert returns
 * -1) instead of merging; look it up with getByKey first. Leave id at 0 so Room assigns one on insert. A null
 * lastMessageAt makes the chat list fall back to createdAt for ordering.
 */
data class Chat(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    /** Stable identity, unique per chat. */
    val chatKey: String,

    /** Package the messages arrive from, e.g. "com.whatsapp.w4b". */
    val packageName: String,

    /** Group title, or the private-chat sender name. */
    val displayName: String,

    val kind: ChatKind,

    /** Raw WhatsApp conversation id (e.g. "…@s.whatsapp.net"). */
    val jid: String? = null,

    /** Raw phone number extracted from the JID; null while unknown. */
    val phoneNumber: String? = null,

    /** Linked contact id, if any. */
    val contactId: Long? = null,

    /** Where the chat was recorded from. */
    val source: String,

    /** The chat's status in one place. */
    val mode: ChatMode = ChatMode.IGNORE,

    val isVip: Boolean = false,

    /** Whether message history is stored for this chat. */
    val isLogged: Boolean = true,

    /** Marks the chat's person as a professional contact. */
    val isOfficeContact: Boolean = false,

    val announce: Boolean = false,

    val createdAt: Long,

    /** Timestamp of the most recent message we captured; used to sort the chat list. */
    val lastMessageAt: Long? = null,
)
