/*
 * Turns logged message records into chart data and chat suggestions, using the device's default
 * calendar and time zone. compute first sets the range start through rangeStart, which builds on
 * startOfToday. It then buckets the in-range messages by hour, by day and by chat, and splits them
 * into group and private counts. computeSuggestions separately scans every record, per chat,
 * against the thresholds below and then drops any suggestion whose id is in the dismissed set.
 * Calendar instances are reused inside the loops, and isWorkTime overwrites the time on whichever
 * Calendar it is given.
 */
package com.brivatia.meido.core

import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatMode
import com.brivatia.meido.data.MessageStat
import java.util.Calendar

/**
 * Menghitung statistik dari data pesan yang sudah dicatat, murni & deterministik.
 */
object Analytics {

    // Ambang batas heuristik (bisa dituning).
    const val WORK_START_HOUR = 8
    const val WORK_END_HOUR = 17
    const val OFFICE_WORK_RATIO = 0.70      // >=70% pesan di jam kerja
    const val OFFICE_MIN_MESSAGES = 10
    const val AUTO_REPLY_WEEKLY_THRESHOLD = 20
    const val NOISY_GROUP_WEEKLY_THRESHOLD = 150

    /** Tengah malam hari ini (awal hari, jam 00:00). */
    fun startOfToday(now: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /**
     * Goes back days minus one from today's midnight, so the range includes today. For example,
     * WEEK gives the midnight six days before today, which makes seven calendar days, and TODAY
     * gives today's midnight.
     */
    fun rangeStart(range: AnalyticsRange, now: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = startOfToday(now)
            add(Calendar.DAY_OF_YEAR, -(range.days - 1))
        }.timeInMillis

    fun compute(
        stats: List<MessageStat>,
        chats: List<Chat>,
        range: AnalyticsRange,
        dismissed: Set<String>,
        now: Long = System.currentTimeMillis(),
    ): AnalyticsResult {
        val chatById = chats.associateBy { it.id }
        val start = rangeStart(range, now)
        // Only a lower bound is applied here, so every record at or after the range start is
        // counted.
        val inRange = stats.filter { it.timestamp >= start }

        val cal = Calendar.getInstance()
        val hours = IntArray(24)
        // Keys are midnight millis, so the sorted map yields perDay in chronological order.
        val dayCounts = sortedMapOf<Long, Int>()          // startOfDay -> count
        // Inisialisasi bucket per hari biar rentang kosong tetap tampil 0.
        run {
            val d = Calendar.getInstance().apply { timeInMillis = start }
            // Adding DAY_OF_YEAR keeps each key at local midnight, so the keys match the truncated
            // timestamps in the loop below.
            repeat(range.days) {
                dayCounts[d.timeInMillis] = 0
                d.add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        val perChatCounts = HashMap<Long, Int>()
        var groupCount = 0
        var privateCount = 0

        for (s in inRange) {
            // The same Calendar is reused for every record. Truncating it to midnight gives the
            // same key that was pre-seeded for that day.
            cal.timeInMillis = s.timestamp
            hours[cal.get(Calendar.HOUR_OF_DAY)]++
            cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
            val day = cal.timeInMillis
            dayCounts[day] = (dayCounts[day] ?: 0) + 1
            perChatCounts[s.chatId] = (perChatCounts[s.chatId] ?: 0) + 1
            // A chatId with no matching Chat, or any kind other than GROUP, is counted as private.
            when (chatById[s.chatId]?.kind) {
                ChatKind.GROUP -> groupCount++
                else -> privateCount++
            }
        }

        // Ids with no Chat are dropped, so the counts in perChat can add up to less than total.
        val perChat = perChatCounts.mapNotNull { (id, c) ->
            chatById[id]?.let { ChatCount(it, c) }
        }.sortedByDescending { it.count }

        // Suggestions are computed from all stats, not just inRange, so they do not change with
        // the selected range.
        val suggestions = computeSuggestions(stats, chatById, dismissed, now)

        return AnalyticsResult(
            total = inRange.size,
            groupCount = groupCount,
            privateCount = privateCount,
            perChat = perChat,
            perHour = hours,
            perDay = dayCounts.map { DayCount(it.key, it.value) },
            suggestions = suggestions,
        )
    }

    /** Bagian jam kerja? Sabtu/Minggu libur; Senin–Jumat jam [08,17). */
    fun isWorkTime(timestamp: Long, cal: Calendar = Calendar.getInstance()): Boolean {
        // The caller's Calendar is mutated, which lets a loop reuse one instance.
        cal.timeInMillis = timestamp
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) return false
        // The end hour is excluded: a weekday at 16:59 counts as work time, but 17:00 does not.
        return hour in WORK_START_HOUR until WORK_END_HOUR
    }

    private fun computeSuggestions(
        stats: List<MessageStat>,
        chatById: Map<Long, Chat>,
        dismissed: Set<String>,
        now: Long,
    ): List<Suggestion> {
        val weekStart = rangeStart(AnalyticsRange.WEEK, now)
        val statsByChat = stats.groupBy { it.chatId }
        val all = mutableListOf<Suggestion>()
        val cal = Calendar.getInstance()

        for ((chatId, msgs) in statsByChat) {
            // Records whose chat is unknown produce no suggestion.
            val chat = chatById[chatId] ?: continue
            // Counts only this calendar week window, from the midnight six days ago onward.
            val weekCount = msgs.count { it.timestamp >= weekStart }

            // 1) Auto-reply saat sibuk: chat pribadi, noisy, masih IGNORE.
            if (chat.kind == ChatKind.PRIVATE &&
                chat.mode == ChatMode.IGNORE &&
                weekCount >= AUTO_REPLY_WEEKLY_THRESHOLD
            ) {
                // The id format "kind:chatId" is what the dismissed set is matched against at the
                // end. A private chat can get this suggestion and the office one together.
                all += Suggestion(
                    id = "autoreply:${chat.id}",
                    chat = chat,
                    message = "${chat.displayName} mengirim $weekCount pesan minggu ini. " +
                            "Jadikan Auto-reply saat sibuk?",
                    actionLabel = "Jadikan Auto-reply",
                    action = SuggestionAction.SetMode(ChatMode.AUTO_REPLY_BUSY),
                )
            }

            // 2) Tandai sebagai kontak kantor: pribadi yg sering di jam kerja/hari kerja.
            if (chat.kind == ChatKind.PRIVATE && !chat.isOfficeContact &&
                msgs.size >= OFFICE_MIN_MESSAGES
            ) {
                val workCount = msgs.count { isWorkTime(it.timestamp, cal) }
                // The ratio is taken over all of this chat's records. For example, 9 of 12 gives
                // 0.75 and suggests office, while 8 of 12 gives about 0.67 and does not.
                val ratio = workCount.toDouble() / msgs.size
                if (ratio >= OFFICE_WORK_RATIO) {
                    all += Suggestion(
                        id = "office:${chat.id}",
                        chat = chat,
                        message = "${chat.displayName} sering chat di jam kerja " +
                                "(${(ratio * 100).toInt()}% dari ${msgs.size} pesan dalam " +
                                "30 hari). Tandai sebagai kontak kantor?",
                        actionLabel = "Tandai kantor",
                        action = SuggestionAction.MarkOffice,
                    )
                }
            }

            // 3) Berhenti mencatat grup super ramai yang bukan VIP.
            if (chat.kind == ChatKind.GROUP && chat.isLogged && !chat.isVip &&
                chat.mode == ChatMode.IGNORE &&
                weekCount >= NOISY_GROUP_WEEKLY_THRESHOLD
            ) {
                all += Suggestion(
                    id = "noisy:${chat.id}",
                    chat = chat,
                    message = "Grup ${chat.displayName} sangat ramai ($weekCount pesan " +
                            "minggu ini). Berhenti mencatat grup ini?",
                    actionLabel = "Berhenti mencatat",
                    action = SuggestionAction.StopLogging,
                )
            }
        }
        // Dismissed suggestions are still built, then removed here by id.
        return all.filterNot { it.id in dismissed }
    }
}
