/*
 * Tests ResearchSummary.compute on an empty list and on three parsed logs. The first is a private
 * chat with two messages and reply actions, the second a group snapshot taken on connect, and the
 * third a copy of the private log marked as a group summary with broken JSON columns. Each
 * assertion finds a row by section title and label, so row order matters only in the extras-key
 * section.
 */
package com.brivatia.meido.core

import com.brivatia.meido.TestApp
import com.brivatia.meido.core.ResearchSummary.Row
import com.brivatia.meido.listener.NotificationParser
import com.brivatia.meido.listener.Wa
import com.brivatia.meido.listener.Wa.waActions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResearchSummaryTest {

    @Test fun sectionsCountTheLogsByTheirRules() {
        TestApp.start()
        // An empty input gives one placeholder section whose only row shows a log count of zero.
        assertEquals(listOf(ResearchSummary.Section("Belum ada data", listOf(Row("Log", "0")))), ResearchSummary.compute(emptyList()))

        val budi = Wa.person("Budi", Wa.BUDI)
        val private = NotificationParser.parse(Wa.sbn(Wa.chat("Budi", Wa.BUDI, budi to "Halo…", budi to "Oke") { waActions() }), "posted").log
        val group = NotificationParser.parse(Wa.sbn(Wa.chat("Keluarga", null, Wa.person("Ani", null) to "Sudah?", group = true),
            id = 2, tag = "120363025550000000@g.us"), "active_on_connect").log
        // The summary copy keeps the private log's fields but has an empty action list and
        // unparseable messages and extras.
        val summary = private.copy(isGroupSummary = true, messagesJson = "rusak", actionsJson = "[]", rawExtrasJson = "rusak")
        val sections = ResearchSummary.compute(listOf(private, group, summary))
        fun rows(title: String) = sections.single { it.title == title }.rows
        fun row(title: String, label: String) = rows(title).single { it.label == label }.value

        assertEquals(listOf("1 dari 3 (33%)", "1 dari 3 (33%)"), listOf("Ringkasan grup (isGroupSummary)",
            "Snapshot saat tersambung").map { row("Umum", it) })
        // Summaries are left out of group-vs-private; broken JSON adds nothing.
        assertEquals("1 dari 2 (50%)", row("Grup vs pribadi", "Notifikasi grup (isGroupConversation)"))
        // Three messages means two from the private log plus one from the group, with none from
        // the broken copy. Both private senders carry a key, and the percentage is truncated, so 2
        // of 3 shows as 66%, not 67%.
        assertEquals(listOf("3", "2 dari 3 (66%)", "1 dari 3 (33%)", "1 dari 3 (33%)"),
            listOf("Total pesan MessagingStyle", "Pesan dengan Person.key", "JID di tag").map { row("Pesan & pengirim", it) } +
                row("Panjang teks", "Teks berakhiran … / ..."))
        // Each action of the private log is listed once, and the summary's empty array adds
        // nothing.
        assertEquals("Balas [actions, REPLY, RemoteInput] ×1\nTandai sudah dibaca [actions, MARK_AS_READ] ×1\n" +
            "Balas [wearable, -, RemoteInput] ×1", row("Action", "Daftar action"))
        // Extras keys, most frequent first; broken extras count in the base only.
        val keys = rows("Kunci extras (frekuensi)")
        // The first and last rows show the most and the least frequent keys.
        assertEquals(listOf("2 dari 3 (66%)", "2 dari 3 (66%)", "1 dari 3 (33%)"),
            listOf(keys.first().value, keys.single { it.label == "android.title" }.value, keys.last().value))
    }
}
