package com.brivatia.meido.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One captured notification, as the listener saw it. The *Json columns hold the parsed parts
 * (messages, actions, InboxStyle lines, raw extras) as JSON text.
 */
@Entity(tableName = "notification_log")
data class NotificationLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val postTime: Long,
    val receivedAt: Long,
    /** "posted" or "active_on_connect". */
    val source: String,
    val chatId: Long? = null,
    /** Equal for an identical re-post of the same notification. */
    val contentHash: String,
    val packageName: String,
    val notificationKey: String,
    val notificationId: Int,
    val tag: String?,
    val groupKey: String?,
    val isGroupSummary: Boolean,
    val category: String?,
    val channelId: String?,
    val shortcutId: String?,
    val sortKey: String?,
    val flags: Int,
    val title: String?,
    val text: String?,
    val bigText: String?,
    val subText: String?,
    val conversationTitle: String?,
    /** Null when the notification does not say. */
    val isGroupConversation: Boolean?,
    val selfDisplayName: String?,
    val textLinesJson: String,
    val hasMessagingStyle: Boolean,
    val messageCount: Int,
    val messagesJson: String,
    val historicMessageCount: Int,
    val historicMessagesJson: String,
    val hasImage: Boolean,
    val hasLargeIcon: Boolean,
    val hasBigPicture: Boolean,
    val hasImageMessage: Boolean,
    val actionsJson: String,
    val actionCount: Int,
    val hasReplyAction: Boolean,
    val rawExtrasJson: String,
)
