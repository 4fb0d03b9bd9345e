/*
 * Checks the home screen headline against listener access, today's message counts and a VIP chat,
 * using the WhatsApp helper. It also checks that HomeMood.resolve applies its rules in a fixed
 * priority order, starting from a calm baseline.
 */
package com.brivatia.meido.ui

import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.WhatsApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = TestApp.composeRule()

    /**
     * Polls for up to 5 seconds until some node has this text.
     */
    private fun shows(line: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(line)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun headlineFollowsListenerMessagesAndVip() = WhatsApp.atNoon {
        TestApp.start()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        shows("Meido-chan belum bisa membaca notifikasi, Ef-sama. Izinkan akses notifikasi dulu, ya…")
        // Back from the system's notification-access screen with access granted.
        WhatsApp.listenerAccess(true)
        WhatsApp.post("Budi", "halo bos")
        WhatsApp.post("Ani", "rapat jam 3", "jangan telat")
        // Pausing and resuming makes the screen reread listener access and counts.
        home.pause().resume()
        // Budi's 1 message plus Ani's 2 make 3 messages from 2 chats.
        shows("Hari ini ada 3 pesan dari 2 chat. Ketuk Meido-chan untuk ngobrol.")
        WhatsApp.edit("Ani") { it.copy(isVip = true) }
        shows("Ef-sama! Ada pesan penting dari Ani.")
    }

    @Test fun moodRulesKeepTheirPriority() {
        // A baseline where no rule applies; each case changes only what it needs.
        val calm = MoodInput(listenerOn = true, batteryPercent = 80, charging = false, recentVip = null,
            updateVersion = null, busy = false, todayMessages = 0, todayChats = 0, hour = 12, daysAway = null)
        fun mood(i: MoodInput) = HomeMood.resolve(i).first
        // Listener off wins over a VIP and 5% battery.
        assertEquals(Mood.ERROR, mood(calm.copy(listenerOn = false, recentVip = "Ani", batteryPercent = 5)))
        // A VIP wins over low battery and a late hour.
        assertEquals(Mood.KAGET, mood(calm.copy(recentVip = "Ani", batteryPercent = 5, hour = 23)))
        // 15% without charging counts as low battery and wins over 9 days away.
        assertEquals(Mood.LOWBATT, mood(calm.copy(batteryPercent = 15, daysAway = 9)))
        // Charging at 15% is not low, so 3 days away gives NGAMBEK.
        assertEquals(Mood.NGAMBEK, mood(calm.copy(batteryPercent = 15, charging = true, daysAway = 3)))
        // 16% is not low, and 2 days away gives TENANG.
        assertEquals(Mood.TENANG, mood(calm.copy(batteryPercent = 16, daysAway = 2)))
        // An available update gives this line even when busy.
        assertEquals("Ef-sama, Meido-chan versi 0.5.0 sudah siap! Perbarui di Pengaturan, ya.",
            HomeMood.resolve(calm.copy(updateVersion = "0.5.0", busy = true)).second)
        assertEquals(Mood.SEMANGAT, mood(calm.copy(busy = true, hour = 23, todayMessages = 80)))
        // 80 messages at 3 give SAYANG, while 50 at 4 and 49 at 22 give MEMPROSES and SENANG.
        assertEquals(Mood.SAYANG, mood(calm.copy(hour = 3, todayMessages = 80)))
        assertEquals(Mood.MEMPROSES, mood(calm.copy(hour = 4, todayMessages = 50)))
        assertEquals(Mood.SENANG, mood(calm.copy(hour = 22, todayMessages = 49)))
    }
}
