/*
 * Lays out a NotificationLog as two titled groups of label-value rows: first a summary of the
 * captured content and flags, then the StatusBarNotification metadata. Every row is a FieldRow
 * call in a fixed order, so reordering the calls reorders the rows on screen.
 */
package com.brivatia.meido.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brivatia.meido.data.NotificationLog

/**
 * Lazy item berisi ringkasan log dan metadata StatusBarNotification.
 */
@Composable
internal fun LazyItemScope.LogDetailFieldsItem(log: NotificationLog) {
    SectionTitle("Ringkasan")
    // postTime is shown both formatted and as its raw value, so the exact stored number stays
    // visible.
    FieldRow("postTime", "${formatFull(log.postTime)} (${log.postTime})")
    FieldRow("receivedAt", formatFull(log.receivedAt))
    FieldRow("source", log.source)
    FieldRow("package", log.packageName)
    FieldRow("title", log.title)
    FieldRow("text", log.text)
    FieldRow("bigText", log.bigText)
    FieldRow("subText", log.subText)
    FieldRow("conversationTitle", log.conversationTitle)
    FieldRow("isGroupConversation", log.isGroupConversation)
    FieldRow("selfDisplayName", log.selfDisplayName)
    FieldRow("hasMessagingStyle", log.hasMessagingStyle)
    FieldRow("hasImage", log.hasImage)
    // The leading spaces in these three labels indent them visually beneath the hasImage row.
    FieldRow("  largeIcon", log.hasLargeIcon)
    FieldRow("  bigPicture", log.hasBigPicture)
    FieldRow("  pesan gambar", log.hasImageMessage)
    FieldRow("hasReplyAction", log.hasReplyAction)

    SectionTitle("Metadata StatusBarNotification")
    FieldRow("key", log.notificationKey)
    // id and tag share one row joined by a slash; if tag is null, the string template prints the
    // word null.
    FieldRow("id / tag", "${log.notificationId} / ${log.tag}")
    FieldRow("groupKey", log.groupKey)
    FieldRow("isGroupSummary", log.isGroupSummary)
    FieldRow("category", log.category)
    FieldRow("channelId", log.channelId)
    FieldRow("shortcutId", log.shortcutId)
    FieldRow("sortKey", log.sortKey)
    // Integer.toHexString treats the int as unsigned, so a negative value prints all eight hex
    // digits, for example -1 becomes 0xffffffff.
    FieldRow("flags", "0x" + Integer.toHexString(log.flags))
}
