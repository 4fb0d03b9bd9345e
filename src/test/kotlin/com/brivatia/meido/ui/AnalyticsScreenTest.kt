/*
 * Seeds chats and messages straight through the DAOs at chosen times, then opens the Analisa
 * screen. It checks totals, per-day and hourly lines, and chat rankings under each range chip. It
 * then acts on the suggestions, dismisses one, and checks each effect on the stored chats. Finally
 * it restores dismissed suggestions from settings to see which one returns.
 */
package com.brivatia.meido.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brivatia.meido.MainActivity
import com.brivatia.meido.TestApp
import com.brivatia.meido.core.Analytics
import com.brivatia.meido.core.MeidoRepository
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.data.ChatMessage
import com.brivatia.meido.data.ChatMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp") // the whole statistics list is laid out, so what is absent is absent
class AnalyticsScreenTest {
    @get:Rule val compose = TestApp.composeRule()

    @Test fun showsStatisticsPerRangeOpensChatsAndHandlesSuggestions() {
        TestApp.start()
        val db = MeidoRepository.get(RuntimeEnvironment.getApplication()).db
        val now = System.currentTimeMillis()
        val today = Analytics.startOfToday(now)
        // Local midnight today, moved back by back days, with the hour set; minutes stay at zero.
        fun day(back: Int, hour: Int) = Calendar.getInstance().apply {
            timeInMillis = today; add(Calendar.DAY_OF_YEAR, -back); set(Calendar.HOUR_OF_DAY, hour)
        }
        // Inserts the chat, then one message per time, each with a distinct fingerprint taken from
        // its index, and returns the chat id.
        fun chat(name: String, kind: ChatKind, times: List<Long>) = runBlocking {
            val id = db.chatDao().insert(Chat(chatKey = name, packageName = "com.whatsapp", displayName = name, kind = kind,
                source = "notification", createdAt = 0))
            times.forEachIndexed { i, t ->
                db.chatMessageDao().insert(ChatMessage(chatId = id, senderName = name, senderKey = null, text = "m", timestamp = t,
                    mimeType = null, dataUri = null, isFromSelf = false, receivedAt = t, fingerprint = "$i"))
            }
            id
        }
        val yesterday = day(1, 0).timeInMillis
        // Ani: 20 messages yesterday evening; the group: 150 yesterday at nine; Citra: 2 today;
        // Budi: 10 at ten on working days of the weeks before.
        val ani = chat("Ani", ChatKind.PRIVATE, List(20) { yesterday + 20 * 3_600_000L + it * 1000 })
        val group = chat("Grup Ramai", ChatKind.GROUP, List(150) { yesterday + 21 * 3_600_000L + it * 1000 })
        chat("Citra", ChatKind.PRIVATE, listOf(now - 1, now - 2))
        // Takes days 8 to 29 back at 10:00, keeps weekdays only, and uses the first 10, so every
        // one is at least 8 days old.
        val budi = chat("Budi", ChatKind.PRIVATE, (8..29).map { day(it, 10) }
            .filter { it.get(Calendar.DAY_OF_WEEK) in Calendar.MONDAY..Calendar.FRIDAY }.take(10).map { it.timeInMillis })

        fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Analisa").performClick()
        // 172 is 20 + 150 + 2; Budi's 10 fall outside this range.
        compose.scrollTo("172"); compose.scrollTo("22"); compose.scrollTo("150")
        compose.scrollTo("Pesan per hari")
        // Today's date as the chart labels it, in the Indonesian locale.
        compose.scrollTo(SimpleDateFormat("EEE dd/MM", Locale("id", "ID")).format(Date(today)))
        // The group's 150 messages make 21.00–22.00 the busiest hour.
        compose.scrollTo("Paling sering: pukul 21.00–22.00")
        compose.scrollTo("Grup Ramai"); compose.scrollTo("Citra")
        compose.onNodeWithText("Budi").assertDoesNotExist()

        // Only Citra's two messages are from today, so Ani and the per-day chart drop out.
        compose.tap("Hari ini")
        compose.until { gone("Ani") && gone("Pesan per hari") }
        compose.scrollTo("Citra")
        compose.tap("30 hari")
        // The 30-day range adds Budi's 10: 172 + 10 = 182 and 22 + 10 = 32.
        compose.scrollTo("182"); compose.scrollTo("32")
        compose.scrollTo("Pesan per hari"); compose.scrollTo("Budi")

        compose.tap("Ani")
        compose.seen("Kontak pribadi")
        compose.onNodeWithContentDescription("Kembali").performClick()

        compose.tap("Jadikan Auto-reply")
        // Waits for both the suggestion to vanish and the stored mode to change, since the write
        // is asynchronous.
        compose.until { gone("Jadikan Auto-reply") && runBlocking { db.chatDao().getById(ani) }!!.mode == ChatMode.AUTO_REPLY_BUSY }
        compose.tap("Berhenti mencatat")
        compose.until { gone("Berhenti mencatat") && !runBlocking { db.chatDao().getById(group) }!!.isLogged }
        // Tutup dismisses Budi's suggestion without applying it, as the assertion below shows.
        compose.tap("Tutup")
        compose.until { gone("Saran untukmu") }
        assertEquals(false, runBlocking { db.chatDao().getById(budi) }!!.isOfficeContact)

        compose.onNodeWithText("Pengaturan").performClick()
        compose.tap("Tampilkan lagi saran yang ditutup")
        compose.onNodeWithText("Analisa").performClick()
        // Only the dismissed suggestion returns; those already acted on for Ani and the group stay
        // gone.
        compose.scrollTo("Budi sering chat di jam kerja", true)
        compose.onNodeWithText("Ani mengirim", substring = true).assertDoesNotExist()
        compose.onNodeWithText("sangat ramai", substring = true).assertDoesNotExist()
    }
}
