package com.brivatia.meido.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** One message captured from a chat's notification history. */
@Entity(
    tableName = "messages",
    foreignKeys = [ForeignKey(
        entity = Chat::class,
        parentColumns = ["id"],
        childColumns = ["chatId"],
        onDelete = ForeignKey.CASCADE,
    )],
    // Unique per chat, so re-posted messages are de-duped.
    indices = [Index(value = ["chatId", "fingerprint"], unique = true), Index("timestamp")],
)
/**
 * A second insert with the same chatId and fingerprint is dropped by ChatMessageDao.insert, which
 * keeps the first row. The timestamp index serves the since and cutoff range queries. Deleting the
 * parent chat deletes its messages.
 */
data class ChatMessage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val chatId: Long,

    /** Sender as shown in the group. */
    val senderName: String?,

    /** Raw WhatsApp sender id ("…@s.whatsapp.net") so a known contact can be matched exactly. */
    val senderKey: String?,

    /** Message text, if any. */
    val text: String?,

    /** When the message was sent, as reported by the notification. */
    val timestamp: Long,

    /** First shared media attached to the message, if any. */
    val mimeType: String?,
    val dataUri: String?,

    /** True when posted by the owner's own account. */
    val isFromSelf: Boolean,

    /** When we received it. */
    val receivedAt: Long,

    /** The de-dupe key. */
    val fingerprint: String,
)
