/*
 * Tests Analytics.rangeStart and Analytics.compute against a fixed clock, using chats and message
 * stats built by small helpers. at builds instants in the default time zone from a cleared
 * Calendar, so range starts and day and hour buckets are compared in that same zone. ids runs
 * compute over the week range and reduces its suggestions to pairs of id and action. The three
 * suggestion tests use it to find each rule's threshold and the chat settings that turn that rule
 * off.
 */
package com.brivatia.meido.core

import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatMode
import com.brivatia.meido.data.MessageStat
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class AnalyticsTest {
    /** Local time on a day of January 2026 (the 14th is a Wednesday). */
    private fun at(day: Int, hour: Int, minute: Int = 0, second: Int = 0): Long =
        Calendar.getInstance().apply { clear(); set(2026, Calendar.JANUARY, day, hour, minute, second) }.timeInMillis
    /**
     * now is 15:00 on day 14.
     */
    private val now = at(14, 15)

    private fun chat(id: Long, kind: ChatKind = ChatKind.PRIVATE, mode: ChatMode = ChatMode.IGNORE, vip: Boolean = false,
                     logged: Boolean = true, office: Boolean = false) =
        Chat(id = id, chatKey = "k$id", packageName = "com.whatsapp", displayName = "C$id", kind = kind, source = "manual",
            mode = mode, isVip = vip, isLogged = logged, isOfficeContact = office, createdAt = 0)
    private fun msgs(chatId: Long, n: Int, time: (Int) -> Long) = List(n) { MessageStat(chatId, time(it)) }
    private fun ids(stats: List<MessageStat>, vararg chats: Chat, dismissed: Set<String> = emptySet()) =
        Analytics.compute(stats, chats.toList(), AnalyticsRange.WEEK, dismissed, now).suggestions.map { it.id to it.action }

    @Test fun rangesStartAtLocalMidnightAndBucketByDayAndHour() {
        assertEquals(at(14, 0), Analytics.rangeStart(AnalyticsRange.TODAY, now))
        // The week starts at midnight six days before today, on day 8, giving seven day buckets
        // from 8 to 14.
        assertEquals(at(8, 0), Analytics.rangeStart(AnalyticsRange.WEEK, now))
        // The month range starts 29 days before today, which makes a 30-day window that includes
        // today.
        assertEquals(Calendar.getInstance().apply { clear(); set(2025, Calendar.DECEMBER, 16) }.timeInMillis,
            Analytics.rangeStart(AnalyticsRange.MONTH, now))

        val private = chat(1)
        val group = chat(2, ChatKind.GROUP)
        val stats = listOf(
            MessageStat(1, at(7, 23, 59, 59)), // the day before the week: left out
            MessageStat(1, at(8, 0)),
            MessageStat(2, at(14, 9, 30)), MessageStat(2, at(14, 9, 45)),
            MessageStat(99, at(12, 9)), // a chat that is gone: counted as private, no bar
        )
        val week = Analytics.compute(stats, listOf(private, group), AnalyticsRange.WEEK, emptySet(), now)
        // The stat on day 7 is dropped, leaving a total of 4. The private count of 2 includes chat
        // 99, which no longer exists, and the group count is 2.
        assertEquals(listOf(4, 2, 2), listOf(week.total, week.privateCount, week.groupCount))
        assertEquals((8..14).map { at(it, 0) }, week.perDay.map { it.dayStart })
        // Day 8 has one stat, day 12 has chat 99's stat and day 14 has the group's two.
        assertEquals(listOf(1, 0, 0, 0, 1, 0, 2), week.perDay.map { it.count })
        // Hour 0 holds the stat at midnight on day 8. Hour 9 holds three: 09:30, 09:45 and chat
        // 99's 09:00.
        assertEquals(listOf(0 to 1, 9 to 3), week.perHour.withIndex().filter { it.value > 0 }.map { it.index to it.value })
        // perChat leaves out chat 99 and lists the busiest chat first.
        assertEquals(listOf(group to 2, private to 1), week.perChat.map { it.chat to it.count })

        val today = Analytics.compute(stats, listOf(private, group), AnalyticsRange.TODAY, emptySet(), now)
        assertEquals(listOf(at(14, 0) to 2), today.perDay.map { it.dayStart to it.count })
        // Only the two group messages fall on day 14.
        assertEquals(listOf(2, 0, 2), listOf(today.total, today.privateCount, today.groupCount))
    }

    @Test fun autoReplyForPrivateChatsWithTwentyMessagesThisWeek() {
        // 20:00:00 on day 13 plus i seconds, so all twenty stats fall inside the week.
        val evening = { i: Int -> at(13, 20, i) }
        assertEquals(listOf("autoreply:1" to SuggestionAction.SetMode(ChatMode.AUTO_REPLY_BUSY)),
            ids(msgs(1, 20, evening), chat(1)))
        // The five stats on day 7 lie before the week, so only 19 count and the threshold of 20 is
        // not met.
        assertEquals(emptyList<Any>(), ids(msgs(1, 19, evening) + msgs(1, 5) { at(7, 20, it) }, chat(1)))
        // A chat already in OFFICE_TASK mode gets no auto-reply suggestion.
        assertEquals(emptyList<Any>(), ids(msgs(1, 20, evening), chat(1, mode = ChatMode.OFFICE_TASK)))
        assertEquals(emptyList<Any>(), ids(msgs(1, 20, evening), chat(1), dismissed = setOf("autoreply:1")))
        // The suggestion does not depend on the chosen range.
        assertEquals(1, Analytics.compute(msgs(1, 20, evening), listOf(chat(1)), AnalyticsRange.TODAY, emptySet(), now).suggestions.size)
    }

    @Test fun officeForPrivateChatsMostlyWrittenInWorkingHours() {
        // Weekdays 08:00-16:59 count; 17:00 and the weekend (10-11 January) do not.
        val work = msgs(2, 7) { at(5 + it % 5, if (it % 2 == 0) 8 else 16, 59) }
        val off = listOf(at(9, 17), at(10, 10), at(11, 12)).map { MessageStat(2, it) }
        assertEquals(listOf("office:2" to SuggestionAction.MarkOffice), ids(work + off, chat(2)))
        // Dropping one working message and adding 07:59, which is before 08:00, leaves 6 of 11,
        // and no suggestion appears.
        assertEquals(emptyList<Any>(), ids(work.drop(1) + off + MessageStat(2, at(12, 7, 59)), chat(2)))
        assertEquals(emptyList<Any>(), ids(work + off, chat(2, office = true)))
        assertEquals(emptyList<Any>(), ids(work + off, chat(2, kind = ChatKind.GROUP)))
        // Seven of eight messages fall in working hours, yet nothing is suggested, so a high share
        // alone is not enough.
        assertEquals(emptyList<Any>(), ids(work + off.take(1), chat(2)))
    }

    @Test fun stopLoggingForVeryBusyGroups() {
        // Minute it/60 and second it%60 spread the 150 stats from 21:00:00 to 21:02:29; with 149
        // stats there is no suggestion.
        val busy = msgs(3, 150) { at(12, 21, it / 60, it % 60) }
        assertEquals(listOf("noisy:3" to SuggestionAction.StopLogging), ids(busy, chat(3, ChatKind.GROUP)))
        assertEquals(emptyList<Any>(), ids(busy.drop(1), chat(3, ChatKind.GROUP)))
        assertEquals(emptyList<Any>(), ids(busy, chat(3, ChatKind.GROUP, vip = true)))
        assertEquals(emptyList<Any>(), ids(busy, chat(3, ChatKind.GROUP, logged = false)))
        assertEquals(emptyList<Any>(), ids(busy, chat(3, ChatKind.GROUP, mode = ChatMode.AUTO_REPLY_BUSY)))
    }
}
