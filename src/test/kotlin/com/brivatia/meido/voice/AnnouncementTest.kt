/*
 * Robolectric tests for spoken announcements: the quiet-hours range check, which chats have a new
 * message read aloud, and the greeting spoken when the app opens. Messages are posted through the
 * test helper, and the spoken texts are read back with TestApp.ttsReady and compared by position.
 */
package com.brivatia.meido.voice

import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.WhatsApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnouncementTest {
    // Drives the home screen's frames, which would otherwise animate without end under idle().
    @get:Rule val compose = TestApp.composeRule()

    @Test fun quietHoursMayCrossMidnightAndEndBeforeTheirLastHour() {
        // The start hour is inside and the end hour outside, and the range wraps past midnight
        // when start is after end: 22 to 6 gives 22, 23 and 0 to 5, while equal ends give no quiet
        // hour.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 22, 23), (0..23).filter { QuietHours.contains(it, 22, 6) })
        assertEquals(listOf(12, 13), (0..23).filter { QuietHours.contains(it, 12, 14) })
        assertEquals(emptyList<Int>(), (0..23).filter { QuietHours.contains(it, 5, 5) })
    }

    @Test fun newMessagesAreAnnouncedByEachChatsMarks() = WhatsApp.atNoon {
        TestApp.start()
        val prefs = WhatsApp.repo.prefs
        WhatsApp.post("Budi", "hai")
        WhatsApp.post("Ani", "hai")
        WhatsApp.post("Rapat", "hai", sender = "Cici", group = true)
        // Nothing is spoken before any chat is marked.
        assertEquals(emptyList<String>(), TestApp.ttsReady())
        // One chat is set to announce and another made VIP; the unmarked group must stay silent.
        WhatsApp.edit("Budi") { it.copy(announce = true) }
        WhatsApp.edit("Ani") { it.copy(isVip = true) }

        WhatsApp.post("Budi", "sudah sampai?")
        WhatsApp.post("Rapat", "mulai", sender = "Cici", group = true)
        // Three messages in one post are announced as a single line that gives their count.
        WhatsApp.post("Ani", "a", "b", "c")
        val spoken = TestApp.ttsReady()
        assertEquals(2, spoken.size)
        assertTrue(spoken[0], "Budi" in spoken[0] && spoken[0].endsWith(" Isinya: sudah sampai?"))
        assertEquals("Kei-sama! Ada 3 pesan penting dari Ani.", spoken[1])

        // In quiet hours only the VIP chat speaks.
        prefs.quietStart = 11; prefs.quietEnd = 14; prefs.readContent = false
        WhatsApp.post("Budi", "diam")
        WhatsApp.post("Ani", "penting")
        prefs.quietEnabled = false
        // Announce-all takes in every logged chat; a group names the sender.
        prefs.announceAll = true
        WhatsApp.post("Rapat", "selesai", sender = "Cici", group = true)
        // The first two texts came from before. Of the two later ones, the first is the VIP
        // message during quiet hours (the announce-only chat stays silent then) and the second is
        // the group message under announce-all.
        val later = TestApp.ttsReady().drop(2)
        assertEquals(2, later.size)
        assertTrue(later[0], "Ani" in later[0] && "Isinya" !in later[0])
        assertTrue(later[1], "Cici di grup Rapat" in later[1])
    }

    /**
     * Only messages after lastOpenedAt count: the two-hour-old one falls before it, which leaves
     * three messages in two chats, and busy mode is mentioned because isBusy is set.
     */
    @Test fun freshStartGreetsWithTheMessagesSinceTheLastOpening() = WhatsApp.atNoon {
        TestApp.start()
        WhatsApp.listenerAccess(true)
        val now = System.currentTimeMillis()
        WhatsApp.post("Budi", "kemarin", at = now - 2 * 3_600_000)
        WhatsApp.repo.prefs.lastOpenedAt = now - 3_600_000
        WhatsApp.post("Budi", "satu", "dua")
        WhatsApp.post("Ani", "tiga")
        WhatsApp.repo.prefs.isBusy = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // single() shows that the opening speaks exactly one text.
        val greeting = TestApp.ttsReady().single()
        assertTrue(greeting, greeting.endsWith(
            " Ada 3 pesan baru dari 2 chat, Kei-sama: Budi 2 pesan, Ani 1 pesan. Mode sibuk masih aktif ya."))
    }
}
